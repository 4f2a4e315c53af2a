/*
 * Checks each generator and engine that the provider named P registers by using its output:
 * encrypting and decrypting, signing and verifying, wrapping and unwrapping. Results are often
 * cross-checked against the JDK's SunRsaSign, SunEC, SunJCE and SUN providers or against
 * BouncyCastle. load() runs once before every test, registering both providers and logging in both
 * key stores with PIN. The static helpers pair, sign, verify and crypt run the JCA getInstance,
 * init, update and finish sequence against P. jdk and ed25519 turn the token's public keys into
 * JDK key objects so that outside providers can check the results.
 */
package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3, J5, J9, J11 (ECDSA, Schnorr, EDDSA) and J13 through the provider, on the stand-in (PIN 1234). */
class GeneratorsTest {
	/**
	 * Serves both to log in the key stores and as the entry password in generatedKeysFoundByAlias.
	 */
	static final char[] PIN = "1234".toCharArray();
	static final byte[] MSG = "The quick brown fox jumps over the lazy dog".getBytes();
	static final String P = "DYADIC";
	static final ECGenParameterSpec K1 = new ECGenParameterSpec("secp256k1");
	/**
	 * Set once in load() and shared by the tests that store entries by alias.
	 */
	static java.security.KeyStore ks;

	@BeforeAll
	static void load() throws Exception {
		DYCryptoProvider provider = new DYCryptoProvider(); // also makes the default slot's store the default
		// Registers the provider only when none named P is installed yet, so a second run of
		// load() in the same JVM adds no duplicate. The instance is still built above for its side
		// effect on the default store.
		if (Security.getProvider(P) == null)
			Security.addProvider(provider);
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()); // secp256k1 ECDSA, which SunEC lacks
		// The PKCS11 store comes from P and is loaded with no stream, only the PIN.
		ks = java.security.KeyStore.getInstance("PKCS11", P);
		ks.load(null, PIN);
		DYCryptoProvider.getDefaultKeyStore().engineLoad(null, PIN); // where save() puts keys
	}

	/**
	 * The nanoTime suffix keeps each alias distinct, including from entries left on the token by
	 * earlier runs, since no test deletes what it stores.
	 */
	static String alias(String what) {
		return "GeneratorsTest-" + what + "-" + System.nanoTime();
	}

	/**
	 * An Integer goes to initialize(int) as a key size, and any other non-null value is cast to
	 * AlgorithmParameterSpec, which is how KeyGenSpec values arrive. null leaves the generator's
	 * default, and a value of any other type throws ClassCastException.
	 */
	static KeyPair pair(String alg, Object init) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg, P);
		if (init instanceof Integer)
			g.initialize((Integer) init);
		else if (init != null)
			g.initialize((AlgorithmParameterSpec) init);
		return g.generateKeyPair();
	}

	static byte[] sign(String alg, PrivateKey k, byte[] data) throws Exception {
		Signature s = Signature.getInstance(alg, P);
		s.initSign(k);
		s.update(data);
		return s.sign();
	}

	/**
	 * The provider is a parameter so that one signature made by P can be checked by P or by an
	 * outside provider.
	 */
	static boolean verify(String alg, String provider, PublicKey k, byte[] data, byte[] sig) throws Exception {
		Signature s = Signature.getInstance(alg, provider);
		s.initVerify(k);
		s.update(data);
		return s.verify(sig);
	}

	/** The public half as the JDK reads it from its X.509 encoding. */
	static PublicKey jdk(PublicKey k, String alg, String provider) throws Exception {
		// Re-reads the key from its X.509 encoding so that the outside provider works with its own
		// key class; this fails if the token key's encoding is not valid X.509.
		return KeyFactory.getInstance(alg, provider).generatePublic(new X509EncodedKeySpec(k.getEncoded()));
	}

	/** The JDK's Ed25519 key for the token's raw public value. */
	static PublicKey ed25519(PrivateKey k) throws Exception {
		// A fixed 12-byte header is placed before the raw public value to form the encoding SunEC
		// parses; with Ed25519's 32-byte public value the result is 44 bytes.
		byte[] prefix = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };
		// Throws ClassCastException for any key that is not an EDDSAPrivateKey.
		byte[] value = ((EDDSAPrivateKey) k).pkcs11Key.getPublicKeyValue();
		byte[] der = Arrays.copyOf(prefix, prefix.length + value.length);
		System.arraycopy(value, 0, der, prefix.length, value.length);
		return KeyFactory.getInstance("Ed25519", "SunEC").generatePublic(new X509EncodedKeySpec(der));
	}

	/** Sessions open on the default partition's token. */
	static int sessions() {
		// Goes to the library directly, not through the provider, so that j9LimaCipher can count
		// sessions before and after its loop to spot leaks.
		com.evderex.pkcs11.CK_TOKEN_INFO info = new com.evderex.pkcs11.CK_TOKEN_INFO();
		com.evderex.pkcs11.Library.C_GetTokenInfo(com.evderex.pkcs11.Slot.getDefault().getID(), info);
		return info.ulSessionCount;
	}

	static byte[] crypt(String transform, int mode, Key k, IvParameterSpec iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transform, P);
		c.init(mode, k, iv);
		return c.doFinal(data);
	}

	@Test
	void everyRegisteredServiceLoads() throws Exception {
		// Uses a fresh instance, not the registered one, and instantiates every service with a
		// null parameter.
		Provider provider = new DYCryptoProvider();
		int n = 0;
		for (Provider.Service s : provider.getServices()) {
			assertNotNull(s.newInstance(null), s.getType() + "." + s.getAlgorithm());
			n++;
		}
		// Adding or removing a registered service means changing this count.
		assertEquals(46, n); // every gate is open on the stand-in
	}

	@Test
	void j3KeyGenerator() throws Exception {
		// MSG is 43 bytes, so it is cut to 32, a multiple of both the 16-byte AES block and the
		// 8-byte DESede block, as the NoPadding transforms require.
		byte[] data = Arrays.copyOf(MSG, 32);
		// Zero IVs sized to each block: 16 bytes for AES and 8 for DESede.
		IvParameterSpec iv = new IvParameterSpec(new byte[16]), iv8 = new IvParameterSpec(new byte[8]);
		// Each row holds the generator algorithm, key size in bits, transform and IV. AES must
		// come before AESSIV, because the AESSIV row wraps the key kept in aes.
		Object[][] cases = { { "AES", 128, "AES/CBC/NoPadding", iv }, { "AES", 256, "AES/ECB/NoPadding", null },
				{ "DESede", 168, "DESede/CBC/NoPadding", iv8 }, { "AESXTS", 512, "AESXTS/XTS/NoPadding", iv },
				{ "AESSIV", 256, "AESSIV/SIV/NoPadding", null }, { "Hmac", 384, "HmacSHA384", null } };
		// Holds the first key that passes the encrypt/decrypt branch, the AES-128 one. If the
		// AESSIV row ran while aes was still null, wrap would get a null key.
		Key aes = null;
		for (Object[] c : cases) {
			KeyGenerator g = KeyGenerator.getInstance((String) c[0], P);
			g.init((Integer) c[1]);
			javax.crypto.SecretKey k = g.generateKey();
			assertEquals(c[0], k.getAlgorithm());
			if (c[0].equals("Hmac")) {
				Mac m = Mac.getInstance((String) c[2], P);
				m.init(k);
				// 384 bits / 8 = 48 bytes, the HmacSHA384 output length.
				assertEquals(48, m.doFinal(data).length);
			} else if (c[0].equals("AESSIV")) {
				Cipher w = Cipher.getInstance((String) c[2], P);
				w.init(Cipher.WRAP_MODE, k);
				// Wraps the AES key under the SIV key and unwraps it as a new key. The check below
				// proves the unwrapped key equals the original by decrypting with it what the
				// original encrypted.
				byte[] wrapped = w.wrap(aes);
				w.init(Cipher.UNWRAP_MODE, k);
				Key back = w.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
				byte[] enc = crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, aes, iv, data);
				assertArrayEquals(data, crypt("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, back, iv, enc));
			} else {
				byte[] enc = crypt((String) c[2], Cipher.ENCRYPT_MODE, k, (IvParameterSpec) c[3], data);
				// The ciphertext must differ from the plaintext, which catches a cipher that only
				// copies its input.
				assertFalse(Arrays.equals(data, enc), (String) c[0]);
				assertArrayEquals(data, crypt((String) c[2], Cipher.DECRYPT_MODE, k, (IvParameterSpec) c[3], enc));
				if (aes == null)
					aes = k;
			}
		}
	}

	/** RSA and EC; the EDDSA and LIMA generators are driven by J9 and J11. */
	@Test
	void j5KeyPairGenerator() throws Exception {
		// Each row holds the expected modulus length and the init value. The second row passes an
		// RSAKeyGenParameterSpec with exponent F4 (65537) inside a KeyGenSpec.
		Object[][] rsa = { { 1024, 1024 },
				{ 2048, new KeyGenSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), new KeyParameters()) } };
		for (Object[] c : rsa) {
			KeyPair kp = pair("RSA", c[1]);
			assertEquals(c[0], ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
			byte[] sig = sign("SHA256withRSA", kp.getPrivate(), MSG);
			assertTrue(verify("SHA256withRSA", "SunRsaSign", jdk(kp.getPublic(), "RSA", "SunRsaSign"), MSG, sig));
		}
		// The rows select a curve by key size (384), by spec inside a KeyGenSpec, by a bare spec,
		// or by null. The null row expects the generator's default curve to be secp256r1, since
		// the expected order is looked up by that name.
		Object[][] ec = { { "secp384r1", 384 }, { "secp521r1", new KeyGenSpec(new ECGenParameterSpec("secp521r1"), null) },
				{ "secp256k1", new ECGenParameterSpec("secp256k1") }, { "secp256r1", null } };
		for (Object[] c : ec) {
			KeyPair kp = pair("EC", c[1]);
			// The expected order comes from the curve table by name and is compared with both
			// halves of the pair.
			BigInteger order = com.evderex.pkcs11.ECCurve.find((String) c[0]).getSpec().getOrder();
			assertEquals(order, ((ECPublicKey) kp.getPublic()).getParams().getOrder(), (String) c[0]);
			assertEquals(order, ((java.security.interfaces.ECPrivateKey) kp.getPrivate()).getParams().getOrder());
		}
	}

	@Test
	void j9LimaCipher() throws Exception {
		for (Object init : new Object[] { 1024, new KeyGenSpec(0, new KeyParameters()) }) {
			KeyPair kp = pair("LIMA", init);
			Cipher c = Cipher.getInstance("LIMA", P);
			c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
			byte[] enc = c.doFinal(MSG);
			c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			assertArrayEquals(MSG, c.doFinal(enc));
			assertArrayEquals(MSG, c.doFinal(enc)); // a second message after one init
			SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MSG, 24), "DESede");
			c.init(Cipher.WRAP_MODE, kp.getPublic());
			byte[] wrapped = c.wrap(key);
			c.init(Cipher.UNWRAP_MODE, kp.getPrivate());
			Cipher des = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
			des.init(Cipher.ENCRYPT_MODE, key);
			byte[] want = des.doFinal(MSG, 0, 24);
			des.init(Cipher.ENCRYPT_MODE, c.unwrap(wrapped, "DESede", Cipher.SECRET_KEY));
			assertArrayEquals(want, des.doFinal(MSG, 0, 24));
			int open = sessions(); // wrap and unwrap leave no session open
			for (int i = 0; i < 5; i++) {
				c.init(Cipher.WRAP_MODE, kp.getPublic());
				c.wrap(key);
				c.init(Cipher.UNWRAP_MODE, kp.getPrivate());
				c.unwrap(wrapped, "DESede", Cipher.SECRET_KEY);
			}
			assertTrue(sessions() <= open);
		}
	}

	@Test
	void j11EcdsaSchnorrEddsa() throws Exception {
		// NONEwithECDSA takes its input as an already-computed hash, so it gets this 32-byte
		// SHA-256 value instead of MSG.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(MSG);
		// K1 is matched by identity further down to route verification to BC.
		for (Object curve : new Object[] { null, new ECGenParameterSpec("secp384r1"), K1 }) {
			KeyPair kp = pair("EC", curve);
			PublicKey sunPub = jdk(kp.getPublic(), "EC", "SunEC");
			for (String h : new String[] { "NONE", "SHA1", "SHA256", "SHA384", "SHA512" }) {
				String alg = h + "withECDSA";
				byte[] data = h.equals("NONE") ? hash : MSG;
				byte[] sig = sign(alg, kp.getPrivate(), data);
				assertTrue(verify(alg, curve == K1 ? "BC" : "SunEC", sunPub, data, sig), alg); // SunEC has no secp256k1
				// The same signature must also verify through P with the token's own public key.
				assertTrue(verify(alg, P, kp.getPublic(), data, sig), alg);
			}
		}
		for (String curve : new String[] { "secp256k1", "secp384r1" }) {
			KeyPair kp = pair("EC", new ECGenParameterSpec(curve));
			Signature s = Signature.getInstance("Schnorr", P);
			s.initSign(kp.getPrivate());
			s.update(MSG);
			byte[] sig = s.sign();
			s.update(MSG); // a second signature after one init, and both verified after one init
			byte[][] sigs = { sig, s.sign() };
			// P verifies with a public key decoded by SunEC, so its Schnorr engine must accept a
			// JDK key class as well as its own.
			s.initVerify(jdk(kp.getPublic(), "EC", "SunEC"));
			for (byte[] x : sigs) {
				s.update(MSG);
				assertTrue(s.verify(x), curve);
			}
			// This check uses the token's own public key instead.
			assertTrue(verify("Schnorr", P, kp.getPublic(), MSG, sig), curve);
		}
		// Covers both the default generator and one given a KeyGenSpec.
		for (Object init : new Object[] { null, new KeyGenSpec(0, new KeyParameters()) }) {
			KeyPair kp = pair("EDDSA", init);
			Signature s = Signature.getInstance("NONEwithEDDSA", P);
			s.initSign(kp.getPrivate());
			s.update(MSG);
			byte[] sig = s.sign();
			s.update(MSG); // a second signature after one init: the same, Ed25519 being deterministic
			assertArrayEquals(sig, s.sign());
			s.initVerify(kp.getPublic());
			for (int i = 0; i < 2; i++) {
				s.update(MSG);
				assertTrue(s.verify(sig));
			}
			// SunEC checks the same signature as plain Ed25519 over MSG, using the key that
			// ed25519() rebuilds from the token's raw public value.
			assertTrue(verify("Ed25519", "SunEC", ed25519(kp.getPrivate()), MSG, sig));
		}
	}

	@Test
	void j13MessageDigest() throws Exception {
		// Covers three names for SHA-1 and the SHA-2 sizes; the SUN provider gives the expected
		// value for each.
		for (String name : new String[] { "SHA", "SHA-1", "SHA1", "SHA-256", "SHA-384", "SHA-512" }) {
			MessageDigest md = MessageDigest.getInstance(name, P);
			assertEquals(P, md.getProvider().getName());
			// Feeding MSG in two chunks split at 10 bytes checks that partial updates accumulate.
			md.update(MSG, 0, 10);
			md.update(MSG, 10, MSG.length - 10);
			byte[] expected = MessageDigest.getInstance(name, "SUN").digest(MSG);
			assertArrayEquals(expected, md.digest(), name);
			assertArrayEquals(expected, md.digest(MSG), name); // digest() reset it
		}
	}

	@Test
	void tamperedSignature() throws Exception {
		// ec and ed use the generators' defaults, and k1 is on secp256k1.
		KeyPair ec = pair("EC", null), ed = pair("EDDSA", null), k1 = pair("EC", K1);
		Object[][] cases = { { "SHA256withECDSA", ec }, { "SHA256withECDSA", k1 }, { "Schnorr", ec }, { "NONEwithEDDSA", ed } };
		for (Object[] c : cases) {
			String alg = (String) c[0];
			KeyPair kp = (KeyPair) c[1];
			// MSG is shared by all tests, so the message is altered only in a copy.
			byte[] sig = sign(alg, kp.getPrivate(), MSG), msg = MSG.clone();
			// Flips the low bit of the first byte of the copy; the untouched signature must then
			// fail.
			msg[0] ^= 1;
			assertFalse(verify(alg, P, kp.getPublic(), msg, sig), alg);
			// Changes the signature in place after the first check, so this case pairs the
			// original MSG with a bad signature.
			sig[sig.length - 1] ^= 1;
			assertFalse(verify(alg, P, kp.getPublic(), MSG, sig), alg);
		}
	}

	@Test
	void generatedKeysFoundByAlias() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", P);
		g.init(192);
		String a = alias("aes");
		// A secret key entry takes no certificate chain, hence null.
		ks.setKeyEntry(a, g.generateKey(), PIN, null);
		SecretKey found = (SecretKey) ks.getKey(a, PIN);
		// getKeyType and getBitSize belong to SecretKey in this package, not to
		// javax.crypto.SecretKey; 192 matches g.init above.
		assertEquals(31, found.getKeyType());
		assertEquals(192, found.getBitSize());
		// LIMA has no signature algorithm, so its null in the third column sends it to the decrypt
		// branch.
		Object[][] pairs = { { "RSA", 1024, "SHA256withRSA" }, { "EC", null, "SHA256withECDSA" },
				{ "EDDSA", null, "NONEwithEDDSA" }, { "LIMA", null, null } };
		for (Object[] c : pairs) {
			KeyPair kp = pair((String) c[0], c[1]);
			a = alias((String) c[0]);
			ks.setEntry(a, new DYCryptoProvider.KeyEntry(kp.getPrivate()), new java.security.KeyStore.PasswordProtection(PIN));
			PrivateKey k = (PrivateKey) ks.getKey(a, PIN);
			// getKey must return an object read back from the store, not the instance that was
			// stored.
			assertNotSame(kp.getPrivate(), k, a);
			if (c[2] != null) {
				// Signs with the key read back and verifies with the generated public key, which
				// proves the store returned the same private key.
				assertTrue(verify((String) c[2], P, kp.getPublic(), MSG, sign((String) c[2], k, MSG)), a);
			} else {
				Cipher l = Cipher.getInstance("LIMA", P);
				l.init(Cipher.ENCRYPT_MODE, kp.getPublic());
				byte[] enc = l.doFinal(MSG);
				l.init(Cipher.DECRYPT_MODE, k);
				assertArrayEquals(MSG, l.doFinal(enc));
			}
		}
	}
}
