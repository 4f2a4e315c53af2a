/*
 * Exercises the object layer end to end across two partitions, checking each token result against
 * the JDK's own providers wherever the JDK supports the algorithm. JUnit builds one instance per
 * test, the @BeforeEach hook logs every slot in, and each test then creates new objects under
 * names from name(), so names do not repeat between tests. Keys made with readable() let a test
 * pull out the raw value and repeat the operation in the JDK; other keys are checked through round
 * trips on the token. Expected failures are compared by the PKCS#11 return value that rv() takes
 * from the thrown CKException.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.evderex.cryptoki.CK;

/** The jobs P1-P8 of the object layer and the rules they rest on, on the stand-in run with partitions "default,second" and PIN 1234. */
class ObjectLayerTest {
	/**
	 * Used by login() and by p1Slots to log two back in after its logout.
	 */
	static final char[] PIN = "1234".toCharArray();
	/**
	 * The message is 43 bytes long, which is not a whole number of 8- or 16-byte cipher blocks, so
	 * it exercises padding and the length-keeping XTS check.
	 */
	static final byte[] MSG = "The quick brown fox jumps over the lazy dog".getBytes();
	/**
	 * Put unchanged in front of getPublicKeyValue() in p5EddsaAndLimaKeys so the JDK's
	 * X509EncodedKeySpec can read the token's EdDSA public key.
	 */
	static final byte[] ED25519_X509 = { 0x30, 0x2A, 0x30, 5, 6, 3, 0x2B, 0x65, 0x70, 3, 0x21, 0 };
	/**
	 * Static so the count carries across the separate instances JUnit builds per test; only name()
	 * advances it.
	 */
	static int names;
	/**
	 * Looked up per test instance; p1Slots checks that one is the default slot at index 0 and two
	 * is at index 1.
	 */
	final Slot one = Slot.find("default"), two = Slot.find("second");

	/**
	 * Runs before each test so every slot starts logged in, including two after p1Slots logged it
	 * out.
	 */
	@BeforeEach
	void login() {
		for (Slot s : Slot.getList())
			assertEquals(0, s.login(PIN));
	}

	/**
	 * Builds an object name from the running counter and the clock, e.g. the third call gives
	 * "pkcs11-3-" followed by System.nanoTime(), so names differ between calls.
	 */
	static String name() {
		return "pkcs11-" + ++names + "-" + System.nanoTime();
	}

	/**
	 * Deterministic test bytes with b[i] = seed + 31 * i cut to a byte: bytes(3, 1) is {1, 32,
	 * 63}, and bytes(16, 1) ends with 1 + 31 * 15 = 466, stored as 466 - 256 = 210, which reads as
	 * -46. Different seeds of the same length give different arrays, which the SIV and tamper
	 * checks rely on.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + 31 * i);
		return b;
	}

	/** A key whose value may be read back, to check the token's results with the JDK. */
	static Policy readable() {
		// Starts from the defaults of new Policy() and changes only sensitivity and
		// extractability, so getValue() can read the key back.
		Policy p = new Policy();
		p.cka_sensitive = false;
		p.cka_extractable = true;
		return p;
	}

	/**
	 * Asserts that the call throws CKException and returns its code for comparison with a CK.CKR_
	 * constant; a normal return or another exception fails the test.
	 */
	static int rv(Executable call) {
		return assertThrows(CKException.class, call).getRV();
	}

	/**
	 * getUID() throws the checked CKException, which the stream lambda in listed() cannot throw;
	 * wrapping it in an AssertionError fails the test instead.
	 */
	static long uid(CKObject o) {
		try {
			return o.getUID();
		} catch (CKException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Matches by UID rather than by reference, so an object from list() counts as the same as one
	 * the test holds when both have the same UID.
	 */
	static boolean listed(List<? extends CKObject> list, CKObject o) {
		return list.stream().anyMatch(x -> uid(x) == uid(o));
	}

	/**
	 * The key algorithm is the part of the transform before the first slash, e.g.
	 * "DESede/CBC/PKCS5Padding" gives "DESede"; a null iv is for ECB and key-wrap modes, which
	 * take none.
	 */
	static byte[] jdk(String transform, int mode, byte[] key, byte[] iv, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(transform);
		SecretKeySpec k = new SecretKeySpec(key, transform.split("/")[0]);
		if (iv == null)
			c.init(mode, k);
		else
			c.init(mode, k, new IvParameterSpec(iv));
		return c.doFinal(in);
	}

	/** The JDK checks a raw r||s signature after DER encoding. */
	static boolean jdkVerifyEc(ECCurve curve, ECPoint w, byte[] hash, byte[] sig) throws Exception {
		// The signature is r followed by s at equal length, e.g. 64 bytes give n = 32 and two
		// 32-byte halves; each half is read as an unsigned BigInteger so a leading 1 bit does not
		// make it negative.
		int n = sig.length / 2;
		byte[] der = DER.encode(DER.TAG_SEQUENCE, DER.cat(DER.encode(new BigInteger(1, Arrays.copyOf(sig, n))),
				DER.encode(new BigInteger(1, Arrays.copyOfRange(sig, n, 2 * n)))));
		// NONEwithECDSA takes the hash as the message and does not hash again, matching a token
		// that signs the precomputed hash.
		Signature v = Signature.getInstance("NONEwithECDSA");
		v.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curve.getSpec())));
		v.update(hash);
		return v.verify(der);
	}

	/**
	 * A new JDK key pair on a named curve, used as the ECDH peer and as the source scalar for
	 * CKECPrivateKey.create.
	 */
	static KeyPair jdkEc(String curve) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec(curve));
		return g.generateKeyPair();
	}

	@Test
	void p1Slots() throws Exception {
		int n = 0;
		for (Slot s : Slot.getList())
			n++;
		// Exactly two partitions must be listed.
		assertEquals(2, n);
		assertSame(one, Slot.getDefault());
		assertSame(one, Slot.find(0));
		assertSame(two, Slot.find(1));
		// An unknown partition name gives null rather than an exception.
		assertNull(Slot.find("third"));
		assertTrue(two.isUserLoginRequired());
		// A wrong PIN must return this nonzero code; the logout that follows leaves two logged out
		// for the next checks, whatever that login did.
		assertEquals(0xA0, two.login("0000".toCharArray()));
		two.logout();
		// The finally logs two back in even if an assertion fails, so the rest of this test runs
		// logged in.
		try {
			assertEquals(CK.CKR_USER_NOT_LOGGED_IN, rv(() -> CKSecretKey.generate(two, name(), null, CK.CKK_AES, 128)));
			CKSecretKey.generate(one, name(), null, CK.CKK_AES, 128); // the other partition stays logged in
		} finally {
			assertEquals(0, two.login(PIN));
		}
		CKSecretKey key = CKSecretKey.create(two, name(), null, CK.CKK_AES, bytes(16, 1));
		byte[] expected = jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, bytes(16, 1), null, bytes(16, 2));
		// The same key must work on the slot's pooled session, on a session opened from the slot,
		// and on one opened by index 1, which is two; each is handed back through
		// two.releaseSession.
		for (Session s : new Session[] { two.getSession(), two.openSession(), Session.open(1) }) {
			s.encryptInit(new CK_MECHANISM(CK.CKM_AES_ECB), key);
			assertArrayEquals(expected, s.encrypt(bytes(16, 2), 16));
			two.releaseSession(s);
		}
		// Index 0 is partition one, where the handle of a key created in two is not valid.
		Session other = Session.open(0);
		assertEquals(CK.CKR_KEY_HANDLE_INVALID, rv(() -> other.encryptInit(new CK_MECHANISM(CK.CKM_AES_ECB), key)));
		other.close();
	}

	@Test
	void p2SecretKeys() throws Exception {
		String name = name();
		byte[] iv = bytes(16, 3), iv8 = bytes(8, 4);
		CKSecretKey aes = CKSecretKey.generate(one, name, readable(), CK.CKK_AES, 128);
		// The CBC_PAD result is checked by decrypting in the JDK with PKCS5Padding, which needs
		// the key value read back through readable().
		byte[] ct = aes.encrypt(new CK_MECHANISM(CK.CKM_AES_CBC_PAD, iv), MSG, 0);
		assertArrayEquals(MSG, jdk("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, aes.getValue(), iv, ct));
		// Made in two while aes lives in one, so the find checks below see keys in both
		// partitions.
		CKSecretKey des = CKSecretKey.generate(two, name(), readable(), CK.CKK_DES3, 0);
		ct = des.encrypt(new CK_MECHANISM(CK.CKM_DES3_CBC_PAD, iv8), MSG, 0);
		assertArrayEquals(MSG, jdk("DESede/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, des.getValue(), iv8, ct));
		assertArrayEquals(MSG, des.decrypt(new CK_MECHANISM(CK.CKM_DES3_CBC_PAD, iv8), ct, 0));
		byte[] value = bytes(32, 5);
		// Created from a known 32-byte value, so the JDK can produce the expected ciphertext
		// without reading the key back.
		CKSecretKey made = CKSecretKey.create(two, name(), null, CK.CKK_AES, value);
		assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, value, iv, MSG), made.encrypt(new CK_MECHANISM(CK.CKM_AES_CBC_PAD, iv), MSG, 0));
		// HMAC-SHA256 from the token must match the JDK's over the 256-bit value read back.
		CKSecretKey generic = CKSecretKey.generate(one, name(), readable(), CK.CKK_GENERIC_SECRET, 256);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(generic.getValue(), "HmacSHA256"));
		assertArrayEquals(mac.doFinal(MSG), generic.hmacSha256(MSG));
		// found by name in its own partition only, by UID in any, listed, with its size and type read back
		CKSecretKey found = CKSecretKey.find(one, name);
		assertEquals(uid(aes), uid(found));
		// Size and type come from the object found by name, not from the Java object that
		// generated it.
		assertEquals(128, found.getBitSize());
		assertEquals(CK.CKK_AES, found.getKeyType());
		assertNull(CKSecretKey.find(two, name));
		assertEquals(uid(des), uid(CKSecretKey.find(null, des.getUID())));
		// The list's type filter must include des under CKK_DES3 and leave it out under CKK_AES.
		assertTrue(listed(CKSecretKey.list(two, CK.CKK_DES3), des));
		assertFalse(listed(CKSecretKey.list(two, CK.CKK_AES), des));
		// the vendor key types: XTS keeps the length, SIV authenticates its headers
		CKSecretKey xts = CKSecretKey.generate(one, name(), null, CK.DYCKK_AES_XTS, 512);
		CK_MECHANISM tweak = new CK_MECHANISM(CK.DYCKM_AES_XTS, bytes(16, 6));
		ct = xts.encrypt(tweak, MSG, 0);
		// With 43 input bytes the ciphertext is also 43 bytes, not rounded up to 48.
		assertEquals(MSG.length, ct.length);
		assertArrayEquals(MSG, xts.decrypt(tweak, ct, 0));
		CKSecretKey siv = CKSecretKey.generate(two, name(), null, CK.DYCKK_AES_SIV, 256);
		// The same header array must be given at decryption; the check below changes its seed from
		// 7 to 8 and expects rejection.
		byte[] sct = siv.encrypt(new DYCK_AES_SIV_PARAMS(new byte[][] { bytes(5, 7) }), MSG, 0);
		assertArrayEquals(MSG, siv.decrypt(new DYCK_AES_SIV_PARAMS(new byte[][] { bytes(5, 7) }), sct, 0));
		assertEquals(CK.CKR_ENCRYPTED_DATA_INVALID, rv(() -> siv.decrypt(new DYCK_AES_SIV_PARAMS(new byte[][] { bytes(5, 8) }), sct, 0)));
		// 100 bits is not an AES key length, so generation is refused with a size error.
		assertEquals(CK.CKR_KEY_SIZE_RANGE, rv(() -> CKSecretKey.generate(one, name(), null, CK.CKK_AES, 100)));
	}

	@Test
	void p3RsaKeys() throws Exception {
		String name = name();
		// Generated in one under a known name so it can be found back; the returned object is not
		// kept.
		CKRSAPrivateKey.generate(one, name, null, 1024);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey p = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		// Built from the CRT parts of a JDK key, so the JDK private key p belongs to made's public
		// half in the wrap check below.
		CKRSAPrivateKey made = CKRSAPrivateKey.create(two, name(), null, p.getModulus(), p.getPublicExponent(), p.getPrivateExponent(),
				p.getPrimeP(), p.getPrimeQ(), p.getPrimeExponentP(), p.getPrimeExponentQ(), p.getCrtCoefficient());
		CKRSAPrivateKey found = CKRSAPrivateKey.find(one, name);
		assertEquals(1024, found.getN().bitLength());
		assertEquals(BigInteger.valueOf(65537), found.getE());
		assertTrue(listed(CKRSAPrivateKey.list(two), made));
		// The generated and the imported key must both sign, verify and decrypt in agreement with
		// the JDK.
		for (CKRSAPrivateKey k : new CKRSAPrivateKey[] { found, made }) {
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getN(), k.getE()));
			byte[] sig = k.sign(CK.CKM_SHA256_RSA_PKCS, MSG);
			// Naming the SunRsaSign provider makes the JDK's own RSA code check the token's
			// signature.
			Signature v = Signature.getInstance("SHA256withRSA", "SunRsaSign");
			v.initVerify(pub);
			v.update(MSG);
			assertTrue(v.verify(sig));
			assertTrue(k.getPublicKey().verify(CK.CKM_SHA256_RSA_PKCS, MSG, sig));
			// Flipping the low bit of byte 3 must make the token's verify return false rather than
			// throw; sig is a new array for each key.
			sig[3] ^= 1;
			assertFalse(k.getPublicKey().verify(CK.CKM_SHA256_RSA_PKCS, MSG, sig));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, pub);
			// JDK PKCS#1 v1.5 encryption under the public half must decrypt on the token through
			// CKM_RSA_PKCS.
			assertArrayEquals(MSG, k.decrypt(CK.CKM_RSA_PKCS, c.doFinal(MSG)));
		}
		// a secret key wrapped by the public key comes out of the JDK's private key
		byte[] value = bytes(24, 7);
		// The 24-byte value is wrapped under made's public key, and only p, the JDK key made was
		// built from, can unwrap it, so equal bytes show the public key is the same key.
		CKSecretKey secret = CKSecretKey.create(two, name(), readable(), CK.CKK_AES, value);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, p);
		assertArrayEquals(value, c.doFinal(made.getPublicKey().wrap(CK.CKM_RSA_PKCS, secret)));
		// A 256-bit RSA key is out of the range the token generates.
		assertEquals(CK.CKR_KEY_SIZE_RANGE, rv(() -> CKRSAPrivateKey.generate(one, name(), null, 256)));
	}

	@Test
	void p4EcKeys() throws Exception {
		// ECDSA here signs a precomputed SHA-256 hash on every curve, including the 384- and
		// 521-bit ones.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(MSG);
		for (String curve : new String[] { "secp256r1", "secp384r1", "secp521r1", "secp256k1" }) {
			ECCurve c = ECCurve.find(curve);
			CKECPrivateKey k = CKECPrivateKey.generate(one, name(), null, c);
			byte[] sig = k.sign(hash);
			// r and s each take getSize() bytes, so the raw signature is twice that.
			assertEquals(2 * c.getSize(), sig.length, curve);
			assertTrue(k.getPublicKey().verify(CK.CKM_ECDSA, hash, sig), curve);
			if (!curve.equals("secp256k1")) // the JDK no longer has secp256k1
				assertTrue(jdkVerifyEc(c, k.getPoint(), hash, sig), curve);
		}
		// made from a JDK scalar: the token's point is the JDK's; a public key made from that point verifies
		ECCurve p256 = ECCurve.find("secp256r1");
		KeyPair jdk = jdkEc("secp256r1");
		ECPoint w = ((ECPublicKey) jdk.getPublic()).getW();
		CKECPrivateKey made = CKECPrivateKey.create(two, name(), null, p256, ((ECPrivateKey) jdk.getPrivate()).getS());
		// ECPoint.equals compares coordinates, so the point the token derives from the scalar must
		// equal the JDK's.
		assertEquals(w, made.getPoint());
		byte[] sig = made.sign(hash);
		assertTrue(jdkVerifyEc(p256, w, hash, sig));
		// A public key object built from the JDK point alone must accept the token's signature.
		assertTrue(CKECPublicKey.create(two, name(), null, p256, w).verify(CK.CKM_ECDSA, hash, sig));
		// ECDH agrees with the JDK on two curves
		Policy agree = new Policy();
		// Only cka_sign is changed from the default policy for the ECDH keys below.
		agree.cka_sign = false;
		for (String curve : new String[] { "secp256r1", "secp384r1" }) {
			CKECPrivateKey k = CKECPrivateKey.generate(two, name(), agree, ECCurve.find(curve));
			KeyPair peer = jdkEc(curve);
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(peer.getPrivate());
			// The JDK side computes the secret from its own private key and the token's public
			// point.
			ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(k.getPoint(), ECCurve.find(curve).getSpec())), true);
			// The token must give the same raw shared secret from its private key and the JDK
			// peer's point.
			assertArrayEquals(ka.generateSecret(), k.ecdh(((ECPublicKey) peer.getPublic()).getW()), curve);
			// The point (1, 1) does not lie on either curve, so the agreement must fail with a
			// CKException.
			assertThrows(CKException.class, () -> k.ecdh(new ECPoint(BigInteger.ONE, BigInteger.ONE)));
		}
	}

	@Test
	void p5EddsaAndLimaKeys() throws Exception {
		CK_MECHANISM eddsa = new CK_MECHANISM(CK.DYCKM_EDDSA), lima = new CK_MECHANISM(CK.DYCKM_LIMA);
		for (Slot slot : new Slot[] { one, two }) {
			CKEDDSAPrivateKey k = CKEDDSAPrivateKey.generate(slot, name(), null);
			// The signature output is sized at 64 bytes.
			byte[] sig = k.sign(eddsa, MSG, 64);
			Signature v = Signature.getInstance("Ed25519");
			// The JDK reads the token's public key once ED25519_X509 is put in front of its value.
			v.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(DER.cat(ED25519_X509, k.getPublicKeyValue()))));
			v.update(MSG);
			assertTrue(v.verify(sig));
			assertTrue(k.getPublicKey().verify(eddsa, MSG, sig));
			// The same signature over a different message must fail.
			assertFalse(k.getPublicKey().verify(eddsa, bytes(8, 1), sig));
			CKLIMAPrivateKey l = CKLIMAPrivateKey.generate(slot, name(), null);
			// Encryption needs only the public key object; decryption goes through the private
			// key.
			byte[] ct = l.getPublicKey().encrypt(lima, MSG, 0);
			assertArrayEquals(MSG, l.decrypt(ct));
			// Flipping one bit at byte 40 must make decryption fail with the invalid-data code
			// rather than yield altered plaintext.
			ct[40] ^= 1;
			assertEquals(CK.CKR_ENCRYPTED_DATA_INVALID, rv(() -> l.decrypt(ct)));
		}
	}

	@Test
	void p6CertificatesAndData() throws Exception {
		// One RSA key in partition one and one P-384 key in two, so certificates are checked for
		// both key types and both partitions.
		CKPrivateKey[] keys = { CKRSAPrivateKey.generate(one, name(), null, 1024), CKECPrivateKey.generate(two, name(), null, ECCurve.find("secp384r1")) };
		for (CKPrivateKey key : keys) {
			Slot slot = key.getSlot();
			String name = name();
			// The self-signing call runs on the slot's pooled session with the key's handle, which
			// is released right after; the subject carries the new name.
			Session s = slot.getSession();
			byte[] der = s.DYC_SelfSignX509(key.getHandle(), CK.CKM_SHA256, ("CN=" + name).toCharArray(), null, 30);
			slot.releaseSession(s);
			CKCertificate.create(slot, name, null, der);
			CKCertificate found = CKCertificate.find(slot, name);
			X509Certificate x = found.getX509();
			assertEquals("CN=" + name, x.getSubjectX500Principal().getName());
			// Throws unless the certificate's signature checks against its own public key.
			x.verify(x.getPublicKey());
			// The stored certificate links back to the signing key both ways: through
			// getPrivateKeyUID and through findCertByPrivateKeyUID.
			assertEquals(key.getUID(), found.getPrivateKeyUID());
			assertEquals(uid(found), uid(CKCertificate.findCertByPrivateKeyUID(slot, key.getUID())));
			assertTrue(listed(CKCertificate.list(slot), found));
		}
		// Forty pattern bytes are not a certificate, and create refuses them with the JDK's
		// CertificateException.
		assertThrows(CertificateException.class, () -> CKCertificate.create(one, name(), null, bytes(40, 1)));
		for (Slot slot : new Slot[] { one, two }) {
			String name = name();
			// The value is seeded by the slot ID, so each partition holds different bytes under
			// its own name.
			CKData.create(slot, name, new Policy(), bytes(40, slot.getID()));
			assertArrayEquals(bytes(40, slot.getID()), CKData.find(slot, name).getValue());
			// A data object is found only in the partition it was made in.
			assertNull(CKData.find(slot == one ? two : one, name));
		}
	}

	@Test
	void p7PrfAndPasswordKeys() throws Exception {
		String name = name();
		byte[] tweak = bytes(16, 1), aad = bytes(7, 2);
		CKPRFKey a = CKPRFKey.generate(one, name, null), b = CKPRFKey.generate(two, name(), null);
		byte[] out = a.prf(tweak, 32);
		// The key found by name must give the same 32 bytes for the same tweak.
		assertArrayEquals(out, CKPRFKey.find(one, name).prf(tweak, 32));
		assertFalse(Arrays.equals(out, b.prf(tweak, 32)));
		// An extra leading integer argument, a different key or a different tweak must each change
		// the output.
		assertFalse(Arrays.equals(out, a.prf(1, tweak, 32)));
		assertFalse(Arrays.equals(out, a.prf(bytes(5, 1), 32)));
		// the derived AES key holds the PRF output
		CKSecretKey k = a.derive(0, tweak, CK.CKK_AES, 256);
		// ECB-encrypting 32 bytes both ways shows the derived AES-256 value equals out, the
		// 32-byte PRF output for the same tweak.
		assertArrayEquals(jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, out, null, bytes(32, 3)), k.encrypt(new CK_MECHANISM(CK.CKM_AES_ECB), bytes(32, 3), 32));
		for (CKPRFKey key : new CKPRFKey[] { a, b }) {
			byte[] ct = key.encrypt(aad, MSG);
			// The ciphertext holds a 16-byte prefix, the 43-byte message and a 12-byte tag: 16 +
			// 43 + 12 = 71 bytes.
			assertEquals(16 + MSG.length + 12, ct.length);
			assertArrayEquals(MSG, key.decrypt(aad, ct));
			// Different additional data must fail authentication.
			assertEquals(CK.CKR_ENCRYPTED_DATA_INVALID, rv(() -> key.decrypt(bytes(7, 3), ct)));
		}
		// 27 bytes is one short of 16 + 12 = 28, the length for an empty message, so the length
		// itself is refused.
		assertEquals(CK.CKR_ENCRYPTED_DATA_LEN_RANGE, rv(() -> a.decrypt(aad, new byte[27])));
		// AES-GCM under counter blocks 0 and 1 of the tweak's derived key, with block 2 as the IV
		byte[] ct = a.encrypt(aad, MSG), blocks = new byte[48];
		blocks[31] = 1;
		blocks[47] = 2;
		// The first 16 bytes of ct act as the tweak; ECB under its derived key turns the 48 bytes
		// into key bytes e[0..31] and IV bytes e[32..47].
		byte[] e = a.derive(0, Arrays.copyOf(ct, 16), CK.CKK_AES, 256).encrypt(new CK_MECHANISM(CK.CKM_AES_ECB), blocks, 48);
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
		// A 96-bit tag length means 12 tag bytes, matching the 12 counted above.
		gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(e, 0, 32, "AES"), new GCMParameterSpec(96, e, 32, 16));
		gcm.updateAAD(aad);
		// Decryption starts after the 16-byte prefix and covers ct.length - 16 bytes.
		assertArrayEquals(MSG, gcm.doFinal(ct, 16, ct.length - 16));
		// password keys, generated and rekeyed, come back as their own class, apart from PRF keys
		String pw = name();
		// Generated through the raw slot call with only CKA_ID set, from Utils.name2id(pw), then
		// found back under pw.
		one.generateKey(CK.DYCKM_PASSWORD_KEY_GEN, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(pw)) });
		CKObject password = CKObject.find(one, CK.CKO_PRIVATE_KEY, CK.DYCKK_ADV_PASSWORD, pw);
		// The generic find must return the specific class CKPasswordKey.
		assertTrue(password instanceof CKPasswordKey);
		CKKey next = ((CKPasswordKey) password).rekey();
		assertTrue(next instanceof CKPasswordKey);
		// After rekey, the name leads to the new key.
		assertEquals(uid(next), uid(CKObject.find(one, CK.CKO_PRIVATE_KEY, CK.DYCKK_ADV_PASSWORD, pw)));
		assertTrue(listed(CKObject.list(one, CK.CKO_PRIVATE_KEY, CK.DYCKK_ADV_PASSWORD), password));
		// The password key is listed under its own type but not by CKPRFKey.list, which still
		// lists a, and CKPRFKey.find under its name gives null.
		assertFalse(listed(CKPRFKey.list(one), password));
		assertTrue(listed(CKPRFKey.list(one), a));
		assertNull(CKPRFKey.find(one, pw));
	}

	@Test
	void p8WrapUnwrapDeriveAndRandom() throws Exception {
		byte[] kek = bytes(16, 11), aesValue = bytes(32, 13), hmacValue = bytes(20, 17);
		// The 16-byte kek value is known so the JDK can unwrap with it.
		CKSecretKey wrapping = CKSecretKey.create(two, name(), null, CK.CKK_AES, kek);
		CKSecretKey aes = CKSecretKey.create(two, name(), readable(), CK.CKK_AES, aesValue);
		CKSecretKey hmac = CKSecretKey.create(two, name(), readable(), CK.CKK_GENERIC_SECRET, hmacValue);
		// Plain AES key wrap of the 32-byte value; the JDK's AESWrap must unwrap it to the same
		// bytes.
		byte[] wrapped = wrapping.wrap(new CK_MECHANISM(CK.CKM_AES_KEY_WRAP), aes, 0);
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
		assertArrayEquals(aesValue, c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
		// The 20-byte HMAC value is not a multiple of 8, so the padded variant is used and checked
		// against the JDK's AES/KWP.
		byte[] padded = wrapping.wrap(new CK_MECHANISM(CK.CKM_AES_KEY_WRAP_PAD), hmac, 0);
		assertArrayEquals(hmacValue, jdk("AES/KWP/NoPadding", Cipher.DECRYPT_MODE, kek, null, padded));
		String unwrappedName = name();
		// Unwrapping creates a new readable object from the template, found afterwards by its name
		// in two.
		CKSecretKey back = wrapping.unwrap(CKSecretKey.class, new CK_MECHANISM(CK.CKM_AES_KEY_WRAP_PAD), padded,
				CKSecretKey.getUnwrapTemplate(unwrappedName, readable(), CK.CKK_GENERIC_SECRET));
		assertArrayEquals(hmacValue, back.getValue());
		assertEquals(back.getUID(), CKSecretKey.find(two, unwrappedName).getUID());
		// Flipping a bit at byte 3 must fail with the wrapped-key code; the template below has no
		// name or policy.
		padded[3] ^= 1;
		assertEquals(CK.CKR_WRAPPED_KEY_INVALID, rv(() -> wrapping.unwrap(CKSecretKey.class, new CK_MECHANISM(CK.CKM_AES_KEY_WRAP_PAD), padded,
				CKSecretKey.getUnwrapTemplate(null, null, CK.CKK_GENERIC_SECRET))));
		// The derived objects are generic secrets marked not sensitive so getValue() can read
		// them.
		CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_SECRET_KEY), new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_GENERIC_SECRET),
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, false) };
		byte[] data = bytes(9, 19);
		// Base then data gives 20 + 9 = 29 bytes; the next derive puts the data first.
		assertArrayEquals(DER.cat(hmacValue, data), hmac.derive(CKSecretKey.class, new CK_MECHANISM(CK.CKM_CONCATENATE_BASE_AND_DATA, data), t).getValue());
		assertArrayEquals(DER.cat(data, hmacValue), hmac.derive(CKSecretKey.class, new CK_MECHANISM(CK.CKM_CONCATENATE_DATA_AND_BASE, data), t).getValue());
		byte[] r1 = one.generateRandom(32), r2 = two.generateRandom(32), buf = new byte[20];
		assertEquals(32, r1.length);
		// Two 32-byte draws from the two partitions must differ.
		assertFalse(Arrays.equals(r1, r2));
		// Fills 12 bytes from offset 4, indexes 4 to 15; bytes 0 to 3 and 16 to 19, 8 in all, must
		// stay zero, and the filled range must not be all zero.
		one.generateRandom(buf, 4, 12);
		assertArrayEquals(new byte[8], DER.cat(Arrays.copyOf(buf, 4), Arrays.copyOfRange(buf, 16, 20)));
		assertFalse(Arrays.equals(new byte[12], Arrays.copyOfRange(buf, 4, 16)));
	}

	// ---------------------------------------------------------------------------------------
	// The rules the jobs rest on

	@Test
	void rulesFindByNameAfterSetNameAndDestroy() throws Exception {
		String before = name(), after = name();
		CKSecretKey key = CKSecretKey.generate(two, before, null, CK.CKK_AES, 256);
		// A data object under the same name as the key, to show that renaming and destroying the
		// key leave it alone.
		CKData data = CKData.create(two, before, new Policy(), bytes(8, 1));
		long keyUid = key.getUID();
		// After setName the old name finds nothing, the new one finds the key, and lookup by UID
		// reports the new name.
		key.setName(after);
		assertNull(CKSecretKey.find(two, before));
		assertEquals(keyUid, uid(CKSecretKey.find(two, after)));
		assertEquals(after, CKSecretKey.find(two, keyUid).getName());
		// Same name, different object class: the data object is still found under before.
		assertEquals(uid(data), uid(CKData.find(two, before)));
		key.destroy();
		assertNull(CKSecretKey.find(two, after));
		assertNull(CKSecretKey.find(two, keyUid));
		// Destroying a second time reports an invalid handle rather than doing nothing.
		assertEquals(CK.CKR_OBJECT_HANDLE_INVALID, rv(() -> key.destroy()));
		data.destroy();
		assertNull(CKData.find(two, before));
	}

	@Test
	void rulesRekeyKeepsOldKeyFindableByUid() throws Exception {
		String name = name();
		// Readable at 192 bits so the old and new values can be compared.
		CKSecretKey old = CKSecretKey.generate(one, name, readable(), CK.CKK_AES, 192);
		CKSecretKey next = (CKSecretKey) old.rekey();
		CKSecretKey found = CKSecretKey.find(one, name);
		assertEquals(uid(next), uid(found));
		// The new key records the UID of the key it replaced.
		assertEquals(old.getUID(), found.getReplacedUID());
		assertEquals(192, found.getBitSize());
		// 192 bits is 24 bytes, and rekey keeps that size.
		assertEquals(24, next.getValue().length);
		// The old key stays on the token under its UID with its original value, and the new value
		// differs.
		assertArrayEquals(old.getValue(), CKSecretKey.find(one, old.getUID()).getValue());
		assertFalse(Arrays.equals(old.getValue(), next.getValue()));
		CKKey again = CKSecretKey.find(one, name).rekey(); // a key found by name, its type not read yet
		assertEquals(uid(again), uid(CKSecretKey.find(one, name)));
		String prfName = name();
		byte[] tweak = bytes(16, 4);
		CKPRFKey prf = CKPRFKey.generate(two, prfName, null);
		CKPRFKey prfNext = prf.rekey();
		assertEquals(uid(prfNext), uid(CKPRFKey.find(two, prfName)));
		// An old PRF key found by UID likewise keeps its output, which differs from the new key's.
		assertArrayEquals(prf.prf(tweak, 32), CKPRFKey.find(two, prf.getUID()).prf(tweak, 32));
		assertFalse(Arrays.equals(prf.prf(tweak, 32), prfNext.prf(tweak, 32)));
		// EC keys do not rekey: the call fails with FUNCTION_NOT_SUPPORTED.
		assertEquals(CK.CKR_FUNCTION_NOT_SUPPORTED, rv(() -> CKECPrivateKey.generate(one, name(), null, ECCurve.find("secp256r1")).rekey()));
	}

	@Test
	void rulesSessionPoolClosesSessionLeftMidOperation() throws Exception {
		CKSecretKey key = CKSecretKey.create(one, name(), null, CK.CKK_AES, bytes(16, 21));
		CK_MECHANISM ecb = new CK_MECHANISM(CK.CKM_AES_ECB);
		// Three sessions, each with an operation started on the same key.
		Session updated = key.encryptInit(ecb), queried = key.decryptInit(ecb), done = key.encryptInit(ecb);
		// updated is left after an update with its operation still open.
		updated.encryptUpdate(bytes(16, 1), 0, 16, new byte[16], 0);
		// queried is called with a null output buffer, and the test expects its operation to stay
		// open.
		queried.decrypt(bytes(16, 2), 0, 16, null, 0);
		// done finishes its operation in a single call.
		done.encrypt(bytes(16, 3), 16);
		for (Session s : new Session[] { updated, queried }) {
			// A second Session object on the same handle lets the test query the token after s is
			// released.
			Session token = new Session(0, s.handle);
			// Releasing a session mid-operation closes it instead of pooling it, so it is invalid
			// and the token answers its handle with 0xB3.
			one.releaseSession(s);
			assertFalse(s.isValid());
			assertEquals(0xB3, token.C_GetSessionInfo(new CK_SESSION_INFO()));
		}
		// A session whose operation finished goes back to the pool and stays valid.
		one.releaseSession(done);
		assertTrue(done.isValid());
		for (int i = 0; i < 4; i++) // no pooled session is left with an operation active
			assertArrayEquals(jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, bytes(16, 21), null, bytes(16, i)), key.encrypt(ecb, bytes(16, i), 16));
	}

	@Test
	void rulesWrongTypeAttribute() throws Exception {
		// Each attribute has a fixed value type; a boolean attribute given an int, an integer one
		// given a boolean, and so on, is refused at construction.
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CK.CKA_TOKEN, 1));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CK.CKA_CLASS, true));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CK.CKA_VALUE_LEN, new byte[4]));
		assertThrows(InvalidParameterException.class, () -> new CK_ATTRIBUTE(CK.CKA_ID, 5));
		CKData data = CKData.create(one, name(), new Policy(), bytes(4, 1));
		// Reading with the matching type works; asking for a boolean from CKA_CLASS or an int from
		// CKA_TOKEN throws.
		assertEquals(CK.CKO_DATA, data.getAttributeValueInt(CK.CKA_CLASS));
		assertThrows(InvalidParameterException.class, () -> data.getAttributeValueBool(CK.CKA_CLASS));
		assertThrows(InvalidParameterException.class, () -> data.getAttributeValueInt(CK.CKA_TOKEN));
	}
}
