/*
 * Converts key specs into this provider's EC keys and back. Both generate methods first unwrap a
 * KeyFactorySpec into its inner spec and key parameters. They then pass both to ECPublicKey or to
 * ECPrivateKey.initForImport. Public keys can be read back as an X.509 encoding through the SunEC
 * factory, or as an ECPublicKeySpec built from the key's point and params. Translation keeps this
 * provider's keys as they are and wraps keys that implement the standard EC key interfaces.
 */
package com.evderex.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if(keySpec == null) throw new InvalidKeySpecException("keySpec == null");

		// Stays null unless the spec is a KeyFactorySpec, so a plain spec is imported without key
		// parameters.
		KeyParameters p = null;
		if(keySpec instanceof KeyFactorySpec) {
			final KeyFactorySpec s = (KeyFactorySpec)keySpec;
			keySpec = s.original;
			p = s.params;
		}

		// Checked after unwrapping, so a KeyFactorySpec around any other spec type falls through
		// to the error below, which names the inner class.
		if(keySpec instanceof ECPublicKeySpec || keySpec instanceof X509EncodedKeySpec) {
			try {
				return new ECPublicKey(keySpec, p);
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeySpecException(e);
			} catch (NoSuchProviderException e) {
				throw new InvalidKeySpecException(e);
			}
		}

		throw new InvalidKeySpecException("Must use ECPublicKeySpec or X509EncodedKeySpec; was " + keySpec.getClass().getName());
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if(keySpec == null) throw new InvalidKeySpecException("keySpec == null");

		KeyParameters p = null;
		if(keySpec instanceof KeyFactorySpec) {
			final KeyFactorySpec s = (KeyFactorySpec)keySpec;
			keySpec = s.original;
			p = s.params;
		}

		if(keySpec instanceof ECPrivateKeySpec || keySpec instanceof PKCS8EncodedKeySpec) {
			try {
				return new ECPrivateKey().initForImport(p, keySpec);
			} catch (Exception e) {
				throw new InvalidKeySpecException(e);
			}
		}

		throw new InvalidKeySpecException("Must use ECPrivateKeySpec or PKCS8EncodedKeySpec; was " + keySpec.getClass().getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		if(key == null || keySpec == null) throw new InvalidKeySpecException("key and keySpec must not be null");

		// Only this provider's public keys can be exported; private keys and any other requested
		// spec class reach the final throw.
		if(key instanceof ECPublicKey && X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
			try {
				return KeyFactory.getInstance("EC", "SunEC").getKeySpec(key, keySpec);
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeySpecException("Could not encode key", e);
			} catch (NoSuchProviderException e) {
				throw new InvalidKeySpecException("Could not encode key", e);
			}
		}
		else if(key instanceof ECPublicKey && ECPublicKeySpec.class.isAssignableFrom(keySpec)) {
			return (T) new ECPublicKeySpec(((ECPublicKey)key).getW(), ((ECPublicKey)key).getParams());
		}
		else
			throw new InvalidKeySpecException("Could not encode key");
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if(key == null)
			throw new InvalidKeyException("CKKey must not be null");

		// Own key classes are checked before the standard interfaces, which ECPrivateKey also
		// implements, so they are returned unchanged rather than wrapped again.
		if(key instanceof ECPrivateKey)
			return key;

		if(key instanceof ECPublicKey)
			return key;

		if(key instanceof java.security.interfaces.ECPublicKey)
			return new ECPublicKey((java.security.interfaces.ECPublicKey) key);

		if(key instanceof java.security.interfaces.ECPrivateKey)
			try {
				// The foreign private key becomes the software key, and its curve must be one that
				// ECCurve.find recognizes.
				return new ECPrivateKey().initForImport((java.security.interfaces.ECPrivateKey) key);
			} catch (KeyStoreException e) {
				throw new InvalidKeyException(e);
			}

		throw new InvalidKeyException("CKKey must be instance of CKPublicKey or CKPrivateKey");
	}
}
