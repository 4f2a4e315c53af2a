package com.evderex.cryptoki;

import static com.evderex.cryptoki.CK.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C11 with the vendor derivations (PRF, NIST KDF, BIP32), on the stand-in run with partitions "default,second" and PIN 1234. */
class VendorDeriveTest {
	static final byte[] SECP256K1 = { 6, 5, 0x2B, (byte) 0x81, 4, 0, 0x0A };
	static final byte[] P256 = { 6, 8, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 3, 1, 7 };
	CK_SESSION_HANDLE s;

	@BeforeEach
	void open() throws CKR_Exception {
		Library.C_Initialize();
		s = Library.C_OpenSession(1, CKF_SERIAL_SESSION | CKF_RW_SESSION);
		Library.C_Login(s, CKU_USER, "1234".toCharArray());
	}

	@AfterEach
	void close() throws CKR_Exception {
		Library.C_CloseSession(s);
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + 31 * i);
		return b;
	}

	static CK_ATTRIBUTE[] secret(int keyType, int len) throws CKR_Exception {
		return new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType),
				new CK_ATTRIBUTE(CKA_TOKEN, false), new CK_ATTRIBUTE(CKA_SENSITIVE, false), new CK_ATTRIBUTE(CKA_VALUE_LEN, len) };
	}

	byte[] value(int h) throws CKR_Exception {
		CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(CKA_VALUE) };
		Library.C_GetAttributeValue(s, h, t);
		return (byte[]) t[0].pValue;
	}

	int number(int h, int type) throws CKR_Exception {
		CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(type) };
		Library.C_GetAttributeValue(s, h, t);
		return t[0].getIntValue();
	}

	int prf(int key, int purpose, byte[] tweak) throws CKR_Exception {
		DYCK_PRF_PARAMS p = new DYCK_PRF_PARAMS();
		p.ulPurpose = purpose;
		p.pTweak = tweak;
		p.ulSecretLen = 32;
		return Library.C_DeriveKey(s, new CK_MECHANISM(DYCKM_PRF, p), key, secret(CKK_AES, 32));
	}

	@Test
	void c11DerivePrf() throws Exception {
		int key = Library.C_GenerateKey(s, new CK_MECHANISM(DYCKM_PRF_KEY_GEN), new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_TOKEN, false) });
		byte[] tweak = bytes(16, 1), out = value(prf(key, 0, tweak));
		assertEquals(32, out.length);
		assertArrayEquals(out, value(prf(key, 0, tweak)));
		assertFalse(Arrays.equals(out, value(prf(key, 1, tweak))));
		assertFalse(Arrays.equals(out, value(prf(key, 0, bytes(5, 1)))));
		// the derived AES key is the PRF output: the JDK decrypts what it encrypts
		Library.C_EncryptInit(s, new CK_MECHANISM(CKM_AES_ECB), prf(key, 0, tweak));
		Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(out, "AES"));
		assertArrayEquals(bytes(32, 2), jdk.doFinal(Library.C_Encrypt(s, bytes(32, 2))));
		int aes = Library.C_CreateObject(s, secret(CKK_AES, 32));
		CKR_Exception e = assertThrows(CKR_Exception.class, () -> prf(aes, 0, tweak));
		assertEquals(CKR_KEY_TYPE_INCONSISTENT, e.errorCode);
	}

	@Test
	void c11DeriveNistKdf() throws Exception {
		for (int[] sizes : new int[][] { { 16, 16 }, { 32, 40 } }) {
			byte[] kdk = bytes(sizes[0], 3), label = "label".getBytes(), context = bytes(9, sizes[1]);
			int len = sizes[1], base = Library.C_CreateObject(s, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
					new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_AES), new CK_ATTRIBUTE(CKA_TOKEN, false), new CK_ATTRIBUTE(CKA_VALUE, kdk) });
			DYCK_NIST_KDF_CMAC_CTR_PARAMS p = new DYCK_NIST_KDF_CMAC_CTR_PARAMS();
			p.pLabel = label;
			p.pContext = context;
			p.ulSecretLen = len;
			byte[] out = value(Library.C_DeriveKey(s, new CK_MECHANISM(DYCKM_NIST_KDF_CMAC_CTR, p), base, secret(CKK_GENERIC_SECRET, len)));
			// SP 800-108 counter mode by BouncyCastle: K(i) = CMAC(key, [i]32 || label || 0x00 || context || [L]32)
			KDFCounterBytesGenerator g = new KDFCounterBytesGenerator(new CMac(AESEngine.newInstance()));
			g.init(new KDFCounterParameters(kdk, null, concat(label, new byte[1], context, ByteBuffer.allocate(4).putInt(8 * len).array()), 32));
			byte[] expected = new byte[len];
			g.generateBytes(expected, 0, len);
			assertArrayEquals(expected, out);
			CKR_Exception e = assertThrows(CKR_Exception.class, () -> Library.C_DeriveKey(s,
					new CK_MECHANISM(DYCKM_NIST_KDF_CMAC_CTR, new DYCK_PRF_PARAMS()), base, secret(CKK_GENERIC_SECRET, len)));
			assertEquals(CKR_MECHANISM_PARAM_INVALID, e.errorCode);
			assertNull(e.functionName); // refused before the call
		}
	}

	@Test
	void c11DeriveBip32() throws Exception {
		// BIP32 test vector 1: the master key from its seed, then m/0H and m/0H/1 as published
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec("Bitcoin seed".getBytes(), "HmacSHA512"));
		byte[] i = mac.doFinal(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
		int master = Library.C_CreateObject(s, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC),
				new CK_ATTRIBUTE(CKA_TOKEN, false), new CK_ATTRIBUTE(CKA_EC_PARAMS, SECP256K1), new CK_ATTRIBUTE(CKA_VALUE, Arrays.copyOf(i, 32)),
				new CK_ATTRIBUTE(DYCKA_ECDSA_BIP_CPAR, Arrays.copyOfRange(i, 32, 64)) });
		CK_ATTRIBUTE[] t = { new CK_ATTRIBUTE(CKA_TOKEN, false), new CK_ATTRIBUTE(CKA_SENSITIVE, false) };
		int hardened = Library.C_DeriveKey(s, new CK_MECHANISM(DYCKM_DERIVE_ECDSA_BIP, new DYCK_DERIVE_ECDSA_BIP_PARAMS(true, 0)), master, t);
		int child = Library.C_DeriveKey(s, new CK_MECHANISM(DYCKM_DERIVE_ECDSA_BIP, new DYCK_DERIVE_ECDSA_BIP_PARAMS(false, 1)), hardened, t);
		assertEquals("edb2e14f9ee77d26dd93b4ecede8d16ed408ce149b6cd80b0715a2d911a0afea", hex(value(hardened)));
		assertEquals("3c6cb8d0f6a264c91ea8b5030fadaa8e538b020f0a387421a12de9319dc93368", hex(value(child)));
		assertEquals(0x80000000, number(hardened, DYCKA_ECDSA_BIP_CHILD_NUMBER));
		assertEquals(2, number(child, DYCKA_ECDSA_BIP_LEVEL));
		int[] p256 = Library.C_GenerateKeyPair(s, new CK_MECHANISM(CKM_EC_KEY_PAIR_GEN), new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_EC_PARAMS, P256) },
				new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_TOKEN, false) });
		CKR_Exception e = assertThrows(CKR_Exception.class,
				() -> Library.C_DeriveKey(s, new CK_MECHANISM(DYCKM_DERIVE_ECDSA_BIP, new DYCK_DERIVE_ECDSA_BIP_PARAMS(false, 1)), p256[1], t));
		assertEquals(CKR_KEY_TYPE_INCONSISTENT, e.errorCode);
	}

	static String hex(byte[] b) {
		return String.format("%0" + 2 * b.length + "x", new BigInteger(1, b));
	}

	static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			int n = out.length;
			out = Arrays.copyOf(out, n + p.length);
			System.arraycopy(p, 0, out, n, p.length);
		}
		return out;
	}
}
