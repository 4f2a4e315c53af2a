package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKLIMAPrivateKey;
import com.evderex.pkcs11.CKPrivateKey;

import java.security.KeyStoreException;
import java.security.PrivateKey;

/**
 * Private LIMA key backed by a PKCS#11 object only. There is no software key and no unwrap, so
 * saving a key that is not on the token yet generates it.
 */
public final class LIMAPrivateKey extends DYKey implements PrivateKey
{
	/**
	 * Fixed at 1 so a serialized key keeps reading back while the fields keep their form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until generate runs, unless the constructor was handed a key already on the token.
	 */
	CKLIMAPrivateKey pkcs11Key = null;
	KeyParameters keyParams = null;
	/**
	 * Set only by initForGenerate. It stays null for a key built from a token object, and generate
	 * then fills no public key.
	 */
	private LIMAPublicKey genPublicKey = null;

	LIMAPrivateKey()
	{
	}

	LIMAPrivateKey(CKLIMAPrivateKey pkcs11Key)
	{
		this.pkcs11Key = pkcs11Key;
	}

	@Override
	protected CKPrivateKey getPkcs11Key()
	{
		return pkcs11Key;
	}

	/**
	 * Not reached: the key holds no unwrap info.
	 */
	@Override
	protected void unwrap(String alias) throws KeyStoreException
	{
		throw new KeyStoreException("Not supported");
	}

	/**
	 * Not reached: the key holds no software key.
	 */
	@Override
	protected void create(KeyStore store, String alias) throws KeyStoreException
	{
		throw new KeyStoreException("Not supported");
	}

	@Override
	protected void generate(KeyStore store, String alias) throws KeyStoreException
	{
		try
		{
			// Replaces any earlier pkcs11Key with the token object named by alias.
			pkcs11Key = CKLIMAPrivateKey.generate(store.slot, alias, KeyParameters.toPolicy(keyParams));
		}
		catch (CKException e)
		{
			throw new KeyStoreException(e);
		}

		// The paired public key has no token object of its own until this point.
		if (genPublicKey != null)
		{
			try
			{
				genPublicKey.pkcs11Key = pkcs11Key.getPublicKey();
			}
			catch (CKException e)
			{
				throw new KeyStoreException(e);
			}
		}
	}

	/**
	 * Needs a non-null genPublicKey, which is used below. Returns this so the pair can be built
	 * and linked in one expression.
	 */
	LIMAPrivateKey initForGenerate(KeyParameters keyParams, LIMAPublicKey genPublicKey)
	{
		this.keyParams = keyParams;
		this.genPublicKey = genPublicKey;
		// Links both ways, so LIMACipher can save this private key through the public key.
		genPublicKey.prvKey = this;
		return this;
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
