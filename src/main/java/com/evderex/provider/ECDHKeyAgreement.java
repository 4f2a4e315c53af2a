/*
 * Runs ECDH key agreement with an EC private key held by the hardware module. Init checks and
 * saves the private key and clears any peer point. doPhase checks the peer's curve and keeps its
 * point. generateSecret has the PKCS#11 key derive the shared secret, then clears the point. State
 * shared by the calls is prvKey and pub, and the order is init, then doPhase with lastPhase true,
 * then one generateSecret.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class providing algorithm support for ECDH
 *
 */
public class ECDHKeyAgreement extends KeyAgreementSpi {
	private ECPrivateKey prvKey = null;		// Private key
	private ECPoint pub = null;

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
	        if (!(key instanceof ECPrivateKey))
	            throw new InvalidKeyException("CKKey must be instance of CKECPrivateKey");
	        prvKey = (ECPrivateKey)key;
	        pub = null;
			try {
			     // The key is saved during init, so a key store failure shows up here as
			     // InvalidKeyException instead of during derivation.
			     prvKey.save();		// Saving to the store.
			} catch (KeyStoreException e) {
				throw new InvalidKeyException(e);
			}
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec param, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
	        // Only a null spec is accepted; any parameter object is rejected before the key is
	        // checked.
	        if (param != null)
	            throw new InvalidAlgorithmParameterException("Parameters not supported");
	        if (!(key instanceof ECPrivateKey))
	            throw new InvalidKeyException("CKKey must be instance of CKECPrivateKey");
	        prvKey = (ECPrivateKey)key;
	        pub = null;
	        try {
			     prvKey.save();		// Saving to the store.
			} catch (KeyStoreException e) {
				throw new InvalidKeyException(e);
			}
	}

	@Override
	protected Key engineDoPhase(Key publicKey, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        if (prvKey == null)
            throw new IllegalStateException("Not initialized");
        if (!lastPhase)
            throw new IllegalStateException("Only two party agreement supported, lastPhase must be true");
        if (pub != null)
            throw new IllegalStateException("Phase already executed");
        if (!(publicKey instanceof java.security.interfaces.ECPublicKey))
            throw new InvalidKeyException("CKKey must be a CKPublicKey with algorithm EC");
        java.security.interfaces.ECPublicKey ckPub = (java.security.interfaces.ECPublicKey)publicKey;
        // The key is rejected only when both the full parameters and the group order differ;
        // matching either one lets it through.
        if (!ckPub.getParams().equals(prvKey.getParams())
                && !ckPub.getParams().getOrder().equals(prvKey.getParams().getOrder()))
            throw new InvalidKeyException("EC curve doesn't match");
        // Only the peer's point is kept. Setting it also blocks any further doPhase until
        // generateSecret or a new init.
        pub = ckPub.getW();
        // With only two parties there is no intermediate key to hand back.
        return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
        // Requires both init and doPhase. The point is cleared afterwards, so the next agreement
        // needs a new doPhase.
        if ((prvKey == null) || (pub == null)) {
            throw new IllegalStateException("Not initialized correctly");
        }
        try {
				// The derivation runs in the module on the key's PKCS#11 object, using the peer
				// point set by doPhase.
				return prvKey.pkcs11Key.ecdh(pub);
		    } catch (CKException e) {
			  throw new ProviderException(e);
        } finally {
            // This runs whether the derivation succeeds or throws, so even a failed call needs a
            // new doPhase.
            pub = null;
        }
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        // The length is checked against the curve size before derivation, so a short buffer fails
        // without using up the point. For example, a size of 32 with offset 10 in a 40-byte array
        // gives 42 > 40 and throws.
        int secLen = prvKey.curve.getSize();
        if (offset + secLen > sharedSecret.length) {
            throw new ShortBufferException(
                "Need " + secLen + " bytes, only " + (sharedSecret.length - offset) + " available");
        }
        byte[] secret = this.engineGenerateSecret();
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        return secret.length;
	}

	@Override
	protected javax.crypto.SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
	       if (algorithm == null) throw new NoSuchAlgorithmException("Algorithm must not be null");
	        if (!algorithm.equals("TlsPremasterSecret")) {
	            throw new NoSuchAlgorithmException("Only supported for algorithm TlsPremasterSecret");
	        } else {
	            // The raw secret bytes are wrapped unchanged under the TlsPremasterSecret name.
	            return new SecretKeySpec(engineGenerateSecret(), "TlsPremasterSecret");
	        }
	}

}
