/*
 * Carries key parameters into key generation together with either a wrapped parameter spec or a
 * bit size. The spec constructor sets bitSize to 0, and the size constructor leaves original null.
 */
package com.evderex.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Class used to send parameters to key generation
 */
public class KeyGenSpec implements AlgorithmParameterSpec {

	final KeyParameters params;
	final AlgorithmParameterSpec original;
	final int bitSize;

	public KeyGenSpec(AlgorithmParameterSpec spec, KeyParameters params) {
		this.original = spec;
		this.params = params;
		this.bitSize = 0;
	}

	public KeyGenSpec(int bitSize, KeyParameters params) {
		this.original = null;
		this.params = params;
		this.bitSize = bitSize;
	}

}
