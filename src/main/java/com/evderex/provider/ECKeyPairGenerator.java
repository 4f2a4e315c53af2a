package com.evderex.provider;

import com.evderex.pkcs11.ECCurve;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Prepares EC key pairs on the curves ECCurve knows. The private key is generated on the token
 * when it is first saved: by use, by reading its public key, or by KeyStore.setKeyEntry, which
 * also names it.
 */
public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

	/**
	 * This curve is used when initialize is never called.
	 */
	private ECCurve curve = ECCurve.find("secp256r1");
	private KeyParameters keyParams = null;

	/**
	 * A size picks the first curve of that size, so 256 gives secp256r1. The token draws its own
	 * randomness, so random is not used.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		ECCurve c = ECCurve.find(keysize);
		if(c == null)
			throw new InvalidParameterException("Unsupported key size " + keysize);
		curve = c;
		// A size-only initialize drops the KeyParameters from an earlier spec.
		keyParams = null;
	}

	/**
	 * Takes a KeyGenSpec (a bit size or a curve spec, with KeyParameters), an ECGenParameterSpec
	 * naming the curve, or an ECParameterSpec.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		KeyParameters p = null;
		ECCurve c = null;
		if(params instanceof KeyGenSpec) {
			final KeyGenSpec s = (KeyGenSpec)params;
			p = s.params;
			// The wrapped original spec, if any, picks the curve below. bitSize picks it only when
			// there is none.
			params = s.original;
			if(params == null)
				c = ECCurve.find(s.bitSize);
		}
		if(params instanceof ECGenParameterSpec)
			c = ECCurve.find(((ECGenParameterSpec)params).getName());
		else if(params instanceof ECParameterSpec)
			c = ECCurve.find((ECParameterSpec)params);
		else if(params != null)
			throw new InvalidAlgorithmParameterException("KeyGenSpec, ECGenParameterSpec or ECParameterSpec required");
		// c is also null for null params, an unknown curve name, or an unknown bit size.
		if(c == null)
			throw new InvalidAlgorithmParameterException("Unsupported EC curve");
		curve = c;
		keyParams = p;
	}

	@Override
	public KeyPair generateKeyPair() {
		ECPublicKey pub = new ECPublicKey();
		// The private key is only prepared here. Nothing reaches the token until it is saved.
		return new KeyPair(pub, new ECPrivateKey().initForGenerate(keyParams, pub, curve));
	}
}
