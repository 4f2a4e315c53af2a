/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The vendor symmetric mechanisms: AES-XTS, AES-SIV (RFC 5297), the PRF, the
 * NIST SP 800-108 CMAC counter KDF, SPE and OPE.
 */
package ekm;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

final class VendorCipher {
	private static final byte[] EMPTY = new byte[0];
	private static final int SPE_ROUNDS = 10;
	private static final int OPE_EXPANSION = 32;
	private static final int OPE_FINAL_TRIES = 16;

	private VendorCipher() {
	}

	// IEEE 1619: key = K1 || K2, tweak encrypted under K2, ciphertext stealing for a partial last block.
	static byte[] xts(boolean encrypt, byte[] key, byte[] tweak, byte[] data) throws GeneralSecurityException {
		checkKey(key, 32, 64);
		if (tweak == null || tweak.length != 16) throw new IllegalArgumentException("XTS tweak must be 16 bytes");
		if (data == null || data.length < 16) throw new IllegalArgumentException("XTS data must be at least 16 bytes");
		int h = key.length / 2;
		Cipher k1 = aesEcb(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 0, h));
		byte[] t = aesEcb(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(key, h, key.length)).doFinal(tweak);
		byte[] out = new byte[data.length];
		int rem = data.length % 16, whole = data.length / 16 - (rem == 0 ? 0 : 1);
		for (int j = 0; j < whole; j++) {
			xtsBlock(k1, t, data, j * 16, out, j * 16);
			mulAlpha(t);
		}
		if (rem != 0) {
			int last = whole * 16;
			byte[] next = t.clone();
			mulAlpha(next);
			byte[] cc = new byte[16], pp = new byte[16];
			xtsBlock(k1, encrypt ? t : next, data, last, cc, 0);
			System.arraycopy(cc, 0, out, last + 16, rem);
			System.arraycopy(data, last + 16, pp, 0, rem);
			System.arraycopy(cc, rem, pp, rem, 16 - rem);
			xtsBlock(k1, encrypt ? next : t, pp, 0, out, last);
		}
		return out;
	}

	private static void xtsBlock(Cipher c, byte[] t, byte[] in, int inOff, byte[] out, int outOff)
			throws GeneralSecurityException {
		byte[] b = new byte[16];
		for (int i = 0; i < 16; i++) b[i] = (byte) (in[inOff + i] ^ t[i]);
		b = c.doFinal(b);
		for (int i = 0; i < 16; i++) out[outOff + i] = (byte) (b[i] ^ t[i]);
	}

	private static void mulAlpha(byte[] t) {
		int carry = 0;
		for (int i = 0; i < 16; i++) {
			int v = (t[i] & 0xff) << 1 | carry;
			carry = v >>> 8;
			t[i] = (byte) v;
		}
		if (carry != 0) t[0] ^= (byte) 0x87;
	}

	// RFC 5297: the first half of the key drives S2V (CMAC), the second half CTR; output V || C.
	static byte[] sivEncrypt(byte[] key, byte[][] ad, byte[] plain) throws GeneralSecurityException {
		checkKey(key, 32, 48, 64);
		byte[] v = s2v(Arrays.copyOfRange(key, 0, key.length / 2), ad, plain);
		byte[] c = sivCtr(key, v, plain);
		byte[] out = Arrays.copyOf(v, 16 + c.length);
		System.arraycopy(c, 0, out, 16, c.length);
		return out;
	}

	static byte[] sivDecrypt(byte[] key, byte[][] ad, byte[] cipher) throws GeneralSecurityException {
		checkKey(key, 32, 48, 64);
		if (cipher == null || cipher.length < 16) throw new IllegalArgumentException("SIV input under 16 bytes");
		byte[] v = Arrays.copyOf(cipher, 16);
		byte[] p = sivCtr(key, v, Arrays.copyOfRange(cipher, 16, cipher.length));
		if (!MessageDigest.isEqual(v, s2v(Arrays.copyOfRange(key, 0, key.length / 2), ad, p))) {
			Arrays.fill(p, (byte) 0);
			throw new AEADBadTagException("SIV tag mismatch");
		}
		return p;
	}

	private static byte[] s2v(byte[] k, byte[][] ad, byte[] p) {
		int n = ad == null ? 0 : ad.length;
		if (n > 126) throw new IllegalArgumentException("SIV takes at most 126 associated data items");
		Mac mac = cmac(k);
		byte[] d = mac(mac, new byte[16]);
		for (int i = 0; i < n; i++) {
			d = dbl(d);
			xor(d, 0, mac(mac, ad[i] == null ? EMPTY : ad[i]));
		}
		byte[] t;
		if (p.length >= 16) {
			t = p.clone();
			xor(t, t.length - 16, d);
		} else {
			t = dbl(d);
			for (int i = 0; i < p.length; i++) t[i] ^= p[i];
			t[p.length] ^= (byte) 0x80;
		}
		return mac(mac, t);
	}

	private static byte[] sivCtr(byte[] key, byte[] v, byte[] in) throws GeneralSecurityException {
		byte[] q = v.clone();
		q[8] &= 0x7f;
		q[12] &= 0x7f;
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		int h = key.length / 2;
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, h, h, "AES"), new IvParameterSpec(q));
		return c.doFinal(in);
	}

	private static byte[] dbl(byte[] s) {
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++) r[i] = (byte) (s[i] << 1 | (i < 15 ? (s[i + 1] & 0xff) >>> 7 : 0));
		if (s[0] < 0) r[15] ^= (byte) 0x87;
		return r;
	}

	// SP 800-108 counter mode, HMAC-SHA256: K(i) = HMAC(key, [i]32 || [purpose]32 || 0x00 || tweak || [L bits]32).
	static byte[] prf(byte[] key, int purpose, byte[] tweak, int length) throws GeneralSecurityException {
		checkKey(key);
		return counterKdf(hmac(key), int4(purpose), tweak, length);
	}

	// SP 800-108 counter mode, AES-CMAC: K(i) = CMAC(key, [i]32 || label || 0x00 || context || [L bits]32).
	static byte[] nistKdfCmacCounter(byte[] key, byte[] label, byte[] context, int length) throws GeneralSecurityException {
		checkKey(key, 16, 24, 32);
		return counterKdf(cmac(key), label, context, length);
	}

	private static byte[] counterKdf(Mac mac, byte[] label, byte[] context, int length) {
		if (length < 1 || length > Integer.MAX_VALUE / 8) throw new IllegalArgumentException("bad output length " + length);
		byte[] fixed = concat(label, new byte[1], context, int4(length * 8));
		return expand(mac, fixed, length);
	}

	private static byte[] expand(Mac mac, byte[] fixed, int length) {
		byte[] out = new byte[length];
		for (int i = 1, off = 0; off < length; i++, off += mac.getMacSize()) {
			byte[] k = mac(mac, int4(i), fixed);
			System.arraycopy(k, 0, out, off, Math.min(k.length, length - off));
		}
		return out;
	}

	// Alternating Feistel network over the n = bits low-order bits (bit i = data[i/8] >> i%8 & 1):
	// A = bits 0..n/2-1, B = the rest; even rounds A ^= F(B), odd rounds B ^= F(A). For n == 1, A is
	// empty and the rounds XOR a keyed bit into B.
	static byte[] spe(boolean encrypt, byte[] key, byte[] data, int bits) throws GeneralSecurityException {
		checkKey(key);
		if (data == null || bits < 1 || bits > data.length * 8) throw new IllegalArgumentException("bad SPE bits " + bits);
		Mac mac = hmac(key);
		int nb = (bits + 7) / 8, a = bits / 2, b = bits - a;
		byte[] le = new byte[nb];
		for (int i = 0; i < nb; i++) le[i] = data[nb - 1 - i];
		BigInteger x = new BigInteger(1, le).and(mask(bits));
		for (int i = 0; i < SPE_ROUNDS; i++) {
			int r = encrypt ? i : SPE_ROUNDS - 1 - i;
			BigInteger lo = x.and(mask(a)), hi = x.shiftRight(a);
			if (r % 2 == 0) lo = lo.xor(speRound(mac, bits, r, hi, a));
			else hi = hi.xor(speRound(mac, bits, r, lo, b));
			x = hi.shiftLeft(a).or(lo);
		}
		byte[] y = fixed(x, nb), out = data.clone();
		for (int i = 0; i < nb; i++) {
			int m = i < bits / 8 ? 0xff : (1 << bits % 8) - 1;
			out[i] = (byte) (out[i] & ~m | y[nb - 1 - i] & m);
		}
		return out;
	}

	private static BigInteger speRound(Mac mac, int n, int round, BigInteger v, int width) {
		byte[] f = expand(mac, concat(int4(n), int4(round), v.toByteArray()), (width + 7) / 8);
		return new BigInteger(1, f).and(mask(width));
	}

	// Keyed range split: domain [0, 2^n), range [0, 2^(n+32)). Each plaintext bit, from the top,
	// picks one half of the domain and the matching part of the range; the first split is the
	// range midpoint (keeps the top bit), later ones are keyed (HMAC of level and prefix) within
	// the middle half of the room that leaves both parts at least as many points as domain values.
	// A keyed 1/16..1/8 of each top-bit half stays unused at both ends, so plaintexts near 0, -1,
	// MIN and MAX never become the ciphertext's prefix (no order-preserving map keeping the top
	// bit avoids that for every input). The last range gives a keyed point, one not containing
	// the plaintext when the range has such points.
	static byte[] ope(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
		checkKey(key);
		int len = data == null ? 0 : encrypt ? data.length : data.length - OPE_EXPANSION / 8;
		if (len < 1) throw new IllegalArgumentException("bad OPE input length");
		Mac mac = hmac(key);
		int n = len * 8;
		BigInteger x = new BigInteger(1, data), dlo = BigInteger.ZERO, dsize = BigInteger.ONE.shiftLeft(n);
		BigInteger rlo = BigInteger.ZERO, rsize = BigInteger.ONE.shiftLeft(n + OPE_EXPANSION);
		for (int k = 0; k < n; k++) {
			BigInteger dh = dsize.shiftRight(1), s;
			if (k == 0) {
				s = rsize.shiftRight(1);
			} else {
				BigInteger room = rsize.subtract(dsize).add(BigInteger.ONE);
				s = dh.add(room.shiftRight(2)).add(keyed(mac, k, fixed(dlo, len), room.shiftRight(1)));
			}
			if (encrypt ? x.testBit(n - 1 - k) : x.compareTo(rlo.add(s)) >= 0) {
				dlo = dlo.add(dh);
				rlo = rlo.add(s);
				rsize = rsize.subtract(s);
			} else {
				rsize = s;
			}
			dsize = dh;
			if (k == 0) {
				BigInteger m = rsize.shiftRight(4);
				BigInteger lm = m.add(keyed(mac, -1, fixed(dlo, len), m));
				rlo = rlo.add(lm);
				rsize = rsize.subtract(lm).subtract(m.add(keyed(mac, -2, fixed(dlo, len), m)));
			}
		}
		byte[] p = fixed(dlo, len), c = null;
		for (int i = 0; i < OPE_FINAL_TRIES; i++) {
			byte[] ci = fixed(rlo.add(keyed(mac, n + i, p, rsize)), len + OPE_EXPANSION / 8);
			if (c == null || !contains(ci, p)) c = ci;
			if (!contains(c, p)) break;
		}
		if (encrypt) return c;
		if (!MessageDigest.isEqual(c, data)) throw new AEADBadTagException("invalid OPE ciphertext");
		return p;
	}

	// A keyed value in [0, bound): bound * HMAC(tag || prefix) / 2^256.
	private static BigInteger keyed(Mac mac, int tag, byte[] prefix, BigInteger bound) {
		return bound.multiply(new BigInteger(1, mac(mac, int4(tag), prefix))).shiftRight(256);
	}

	private static boolean contains(byte[] hay, byte[] needle) {
		outer:
		for (int i = 0; i + needle.length <= hay.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return true;
		}
		return false;
	}

	private static void checkKey(byte[] key, int... sizes) throws InvalidKeyException {
		if (key == null || key.length == 0) throw new InvalidKeyException("missing key");
		if (sizes.length == 0) return;
		for (int s : sizes) if (key.length == s) return;
		throw new IllegalArgumentException("bad key length " + key.length);
	}

	private static Cipher aesEcb(int mode, byte[] k) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c;
	}

	private static Mac cmac(byte[] k) {
		Mac m = new CMac(AESEngine.newInstance());
		m.init(new KeyParameter(k));
		return m;
	}

	private static Mac hmac(byte[] k) {
		Mac m = new HMac(SHA256Digest.newInstance());
		m.init(new KeyParameter(k));
		return m;
	}

	private static byte[] mac(Mac m, byte[]... parts) {
		for (byte[] p : parts) m.update(p, 0, p.length);
		byte[] out = new byte[m.getMacSize()];
		m.doFinal(out, 0);
		return out;
	}

	private static void xor(byte[] a, int off, byte[] b) {
		for (int i = 0; i < b.length; i++) a[off + i] ^= b[i];
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p == null ? 0 : p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			if (p == null) continue;
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	private static byte[] int4(int v) {
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	private static BigInteger mask(int bits) {
		return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
	}

	// Unsigned big-endian value in exactly len bytes.
	private static byte[] fixed(BigInteger v, int len) {
		byte[] b = v.toByteArray(), out = new byte[len];
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}
}
