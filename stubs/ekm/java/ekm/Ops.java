/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The mechanisms: key and key pair generation, encrypt/decrypt, sign/verify,
 * digest, wrap/unwrap and derive, handed on to the JDK and BouncyCastle, and to VendorCipher,
 * VendorFpe and VendorPk for the vendor mechanisms that neither has.
 */
package ekm;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

import ekm.Ekm.Fail;
import ekm.Ekm.Obj;
import ekm.Ekm.Sess;

final class Ops {
	static final Provider BC = new BouncyCastleProvider();

	static final int CKK_RSA = 0, CKK_EC = 3, CKK_GENERIC = 0x10, CKK_DES3 = 0x15, CKK_AES = 0x1F,
			CKK_SIV = 0x80007104, CKK_XTS = 0x80007105, CKK_LIMA = 0x80007107, CKK_EDDSA = 0x80007108,
			CKK_PASSWORD = 0x80007101, CKK_PRF = 0x80007103;
	static final int CKA_PRIVATE_EXPONENT = 0x123, CKA_PRIME_1 = 0x124, CKA_PRIME_2 = 0x125, CKA_EXPONENT_1 = 0x126,
			CKA_EXPONENT_2 = 0x127, CKA_COEFFICIENT = 0x128, CKA_BIP_LEVEL = 0x80007210,
			CKA_BIP_CHILD_NUMBER = 0x80007211, CKA_BIP_PARENT_FINGERPRINT = 0x80007212, CKA_BIP_CPAR = 0x80007213,
			CKA_BIP_PARENT_UID = 0x80007214, CKA_BIP_HARDENED = 0x80007215;

	/** The mechanisms this stand-in implements, all of them, in every partition. */
	static final int[] MECHANISMS = { 0x0, 0x1, 0x3, 0x6, 0x40, 0x41, 0x42, 0x9, 0xD, 0xE, 0x43, 0x44, 0x45,
			0x220, 0x250, 0x260, 0x270, 0x1040, 0x1041, 0x1042, 0x1044, 0x1045, 0x1046, 0x1050, 0x1080, 0x1081, 0x1082,
			0x1085, 0x1086, 0x1087, 0x1088, 0x108A, 0x108B, 0x108E, 0x2104, 0x2107, 0x2109, 0x210A, 0x131, 0x132, 0x133, 0x136,
			0x150, 0x152, 0x350, 0x221, 0x222, 0x251, 0x252, 0x261, 0x262, 0x271, 0x272, 0x362, 0x363, 0x80007E42,
			0x80007E41, 0x80007E02, 0x80007E01, 0x80007E12, 0x80007E22, 0x80007E11, 0x80007E14, 0x80007E15, 0x80007E16,
			0x80007E17, 0x80007E52, 0x80007E51, 0x80007E82, 0x80007E81, 0x80007E60, 0x80007E90 };

	interface Fn {
		byte[] apply(byte[] data) throws Exception;
	}

	interface Vf {
		boolean verify(byte[] data, byte[] signature) throws Exception;
	}

	/** A cipher kept in a multi-part operation: with out null only the output length, consuming nothing. */
	interface Part {
		int run(byte[] data, byte[] out, int outOff, boolean last) throws Exception;
	}

	/**
	 * An active operation: a kept cipher (part) gives output at each call, as a token does; the
	 * others gather the input of the Update calls and work on it in the last call.
	 */
	static final class Op {
		final Fn fn;
		final Vf vf;
		final ByteArrayOutputStream acc = new ByteArrayOutputStream();
		Part part;

		Op(Fn fn, Vf vf) {
			this.fn = fn;
			this.vf = vf;
		}
	}

	/** A mechanism and its parameter, whichever surface's classes carry it. */
	static final class Mech {
		final int type;
		final Object p;

		Mech(int type, Object p) {
			this.type = type;
			this.p = p;
		}

		byte[] bytes(String... names) {
			return p instanceof byte[] ? (byte[]) p : (byte[]) R.get(p, names);
		}

		int num(String... names) {
			if (p instanceof Integer)
				return (Integer) p;
			for (String n : names)
				if (R.field(p == null ? Object.class : p.getClass(), n) != null)
					return R.num(p, n);
			return 0;
		}

		Object obj(String... names) {
			return R.get(p, names);
		}
	}

	static Fail bad(int rv) {
		return new Fail(rv);
	}

	// ---------------------------------------------------------------------------------------
	// Keys

	static byte[] value(Obj k) {
		byte[] v = k.bytes(Ekm.CKA_VALUE);
		if (v == null)
			throw bad(Ekm.CKR_KEY_TYPE_INCONSISTENT);
		return v;
	}

	static void keyType(Obj k, int... types) {
		for (int t : types)
			if (k.keyType() == t)
				return;
		throw bad(Ekm.CKR_KEY_TYPE_INCONSISTENT);
	}

	static BigInteger big(Obj k, int type) {
		byte[] b = k.bytes(type);
		return b == null ? null : new BigInteger(1, b);
	}

	static byte[] unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	static PublicKey rsaPublic(Obj k) throws GeneralSecurityException {
		keyType(k, CKK_RSA);
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(big(k, Ekm.CKA_MODULUS), big(k, Ekm.CKA_PUBLIC_EXPONENT)));
	}

	static PrivateKey rsaPrivate(Obj k) throws GeneralSecurityException {
		keyType(k, CKK_RSA);
		BigInteger n = big(k, Ekm.CKA_MODULUS), e = big(k, Ekm.CKA_PUBLIC_EXPONENT), d = big(k, CKA_PRIVATE_EXPONENT);
		if (d == null)
			throw bad(Ekm.CKR_KEY_TYPE_INCONSISTENT); // a public key where a private one is needed
		KeyFactory f = KeyFactory.getInstance("RSA");
		if (e != null && k.bytes(CKA_PRIME_1) != null)
			return f.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, big(k, CKA_PRIME_1), big(k, CKA_PRIME_2),
					big(k, CKA_EXPONENT_1), big(k, CKA_EXPONENT_2), big(k, CKA_COEFFICIENT)));
		return f.generatePrivate(new RSAPrivateKeySpec(n, d));
	}

	static void putRsa(Map<Integer, Object> a, RSAPrivateCrtKey k) {
		a.put(Ekm.CKA_MODULUS, unsigned(k.getModulus()));
		a.put(Ekm.CKA_PUBLIC_EXPONENT, unsigned(k.getPublicExponent()));
		a.put(CKA_PRIVATE_EXPONENT, unsigned(k.getPrivateExponent()));
		a.put(CKA_PRIME_1, unsigned(k.getPrimeP()));
		a.put(CKA_PRIME_2, unsigned(k.getPrimeQ()));
		a.put(CKA_EXPONENT_1, unsigned(k.getPrimeExponentP()));
		a.put(CKA_EXPONENT_2, unsigned(k.getPrimeExponentQ()));
		a.put(CKA_COEFFICIENT, unsigned(k.getCrtCoefficient()));
		a.put(Ekm.CKA_MODULUS_BITS, (long) k.getModulus().bitLength());
	}

	static ECNamedCurveParameterSpec curve(byte[] ecParams) {
		try {
			ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(ecParams);
			X9ECParameters x = ECNamedCurveTable.getByOID(oid);
			if (x == null)
				throw bad(Ekm.CKR_DOMAIN_PARAMS_INVALID);
			return new ECNamedCurveParameterSpec(oid.getId(), x.getCurve(), x.getG(), x.getN(), x.getH(), x.getSeed());
		} catch (IllegalArgumentException e) {
			throw bad(Ekm.CKR_DOMAIN_PARAMS_INVALID);
		}
	}

	static int fieldBytes(ECNamedCurveParameterSpec c) {
		return (c.getCurve().getFieldSize() + 7) / 8;
	}

	static PrivateKey ecPrivate(Obj k) throws GeneralSecurityException {
		keyType(k, CKK_EC);
		if (k.bytes(Ekm.CKA_VALUE) == null)
			throw bad(Ekm.CKR_KEY_TYPE_INCONSISTENT); // a public key where a private one is needed
		return KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(big(k, Ekm.CKA_VALUE), curve(k.bytes(Ekm.CKA_EC_PARAMS))));
	}

	/** The uncompressed point 04||X||Y from CKA_EC_POINT, a DER OCTET STRING or the raw point. */
	static byte[] rawPoint(byte[] point) {
		// PKCS#11 defines CKA_EC_POINT as the point inside a DER OCTET STRING, but this stub also
		// accepts the bare uncompressed point. It tells the two apart by the odd length and a
		// second byte that is not a DER length: a DER-wrapped 65-byte point is 67 bytes long with
		// 65 in its second byte. Input that does not parse as DER is also returned unchanged.
		if (point.length > 2 && point[0] == 4 && point.length % 2 == 1 && point[1] != (byte) (point.length - 2))
			return point;
		try {
			return ASN1OctetString.getInstance(point).getOctets();
		} catch (IllegalArgumentException e) {
			return point;
		}
	}

	static PublicKey ecPublic(byte[] ecParams, byte[] point) throws GeneralSecurityException {
		ECNamedCurveParameterSpec c = curve(ecParams);
		return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(c.getCurve().decodePoint(rawPoint(point)), c));
	}

	static PublicKey ecPublic(Obj k) throws GeneralSecurityException {
		keyType(k, CKK_EC);
		return ecPublic(k.bytes(Ekm.CKA_EC_PARAMS), k.bytes(Ekm.CKA_EC_POINT));
	}

	static byte[] ecPoint(byte[] ecParams, BigInteger d) {
		try {
			return new DEROctetString(curve(ecParams).getG().multiply(d).normalize().getEncoded(false)).getEncoded();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A number of a template, or the default when the template has none. */
	static long num(Map<Integer, Object> t, int type, long dflt) {
		Object v = t.get(type);
		return v instanceof Long ? (Long) v : dflt;
	}

	static int size(Map<Integer, Object> t, int dflt) {
		return (int) num(t, Ekm.CKA_VALUE_LEN, dflt);
	}

	/** Completes a template for a new key: the attributes its wrapper reads in one call. */
	static Map<Integer, Object> keyTemplate(Map<Integer, Object> t, int cls, int keyType, byte[] value) {
		Map<Integer, Object> a = new HashMap<>(t);
		a.putIfAbsent(Ekm.CKA_CLASS, (long) cls);
		a.putIfAbsent(Ekm.CKA_KEY_TYPE, (long) keyType);
		if (value != null) {
			a.put(Ekm.CKA_VALUE, value);
			a.put(Ekm.CKA_VALUE_LEN, (long) value.length);
		}
		return a;
	}

	/** Fills in what a created object does not give but its wrapper reads. */
	static Map<Integer, Object> complete(Map<Integer, Object> t) {
		Map<Integer, Object> a = new HashMap<>(t);
		Object kt = a.get(Ekm.CKA_KEY_TYPE);
		byte[] v = (byte[]) (a.get(Ekm.CKA_VALUE) instanceof byte[] ? a.get(Ekm.CKA_VALUE) : null);
		long cls = num(a, Ekm.CKA_CLASS, -1);
		if (v != null && (cls == Ekm.CKO_SECRET_KEY || cls == 3))
			a.putIfAbsent(Ekm.CKA_VALUE_LEN, (long) v.length);
		if (kt != null && ((Long) kt).intValue() == CKK_EC && cls == Ekm.CKO_PRIVATE_KEY && v != null && !a.containsKey(Ekm.CKA_EC_POINT))
			a.put(Ekm.CKA_EC_POINT, ecPoint((byte[]) a.get(Ekm.CKA_EC_PARAMS), new BigInteger(1, v)));
		if (kt != null && ((Long) kt).intValue() == CKK_RSA && a.get(Ekm.CKA_MODULUS) instanceof byte[])
			a.putIfAbsent(Ekm.CKA_MODULUS_BITS, (long) new BigInteger(1, (byte[]) a.get(Ekm.CKA_MODULUS)).bitLength());
		if (kt != null && ((Long) kt).intValue() == CKK_EDDSA && cls == Ekm.CKO_PRIVATE_KEY && v != null)
			a.putIfAbsent(Ekm.CKA_EDDSA_PUB, new Ed25519PrivateKeyParameters(v).generatePublicKey().getEncoded());
		return a;
	}

	static Obj generateKey(Sess s, Mech m, Map<Integer, Object> t) throws GeneralSecurityException {
		long cls = num(t, Ekm.CKA_CLASS, Ekm.CKO_SECRET_KEY);
		Object replaced = t.get(Ekm.CKA_REPLACED_UID);
		Obj old = replaced instanceof Long ? Ekm.byUid(s.part, replaced) : null;
		if (old != null && !t.containsKey(Ekm.CKA_VALUE_LEN) && old.a.get(Ekm.CKA_VALUE_LEN) != null) // a rekey keeps the old key's length
			t.put(Ekm.CKA_VALUE_LEN, old.a.get(Ekm.CKA_VALUE_LEN));
		switch (m.type) {
		case 0x1080:
			// PKCS#11 takes an AES key's length from CKA_VALUE_LEN in the template and names no
			// default, but this stub uses 32 bytes when the template has none.
			int n = size(t, 32);
			if (n != 16 && n != 24 && n != 32)
				throw bad(Ekm.CKR_KEY_SIZE_RANGE);
			return Ekm.add(s, keyTemplate(t, Ekm.CKO_SECRET_KEY, CKK_AES, Ekm.random(n)));
		case 0x131:
			byte[] k = Ekm.random(24);
			for (int i = 0; i < k.length; i++)
				k[i] = (byte) ((k[i] & 0xfe) | ((Integer.bitCount(k[i] & 0xfe) + 1) & 1));
			return Ekm.add(s, keyTemplate(t, Ekm.CKO_SECRET_KEY, CKK_DES3, k));
		case 0x350:
			// Here too a template without CKA_VALUE_LEN gets 32 random bytes from the stub, where
			// PKCS#11 takes the length from the template. The class and key type also come from
			// the template, with no check that they fit this mechanism.
			int g = size(t, 32);
			if (g <= 0)
				throw bad(Ekm.CKR_KEY_SIZE_RANGE);
			long kt = num(t, Ekm.CKA_KEY_TYPE, CKK_GENERIC);
			return Ekm.add(s, keyTemplate(t, (int) cls, (int) kt, Ekm.random(g)));
		case 0x80007E42:
			int x = size(t, 64);
			if (x != 32 && x != 64)
				throw bad(Ekm.CKR_KEY_SIZE_RANGE);
			return Ekm.add(s, keyTemplate(t, Ekm.CKO_SECRET_KEY, CKK_XTS, Ekm.random(x)));
		case 0x80007E02:
			int v = size(t, 64);
			if (v != 32 && v != 48 && v != 64)
				throw bad(Ekm.CKR_KEY_SIZE_RANGE);
			return Ekm.add(s, keyTemplate(t, Ekm.CKO_SECRET_KEY, CKK_SIV, Ekm.random(v)));
		case 0x80007E12: case 0x80007E22:
			long pt = num(t, Ekm.CKA_KEY_TYPE, m.type == 0x80007E12 ? CKK_PRF : CKK_PASSWORD);
			return Ekm.add(s, keyTemplate(t, (int) num(t, Ekm.CKA_CLASS, 3), (int) pt, Ekm.random(size(t, 32))));
		default:
			throw bad(Ekm.CKR_MECHANISM_INVALID);
		}
	}

	/** @return {public, private} */
	static Obj[] generateKeyPair(Sess s, Mech m, Map<Integer, Object> pub, Map<Integer, Object> prv)
			throws GeneralSecurityException {
		Map<Integer, Object> a = new HashMap<>(), b = new HashMap<>();
		int kt;
		switch (m.type) {
		case 0x0: {
			kt = CKK_RSA;
			Object bits = pub.get(Ekm.CKA_MODULUS_BITS);
			if (!(bits instanceof Long) || (Long) bits < 512 || (Long) bits > 8192)
				throw bad(Ekm.CKR_KEY_SIZE_RANGE);
			byte[] e = (byte[]) pub.get(Ekm.CKA_PUBLIC_EXPONENT);
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec((int) (long) (Long) bits, e == null || e.length == 0 ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, e)));
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
			putRsa(b, k);
			a.put(Ekm.CKA_MODULUS, b.get(Ekm.CKA_MODULUS));
			a.put(Ekm.CKA_PUBLIC_EXPONENT, b.get(Ekm.CKA_PUBLIC_EXPONENT));
			a.put(Ekm.CKA_MODULUS_BITS, b.get(Ekm.CKA_MODULUS_BITS));
			break;
		}
		case 0x1040: {
			kt = CKK_EC;
			byte[] params = (byte[]) (pub.get(Ekm.CKA_EC_PARAMS) != null ? pub.get(Ekm.CKA_EC_PARAMS) : prv.get(Ekm.CKA_EC_PARAMS));
			if (params == null)
				throw bad(Ekm.CKR_TEMPLATE_INCOMPLETE);
			ECNamedCurveParameterSpec c = curve(params);
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
			g.initialize(c, Ekm.random);
			KeyPair kp = g.generateKeyPair();
			BigInteger d = ((ECPrivateKey) kp.getPrivate()).getS();
			byte[] point = ecPoint(params, d);
			a.put(Ekm.CKA_EC_PARAMS, params);
			a.put(Ekm.CKA_EC_POINT, point);
			b.put(Ekm.CKA_EC_PARAMS, params);
			b.put(Ekm.CKA_EC_POINT, point);
			b.put(Ekm.CKA_VALUE, leftPad(unsigned(d), fieldBytes(c)));
			if (c.getName().equals("1.3.132.0.10")) // secp256k1: a BIP32 master key has a chain code
				b.put(CKA_BIP_CPAR, Ekm.random(32));
			break;
		}
		case 0x80007E82: {
			kt = CKK_EDDSA;
			Ed25519PrivateKeyParameters k = new Ed25519PrivateKeyParameters(Ekm.random);
			byte[] p = k.generatePublicKey().getEncoded();
			a.put(Ekm.CKA_EDDSA_PUB, p);
			b.put(Ekm.CKA_EDDSA_PUB, p);
			b.put(Ekm.CKA_VALUE, k.getEncoded());
			break;
		}
		case 0x80007E52: {
			kt = CKK_LIMA;
			byte[][] k = VendorPk.limaGenerate();
			a.put(Ekm.CKA_LIMA_PUB, k[1]);
			b.put(Ekm.CKA_LIMA_PUB, k[1]);
			b.put(Ekm.CKA_VALUE, k[0]);
			break;
		}
		default:
			throw bad(Ekm.CKR_MECHANISM_INVALID);
		}
		a.putAll(pub);
		b.putAll(prv);
		Obj po = Ekm.add(s, keyTemplate(a, Ekm.CKO_PUBLIC_KEY, kt, null));
		Obj ko = Ekm.add(s, keyTemplate(b, Ekm.CKO_PRIVATE_KEY, kt, null));
		return new Obj[] { po, ko };
	}

	static byte[] leftPad(byte[] b, int n) {
		if (b.length >= n)
			return b;
		byte[] out = new byte[n];
		System.arraycopy(b, 0, out, n - b.length, b.length);
		return out;
	}

	// ---------------------------------------------------------------------------------------
	// Encrypt and decrypt

	static String hashName(int ckm) {
		switch (ckm) {
		case 0x220: return "SHA-1";
		case 0x250: return "SHA-256";
		case 0x260: return "SHA-384";
		case 0x270: return "SHA-512";
		default: throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
		}
	}

	static String mgfHash(int mgf) {
		switch (mgf) {
		case 1: return "SHA-1";
		case 2: return "SHA-256";
		case 3: return "SHA-384";
		case 4: return "SHA-512";
		default: throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
		}
	}

	static Fn jce(String transform, java.security.Key key, int mode, AlgorithmParameterSpec spec, byte[] aad) {
		return d -> {
			Cipher c = Cipher.getInstance(transform);
			if (spec == null)
				c.init(mode, key);
			else
				c.init(mode, key, spec);
			if (aad != null && aad.length > 0)
				c.updateAAD(aad);
			return c.doFinal(d);
		};
	}

	/** ECB and CBC: a Cipher kept in the operation gives each complete block; a padded decrypt keeps back its last one. */
	static Op kept(String transform, java.security.Key key, int mode, AlgorithmParameterSpec spec) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(transform, BC);
		c.init(mode, key, spec);
		Op op = new Op(c::doFinal, null);
		op.part = (d, out, outOff, last) -> {
			if (out == null)
				return c.getOutputSize(d.length);
			try {
				return last ? c.doFinal(d, 0, d.length, out, outOff) : c.update(d, 0, d.length, out, outOff);
			} catch (ShortBufferException e) {
				throw new Io.TooSmall(c.getOutputSize(d.length));
			}
		};
		return op;
	}

	/** CTR, OFB and CFB: a stream cipher kept in the operation gives all bytes at each call. */
	static Op stream(StreamCipher sc, SecretKeySpec key, byte[] iv, boolean enc) {
		sc.init(enc, new ParametersWithIV(new KeyParameter(key.getEncoded()), iv));
		Part p = (d, out, outOff, last) -> {
			if (out != null && out.length - outOff < d.length)
				throw new Io.TooSmall(d.length);
			return out == null ? d.length : sc.processBytes(d, 0, d.length, out, outOff);
		};
		Op op = new Op(d -> {
			byte[] o = new byte[d.length];
			p.run(d, o, 0, true);
			return o;
		}, null);
		op.part = p;
		return op;
	}

	static byte[] iv(Mech m, int len) {
		byte[] iv = m.bytes("pIv", "iv", "cb", "buffer");
		if (iv == null || (len > 0 && iv.length != len))
			throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
		return iv;
	}

	static Op crypt(Mech m, Obj k, boolean enc) throws GeneralSecurityException {
		int mode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		switch (m.type) {
		case 0x1081: case 0x1082: case 0x1085: case 0x1086: case 0x1087: case 0x2104: case 0x2107: case 0x2109: case 0x210A: {
			keyType(k, CKK_AES);
			SecretKeySpec key = new SecretKeySpec(value(k), "AES");
			switch (m.type) {
			case 0x1081: return kept("AES/ECB/NoPadding", key, mode, null);
			case 0x1082: return kept("AES/CBC/NoPadding", key, mode, new IvParameterSpec(iv(m, 16)));
			case 0x1085: return kept("AES/CBC/PKCS5Padding", key, mode, new IvParameterSpec(iv(m, 16)));
			case 0x1086: return stream(SICBlockCipher.newInstance(AESEngine.newInstance()), key, iv(m, 16), enc);
			case 0x2104: return stream(new OFBBlockCipher(AESEngine.newInstance(), 128), key, iv(m, 16), enc);
			case 0x2107: return stream(CFBBlockCipher.newInstance(AESEngine.newInstance(), 128), key, iv(m, 16), enc);
			case 0x2109: { // the IV the mechanism carries, else the default one
				IvParameterSpec iv = m.p == null || iv(m, 0).length == 0 ? null : new IvParameterSpec(iv(m, 8));
				return new Op(jce("AES/KW/NoPadding", key, mode, iv, null), null);
			}
			case 0x210A: return new Op(jce("AES/KWP/NoPadding", key, mode, null, null), null);
			default: {
				byte[] iv = iv(m, 0);
				int tag = m.num("ulTagBits", "tagBits");
				byte[] aad = m.bytes("pAAD", "authData");
				GCMParameterSpec spec = new GCMParameterSpec(tag == 0 ? 128 : tag, iv);
				return new Op(jce("AES/GCM/NoPadding", key, mode, spec, aad), null);
			}
			}
		}
		case 0x1088: {
			keyType(k, CKK_AES);
			byte[] key = value(k), nonce = m.bytes("pNonce", "iv"), aad = m.bytes("pAAD", "authData");
			int tag = m.num("ulMACLen", "tagSize");
			if (nonce == null)
				throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
			int tagBits = m.p.getClass().getName().startsWith("com.evderex.cryptoki") ? tag * 8 : tag;
			return new Op(d -> {
				CCMModeCipher c = CCMBlockCipher.newInstance(AESEngine.newInstance());
				c.init(enc, new AEADParameters(new KeyParameter(key), tagBits, nonce, aad));
				byte[] out = new byte[c.getOutputSize(d.length)];
				int n = c.processBytes(d, 0, d.length, out, 0);
				try {
					n += c.doFinal(out, n);
				} catch (InvalidCipherTextException e) {
					throw new javax.crypto.AEADBadTagException(e.getMessage());
				}
				return Arrays.copyOf(out, n);
			}, null);
		}
		case 0x132: case 0x133: case 0x136: case 0x150: case 0x152: {
			keyType(k, CKK_DES3);
			SecretKeySpec key = new SecretKeySpec(value(k), "DESede");
			switch (m.type) {
			case 0x132: return kept("DESede/ECB/NoPadding", key, mode, null);
			case 0x133: return kept("DESede/CBC/NoPadding", key, mode, new IvParameterSpec(iv(m, 8)));
			case 0x136: return kept("DESede/CBC/PKCS5Padding", key, mode, new IvParameterSpec(iv(m, 8)));
			case 0x150: return stream(new OFBBlockCipher(new DESedeEngine(), 64), key, iv(m, 8), enc);
			default: return stream(CFBBlockCipher.newInstance(new DESedeEngine(), 64), key, iv(m, 8), enc);
			}
		}
		case 0x1: case 0x3: case 0x9: {
			java.security.Key key = enc ? rsaPublic(k) : rsaPrivate(k);
			if (m.type == 0x1)
				return new Op(jce("RSA/ECB/PKCS1Padding", key, mode, null, null), null);
			if (m.type == 0x3)
				return new Op(jce("RSA/ECB/NoPadding", key, mode, null, null), null);
			return new Op(jce("RSA/ECB/OAEPPadding", key, mode, oaep(m), null), null);
		}
		case 0x80007E41: {
			keyType(k, CKK_XTS);
			byte[] key = value(k), tweak = iv(m, 16);
			return new Op(d -> VendorCipher.xts(enc, key, tweak, d), null);
		}
		case 0x80007E01: {
			keyType(k, CKK_SIV);
			byte[] key = value(k);
			byte[][] ad = (byte[][]) m.obj("pAuthData", "headers");
			byte[][] headers = ad == null ? new byte[0][] : ad;
			return new Op(d -> enc ? VendorCipher.sivEncrypt(key, headers, d) : VendorCipher.sivDecrypt(key, headers, d), null);
		}
		case 0x80007E51: {
			keyType(k, CKK_LIMA);
			byte[] key = enc ? k.bytes(Ekm.CKA_LIMA_PUB) : value(k);
			return new Op(d -> enc ? VendorPk.limaEncrypt(key, d) : VendorPk.limaDecrypt(key, d), null);
		}
		case 0x80007E14: {
			byte[] key = value(k);
			int fm = m.num("ulMode", "mode"), max = m.num("ulMaxLen", "maxLen");
			char[] format = (char[]) m.obj("pFormat", "format");
			return new Op(d -> enc ? VendorFpe.encrypt(key, fm, format, max, d) : VendorFpe.decrypt(key, fm, format, max, d), null);
		}
		case 0x80007E15: {
			byte[] key = value(k);
			return new Op(d -> VendorCipher.ope(enc, key, d), null);
		}
		case 0x80007E16: {
			byte[] key = value(k);
			int bits = m.num("ulBits", "bits");
			return new Op(d -> VendorCipher.spe(enc, key, d, bits), null);
		}
		default:
			throw bad(Ekm.CKR_MECHANISM_INVALID);
		}
	}

	static OAEPParameterSpec oaep(Mech m) {
		if (m.p == null)
			throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
		byte[] src = m.bytes("pSourceData", "sourceData");
		return new OAEPParameterSpec(hashName(m.num("hashAlg")), "MGF1", new MGF1ParameterSpec(mgfHash(m.num("mgf"))),
				src == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(src));
	}

	// ---------------------------------------------------------------------------------------
	// Sign and verify

	static Op mac(String alg, byte[] key, int len) {
		Fn f = d -> {
			Mac mac = alg.startsWith("Hmac") ? Mac.getInstance(alg) : Mac.getInstance(alg, BC);
			mac.init(new SecretKeySpec(key, alg));
			byte[] t = mac.doFinal(d);
			return len > 0 && len < t.length ? Arrays.copyOf(t, len) : t;
		};
		return new Op(f, (d, sig) -> MessageDigest.isEqual(f.apply(d), sig));
	}

	static Op signature(String alg, Provider p, PrivateKey prv, PublicKey pub, AlgorithmParameterSpec spec) {
		return new Op(d -> {
			Signature s = signature(alg, p, spec);
			s.initSign(prv);
			s.update(d);
			return s.sign();
		}, (d, sig) -> {
			Signature s = signature(alg, p, spec);
			s.initVerify(pub);
			s.update(d);
			return s.verify(sig);
		});
	}

	static Signature signature(String alg, Provider p, AlgorithmParameterSpec spec) throws GeneralSecurityException {
		Signature s = p == null ? Signature.getInstance(alg) : Signature.getInstance(alg, p);
		if (spec != null)
			s.setParameter(spec);
		return s;
	}

	/** ECDSA: the token gives the raw r||s, BouncyCastle the DER form. */
	static Op ecdsa(String alg, Obj k, boolean sign) throws GeneralSecurityException {
		int n = fieldBytes(curve(k.bytes(Ekm.CKA_EC_PARAMS)));
		Op der = signature(alg, BC, sign ? ecPrivate(k) : null, sign ? null : ecPublic(k), null);
		return new Op(d -> {
			ASN1Sequence seq = ASN1Sequence.getInstance(der.fn.apply(d));
			byte[] r = leftPad(unsigned(((org.bouncycastle.asn1.ASN1Integer) seq.getObjectAt(0)).getValue()), n);
			byte[] s = leftPad(unsigned(((org.bouncycastle.asn1.ASN1Integer) seq.getObjectAt(1)).getValue()), n);
			return concat(r, s);
		}, (d, sig) -> {
			if (sig.length != 2 * n)
				throw bad(Ekm.CKR_SIGNATURE_LEN_RANGE);
			org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
			v.add(new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, Arrays.copyOf(sig, n))));
			v.add(new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sig, n, 2 * n))));
			return der.vf.verify(d, new org.bouncycastle.asn1.DERSequence(v).getEncoded());
		});
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	static Op sign(Mech m, Obj k, boolean sign) throws GeneralSecurityException {
		switch (m.type) {
		case 0x221: case 0x222: case 0x251: case 0x252: case 0x261: case 0x262: case 0x271: case 0x272: {
			String alg = m.type < 0x250 ? "HmacSHA1" : m.type < 0x260 ? "HmacSHA256" : m.type < 0x270 ? "HmacSHA384" : "HmacSHA512";
			// PKCS#11's general-length HMAC takes a length from 1 up to the full MAC size, but in
			// this stub mac() returns the whole MAC, not an error, when that length is 0 or
			// greater than the full size. For example, 0 or 40 with HmacSHA256 gives all 32 bytes.
			return mac(alg, value(k), (m.type & 0xf) == 2 ? m.num() : 0);
		}
		case 0x108A: case 0x108B:
			keyType(k, CKK_AES);
			// PKCS#11 limits a general CMAC length to 1 through 16 bytes, but in this stub 0, 16
			// or any larger value gives the full 16-byte CMAC with no error.
			return mac("AESCMAC", value(k), m.p instanceof Integer ? (Integer) m.p : 0);
		case 0x108E: {
			keyType(k, CKK_AES);
			SecretKeySpec key = new SecretKeySpec(value(k), "AES");
			byte[] iv = iv(m, 0);
			Fn f = d -> {
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
				c.updateAAD(d);
				return c.doFinal();
			};
			return new Op(f, (d, sig) -> MessageDigest.isEqual(f.apply(d), sig));
		}
		case 0x1: case 0x6: case 0x40: case 0x41: case 0x42: {
			String alg = m.type == 0x1 ? "NONEwithRSA" : m.type == 0x6 ? "SHA1withRSA" : "SHA" + (256 + 128 * (m.type - 0x40)) + "withRSA";
			return signature(alg, null, sign ? rsaPrivate(k) : null, sign ? null : rsaPublic(k), null);
		}
		case 0x3: {
			Fn f = jce("RSA/ECB/NoPadding", sign ? rsaPrivate(k) : rsaPublic(k), Cipher.ENCRYPT_MODE, null, null);
			return new Op(f, (d, sig) -> {
				byte[] r = jce("RSA/ECB/NoPadding", rsaPublic(k), Cipher.DECRYPT_MODE, null, null).apply(sig);
				return MessageDigest.isEqual(leftPad(r, d.length), leftPad(d, r.length));
			});
		}
		case 0xD: case 0xE: case 0x43: case 0x44: case 0x45: {
			if (m.p == null)
				throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
			String h = hashName(m.num("hashAlg"));
			PSSParameterSpec spec = new PSSParameterSpec(h, "MGF1", new MGF1ParameterSpec(mgfHash(m.num("mgf"))), m.num("sLen"), 1);
			if (m.type == 0xD)
				return signature("RAWRSASSA-PSS", BC, sign ? rsaPrivate(k) : null, sign ? null : rsaPublic(k), spec);
			return signature("RSASSA-PSS", null, sign ? rsaPrivate(k) : null, sign ? null : rsaPublic(k), spec);
		}
		case 0x1041: return ecdsa("NONEwithECDSA", k, sign);
		case 0x1042: return ecdsa("SHA1withECDSA", k, sign);
		case 0x1044: return ecdsa("SHA256withECDSA", k, sign);
		case 0x1045: return ecdsa("SHA384withECDSA", k, sign);
		case 0x1046: return ecdsa("SHA512withECDSA", k, sign);
		case 0x80007E81: {
			keyType(k, CKK_EDDSA);
			byte[] prv = sign ? value(k) : null, pub = k.bytes(Ekm.CKA_EDDSA_PUB);
			return new Op(d -> {
				Ed25519Signer s = new Ed25519Signer();
				s.init(true, new Ed25519PrivateKeyParameters(prv));
				s.update(d, 0, d.length);
				return s.generateSignature();
			}, (d, sig) -> {
				Ed25519Signer s = new Ed25519Signer();
				s.init(false, new Ed25519PublicKeyParameters(pub));
				s.update(d, 0, d.length);
				return s.verifySignature(sig);
			});
		}
		case 0x80007E90: {
			keyType(k, CKK_EC);
			byte[] params = k.bytes(Ekm.CKA_EC_PARAMS);
			BigInteger d0 = sign ? big(k, Ekm.CKA_VALUE) : null;
			byte[] point = rawPoint(k.bytes(Ekm.CKA_EC_POINT));
			return new Op(d -> VendorPk.schnorrSign(params, d0, d), (d, sig) -> VendorPk.schnorrVerify(params, point, d, sig));
		}
		default:
			throw bad(Ekm.CKR_MECHANISM_INVALID);
		}
	}

	static Op digest(Mech m) {
		if (m.type != 0x220 && m.type != 0x250 && m.type != 0x260 && m.type != 0x270)
			throw bad(Ekm.CKR_MECHANISM_INVALID); // hashName would say CKR_MECHANISM_PARAM_INVALID
		String alg = hashName(m.type);
		return new Op(d -> MessageDigest.getInstance(alg).digest(d), null);
	}

	// ---------------------------------------------------------------------------------------
	// Wrap, unwrap, derive

	static byte[] keyBytes(Obj k) throws GeneralSecurityException {
		if (k.cls() == Ekm.CKO_SECRET_KEY || k.cls() == 3 && k.keyType() != CKK_RSA && k.keyType() != CKK_EC)
			return value(k);
		if (k.cls() == Ekm.CKO_PRIVATE_KEY && k.keyType() == CKK_RSA)
			return rsaPrivate(k).getEncoded();
		if (k.cls() == Ekm.CKO_PRIVATE_KEY && k.keyType() == CKK_EC)
			return ecPrivate(k).getEncoded();
		throw bad(Ekm.CKR_KEY_NOT_WRAPPABLE);
	}

	static byte[] wrap(Mech m, Obj wrapping, Obj k) throws Exception {
		return crypt(m, wrapping, true).fn.apply(keyBytes(k));
	}

	static Obj unwrap(Sess s, Mech m, Obj unwrapping, byte[] wrapped, Map<Integer, Object> t) throws Exception {
		byte[] plain;
		try {
			plain = crypt(m, unwrapping, false).fn.apply(wrapped);
		} catch (GeneralSecurityException e) {
			throw bad(Ekm.CKR_WRAPPED_KEY_INVALID);
		}
		// PKCS#11 expects the unwrap template to name the new key's class and key type. Without
		// them this stub does not fail: it assumes a secret key, then RSA for a private key and
		// the generic type (through keyTemplate) for a secret one.
		long cls = num(t, Ekm.CKA_CLASS, Ekm.CKO_SECRET_KEY);
		Map<Integer, Object> a = new HashMap<>();
		if (cls == Ekm.CKO_PRIVATE_KEY) {
			long kt = num(t, Ekm.CKA_KEY_TYPE, CKK_RSA);
			if (kt == CKK_RSA)
				putRsa(a, (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(plain)));
			else {
				org.bouncycastle.jce.interfaces.ECPrivateKey ec = (org.bouncycastle.jce.interfaces.ECPrivateKey) KeyFactory
						.getInstance("EC", BC).generatePrivate(new PKCS8EncodedKeySpec(plain));
				ECNamedCurveParameterSpec c = (ECNamedCurveParameterSpec) ec.getParameters();
				byte[] params = new ASN1ObjectIdentifier(
						org.bouncycastle.asn1.x9.ECNamedCurveTable.getOID(c.getName()).getId()).getEncoded();
				a.put(Ekm.CKA_EC_PARAMS, params);
				a.put(Ekm.CKA_VALUE, leftPad(unsigned(ec.getD()), fieldBytes(c)));
			}
			a.put(Ekm.CKA_KEY_TYPE, kt);
			a.putAll(t);
			return Ekm.add(s, complete(a));
		}
		a.putAll(t);
		a.put(Ekm.CKA_VALUE, plain);
		a.put(Ekm.CKA_VALUE_LEN, (long) plain.length);
		return Ekm.add(s, keyTemplate(a, (int) cls, CKK_GENERIC, null));
	}

	static Obj derive(Sess s, Mech m, Obj base, Map<Integer, Object> t) throws Exception {
		byte[] v;
		int len = size(t, 0);
		switch (m.type) {
		case 0x1050: {
			keyType(base, CKK_EC);
			byte[] pubData = m.bytes("pPublicData", "publicData");
			if (pubData == null)
				throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
			KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
			ka.init(ecPrivate(base));
			ka.doPhase(ecPublic(base.bytes(Ekm.CKA_EC_PARAMS), pubData), true);
			byte[] z = ka.generateSecret();
			int kdf = m.num("kdf");
			if (kdf > 1) {
				String h = kdf == 2 ? "SHA-1" : kdf == 6 ? "SHA-256" : kdf == 7 ? "SHA-384" : "SHA-512";
				byte[] shared = m.bytes("pSharedData", "sharedData");
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				for (int i = 1; o.size() < Math.max(len, 1); i++) {
					MessageDigest md = MessageDigest.getInstance(h);
					md.update(z);
					md.update(new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i });
					if (shared != null)
						md.update(shared);
					o.writeBytes(md.digest());
				}
				z = o.toByteArray();
			}
			v = len > 0 && len < z.length ? Arrays.copyOf(z, len) : z;
			break;
		}
		case 0x362: case 0x363: {
			byte[] data = m.bytes("pData");
			if (data == null)
				throw bad(Ekm.CKR_MECHANISM_PARAM_INVALID);
			v = m.type == 0x362 ? concat(value(base), data) : concat(data, value(base));
			if (len > 0 && len < v.length)
				v = Arrays.copyOf(v, len);
			break;
		}
		case 0x80007E11: {
			keyType(base, CKK_PRF);
			int n = m.num("ulSecretLen", "secretLen");
			v = VendorCipher.prf(value(base), m.num("ulPurpose", "purpose"), m.bytes("pTweak", "tweak"), n > 0 ? n : len > 0 ? len : 32);
			break;
		}
		case 0x80007E17: {
			int n = m.num("ulSecretLen");
			v = VendorCipher.nistKdfCmacCounter(value(base), m.bytes("pLabel"), m.bytes("pContext"), n > 0 ? n : len > 0 ? len : 32);
			break;
		}
		case 0x80007E60:
			return bip32(s, m, base, t);
		default:
			throw bad(Ekm.CKR_MECHANISM_INVALID);
		}
		Map<Integer, Object> a = new HashMap<>(t);
		a.put(Ekm.CKA_VALUE, v);
		a.put(Ekm.CKA_VALUE_LEN, (long) v.length);
		a.putIfAbsent(Ekm.CKA_SENSITIVE, Boolean.FALSE);
		a.putIfAbsent(0x162, Boolean.TRUE);
		return Ekm.add(s, keyTemplate(a, Ekm.CKO_SECRET_KEY, CKK_GENERIC, null));
	}

	/** BIP32 child key derivation on secp256k1: the child private key and its BIP attributes. */
	static Obj bip32(Sess s, Mech m, Obj base, Map<Integer, Object> t) throws Exception {
		keyType(base, CKK_EC);
		byte[] chain = base.bytes(CKA_BIP_CPAR);
		if (chain == null || !curve(base.bytes(Ekm.CKA_EC_PARAMS)).getName().equals("1.3.132.0.10"))
			throw bad(Ekm.CKR_KEY_TYPE_INCONSISTENT);
		VendorPk.Bip b = VendorPk.bipDerive(big(base, Ekm.CKA_VALUE), chain, (int) base.num(CKA_BIP_LEVEL, 0),
				m.p == null ? 0 : m.num("ulChildNumber"), m.p != null && Boolean.TRUE.equals(m.obj("hardened")));
		Map<Integer, Object> a = new HashMap<>();
		a.put(Ekm.CKA_EC_PARAMS, base.bytes(Ekm.CKA_EC_PARAMS));
		a.put(Ekm.CKA_VALUE, leftPad(unsigned(b.key), 32));
		a.put(CKA_BIP_CPAR, b.chainCode);
		a.put(CKA_BIP_LEVEL, (long) b.level);
		a.put(CKA_BIP_CHILD_NUMBER, (long) b.childNumber);
		a.put(CKA_BIP_PARENT_FINGERPRINT, (long) b.parentFingerprint);
		a.put(CKA_BIP_PARENT_UID, base.num(Ekm.CKA_UID, 0));
		a.put(CKA_BIP_HARDENED, new byte[] { (byte) (b.hardened ? 1 : 0) });
		a.putAll(t);
		return Ekm.add(s, complete(keyTemplate(a, Ekm.CKO_PRIVATE_KEY, CKK_EC, null)));
	}
}
