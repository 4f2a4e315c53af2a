package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

/**
 * Password key. Like the PRF key it is a vendor key of the private key class.
 */
public final class CKPasswordKey extends CKKey {
	protected CKPasswordKey() {
		keyType = CK.DYCKK_ADV_PASSWORD;
		// Both are set in the constructor, so every instance carries this type and class.
		clazz = CK.CKO_PRIVATE_KEY;
	}
}
