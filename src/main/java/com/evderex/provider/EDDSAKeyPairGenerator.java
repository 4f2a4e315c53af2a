package com.evderex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates Ed25519 key pairs on the token. Unlike RSA and EC, the pair is generated here: the
 * public key is a token object that EDDSASignature reads directly, so it must exist on return.
 * KeyStore.setKeyEntry later renames the private key to its alias.
 */
public final class EDDSAKeyPairGenerator extends KeyPairGeneratorSpi {

	private KeyParameters keyParams = null;

	/**
	 * Ed25519 is the only curve, so only its size (255, or 256 as often written) is accepted. The
	 * token draws its own randomness, so random is not used.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		// Both 255 and 256 name Ed25519. A size-only initialize drops the KeyParameters from an
		// earlier spec.
		if(keysize != 255 && keysize != 256)
			throw new InvalidParameterException("Unsupported key size " + keysize);
		keyParams = null;
	}

	/**
	 * Takes a KeyGenSpec carrying KeyParameters, with no size or the Ed25519 size.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// A KeyGenSpec that wraps another parameter spec is refused. Only its size and parameters
		// are read.
		if(!(params instanceof KeyGenSpec) || ((KeyGenSpec)params).original != null)
			throw new InvalidAlgorithmParameterException("KeyGenSpec required");
		final int size = ((KeyGenSpec)params).bitSize;
		// Zero means no size was given.
		if(size != 0 && size != 255 && size != 256)
			throw new InvalidAlgorithmParameterException("Unsupported key size " + size);
		keyParams = ((KeyGenSpec)params).params;
	}

	@Override
	public KeyPair generateKeyPair() {
		EDDSAPublicKey pub = new EDDSAPublicKey();
		// Generation goes through save with no alias, into the default key store.
		EDDSAPrivateKey prv = new EDDSAPrivateKey().initForGenerate(keyParams, pub);
		try {
			prv.save(); // This sets pub.pkcs11Key
		} catch (KeyStoreException e) {
			// The checked KeyStoreException is wrapped because generateKeyPair cannot throw it.
			throw new ProviderException(e);
		}
		return new KeyPair(pub, prv);
	}
}
