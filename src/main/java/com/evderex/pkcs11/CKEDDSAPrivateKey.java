package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.util.Map;

/**
 * Private half of an EDDSA pair. The public value and public key object are cached and stay null
 * until first requested.
 */
public final class CKEDDSAPrivateKey extends CKPrivateKey {
	byte [] pubKeyValue = null;
	CKEDDSAPublicKey pubKey = null;
	
	CKEDDSAPrivateKey() {
		keyType = CK.DYCKK_EDDSA;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		// Adds the public value to the same read, so one token call fills it with the inherited
		// fields.
		addReadTemplate(template, CK.DYCKA_EDDSA_PUB_KEY);
	}
	
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		
		pubKeyValue = template.get(CK.DYCKA_EDDSA_PUB_KEY).getValue();
	}
		
	public byte [] getPublicKeyValue() throws CKException {
		// A null cache triggers a full read(), which also refreshes policy, name and UIDs.
		if (pubKeyValue == null) read();
		
		return pubKeyValue;
	}

	public CKEDDSAPublicKey getPublicKey() throws CKException {
		// Built once from the cached value, then reused on later calls.
		if (pubKey == null) pubKey = CKEDDSAPublicKey.create(slot, null, null, getPublicKeyValue());
		
		return pubKey;
	}

	// Generate a new EDDSA key pair
	// inputs:
	//		Slot	slot			Slot to place the keys
	//		String	name			Name of the key
	//		Policy	policy			Key policy (optional)
	// output:
	//		CKEDDSAPrivateKey		the resulting private key instance
	//
	public static CKEDDSAPrivateKey generate(Slot slot, String name, Policy policy) throws CKException {
		CKEDDSAPrivateKey key = new CKEDDSAPrivateKey();
		
		// A null policy falls back to a default Policy, and that object is stored on the key.
		Policy p = (policy == null) ? new Policy() : policy;
	
		CK_ATTRIBUTE [] tPrv = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CK.CKA_TOKEN, p.cka_token),
			new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY),
			// The attributes to set for generation
			new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.DYCKK_EDDSA),
			new CK_ATTRIBUTE(CK.CKA_SENSITIVE, p.cka_sensitive),
			new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, p.cka_extractable),
			new CK_ATTRIBUTE(CK.CKA_SIGN, p.cka_sign),
			
			// Store the name specified by the user as the object ID
			new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
		};
		
		// The public half is always a session object, whatever p.cka_token says.
		CK_ATTRIBUTE [] tPub = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CK.CKA_TOKEN, false),
			new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY),
			// The attributes to set for generation
			new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.DYCKK_EDDSA),
			new CK_ATTRIBUTE(CK.CKA_VERIFY, p.cka_verify),
		};
				
		key.generateKeyPair(slot, CK.DYCKM_EDDSA_KEY_GEN, tPub, tPrv);
		key.policy = p;
		
		return key;
	}
}
