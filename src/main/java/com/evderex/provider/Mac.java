package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

/**
* This class provides the service implementation of {@link MacSpi}.
* @see MacSpi
* @see java.security.Provider.Service
*/
public class Mac extends MacSpi
{
	// Secret key for this Mac
	private SecretKey secretKey = null;
	// Do NOT change the value of this variable
	private final int mechanism;
    // The "real" engine
    private Session session = null;
    // The parameters are saved as they are needed
    // to re-initialize the session after a reset
    private AlgorithmParameterSpec paramSpec = null;
	// Buffer for one byte  — it is used in engineUpdate(byte) only
	private byte[] oneByte = null;

    //------------------------------------------------------------------------------
    // Constructor
    Mac(int mechanism)
    {
        // Fixed per subclass. It selects the MAC length, the accepted key type and whether
        // parameters are allowed.
        this.mechanism = mechanism;
    }
	//------------------------------------------------------------------------------
	// This method is an equivalent of getMacLength(),
	// the equivalent in the MacSpi class.
	// Returns the length (in bytes) of the output of the Mac algorithm
	@Override
	protected int engineGetMacLength()
	{
		// Output sizes in bytes: the digest length for the HMACs and the 16-byte AES block for
		// CMAC and GMAC. An unknown mechanism yields 0.
		int len = 0;
		switch(mechanism)
		{
		case CK.CKM_SHA_1_HMAC:
			len = 20; break;
		case CK.CKM_SHA256_HMAC:
			len = 32; break;
		case CK.CKM_SHA384_HMAC:
			len = 48; break;
		case CK.CKM_SHA512_HMAC:
			len = 64; break;
		case CK.CKM_AES_CMAC:
			len = 16; break;
		case CK.CKM_AES_GMAC:
			len = 16; break;
		}
		return len;
	}
	//------------------------------------------------------------------------------
	// This method is an equivalent of init(),
	// the MacSpi-class version.
	// The supplied key must be a key of this provider; a signing
	// session is opened for it.
	@Override
	protected void engineInit(Key keyHandle, AlgorithmParameterSpec paramSpec)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Checked before engineReset, so a null key leaves any open session untouched.
		if (keyHandle == null) throw new InvalidKeyException("Invalid key");
		// A session from an earlier init is closed before a new one is opened.
		engineReset();

		this.paramSpec = paramSpec;

		if (mechanism == CK.CKM_AES_GMAC)
        {
            if (paramSpec != null && paramSpec instanceof IvParameterSpec == false)
            	throw new InvalidAlgorithmParameterException("IvParameterSpec required");
        }
		// Only GMAC has parameters
        else if (paramSpec != null)
        	throw new InvalidAlgorithmParameterException("Parameters not supported");
    	
		// The mechanism parameter for pkcs11-jar
		CK_MECHANISM m = null;
		// Only secret keys of this provider are supported
		if (keyHandle instanceof SecretKey == false)
			throw new InvalidKeyException("Invalid key type");
		
		// Kept so that ensureInit can open a new session with the same key after a reset.
		secretKey = (SecretKey)keyHandle;
		
		byte[] iv = null;
		int keyType = -1;
		try
		{
			// A KeyStoreException from save() or getKeyType() is reported as InvalidKeyException.
			secretKey.save();
			keyType = secretKey.getKeyType();
		}
		catch (KeyStoreException e)
		{
			throw new InvalidKeyException(e);
		}

		switch(mechanism)
		{
		case CK.CKM_SHA_1_HMAC:
		case CK.CKM_SHA256_HMAC:
		case CK.CKM_SHA384_HMAC:
		case CK.CKM_SHA512_HMAC:
			if (keyType != CK.CKK_GENERIC_SECRET)
				throw new InvalidKeyException("Invalid key type");
			m = new CK_MECHANISM(mechanism);
			break;
		case CK.CKM_AES_CMAC:
			if (keyType != CK.CKK_AES)
				throw new InvalidKeyException("Invalid key type");
			m = new CK_MECHANISM(mechanism);
			break;
		case CK.CKM_AES_GMAC:
			if (keyType != CK.CKK_AES)
				throw new InvalidKeyException("Invalid key type");
			if (paramSpec == null)	// a fixed default IV would repeat the nonce for every message
				throw new InvalidAlgorithmParameterException("IvParameterSpec required");
			else
			{
				// Must be IvParameterSpec
				// has already been tested
				IvParameterSpec params = (IvParameterSpec)paramSpec;
				iv = params.getIV();
			}
			m = new CK_MECHANISM(mechanism, iv);
			break;
		}

		try
		{
			session = secretKey.pkcs11Key.signInit(m);
		}
		// The call may fail due to incorrect key
		catch (CKException e)
		{
			// Error codes about arguments or the mechanism map to
			// InvalidAlgorithmParameterException. Any other token error is treated as a key
			// problem.
			engineReset();
			int rv = e.getRV();
			if (rv == CK.CKR_ARGUMENTS_BAD ||
				rv == CK.CKR_MECHANISM_INVALID ||
				rv == CK.CKR_MECHANISM_PARAM_INVALID)
				throw new InvalidAlgorithmParameterException(e);
			// otherwise
			throw new InvalidKeyException(e);
		}
	}
	//------------------------------------------------------------------------------
	// This method is an equivalent of update(byte),
	// the MacSpi-class version.
	@Override
	protected void engineUpdate(byte b)
	{
		// Allocated once and reused for every single-byte update.
		if (oneByte == null) oneByte = new byte[1];
		oneByte[0] = b;
		engineUpdate(oneByte, 0, 1);
	}
	private void ensureInit()
	{
		// Init with the values that were set previously 
		if(session == null)
		{
			try
			{
				engineInit(secretKey, paramSpec);
			}
			catch (InvalidAlgorithmParameterException e)
			{
				throw new ProviderException(e);
			}
			catch (InvalidKeyException e)
			{
				throw new ProviderException(e);
			}
		}
	}
	//------------------------------------------------------------------------------
	// This method is an equivalent of update(byte[],int,int),
	// the MacSpi-class version.
	@Override
	protected void engineUpdate(byte[] in, int off, int len)
	{
		ensureInit();
		try
		{
			session.signUpdate(in, off, len);
		}
		catch (CKException e)
		{
			throw new ProviderException(e);
		}
	}
	//------------------------------------------------------------------------------
	// This method is an equivalent of doFinal(),
	// the MacSpi-class version.
	@Override
	protected byte[] engineDoFinal()
	{
        // Lets doFinal with no preceding update still produce a MAC, over empty input.
        ensureInit();
		int outLen = engineGetMacLength();
		
		try
		{
			return session.signFinal(outLen);
		}
		catch (CKException e)
		{
			throw new ProviderException(e);
		}
        finally
		{
        	// Reset in finally, so the next update or doFinal opens a fresh session even after a
        	// failure.
        	engineReset();
		}
	}
	//------------------------------------------------------------------------------
	// This method is an equivalent of reset(),
	// the MacSpi-class version.
	@Override
	protected void engineReset()
	{
		// Repeated calls do nothing further, since session is already null.
		if (session != null) session.close();
		session = null;
	}

	//==============================================================================
	// Specific implementations

	public static final class HmacSHA1 extends Mac
	{
		public HmacSHA1()
		{
			super(CK.CKM_SHA_1_HMAC);
		}
	}
	public static final class HmacSHA256 extends Mac
	{
		public HmacSHA256()
		{
			super(CK.CKM_SHA256_HMAC);
		}
	}
	public static final class HmacSHA384 extends Mac
	{
		public HmacSHA384()
		{
			super(CK.CKM_SHA384_HMAC);
		}
	}
	public static final class HmacSHA512 extends Mac
	{
		public HmacSHA512()
		{
			super(CK.CKM_SHA512_HMAC);
		}
	}
	public static final class CMAC extends Mac
	{
		public CMAC()
		{
			super(CK.CKM_AES_CMAC);
		}
	}
	public static final class GMAC extends Mac
	{
		public GMAC()
		{
			super(CK.CKM_AES_GMAC);
		}
	}
}
