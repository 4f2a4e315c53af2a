package com.evderex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Prepares LIMA key pairs. The private key is generated on the token when it is first saved: by
 * LIMACipher, through either half, or by KeyStore.setKeyEntry, which also names it.
 */
public final class LIMAKeyPairGenerator extends KeyPairGeneratorSpi
{
	private KeyParameters keyParams = null;

	/**
	 * LIMA has one size, LIMACipher.N. The token draws its own randomness, so random is not used.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		// A size-only initialize also drops the KeyParameters set by an earlier spec.
		if (keysize != LIMACipher.N)
			throw new InvalidParameterException("Unsupported key size " + keysize);
		keyParams = null;
	}

	/**
	 * Takes a KeyGenSpec carrying KeyParameters, with no size or LIMACipher.N.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// A KeyGenSpec wrapping another spec is refused. Only its size and parameters are read.
		if (!(params instanceof KeyGenSpec) || ((KeyGenSpec)params).original != null)
			throw new InvalidAlgorithmParameterException("KeyGenSpec required");
		final int size = ((KeyGenSpec)params).bitSize;
		// Zero means no size was given.
		if (size != 0 && size != LIMACipher.N)
			throw new InvalidAlgorithmParameterException("Unsupported key size " + size);
		keyParams = ((KeyGenSpec)params).params;
	}

	@Override
	public KeyPair generateKeyPair()
	{
		LIMAPublicKey pub = new LIMAPublicKey();
		// Unlike EDDSA, nothing is generated here. The public half is handed to the private key
		// before either is saved.
		return new KeyPair(pub, new LIMAPrivateKey().initForGenerate(keyParams, pub));
	}
}
