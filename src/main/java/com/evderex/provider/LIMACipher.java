package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This provider's CipherSpi for the vendor LIMA mechanism. Input is collected in buffer and sent
 * to a PKCS#11 session in a single call at doFinal. Each operation is limited to MAX_MSG_SIZE
 * bytes of plaintext or MAX_ENC_SIZE bytes of ciphertext.
 */
public final class LIMACipher extends CipherSpi
{
	// N = 1024 bits
	static final int N = 1024;
    static final int SEED_SIZE = 32;
    // The max plaintext and encrypted sizes
    static final int MAX_MSG_SIZE = 96;
    /**
     * Evaluated at class load: ((96 + 32) * 8 + 1024) * 3 + 3 = 6147 bytes.
     */
    static final int MAX_ENC_SIZE = getEncSize(MAX_MSG_SIZE);
	// One of the Cipher operation modes
	private int mode = Cipher.ENCRYPT_MODE;
	// We init an encryption/decryption operation at the last moment
	// The reason is that the standard Cipher design calls for update()
	// as many times as needed, then doFinal().
	// To do it that way, I use the buffer to accumulate the data,
	// then I call doFinal() to perform the operation in one-shot
	private byte[] buffer = null;
	// Appends b to a; a may be null
	private static byte[] combine(byte[] a, byte[] b)
	{
		// Returning b itself does not share caller data, since engineUpdate always passes a fresh
		// copy.
		if (a == null) return b;
		
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
	// Objects for use during encryption/decryption
	private LIMAPrivateKey prvKey = null;
	private LIMAPublicKey pubKey = null;

	//------------------------------------------------------------------------------
	// Cipher modes are not supported; the call is ignored.
	@Override
	protected void engineSetMode(String cipherMode)
	{
	}
	//------------------------------------------------------------------------------
	// Padding is not supported; the call is ignored.
	@Override
	protected void engineSetPadding(String padding)
	{
	}
	//------------------------------------------------------------------------------
	// This is not a block cipher, so there is no block size.
	@Override
	protected int engineGetBlockSize()
	{
		// Zero is what CipherSpi expects from a cipher that is not a block cipher.
		return 0;
	}
	//------------------------------------------------------------------------------
	// Get the size of the output if input is the specified length
	static int getEncSize(int inputLength)
	{
		// For a 16-byte input: ((16 + 32) * 8 + 1024) * 3 + 3 = 4227.
		return (((inputLength + SEED_SIZE) * 8 + N) * 3) + 3;
	}
	static int getDecSize(int inputLength)
	{
		// Inverse of getEncSize: 6147 gives ((6144 / 3 - 1024) / 8) - 32 = 96. Other lengths are
		// truncated by integer division, and short ones give a negative size.
		return (((inputLength - 3) / 3 - N) / 8) - SEED_SIZE;
	}
	// Get the size of the output buffer required for a single, subsequent update
	// or doFinal, assuming that the next operation is given inputLen bytes of input.
	@Override
	protected int engineGetOutputSize(int inputLength)
	{
		int output = 0;
		
		switch (mode)
		{
		case Cipher.ENCRYPT_MODE:	// fall...
		case Cipher.WRAP_MODE:
			output = getEncSize(inputLength);
			break;
		case Cipher.DECRYPT_MODE:	// fall...
		case Cipher.UNWRAP_MODE:
			output = getDecSize(inputLength);
			break;
		}
		// Any mode other than the four handled ones reports 0.
		return output;
	}
	//------------------------------------------------------------------------------
	// No initialization vector is used.
	@Override
	protected byte[] engineGetIV()
	{
		return null;
	}
	//------------------------------------------------------------------------------
	// No algorithm parameters are used.
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}
	//------------------------------------------------------------------------------
	// Initialize this Cipher instance with the key of the given key store
	// and set the operation mode to the requested opmode (one of ENCRYPT_MODE,
	// DECRYPT_MODE, WRAP_MODE, or UNWRAP_MODE).
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		// Mode and buffer are reset before the key check, so even a rejected key discards input
		// buffered under the previous init.
		mode = opmode;
		buffer = null;
		switch (opmode)
		{
		case Cipher.ENCRYPT_MODE:	// fall...
		case Cipher.WRAP_MODE:
			if (key instanceof LIMAPublicKey == false)
				throw new InvalidKeyException("CKKey type must be CKLIMAPublicKey");
			pubKey = (LIMAPublicKey)key;
			break;
		case Cipher.DECRYPT_MODE:	// fall...
		case Cipher.UNWRAP_MODE:
			if (key instanceof LIMAPrivateKey == false)
				throw new InvalidKeyException("CKKey type must be CKLIMAPrivateKey");
			prvKey = (LIMAPrivateKey)key;
			break;
		}
	}
	// This engine does not work with algorithm parameters
	@Override
	protected void engineInit(int opmode, Key key,
		AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException
	{
		// params and random are ignored; only the mode and key matter.
		engineInit(opmode, key, (SecureRandom)null);
	}
	// This engine does not work with algorithm parameters
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException
	{
		engineInit(opmode, key, (SecureRandom)null);
	}
	// Continue a multiple-part encryption or decryption operation,
	// depending on how this Cipher was initialized.
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		// Nothing is produced before doFinal, so update always returns an empty array.
		byte[] output = new byte[0];
		engineUpdate(input, inputOffset, inputLen, null, 0);
		return output;
	}
	// Continue a multiple-part encryption or decryption operation,
	// depending on how this Cipher was initialized.
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ProviderException
	{
		// Buffer the message until doFinal() is called
		byte[] chunk = (input == null || inputLen <= 0) ? new byte[0]
				: Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
		// The limit applies to the accumulated total, not to each chunk. WRAP and UNWRAP modes are
		// not limited here.
		buffer = combine(buffer, chunk);
		if ((mode == Cipher.ENCRYPT_MODE && buffer.length > MAX_MSG_SIZE) ||
			(mode == Cipher.DECRYPT_MODE && buffer.length > MAX_ENC_SIZE))
			throw new ProviderException("Input is too long");
		// No output is written; all bytes stay in buffer.
		return 0;
	}
	// Encrypt or decrypt data in a single-part operation,
	// or finish a multiple-part operation.
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws ProviderException
	{
		// Even with no input, this leaves buffer non-null, possibly empty, which the sizing below
		// relies on.
		engineUpdate(input, inputOffset, inputLen);

		// Sized from the current mode with the same formula the private doFinal checks against, so
		// its capacity test passes.
		byte[] output = new byte[engineGetOutputSize(buffer.length)];
		try
		{
			doFinal(output, 0);
			return output;
		}
		catch (ShortBufferException e)
		{
			// This should never happen. Something must be wrong in the Cipher engine
			throw new ProviderException(e);
		}
	}
	// Encrypt or decrypt data in a single-part operation,
	// or finish a multiple-part operation.
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
			throws ShortBufferException
	{
		engineUpdate(input, inputOffset, inputLen);
		return doFinal(output, outputOffset);
	}
	// Performs the buffered encryption or decryption in one shot
	private int doFinal(byte[] output, int outputOffset) throws ShortBufferException
	{
		// Calculate the output length
		if (outputOffset + engineGetOutputSize(buffer.length) > output.length)
			throw new ShortBufferException();
		Session session = null;
		// Vendor-defined LIMA mechanism
		CK_MECHANISM lima = new CK_MECHANISM(CK.DYCKM_LIMA);
		try
		{
			// The data is in the buffer
			switch (mode)
			{
			case Cipher.ENCRYPT_MODE:
			{
				try
				{
					// save() may throw KeyStoreException. Both that and token errors are rethrown
					// unchecked as ProviderException.
					pubKey.prvKey.save();
					session = pubKey.pkcs11Key.encryptInit(lima);
					session.encrypt(buffer, 0, buffer.length, output, outputOffset);
				}
				catch (CKException e)
				{
					throw new ProviderException(e);
				}
				catch (KeyStoreException e)
				{
					throw new ProviderException(e);
				}
				break;
			}
			case Cipher.DECRYPT_MODE:
				try
				{
					prvKey.save();
					session = prvKey.pkcs11Key.decryptInit(lima);
					session.decrypt(buffer, 0, buffer.length, output, outputOffset);
				}
				catch (CKException e)
				{
					throw new ProviderException(e);
				}
				catch (KeyStoreException e)
				{
					throw new ProviderException(e);
				}
				break;
			}
			// Return the size of the processed message
			return engineGetOutputSize(buffer.length);
		}
		finally
		{
			// The session is closed and buffer cleared even when the operation throws, so a failed
			// call leaves nothing for the next one.
			if (session != null)
				session.close();
			// The next operation starts with an empty buffer
			buffer = null;
		}
	}
	// A fixed key size is reported for every key.
	@Override
	protected int engineGetKeySize(Key key)
	{
		// The same value is returned whatever key is passed.
		return 128;
	}

	//------------------------------------------------------------------------------
	// Wrap the given key, encrypting its encoded key material.
	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException, ProviderException
	{		
		// LIMA does only 96 bytes per operation
		// Get the encoded material from the key
		byte[] keyBuf = key.getEncoded();
		// Only encodings of 1 to 96 bytes can be wrapped, because one LIMA operation takes at most
		// MAX_MSG_SIZE bytes.
		if (keyBuf == null || keyBuf.length == 0)
			throw new InvalidKeyException("Could not obtain encoded key");
		else if (keyBuf.length > MAX_MSG_SIZE)
			throw new InvalidKeyException("CKKey is too long for wrapping");
		
		// Encryption runs directly on keyBuf and does not touch buffer, so pending update data is
		// left as is.
		byte[] output = new byte[getEncSize(keyBuf.length)];
		// Vendor-defined LIMA mechanism
		CK_MECHANISM lima = new CK_MECHANISM(CK.DYCKM_LIMA);
		Session session = null;

		try
		{
			pubKey.prvKey.save();
			session = pubKey.pkcs11Key.encryptInit(lima);
			session.encrypt(keyBuf, 0, keyBuf.length, output, 0);
		}
		catch (CKException e)
		{
			throw new ProviderException(e);
		}
		catch (KeyStoreException e)
		{
			throw new ProviderException(e);
		}
		finally
		{
			if (session != null)
				session.close();
		}
		return output;
	}
	//------------------------------------------------------------------------------
	// Unwrap a previously wrapped key of the given type.
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
							int wrappedKeyType)
		throws InvalidKeyException, ProviderException
	{
		// Only secret keys are accepted. Other types raise an unchecked
		// UnsupportedOperationException rather than InvalidKeyException.
		if (wrappedKeyType != Cipher.SECRET_KEY)
			throw new UnsupportedOperationException(
				"wrappedKeyType == " + wrappedKeyType);
		else if (wrappedKey.length > MAX_ENC_SIZE)
			throw new InvalidKeyException("CKKey is too long for unwrapping");
		
		// Sized with getDecSize. The recovered bytes become a SecretKeySpec under
		// wrappedKeyAlgorithm.
		byte[] output = new byte[getDecSize(wrappedKey.length)];
		// Vendor-defined LIMA mechanism
		CK_MECHANISM lima = new CK_MECHANISM(CK.DYCKM_LIMA);
		Session session = null;
		
		try
		{
			prvKey.save();
			session = prvKey.pkcs11Key.decryptInit(lima);
			session.decrypt(wrappedKey, 0, wrappedKey.length, output, 0);
		}
		catch (CKException e)
		{
			throw new ProviderException(e);
		}
		catch (KeyStoreException e)
		{
			throw new ProviderException(e);
		}
		finally
		{
			if (session != null)
				session.close();
		}
		
		return new SecretKeySpec(output, wrappedKeyAlgorithm);
	}
}
