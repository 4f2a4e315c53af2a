package com.evderex.provider;

import com.evderex.pkcs11.ECCurve;

import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Public EC key whose material is a software key. For a generated pair, sw stays null until the
 * private key is saved.
 */
public final class ECPublicKey implements java.security.interfaces.ECPublicKey {

	private static final long serialVersionUID = 1L;

	/**
	 * SW key
	 */
	private java.security.interfaces.ECPublicKey sw = null;

	/**
	 * Private key this public key was generated with. Can be null
	 */
	ECPrivateKey prvKey = null;

	/**
	 * Empty key for a generated pair. getSoftwareKey fills it through prvKey.
	 */
	ECPublicKey() {
	}

	/**
	 * keyParams is not used.
	 */
	ECPublicKey(KeySpec keySpec, KeyParameters keyParams) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		init(keySpec);
	}

	ECPublicKey(java.security.interfaces.ECPublicKey key) {
		this.sw = key;
	}

	/**
	 * Same lookup order as the private key: SunEC, then IBMJCE.
	 */
	private void init(KeySpec keySpec) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		// Only a missing provider or algorithm falls back to IBMJCE. An InvalidKeySpecException
		// from SunEC reaches the caller.
		try {
			this.sw = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC", "SunEC").generatePublic(keySpec);
		}
		catch (NoSuchProviderException ex) {
			this.sw = null;
		}
		catch (NoSuchAlgorithmException ex) {
			this.sw = null;
		}

		if(this.sw == null) {
			// If IBMJCE is also absent, its NoSuchProviderException reaches the caller.
			this.sw = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC", "IBMJCE").generatePublic(keySpec);
		}
	}

	/**
	 * Used by private key
	 */
	void init(ECCurve curve, ECPoint point) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		init(new ECPublicKeySpec(point, curve.getSpec()));
	}

	java.security.interfaces.ECPublicKey getSoftwareKey() {
		// Once sw is set, later calls return it without touching the token.
		if(sw != null)
			return sw;
		// Saving the generated private key initializes this public key
		if(prvKey != null) {
			try {
				prvKey.save();
			} catch (KeyStoreException e) {
				throw new ProviderException(e);
			}
		}
		// This may still be null when no private key is linked.
		return sw;
	}

	@Override
	public ECPoint getW() {
		// Throws ProviderException if no software key can be obtained, for example when the
		// save fails.
		return getSoftwareKey().getW();
	}

	@Override
	public ECParameterSpec getParams() {
		return getSoftwareKey().getParams();
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return getSoftwareKey().getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return getSoftwareKey().getEncoded();
	}
}
