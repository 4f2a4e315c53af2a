/*
 * Drives the provider through the standard JCA entry points (key store, secret-key and key
 * factories, ciphers, MACs, signatures, ECDH and self-signing) and checks each result against the
 * JDK's own providers wherever those can compute it. One provider instance is registered once for
 * all tests, and one shared key store is reloaded with the user PIN before every test, so a test
 * that changes the login leaves no trace for the next. The helpers rsa and ec create token key
 * pairs, jdkPair and foreignCert build outside keys and certificates, and use, jdk and sameAs
 * compare what the two sides compute. Each test puts its aliases under its own prefix.
 */
package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.pkcs11.CKECPrivateKey;
import com.evderex.pkcs11.CKRSAPrivateKey;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.ECCurve;
import com.evderex.pkcs11.Slot;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.KeyStore; // named singly where this package has a class of the same name
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.*;
import java.util.*;

import javax.crypto.*;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.*;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The provider as a JCE user calls it, on the stand-in EKM; the JDK's providers confirm each result
 * they can compute. Key pairs are made on the token by the pkcs11 layer and taken from the key store.
 */
class DYCryptoProviderTest {
	/**
	 * Serves both as the login password and as the entry password in every key store call;
	 * keyStoreLoadForms relies on any other PIN being refused.
	 */
	static final char[] PIN = "1234".toCharArray();
	/**
	 * Keys and messages are fresh each run, so every check compares two computations rather than
	 * fixed outputs.
	 */
	static final SecureRandom RND = new SecureRandom();
	/**
	 * Used on exactly one 16-byte block, so no padding or IV is involved and both providers must
	 * give identical ciphertext for the same key.
	 */
	static final String ECB = "AES/ECB/NoPadding";
	/**
	 * The shared provider, also used directly for configure and SelfSign.
	 */
	static DYCryptoProvider dy;
	/**
	 * Reloaded by logIn before every test; it always reads the default partition.
	 */
	static KeyStore ks;

	@BeforeAll
	static void addProvider() throws Exception {
		dy = new DYCryptoProvider();
		// Must be registered before any getInstance by provider name, since lookup by name only
		// finds registered providers.
		Security.addProvider(dy);
		ks = KeyStore.getInstance("PKCS11", "DYADIC");
	}

	@BeforeEach
	void logIn() throws Exception {
		// Loading with no stream and the PIN logs the user in; this undoes an SO login or a logout
		// left by keyStoreLoadForms.
		ks.load(null, PIN);
	}

	/**
	 * Returns n fresh random bytes; n of zero gives an empty array.
	 */
	static byte[] rnd(int n) {
		byte[] b = new byte[n];
		RND.nextBytes(b);
		return b;
	}

	/**
	 * Skips null parts because Cipher.update returns null when it yields no output, so a withheld
	 * block adds nothing and only doFinal's bytes remain.
	 */
	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			if (p != null)
				out.writeBytes(p);
		return out.toByteArray();
	}

	/**
	 * alg picks the provider's factory and specAlg names the raw spec; the two may differ, as with
	 * an AESXTS factory fed a spec named AES.
	 */
	static SecretKey secret(String alg, byte[] value, String specAlg) throws Exception {
		return SecretKeyFactory.getInstance(alg, "DYADIC").generateSecret(new SecretKeySpec(value, specAlg));
	}

	/**
	 * One-shot SunJCE reference operation; p may be null for modes without parameters such as ECB
	 * or KW.
	 */
	static byte[] jdk(String t, int mode, Key key, AlgorithmParameterSpec p, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(t, "SunJCE");
		c.init(mode, key, p);
		return c.doFinal(in);
	}

	/** An RSA pair on the token, private half from the key store, public half as a JDK key. */
	static KeyPair rsa(String alias) throws Exception {
		// The key is made on the default slot with a 2048-bit modulus; its modulus and exponent,
		// read back from the token, rebuild the public half as a JDK key.
		CKRSAPrivateKey k = CKRSAPrivateKey.generate(Slot.getDefault(), alias, null, 2048);
		PublicKey pub = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(k.getN(), k.getE()));
		// The private half comes through the key store under the same alias, so the test uses the
		// store's view of the key just generated.
		return new KeyPair(pub, (PrivateKey) ks.getKey(alias, PIN));
	}

	static KeyPair ec(String alias, String curve) throws Exception {
		ECCurve c = ECCurve.find(curve);
		// The public point W from the token together with the curve's spec gives the JDK public
		// key.
		ECPoint w = CKECPrivateKey.generate(Slot.getDefault(), alias, null, c).getPoint();
		PublicKey pub = KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(w, c.getSpec()));
		return new KeyPair(pub, (PrivateKey) ks.getKey(alias, PIN));
	}

	static KeyPair jdkPair(String alg, AlgorithmParameterSpec ec) throws Exception {
		// With no EC spec the pair is RSA at SunRsaSign's default size; an EC pair always needs
		// its curve spec.
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg, ec != null ? "SunEC" : "SunRsaSign");
		if (ec != null)
			g.initialize(ec);
		return g.generateKeyPair();
	}

	/** The provider's private key k does what the JDK's private half of pub does: RSA decrypts, EC agrees (ECDH, two peers, one init). */
	static void sameAs(PublicKey pub, Key k) throws Exception {
		if (pub instanceof RSAKey) {
			// RSA branch: the JDK encrypts 32 random bytes under pub with PKCS#1 v1.5 and the
			// provider must decrypt them with k.
			byte[] v = rnd(32);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DYADIC");
			c.init(Cipher.DECRYPT_MODE, k);
			assertArrayEquals(v, c.doFinal(jdk("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, pub, null, v)));
			return;
		}
		// EC branch: the provider side is initialised once and then runs two rounds, which proves
		// that generateSecret leaves it ready for another doPhase without a new init.
		KeyAgreement d = KeyAgreement.getInstance("ECDH", "DYADIC"), j = KeyAgreement.getInstance("ECDH", "SunEC");
		d.init(k);
		for (int i = 0; i < 2; i++) {
			// Each round takes a fresh JDK peer on pub's own curve; the JDK side then computes the
			// same secret from the peer's private key and pub.
			KeyPair peer = jdkPair("EC", ((ECKey) pub).getParams());
			// Two-party ECDH has a single, final phase, which yields no intermediate key.
			assertNull(d.doPhase(peer.getPublic(), true));
			j.init(peer.getPrivate());
			j.doPhase(pub, true);
			assertArrayEquals(j.generateSecret(), d.generateSecret());
		}
	}

	/** A certificate made outside the provider, as a foreign key or CA brings it. */
	static X509Certificate foreignCert(KeyPair kp) throws Exception {
		// One name serves as both subject and issuer, so the certificate is self-signed by kp's
		// own private key.
		X500Name n = new X500Name("CN=foreign");
		Date now = new Date();
		String alg = kp.getPublic() instanceof RSAKey ? "SHA256withRSA" : "SHA256withECDSA";
		// Serial 1, valid for 86400000 ms, that is one day from now.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), n, kp.getPublic()).build(new JcaContentSignerBuilder(alg).build(kp.getPrivate())));
	}

	@Test
	void j1Provider() throws Exception {
		try {
			// The returned provider is bound to partition second; a key generated in that slot
			// must appear in its key store and not in the default one.
			Provider second = dy.configure("second");
			KeyStore ks2 = KeyStore.getInstance("PKCS11", second);
			ks2.load(null, PIN);
			CKSecretKey.generate(Slot.find("second"), "dyp.j1", null, 31, 256);
			assertTrue(ks2.containsAlias("dyp.j1"));
			assertFalse(ks.containsAlias("dyp.j1"));
			// The property picks the partition for a provider constructed after it is set, so
			// byProperty sees the same key as ks2.
			System.setProperty("ekm.partition", "second");
			KeyStore byProperty = KeyStore.getInstance("PKCS11", new DYCryptoProvider());
			byProperty.load(null, PIN);
			assertTrue(byProperty.containsAlias("dyp.j1"));
			boolean found = false;
			// The provider must also be found through the service loader, not only by explicit
			// construction.
			for (Provider p : ServiceLoader.load(Provider.class))
				found |= p instanceof DYCryptoProvider;
			assertTrue(found);
			// An unknown partition fails at configure time with a message naming it.
			ProviderException e = assertThrows(ProviderException.class, () -> dy.configure("nowhere"));
			assertEquals("Partition nowhere not found", e.getMessage());
		} finally {
			// Cleared in finally so that later tests, and the provider built next, get the default
			// partition.
			System.clearProperty("ekm.partition");
			new DYCryptoProvider();
		}
	}

	@Test
	void j2KeyStore() throws Exception {
		PrivateKey rsa = rsa("dyp.j2.rsa").getPrivate();
		// Arguments are key, hash, subject DN, serial 10 and a validity of 30 days.
		X509Certificate cert = dy.SelfSign(rsa, "sha256", "CN=j2", BigInteger.TEN, 30);
		// The chain has the own certificate followed by an unrelated foreign one; the store keeps
		// only the first, as the chain check below shows.
		ks.setKeyEntry("dyp.j2.rsa", rsa, PIN, new Certificate[] { cert, foreignCert(jdkPair("EC", new ECGenParameterSpec("secp256r1"))) });
		// A token key that has no certificate, so its chain is null.
		ec("dyp.j2.bare", "secp256r1");
		X509Certificate ca = foreignCert(jdkPair("EC", new ECGenParameterSpec("secp256r1")));
		ks.setCertificateEntry("dyp.j2.ca", ca);
		byte[] v = rnd(16);
		SecretKeySpec spec = new SecretKeySpec(v, "AES");
		ks.setEntry("dyp.j2.aes", new KeyStore.SecretKeyEntry(secret("AES", v, "AES")), new KeyStore.PasswordProtection(PIN));
		List<String> aliases = Collections.list(ks.aliases());
		// Token keys created without going through the store appear among the aliases too.
		assertTrue(aliases.containsAll(List.of("dyp.j2.rsa", "dyp.j2.ca", "dyp.j2.aes")) && !aliases.contains("0x000000000000000000"));
		// Secret and private keys count as key entries; a lone certificate counts only as a
		// certificate entry.
		assertTrue(ks.isKeyEntry("dyp.j2.rsa") && ks.isKeyEntry("dyp.j2.aes") && !ks.isKeyEntry("dyp.j2.ca"));
		assertTrue(ks.isCertificateEntry("dyp.j2.ca") && !ks.isCertificateEntry("dyp.j2.rsa"));
		assertArrayEquals(new Certificate[] { cert }, ks.getCertificateChain("dyp.j2.rsa"));
		assertTrue(ks.getCertificateChain("dyp.j2.aes") == null && ks.getCertificateChain("dyp.j2.bare") == null);
		// getCertificateAlias finds both a key entry's certificate and a trusted certificate.
		assertEquals("dyp.j2.rsa", ks.getCertificateAlias(cert));
		assertEquals("dyp.j2.ca", ks.getCertificateAlias(ca));
		assertEquals(ca, ks.getCertificate("dyp.j2.ca"));
		// getEntry with null protection works because the session is already logged in.
		assertEquals(cert, ((KeyStore.PrivateKeyEntry) ks.getEntry("dyp.j2.rsa", null)).getCertificate());
		X509Certificate renewed = dy.SelfSign(rsa, "sha256", "CN=j2", BigInteger.TWO, 30); // replaces the key entry's certificate
		ks.setCertificateEntry("dyp.j2.rsa", renewed);
		assertEquals(renewed, ks.getCertificate("dyp.j2.rsa"));
		Key aes = ((KeyStore.SecretKeyEntry) ks.getEntry("dyp.j2.aes", null)).getSecretKey();
		assertEquals("AES", aes.getAlgorithm());
		// Equal ciphertext from the raw bytes under SunJCE and the stored key under the provider
		// shows that the stored key holds v.
		assertArrayEquals(use(ECB, "SunJCE", spec, v), use(ECB, "DYADIC", aes, v));
		// The static default key store sees the entry made through ks.
		assertTrue(DYCryptoProvider.getDefaultKeyStore().engineIsKeyEntry("dyp.j2.aes"));
		byte[] v2 = rnd(16); // a second provider key overrides the entry; storing it again under its alias keeps it
		ks.setKeyEntry("dyp.j2.aes", secret("AES", v2, "AES"), PIN, null);
		ks.setKeyEntry("dyp.j2.aes", ks.getKey("dyp.j2.aes", PIN), PIN, null);
		// getEncoded returns v2, so the overriding key's value is both kept and readable.
		assertArrayEquals(v2, ks.getKey("dyp.j2.aes", PIN).getEncoded());
		ks.deleteEntry("dyp.j2.aes");
		assertFalse(ks.containsAlias("dyp.j2.aes"));
		// A bare public key cannot be stored as a key entry.
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("dyp.j2.pub", cert.getPublicKey(), PIN, null));
	}

	/** Encrypts, MACs or (SIV) wraps msg with k, as transformation t of provider p does it. */
	static byte[] use(String t, String p, Key k, byte[] msg) throws Exception {
		// Hmac names go to Mac; every other name is a Cipher transformation.
		if (t.startsWith("Hmac")) {
			Mac m = Mac.getInstance(t, p);
			m.init(k);
			return m.doFinal(msg);
		}
		Cipher c = Cipher.getInstance(t, p);
		// SIV is used only to wrap; XTS gets a 16-byte all-zero tweak, and other modes get no
		// parameters, which suits ECB.
		c.init(t.contains("SIV") ? Cipher.WRAP_MODE : Cipher.ENCRYPT_MODE, k, t.contains("XTS") ? new IvParameterSpec(new byte[16]) : null);
		// For SIV, msg is wrapped as if it were an AES key value.
		return t.contains("SIV") ? c.wrap(new SecretKeySpec(msg, "AES")) : c.doFinal(msg);
	}

	@Test
	void j4SecretKeyFactory() throws Exception {
		// 32 bytes is a whole number of both AES and DESede blocks and long enough for XTS.
		byte[] msg = rnd(32);
		// factory, key length, use, whether SunJCE has the use
		String[][] cases = { { "AES", "32", "AES/ECB/NoPadding", "y" }, { "DESede", "24", "DESede/ECB/NoPadding", "y" },
				{ "Hmac", "32", "HmacSHA256", "y" }, { "AESXTS", "64", "AESXTS/XTS/NoPadding", "" },
				{ "AESSIV", "64", "AESSIV/SIV/NoPadding", "" } };
		for (String[] c : cases) {
			// For the Hmac case the spec is named by the Mac algorithm, HmacSHA256, while the
			// stored key still reports Hmac.
			SecretKeySpec spec = new SecretKeySpec(rnd(Integer.parseInt(c[1])), c[0].equals("Hmac") ? c[2] : c[0]);
			SecretKeyFactory f = SecretKeyFactory.getInstance(c[0], "DYADIC");
			// Keys from generateSecret and from translateKey of the same spec must give identical
			// output.
			Key a = f.generateSecret(spec), b = f.translateKey(spec);
			assertEquals(c[0], a.getAlgorithm());
			byte[] out = use(c[2], "DYADIC", a, msg);
			assertArrayEquals(out, use(c[2], "DYADIC", b, msg), c[0]);
			// The same alias is overwritten in every round.
			ks.setKeyEntry("dyp.j4", spec, PIN, null); // the spec's own name gives the stored key its type
			assertEquals(c[0], ks.getKey("dyp.j4", PIN).getAlgorithm());
			assertArrayEquals(out, use(c[2], "DYADIC", ks.getKey("dyp.j4", PIN), msg), c[0]);
			// Only cases marked y are checked against SunJCE; XTS and SIV have no counterpart
			// there.
			if (!c[3].isEmpty())
				assertArrayEquals(use(c[2], "SunJCE", spec, msg), out, c[0]);
		}
		// A spec named Blowfish is refused both by the AES factory and by the key store.
		assertThrows(InvalidKeySpecException.class,
				() -> SecretKeyFactory.getInstance("AES", "DYADIC").generateSecret(new SecretKeySpec(msg, "Blowfish")));
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("dyp.j4", new SecretKeySpec(msg, "Blowfish"), PIN, null));
	}

	@Test
	void j6KeyFactory() throws Exception {
		for (String alg : new String[] { "RSA", "EC" }) {
			// RSA at the default size, and EC on secp384r1.
			KeyPair kp = jdkPair(alg, alg.equals("EC") ? new ECGenParameterSpec("secp384r1") : null);
			byte[] x509 = kp.getPublic().getEncoded();
			KeyFactory kf = KeyFactory.getInstance(alg, "DYADIC");
			// The X.509 encoding must round-trip unchanged through generatePublic, getKeySpec and
			// translateKey.
			PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(x509));
			assertArrayEquals(x509, kf.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
			assertArrayEquals(x509, kf.translateKey(kp.getPublic()).getEncoded());
			PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded());
			// The PKCS#8 bytes, wrapped in KeyFactorySpec with default KeyParameters, must yield a
			// key that decrypts or agrees like the JDK private key.
			sameAs(pub, kf.generatePrivate(new KeyFactorySpec(pkcs8, new KeyParameters())));
			sameAs(pub, kf.translateKey(kp.getPrivate()));
			// A PKCS#8 spec is refused as a public key.
			assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(pkcs8));
		}
	}

	@Test
	void j7SecretKeyCipher() throws Exception {
		// 32- and 24-byte keys, a 64-byte message (a whole number of AES and DESede blocks), 9
		// bytes of AAD and a 12-byte nonce.
		byte[] ak = rnd(32), dk = rnd(24), msg = rnd(64), aad = rnd(9), n = rnd(12);
		// The XTS key is 64 bytes from the AESXTS factory, with its spec named AES.
		SecretKey aes = secret("AES", ak, "AES"), des = secret("DESede", dk, "DESede"), xts = secret("AESXTS", rnd(64), "AES");
		SecretKeySpec aesSpec = new SecretKeySpec(ak, "AES"), desSpec = new SecretKeySpec(dk, "DESede");
		IvParameterSpec iv16 = new IvParameterSpec(rnd(16)), iv8 = new IvParameterSpec(rnd(8));
		// transformation, parameters (for decryption if they differ); encrypted in parts, decrypted whole by SunJCE (with the
		// parameters DYADIC gives) and twice after one init by DYADIC
		Object[][] cases = { { "AES/ECB/NoPadding", null }, { "AES/CBC/PKCS5Padding", iv16 }, { "AES/OFB128/NoPadding", iv16 },
				{ "AES/CFB128/NoPadding", iv16 }, { "AES/CTR/NoPadding", iv16 }, { "AES/GCM/NoPadding", new GCMParameterSpec(96, n) },
				{ "DESede/ECB/NoPadding", null }, { "DESede/CBC/NoPadding", iv8 }, { "DESede/OFB64/NoPadding", iv8 },
				{ "DESede/CFB64/NoPadding", iv8 }, { "AES/CCM/NoPadding", new CCMParameterSpec(n, 128, 64), new CCMParameterSpec(n, 128, 80) },
				{ "AESXTS/XTS/NoPadding", iv16 } };
		for (Object[] c : cases) {
			String t = (String) c[0];
			// The key is chosen by transformation prefix; everything else uses the AES key.
			Key k = t.startsWith("DESede") ? des : t.startsWith("AESXTS") ? xts : aes;
			AlgorithmParameterSpec p = (AlgorithmParameterSpec) c[1];
			// Matches both GCM/ and CCM/, the two modes that take AAD and a tag.
			boolean ae = t.contains("CM/");
			Cipher d = Cipher.getInstance(t, "DYADIC");
			d.init(Cipher.ENCRYPT_MODE, k, p);
			int size = d.getOutputSize(64); // right after init, before the AAD
			if (ae)
				d.updateAAD(aad);
			// Encrypted in two parts: 21 bytes by update, then the remaining 43 by doFinal.
			byte[] ct = cat(d.update(msg, 0, 21), d.doFinal(msg, 21, 43));
			// For example GCM with a 96-bit tag gives 64 + 12 = 76 bytes, and CBC with PKCS5
			// padding gives 80.
			assertEquals(ct.length, size, t);
			assertFalse(Arrays.equals(msg, Arrays.copyOf(ct, 64)), t);
			// CCM and XTS are left out of the SunJCE comparison.
			if (!t.contains("CCM") && k != xts) {
				// Strips the feedback size from the mode, so AES/OFB128/NoPadding becomes
				// AES/OFB/NoPadding.
				Cipher j = Cipher.getInstance(t.replaceAll("FB\\d+", "FB"), "SunJCE");
				// SunJCE decrypts with the parameters the provider reports, which is also how a
				// provider-chosen IV would be carried over.
				j.init(Cipher.DECRYPT_MODE, k == des ? desSpec : aesSpec, d.getParameters());
				if (ae)
					j.updateAAD(aad);
				assertArrayEquals(msg, j.doFinal(ct), t);
			}
			// Decryption takes the case's last parameters, which differ from the encryption ones
			// only for CCM.
			d.init(Cipher.DECRYPT_MODE, k, (AlgorithmParameterSpec) c[c.length - 1]);
			assertTrue(d.getOutputSize(ct.length) >= msg.length, t); // a bound, asked before any input
			for (int h : new int[] { 0, 17 }) { // after one init: decrypted whole, then by update and doFinal
				if (ae)
					d.updateAAD(aad);
				byte[] head = cat(d.update(ct, 0, h));
				// a token gives each complete block (stream modes: each byte); AEAD and XTS keep it for the final
				assertEquals(h == 0 || ae || k == xts ? 0 : t.matches(".*(CTR|FB).*") ? 17 : 16, head.length, t);
				assertArrayEquals(msg, cat(head, d.doFinal(ct, h, ct.length - h)), t);
			}
		}
		// wrap: the token key and its bytes as a foreign key wrap alike, as SunJCE's KW and KWP do; unwrapped, it encrypts alike
		for (String[] w : new String[][] { { "AES/WRAP/NoPadding", "AES/KW/NoPadding" }, { "AES/WRAP/PKCS5Padding", "AES/KWP/NoPadding" },
				{ "AESSIV/SIV/NoPadding", null } }) {
			// SIV needs its own 32-byte AESSIV key; KW and KWP wrap under the 32-byte AES key.
			Key wk = w[1] == null ? secret("AESSIV", rnd(32), "AES") : aes;
			Cipher d = Cipher.getInstance(w[0], "DYADIC");
			d.init(Cipher.WRAP_MODE, wk);
			// Wraps the token DESede key; the raw spec of the same bytes must wrap to identical
			// output twice in a row.
			byte[] wrapped = d.wrap(des);
			for (int i = 0; i < 2; i++) // two foreign keys in a row
				assertArrayEquals(wrapped, d.wrap(desSpec), w[0]);
			if (w[1] != null)
				assertArrayEquals(jdk(w[1], Cipher.ENCRYPT_MODE, aesSpec, null, dk), wrapped, w[0]);
			d.init(Cipher.UNWRAP_MODE, wk);
			// The unwrapped key encrypts msg under the provider, and SunJCE must decrypt it with
			// the original raw bytes.
			byte[] ct = use("DESede/ECB/NoPadding", "DYADIC", d.unwrap(wrapped, "DESede", Cipher.SECRET_KEY), msg);
			assertArrayEquals(msg, jdk("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, desSpec, null, ct), w[0]);
		}
		// An 8-byte IV is refused for AES in CBC mode.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> Cipher.getInstance("AES/CBC/NoPadding", "DYADIC").init(Cipher.ENCRYPT_MODE, aes, iv8));
	}

	@Test
	void j8RsaCipher() throws Exception {
		KeyPair kp = rsa("dyp.j8");
		// 256 bytes is the size of a 2048-bit modulus; a leading zero byte keeps the value below
		// the modulus for raw RSA.
		byte[] msg = rnd(32), block = rnd(256);
		block[0] = 0;
		// The AES key holds msg's bytes, so after unwrap its encoding can be compared with msg.
		SecretKey aes = secret("AES", msg, "AES");
		for (String t : new String[] { "RSA/ECB/PKCS1Padding", "RSA/ECB/NoPadding", "RSA/ECB/OAEPPadding",
				"RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "RSA/ECB/OAEPWithSHA-512AndMGF1Padding" }) {
			byte[] in = t.endsWith("NoPadding") ? block : msg;
			Cipher d = Cipher.getInstance(t, "DYADIC");
			d.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			assertArrayEquals(in, d.doFinal(jdk(t, Cipher.ENCRYPT_MODE, kp.getPublic(), null, in)), t);
			d.init(Cipher.ENCRYPT_MODE, kp.getPublic());
			byte[] ct = d.doFinal(in);
			d.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			// 100 bytes by update and the rest by doFinal; the next doFinal on the whole block
			// shows the cipher is reset after doFinal.
			d.update(ct, 0, 100);
			assertArrayEquals(in, d.doFinal(ct, 100, ct.length - 100), t);
			assertArrayEquals(in, d.doFinal(ct), t);
			// Raw RSA is not used for wrapping.
			if (in == block)
				continue;
			d.init(Cipher.WRAP_MODE, kp.getPublic());
			byte[] wrapped = d.wrap(aes);
			d.init(Cipher.UNWRAP_MODE, kp.getPrivate());
			assertArrayEquals(msg, d.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded(), t);
		}
		// a 1023-bit key imported; an OAEP spec given to one init does not stay for the next
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		// A 1023-bit modulus, an odd length, imported into the provider through translateKey.
		g.initialize(1023);
		KeyPair odd = g.generateKeyPair();
		sameAs(odd.getPublic(), KeyFactory.getInstance("RSA", "DYADIC").translateKey(odd.getPrivate()));
		Cipher o = Cipher.getInstance("RSA/ECB/OAEPPadding", "DYADIC");
		o.init(Cipher.ENCRYPT_MODE, odd.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(msg)));
		// Reinitialising without a spec must drop the SHA-256 and label settings, or the JDK's
		// default OAEP decryption below would fail.
		o.init(Cipher.ENCRYPT_MODE, odd.getPublic());
		assertArrayEquals(msg, jdk("RSA/ECB/OAEPPadding", Cipher.DECRYPT_MODE, odd.getPrivate(), null, o.doFinal(msg)));
		Cipher d = Cipher.getInstance("RSA/ECB/NoPadding", "DYADIC");
		d.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// 257 bytes exceeds the 256-byte modulus, so raw decryption refuses it.
		assertThrows(IllegalBlockSizeException.class, () -> d.doFinal(new byte[257]));
	}

	@Test
	void j10Mac() throws Exception {
		byte[] hk = rnd(32), ak = rnd(16), iv = rnd(12), msg = rnd(100);
		// One HMAC key is shared by all four digests.
		SecretKey hmac = secret("Hmac", hk, "Hmac"), aes = secret("AES", ak, "AES");
		for (String alg : new String[] { "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" }) {
			Mac d = Mac.getInstance(alg, "DYADIC");
			d.init(hmac);
			byte[] want = use(alg, "SunJCE", new SecretKeySpec(hk, alg), msg);
			// 40 bytes by range, one single byte, then 59 more: the full 100.
			d.update(msg, 0, 40);
			d.update(msg[40]);
			d.update(msg, 41, 59);
			assertArrayEquals(want, d.doFinal(), alg);
			// The Mac resets after doFinal, so a one-shot call over the same message gives the
			// same tag.
			assertArrayEquals(want, d.doFinal(msg), alg);
		}
		// GMAC is GCM's tag over the message as AAD
		Mac gmac = Mac.getInstance("GMAC", "DYADIC");
		gmac.init(aes, new IvParameterSpec(iv));
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		// A 128-bit tag with the same 12-byte IV as the GMAC.
		gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ak, "AES"), new GCMParameterSpec(128, iv));
		gcm.updateAAD(msg);
		assertArrayEquals(gcm.doFinal(), gmac.doFinal(msg));
		assertThrows(InvalidKeyException.class, () -> Mac.getInstance("GMAC", "DYADIC").init(aes)); // no IV, no fixed nonce
		// CMAC: RFC 4493, example 2
		HexFormat hex = HexFormat.of();
		Mac cmac = Mac.getInstance("CMAC", "DYADIC");
		cmac.init(secret("AES", hex.parseHex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES"));
		assertArrayEquals(hex.parseHex("070a16b46b4d4144f79bdd9dd04a287c"), cmac.doFinal(hex.parseHex("6bc1bee22e409f96e93d7e117393172a")));
		// An AES key is refused for HMAC.
		assertThrows(InvalidKeyException.class, () -> Mac.getInstance("HmacSHA256", "DYADIC").init(aes));
	}

	@Test
	void j11RsaSignature() throws Exception {
		KeyPair kp = rsa("dyp.j11");
		for (String alg : new String[] { "NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA" }) {
			// NONEwithRSA signs its input as given, so it gets a short 35-byte input; the others
			// hash 300 bytes.
			byte[] data = rnd(alg.startsWith("NONE") ? 35 : 300);
			Signature d = Signature.getInstance(alg, "DYADIC");
			Signature j = Signature.getInstance(alg, alg.startsWith("NONE") ? "SunJCE" : "SunRsaSign");
			d.initSign(kp.getPrivate());
			d.update(data, 0, 10);
			d.update(data, 10, data.length - 10);
			byte[] sig = d.sign();
			j.initVerify(kp.getPublic());
			j.update(data);
			assertTrue(j.verify(sig), alg);
			d.initVerify(kp.getPublic());
			d.update(data);
			assertTrue(d.verify(sig), alg);
			// Flipping one bit must fail verification; it also shows that verify resets the object
			// for the next update.
			data[0] ^= 1;
			d.update(data);
			assertFalse(d.verify(sig), alg);
		}
		// A JDK private key is refused for signing.
		PrivateKey foreign = jdkPair("RSA", null).getPrivate();
		assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA256withRSA", "DYADIC").initSign(foreign));
	}

	@Test
	void j12EcdhKeyAgreement() throws Exception {
		for (String curve : new String[] { "secp256r1", "secp384r1" }) {
			KeyPair a = ec("dyp.j12." + curve, curve);
			sameAs(a.getPublic(), a.getPrivate());
		}
		KeyAgreement d = KeyAgreement.getInstance("ECDH", "DYADIC");
		// The P-256 key is fetched back by the alias made in the loop above.
		d.init(ks.getKey("dyp.j12.secp256r1", PIN));
		PublicKey other = jdkPair("EC", new ECGenParameterSpec("secp384r1")).getPublic();
		// A peer on secp384r1 is refused for the P-256 key at doPhase.
		assertThrows(InvalidKeyException.class, () -> d.doPhase(other, true));
	}

	@Test
	void j14SelfSign() throws Exception {
		KeyPair[] pairs = { rsa("dyp.j14.rsa"), ec("dyp.j14.ec", "secp384r1") };
		for (KeyPair kp : pairs)
			for (String h : new String[] { "sha1", "SHA-256", "sha384", "SHA512" }) {
				X509Certificate c = dy.SelfSign(kp.getPrivate(), h, "CN=j14, O=Example", BigInteger.valueOf(128), 7);
				c.verify(kp.getPublic());
				assertEquals(h.replace("-", "").toUpperCase() + "with" + (kp.getPublic() instanceof RSAKey ? "RSA" : "ECDSA"), c.getSigAlgName());
				assertEquals(new X500Principal("CN=j14, O=Example"), c.getSubjectX500Principal());
				assertEquals(c.getSubjectX500Principal(), c.getIssuerX500Principal());
				assertEquals(BigInteger.valueOf(128), c.getSerialNumber());
				// Seven days in milliseconds between notBefore and notAfter.
				assertEquals(7 * 86400000L, c.getNotAfter().getTime() - c.getNotBefore().getTime());
			}
		// MD5 is refused.
		assertThrows(IllegalArgumentException.class, () -> dy.SelfSign(pairs[0].getPrivate(), "md5", "CN=j14", null, 7));
	}

	@Test
	void keyStoreLoadForms() throws Exception {
		// The JSON form names the user as well as the password, here logging in as so.
		char[] so = "{\"username\":\"so\",\"password\":\"1234\"}".toCharArray();
		SecretKeySpec spec = new SecretKeySpec(rnd(16), "AES");
		try {
			// A wrong password fails the load in both the plain and the JSON form.
			assertThrows(ProviderException.class, () -> ks.load(null, "4321".toCharArray()));
			assertThrows(ProviderException.class, () -> ks.load(null, "{\"username\":\"so\",\"password\":\"4321\"}".toCharArray()));
			ks.load(null, so);
			// An SO session can store a new key.
			ks.setKeyEntry("dyp.load.so", spec, so, null);
			assertTrue(ks.isKeyEntry("dyp.load.so"));
			ks.load(null, null); // ends the SO session: the token takes no new key
			assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("dyp.load.none", spec, null, null));
			ks.load(null, PIN);
			ks.setKeyEntry("dyp.load.user", spec, PIN, null);
			assertTrue(ks.isKeyEntry("dyp.load.user"));
		} finally {
			// Restores the user login whatever the outcome.
			ks.load(null, PIN);
		}
	}

	@Test
	void keyStoreKeepsForeignKeys() throws Exception {
		KeyPair r = jdkPair("RSA", null), e = jdkPair("EC", new ECGenParameterSpec("secp256r1"));
		X509Certificate rc = foreignCert(r), ec = foreignCert(e);
		byte[] v = rnd(16);
		// JDK private keys and a raw AES key are imported along with their certificates.
		ks.setKeyEntry("dyp.imp.rsa", r.getPrivate(), PIN, new Certificate[] { rc });
		ks.setKeyEntry("dyp.imp.ec", e.getPrivate(), PIN, new Certificate[] { ec });
		ks.setKeyEntry("dyp.imp.aes", new SecretKeySpec(v, "AES"), PIN, null);
		assertEquals(rc, ks.getCertificate("dyp.imp.rsa"));
		assertArrayEquals(new Certificate[] { ec }, ks.getCertificateChain("dyp.imp.ec"));
		// The imported keys must act as the JDK keys they came from.
		sameAs(r.getPublic(), ks.getKey("dyp.imp.rsa", PIN));
		sameAs(e.getPublic(), ks.getKey("dyp.imp.ec", PIN));
		assertArrayEquals(use(ECB, "SunJCE", new SecretKeySpec(v, "AES"), v), use(ECB, "DYADIC", ks.getKey("dyp.imp.aes", PIN), v));
	}

	@Test
	void rejectsWrongKeyTypesAndTamperedTags() throws Exception {
		SecretKey aes = secret("AES", rnd(16), "AES"), des = secret("DESede", rnd(24), "DESede");
		// A DESede key is refused by AES, and an AES key by RSA.
		assertThrows(InvalidKeyException.class, () -> Cipher.getInstance("AES/ECB/NoPadding", "DYADIC").init(Cipher.ENCRYPT_MODE, des));
		assertThrows(InvalidKeyException.class, () -> Cipher.getInstance("RSA/ECB/PKCS1Padding", "DYADIC").init(Cipher.DECRYPT_MODE, aes));
		GCMParameterSpec p = new GCMParameterSpec(128, rnd(12));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "DYADIC");
		c.init(Cipher.ENCRYPT_MODE, aes, p);
		byte[] ct = c.doFinal(rnd(40));
		// Flipping the last byte of the GCM tag must make decryption throw AEADBadTagException.
		ct[ct.length - 1] ^= 1;
		c.init(Cipher.DECRYPT_MODE, aes, p);
		assertThrows(AEADBadTagException.class, () -> c.doFinal(ct));
	}
}
