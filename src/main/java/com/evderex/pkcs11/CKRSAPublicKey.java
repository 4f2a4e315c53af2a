package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

/**
 * PKCS#11 RSA Public Key.
 * 
 */
public final class CKRSAPublicKey extends CKPublicKey {

	/**
	 * @internal
	 */
	CKRSAPublicKey() {
		// The object class comes from CKPublicKey's constructor. Only the key type is fixed here.
		keyType = CK.CKK_RSA;
	}

	// Cache
	int bitsSize = 0;
	/**
	 * A null N or E, or a zero bitsSize, means "not read yet" and makes the getters call read().
	 */
	BigInteger N = null;
	BigInteger E = null;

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
		// It saves the policy
		super.saveReadTemplate(template);
		// Cache
		byte[] NBuf = template.get(CK.CKA_MODULUS).getValue();
		// The bytes are read as unsigned big-endian, so a modulus or exponent with its top bit set
		// stays positive.
		this.E = new BigInteger(1, template.get(CK.CKA_PUBLIC_EXPONENT).getValue());
		this.N = new BigInteger(1, NBuf);
		// The size is derived from the modulus byte count. For example, 128 bytes gives 1024 bits.
		this.bitsSize = NBuf.length * 8;
	}

	/**
	 * @return The public exponent
	 * @exception CKException
	 *                Object is not accessible
	 */
	public BigInteger getE() throws CKException {
		if (E == null) {
			read();
		}
		return E;
	}

	/**
	 * @return The modulus of the key
	 * @exception CKException
	 *                Object is not accessible
	 */
	public BigInteger getN() throws CKException {
		if (N == null) {
			read();
		}
		return N;
	}

	/**
	 * Create a new object into the PKCS#11 containing the public part of an RSA key
	 * pair
	 * 
	 * @param slot
	 *            For the new key
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            Cryptographic properties of the key. Set to <b>null</b> for
	 *            default values.
	 * @param N
	 *            Modulus of the public key.
	 * @param E
	 *            Public exponent of the key.
	 * @return The CKRSAPublicKey object associated to the new key.
	 */
	public static CKRSAPublicKey create(Slot slot, String name, Policy policy, BigInteger N, BigInteger E) throws CKException {
		// Prepare template
		byte[] NBuf = Utils.bigInt2Bytes(N, 0); // minSize = 0. No fill, same
												// size than modulus
		// Create a OK key
		CKRSAPublicKey key = new CKRSAPublicKey();
		// Policy null means default
		if (policy == null)
			policy = CKPublicKey.getDefaultPolicy();
		// Create key
		CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_RSA), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_ENCRYPT, policy.cka_encrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_VERIFY, policy.cka_verify), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_WRAP, policy.cka_wrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_TRUSTED, policy.cka_trusted), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_MODULUS, NBuf), // byte[]
				new CK_ATTRIBUTE(CK.CKA_PUBLIC_EXPONENT, E.toByteArray()), // byte[]
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
		// The modulus goes in without padding and E as two's-complement bytes, which may carry a
		// leading zero. If creation throws, none of the caches below are set.
		key.create(slot, t);
		// Initialize remaining cache values
		key.policy = policy;
		key.E = E;
		key.N = N;
		key.name = name;
		// The bit size follows the same byte-length rule as saveReadTemplate, so a created key and
		// a read key report it the same way.
		key.bitsSize = NBuf.length * 8;
		return key;
	}

	/**
	 * @param slot
	 *            To be checked
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @return <b>null</b> if it does not exist.
	 */
	public static CKRSAPublicKey find(Slot slot, String name) {
		return (CKRSAPublicKey) find(slot, CK.CKO_PUBLIC_KEY, CK.CKK_RSA, name);
	}

	/**
	 * @param slot
	 *            To be checked
	 * @param uid
	 *            Identifier of the RSA public key in the Slot
	 * @return <b>null</b> if it does not exist.
	 */
	public static CKRSAPublicKey find(Slot slot, long uid) {
		return find(slot, CKRSAPublicKey.class, uid);
	}

	/**
	 * @param slot
	 *            To be checked
	 * @return An array containing the RSA public keys with an application
	 *         defined name on the PKCS#11 Slot
	 */
	public static ArrayList<CKRSAPublicKey> list(Slot slot) {
		return list(slot, CKRSAPublicKey.class, CK.CKO_PUBLIC_KEY, CK.CKK_RSA);
	}

	// ---------------------------------------------------------- //
	// ---------------- OPERATIONS W/PUBLIC KEY ----------------- //
	// ---------------------------------------------------------- //

	/**
	 * @return The key's modulus size
	 */
	public int getBitsSize() throws CKException {
		// Zero doubles as the "not loaded" marker, so the first call on a found or listed key
		// reads from the token.
		if (bitsSize == 0) {
			read();
		}
		return bitsSize;
	}

	/**
	 * @param mechanism
	 *            To be used in the encryption operation. The key must be enabled
	 *            for encryption.
	 * @param in
	 *            Data to be encrypted
	 * @return encrypted data
	 * @exception CKException
	 *                Data cannot be encrypted with this mechanism, the key does
	 *                not allow this operation or the data is too long.
	 */
	public byte[] encrypt(CK_MECHANISM mechanism, byte[] in) throws CKException {
		// RSA ciphertext is exactly the modulus length, so that length is the output size. For
		// example, a 2048-bit key gives 256 bytes.
		return super.encrypt(mechanism, in, getBitsSize() / 8);
	}

	/**
	 * @param mechanism
	 *            To be used in the encryption operation. The key must be enabled
	 *            for encryption.
	 * @param in
	 *            Data to be encrypted
	 * @return encrypted data
	 * @exception CKException
	 *                Data cannot be encrypted with this mechanism, the key does
	 *                not allow this operation or the data is too long.
	 */
	public byte[] encrypt(int mechanism, byte[] in) throws CKException {
		return encrypt(new CK_MECHANISM(mechanism), in);
	}

	/**
	 * @param mechanism
	 *            To be used in the encryption operation. The key must be enabled
	 *            for wrapping.
	 * @param key
	 *            Object to be wrapped
	 * @return Encrypted object
	 * @exception CKException
	 *                In the case the object cannot be extracted, the operation is
	 *                not allowed or in any internal error
	 */
	public byte[] wrap(CK_MECHANISM mechanism, CKKey key) throws CKException {
		// The wrapped result is an RSA ciphertext and is sized to the modulus, like encrypt.
		return super.wrap(mechanism, key, getBitsSize() / 8);
	}

	/**
	 * @param mechanism
	 *            To be used in the encryption operation. The key must be enabled
	 *            for wrapping.
	 * @param key
	 *            Object to be wrapped
	 * @return Encrypted object
	 * @exception CKException
	 *                In the case the object cannot be extracted, the operation is
	 *                not allowed or in any internal error
	 */
	public byte[] wrap(int mechanism, CKKey key) throws CKException {
		return wrap(new CK_MECHANISM(mechanism), key);
	}

	/**
	 * @param mechanism
	 *            To be used in the verification operation. The key must be
	 *            enabled for verification.
	 * @param in
	 *            Data that has been signed
	 * @param signature
	 *            To be verified
	 * @return <b>true</b> if the signature corresponds to the digest of the data
	 *         computed with the same mechanism
	 * @exception CKException
	 *                Operation not allowed or data/signature have a invalid format
	 */
	public boolean verify(int mechanism, byte[] in, byte[] signature) throws CKException {
		// This converts the bare mechanism code and passes it to the inherited verify that takes a
		// CK_MECHANISM.
		return verify(new CK_MECHANISM(mechanism), in, signature);
	}
}
