package com.evderex.pkcs11;

/**
 * Password key. Like the PRF key it is a vendor key of the private key class.
 */
public final class CKPasswordKey extends CKKey {
	protected CKPasswordKey() {
		keyType = -2147454719;
		clazz = 3;
	}
}
