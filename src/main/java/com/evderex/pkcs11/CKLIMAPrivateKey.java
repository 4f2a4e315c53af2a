package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.util.Map;

/**
 * Private half of a LIMA pair. The public value and key object are cached lazily, as in the EDDSA
 * key.
 */
public final class CKLIMAPrivateKey extends CKPrivateKey {
	byte [] pubKeyValue = null;
	CKLIMAPublicKey pubKey = null;
	
	CKLIMAPrivateKey() {
		keyType = CK.DYCKK_LIMA;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		// This public value attribute differs from the one the EDDSA key reads.
		addReadTemplate(template, CK.DYCKA_LIMA_PUB_KEY);
	}
	
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		
		pubKeyValue = template.get(CK.DYCKA_LIMA_PUB_KEY).getValue();
	}
	
	//
	// public methods
	//
	
	// Get the public key for the current private key
	// no inputs
	// returns byte[] with Lima public key value
	//
	public byte [] getPublicKeyValue() throws CKException {
		// A null cache triggers a full read(), which also refreshes the policy.
		if (pubKeyValue == null) read();
		
		return pubKeyValue;
	}
	
	// Get the public key for the current private key
	// no inputs
	// returns the instance of the new Lima public key
	//
	public CKLIMAPublicKey getPublicKey() throws CKException {
		// Built once from the cached value and reused afterwards.
		if (pubKey == null) pubKey = CKLIMAPublicKey.create(slot, null, null, getPublicKeyValue());
		
		return pubKey;
	}
	
	// Generate a new LIMA key pair
	// inputs:
	//		Slot	slot			Slot to place the keys
	//		String	name			Name of the key
	//		Policy	policy			Key policy (optional)
	// output:
	//		CKLIMAPrivateKey		the resulting private key instance
	//
	public static CKLIMAPrivateKey generate(Slot slot, String name, Policy policy) throws CKException {
		CKLIMAPrivateKey key = new CKLIMAPrivateKey();
		// A null policy falls back to a default Policy stored on the key.
		Policy p = (policy == null) ? new Policy() : policy;
		
		CK_ATTRIBUTE [] tPrv = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, p.cka_token),
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY),
				// The attributes to set for generation
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.DYCKK_LIMA),
				new CK_ATTRIBUTE(CK.CKA_SENSITIVE, p.cka_sensitive),
				new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, p.cka_extractable),
				new CK_ATTRIBUTE(CK.CKA_DECRYPT, p.cka_decrypt),
				new CK_ATTRIBUTE(CK.CKA_UNWRAP, p.cka_unwrap),
				
				// Store the name specified by the user as the object ID
				new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
			};
			
			// The public half is always a session object and carries only class and type.
			CK_ATTRIBUTE [] tPub = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CK.CKA_TOKEN, false),
				new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY),
				// The attributes to set for generation
				new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.DYCKK_LIMA),
			};
					
			// Same mechanism that getGenerateMechanism maps this key type to.
			key.generateKeyPair(slot, CK.DYCKM_LIMA_KEY_GEN, tPub, tPrv);
			key.policy = p;
			
			return key;
	}
	
	/**
	 * Fixed mechanism, with an output length of 0 passed on to Session.decrypt.
	 */
	public byte [] decrypt(byte [] in) throws CKException {
		return decrypt(new CK_MECHANISM(CK.DYCKM_LIMA), in, 0);
	}
}
