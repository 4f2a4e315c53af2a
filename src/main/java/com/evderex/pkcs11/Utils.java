/*
 * Converts between the forms an object identifier takes: a 9-byte id whose first byte is zero and
 * whose other eight bytes hold a big-endian 64-bit uid, a display name that is either the id's own
 * printable text or "0x" plus hex digits, and a plain 8-byte big-endian uid array. It also turns
 * BigInteger values into unsigned byte arrays of a fixed or minimal length. All methods are static
 * and keep no state.
 */
package com.evderex.pkcs11;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

public final class Utils
{
    public static long id2uid(byte[] id)
    {
        // Any id that is not exactly 9 bytes, or whose first byte is nonzero, yields 0, so 0
        // doubles as the "no uid" result.
        if (id.length != 9)
            return 0;
        if (id[0] != 0)
            return 0;
        
        long uid = 0;
        
        for (int i = 1; i < 9; ++i)
        {
            // Shifting before adding moves each earlier byte up, so after eight rounds id[1] is
            // the most significant byte; the 0xFF mask stops negative bytes from sign-extending
            // into the upper bits.
            uid <<= 8;
            uid += (id[i] & 0xFF);
        }
        
        return uid;
    }
    
    public static byte[] uid2id(long uid)
    {
        byte[] id = new byte[9];
        id[0] = 0;
        // Filled from index 8 down, so the lowest uid byte lands in id[8], mirroring id2uid; for
        // example, uid 0x0102 gives id[7]=1 and id[8]=2, with id[1] to id[6] left zero.
        for (int i = 8; i > 0; --i)
        {
            id[i] = (byte)uid;
            uid >>= 8;
        }
        return id;
    }
    
    private static boolean isPrintableChar(char ch)
    {
        if (((ch >= 'a') && (ch <= 'z')) ||     // lowercase
            ((ch >= 'A') && (ch <= 'Z')) ||     // upercase
            ((ch >= '0') && (ch <= '9')))       // digits
            return true;
        
        switch(ch)
        {
            case ' ':
            case '+':
            case ':':
            case '.':
            case ',':
            case '\'':
            case '=':
            case '?':
            case '-':
            case '/':
            case '(':
            case ')':
                return true;
        }
        
        return false;
    }
    
    private static char hex2Char(int x)
    {
        final int d = 10;
        x &= 0xF;
        return (x < d) ? (char)('0'   + x) : 
                         (char)('a' + x - d);
    }
    
    public static String id2name(byte[] id)
    {
        if (id.length == 0)
            return "0x000000000000000000";
        
        boolean printable = true;
        // A negative byte cast to char becomes a value above 0x7F, which never passes the check,
        // so any byte with its high bit set forces the hex form.
        for (int i = 0; printable && (i < id.length); ++i)
            printable = isPrintableChar((char)id[i]);
                  
        if (printable)
            try{
            return new String(id, "UTF-8");
            }
            catch(UnsupportedEncodingException e) {
                return "0x000000000000000000";
            }
        
        // Two lowercase hex digits per byte after "0x", e.g. {0x00, 0xAB} gives "0x00ab"; hex2Char
        // masks to 4 bits, so sign extension from id[i] >> 4 does no harm.
        char[] name = new char[2+id.length*2]; 
        int pos = 0;
        name[pos++] = '0';
        name[pos++] = 'x';
        
        for (int i = 0; i < id.length; ++i)
        {
            name[pos++] = hex2Char(id[i] >> 4);
            name[pos++] = hex2Char(id[i]); 
        }
        
        return String.valueOf(name);
    }
    
    private static byte char2Hex(char c)
    {
        if ((c >= '0') && (c <= '9'))
            return (byte)(c - '0');
        if ((c >= 'a') && (c <= 'f'))
            return (byte)(c - 'a' + 10);
        if ((c >= 'A') && (c <= 'F'))
            return (byte)(c - 'A' + 10);
        return 0;
    }
    
    public static byte[] name2id(String name)
    {
        if (name == null)
            return new byte[0];
        
        int nameSize = (name == null) ? 0 : name.length();
        
        // Names shorter than 4 characters or lacking the "0x" prefix are used as raw UTF-8 bytes,
        // so "0x1" becomes the bytes of that text, not a hex value.
        if ((nameSize < 4) || (name.charAt(0) != '0') || (name.charAt(1) != 'x'))
            try {
                return name.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                return new byte[0];
            }
        
        // An odd-length hex tail drops its last digit, e.g. "0xabc" gives the single byte 0xab;
        // char2Hex turns non-hex characters into 0.
        int idSize = (nameSize - 2) / 2;
        byte[] id = new byte[idSize];
        for (int i = 0, p = 2; i < idSize; ++i)
        {
            char hi = name.charAt(p++);
            char lo = name.charAt(p++);
            id[i] = (byte)((char2Hex(hi) << 4) + char2Hex(lo));
        }
        
        return id;
    }
    
    /**
     * Converts a big integer into a byte array with exactly (size) bytes (stripping/padding if necessary).
     *
     * @param b big int
     * @param size desired result size, 0=variable
     * 
     * @return resulting stripped or padded byte array, may be null if the big integer does not fit in (size) bytes.
     */ 
    public static byte[] bigInt2Bytes(BigInteger b, int size)
    {
        byte[] bytes = b.toByteArray();
        if (bytes == null)
            return null;
        if (size == 0)
        {
            // toByteArray prepends a zero sign byte when the top bit is set; variable size strips
            // it, e.g. 255 gives {0x00,0xFF}, which becomes {0xFF}.
            if (bytes[0] == 0)
                return Arrays.copyOfRange(bytes, 1, bytes.length);
            return bytes;
        }
        if (bytes.length == size)
            return bytes;
        if ((bytes.length == (size + 1)) && (bytes[0] == 0))
            return Arrays.copyOfRange(bytes, 1, size + 1);
        // Shorter values are left-padded with zeros, e.g. {0x01} with size 4 becomes {0,0,0,1};
        // longer values fall through to null.
        if (size > bytes.length)
        {
            byte[] result = new byte[size];
            System.arraycopy(bytes, 0, result, size - bytes.length, bytes.length);
            return result;
        }
        return null;
    }
    
    /**
     * Returns the bit length of a big integer divided by 8, rounded up: a 255-bit value gives 32.
     *
     * @param b big integer
     */ 
    public static int bigIntByteSize(BigInteger b) 
    {
        return (b.bitLength() + Byte.SIZE - 1) / Byte.SIZE;
    }
    
    public static void uidToBytes(long uid, byte[] out, int outOffset)
    {
        // Big-endian: the most significant byte goes at outOffset, and out needs 8 bytes from
        // there.
        out[outOffset + 0] = (byte)(uid >> 56);
        out[outOffset + 1] = (byte)(uid >> 48);
        out[outOffset + 2] = (byte)(uid >> 40);
        out[outOffset + 3] = (byte)(uid >> 32);
        out[outOffset + 4] = (byte)(uid >> 24);
        out[outOffset + 5] = (byte)(uid >> 16);
        out[outOffset + 6] = (byte)(uid >> 8);
        out[outOffset + 7] = (byte)uid;
    }
    
    public static byte[] uidToBytes(long uid)
    {
        byte[] out = new byte[8];
        uidToBytes(uid, out, 0);
        return out;
    }
    
    private static long byteToULong(byte b)
    {
        // Masking keeps the byte unsigned, so OR-ing shifted values never fills higher bits with
        // ones.
        return ((long)b) & 0xFF;
    }
    
    public static long bytesToUID(byte[] in, int inOffset)
    {
        return ((byteToULong(in[inOffset + 0]) << 56) |
                (byteToULong(in[inOffset + 1]) << 48) |
                (byteToULong(in[inOffset + 2]) << 40) |
                (byteToULong(in[inOffset + 3]) << 32) |
                (byteToULong(in[inOffset + 4]) << 24) |
                (byteToULong(in[inOffset + 5]) << 16) |
                (byteToULong(in[inOffset + 6]) << 8) |
                (byteToULong(in[inOffset + 7])));
    }
    
    public static long bytesToUID(byte[] in)
    {
        return bytesToUID(in, 0);
    }
}
