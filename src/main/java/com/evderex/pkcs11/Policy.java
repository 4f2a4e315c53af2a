package com.evderex.pkcs11;

/**
 * Usage and storage flags of a token object. The defaults are a token object usable for encrypt,
 * decrypt, sign, verify, wrap, unwrap and derive, sensitive, not extractable, not private and not
 * trusted.
 */
public final class Policy {
	/**
	 * The fields are public and key builders read them directly, as in p.cka_verify. Setters are
	 * not the only way to change a flag.
	 */
	public boolean cka_token = true;
	public boolean cka_private = false;
	public boolean cka_sensitive = true;
	public boolean cka_extractable = false;
	public boolean cka_encrypt = true;
	public boolean cka_decrypt = true;
	public boolean cka_sign = true;
	public boolean cka_verify = true;
	public boolean cka_wrap = true;
	public boolean cka_unwrap = true;
	public boolean cka_derive = true;
	public boolean cka_trusted = false;
	
	// The setters return this policy, so they can be chained on a new Policy()
	public Policy setToken(boolean token) {
		cka_token = token;
		return this;
	}
	
	public Policy setDerive(boolean derive) {
		cka_derive = derive;
		return this;
	}
	
	public Policy setTrusted(boolean trusted) {
		cka_trusted = trusted;
		return this;
	}
	
	/**
	 * Only decrypt has a getter. The other flags are read from the fields.
	 */
	public boolean getDecrypt() {
		return cka_decrypt;
	}
}
