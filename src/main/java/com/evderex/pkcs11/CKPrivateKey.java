package com.evderex.pkcs11;

import java.util.Map;

/**
 * Every private key gets class 3 here.
 */
public abstract class CKPrivateKey extends CKKey {
	CKPrivateKey() {
		clazz = 3;
	}
	
	@Override
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		super.prepareReadTemplate(template);
		addReadTemplate(template, 264);
		addReadTemplate(template, 261);
		addReadTemplate(template, 263);
		addReadTemplate(template, 354);
		addReadTemplate(template, 259);
	}
	
	@Override
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		super.saveReadTemplate(template);
		
		policy.cka_sign = template.get(264).toBool();
		policy.cka_decrypt = template.get(261).toBool();
		policy.cka_unwrap = template.get(263).toBool();
		policy.cka_extractable = template.get(354).toBool();
		policy.cka_sensitive = template.get(259).toBool();
		
		// These flags are never read for a private key; they are always forced false, and private
		// is always true.
		policy.cka_verify = policy.cka_encrypt = policy.cka_wrap = false;
		policy.cka_private = true;
	}

	@Override
	public CKKey rekey() throws CKException {
		// Private keys cannot be rekeyed. This always throws with rv 84.
		throw new CKException("RE-KEY", 84);
	}
}
