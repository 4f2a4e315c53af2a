/*
 * Implements JCA signature engines for RSA PKCS#1 v1.5: signing runs on the token through a
 * PKCS#11 session opened from the private key, while verifying is handed to a JDK Signature
 * object. A non-null pubSignature selects the verify path, and engineInitSign clears it to select
 * signing. The nested classes only fix the mechanism, which picks both the token mechanism and the
 * JDK algorithm name. Each engineSign closes its session and the next update or sign opens a new
 * one through checkInit, so one initSign serves several signatures; raw CKM_RSA_PKCS input is
 * buffered and signed in one call.
 */
package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class RSASignature extends SignatureSpi
{
	private RSAPrivateKey prvKey = null;
	private Signature pubSignature = null;
	private int mechanismType;
	private Session session = null;
	private ByteArrayOutputStream buffer = null;

	static String getSunProvider(int mechanismType) throws InvalidAlgorithmParameterException
	{
		// Chooses the JDK provider for verification: raw PKCS#1 goes to SunJCE, each hashed
		// mechanism to SunRsaSign.
		switch (mechanismType)
		{
		case CK.CKM_SHA384_RSA_PKCS: return "SunRsaSign";
		case CK.CKM_SHA512_RSA_PKCS: return "SunRsaSign";
		case CK.CKM_SHA256_RSA_PKCS: return "SunRsaSign";
		case CK.CKM_RSA_PKCS:  return "SunJCE";
		case CK.CKM_SHA1_RSA_PKCS:  return "SunRsaSign";
		default:
			throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: " + mechanismType);
		}
	}

	static String mechanismTypeToHashName(int mechanismType) throws InvalidAlgorithmParameterException
	{
		// The result is joined with "WithRSA", so CKM_SHA256_RSA_PKCS becomes "SHA256WithRSA" and
		// the raw mechanism "NONEWithRSA".
		switch (mechanismType)
		{
		case CK.CKM_SHA384_RSA_PKCS: return "SHA384";
		case CK.CKM_SHA512_RSA_PKCS: return "SHA512";
		case CK.CKM_SHA256_RSA_PKCS: return "SHA256";
		case CK.CKM_RSA_PKCS:  return "NONE";
		case CK.CKM_SHA1_RSA_PKCS:  return "SHA1";
		default:
			throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: " + mechanismType);
		}
	}

	RSASignature(int mechanismType)
	{
		this.mechanismType = mechanismType;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		// A signing session from an earlier initSign is not needed for verification.
		closeSession();
		if (publicKey instanceof RSAPublicKey)
		{
			// An RSAPublicKey from this package is replaced by its software key, which may first
			// save a linked generated private key.
			publicKey = ((RSAPublicKey)publicKey).getSoftwareKey();
		}
		else if (! (publicKey instanceof java.security.interfaces.RSAPublicKey))
		{
			throw new InvalidKeyException("Invalid key type");
		}
		try
		{
			pubSignature = Signature.getInstance(mechanismTypeToHashName(mechanismType) + "WithRSA", getSunProvider(mechanismType));
		}
		catch (Throwable e)
		{
			// Any provider or algorithm lookup failure becomes this exception, with the cause
			// dropped.
			throw new InvalidKeyException("engineInitVerify failed");
		}
		pubSignature.initVerify(publicKey);
	}

	private void checkInit()
	{
		if (session != null)
			return;
		try
		{
			// The private key was saved in engineInitSign before the first call here.
			session = prvKey.pkcs11Key.signInit(new CK_MECHANISM(mechanismType));
		}
		catch (CKException e)
		{
			throw new ProviderException(e);
		}
		// Raw signing (CKM_RSA_PKCS) collects the data and signs it in one call
		if (mechanismType == CK.CKM_RSA_PKCS)
		{
			// The buffer is reused across signatures and emptied so that data from an earlier
			// signature is not signed again.
			if (buffer == null)
				buffer = new ByteArrayOutputStream();
			else 
				buffer.reset();
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if ((privateKey instanceof RSAPrivateKey))
		{
			prvKey = (RSAPrivateKey)privateKey;
			// Saving runs before any session opens; a save failure is reported as an invalid key.
			try { prvKey.save(); }
			catch (KeyStoreException e)
			{
				throw new InvalidKeyException(e);
			}
			pubSignature = null;
			// Any partly fed signature from an earlier init is dropped before a fresh session
			// opens.
			closeSession();
			checkInit();
		}
		else
			throw new InvalidKeyException("Invalid key type");
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		if (pubSignature != null)
		{
			pubSignature.update(b);
			return;
		}
		// The signing path reuses the array form so buffering and streaming are handled in one
		// place.
		byte[] in = {b};
		engineUpdate(in, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException
	{
		if (pubSignature != null)
		{
			pubSignature.update(in, inOffset, inLen);
			return;
		}
		checkInit();
		if (mechanismType == CK.CKM_RSA_PKCS)
		{
			// Raw mode collects the input in memory; nothing reaches the token until engineSign.
			buffer.write(in, inOffset, inLen);
		}
		else
		{
			try
			{
				session.signUpdate(in, inOffset, inLen);
			}
			catch (CKException e)
			{
				throw new SignatureException(e);
			}
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		// Reopens a session when sign follows an earlier sign with no update in between, so two
		// sign calls in a row give a second signature over empty input.
		checkInit();
		try
		{
			try
			{
				// The key's bit size is passed to both token sign calls.
				int size = prvKey.pkcs11Key.getBitSize();
				byte[] result;
				if (mechanismType == CK.CKM_RSA_PKCS)
					result = session.sign(buffer.toByteArray(), size);
				else
					result = session.signFinal(size);
				return result;
			}
			catch (CKException e)
			{
				throw new SignatureException(e);
			}
		}
		finally
		{
			// Closing in finally also runs on failure, so a failed signature never leaves a
			// half-used session for the next one.
			closeSession();
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		// Relies on the verifier set up by engineInitVerify.
		return pubSignature.verify(sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("getParameter() not supported");
	}

	// *** Classes ***

	public final static class NONEwithRSA extends RSASignature
	{
		public NONEwithRSA()  { super(CK.CKM_RSA_PKCS); }
	}

	public final static class SHA1withRSA extends RSASignature
	{
		public SHA1withRSA()  { super(CK.CKM_SHA1_RSA_PKCS); }
	}

	public final static class SHA256withRSA extends RSASignature
	{
		public SHA256withRSA()  { super(CK.CKM_SHA256_RSA_PKCS); }
	}

	public final static class SHA384withRSA extends RSASignature
	{
		public SHA384withRSA()  { super(CK.CKM_SHA384_RSA_PKCS); }
	}

	public final static class SHA512withRSA extends RSASignature
	{
		public SHA512withRSA()  { super(CK.CKM_SHA512_RSA_PKCS); }
	}

	private void closeSession()
	{
		// Clearing the field makes checkInit open a new session on next use.
		if (session != null)
			session.close();
		session = null;
	}
}
