package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.CK_MECHANISM;

import java.security.KeyStoreException;

/**
 * What a key needs to be unwrapped on the token later: the mechanism, the unwrapping key and the
 * wrapped bytes.
 */
final class UnwrapInfo
{
	private final CK_MECHANISM mechanism;
	private final CKKey unwrappingKey;
	private final byte[] wrapped;

	/**
	 * The wrapped array is stored as given, not copied, so it must stay unchanged until unwrap.
	 */
	UnwrapInfo(CK_MECHANISM mechanism, CKKey unwrappingKey, byte[] wrapped)
	{
		this.mechanism = mechanism;
		this.unwrappingKey = unwrappingKey;
		this.wrapped = wrapped;
	}

	/**
	 * The new key is made in the unwrapping key's slot.
	 */
	<T extends CKKey> T unwrap(Class<T> c, CK_ATTRIBUTE[] template) throws KeyStoreException
	{
		try
		{
			// Each call makes a new token key from the same bytes. CKException becomes
			// KeyStoreException for key store callers.
			return unwrappingKey.unwrap(c, mechanism, wrapped, template);
		}
		catch (CKException e)
		{
			throw new KeyStoreException(e);
		}
	}
}
