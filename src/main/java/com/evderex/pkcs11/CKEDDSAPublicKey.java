package com.evderex.pkcs11;

/**
 * Public half of an EDDSA pair.
 */
public final class CKEDDSAPublicKey extends CKPublicKey {
	CKEDDSAPublicKey() {
		keyType = -2147454712;
	}
	
	// Create an EDDSA public key from its value
	// inputs:
	//		Slot	slot			Slot to place the key
	//		String	name			Name of the key
	//		Policy	policy			Key policy (optional)
	//		byte[]	value			EDDSA public key value
	// output:
	//		CKEDDSAPublicKey		the new public key instance
	//
	public static CKEDDSAPublicKey create(Slot slot, String name, Policy policy, byte [] value) throws CKException {
		CKEDDSAPublicKey key = new CKEDDSAPublicKey();
		// A null policy takes CKPublicKey's default, as the EC public key does.
		Policy p = (policy == null) ? CKPublicKey.getDefaultPolicy() : policy;
		
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(1, p.cka_token),
			new CK_ATTRIBUTE(0, 2), // public key class
			new CK_ATTRIBUTE(256, -2147454712),
			new CK_ATTRIBUTE(266, p.cka_verify),
			new CK_ATTRIBUTE(-2147454456, value),
			
			// Store the name specified by the user as the object ID
			new CK_ATTRIBUTE(258, Utils.name2id(name)),
		};
		key.create(slot, t);
		key.policy = p;
		key.name = name;
		
		return key;
	}
}
