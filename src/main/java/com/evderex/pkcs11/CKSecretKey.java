package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * PKCS#11 secret key (symmetric).
 * 
 */
public final class CKSecretKey extends CKKey {

	// Cache
	int bitSize = 0;

	/**
	 * @internal
	 */
	CKSecretKey() {
		// The key type is not fixed for secret keys. It is set by generate or create, or learned
		// from CKA_KEY_TYPE on read.
		this.clazz = CK.CKO_SECRET_KEY;
	}

	/**
	 * @internal
	 */
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		// The object class alone covers AES, DES, DES3 and generic secrets, so the type has to be
		// read back.
		addReadTemplate(template, CK.CKA_KEY_TYPE);
		addReadTemplate(template, CK.CKA_VALUE_LEN);
	}

	/**
	 * @internal
	 */
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		this.keyType = template.get(CK.CKA_KEY_TYPE).toInt();
		// CKA_VALUE_LEN is in bytes and the cache holds bits. For example, 32 becomes 256.
		this.bitSize = template.get(CK.CKA_VALUE_LEN).toInt() * 8;
	}

	// ---------------------------------------------------------- //
	// ---------- METHODS SPECIFIC FOR SECRET KEYS -------------- //
	// ---------------------------------------------------------- //

	/**
	 * @return The raw key value
	 * @exception CKException
	 *                The key is not public, it is not available outside the
	 *                device, the password is incorrect or any other problem.
	 */
	public byte[] getValue() throws CKException {
		// This is fetched from the token on every call and never cached. Under PKCS#11, a
		// sensitive or non-extractable key does not return its value.
		return getAttributeValue(CK.CKA_VALUE);
	}

	/**
	 * @return The key bit size
	 * @exception CKException
	 *                Authorization error
	 */
	public int getBitSize() throws CKException {
		// Zero marks the size as unknown and triggers a read.
		if (bitSize == 0)
			read();
		return bitSize;
	}

	// ---------------------------------------------------------- //
	// -------------------- BASIC OPERATIONS ------------------- //
	// ---------------------------------------------------------- //

	/**
	 * This method returns a template to be used for unwrap operations.
	 * 
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            For the key unwrapped.
	 * @param keyType
	 *            CKs_AES, CKs_DES, CKs_DES3, GENERIC_SECRET
	 * @return A template to be used for unwrap operations.
	 */
	public static CK_ATTRIBUTE[] getUnwrapTemplate(String name, Policy policy, int keyType) {
		if (policy == null)
			policy = new Policy();
		// Unlike generate and create, this template always sets CKA_PRIVATE to true.
		return new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_PRIVATE, true), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_SECRET_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, keyType), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_DERIVE, policy.cka_derive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, policy.cka_sensitive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_ENCRYPT, policy.cka_encrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, policy.cka_decrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_VERIFY, policy.cka_verify), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_WRAP, policy.cka_wrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, policy.cka_unwrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_TRUSTED, policy.cka_trusted), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
	}

	/**
	 * Generate a new symmetric key in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To generate the new key.
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            Cryptographic properties of the key. Set to <b>null</b> for
	 *            default values.
	 * @param keyType
	 *            CKs_AES, CKs_DES, CKs_DES3, GENERIC_SECRET
	 * @param bitSize
	 *            Size of the key. 3DES keys are always 192-bit.
	 * @return The secret key in a Java object.
	 * @exception CKException
	 *                Invalid parameter. Name is already in use OR invalid key
	 *                size/format.
	 */
	public static CKSecretKey generate(Slot slot, String name, Policy policy, int keyType, int bitSize) throws CKException {
		// We start with the most restrict policy
		if (policy == null)
			policy = new Policy();
		// Make an instance
		CKSecretKey key = new CKSecretKey();
		// Triple DES keys have a fixed size
		if (keyType == CK.CKK_DES3) {
			// A DES3 key ignores the requested size, so CKA_VALUE_LEN becomes 24 bytes.
			bitSize = 192;
		}
		// Prepare template
		CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_SECRET_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, keyType), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, policy.cka_sensitive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_ENCRYPT, policy.cka_encrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, policy.cka_decrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_VERIFY, policy.cka_verify), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_WRAP, policy.cka_wrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, policy.cka_unwrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_TRUSTED, policy.cka_trusted), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_VALUE_LEN, bitSize / 8), // CK_ULONG
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
		// Generate key
		int genMechanism = getGenerateMechanism(keyType);
		// The template asks for bitSize / 8 bytes. For example, 128 gives 16 bytes, and a size
		// that is not a multiple of 8 is truncated, so 100 gives 12. The cached bitSize keeps the
		// caller's number.
		key.generateKey(slot, genMechanism, t);
		// Setup cached values
		key.bitSize = bitSize;
		// The caches are set only after generation succeeds, so later getters skip the token read.
		key.keyType = keyType;
		key.policy = policy;
		key.name = name;
		return key;
	}

	/**
	 * Create a new symmetric key in a PKCS#11 Slot specifying arbitrary values.
	 * 
	 * @param slot
	 *            To generate the new key.
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @param policy
	 *            Cryptographic properties of the key. Set to <b>null</b> for
	 *            default values.
	 * @param keyType
	 *            CKs_AES, CKs_DES, CKs_DES3, GENERIC_SECRET
	 * @param value
	 *            Raw value of the key
	 * @return The secret key in a Java object.
	 * @exception CKException
	 *                Invalid parameter. Name is already in use OR invalid
	 *                key-type/format.
	 */
	public static CKSecretKey create(Slot slot, String name, Policy policy, int keyType, byte value[]) throws CKException {
		// We start with the most restrict policy
		if (policy == null)
			policy = new Policy();
		// Make an instance
		CKSecretKey key = new CKSecretKey();
		// Prepare template
		CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_SECRET_KEY), // CK_OBJECT_CLASS
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, keyType), // CK_KEY_TYPE
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, policy.cka_sensitive), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_ENCRYPT, policy.cka_encrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, policy.cka_decrypt), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_VERIFY, policy.cka_verify), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_WRAP, policy.cka_wrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, policy.cka_unwrap), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_TRUSTED, policy.cka_trusted), // CK_BBOOL
				new CK_ATTRIBUTE(CK.CKA_VALUE, value), // byte[]
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) // DYCK_ULONG_PTR
		};
		// Create key
		key.create(slot, t);
		// Setup cached values
		key.bitSize = value.length * 8;
		// The bit size comes from the raw value length. For example, a 16-byte value gives 128.
		key.keyType = keyType;
		key.policy = policy;
		key.name = name;
		return key;
	}

	/**
	 * Check if a key with the same name exists in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To be checked.
	 * @param keyType
	 *            CK_KEY_TYPE (CKs_AES, CKs_DES, CKs_DES3, GENERIC_SECRET) or
	 *            -1 for any type.
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @return A Java object corresponding to the PKCS#11 object or <b>null</b>
	 *         if there is not a secret key with that name
	 */
	public static CKSecretKey find(Slot slot, int keyType, String name) {
		// A keyType of -1 matches secret keys of any type.
		return (CKSecretKey) find(slot, CK.CKO_SECRET_KEY, keyType, name);
	}

	/**
	 * Check if a key with the same name exists in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To be checked.
	 * @param name
	 *            Combination of the application name and a user defined string.
	 * @return A Java object corresponding to the PKCS#11 object or <b>null</b>
	 *         if there is not a secret key with that name
	 */
	public static CKSecretKey find(Slot slot, String name) {
		return find(slot, -1, name);
	}

	/**
	 * See if a symmetric key exists in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To be checked.
	 * @param uid
	 *            Identifier of the secret key in the PKCS#11 Slot.
	 * @return A Java object corresponding to the PKCS#11 object or <b>null</b>
	 *         if there is not a symmetric key with that identifier
	 */
	public static CKSecretKey find(Slot slot, long uid) {
		return find(slot, CKSecretKey.class, uid);
	}

	/**
	 * To obtain an array of the secret keys in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To be checked.
	 * @param keyType
	 *            Of the keys in the Slot. CKs_AES, CKs_DES, CKs_DES3,
	 *            GENERIC_SECRET or -1 for any type.
	 * @return An array with the secret keys in the PKCS#11 Slot.
	 */
	public static ArrayList<CKSecretKey> list(Slot slot, int keyType) {
		return list(slot, CKSecretKey.class, CK.CKO_SECRET_KEY, keyType);
	}

	/**
	 * To obtain an array of the symmetric keys in a PKCS#11 Slot.
	 * 
	 * @param slot
	 *            To be checked.
	 * @return An array with the symmetric keys in the PKCS#11 Slot.
	 */
	public static ArrayList<CKSecretKey> list(Slot slot) {
		// Passing -1 lists secret keys of every type.
		return list(slot, CKSecretKey.class, CK.CKO_SECRET_KEY, -1);
	}

	// ---------------------------------------------------------- //
	// -------------------- ADVANCED METHODS ------------------- //
	// ---------------------------------------------------------- //

	/**
	 * @param in
	 *            Data whose HMAC is computed
	 * @return HMAC-SHA-256 of the data, using the key's value as the secret.
	 * @exception CKException
	 *                Invalid key or data
	 */
	public byte[] hmacSha256(byte[] in) throws CKException {
		// An HMAC-SHA-256 result is always 32 bytes, so the output size is fixed.
		return sign(new CK_MECHANISM(CK.CKM_SHA256_HMAC), in, 32);
	}

	/**
	 * Format preserving encryption.
	 * 
	 * @param mode
	 *            FPE mode
	 * @param format
	 *            Format of the plain data.
	 * @param maxLen
	 *            Maximal length passed to the FPE parameters.
	 * @param in
	 *            Data to be encrypted.
	 * @return encrypted data
	 * @throws CKException
	 *             Invalid data
	 */
	public byte[] encryptFPE(int mode, char[] format, int maxLen, byte[] in) throws CKException {
		// An output size of 0 is passed, so no fixed output length is set here.
		return encrypt(new DYCK_FPE_PARAMS(mode, format, maxLen), in, 0);
	}

	/**
	 * Format preserving decryption.
	 * 
	 * See {@link CKSecretKey#encryptFPE(int, char[], int, byte[]) encryptFPE} for
	 * more information.
	 * 
	 * @param mode
	 *            FPE mode
	 * @param format
	 *            Format of the plain data.
	 * @param in
	 *            Data to be decrypted.
	 * @return Decrypted data
	 * @throws CKException
	 */
	public byte[] decryptFPE(int mode, char[] format, byte[] in) throws CKException {
		// Decryption always passes 0 for maxLen and for the output size, so the caller does not
		// supply the maxLen used when encrypting.
		return decrypt(new DYCK_FPE_PARAMS(mode, format, 0), in, 0);
	}

	/**
	 * Structure preserving encryption. The data must be recovered with
	 * decryptSPE.
	 * 
	 * @param in
	 *            Data to be encrypted
	 * @param bits
	 *            SPE parameter; the same value must be used for decryption.
	 * @return encrypted data
	 * @exception CKException
	 *                Invalid data
	 */
	public byte[] encryptSPE(byte in[], int bits) throws CKException {
		// The ciphertext has the same length as the input. The same bits value must be given to
		// decryptSPE.
		return encrypt(new DYCK_SPE_PARAMS(bits), in, in.length);
	}

	/**
	 * Structure preserving decryption.
	 * 
	 * @param in
	 *            Data to be decrypted
	 * @param bits
	 *            SPE parameter used for encryption.
	 * @return Decrypted data
	 * @exception CKException
	 *                Invalid data
	 */
	public byte[] decryptSPE(byte in[], int bits) throws CKException {
		// The plaintext length equals the ciphertext length.
		return decrypt(new DYCK_SPE_PARAMS(bits), in, in.length);
	}

	/**
	 * Order Preserving Encryption (OPE).
	 * 
	 * @param in
	 *            Data to be encrypted
	 * @return encrypted data (4 bytes longer than the input)
	 * @exception CKException
	 *                Invalid data
	 */
	public byte[] encryptOPE(byte in[]) throws CKException {
		// OPE output is 4 bytes longer than the input. For example, 8 bytes in gives 12 bytes out.
		// decryptOPE must use this same mechanism value.
		return encrypt(new CK_MECHANISM(CK.DYCKM_OPE), in, in.length + 4);
	}

	/**
	 * Order Preserving Decryption (OPE).
	 * 
	 * See also {@link CKSecretKey#encryptOPE encryptOPE}.
	 * 
	 * @param in
	 *            Data to be decrypted (at least 5 bytes)
	 * @return Decrypted data (4 bytes shorter than the input)
	 * @exception CKException
	 *                Invalid data
	 */
	public byte[] decryptOPE(byte in[]) throws CKException {
		// A valid ciphertext holds the 4 extra bytes plus at least one data byte. Shorter input is
		// rejected here, before the token is called.
		if (in.length < 5)
			throw new CKException("decryptOPE", CK.CKR_ENCRYPTED_DATA_LEN_RANGE);
		return decrypt(new CK_MECHANISM(CK.DYCKM_OPE), in, in.length - 4);
	}

	/**
	 * String version of the {@link CKSecretKey#encryptFPE encryptFPE} method.
	 * 
	 * See {@link CKSecretKey#encryptFPE(int, char[], int, byte[]) encryptFPE} for
	 * more information.
	 * 
	 * @param in
	 *            String to encrypt.
	 * @param format
	 *            Format of the plain string.
	 * @return The ciphered string
	 */
	public String encryptStringFPE(String in, String format) throws CKException {
		try {
			// UTF-16BE gives 2 bytes per char with no byte-order mark, so "1234" becomes 8 bytes
			// and the output bytes map straight back to chars. Mode 5 and maxLen 0 must match
			// decryptStringFPE.
			byte[] inBuf = in.getBytes("UTF-16BE");
			byte[] outBuf = encryptFPE(5, format.toCharArray(), 0, inBuf);
			return new String(outBuf, "UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			// UTF-16BE is a charset every Java platform must support, so this branch is not
			// reached in practice.
			throw new CKException("Unsupported encoding", CK.CKR_DATA_INVALID);
		}
	}

	/**
	 * String version of the {@link CKSecretKey#decryptFPE decryptFPE} method.
	 * 
	 * See {@link CKSecretKey#encryptStringFPE encryptStringFPE} for more
	 * information.
	 * 
	 * @param in
	 *            String to decrypt
	 * @param format
	 *            Format of the plain string.
	 * 
	 * @return The deciphered string
	 */
	public String decryptStringFPE(String in, String format) throws CKException {
		try {
			byte[] inBuf = in.getBytes("UTF-16BE");
			// This must use the same encoding and mode as encryptStringFPE, or the chars will not
			// round-trip.
			byte[] outBuf = decryptFPE(5, format.toCharArray(), inBuf);
			return new String(outBuf, "UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			throw new CKException("Unsupported encoding", CK.CKR_ENCRYPTED_DATA_INVALID);
		}
	}
}
