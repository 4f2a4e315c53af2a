/*
 * Drives the static Cryptoki bindings in Library through initialization, slot and token discovery,
 * sessions, login, objects, key generation, encryption, digests, signatures, key wrapping,
 * derivation and random numbers. Where the JDK implements the same algorithm, results are checked
 * against the JDK's own providers. Each test opens its sessions through open(), which records the
 * handle so that close() can close it after the test; a session the test already closed makes that
 * close fail, and the failure is ignored. Small static helpers build templates, mechanisms and
 * deterministic byte arrays, and fails() checks the CKR code of an expected error.
 */
package com.evderex.cryptoki;

import static com.evderex.cryptoki.CK.*;
import static com.evderex.cryptoki.Library.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.spec.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import javax.crypto.*;
import javax.crypto.spec.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs C1-C12 of the static Library calls, on the stand-in with partitions "default,second" and PIN 1234. */
class LibraryTest {
	/**
	 * Used for every user login, and errorWrongPin relies on a different PIN being refused.
	 */
	static final char[] PIN = "1234".toCharArray();
	/**
	 * Passed as CKA_EC_PARAMS when generating EC pairs.
	 */
	static final byte[] P256 = { 6, 8, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 3, 1, 7 };
	/**
	 * Curve parameters of the master key for the BIP derivation in c11.
	 */
	static final byte[] SECP256K1 = { 6, 5, 0x2B, (byte) 0x81, 4, 0, 0x0A };
	static final byte[] MSG = "The quick brown fox jumps over the lazy dog".getBytes();
	/**
	 * Holds the handles opened by open() in the current test, and JUnit gives each test its own
	 * instance and therefore its own list.
	 */
	final List<CK_SESSION_HANDLE> sessions = new ArrayList<>();

	@BeforeAll
	static void initialize() throws CKR_Exception {
		C_Initialize();
	}

	@AfterEach
	void close() {
		for (CK_SESSION_HANDLE s : sessions)
			try {
				C_CloseSession(s);
			} catch (CKR_Exception e) {
				// closed by the test
			}
	}

	CK_SESSION_HANDLE open(int slot) throws CKR_Exception {
		// The handle is recorded before login, so close() still closes it if C_Login throws.
		CK_SESSION_HANDLE s = C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION);
		sessions.add(s);
		C_Login(s, CKU_USER, PIN);
		return s;
	}

	static String label() {
		// nanoTime makes each label unique, so searches by label do not match objects left by
		// other tests or runs.
		return "cryptoki-" + System.nanoTime();
	}

	static void fails(int rv, Executable call) {
		// Hex strings rather than ints are compared so that a failure message shows both codes in
		// hex.
		assertEquals(Integer.toHexString(rv), Integer.toHexString(assertThrows(CKR_Exception.class, call).errorCode));
	}

	/** A template from type, value pairs. */
	static CK_ATTRIBUTE[] t(Object... tv) throws CKR_Exception {
		// Pairs are read as an Integer type and a value. An odd trailing element is dropped by the
		// integer division, and a type that is not an Integer fails the cast.
		CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[tv.length / 2];
		for (int i = 0; i < t.length; i++)
			t[i] = new CK_ATTRIBUTE((Integer) tv[2 * i], tv[2 * i + 1]);
		return t;
	}

	static CK_MECHANISM m(int type, Object... parameter) {
		// Only the first extra argument becomes the parameter, and with none the parameter is
		// null.
		return new CK_MECHANISM(type, parameter.length == 0 ? null : parameter[0]);
	}

	static CK_ATTRIBUTE get(CK_SESSION_HANDLE s, int h, int type) throws CKR_Exception {
		// A one-element template with no value, whose pValue C_GetAttributeValue fills in place.
		CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(type) };
		C_GetAttributeValue(s, h, t);
		return t[0];
	}

	static Object attr(CK_SESSION_HANDLE s, int h, int type) throws CKR_Exception {
		return get(s, h, type).pValue;
	}

	static byte[] value(CK_SESSION_HANDLE s, int h) throws CKR_Exception {
		return (byte[]) attr(s, h, CKA_VALUE);
	}

	static int secret(CK_SESSION_HANDLE s, int keyType, byte[] value) throws CKR_Exception {
		// CKA_TOKEN false makes a session object, so the key does not stay on the token after the
		// session.
		return C_CreateObject(s, t(CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, keyType, CKA_TOKEN, false, CKA_VALUE, value));
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		// Gives a repeatable pattern: bytes(3, 1) is 1, 32, 63, and the byte cast wraps larger
		// values modulo 256.
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + 31 * i);
		return b;
	}

	static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			// Grows the array once per part and copies the part into the new tail, so parts of 2
			// and 3 bytes give 5.
			out = Arrays.copyOf(out, out.length + p.length);
			System.arraycopy(p, 0, out, out.length - p.length, p.length);
		}
		return out;
	}

	static Cipher jdk(String transform, int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(transform);
		// The key algorithm is the transform's first segment, so "AES/KW/NoPadding" gives an AES
		// key and "DESede/CBC/NoPadding" a DESede key.
		SecretKeySpec k = new SecretKeySpec(key, transform.split("/")[0]);
		// A null IV initializes without parameters, as key wrap does with its default IV, and
		// otherwise the IV is passed as an IvParameterSpec.
		if (iv == null)
			c.init(mode, k);
		else
			c.init(mode, k, new IvParameterSpec(iv));
		return c;
	}

	/** {public, private}: RSA 1024 or EC P-256. */
	static int[] pair(CK_SESSION_HANDLE s, boolean rsa) throws CKR_Exception {
		// RSA gets a 1024-bit modulus and exponent 65537. The first template is for the public
		// key, and the second gives the private key a fresh label.
		return C_GenerateKeyPair(s, m(rsa ? CKM_RSA_PKCS_KEY_PAIR_GEN : CKM_EC_KEY_PAIR_GEN),
				rsa ? t(CKA_MODULUS_BITS, 1024, CKA_PUBLIC_EXPONENT, BigInteger.valueOf(65537)) : t(CKA_EC_PARAMS, P256), t(CKA_LABEL, label()));
	}

	/** The JDK key of a P-256 key object: X.509 prefix (up to the 04 of the point), then X||Y from CKA_EC_POINT (04 41 04 X Y). */
	static PublicKey ecPublic(CK_SESSION_HANDLE s, int h) throws Exception {
		byte[] x509 = HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d03010703420004");
		byte[] point = (byte[]) attr(s, h, CKA_EC_POINT);
		return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(x509, Arrays.copyOfRange(point, 3, 67))));
	}

	static boolean verifies(String algorithm, PublicKey key, byte[] signature) throws GeneralSecurityException {
		Signature v = Signature.getInstance(algorithm);
		v.initVerify(key);
		v.update(MSG);
		return v.verify(signature);
	}

	@Test
	void c1InitializeInfoFinalize() throws Exception {
		CK_INFO info = C_GetInfo();
		assertEquals("EKM stand-in", new String(info.manufacturerID));
		assertEquals("Soft token for tests", new String(info.libraryDescription));
		assertEquals(2, info.cryptokiVersion.major);
		// Finalizing and initializing again leaves the library ready for the later tests, which
		// rely on the single C_Initialize of initialize().
		C_Finalize();
		C_Initialize();
	}

	@Test
	void c2DiscoverSlotsTokensMechanisms() throws Exception {
		// Only slots with a token present are listed, and the two partitions are slots 0 and 1.
		assertArrayEquals(new int[] { 0, 1 }, C_GetSlotList(true));
		assertEquals("default", new String(C_GetSlotInfo(0).slotDescription));
		assertEquals("second", new String(C_GetSlotInfo(1).slotDescription));
		CK_TOKEN_INFO token = C_GetTokenInfo(1);
		assertEquals("second", new String(token.label));
		assertEquals(CKF_LOGIN_REQUIRED, token.flags & CKF_LOGIN_REQUIRED);
		int[] list = C_GetMechanismList(1);
		assertTrue(Arrays.stream(list).anyMatch(m -> m == CKM_AES_GCM) && Arrays.stream(list).anyMatch(m -> m == CKM_SHA256));
		assertEquals(0x100, C_GetMechanismInfo(0, CKM_AES_GCM).flags & 0x100); // CKF_ENCRYPT
		assertEquals(0x400, C_GetMechanismInfo(1, CKM_SHA256).flags & 0x400); // CKF_DIGEST
		// A mechanism missing from the list is refused with CKR_MECHANISM_INVALID.
		fails(CKR_MECHANISM_INVALID, () -> C_GetMechanismInfo(0, CKM_DES3_CMAC));
	}

	@Test
	void c3Sessions() throws Exception {
		// Counts sessions already open on slot 1, so the check below looks only at the difference.
		int foreign = C_GetTokenInfo(1).ulSessionCount;
		CK_SESSION_HANDLE a = open(0), b = open(1), c = C_OpenSession(1, CKF_SERIAL_SESSION);
		// The count rises by two, not three, because a is on slot 0 while b and c are on slot 1.
		assertEquals(foreign + 2, C_GetTokenInfo(1).ulSessionCount);
		assertEquals(0, C_GetSessionInfo(a).slotID);
		assertEquals(1, C_GetSessionInfo(b).slotID);
		assertEquals(CKS_RW_USER_FUNCTIONS, C_GetSessionInfo(b).state);
		assertEquals(CKS_RO_USER_FUNCTIONS, C_GetSessionInfo(c).state); // read-only, logged in through b
		assertEquals(CKF_SERIAL_SESSION, C_GetSessionInfo(c).flags);
		C_CloseSession(a);
		fails(CKR_SESSION_HANDLE_INVALID, () -> C_GetSessionInfo(a));
		// Closes b and c at once, and a was closed above, so every handle of this test is now
		// invalid.
		C_CloseAllSessions(1);
		fails(CKR_SESSION_HANDLE_INVALID, () -> C_GetSessionInfo(b));
		fails(CKR_SESSION_HANDLE_INVALID, () -> C_GetSessionInfo(c));
	}

	@Test
	void c4LoginLogout() throws Exception {
		CK_SESSION_HANDLE a = open(0), b = open(1);
		// Logging out through a ends the login on slot 0 only, and b on slot 1 stays logged in.
		C_Logout(a);
		try {
			assertEquals(2, C_GetSessionInfo(a).state); // CKS_RW_PUBLIC_SESSION
			assertEquals(CKS_RW_USER_FUNCTIONS, C_GetSessionInfo(b).state);
			fails(CKR_USER_NOT_LOGGED_IN, () -> secret(a, CKK_AES, bytes(16, 1)));
			// A second logout fails too, since no user is logged in any more.
			fails(CKR_USER_NOT_LOGGED_IN, () -> C_Logout(a));
		} finally {
			C_Login(a, CKU_USER, PIN); // the login state of a partition is shared by the whole JVM
		}
		assertEquals(CKS_RW_USER_FUNCTIONS, C_GetSessionInfo(a).state);
	}

	@Test
	void c5Objects() throws Exception {
		var s = open(0);
		String name = label();
		// A date attribute round-trips through a CK_DATE made of character arrays.
		CK_DATE date = new CK_DATE();
		date.year = "2024".toCharArray();
		date.month = "02".toCharArray();
		date.day = "29".toCharArray();
		int data = C_CreateObject(s, t(CKA_CLASS, CKO_DATA, CKA_LABEL, name, CKA_VALUE, bytes(40, 5), CKA_START_DATE, date));
		int key = secret(s, CKK_AES, bytes(16, 5));
		// The AES key gets the same label, so a search by label finds both objects.
		C_SetAttributeValue(s, key, t(CKA_LABEL, name));
		CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(CKA_CLASS), new CK_ATTRIBUTE(CKA_LABEL), new CK_ATTRIBUTE(CKA_VALUE), new CK_ATTRIBUTE(CKA_START_DATE) };
		C_GetAttributeValue(s, data, t);
		assertEquals(CKO_DATA, t[0].getIntValue());
		assertEquals(name, t[1].pValue);
		assertArrayEquals(bytes(40, 5), (byte[]) t[2].pValue);
		CK_DATE d = (CK_DATE) t[3].pValue;
		assertEquals("20240229", new String(d.year) + new String(d.month) + new String(d.day));
		assertEquals(name, attr(s, key, CKA_LABEL));
		C_FindObjectsInit(s, t(CKA_LABEL, name));
		// Asking for one handle and then up to ten returns one and then the single remaining one.
		// Their order is not fixed, so the two are compared as a set.
		int[] first = C_FindObjects(s, 1), rest = C_FindObjects(s, 10);
		assertEquals(1, rest.length);
		assertEquals(Set.of(data, key), Set.of(first[0], rest[0]));
		C_FindObjectsFinal(s);
		// After C_FindObjectsFinal the search is over and C_FindObjects fails.
		fails(CKR_OPERATION_NOT_INITIALIZED, () -> C_FindObjects(s, 10));
		// Once the data object is destroyed, only the key matches the label.
		C_DestroyObject(s, data);
		C_FindObjectsInit(s, t(CKA_LABEL, name));
		assertArrayEquals(new int[] { key }, C_FindObjects(s, 10));
		C_FindObjectsFinal(s);
	}

	@Test
	void c6GenerateKeysAndKeyPairs() throws Exception {
		var s = open(1);
		// CKA_VALUE_LEN counts bytes, so 16 gives a 128-bit AES key.
		int aes = C_GenerateKey(s, m(CKM_AES_KEY_GEN), new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_VALUE_LEN, 16) });
		assertEquals(16, get(s, aes, CKA_VALUE_LEN).getIntValue());
		assertEquals(CKK_AES, get(s, aes, CKA_KEY_TYPE).getIntValue());
		int[] rsa = pair(s, true), ec = pair(s, false);
		assertEquals(CKO_PUBLIC_KEY, get(s, rsa[0], CKA_CLASS).getIntValue());
		assertEquals(CKO_PRIVATE_KEY, get(s, rsa[1], CKA_CLASS).getIntValue());
		assertEquals(1024, ((BigInteger) attr(s, rsa[0], CKA_MODULUS)).bitLength());
		// Both halves of a pair carry the same public data: the modulus for RSA and the EC point
		// for EC.
		assertEquals(attr(s, rsa[0], CKA_MODULUS), attr(s, rsa[1], CKA_MODULUS));
		assertArrayEquals((byte[]) attr(s, ec[0], CKA_EC_POINT), (byte[]) attr(s, ec[1], CKA_EC_POINT));
		// 20 bytes is not an AES key length, so generation is refused with CKR_KEY_SIZE_RANGE.
		fails(CKR_KEY_SIZE_RANGE, () -> C_GenerateKey(s, m(CKM_AES_KEY_GEN), t(CKA_VALUE_LEN, 20)));
	}

	@Test
	void c7EncryptDecryptSinglePartAndMultiPart() throws Exception {
		var s = open(0);
		byte[] aesKey = bytes(32, 7), desKey = bytes(24, 9), iv = bytes(16, 3), iv8 = bytes(8, 4), msg = bytes(50, 11);
		int aes = secret(s, CKK_AES, aesKey), des = secret(s, CKK_DES3, desKey);
		// AES-CBC-PAD: single-part (byte[] overloads), JDK decrypts; multi-part decrypt
		C_EncryptInit(s, m(CKM_AES_CBC_PAD, iv), aes);
		byte[] ct = C_Encrypt(s, msg);
		assertArrayEquals(msg, jdk("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, aesKey, iv).doFinal(ct));
		C_DecryptInit(s, m(CKM_AES_CBC_PAD, iv), aes);
		// The split at byte 20 falls inside a block, so the token must carry partial input between
		// updates, and the parts plus the final output must equal msg.
		byte[] head = C_DecryptUpdate(s, Arrays.copyOf(ct, 20));
		byte[] tail = C_DecryptUpdate(s, Arrays.copyOfRange(ct, 20, ct.length));
		assertArrayEquals(msg, concat(head, tail, C_DecryptFinal(s)));
		// DES3-CBC: multi-part at offsets (offset overloads), JDK decrypts; single-part decrypt
		byte[] in = concat(new byte[3], msg), out = new byte[5 + 48], plain = new byte[2 + 48];
		C_EncryptInit(s, m(CKM_DES3_CBC, iv8), des);
		// in holds 3 zero bytes before msg, so offset 3 is where msg begins. 20 plus 28 bytes is
		// the 48-byte prefix of msg, six DES blocks, and the output is written from offset 5 of
		// out.
		int n = C_EncryptUpdate(s, in, 3, 20, out, 5);
		n += C_EncryptUpdate(s, in, 23, 28, out, 5 + n);
		// The two update counts plus the final count add up to 48, however the token splits the
		// output between the calls.
		assertEquals(48, n + C_EncryptFinal(s, out, 5 + n));
		assertArrayEquals(Arrays.copyOf(msg, 48), jdk("DESede/CBC/NoPadding", Cipher.DECRYPT_MODE, desKey, iv8).doFinal(out, 5, 48));
		C_DecryptInit(s, m(CKM_DES3_CBC, iv8), des);
		fails(CKR_BUFFER_TOO_SMALL, () -> C_Decrypt(s, out, 5, 48, plain, 10)); // the operation stays active
		// plain has 50 bytes, so offset 10 leaves 40, fewer than 48, while offset 2 leaves exactly
		// 48 and the same operation succeeds.
		assertEquals(48, C_Decrypt(s, out, 5, 48, plain, 2));
		assertArrayEquals(Arrays.copyOf(msg, 48), Arrays.copyOfRange(plain, 2, 50));
		// unpadded CBC of a length that is not a whole number of blocks
		C_EncryptInit(s, m(CKM_AES_CBC, iv), aes);
		// msg is 50 bytes, not a multiple of 16, so unpadded AES-CBC refuses it.
		fails(CKR_DATA_LEN_RANGE, () -> C_Encrypt(s, msg));
	}

	@Test
	void c8DigestSinglePartMultiPartAndKey() throws Exception {
		var s = open(0);
		C_DigestInit(s, m(CKM_SHA256));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MSG), C_Digest(s, MSG));
		byte[] keyValue = bytes(32, 21);
		int key = secret(s, CKK_GENERIC_SECRET, keyValue);
		C_DigestInit(s, m(CKM_SHA512));
		C_DigestUpdate(s, MSG, 4, 10);
		// C_DigestKey feeds the key's value into the digest between the updates, so the expected
		// hash covers bytes 4 to 13 of MSG, then the key value, then all of MSG.
		C_DigestKey(s, key);
		C_DigestUpdate(s, MSG);
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(concat(Arrays.copyOfRange(MSG, 4, 14), keyValue, MSG)),
				C_DigestFinal(s));
		// An encryption mechanism is no digest, so it is refused at init.
		fails(CKR_MECHANISM_INVALID, () -> C_DigestInit(s, m(CKM_AES_ECB)));
	}

	@Test
	void c9SignVerifySinglePartAndMultiPart() throws Exception {
		var s = open(1);
		int[] rsa = pair(s, true), ec = pair(s, false);
		// RSA single-part, verified by the JDK and by the token
		C_SignInit(s, m(CKM_SHA256_RSA_PKCS), rsa[1]);
		byte[] sig = C_Sign(s, MSG);
		// The JDK's public key is rebuilt from the token's modulus and public exponent.
		assertTrue(verifies("SHA256withRSA", KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec((BigInteger) attr(s, rsa[0], CKA_MODULUS), (BigInteger) attr(s, rsa[0], CKA_PUBLIC_EXPONENT))), sig));
		C_VerifyInit(s, m(CKM_SHA256_RSA_PKCS), rsa[0]);
		C_Verify(s, MSG, sig);
		// ECDSA multi-part: raw r||s (P1363)
		C_SignInit(s, m(CKM_ECDSA_SHA256), ec[1]);
		// Signing splits the message at byte 9 and verifying at byte 20, so the two sides pass
		// different chunks of the same message.
		C_SignUpdate(s, MSG, 0, 9);
		C_SignUpdate(s, Arrays.copyOfRange(MSG, 9, MSG.length));
		byte[] esig = C_SignFinal(s);
		assertTrue(verifies("SHA256withECDSAinP1363Format", ecPublic(s, ec[0]), esig));
		C_VerifyInit(s, m(CKM_ECDSA_SHA256), ec[0]);
		C_VerifyUpdate(s, MSG, 0, 20);
		C_VerifyUpdate(s, Arrays.copyOfRange(MSG, 20, MSG.length));
		C_VerifyFinal(s, esig);
		fails(CKR_KEY_TYPE_INCONSISTENT, () -> C_SignInit(s, m(CKM_SHA256_RSA_PKCS), rsa[0])); // the public key
		// AES CMAC takes no parameter, its general form the tag length (RFC 4493, example 2)
		HexFormat hex = HexFormat.of();
		int aes = secret(s, CKK_AES, hex.parseHex("2b3f4c92420bce57e3989dce43c2c7c5"));
		byte[] block = hex.parseHex("6bc1bee22e409f96e93d7e117393172a"), tag = hex.parseHex("070a16b46b4d4144f79bdd9dd04a287c");
		C_SignInit(s, m(CKM_AES_CMAC), aes);
		assertArrayEquals(tag, C_Sign(s, block));
		C_SignInit(s, m(0x108B, 8), aes); // CKM_AES_CMAC_GENERAL
		// The parameter 8 yields the first 8 bytes of the full tag.
		assertArrayEquals(Arrays.copyOf(tag, 8), C_Sign(s, block));
	}

	@Test
	void c10WrapUnwrapKeys() throws Exception {
		var s = open(0);
		byte[] kek = bytes(16, 13), aesValue = bytes(32, 17), hmacValue = bytes(20, 19);
		int wrapping = secret(s, CKK_AES, kek), aes = secret(s, CKK_AES, aesValue), hmac = secret(s, CKK_GENERIC_SECRET, hmacValue);
		// With no parameter the token uses the default IV, which the JDK's KW cipher also assumes
		// when given no IV.
		byte[] wrapped = C_WrapKey(s, m(CKM_AES_KEY_WRAP), wrapping, aes);
		assertArrayEquals(aesValue, jdk("AES/KW/NoPadding", Cipher.DECRYPT_MODE, kek, null).doFinal(wrapped));
		byte[] iv = bytes(8, 5); // an IV of the caller's
		assertArrayEquals(aesValue, jdk("AES/KW/NoPadding", Cipher.DECRYPT_MODE, kek, iv).doFinal(C_WrapKey(s, m(CKM_AES_KEY_WRAP, iv), wrapping, aes)));
		// The 20-byte HMAC key is not a multiple of 8, and the padded variant handles that length.
		byte[] padded = C_WrapKey(s, m(CKM_AES_KEY_WRAP_PAD), wrapping, hmac);
		assertArrayEquals(hmacValue, jdk("AES/KWP/NoPadding", Cipher.DECRYPT_MODE, kek, null).doFinal(padded));
		CK_ATTRIBUTE[] t = t(CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, CKK_AES);
		// The template sets class and key type, and the unwrapped value must equal the original
		// AES key.
		int unwrapped = C_UnwrapKey(s, m(CKM_AES_KEY_WRAP), wrapping, wrapped, t);
		assertArrayEquals(aesValue, value(s, unwrapped));
		// With only CKA_CLASS in the template, the HMAC key still unwraps to its original 20
		// bytes.
		int generic = C_UnwrapKey(s, m(CKM_AES_KEY_WRAP_PAD), wrapping, padded, t(CKA_CLASS, CKO_SECRET_KEY));
		assertArrayEquals(hmacValue, value(s, generic));
		// One flipped bit in the wrapped bytes makes the unwrap fail with CKR_WRAPPED_KEY_INVALID.
		wrapped[5] ^= 1;
		fails(CKR_WRAPPED_KEY_INVALID, () -> C_UnwrapKey(s, m(CKM_AES_KEY_WRAP), wrapping, wrapped, t));
	}

	@Test
	void c11DeriveKeys() throws Exception {
		var s = open(1);
		// ECDH of the token's key with a JDK peer, which agrees from the other side
		int[] ec = pair(s, false);
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair peer = g.generateKeyPair();
		byte[] x509 = peer.getPublic().getEncoded();
		CK_ECDH1_DERIVE_PARAMS p = new CK_ECDH1_DERIVE_PARAMS();
		p.kdf = CKD_NULL;
		// The peer's uncompressed point is the last 65 bytes of its X.509 encoding, and the
		// leading 4, 65 put it in the same form CKA_EC_POINT uses.
		p.pPublicData = concat(new byte[] { 4, 65 }, Arrays.copyOfRange(x509, x509.length - 65, x509.length));
		// With CKD_NULL the derived value is the raw shared secret, 32 bytes for this curve.
		CK_ATTRIBUTE[] t = t(CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, CKK_GENERIC_SECRET, CKA_VALUE_LEN, 32);
		int shared = C_DeriveKey(s, m(CKM_ECDH1_DERIVE, p), ec[1], t);
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(peer.getPrivate());
		ka.doPhase(ecPublic(s, ec[0]), true);
		// The JDK, holding the peer's private key and the token's public key, must reach the same
		// secret.
		assertArrayEquals(ka.generateSecret(), value(s, shared));
		// concatenation, both orders
		byte[] base = bytes(16, 23), data = bytes(8, 29);
		int b = secret(s, CKK_GENERIC_SECRET, base);
		CK_KEY_DERIVATION_STRING_DATA d = new CK_KEY_DERIVATION_STRING_DATA(data);
		int bd = C_DeriveKey(s, m(CKM_CONCATENATE_BASE_AND_DATA, d), b, t(CKA_CLASS, CKO_SECRET_KEY));
		int db = C_DeriveKey(s, m(CKM_CONCATENATE_DATA_AND_BASE, d), b, t(CKA_CLASS, CKO_SECRET_KEY));
		assertArrayEquals(concat(base, data), value(s, bd));
		assertArrayEquals(concat(data, base), value(s, db));
		fails(CKR_KEY_TYPE_INCONSISTENT, () -> C_DeriveKey(s, m(CKM_ECDH1_DERIVE, p), ec[0], t)); // the public key
		// the vendor derivations: each parameter class reaches the token and a key comes back
		DYCK_PRF_PARAMS prf = new DYCK_PRF_PARAMS();
		prf.pTweak = data;
		prf.ulSecretLen = 32;
		int prfKey = C_GenerateKey(s, m(DYCKM_PRF_KEY_GEN), t(CKA_TOKEN, false));
		byte[] purpose0 = value(s, C_DeriveKey(s, m(DYCKM_PRF, prf), prfKey, t));
		// The unset purpose and purpose 1, with the same tweak, must give different 32-byte
		// secrets.
		prf.ulPurpose = 1;
		assertEquals(32, purpose0.length);
		assertFalse(Arrays.equals(purpose0, value(s, C_DeriveKey(s, m(DYCKM_PRF, prf), prfKey, t))));
		DYCK_NIST_KDF_CMAC_CTR_PARAMS kdf = new DYCK_NIST_KDF_CMAC_CTR_PARAMS();
		kdf.pLabel = MSG;
		kdf.pContext = data;
		kdf.ulSecretLen = 40;
		int kdk = secret(s, CKK_AES, base);
		// ulSecretLen sets the derived length, here 40 bytes.
		assertEquals(40, value(s, C_DeriveKey(s, m(DYCKM_NIST_KDF_CMAC_CTR, kdf), kdk, t(CKA_CLASS, CKO_SECRET_KEY))).length);
		int master = C_CreateObject(s, t(CKA_CLASS, CKO_PRIVATE_KEY, CKA_KEY_TYPE, CKK_EC, CKA_TOKEN, false, CKA_EC_PARAMS, SECP256K1,
				CKA_VALUE, bytes(32, 3), DYCKA_ECDSA_BIP_CPAR, bytes(32, 5)));
		int child = C_DeriveKey(s, m(DYCKM_DERIVE_ECDSA_BIP, new DYCK_DERIVE_ECDSA_BIP_PARAMS(true, 7)), master, t(CKA_TOKEN, false));
		// With true and 7 the child number reads 0x80000007, which is 7 with the top bit set.
		assertEquals(0x80000007, get(s, child, DYCKA_ECDSA_BIP_CHILD_NUMBER).getIntValue());
	}

	@Test
	void c12Random() throws Exception {
		var s = open(0);
		C_SeedRandom(s, bytes(32, 31));
		byte[] a = C_GenerateRandom(s, 32), buf = new byte[20];
		// Two draws after seeding must still differ.
		assertFalse(Arrays.equals(a, C_GenerateRandom(s, 32)));
		// Fills 12 bytes from offset 4, so bytes 0 to 3 and 16 to 19 stay zero, which the next two
		// assertions check from both sides.
		C_GenerateRandom(s, buf, 4, 12);
		assertArrayEquals(new byte[8], concat(Arrays.copyOf(buf, 4), Arrays.copyOfRange(buf, 16, 20)));
		assertFalse(Arrays.equals(new byte[12], Arrays.copyOfRange(buf, 4, 16)));
	}

	// ---------------------------------------------------------------------------------------
	// Error paths the jobs rest on

	@Test
	void errorWrongPin() throws Exception {
		var s = open(1);
		CKR_Exception e = assertThrows(CKR_Exception.class, () -> C_Login(s, CKU_USER, "0000".toCharArray()));
		assertEquals(CKR_PIN_INCORRECT, e.errorCode);
		// The exception carries the name of the failing function as well as the code.
		assertEquals("C_Login", e.functionName);
	}

	@Test
	void errorBadSignature() throws Exception {
		var s = open(0);
		int key = secret(s, CKK_GENERIC_SECRET, bytes(32, 37));
		C_SignInit(s, m(CKM_SHA256_HMAC), key);
		byte[] mac = C_Sign(s, MSG);
		// One flipped bit in the MAC makes C_Verify fail with CKR_SIGNATURE_INVALID.
		mac[0] ^= 1;
		C_VerifyInit(s, m(CKM_SHA256_HMAC), key);
		fails(CKR_SIGNATURE_INVALID, () -> C_Verify(s, MSG, mac));
	}

	@Test
	void errorMechanismParameterOfWrongType() throws Exception {
		var s = open(0);
		int key = secret(s, CKK_AES, bytes(16, 47));
		// CBC given GCM parameters and ECB given an IV both pass the wrong parameter type for
		// their mechanism.
		for (CK_MECHANISM m : new CK_MECHANISM[] { m(CKM_AES_CBC, new CK_GCM_PARAMS()), m(CKM_AES_ECB, bytes(16, 1)) }) {
			CKR_Exception e = assertThrows(CKR_Exception.class, () -> C_EncryptInit(s, m, key));
			assertEquals(CKR_MECHANISM_PARAM_INVALID, e.errorCode);
			assertNull(e.functionName); // refused before the native call
		}
		C_EncryptInit(s, m(CKM_AES_ECB), key); // and no operation was left active
	}

	@Test
	void errorAttributeValueOfWrongType() throws Exception {
		var s = open(0);
		// Each template holds one value of the wrong Java type or range: an int label, a string
		// flag, a long beyond int range, a byte array for a date and a string for a byte value.
		for (CK_ATTRIBUTE[] t : new CK_ATTRIBUTE[][] { t(CKA_LABEL, 5), t(CKA_TOKEN, "yes"), t(CKA_VALUE_LEN, 1L << 40),
				t(CKA_START_DATE, new byte[6]), t(CKA_VALUE, "text") }) {
			CKR_Exception e = assertThrows(CKR_Exception.class, () -> C_CreateObject(s, t));
			assertEquals(CKR_ATTRIBUTE_VALUE_INVALID, e.errorCode);
			assertNull(e.functionName);
		}
	}
}
