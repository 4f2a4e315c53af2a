package com.evderex.advapi;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Static helpers shared by SDEKey and SDESessionKey.
 */
final class SDEUtils {

	private static final String HEX_DIGITS = "0123456789abcdef";

	private SDEUtils() {
	}

	/**
	 * The tweak's UTF-8 bytes. A null tweak gives an empty array, the same as "".
	 */
	static byte[] generateTweak(String tweak) throws UnsupportedEncodingException {
		if (tweak == null)
			return new byte[0];
		return tweak.getBytes("UTF-8");
	}

	/**
	 * Returns a new array with count pad bytes in front of data. count <= 0 returns data itself.
	 */
	static byte[] addLeading(byte[] data, byte pad, int count) {
		// With count <= 0 the result is the caller's own array, not a copy, so writing to it
		// changes data.
		if (count <= 0)
			return data;
		byte[] out = new byte[count + data.length];
		Arrays.fill(out, 0, count, pad);
		System.arraycopy(data, 0, out, count, data.length);
		return out;
	}

	/**
	 * Returns a new array with count pad bytes after data. count <= 0 returns data itself.
	 */
	static byte[] addTailing(byte[] data, byte pad, int count) {
		if (count <= 0)
			return data;
		byte[] out = Arrays.copyOf(data, data.length + count);
		Arrays.fill(out, data.length, out.length, pad);
		return out;
	}

	/**
	 * Returns a new array without the trailing pad bytes; all pad bytes give an empty array.
	 */
	static byte[] removeTailing(byte[] data, byte pad) {
		int len = data.length;
		// For example, {1,2,0,0} with pad 0 gives {1,2}. Pad bytes before the last other byte are
		// kept.
		while (len > 0 && data[len - 1] == pad)
			len--;
		return Arrays.copyOf(data, len);
	}

	/**
	 * Reverses the array in place.
	 */
	static void reverseBytes(byte[] data) {
		// With an odd length the middle byte stays in place. Empty and one-byte arrays are left
		// unchanged.
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte b = data[i];
			data[i] = data[j];
			data[j] = b;
		}
	}

	/**
	 * Two lowercase hex digits per byte, so string order is unsigned byte order.
	 */
	static String bytesToStringOP(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The shift sign-extends a negative byte, so & 0xF keeps only the high nibble. For
			// example, -1 (0xff) gives 'f' for both digits.
			out[2 * i] = HEX_DIGITS.charAt((data[i] >> 4) & 0xF);
			out[2 * i + 1] = HEX_DIGITS.charAt(data[i] & 0xF);
		}
		return new String(out);
	}

	/**
	 * Inverse of bytesToStringOP. Upper case digits are accepted as well.
	 */
	static byte[] stringToBytesOP(String str) {
		// An odd length cannot pair into bytes. An empty string gives an empty array.
		if ((str.length() % 2) != 0)
			throw new IllegalArgumentException("Invalid order preserving string");
		byte[] out = new byte[str.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// indexOf returns -1 for anything that is not a hex digit, and the check below rejects
			// it.
			int hi = HEX_DIGITS.indexOf(Character.toLowerCase(str.charAt(2 * i)));
			int lo = HEX_DIGITS.indexOf(Character.toLowerCase(str.charAt(2 * i + 1)));
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Invalid order preserving string");
			// For example, "a5" gives hi 10 and lo 5, so the byte is 0xa5, which is stored as -91.
			out[i] = (byte)((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Printable form of the PRF output: the same lowercase hex as bytesToStringOP.
	 */
	static String bytesToStringTP(byte[] data) {
		return bytesToStringOP(data);
	}
}
