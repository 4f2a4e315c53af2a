/*
 * Wraps a software RSA public key built with a JDK KeyFactory, either directly from a spec or an
 * existing key, or later from a generated private key. When it belongs to a generated
 * RSAPrivateKey, sw stays null until that key's generate calls init(N, E). getModulus,
 * getPublicExponent, getFormat and getEncoded go through getSoftwareKey, which asks the linked
 * private key to save when sw is still null. createTrusted copies the modulus and exponent into a
 * token object flagged trusted.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKRSAPublicKey;
import com.evderex.pkcs11.Policy;
import com.evderex.pkcs11.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

public final class RSAPublicKey implements java.security.interfaces.RSAPublicKey
{
	private static final long serialVersionUID = 1L;
	private java.security.interfaces.RSAPublicKey sw = null;
	
	// Private key this public key was generated with. Can be null
	RSAPrivateKey prvKey = null;

	RSAPublicKey()
	{
	}

	RSAPublicKey(KeySpec keySpec, KeyParameters keyParams) throws
		NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException
	{
		init(keySpec);
	}

	RSAPublicKey(java.security.interfaces.RSAPublicKey key)
	{
		sw = key;
	}

	private void init(KeySpec keySpec) throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchProviderException
	{
		KeyFactory kf = null;
		// Same provider fallback order as RSAPrivateKey.initForImport: SunRsaSign, IBMJCE, then
		// IBMJSSE2, with only the last failure reaching the caller.
		try { kf = KeyFactory.getInstance("RSA", "SunRsaSign"); }
		catch (NoSuchProviderException e) { kf = null; }
		catch (NoSuchAlgorithmException e) { kf = null; }
		if (kf == null)
		{
			try { kf = KeyFactory.getInstance("RSA", "IBMJCE"); }
			catch (NoSuchProviderException e) { kf = null; }
			catch (NoSuchAlgorithmException e) { kf = null; }
		}
		if (kf == null) kf = KeyFactory.getInstance("RSA", "IBMJSSE2");
		sw = (java.security.interfaces.RSAPublicKey)kf.generatePublic(keySpec);
	}

	// Used by private key
	void init(BigInteger N, BigInteger E) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchProviderException
	{
		init(new RSAPublicKeySpec(N, E));
	}

	@Override
	public BigInteger getModulus()
	{
		// Throws ProviderException if no software key can be obtained, for example when the
		// save fails.
		return getSoftwareKey().getModulus();
	}

	@Override
	public BigInteger getPublicExponent()
	{
		return getSoftwareKey().getPublicExponent();
	}

	@Override
	public String getAlgorithm()
	{
		return "RSA";
	}

	@Override
	public String getFormat()
	{
		return getSoftwareKey().getFormat();
	}

	@Override
	public byte[] getEncoded()
	{
		return getSoftwareKey().getEncoded();
	}

	// Not part of public interface
	int getBitSize()
	{
		// A multiple of 8 derived from the modulus byte size; it goes through getModulus, so it
		// can trigger saving of the linked private key.
		return Utils.bigIntByteSize(getModulus()) * 8;
	}

	java.security.interfaces.RSAPublicKey getSoftwareKey()
	{
		if (sw != null)
			return sw;
		// Saving the generated private key initializes this public key
		if (prvKey != null)
		{
			try { prvKey.save(); }
			catch (KeyStoreException e) { throw new ProviderException(e); }
		}
		// Returns null when neither a software key nor a linked private key is present.
		return sw;
	}

	void createTrusted(KeyStore store, String alias) throws KeyStoreException
	{
		// Requires sw to be set already; the token object gets a fresh Policy whose only setting
		// made here is the trusted flag.
		BigInteger E = sw.getPublicExponent();
		BigInteger N = sw.getModulus();
		Policy policy = new Policy();
		policy.setTrusted(true);
		try { CKRSAPublicKey.create(store.slot, alias, policy, N, E); }
		catch (CKException e) { throw new KeyStoreException(e); }
	}
}
