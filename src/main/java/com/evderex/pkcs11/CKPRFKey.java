package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * PRF key that derives secret keys and encrypts with a fresh key per message. Ciphertext layout is
 * tweak(16) | data | tag(12), so 10 bytes of input give 38.
 */
public final class CKPRFKey extends CKKey {
	static final int PRF_TWEAK_LEN = 16;
	/**
	 * 96 bits is 12 bytes. The GCM parameters get it back in bits.
	 */
	static final int PRF_GCM_TAG_LEN = 96/8;
	static final int AES_BLOCK_LEN = 128/8;

	protected CKPRFKey() {
		keyType = CK.DYCKK_ADV_PRF;
		clazz = CK.CKO_PRIVATE_KEY;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		addReadTemplate(template, CK.CKA_DECRYPT);
	}
	
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		
		// Only the decrypt flag comes from the token. Every other policy flag is fixed here
		// regardless of token values.
		policy.cka_decrypt = template.get(CK.CKA_DECRYPT).toBool();
		policy.cka_encrypt = policy.cka_sensitive = policy.cka_private = true;
		policy.cka_extractable = policy.cka_sign = policy.cka_verify = policy.cka_unwrap = policy.cka_wrap = false;
	}
	
	//
	// public methods
	//
	
	// Find an PRF key
	// inputs:
	//		Slot slot				Slot to find the object
	//		String name				inventory name of the key
	// output:
	//		CKPRFKey				the PRF key
	//
	public static CKPRFKey find(Slot slot, String name) {
		// The result is cast. A null result passes through unchanged.
		return (CKPRFKey) CKObject.find(slot, CK.CKO_PRIVATE_KEY, CK.DYCKK_ADV_PRF, name);
	}

	// Find an PRF key
	// inputs:
	//		Slot slot				Slot to find the object
	//		long uid				key uid in the token
	// output:
	//		CKPRFKey				the PRF key
	//
	public static CKPRFKey find(Slot slot, long uid) {
		return CKObject.find(slot, CKPRFKey.class, uid);
	}

	// Find an PRF key
	// inputs:
	//		Slot slot				Slot to find the object
	// output:
	//		ArrayList<CKPRFKey>		the list of PRF key
	//
	public static ArrayList<CKPRFKey> list(Slot slot) {
		return CKObject.list(slot, CKPRFKey.class, CK.CKO_PRIVATE_KEY, CK.DYCKK_ADV_PRF);
	}

	// Generate a new PRF key
	// inputs:
	//		Slot slot				slot to generate the key
	//		String name				inventory name of the key
	//		Policy policy			current key policy
	// output:
	//		CKPRFKey				the new PRF key
	//
	public static CKPRFKey generate(Slot slot, String name, Policy policy) throws CKException {
		CKPRFKey key = new CKPRFKey();
		Policy p = (policy == null) ? new Policy() : policy;
		
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CK.CKA_TOKEN, p.cka_token),
			new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY),
			new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.DYCKK_ADV_PRF),
			new CK_ATTRIBUTE(CK.CKA_DECRYPT, p.cka_decrypt),
			new CK_ATTRIBUTE(CK.CKA_DERIVE, p.cka_derive),
			new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
		};		
		key.generateKey(slot, CK.DYCKM_PRF_KEY_GEN, t);
		key.policy = p;
		
		return key;
	}

	public byte [] prf(byte [] tweak, int secretSize) throws CKException {
		return prf(0, tweak, secretSize);
	}
	
	/**
	 * bitSize is in bits, so 256 gives a 32-byte key. The key is a session object and not
	 * sensitive, which lets prf read its value.
	 */
	public CKSecretKey derive(int purpose, byte [] tweak, int keyType, int bitSize) throws CKException {
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CK.CKA_TOKEN, false),
			new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_SECRET_KEY),
			new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, keyType),
			new CK_ATTRIBUTE(CK.CKA_SENSITIVE, false),
			new CK_ATTRIBUTE(CK.CKA_VALUE_LEN, bitSize/8),
		};
		
		CK_MECHANISM m = new DYCK_PRF_PARAMS(purpose, tweak, bitSize/8);
		
		return derive(CKSecretKey.class, m, t);
	}		
	
	/**
	 * outLen is in bytes. outLen*8 bits is divided by 8 again in derive, e.g. 32 → 256 → 32.
	 */
	public byte [] prf(int purpose, byte [] tweak, int outLen) throws CKException {
		// Derive a temporary generic secret and return its value
		CKSecretKey temp = derive(purpose, tweak, CK.CKK_GENERIC_SECRET, outLen*8);
		// The temporary key is destroyed even if reading its value throws.
		try {
			return temp.getValue();
		} finally {
			temp.destroy();
		}
	}
	
	public byte [] encrypt(byte [] aad, byte [] in) throws CKException {
		// A fresh random tweak per call gives each message its own key and IV. It is stored in the
		// output so decrypt can rebuild them.
		byte [] tweak = slot.generateRandom(PRF_TWEAK_LEN);
		byte [] KValue, IV, out;
		CKSecretKey KM = null;
		CKSecretKey K = null;
		Session session = null;
		
		// Calculate the key and IV
		KM = derive(0, tweak, CK.CKK_AES, 256);
		// The blocks here must match decrypt exactly, or decrypt derives a different key and IV.
		try {
			byte [] blocks = new byte[32 + AES_BLOCK_LEN];
			// Generetae the key in AES_BLOCK_LEN bytes blocks
			blocks[15] = 0;
			blocks[31] = 1;
			blocks[47] = 2;
			// Encrypt the blocks with AES-ECB
			byte [] e = KM.encrypt(new CK_MECHANISM(CK.CKM_AES_ECB), blocks, blocks.length);
			KValue = Arrays.copyOfRange(e, 0, 32);
			IV = Arrays.copyOfRange(e, 32, 32+AES_BLOCK_LEN);
			// Import the new key
			K = CKSecretKey.create(slot, null, new Policy().setToken(false), CK.CKK_AES, KValue);
			// Encrypt the data
			out = new byte[PRF_TWEAK_LEN + in.length + PRF_GCM_TAG_LEN];
			System.arraycopy(tweak, 0, out, 0, PRF_TWEAK_LEN); // Tweak for the decryption
			CK_MECHANISM m = new CK_GCM_PARAMS(IV, aad, PRF_GCM_TAG_LEN*8); // Include AAD. 96bits tag size
			session = K.encryptInit(m);
			// Ciphertext and tag are written right after the 16-byte tweak.
			session.encrypt(in, 0, in.length, out, PRF_TWEAK_LEN);
		} finally {
			// Temporaries are released even on failure; session may still be null here.
			KM.destroy(); // We don't need it anymore
			if (K != null) K.destroy(); // destroy current key
			slot.releaseSession(session);
		}

		return out;
	}
	
	public byte [] decrypt(byte [] aad, byte [] in) throws CKException {
		// A 28-byte input gives 28-16-12 = 0, an empty plaintext. Anything shorter fails with rv
		// 65.
		int outLen = in.length - PRF_TWEAK_LEN - PRF_GCM_TAG_LEN;
		if (outLen < 0) throw new CKException("Decrypt using PRF", CK.CKR_ENCRYPTED_DATA_LEN_RANGE);

		byte [] tweak = Arrays.copyOfRange(in, 0, PRF_TWEAK_LEN);
		byte [] KValue, IV, out;
		CKSecretKey KM = null;
		CKSecretKey K = null;
		Session session = null;
		
		// Calculate the key and IV
		KM = derive(0, tweak, CK.CKK_AES, 256);
		try {
			byte [] blocks = new byte[32 + AES_BLOCK_LEN];
			// Generetae the key in AES_BLOCK_LEN bytes blocks
			blocks[15] = 0;
			blocks[31] = 1;
			blocks[47] = 2;
			// Encrypt the blocks with AES-ECB
			byte [] e = KM.encrypt(new CK_MECHANISM(CK.CKM_AES_ECB), blocks, blocks.length);
			KValue = Arrays.copyOfRange(e, 0, 32);
			IV = Arrays.copyOfRange(e, 32, 32+AES_BLOCK_LEN);
			// Import the new key
			K = CKSecretKey.create(slot, null, new Policy().setToken(false), CK.CKK_AES, KValue);
			// Decrypt the data
			out = new byte[outLen];
			CK_MECHANISM m = new CK_GCM_PARAMS(IV, aad, PRF_GCM_TAG_LEN*8);
			session = K.decryptInit(m);
			// The input passed on is the ciphertext plus the 12-byte tag.
			session.decrypt(in, PRF_TWEAK_LEN, in.length - PRF_TWEAK_LEN, out, 0);
		} finally {
			KM.destroy(); // We don't need it anymore
			if (K != null) K.destroy(); // destroy current key
			slot.releaseSession(session);
		}
		
		return out;
	}
	
	@Override
	public CKPRFKey rekey() throws CKException {
		// Narrows the return type of the inherited rekey.
		return (CKPRFKey) super.rekey();
	}
}
