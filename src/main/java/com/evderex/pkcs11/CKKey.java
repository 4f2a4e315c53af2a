package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.util.Map;

/**
 * Base of all keys. A keyType of -1 means the type has not been read from the token yet.
 */
public abstract class CKKey extends CKObject {
	int keyType = -1;
	
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		addReadTemplate(template, CK.CKA_DERIVE);
	}
	
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		
		// read() creates the policy before this runs, so policy is never null here.
		policy.setDerive(template.get(CK.CKA_DERIVE).toBool());
	}
	
	/**
	 * A null slot selects the default slot. Handle and slot are assigned only after generation
	 * returns, so a failure leaves this object unchanged.
	 */
	void generateKeyPair(Slot slot, int mechanism, CK_ATTRIBUTE [] pub, CK_ATTRIBUTE [] prv) throws CKException {
		if (slot == null) slot = Slot.getDefault(); 
		this.handle = slot.generateKeyPair(mechanism, pub, prv);
		this.slot = slot;
	}
	
	void generateKey(Slot slot, int mechanism, CK_ATTRIBUTE [] t) throws CKException {
		if (slot == null) slot = Slot.getDefault(); 
		this.handle = slot.generateKey(mechanism, t);
		this.slot = slot;
	}
	
	//
	// public functions
	//
	
	// Returns the key type
	// no inputs
	// returns CKK_XXX
	//
	public int getKeyType() throws CKException {
		// Subclasses that set keyType in their constructor never trigger a read here.
		if (keyType == -1) read();
		
		return keyType;
	}
	
	// Derive a new key from the current
	// inputs:
	//		Class<T> c					class to return from {CKSecretKey, CKRSAPublicKey, CKRSAPrivateKey, ...}
	//		CK_MECHANISM mechanism		mechanism to get the derived key
	//		CK_ATTRIBUTE [] t			object's template
	// output:
	//		T							instance of the request class
	//
	@SuppressWarnings("unchecked")
	public <T extends CKKey> T derive(Class<T> c, CK_MECHANISM mechanism, CK_ATTRIBUTE [] t) throws CKException {
		// The derived key lives in the same slot as this key. c only chooses the wrapper class
		// returned.
		return slot.newObject(c, slot.deriveKey(mechanism, handle, t));
	}
	
	// Unwrap a new key
	// inputs:
	//		Class<T> c					class to return from {CKSecretKey, CKRSAPublicKey, CKRSAPrivateKey, ...}
	//		CK_MECHANISM mechanism		mechanism to unwrap the key
	//		byte [] in,inOffset,inLen	wrapped key to unwrap
	//		CK_ATTRIBUTE [] template	object's template
	// output:
	//		T							instance of the request class
	//
	public <T extends CKKey> T unwrap(Class<T> c, CK_MECHANISM mechanism, byte [] in, CK_ATTRIBUTE [] template) throws CKException {
		// Unwraps the whole array. A null array throws NullPointerException here.
		return unwrap(c, mechanism, in, 0, in.length, template);
	}
	@SuppressWarnings("unchecked")
	public <T extends CKKey> T unwrap(Class<T> c, CK_MECHANISM mechanism, byte [] in, int inOffset, int inLen, CK_ATTRIBUTE [] template) throws CKException {
		return slot.newObject(c, slot.unwrapKey(mechanism, handle, in, inOffset, inLen, template));
	}

	// Wraps a key
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to wrap the key
	//		CKKey key					key to wrap
	//		int outLen					output array's length
	// output:
	//		bytes						wrapped key
	//
	public byte [] wrap(CK_MECHANISM mechanism, CKKey key, int outLen) throws CKException {
		// Uses the slot's persistent session, so no session is opened or closed by this call.
		return slot.persistentSession.wrap(mechanism, this, key, outLen);
	}
	
	// Inits an encryption of data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the encryption
	// output:
	//		Session						current session to be closed after use
	//
	public Session encryptInit(CK_MECHANISM mechanism) throws CKException {
		// The caller owns the returned session and must close it. If init fails, the session is
		// closed here before the exception is rethrown.
		Session session = slot.getSession();
		try {
			session.encryptInit(mechanism, this);
			return session;
		} catch (CKException e) {
			session.close();
			throw e;
		}
	}
	// Inits an decryption of data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the decryption
	// output:
	//		Session						current session to be closed after use
	//	
	public Session decryptInit(CK_MECHANISM mechanism) throws CKException {
		// Same session ownership rule as encryptInit.
		Session session = slot.getSession();
		try {
			session.decryptInit(mechanism, this);
			return session;
		} catch (CKException e) {
			session.close();
			throw e;
		}
	}
	// Inits an signing of data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the signing
	// output:
	//		Session						current session to be closed after use
	//	
	public Session signInit(CK_MECHANISM mechanism) throws CKException {
		// Same session ownership rule as encryptInit.
		Session session = slot.getSession();
		try {
			session.signInit(mechanism, this);
			return session;
		} catch (CKException e) {
			session.close();
			throw e;
		}
	}
	// Inits an verification of data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the verification
	// output:
	//		Session						current session to be closed after use
	//	
	public Session verifyInit(CK_MECHANISM mechanism) throws CKException {
		// Same session ownership rule as encryptInit.
		Session session = slot.getSession();
		try {
			session.verifyInit(mechanism, this);
			return session;
		} catch (CKException e) {
			session.close();
			throw e;
		}
	}
	
	// Encrypts data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the encryption
	//		byte[] in					data to encrypt
	//		int outLen					output array's length
	// output:
	//		bytes						encrypted data
	//	
	public byte [] encrypt(CK_MECHANISM mechanism, byte [] in, int outLen) throws CKException {
		// Single-shot operation. No session is handed back to the caller.
		return Session.encrypt(mechanism, this, in, outLen);
	}	
	
	// Decrypts data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the decryption
	//		byte[] in					data to decrypt
	//		int outLen					output array's length
	// output:
	//		bytes						decrypted data
	//
	public byte [] decrypt(CK_MECHANISM mechanism, byte [] in, int outLen) throws CKException {
		return Session.decrypt(mechanism, this, in, outLen);
	}
	
	// Signs data
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the signing
	//		byte[] in					data to sign
	//		int outLen					output array's length
	// output:
	//		bytes						signature data
	//	
	public byte [] sign(CK_MECHANISM mechanism, byte[] in, int outLen) throws CKException {
		return Session.sign(mechanism, this, in, outLen);
	}
	
	// Verifies signature
	// inputs:
	//		CK_MECHANISM mechanism		mechanism to use in the verification
	//		byte[] in					signed data
	//		byte[] signature			signature data
	// output:
	//		true 						if signature is valid
	//	
	public boolean verify(CK_MECHANISM mechanism, byte[] in, byte[] signature) throws CKException {
		return Session.verify(mechanism, this, in, signature);
	}

	// Maps a key type to the mechanism that generates keys of that type, or -1 if unknown
	public static int getGenerateMechanism(int keyType) {
		// Any key type not listed yields -1. Each entry must match the mechanism used by that
		// type's generate method.
		switch (keyType) {
		case CK.DYCKK_ADV_PASSWORD: return CK.DYCKM_PASSWORD_KEY_GEN;
		case CK.DYCKK_ADV_PRF: return CK.DYCKM_PRF_KEY_GEN;
		case CK.DYCKK_AES_SIV: return CK.DYCKM_AES_SIV_KEY_GEN;
		case CK.DYCKK_AES_XTS: return CK.DYCKM_AES_XTS_KEY_GEN;
		case CK.DYCKK_LIMA: return CK.DYCKM_LIMA_KEY_GEN;
		case CK.DYCKK_EDDSA: return CK.DYCKM_EDDSA_KEY_GEN;
		case CK.CKK_RSA: return CK.CKM_RSA_PKCS_KEY_PAIR_GEN;
		case CK.CKK_EC: return CK.CKM_EC_KEY_PAIR_GEN;
		case CK.CKK_GENERIC_SECRET: return CK.CKM_GENERIC_SECRET_KEY_GEN;
		case CK.CKK_DES3: return CK.CKM_DES3_KEY_GEN;
		case CK.CKK_AES: return CK.CKM_AES_KEY_GEN;
		}
		return -1;
	};
		
	// Re-key the current key
	// (generate a new one that replaces it)
	// inputs:
	//		None
	// output:
	//		CKKey				new key
	//
	public CKKey rekey() throws CKException {
		// Get the generate mechanism for the key type
		int genMechanism = CKKey.getGenerateMechanism(getKeyType());
		
		// Template of the new key
		CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[] {
			// Store the new key on the token
			new CK_ATTRIBUTE(CK.CKA_TOKEN, true),
			// Private object
			new CK_ATTRIBUTE(CK.CKA_PRIVATE, true),
			// Same class as current key
			new CK_ATTRIBUTE(CK.CKA_CLASS, clazz),
			// Same type as current key
			new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, getKeyType()),
			// UID of the key being replaced
			new CK_ATTRIBUTE(CK.KMIP_REPLACED_UID, getUID()),
		};

		// The current key is not destroyed. The new key is linked to it only through the
		// replaced-UID attribute in the template.
		int newHandle = slot.generateKey(genMechanism, t);
		// The wrapper is chosen by class and key type, so it matches the key being replaced.
		return (CKKey) slot.newObject(newHandle, clazz, getKeyType());
	}
}
