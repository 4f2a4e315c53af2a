/*
 * Base class for public-key objects. The constructor sets the object class to public key.
 * prepareReadTemplate adds the verify, encrypt, wrap and trusted attributes to those the
 * superclass requests. saveReadTemplate runs the superclass first, then copies those four flags
 * into the shared policy and sets the private-key flags to fixed values.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.util.Map;

public abstract class CKPublicKey extends CKKey {

	/**
	 * @internal
	 */
	static Policy getDefaultPolicy() {
		Policy policy = new Policy();
		// A token value of false makes default public keys session objects rather than objects
		// stored on the token.
		policy.cka_token = false;
		return policy;
	}

	/**
	 * @internal
	 */
	CKPublicKey() {
		this.clazz = CK.CKO_PUBLIC_KEY;
	}

	/**
	 * @internal
	 */
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		addReadTemplate(template, CK.CKA_VERIFY);
		addReadTemplate(template, CK.CKA_ENCRYPT);
		addReadTemplate(template, CK.CKA_WRAP);
		addReadTemplate(template, CK.CKA_TRUSTED);
	}

	/**
	 * @internal
	 */
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		// Each get relies on prepareReadTemplate having added the key; a missing entry would
		// return null here.
		policy.cka_verify = template.get(CK.CKA_VERIFY).toBool();
		policy.cka_encrypt = template.get(CK.CKA_ENCRYPT).toBool();
		policy.cka_wrap = template.get(CK.CKA_WRAP).toBool();
		policy.cka_trusted = template.get(CK.CKA_TRUSTED).toBool();
		// These flags are assigned here, not read from the template.
		policy.cka_decrypt = policy.cka_sign = policy.cka_unwrap = policy.cka_derive = policy.cka_sensitive = policy.cka_private = false;
		policy.cka_extractable = true;
	}

	/**
	 * Re-keying not supported
	 * @exception CKException This method is not supported.
	 */
	@Override
	public CKKey rekey() throws CKException {
		throw new CKException("RE-KEY", CK.CKR_FUNCTION_NOT_SUPPORTED);
	}

}
