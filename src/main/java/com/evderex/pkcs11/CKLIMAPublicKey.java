package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

/**
 * Public half of a LIMA pair.
 */
public final class CKLIMAPublicKey extends CKPublicKey {
	/**
	 * Package-private, so instances come only from create.
	 */
	CKLIMAPublicKey() {
		keyType = CK.DYCKK_LIMA;
	}
	
	// Create a LIMA public key from its value
	// inputs:
	//		Slot	slot			Slot to place the key
	//		String	name			Name of the key
	//		Policy	policy			Key policy (optional)
	//		byte[]	value			LIMA public key value
	// output:
	//		CKLIMAPublicKey		the new public key instance
	//
	public static CKLIMAPublicKey create(Slot slot, String name, Policy policy, byte [] value) throws CKException {
		CKLIMAPublicKey key = new CKLIMAPublicKey();
		// A null policy takes CKPublicKey's default, as the EC public key does.
		Policy p = (policy == null) ? CKPublicKey.getDefaultPolicy() : policy;
		
		// Of the usage flags, only CKA_ENCRYPT is taken from the policy, where the EDDSA public
		// key writes CKA_VERIFY.
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CK.CKA_TOKEN, p.cka_token),
			new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY),
			new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.DYCKK_LIMA),
			new CK_ATTRIBUTE(CK.CKA_ENCRYPT, p.cka_encrypt),
			new CK_ATTRIBUTE(CK.DYCKA_LIMA_PUB_KEY, value),
			
			// Store the name specified by the user as the object ID
			new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
		};
		// policy and name are set only after the token create returns. On a CKException no key is
		// returned.
		key.create(slot, t);
		key.policy = p;
		key.name = name;
		
		return key;
	}
}
