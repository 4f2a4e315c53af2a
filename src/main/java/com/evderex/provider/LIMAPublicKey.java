package com.evderex.provider;

import com.evderex.pkcs11.CKLIMAPublicKey;

import java.security.PublicKey;

/**
 * Public LIMA key backed by a PKCS#11 object. For a generated pair, pkcs11Key stays null until the
 * private key is saved.
 */
public final class LIMAPublicKey implements PublicKey
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set from outside this class by LIMAPrivateKey.generate. Until then the key has no token
	 * object to work with.
	 */
	CKLIMAPublicKey pkcs11Key = null;

	// Private key this public key was generated with. Can be null
	LIMAPrivateKey prvKey = null;

	LIMAPublicKey()
	{
	}

	@Override
	public String getAlgorithm()
	{
		return "LIMA";
	}

	// The key has no encoding.
	@Override
	public String getFormat()
	{
		return null;
	}

	@Override
	public byte[] getEncoded()
	{
		return null;
	}
}
