/*
 * Represents an EC private key that gets its data from one of three sources before it becomes a
 * token key: an imported software key, generation together with a linked public key, or
 * unwrapping. Each initFor method records its input. The create, generate or unwrap callback then
 * fills pkcs11Key in the key store's slot, using the policy from keyParams and the curve.
 * swKeyPresent and unwrapInfoPresent report which source is pending. Curve parameters come from
 * the stored curve or, when it is unset, from the token key.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKECPrivateKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPrivateKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.ECCurve;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * DyKey implementation for ECPrivate Key interface.
 */
public final class ECPrivateKey extends DYKey implements java.security.interfaces.ECPrivateKey {

	private static final long serialVersionUID = 1L;

	/**
	 * SW key if any
	 */
	private java.security.interfaces.ECPrivateKey sw = null;

	/**
	 * Public key to be filled in once the key pair is generated
	 */
	private ECPublicKey genPublicKey = null;

	/**
	 * Parameters for key generation or unwrap
	 */
	KeyParameters keyParams = null;

	/**
	 * Set by the import and generate paths; left null for a key built around an existing
	 * CKECPrivateKey, where getCurve reads it from the token key.
	 */
	ECCurve curve = null;

	/**
	 * DyKey implementation. If initialized - the key is valid
	 */
	CKECPrivateKey pkcs11Key = null;

	/**
	 * DyKey implementation. The key is not initialized and should be read unwrap
	 */
	private UnwrapInfo unwrapInfo = null;

	ECPrivateKey() {
	}

	@Override
	protected CKPrivateKey getPkcs11Key() {
		return pkcs11Key;
	}

	ECPrivateKey(CKECPrivateKey pkcs11Key) {
		this.pkcs11Key = pkcs11Key;
	}

	ECPrivateKey initForUnwrap(UnwrapInfo unwrapInfo) {
		this.unwrapInfo = unwrapInfo;
		return this;
	}

	ECPrivateKey initForImport(KeyParameters keyParams, KeySpec keySpec) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, KeyStoreException {
		this.keyParams = keyParams;

		// Tries SunEC first, then falls back to IBMJCE
		try {
			// Only a missing provider or algorithm leads to the IBMJCE fallback; an
			// InvalidKeySpecException from SunEC propagates to the caller.
			this.sw = (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC", "SunEC").generatePrivate(keySpec);
		}
		catch (NoSuchProviderException ex) {
			this.sw = null;
		}
		catch (NoSuchAlgorithmException ex) {
			this.sw = null;
		}

		if(this.sw == null) {
			this.sw = (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC", "IBMJCE").generatePrivate(keySpec);
		}

		// An imported key is rejected unless ECCurve.find returns a curve for its parameters,
		// since create needs that curve.
		this.curve = ECCurve.find(this.sw.getParams());
		if(this.curve == null)
			throw new KeyStoreException("Unsupported EC curve");

		return this;
	}

	ECPrivateKey initForImport(java.security.interfaces.ECPrivateKey keySpec) throws KeyStoreException {
		this.sw = keySpec;
		this.curve = ECCurve.find(this.sw.getParams());
		if(this.curve == null)
			throw new KeyStoreException("Unsupported EC curve");

		return this;
	}

	ECPrivateKey initForGenerate(KeyParameters keyParams, ECPublicKey publicKey, ECCurve curve) {
		this.keyParams = keyParams;
		this.curve = curve;

		this.genPublicKey = publicKey;
		// This back link and genPublicKey let generate fill in the public key's curve and point
		// once the pair exists on the token.
		publicKey.prvKey = this;
		return this;
	}

	private ECCurve getCurve() throws KeyStoreException {
		if(curve == null) {
			try {
				// Read once and cached, so later getParams calls do not query the token again.
				curve = pkcs11Key.getCurve();
			} catch (CKException e) {
				throw new KeyStoreException(e);
			}
		}
		return curve;
	}

	@Override
	protected void create(KeyStore ks, String alias) throws KeyStoreException {
		try {
			// Sends only the software key's scalar S together with the curve and the policy, so
			// this path needs a prior initForImport.
			pkcs11Key = CKECPrivateKey.create(ks.slot, alias, KeyParameters.toPolicy(keyParams), curve, sw.getS());
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}

	@Override
	protected void generate(KeyStore ks, String alias) throws KeyStoreException {
		try {
			pkcs11Key = CKECPrivateKey.generate(ks.slot, alias, KeyParameters.toPolicy(keyParams), curve);
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}

		// Initialize public key if used
		if(genPublicKey != null) {
			try {
				genPublicKey.init(curve, pkcs11Key.getPoint());
			} catch (Throwable e) {
				throw new KeyStoreException(e);
			}
		}
	}

	@Override
	protected void unwrap(String alias) throws KeyStoreException {
		CK_ATTRIBUTE[] t = CKECPrivateKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(keyParams));
		pkcs11Key = unwrapInfo.unwrap(CKECPrivateKey.class, t);
		// Cleared after use so that unwrapInfoPresent reports false afterwards.
		unwrapInfo = null;
	}

	@Override
	protected boolean swKeyPresent() {
		return sw != null;
	}

	@Override
	protected boolean unwrapInfoPresent() {
		return unwrapInfo != null;
	}

	@Override
	public BigInteger getS() {
		return null;
	}

	@Override
	public ECParameterSpec getParams() {
		try {
			return getCurve().getSpec();
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		// Format and encoding come from the software key when one was imported; otherwise the
		// format is PKCS#8 and no encoding is returned.
		return sw != null ? sw.getFormat() : "PKCS#8";
	}

	@Override
	public byte[] getEncoded() {
		return sw != null ? sw.getEncoded() : null;
	}
}
