/*
 * Converts between key specifications and this provider's RSA key classes. The generate methods
 * take standard RSA specs, optionally wrapped in a KeyFactorySpec that carries KeyParameters, and
 * pass both the spec and those parameters to the key classes. Public keys can be exported as an
 * RSAPublicKeySpec built directly or as an X509EncodedKeySpec through the SunRsaSign factory. No
 * private key spec is produced.
 */
package com.evderex.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RSAKeyFactory extends KeyFactorySpi {
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException("keySpec == null");
		}
		KeyParameters keyParams = null;
		KeyFactorySpec keyFactorySpec = null;
		// A KeyFactorySpec is unwrapped to its original spec and its params are passed on; without
		// a wrapper, keyParams stays null.
		if (keySpec instanceof KeyFactorySpec) {
			keyFactorySpec = (KeyFactorySpec) keySpec;
			keySpec = keyFactorySpec.original;
			keyParams = keyFactorySpec.params;
		}
		if (!(keySpec instanceof RSAPublicKeySpec) && !(keySpec instanceof X509EncodedKeySpec)) {
			throw new InvalidKeySpecException("Must use RSAPublicKeySpec or X509EncodedKeySpec; was " + keySpec.getClass().getName());
		}
		try {
			// Provider lookup failures inside the key constructor are reported as spec errors.
			return new RSAPublicKey(keySpec, keyParams);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeySpecException(e);
		} catch (NoSuchProviderException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException("keySpec == null");
		}
		KeyParameters keyParams = null;
		KeyFactorySpec keyFactorySpec = null;
		if (keySpec instanceof KeyFactorySpec) {
			keyFactorySpec = (KeyFactorySpec) keySpec;
			keySpec = keyFactorySpec.original;
			keyParams = keyFactorySpec.params;
		}
		if (!(keySpec instanceof RSAPrivateCrtKeySpec) && !(keySpec instanceof PKCS8EncodedKeySpec)) {
			throw new InvalidKeySpecException("Must use RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec; was " + keySpec.getClass().getName());
		}
		try {
			// Any import failure, checked or not, becomes InvalidKeySpecException with the cause
			// kept.
			return new RSAPrivateKey().initForImport(keyParams, keySpec);
		} catch (Exception e) {
			throw new InvalidKeySpecException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		if (key == null || keySpec == null) {
			throw new InvalidKeySpecException("key and keySpec must not be null");
		}
		// Only public keys are exported; a private key or any other spec class reaches the final
		// error.
		if (key instanceof RSAPublicKey && X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
			try {
				return KeyFactory.getInstance("RSA", "SunRsaSign").getKeySpec(key, keySpec);
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeySpecException("Could not encode key", e);
			} catch (NoSuchProviderException e) {
				throw new InvalidKeySpecException("Could not encode key", e);
			}
		} else if (key instanceof RSAPublicKey && RSAPublicKeySpec.class.isAssignableFrom(keySpec)) {
			return (T) new RSAPublicKeySpec(((RSAPublicKey) key).getModulus(), ((RSAPublicKey) key).getPublicExponent());
		} else {
			throw new InvalidKeySpecException("Could not encode key");
		}
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("CKKey must not be null");
		}
		// Keys already of this provider's classes are returned as they are; foreign RSA public
		// keys are wrapped and CRT private keys imported.
		if (key instanceof RSAPrivateKey) {
			return key;
		}
		if (key instanceof RSAPublicKey) {
			return key;
		}
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			return new RSAPublicKey((java.security.interfaces.RSAPublicKey) key);
		}
		if (key instanceof RSAPrivateCrtKey) {
			try {
				return new RSAPrivateKey().initForImport((RSAPrivateCrtKey) key);
			} catch (Exception e) {
				throw new InvalidKeyException(e);
			}
		}
		throw new InvalidKeyException("CKKey must be instance of CKPublicKey or CKPrivateKey");
	}
}
