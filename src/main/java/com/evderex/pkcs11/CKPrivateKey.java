/*
 * Adds private-key usage flags to the key read cycle: prepareReadTemplate requests them, and
 * saveReadTemplate copies each one into the policy. Rekeying always throws.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.util.Map;

/**
 * Every private key gets class CKO_PRIVATE_KEY here.
 */
public abstract class CKPrivateKey extends CKKey {
	CKPrivateKey() {
		clazz = CK.CKO_PRIVATE_KEY;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		addReadTemplate(template, CK.CKA_SIGN);
		addReadTemplate(template, CK.CKA_DECRYPT);
		addReadTemplate(template, CK.CKA_UNWRAP);
		addReadTemplate(template, CK.CKA_EXTRACTABLE);
		addReadTemplate(template, CK.CKA_SENSITIVE);
	}
	
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		// Runs the parent first, so the base fields and the token flag are saved before these
		// flags.
		super.saveReadTemplate(template);
		
		policy.cka_sign = template.get(CK.CKA_SIGN).toBool();
		policy.cka_decrypt = template.get(CK.CKA_DECRYPT).toBool();
		policy.cka_unwrap = template.get(CK.CKA_UNWRAP).toBool();
		policy.cka_extractable = template.get(CK.CKA_EXTRACTABLE).toBool();
		policy.cka_sensitive = template.get(CK.CKA_SENSITIVE).toBool();
		
		// These are set without reading the token: verify, encrypt and wrap are forced off, and
		// private is forced on.
		policy.cka_verify = policy.cka_encrypt = policy.cka_wrap = false;
		policy.cka_private = true;
	}

	@Override
	public CKKey rekey() throws CKException {
		throw new CKException("RE-KEY", CK.CKR_FUNCTION_NOT_SUPPORTED);
	}
}
