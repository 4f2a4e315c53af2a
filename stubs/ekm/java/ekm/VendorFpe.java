/*
 * Part of the stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only
 * code, not the product). Format-preserving encryption, mechanism 0x80007E14 (DYCK_FPE_PARAMS: mode, format,
 * maxLen), on FF1 (NIST SP 800-38G) from BouncyCastle.
 *
 * Every character of the text is either kept or encrypted within its class: digit, a-z, A-Z, (mode 5 only)
 * U+00A0..U+FFFD without surrogates, and U+10000..U+10FFFF. The encrypted characters form one mixed-radix
 * number that FF1 (radix 2, cycle walking) permutes; the kept characters and the class of each position go
 * into the FF1 tweak. A domain under 2^16 uses a keyed sorting of the whole domain instead, as FF1 needs
 * radix^length >= 10^6. When a rule (the format's regular expression, Luhn) must hold, the permutation is
 * walked until the result obeys it, which stays invertible because the input obeys it too.
 *   1 e-mail (UTF-8): local@domain.tld; the letters and digits of the local part and of the domain labels but
 *     the last are encrypted. The local part is padded ('b' then 'a's) to exactly maxLen characters (at most
 *     64), or to one more than its length when maxLen is 0, so decryption finds its length. Format ignored.
 *   2 credit card (UTF-8): all digits but the first; the Luhn check must hold on input and output.
 *   3 US phone (UTF-8): all digits but a leading country code 1 (11 digits).
 *   4 SSN (UTF-8): all digits.
 *   5 string (UTF-16BE): digits, letters and non-ASCII characters; ASCII punctuation, spaces, controls and
 *     U+0080..U+009F, U+FFFE, U+FFFF are kept. Format null, "", "UTF-16BE" or "UTF-16": any text;
 *     "ISO-10646-UCS-2" or "UCS-2": BMP characters only; anything else: a regular expression, as below.
 * Modes 2-4: the format, when not null or empty, is a regular expression (java.util.regex) that replaces the
 * default one: the whole input must match it, and so does the output. Only the digits are ever encrypted.
 * maxLen is used by mode 1 only.
 */
package ekm;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class VendorFpe {
	public static final int EMAIL = 1, CREDIT_CARD = 2, US_PHONE = 3, SSN = 4, STRING = 5;
	private static final Pattern CARD = Pattern.compile("[0-9](?:[ -]?[0-9]){11,18}");
	private static final Pattern PHONE = Pattern.compile("(?:\\+?1[ .-]?)?(?:\\([0-9]{3}\\) ?|[0-9]{3}[ .-]?)[0-9]{3}[ .-]?[0-9]{4}");
	private static final Pattern SSN_RE = Pattern.compile("[0-9]{3}([ -]?)[0-9]{2}\\1[0-9]{4}");
	private static final Pattern LOCAL = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*");
	private static final Pattern DOMAIN = Pattern.compile("(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}");
	private static final int KEEP = -1, DIGIT = 0, LOWER = 1, UPPER = 2, BMP = 3, ASTRAL = 4;
	private static final int[] RADIX = { 10, 26, 26, 0xFFFE - 0xA0 - 0x800, 0x100000 };
	private static final int TABLE_MAX = 1 << 16, FF1_MIN_BITS = 20, WALK_MAX = 200000;

	private VendorFpe() {
	}

	public static byte[] encrypt(byte[] key, int mode, char[] format, int maxLen, byte[] in) throws GeneralSecurityException {
		return run(true, key, mode, format, maxLen, in);
	}

	public static byte[] decrypt(byte[] key, int mode, char[] format, int maxLen, byte[] in) throws GeneralSecurityException {
		return run(false, key, mode, format, maxLen, in);
	}

	private static byte[] run(boolean enc, byte[] key, int mode, char[] format, int maxLen, byte[] in) throws GeneralSecurityException {
		if (key == null || key.length == 0) throw new InvalidKeyException("FPE needs a key");
		if (in == null) throw new IllegalArgumentException("no data");
		String fmt = format == null ? "" : new String(format);
		String s = text(in, mode == STRING);
		int[] cp = s.codePoints().toArray(), cls = new int[cp.length];
		Pattern re = null;
		switch (mode) {
		case EMAIL:
			return email(enc, key, maxLen, s).getBytes(StandardCharsets.UTF_8);
		case CREDIT_CARD: case US_PHONE: case SSN: {
			re = fmt.isEmpty() ? mode == CREDIT_CARD ? CARD : mode == US_PHONE ? PHONE : SSN_RE : regex(fmt);
			int digits = 0, first = -1;
			for (int i = 0; i < cp.length; i++) {
				cls[i] = cp[i] >= '0' && cp[i] <= '9' ? DIGIT : KEEP;
				if (cls[i] == DIGIT && digits++ == 0) first = i;
			}
			if (first >= 0 && (mode == CREDIT_CARD || mode == US_PHONE && digits == 11 && cp[first] == '1')) cls[first] = KEEP;
			break;
		}
		case STRING: {
			boolean bmpOnly = fmt.equalsIgnoreCase("ISO-10646-UCS-2") || fmt.equalsIgnoreCase("UCS-2");
			if (!bmpOnly && !fmt.isEmpty() && !fmt.equalsIgnoreCase("UTF-16BE") && !fmt.equalsIgnoreCase("UTF-16")) re = regex(fmt);
			for (int i = 0; i < cp.length; i++) {
				cls[i] = classOf(cp[i], true);
				if (cls[i] == ASTRAL && bmpOnly) throw new IllegalArgumentException("character outside the BMP");
			}
			break;
		}
		default:
			throw new InvalidAlgorithmParameterException("unknown FPE mode " + mode);
		}
		Pattern p = re;
		boolean luhn = mode == CREDIT_CARD;
		permute(enc, key, mode, fmt, cp, cls, c -> (p == null || p.matcher(new String(c, 0, c.length)).matches()) && (!luhn || luhn(c)));
		String out = new String(cp, 0, cp.length);
		return out.getBytes(mode == STRING ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
	}

	private static String email(boolean enc, byte[] key, int maxLen, String s) throws GeneralSecurityException {
		int at = s.lastIndexOf('@');
		if (at < 0) throw new IllegalArgumentException("not an e-mail address");
		String local = s.substring(0, at), domain = s.substring(at + 1);
		if (!LOCAL.matcher(local).matches() || !DOMAIN.matcher(domain).matches()) throw new IllegalArgumentException("not an e-mail address");
		if (enc) {
			int len = maxLen > 0 ? Math.min(maxLen, 64) : local.length() + 1;
			if (local.length() + 1 > len || len > 64) throw new IllegalArgumentException("local part too long for maxLen " + maxLen);
			StringBuilder b = new StringBuilder(local).append('b');
			while (b.length() < len) b.append('a');
			local = b.toString();
		}
		String t = local + "@" + domain;
		int[] cp = t.codePoints().toArray(), cls = new int[cp.length];
		int tld = t.lastIndexOf('.');
		for (int i = 0; i < cp.length; i++) cls[i] = i < tld ? classOf(cp[i], false) : KEEP;
		permute(enc, key, EMAIL, "", cp, cls, c -> true);
		String out = new String(cp, 0, cp.length);
		if (enc) return out;
		local = out.substring(0, at);
		int end = local.length();
		while (end > 0 && local.charAt(end - 1) == 'a') end--;
		if (end < 2 || local.charAt(end - 1) != 'b' || !LOCAL.matcher(local.substring(0, end - 1)).matches()) throw new IllegalArgumentException("not an encrypted e-mail address");
		return local.substring(0, end - 1) + out.substring(at);
	}

	private static int classOf(int c, boolean all) {
		if (c >= '0' && c <= '9') return DIGIT;
		if (c >= 'a' && c <= 'z') return LOWER;
		if (c >= 'A' && c <= 'Z') return UPPER;
		if (!all || c < 0xA0 || c == 0xFFFE || c == 0xFFFF) return KEEP;
		return c > 0xFFFF ? ASTRAL : BMP;
	}

	private static int index(int cls, int c) {
		switch (cls) {
		case DIGIT: return c - '0';
		case LOWER: return c - 'a';
		case UPPER: return c - 'A';
		case BMP: return c < 0xD800 ? c - 0xA0 : c - 0xA0 - 0x800;
		default: return c - 0x10000;
		}
	}

	private static int codePoint(int cls, int v) {
		switch (cls) {
		case DIGIT: return '0' + v;
		case LOWER: return 'a' + v;
		case UPPER: return 'A' + v;
		case BMP: return v < 0xD800 - 0xA0 ? v + 0xA0 : v + 0xA0 + 0x800;
		default: return v + 0x10000;
		}
	}

	private static boolean luhn(int[] cp) {
		int sum = 0, n = 0;
		for (int i = cp.length - 1; i >= 0; i--) {
			if (cp[i] < '0' || cp[i] > '9') continue;
			int d = cp[i] - '0';
			if ((n++ & 1) == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return n >= 2 && sum % 10 == 0;
	}

	private interface Rule {
		boolean ok(int[] cp);
	}

	// Permutes, in place, the characters of cp whose class is not KEEP (see the top of the file).
	private static void permute(boolean enc, byte[] key, int mode, String fmt, int[] cp, int[] cls, Rule rule) throws GeneralSecurityException {
		if (!rule.ok(cp)) throw new IllegalArgumentException((enc ? "data" : "encrypted data") + " does not match the format");
		MessageDigest h = MessageDigest.getInstance("SHA-256");
		h.update(("ekm fpe " + mode + " " + fmt.length() + ":" + fmt + " ").getBytes(StandardCharsets.UTF_8));
		BigInteger m = BigInteger.ONE, v = BigInteger.ZERO;
		ByteBuffer layout = ByteBuffer.allocate(4 * cp.length);
		for (int i = 0; i < cp.length; i++) {
			layout.putInt(cls[i] == KEEP ? cp[i] : -1 - cls[i]);
			if (cls[i] == KEEP) continue;
			BigInteger r = BigInteger.valueOf(RADIX[cls[i]]);
			m = m.multiply(r);
			v = v.multiply(r).add(BigInteger.valueOf(index(cls[i], cp[i])));
		}
		h.update(layout.array());
		byte[] tw = h.digest();
		if (m.equals(BigInteger.ONE)) return;
		Step step = m.compareTo(BigInteger.valueOf(TABLE_MAX)) <= 0 ? table(enc, derive(key, "table"), tw, m.intValue()) : ff1(enc, derive(key, "ff1"), tw, m);
		for (int n = 0;; ) {
			if (++n > WALK_MAX) throw new IllegalArgumentException("the format admits too few values");
			v = step.next(v);
			if (v.compareTo(m) >= 0) continue;
			BigInteger x = v;
			for (int i = cp.length - 1; i >= 0; i--) {
				if (cls[i] == KEEP) continue;
				BigInteger[] qr = x.divideAndRemainder(BigInteger.valueOf(RADIX[cls[i]]));
				cp[i] = codePoint(cls[i], qr[1].intValue());
				x = qr[0];
			}
			if (rule.ok(cp)) return;
		}
	}

	private interface Step {
		BigInteger next(BigInteger v) throws GeneralSecurityException;
	}

	// FF1, radix 2, on max(20, bit length of m - 1) bits; values not below m are walked on by the caller.
	private static Step ff1(boolean enc, byte[] k, byte[] tw, BigInteger m) {
		int bits = Math.max(FF1_MIN_BITS, m.subtract(BigInteger.ONE).bitLength());
		FPEFF1Engine e = new FPEFF1Engine();
		e.init(enc, new FPEParameters(new KeyParameter(k), 2, tw));
		return v -> {
			byte[] d = new byte[bits], o = new byte[bits];
			for (int i = 0; i < bits; i++) d[i] = (byte) (v.testBit(bits - 1 - i) ? 1 : 0);
			e.processBlock(d, 0, bits, o, 0);
			BigInteger r = BigInteger.ZERO;
			for (int i = 0; i < bits; i++) if (o[i] != 0) r = r.setBit(bits - 1 - i);
			return r;
		};
	}

	// A small domain: 0..m-1 sorted by AES_k(tweak || value) gives the permutation.
	private static Step table(boolean enc, byte[] k, byte[] tw, int m) throws GeneralSecurityException {
		byte[] blocks = new byte[16 * m];
		for (int j = 0; j < m; j++) {
			System.arraycopy(tw, 0, blocks, 16 * j, 12);
			ByteBuffer.wrap(blocks, 16 * j + 12, 4).putInt(j);
		}
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		ByteBuffer prf = ByteBuffer.wrap(aes.doFinal(blocks));
		long[] sort = new long[m];
		for (int j = 0; j < m; j++) sort[j] = prf.getLong(16 * j) & ~0x1FFFFL | j;
		Arrays.sort(sort);
		int[] order = new int[m], rank = new int[m];
		for (int i = 0; i < m; i++) {
			order[i] = (int) (sort[i] & 0x1FFFF);
			rank[order[i]] = i;
		}
		return v -> BigInteger.valueOf(enc ? rank[v.intValue()] : order[v.intValue()]);
	}

	private static byte[] derive(byte[] key, String use) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(("ekm fpe " + use).getBytes(StandardCharsets.UTF_8));
	}

	private static Pattern regex(String fmt) throws InvalidAlgorithmParameterException {
		try {
			return Pattern.compile(fmt);
		} catch (PatternSyntaxException e) {
			throw new InvalidAlgorithmParameterException("FPE format is not a regular expression: " + e.getDescription());
		}
	}

	private static String text(byte[] in, boolean utf16) {
		try {
			return (utf16 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(in)).toString();
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("data is not valid " + (utf16 ? "UTF-16BE" : "UTF-8"));
		}
	}
}
