package com.evderex.provider;

import com.evderex.pkcs11.Policy;

/**
 * Parameters a caller hands in for a new key, through KeyGenSpec or KeyFactorySpec.
 */
public class KeyParameters {

	/**
	 * Null gives null, so that each key builder keeps its own default policy.
	 */
	static Policy toPolicy(KeyParameters params) {
		if(params == null)
			return null;
		// Any non-null params give a new Policy with its defaults.
		return new Policy();
	}
}
