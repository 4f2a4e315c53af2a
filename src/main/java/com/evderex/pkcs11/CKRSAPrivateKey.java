package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

/**
 * PKCS#11 RSA Private Key.
 * 
 */
public final class CKRSAPrivateKey extends CKPrivateKey {

	// parameters cached from read()
	int bitSize = 0;
	/**
	 * A null N or E, like a zero bitSize, means the value is not cached yet. The getters then call
	 * read() before returning it.
	 */
	BigInteger N = null; // modulus
	BigInteger E = null; // public exponent
	// cached keys
	CKRSAPublicKey pubKey = null;

	/**
	 * @internal
	 */
	CKRSAPrivateKey() {
		this.keyType = CK.CKK_RSA;
	}

	/**
	 * @internal
	 */
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		addReadTemplate(template, CK.CKA_PUBLIC_EXPONENT);
		addReadTemplate(template, CK.CKA_MODULUS);
	}

	/**
	 * @internal
	 */
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		byte[] modulus = template.get(CK.CKA_MODULUS).getValue();
		// The bit size comes from the modulus byte length. For example, a 256-byte modulus gives
		// 2048. A modulus whose top byte is only partly used still counts as full bytes.
		this.bitSize = modulus.length * 8;
		// Signum 1 reads the bytes as an unsigned big-endian number, so a set top bit never yields
		// a negative exponent or modulus.
		this.E = new BigInteger(1, template.get(CK.CKA_PUBLIC_EXPONENT).getValue());
		this.N = new BigInteger(1, modulus);
	}

	/**
	 * @return The public exponent of the key
	 * @exception CKException Authorization required
	 */
	public BigInteger getE() throws CKException {
		if (E == null)
			read();
		return E;
	}

	/**
	 * @return The modulus of the key
	 * @exception CKException
	 */
	public BigInteger getN() throws CKException {
		if (N == null)
			read();
		return N;
	}

	/**
	 * @return The bit size of the key
	 * @exception CKException
	 */
	public int getBitSize() throws CKException {
		// Zero is the "not loaded" marker, so a key read from the token reports its size only
		// after the first read().
		if (bitSize == 0)
			read();
		return bitSize;
	}

	/**
	 * @return The public key associated with this private key
	 * @exception CKException
	 */
	public CKRSAPublicKey getPublicKey() throws CKException {
		// The public half is built once from N and E and then reused. With a null policy,
		// CKRSAPublicKey.create applies the public default, so this copy is a session object
		// rather than a token object.
		if (pubKey == null)
			pubKey = CKRSAPublicKey.create(slot, null, null, getN(), getE());
		return pubKey;
	}

	/**
	 * This method returns a template to be used for unwrap operations.
	 * 
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            For the private part. Set to <b>null</b> for default values.
	 * @return A template to be used for unwrap operations.
	 */
	public static CK_ATTRIBUTE[] getUnwrapTemplate(String name, Policy policy) {
		// A null policy falls back to the Policy defaults, the same as in generate and create.
		if (policy == null)
			policy = new Policy();
		return new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_RSA), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, policy.cka_sensitive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, policy.cka_decrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, policy.cka_unwrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
	}

	/**
	 * Generate a new RSA key pair in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To generate the key pair.
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            Cryptographic properties of the key. Set to <b>null</b> for
	 *            default values.
	 * @param bitsSize
	 *            The size of the modulus.
	 * @return The private part of the key pair in a Java object.
	 * @exception CKException
	 *                Invalid parameter. Name is already in use OR invalid key
	 *                size.
	 */
	public static CKRSAPrivateKey generate(Slot slot, String name, Policy policy, int bitsSize) throws CKException {
		// We start with the most restrict policy
		if (policy == null)
			policy = new Policy();
		// Make an instance
		CKRSAPrivateKey key = new CKRSAPrivateKey();
		// Prepare templates
		CK_ATTRIBUTE[] tPrv = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_RSA), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, policy.cka_sensitive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, policy.cka_decrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, policy.cka_unwrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
		// The public half is always a session object, whatever policy.cka_token says. Only type
		// and modulus size are set, so the token supplies the remaining public attributes.
		CK_ATTRIBUTE[] tPub = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, false), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_RSA), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_MODULUS_BITS, bitsSize) // CK_ULONG
		};
		// Generate key
		key.generateKeyPair(slot, CK.CKM_RSA_PKCS_KEY_PAIR_GEN, tPub, tPrv);
		// Initialized cached values
		key.bitSize = bitsSize;
		// Only bitSize, policy and name are cached here. N and E stay null, so the first getN() or
		// getE() still reads from the token.
		key.policy = policy;
		key.name = name;
		return key;
	}

	/**
	 * Allows to create a private key specifying arbitrary values for the key
	 * components. The caller must supply the key components (N, E, D, P,
	 * Q, DP, DQ, QINV).
	 * 
	 * @param slot
	 *            To create the key in.
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            Cryptographic properties of the key. Set to <b>null</b> for
	 *            default values.
	 * @param N
	 *            Public modulus
	 * @param E
	 *            Public exponent
	 * @param D
	 *            Private exponent
	 * @param P
	 *            Prime p
	 * @param Q
	 *            Prime q
	 * @param DP
	 *            Private exponent modulo p-1
	 * @param DQ
	 *            Private exponent modulo q-1
	 * @param QINV
	 *            CRT coefficient
	 * @return An instance of the new created key.
	 * @exception CKException
	 *                Invalid parameter. Name is already in use OR invalid key components.
	 */
	public static CKRSAPrivateKey create(Slot slot, String name, Policy policy, BigInteger N, BigInteger E, BigInteger D, BigInteger P, BigInteger Q, BigInteger DP,
			BigInteger DQ, BigInteger QINV) throws CKException {
		// We start with the most restrict policy
		if (policy == null)
			policy = new Policy();
		// Make an instance
		CKRSAPrivateKey key = new CKRSAPrivateKey();
		// Prepare template
		byte[] NBuf = Utils.bigInt2Bytes(N, 0);
		// The modulus is encoded with no minimum length and its byte count sets the other widths.
		// D is padded to the modulus length and the five CRT values to half of it. For example, a
		// 256-byte modulus gives 128-byte P, Q, DP, DQ and QINV. E uses toByteArray, which adds a
		// leading zero byte when its top bit is set.
		int keySize = NBuf.length;
		CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_RSA), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, policy.cka_sensitive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, policy.cka_decrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, policy.cka_unwrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_MODULUS, NBuf), // byte[]
				new CK_ATTRIBUTE(CK.CKA_PUBLIC_EXPONENT, E.toByteArray()), // byte[]
				new CK_ATTRIBUTE(CK.CKA_PRIVATE_EXPONENT, Utils.bigInt2Bytes(D, keySize)), // byte[]
				new CK_ATTRIBUTE(CK.CKA_PRIME_1, Utils.bigInt2Bytes(P, keySize / 2)), // byte[]
				new CK_ATTRIBUTE(CK.CKA_PRIME_2, Utils.bigInt2Bytes(Q, keySize / 2)), // byte[]
				new CK_ATTRIBUTE(CK.CKA_EXPONENT_1, Utils.bigInt2Bytes(DP, keySize / 2)), // byte[]
				new CK_ATTRIBUTE(CK.CKA_EXPONENT_2, Utils.bigInt2Bytes(DQ, keySize / 2)), // byte[]
				new CK_ATTRIBUTE(CK.CKA_COEFFICIENT, Utils.bigInt2Bytes(QINV, keySize / 2)), // byte[]
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
		// Create key
		key.create(slot, t);
		// Initialize cache
		key.bitSize = keySize * 8;
		// The bit size uses the modulus byte length, the same rule as saveReadTemplate. The caches
		// are filled only after create returns without throwing.
		key.policy = policy;
		key.name = name;
		// Initialize remaining cache
		key.E = E;
		// Caching the inputs lets getN(), getE() and getPublicKey() work without another read from
		// the token.
		key.N = N;
		return key;
	}

	/**
	 * @param slot
	 *            Of the PKCS#11
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @return <b>null</b> if it does not exist.
	 */
	public static CKRSAPrivateKey find(Slot slot, String name) {
		return (CKRSAPrivateKey) find(slot, CK.CKO_PRIVATE_KEY, CK.CKK_RSA, name);
	}

	/**
	 * @param slot
	 *            Of the PKCS#11
	 * @param uid
	 *            Identifier of the RSA private key in the PKCS#11 Slot.
	 * @return <b>null</b> if it does not exist.
	 */
	public static CKRSAPrivateKey find(Slot slot, long uid) {
		return find(slot, CKRSAPrivateKey.class, uid);
	}

	/**
	 * @param slot
	 *            To list keys
	 * @return An array containing the RSA private keys with an application
	 *         defined name on the PKCS#11 Slot.
	 */
	public static ArrayList<CKRSAPrivateKey> list(Slot slot) {
		return list(slot, CKRSAPrivateKey.class, CK.CKO_PRIVATE_KEY, CK.CKK_RSA);
	}

	/**
	 * @param mechanism
	 *            To be used in the sign operation
	 * @param in
	 *            Data to be signed
	 * @return Signature
	 * @exception CKException
	 *                Data cannot be signed with this mechanism
	 */
	public byte[] sign(int mechanism, byte[] in) throws CKException {
		return sign(new CK_MECHANISM(mechanism), in);
	}

	public byte[] sign(CK_MECHANISM mechanism, byte[] in) throws CKException {
		// An RSA signature is as long as the modulus, so the output buffer is the modulus size in
		// bytes. For example, a 2048-bit key gives 256 bytes.
		return sign(mechanism, in, getBitSize() / 8);
	}

	/**
	 * @param mechanism
	 *            To be used in the decryption operation
	 * @param in
	 *            Data to be decrypted.
	 * @return Decrypted data
	 * 
	 * @exception CKException
	 *                Invalid data
	 */
	public byte[] decrypt(int mechanism, byte[] in) throws CKException {
		// The decrypted output can never exceed the modulus length, so that length sizes the
		// buffer.
		return decrypt(new CK_MECHANISM(mechanism), in, getBitSize() / 8);
	}

	public byte[] decrypt(CK_MECHANISM mechanism, byte[] in) throws CKException {
		return decrypt(mechanism, in, getBitSize() / 8);
	}
}
