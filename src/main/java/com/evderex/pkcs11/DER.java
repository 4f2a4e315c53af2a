/*
 * Builds and parses single DER tag-length-value items: encode prepends a tag and length header,
 * decode checks and strips one, and cat joins arrays.
 */
package com.evderex.pkcs11;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Simple implementation of basic DER types.
 */
public final class DER {
    public static final byte TAG_SEQUENCE = 0x30;
    public static final byte TAG_INTEGER = 0x02;
    public static final byte TAG_OCTETSTRING = 0x04;

    /**
     * Two passes: first sum the lengths to size the result, then copy each array at the running
     * offset, so cat({4}, x, y) is 1 + x.length + y.length bytes.
     */
    public static byte[] cat(byte[]... data) {
        int len = 0;
        for (byte[] a : data) {
            len += a.length;
        }

        byte[] r = new byte[len];

        len = 0;
        for (int i = 0; i < data.length; i++) {
            byte[] a = data[i];
            System.arraycopy(data[i], 0, r, len, a.length);
            len += a.length;
        }

        return r;
    }

    public static byte[] encode(byte tag, byte data[]) {
        int len = 2 + data.length;

        // Header grows with length: one length byte up to 127, two up to 255, three from 256; 200
        // content bytes give 203: tag, 0x81, 0xC8, data.
        if (data.length > 0x7F) {
            len++;
        }
        if (data.length >= 0x100) {
            len++;
        }

        byte[] r = new byte[len];

        int pos = 0;
        r[pos++] = tag;

        if (data.length <= 0x7F) {
            r[pos++] = (byte) data.length;
        } else if (data.length < 0x100) {
            r[pos++] = (byte) 0x81;
            r[pos++] = (byte) data.length;
        } else {
            r[pos++] = (byte) 0x82;
            r[pos++] = (byte) (data.length >> 8);
            r[pos++] = (byte) data.length;
        }

        System.arraycopy(data, 0, r, len - data.length, data.length);

        return r;
    }

    /**
     * BigInteger.toByteArray is minimal two's complement, so 128 becomes 00 80 and encodes as 02
     * 02 00 80.
     */
    public static byte[] encode(BigInteger n) {
        return encode(TAG_INTEGER, n.toByteArray());
    }

    public static byte[] decode(byte tag, byte data[]) throws IOException {
        int len = data.length, pos = 0;

        if (len == 0 || data[pos++] != tag) {
            throw new IOException("DER format error");
        }

        len--;
        if (len == 0) {
            throw new IOException("DER format error");
        }

        int dataLen = data[pos++] & 0xFF;
        len--;

        // Long form: the low 7 bits count the length bytes, read big-endian, so 81 80 means 128.
        if ((dataLen & 0x80) != 0) {
            int originalLen = dataLen & 0x7F;

            if (len < originalLen) {
                throw new IOException("DER format error");
            }

            len -= originalLen;
            dataLen = 0;
            while (originalLen-- > 0) {
                dataLen <<= 8;
                dataLen |= data[pos++] & 0xFF;
            }
        }

        // The remaining bytes must equal the length exactly, so trailing data is rejected; 04 02
        // AA BB returns AA BB.
        if (len != dataLen) {
            throw new IOException("DER format error");
        }

        return Arrays.copyOfRange(data, pos, data.length);
    }
}
