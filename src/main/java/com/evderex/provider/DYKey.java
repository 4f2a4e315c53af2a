package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.security.Key;
import java.security.KeyStoreException;

/**
 * Base of the keys that live, or will live, on the token. A key with no PKCS#11 object yet is put
 * on the token by save, from whatever its init method left: unwrap info, a software key, or
 * nothing, in which case it is generated.
 */
public abstract class DYKey implements Key
{
	private static final long serialVersionUID = 1L;

	/**
	 * The token object, or null while the key is not on the token yet.
	 */
	protected abstract CKKey getPkcs11Key();

	/**
	 * Unwraps the key on the token under the given alias, from the unwrap info it holds.
	 */
	protected abstract void unwrap(String alias) throws KeyStoreException;

	/**
	 * Creates the key on the store's token under the given alias, from the software key it holds.
	 */
	protected abstract void create(KeyStore store, String alias) throws KeyStoreException;

	/**
	 * Generates the key on the store's token under the given alias.
	 */
	protected abstract void generate(KeyStore store, String alias) throws KeyStoreException;

	/**
	 * Whether the key holds a software key that create can put on the token.
	 */
	protected boolean swKeyPresent()
	{
		return false;
	}

	/**
	 * Whether the key holds unwrap info that unwrap can put on the token.
	 */
	protected boolean unwrapInfoPresent()
	{
		return false;
	}

	/**
	 * Saves the key in the default key store, with no alias.
	 */
	void save() throws KeyStoreException
	{
		save(DYCryptoProvider.getDefaultKeyStore(), null);
	}

	/**
	 * Puts the key on the token once: unwrapped if it holds unwrap info, else created from its
	 * software key, else generated. A key already on the token is only renamed to the alias; a
	 * null alias leaves its name as it is.
	 */
	void save(KeyStore store, String alias) throws KeyStoreException
	{
		// A key already on the token is never created again, so save may be called before every
		// use.
		if (getPkcs11Key() != null)
		{
			store.setAlias(this, alias);
			return;
		}
		// Unwrap info is used before a software key when both are present. A key with neither is
		// generated.
		if (unwrapInfoPresent())
			unwrap(alias);
		else if (swKeyPresent())
			create(store, alias);
		else
			generate(store, alias);
		// Registration follows only a successful unwrap, create or generate. An exception from any
		// of them skips it.
		store.register(this, alias);
	}
}
