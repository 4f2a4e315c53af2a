package com.evderex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Prepares RSA key pairs. The private key is generated on the token when it is first saved: by
 * use, by reading its public key, or by KeyStore.setKeyEntry, which also names it.
 */
public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	/**
	 * These defaults are used when generateKeyPair runs without any initialize call.
	 */
	private int bitSize = 2048;
	private KeyParameters keyParams = null;

	/**
	 * The JDK's bounds; the token may refuse a size within them when the key is generated.
	 */
	private static boolean isValidSize(int size)
	{
		return size >= 512 && size <= 16384;
	}

	/**
	 * The token draws its own randomness, so random is not used.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		if (!isValidSize(keysize))
			throw new InvalidParameterException("Unsupported key size " + keysize);
		bitSize = keysize;
		// A size-only initialize drops the key parameters of an earlier spec.
		keyParams = null;
	}

	/**
	 * Takes a KeyGenSpec (a bit size or an RSAKeyGenParameterSpec, with KeyParameters) or an
	 * RSAKeyGenParameterSpec.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		KeyParameters p = null;
		int size;
		if (params instanceof KeyGenSpec)
		{
			p = ((KeyGenSpec)params).params;
			size = ((KeyGenSpec)params).bitSize;
			// From here on, params is the spec wrapped in the KeyGenSpec and may be null.
			params = ((KeyGenSpec)params).original;
		}
		else
			size = 0;
		// A bare or wrapped RSAKeyGenParameterSpec sets the size and overrides the KeyGenSpec's
		// bitSize. Otherwise only a KeyGenSpec with a nonzero bitSize and nothing wrapped is
		// accepted.
		if (params instanceof RSAKeyGenParameterSpec)
		{
			// The token always generates with the public exponent 65537.
			if (!RSAKeyGenParameterSpec.F4.equals(((RSAKeyGenParameterSpec)params).getPublicExponent()))
				throw new InvalidAlgorithmParameterException("Unsupported public exponent");
			size = ((RSAKeyGenParameterSpec)params).getKeysize();
		}
		else if (params != null || size == 0)
			throw new InvalidAlgorithmParameterException("KeyGenSpec or RSAKeyGenParameterSpec required");
		// Checked after unwrapping, so a wrapped spec's size meets the same bounds.
		if (!isValidSize(size))
			throw new InvalidAlgorithmParameterException("Unsupported key size " + size);
		bitSize = size;
		keyParams = p;
	}

	@Override
	public KeyPair generateKeyPair()
	{
		RSAPublicKey pub = new RSAPublicKey();
		// Each call returns a new pair. Under the class rule, the token key appears only when the
		// private key is first saved.
		return new KeyPair(pub, new RSAPrivateKey().initForGenerate(keyParams, pub, bitSize));
	}
}
