/*
 * Wraps another key spec with key parameters, which ECKeyFactory unwraps and passes to the key it
 * creates.
 */
package com.evderex.provider;

import java.security.spec.KeySpec;

public class KeyFactorySpec implements KeySpec {

	final KeyParameters params;
	final KeySpec original;

	public KeyFactorySpec(KeySpec original, KeyParameters params) {
		this.params = params;
		this.original = original;
	}
}
