/*
 * Part of the stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only
 * code, not the product). The vendor public-key mechanisms: LIMA (key type 0x80007107, keygen 0x80007E52,
 * cipher 0x80007E51), Schnorr (0x80007E90) on the EC curves of com.evderex.pkcs11.ECCurve, BIP32 child
 * derivation (0x80007E60) on secp256k1, and EC helpers. A curve is named by CKA_EC_PARAMS, the DER OID.
 *
 * LIMA here is a real hybrid scheme, not LIMA: X25519 with an ephemeral key, HKDF-SHA256, AES-256-GCM.
 * Private value: the 32-byte X25519 scalar; public value: the 32-byte u-coordinate (RFC 7748, little-endian).
 * The ciphertext has the length LIMACipher.getEncSize(plain length) = ((len + 32) * 8 + 1024) * 3 + 3:
 * ephemeral public (32) || GCM ciphertext and tag (len + 16) || zero bytes to that length.
 *
 * Schnorr: R = kG with k deterministic (HMAC-SHA512 of the private scalar) and negated when R.y is odd;
 * e = H(R.x || compressed P || msg) mod n, s = k + e*x mod n; signature R.x || s, each the field size
 * (32, 48, 66 bytes). H is SHA-256, SHA-384 or SHA-512 by field size. Verify: R = sG - eP has an even y and
 * R.x = r.
 */
package ekm;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public final class VendorPk {
	private static final int LIMA_N = 1024, LIMA_SEED = 32, X25519_LEN = 32, TAG = 16;
	private static final byte[] SECP256K1 = { 6, 5, 43, -127, 4, 0, 10 }, LIMA_INFO = "ekm lima".getBytes(StandardCharsets.US_ASCII);

	private VendorPk() {
	}

	// ---- LIMA ----

	public static int limaEncSize(int len) {
		return ((len + LIMA_SEED) * 8 + LIMA_N) * 3 + 3;
	}

	public static int limaDecSize(int len) {
		return ((len - 3) / 3 - LIMA_N) / 8 - LIMA_SEED;
	}

	// {private value, public value}
	public static byte[][] limaGenerate() throws GeneralSecurityException {
		KeyPair kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
		byte[] prv = ((XECPrivateKey) kp.getPrivate()).getScalar().orElseThrow(() -> new InvalidKeyException("no X25519 scalar"));
		return new byte[][] { prv, uBytes(((XECPublicKey) kp.getPublic()).getU()) };
	}

	public static byte[] limaEncrypt(byte[] publicValue, byte[] plain) throws GeneralSecurityException {
		if (publicValue == null || publicValue.length != X25519_LEN) throw new InvalidKeyException("LIMA public value must be 32 bytes");
		KeyPair eph = KeyPairGenerator.getInstance("X25519").generateKeyPair();
		byte[] ephPub = uBytes(((XECPublicKey) eph.getPublic()).getU());
		byte[] ct = limaGcm(Cipher.ENCRYPT_MODE, agree(eph.getPrivate(), publicValue), ephPub, publicValue, plain, 0, plain.length);
		byte[] out = new byte[limaEncSize(plain.length)];
		System.arraycopy(ephPub, 0, out, 0, X25519_LEN);
		System.arraycopy(ct, 0, out, X25519_LEN, ct.length);
		return out;
	}

	public static byte[] limaDecrypt(byte[] privateValue, byte[] cipher) throws GeneralSecurityException {
		if (privateValue == null || privateValue.length != X25519_LEN) throw new InvalidKeyException("LIMA private value must be 32 bytes");
		int len = limaDecSize(cipher.length);
		if (cipher.length < 3 || len < 0 || limaEncSize(len) != cipher.length) throw new IllegalArgumentException("bad LIMA ciphertext length");
		for (int i = X25519_LEN + len + TAG; i < cipher.length; i++) if (cipher[i] != 0) throw new IllegalArgumentException("bad LIMA ciphertext");
		KeyFactory kf = KeyFactory.getInstance("X25519");
		PrivateKey prv = kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateValue));
		byte[] ephPub = Arrays.copyOf(cipher, X25519_LEN);
		byte[] pub = agree(prv, new byte[] { 9 });
		return limaGcm(Cipher.DECRYPT_MODE, agree(prv, ephPub), ephPub, pub, cipher, X25519_LEN, len + TAG);
	}

	private static byte[] limaGcm(int mode, byte[] shared, byte[] ephPub, byte[] pub, byte[] in, int off, int len) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(concat(ephPub, pub), "HmacSHA256"));
		byte[] prk = mac.doFinal(shared);
		mac.init(new SecretKeySpec(prk, "HmacSHA256"));
		byte[] t1 = mac.doFinal(concat(LIMA_INFO, new byte[] { 1 }));
		byte[] t2 = mac.doFinal(concat(t1, LIMA_INFO, new byte[] { 2 }));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(t1, "AES"), new GCMParameterSpec(8 * TAG, t2, 0, 12));
		return c.doFinal(in, off, len);
	}

	private static byte[] agree(PrivateKey prv, byte[] u) throws GeneralSecurityException {
		KeyAgreement ka = KeyAgreement.getInstance("X25519");
		ka.init(prv);
		ka.doPhase(KeyFactory.getInstance("X25519").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, reverse(u)))), true);
		return ka.generateSecret();
	}

	private static byte[] uBytes(BigInteger u) {
		return reverse(BigIntegers.asUnsignedByteArray(X25519_LEN, u));
	}

	private static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
		return r;
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) b.put(p);
		return b.array();
	}

	// ---- EC helpers ----

	public static X9ECParameters curve(byte[] ecParamsDerOid) throws InvalidKeyException {
		X9ECParameters x = null;
		try {
			ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(ecParamsDerOid);
			x = CustomNamedCurves.getByOID(oid);
			if (x == null) x = ECNamedCurveTable.getByOID(oid);
		} catch (RuntimeException e) {
			// not an OID
		}
		if (x == null) throw new InvalidKeyException("unsupported EC parameters");
		return x;
	}

	private static BigInteger scalar(X9ECParameters x, BigInteger priv) throws InvalidKeyException {
		if (priv == null || priv.signum() <= 0 || priv.compareTo(x.getN()) >= 0) throw new InvalidKeyException("EC private value out of range");
		return priv;
	}

	// Accepts 04 || X || Y, or that wrapped in a DER OCTET STRING (CKA_EC_POINT).
	private static ECPoint point(X9ECParameters x, byte[] p) throws InvalidKeyException {
		int size = fieldSize(x);
		if (p != null && p.length != 1 + 2 * size && p.length > 2 && p[0] == 4) p = Arrays.copyOfRange(p, p.length - 1 - 2 * size, p.length);
		if (p == null || p.length != 1 + 2 * size || p[0] != 4) throw new InvalidKeyException("EC point must be 04 || X || Y");
		try {
			ECPoint q = x.getCurve().decodePoint(p);
			if (q.isInfinity()) throw new InvalidKeyException("EC point at infinity");
			return q;
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("EC point not on the curve");
		}
	}

	private static int fieldSize(X9ECParameters x) {
		return (x.getCurve().getFieldSize() + 7) / 8;
	}

	// ---- Schnorr ----

	public static byte[] schnorrSign(byte[] ecParamsDerOid, BigInteger priv, byte[] msg) throws GeneralSecurityException {
		X9ECParameters x = curve(ecParamsDerOid);
		BigInteger n = x.getN(), d = scalar(x, priv);
		int size = fieldSize(x);
		byte[] pc = x.getG().multiply(d).normalize().getEncoded(true);
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec(BigIntegers.asUnsignedByteArray(size, d), "HmacSHA512"));
		byte[] hm = MessageDigest.getInstance("SHA-512").digest(msg);
		byte[] k1 = mac.doFinal(concat(new byte[] { 1 }, pc, hm)), k2 = mac.doFinal(concat(new byte[] { 2 }, pc, hm));
		BigInteger k = new BigInteger(1, concat(k1, k2)).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
		ECPoint r = x.getG().multiply(k).normalize();
		if (r.getAffineYCoord().testBitZero()) k = n.subtract(k);
		byte[] rx = BigIntegers.asUnsignedByteArray(size, r.getAffineXCoord().toBigInteger());
		BigInteger s = k.add(challenge(x, rx, pc, msg).multiply(d)).mod(n);
		return concat(rx, BigIntegers.asUnsignedByteArray(size, s));
	}

	public static boolean schnorrVerify(byte[] ecParamsDerOid, byte[] publicPoint, byte[] msg, byte[] sig) throws GeneralSecurityException {
		X9ECParameters x = curve(ecParamsDerOid);
		ECPoint p = point(x, publicPoint);
		int size = fieldSize(x);
		if (sig == null || sig.length != 2 * size) return false;
		byte[] rx = Arrays.copyOf(sig, size);
		BigInteger r = new BigInteger(1, rx), s = new BigInteger(1, Arrays.copyOfRange(sig, size, 2 * size));
		if (r.compareTo(x.getCurve().getField().getCharacteristic()) >= 0 || s.compareTo(x.getN()) >= 0) return false;
		BigInteger e = challenge(x, rx, p.getEncoded(true), msg);
		ECPoint q = ECAlgorithms.sumOfTwoMultiplies(x.getG(), s, p.negate(), e).normalize();
		return !q.isInfinity() && !q.getAffineYCoord().testBitZero() && q.getAffineXCoord().toBigInteger().equals(r);
	}

	private static BigInteger challenge(X9ECParameters x, byte[] rx, byte[] pc, byte[] msg) throws GeneralSecurityException {
		int size = fieldSize(x);
		MessageDigest h = MessageDigest.getInstance(size <= 32 ? "SHA-256" : size <= 48 ? "SHA-384" : "SHA-512");
		h.update(rx);
		h.update(pc);
		return new BigInteger(1, h.digest(msg)).mod(x.getN());
	}

	// ---- BIP32 ----

	// A derived child: its private scalar and the values of its DYCKA_ECDSA_BIP_* attributes.
	public static final class Bip {
		public final BigInteger key;
		public final byte[] chainCode;
		public final int level, childNumber, parentFingerprint;
		public final boolean hardened;

		Bip(BigInteger key, byte[] chainCode, int level, int childNumber, int parentFingerprint, boolean hardened) {
			this.key = key;
			this.chainCode = chainCode;
			this.level = level;
			this.childNumber = childNumber;
			this.parentFingerprint = parentFingerprint;
			this.hardened = hardened;
		}
	}

	// CKD_priv of BIP32 on secp256k1. childNumber with its top bit set is hardened whatever the flag says.
	public static Bip bipDerive(BigInteger parentKey, byte[] parentChainCode, int parentLevel, int childNumber, boolean hardened) throws GeneralSecurityException {
		X9ECParameters x = curve(SECP256K1);
		BigInteger kp = scalar(x, parentKey);
		if (parentChainCode == null || parentChainCode.length != 32) throw new InvalidKeyException("BIP32 chain code must be 32 bytes");
		if (parentLevel < 0 || parentLevel >= 255) throw new InvalidKeyException("BIP32 level out of range");
		boolean hard = hardened || childNumber < 0;
		int index = hard ? childNumber | 0x80000000 : childNumber;
		byte[] pc = x.getG().multiply(kp).normalize().getEncoded(true);
		byte[] data = hard ? concat(new byte[1], BigIntegers.asUnsignedByteArray(32, kp)) : pc;
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec(parentChainCode, "HmacSHA512"));
		mac.update(data);
		byte[] i = mac.doFinal(ByteBuffer.allocate(4).putInt(index).array());
		BigInteger il = new BigInteger(1, Arrays.copyOf(i, 32)), k = il.add(kp).mod(x.getN());
		if (il.compareTo(x.getN()) >= 0 || k.signum() == 0) throw new InvalidKeyException("BIP32 child " + Integer.toUnsignedString(index) + " is invalid; use the next index");
		RIPEMD160Digest rip = new RIPEMD160Digest();
		byte[] sha = MessageDigest.getInstance("SHA-256").digest(pc), h160 = new byte[20];
		rip.update(sha, 0, sha.length);
		rip.doFinal(h160, 0);
		return new Bip(k, Arrays.copyOfRange(i, 32, 64), parentLevel + 1, index, ByteBuffer.wrap(h160).getInt(), hard);
	}
}
