/*
 * Holds a symmetric key that is either a software SecretKeySpec or a PKCS#11 token object, filled
 * the same three ways as the RSA private key: import then create, unwrap data then unwrap, or a
 * requested size then generate. keyType holds a PKCS#11 key type, -1 when unknown, and bitSize is
 * 0 when unknown; both are read lazily from the token when missing. getAlgorithm maps the key type
 * back to a JDK name that algToKeyType accepts again, so the five supported types round-trip.
 */
package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends DYKey implements javax.crypto.SecretKey
{
	private static final long serialVersionUID = 1L;
	CKSecretKey pkcs11Key = null;
	int bitSize = 0;
	/**
	 * -1 means not yet known; getKeyType fills it from the token.
	 */
	private int keyType = -1;
	private javax.crypto.SecretKey sw = null;
	private KeyParameters keyParams = null;
	private UnwrapInfo unwrapInfo = null;

	SecretKey()
	{
	}

	SecretKey(CKSecretKey pkcs11Key)
	{
		this.pkcs11Key = pkcs11Key;
	}

	@Override
	protected CKSecretKey getPkcs11Key()
	{
		return pkcs11Key;
	}

	@Override
	protected void unwrap(String alias) throws KeyStoreException
	{
		// The template carries the keyType set by initForUnwrap, so the unwrapped object gets that
		// key type.
		CK_ATTRIBUTE[] template = CKSecretKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(keyParams), keyType);
		pkcs11Key = unwrapInfo.unwrap(CKSecretKey.class, template);
		unwrapInfo = null;
	}

	@Override
	protected void create(KeyStore store, String alias) throws KeyStoreException
	{
		try
		{
			// Requires sw from initForImport; its raw encoded bytes are copied to the token.
			pkcs11Key = CKSecretKey.create(store.slot, alias, KeyParameters.toPolicy(keyParams), keyType, sw.getEncoded()); 
		}
		catch (CKException e)
		{
			throw new KeyStoreException(e);
		}
	}

	@Override
	protected void generate(KeyStore store, String alias) throws KeyStoreException
	{
		try
		{
			pkcs11Key = CKSecretKey.generate(store.slot, alias, KeyParameters.toPolicy(keyParams), keyType, bitSize); 
		}
		catch (CKException e)
		{
			throw new KeyStoreException(e);
		}
	}

	@Override
	protected boolean swKeyPresent()
	{
		return sw != null;
	}

	@Override
	protected boolean unwrapInfoPresent()
	{
		return unwrapInfo != null;
	}

	SecretKey initForUnwrap(UnwrapInfo unwrapInfo, int keyType)
	{
		this.unwrapInfo = unwrapInfo;
		this.keyType = keyType;
		return this;
	}

	SecretKey initForImport(KeyParameters keyParams, int keyType, SecretKeySpec keySpec) throws KeyStoreException
	{
		String alg = keySpec.getAlgorithm();
		int algKeyType = -1; 
		// Any "Hmac..." name (such as "HmacSHA256") is a generic secret, as "Hmac" is.
		try { algKeyType = algToKeyType(alg.regionMatches(true, 0, "Hmac", 0, 4) ? "Hmac" : alg); }
		catch (NoSuchAlgorithmException e) { }
		// An explicit keyType overrides the spec's algorithm, but only when that algorithm is
		// itself one of the names the provider knows; an unknown name is refused either way.
		if (keyType == -1)
			keyType = algKeyType;
		if (algKeyType == -1)
			throw new KeyStoreException("Unsupported key type");
		sw = keySpec;
		this.keyType = keyType;
		this.keyParams = keyParams;
		// Derived from the raw bytes, so a 32-byte AES key gives 256.
		bitSize = keySpec.getEncoded().length*8;
		return this;
	}

	SecretKey initForGenerate(KeyParameters keyParams, int keyType, int genBitSize)
	{
		this.keyParams = keyParams;
		bitSize = genBitSize;
		this.keyType = keyType;
		return this;
	}

	// Not part of the public interface
	int getBitSize() throws KeyStoreException
	{
		if (bitSize == 0)
		{
			// With bitSize still 0 a token key must be present; a failed read keeps 0, so the next
			// call tries again.
			try { bitSize = pkcs11Key.getBitSize(); }
			catch (CKException e) { throw new KeyStoreException(e); }
		}
		return bitSize;
	}

	// Not part of the public interface
	// PKCS#11 key type
	int getKeyType() throws KeyStoreException
	{
		if (keyType == -1)
		{
			// Same caching as getBitSize: the value is fetched once, and a failure leaves -1 so it
			// is retried.
			try { keyType = pkcs11Key.getKeyType();	}
			catch (CKException e) { throw new KeyStoreException(e); }
		}
		return keyType;
	}

	@Override
	// Java standard key type
	public String getAlgorithm()
	{
		int type;
		// A failed lookup and an unmapped type both read as "Unknown", since this interface method
		// cannot throw a checked exception.
		try { type = getKeyType(); }
		catch (KeyStoreException e) { return "Unknown"; }
		switch (type)
		{
		case CK.CKK_AES:
			return "AES";
		case CK.CKK_DES3:
			return "DESede";
		case CK.CKK_GENERIC_SECRET:
			return "Hmac";
		case CK.DYCKK_AES_XTS:
			return "AESXTS";
		case CK.DYCKK_AES_SIV:
			return "AESSIV";
		default:
			return "Unknown";
		}
	}

	@Override
	public String getFormat()
	{
		if (sw != null)
			return sw.getFormat();
		return "RAW";
	}

	@Override
	public byte[] getEncoded()
	{
		if (sw != null)
			return sw.getEncoded();
		if (pkcs11Key != null)
		{
			// Token errors become ProviderException because getEncoded declares no checked
			// exception.
			try { return pkcs11Key.getValue(); }
			catch (CKException e) { throw new ProviderException(e); }
		}
		return null;
	}

	static int algToKeyType(String alg) throws NoSuchAlgorithmException
	{
		// Names must match exactly apart from case; a name like "HmacSHA256" is only accepted
		// through the prefix check in initForImport.
		if (alg.equalsIgnoreCase("AES"))
			return CK.CKK_AES;
		else if (alg.equalsIgnoreCase("DESede"))
			return CK.CKK_DES3;
		else if (alg.equalsIgnoreCase("Hmac"))
			return CK.CKK_GENERIC_SECRET;
		else if (alg.equalsIgnoreCase("AESXTS"))
			return CK.DYCKK_AES_XTS;
		else if (alg.equalsIgnoreCase("AESSIV"))
			return CK.DYCKK_AES_SIV;
		else
			throw new NoSuchAlgorithmException("Unsupported algorithm " + alg);
	}
}
