package com.evderex.pkcs11;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Get all the information about a supported EC curve by its name, parameters, bitlength or OID.
 */
public final class ECCurve {
    /**
     * Curve name (same as used for the EC keys)
     */
    private String name;
    /**
     * Bitlength of the curve.
     */
    private int bits;
    /**
     * This is the DER encoded OID of the curve, including the tag and length header.
     */
    private byte[] oidBin;
    /**
     * The EC parameters of the curve.
     */
    private ECParameterSpec spec;

    /**
     * Fails with RuntimeException if the JCA provider does not know the curve name, and since this
     * runs while the static table is built, the class then fails to load.
     */
    private ECCurve(String name, int bits, byte[] oidBin) {
        this.name = name;
        this.bits = bits;
        this.oidBin = oidBin;

        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(name));
            spec = parameters.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getOidBin() {
        return oidBin;
    }

    public ECParameterSpec getSpec() {
        return spec;
    }

    /**
     * Bytes per coordinate, rounded up. Example: 521 bits give 66 bytes.
     */
    public int getSize() {
        return (bits + 7) / 8;
    }

    public int getBits() {
        return bits;
    }

    /**
     * oidBin holds the full DER TLV, starting with tag 6 and then the length, so a lookup by OID
     * must pass the same encoded form.
     */
    private static final ECCurve curves[] = {
            new ECCurve("secp256r1", 256, new byte[]{6, 8, 42, -122, 72, -50, 61, 3, 1, 7}),
            new ECCurve("secp384r1", 384, new byte[]{6, 5, 43, -127, 4, 0, 34}),
            new ECCurve("secp521r1", 521, new byte[]{6, 5, 43, -127, 4, 0, 35}),
            new ECCurve("secp256k1", 256, new byte[]{6, 5, 43, -127, 4, 0, 10}),
    };

    public static ECCurve find(String name) {
        for (ECCurve c : curves) {
            if (c.name.equals(name)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Also matches on group order alone when the full specs differ, such as specs from another
     * provider.
     */
    public static ECCurve find(ECParameterSpec spec) {
        for (ECCurve c : curves) {
            if (c.spec.equals(spec)) {
                return c;
            }

            if (spec.getOrder().equals(c.getSpec().getOrder())) {
                return c;
            }
        }

        return null;
    }

    /**
     * The first match wins, so 256 always finds secp256r1 and never secp256k1.
     */
    public static ECCurve find(int bits) {
        for (ECCurve c : curves) {
            if (c.getBits() == bits) {
                return c;
            }
        }

        return null;
    }

    public static ECCurve find(byte[] oidBin) {
        for (ECCurve c : curves) {
            if (Arrays.equals(oidBin, c.oidBin)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Decode an ECPoint from the DER EC point format (as defined for X.963)
     *
     * @param data Data in DER format
     * @return ECPoint instance
     * @throws java.io.IOException In case of decoding error
     */
    public ECPoint derDecodePoint(byte[] data) throws IOException {
        data = DER.decode(DER.TAG_OCTETSTRING, data);

        int n = getSize();

        // Needs the 0x04 prefix plus two coordinates of getSize() bytes each. Example: P-256 needs
        // 65 bytes.
        if (data.length != 1 + n * 2) {
            throw new IOException("Point does not match field size");
        } else if (data[0] != 4) {
            throw new IOException("Only uncompressed point format supported");
        } else {
            byte[] xb = Arrays.copyOfRange(data, 1, 1 + n);
            byte[] yb = Arrays.copyOfRange(data, 1 + n, 1 + n + n);

            return new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));
        }

    }

    /**
     * Drops the leading zero sign bytes from toByteArray, then left-pads to size. Example: a
     * 33-byte value starting with 0x00 becomes 32 bytes. If the value needs more than size bytes,
     * the copy throws.
     */
    private static byte[] bigIntToByteArray(BigInteger bi, int size) {
        byte[] b = bi.toByteArray();
        int n;
        for (n = 0; n < b.length; ++n) {
            if (b[n] != 0) {
                break;
            }
        }

        int len = b.length - n;
        byte[] r = new byte[size];
        System.arraycopy(b, n, r, size - len, len);

        return r;
    }

    /**
     * Always writes the uncompressed form wrapped in an OCTET STRING, which matches what
     * derDecodePoint accepts.
     */
    public byte[] derEncodePoint(ECPoint point) {
        int size = getSize();

        byte[] x = bigIntToByteArray(point.getAffineX(), size);
        byte[] y = bigIntToByteArray(point.getAffineY(), size);

        byte[] raw = DER.cat(new byte[]{4}, x, y);

        return DER.encode(DER.TAG_OCTETSTRING, raw);
    }
}
