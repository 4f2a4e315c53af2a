/*
 * Represents an RSA private key that ends up as a PKCS#11 token object, reached from one of three
 * sources: a software CRT key (initForImport, then create copies its components to the slot),
 * unwrap data (initForUnwrap, then unwrap), or a requested size (initForGenerate, then generate).
 * pkcs11Key holds the token object once one of these has run or when it is passed to the
 * constructor, while sw keeps the software key for the getters. A key set up for generation is
 * linked to an RSAPublicKey, and generate fills that public key with the new modulus and exponent.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPrivateKey;
import com.evderex.pkcs11.CKRSAPrivateKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class RSAPrivateKey extends DYKey implements RSAPrivateCrtKey
{
	private static final long serialVersionUID = 1L;
	/**
	 * Software key from import; when it is null, the private CRT components read as null because
	 * they are never fetched from the token.
	 */
	private RSAPrivateCrtKey sw = null;

	CKRSAPrivateKey pkcs11Key = null;
	private UnwrapInfo unwrapInfo = null;
	KeyParameters keyParams = null;
	private RSAPublicKey genPublicKey = null;
	/**
	 * Requested size for generation, or a size cached by getBitSize; 0 means not yet known.
	 */
	private int bitSize = 0;

	RSAPrivateKey()
	{
	}

	RSAPrivateKey(CKRSAPrivateKey pkcs11Key)
	{
		this.pkcs11Key = pkcs11Key;
	}

	@Override
	protected CKPrivateKey getPkcs11Key()
	{
		return pkcs11Key;
	}

	@Override
	protected void unwrap(String alias) throws KeyStoreException
	{
		CK_ATTRIBUTE[] template = CKRSAPrivateKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(keyParams));
		pkcs11Key = unwrapInfo.unwrap(CKRSAPrivateKey.class, template);
		// Clearing unwrapInfo only after a successful unwrap makes unwrapInfoPresent report false
		// afterwards; if unwrap throws, the data stays for another attempt.
		unwrapInfo = null;
	}

	@Override
	protected void create(KeyStore store, String alias) throws KeyStoreException
	{
		try
		{
			// Needs sw to be set by initForImport; all eight CRT values go to the token, not only
			// the private exponent.
			pkcs11Key = CKRSAPrivateKey.create(store.slot, alias, KeyParameters.toPolicy(keyParams), sw.getModulus(), 
				sw.getPublicExponent(), sw.getPrivateExponent(), sw.getPrimeP(), sw.getPrimeQ(),
				sw.getPrimeExponentP(), sw.getPrimeExponentQ(), sw.getCrtCoefficient());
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
			pkcs11Key = CKRSAPrivateKey.generate(store.slot, alias, KeyParameters.toPolicy(keyParams), bitSize);
		}
		catch (CKException e)
		{
			throw new KeyStoreException(e);
		}
		
		// The public key is filled only after the token pair exists, since N and E are read from
		// the new token object; any failure, including a KeyFactory problem, is wrapped as
		// KeyStoreException.
		if (genPublicKey != null)
		{
			try
			{
				genPublicKey.init(pkcs11Key.getN(), pkcs11Key.getE());
			}
			catch (Throwable e)
			{
				throw new KeyStoreException(e);
			}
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

	RSAPrivateKey initForUnwrap(UnwrapInfo unwrapInfo)
	{
		this.unwrapInfo = unwrapInfo;
		return this;
	}

	RSAPrivateKey initForImport(KeyParameters keyParams, KeySpec keySpec)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException
	{
		this.keyParams = keyParams;
		KeyFactory kf = null;
		// Tries SunRsaSign, then IBMJCE, then IBMJSSE2; only a failure of the last lookup reaches
		// the caller.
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
		// The spec must yield a CRT key, otherwise this cast throws ClassCastException.
		sw = (RSAPrivateCrtKey)kf.generatePrivate(keySpec);
		return this;
	}

	RSAPrivateKey initForImport(RSAPrivateCrtKey key)
	{
		sw = key;
		return this;
	}

	RSAPrivateKey initForGenerate(KeyParameters keyParams, RSAPublicKey genPublicKey, int genBitSize)
	{
		this.keyParams = keyParams;
		this.genPublicKey = genPublicKey;
		bitSize = genBitSize;
		// genPublicKey must not be null here; the back link lets the public key ask this key to
		// save when its values are first needed.
		genPublicKey.prvKey = this;
		return this;
	}

	@Override
	public BigInteger getPrivateExponent()
	{
		return sw != null ? sw.getPrivateExponent() : null;
	}

	@Override
	public String getAlgorithm()
	{
		return "RSA";
	}

	@Override
	public String getFormat()
	{
		return sw != null ? sw.getFormat() : "PKCS#8";
	}

	@Override
	public byte[] getEncoded()
	{
		return sw != null ? sw.getEncoded() : null;
	}

	@Override
	public BigInteger getPrimeP()
	{
		return sw != null ? sw.getPrimeP() : null;
	}

	@Override
	public BigInteger getPrimeQ()
	{
		return sw != null ? sw.getPrimeQ() : null;
	}

	@Override
	public BigInteger getPrimeExponentP()
	{
		return sw != null ? sw.getPrimeExponentP() : null;
	}

	@Override
	public BigInteger getPrimeExponentQ()
	{
		return sw != null ? sw.getPrimeExponentQ() : null;
	}

	@Override
	public BigInteger getCrtCoefficient()
	{
		return sw != null ? sw.getCrtCoefficient() : null;
	}

	@Override
	public BigInteger getModulus()
	{
		if (sw != null)
			return sw.getModulus();
		else if (pkcs11Key != null)
		{
			// A token read error is reported as null rather than thrown, since the interface
			// method declares no checked exception.
			try { return pkcs11Key.getN(); }
			catch (CKException e) { return null; }
		}
		else
			return null;
	}

	@Override
	public BigInteger getPublicExponent()
	{
		if (sw != null)
			return sw.getPublicExponent();
		else if (pkcs11Key != null)
		{
			try { return pkcs11Key.getE(); }
			catch (CKException e) { return null; }
		}
		else
			return null;
	}

	// Not part of the public interface
	int getBitSize() throws KeyStoreException
	{
		// The result is cached; from a software key it is the byte size Utils.bigIntByteSize gives
		// for the modulus times 8, so a multiple of 8. A failed token read leaves 0, so a later
		// call tries again.
		if (bitSize == 0)
		{
			if (sw != null)
				bitSize = Utils.bigIntByteSize(sw.getModulus()) * 8;
			else if (pkcs11Key != null)
			{
				try { bitSize = pkcs11Key.getBitSize(); }
				catch (CKException e) { throw new KeyStoreException(e); }
			}
		}
		return bitSize;
	}

}
