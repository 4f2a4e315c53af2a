package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKECPublicKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.DER;
import com.evderex.pkcs11.ECCurve;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

/**
 * Signs through a PKCS#11 session on the token key, and verifies in software with a SunEC
 * Signature, or on the token where SunEC lacks the curve. The token signs raw r||s; the signature
 * handed out is DER, as JCA callers expect.
 */
public class ECDSASignature extends SignatureSpi
{
	/**
	 * The set field decides the mode: pubSignature for software verification, tokenPub for token
	 * verification, and session for signing.
	 */
	private ECPrivateKey prvKey = null;
	private Signature pubSignature = null;
	private int mechanismType;
	private Session session = null;
	private ByteArrayOutputStream buffer = null;
	// A public key on a curve SunEC cannot compute on (secp256k1): the data is buffered and the
	// token verifies, as in SchnorrSignature
	private java.security.interfaces.ECPublicKey tokenPub = null;

	/**
	 * CKM_ECDSA maps to "NONE", giving SunEC's NONEwithECDSA, which takes the data as an already
	 * hashed value.
	 */
	static String mechanismTypeToHashName(int mechanismType) throws InvalidAlgorithmParameterException
	{
		switch (mechanismType)
		{
		case CK.CKM_ECDSA: return "NONE";
		case CK.CKM_ECDSA_SHA1: return "SHA1";
		case CK.CKM_ECDSA_SHA256: return "SHA256";
		case CK.CKM_ECDSA_SHA384: return "SHA384";
		case CK.CKM_ECDSA_SHA512: return "SHA512";
		default:
			throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: " + mechanismType);
		}
	}

	/**
	 * r||s, two halves of equal length, as SEQUENCE { INTEGER r, INTEGER s }.
	 */
	static byte[] toDER(byte[] raw)
	{
		// For example, 64 raw bytes split into two 32-byte halves. Each half is read as unsigned,
		// so a set top bit does not make r or s negative. An odd length puts the extra byte in s.
		int n = raw.length / 2;
		BigInteger r = new BigInteger(1, Arrays.copyOfRange(raw, 0, n));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(raw, n, raw.length));
		return DER.encode(DER.TAG_SEQUENCE, DER.cat(DER.encode(r), DER.encode(s)));
	}

	/**
	 * SEQUENCE { INTEGER r, INTEGER s } as r||s, n bytes each. r is under 128 bytes, so its length
	 * is one byte.
	 */
	static byte[] fromDER(byte[] der, int n) throws IOException
	{
		byte[] seq = DER.decode(DER.TAG_SEQUENCE, der);
		// seq[1] is the length byte of r's INTEGER, so r ends after its tag, its length byte and
		// its contents. For example, a 33-byte r gives a split of 35.
		int split = 2 + seq[1];
		BigInteger r = new BigInteger(1, DER.decode(DER.TAG_INTEGER, Arrays.copyOf(seq, split)));
		BigInteger s = new BigInteger(1, DER.decode(DER.TAG_INTEGER, Arrays.copyOfRange(seq, split, seq.length)));
		// Both halves are brought to n bytes, because DER drops leading zero bytes and adds one in
		// front of a set top bit.
		return DER.cat(Utils.bigInt2Bytes(r, n), Utils.bigInt2Bytes(s, n));
	}

	ECDSASignature(int mechanismType)
	{
		this.mechanismType = mechanismType;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		// A signing session from an earlier initSign is not needed for verification.
		closeSession();
		if (publicKey instanceof ECPublicKey)
		{
			// getSoftwareKey may first save a generated private key to obtain the point.
			publicKey = ((ECPublicKey)publicKey).getSoftwareKey();
		}
		else if (! (publicKey instanceof java.security.interfaces.ECPublicKey))
		{
			throw new InvalidKeyException("Invalid key type");
		}
		try
		{
			// For example 4164 gives "SHA256withECDSA".
			pubSignature = Signature.getInstance(mechanismTypeToHashName(mechanismType) + "withECDSA", "SunEC");
		}
		catch (Exception e)
		{
			throw new InvalidKeyException("engineInitVerify failed", e);
		}
		pubSignature.initVerify(publicKey);
		// Cleared before the probe, so a curve SunEC handles keeps software verification even
		// after an earlier key on another curve.
		tokenPub = null;
		try
		{
			// The generator is only a probe. initialize throws when SunEC lacks the curve, and
			// this object then switches to buffering the data for a token verification.
			KeyPairGenerator.getInstance("EC", "SunEC").initialize(((java.security.interfaces.ECPublicKey)publicKey).getParams());
		}
		catch (GeneralSecurityException e)
		{
			tokenPub = (java.security.interfaces.ECPublicKey)publicKey;
			pubSignature = null;
			// A new buffer on each initVerify, so data from an earlier use never reaches this
			// verification.
			buffer = new ByteArrayOutputStream();
		}
	}

	/**
	 * Opens the signing session lazily, so it can be reopened after engineSign closes it.
	 */
	private void checkInit()
	{
		if (session != null)
			return;
		try
		{
			// The session is bound to the token key from the last initSign.
			session = prvKey.pkcs11Key.signInit(new CK_MECHANISM(mechanismType));
		}
		catch (CKException e)
		{
			throw new ProviderException(e);
		}
		// Raw signing (CKM_ECDSA) collects the data and signs it in one call
		if (mechanismType == CK.CKM_ECDSA)
		{
			// The buffer is kept between signatures and reset, so each signature covers only its
			// own data.
			if (buffer == null)
				buffer = new ByteArrayOutputStream();
			else
				buffer.reset();
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (!(privateKey instanceof ECPrivateKey))
			throw new InvalidKeyException("Invalid key type");
		prvKey = (ECPrivateKey)privateKey;
		// Saving makes sure the key exists on the token before a session is opened on it.
		try { prvKey.save(); }
		catch (KeyStoreException e)
		{
			throw new InvalidKeyException(e);
		}
		pubSignature = null;
		tokenPub = null;
		closeSession();
		checkInit();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		// During software verification the byte goes straight to SunEC. The other modes share the
		// array path.
		if (pubSignature != null)
		{
			pubSignature.update(b);
			return;
		}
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
		if (tokenPub != null)
		{
			buffer.write(in, inOffset, inLen);
			return;
		}
		// Any other state is signing. This reopens a session that the last engineSign closed, so
		// update may follow sign without a new initSign.
		checkInit();
		if (mechanismType == CK.CKM_ECDSA)
		{
			buffer.write(in, inOffset, inLen);
		}
		else
		{
			try
			{
				// Hashing mechanisms stream each chunk to the token instead of buffering it.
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
		checkInit();
		try
		{
			// Room for r and s, each of the curve's size.
			int size = prvKey.pkcs11Key.getCurve().getSize() * 2;
			byte[] raw;
			if (mechanismType == CK.CKM_ECDSA)
				raw = session.sign(buffer.toByteArray(), size);
			else
				raw = session.signFinal(size);
			// The token returns r||s. For example, a curve size of 32 gives 64 raw bytes, which
			// become a DER SEQUENCE here.
			return toDER(raw);
		}
		catch (CKException e)
		{
			throw new SignatureException(e);
		}
		finally
		{
			// The next update or sign starts a new operation.
			closeSession();
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		// Software verification is used where SunEC has the curve. Otherwise the token verifies
		// the buffered data.
		if (pubSignature != null)
			return pubSignature.verify(sigBytes);
		CKECPublicKey k = null;
		try
		{
			// The point goes on the token as a session object for this verification.
			ECCurve curve = ECCurve.find(tokenPub.getParams());
			k = CKECPublicKey.create(DYCryptoProvider.getDefaultKeyStore().getSlot(), null, null, curve, tokenPub.getW());
			// The DER signature goes back to r||s with halves of the curve's size, the form the
			// token checks.
			return Session.verify(new CK_MECHANISM(mechanismType), k, buffer.toByteArray(), fromDER(sigBytes, curve.getSize()));
		}
		catch (CKException | IOException | RuntimeException e)
		{
			throw new SignatureException(e);
		}
		finally
		{
			// The buffer is cleared even on failure, so the next verify starts empty.
			buffer.reset();
			if (k != null)
				try { k.destroy(); }
				catch (CKException e) { }
		}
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

	public final static class Raw extends ECDSASignature
	{
		/**
		 * The registered classes need a public no-argument constructor, and each one fixes one
		 * mechanism.
		 */
		public Raw()  { super(CK.CKM_ECDSA); }
	}

	public final static class SHA1 extends ECDSASignature
	{
		public SHA1()  { super(CK.CKM_ECDSA_SHA1); }
	}

	public final static class SHA256 extends ECDSASignature
	{
		public SHA256()  { super(CK.CKM_ECDSA_SHA256); }
	}

	public final static class SHA384 extends ECDSASignature
	{
		public SHA384()  { super(CK.CKM_ECDSA_SHA384); }
	}

	public final static class SHA512 extends ECDSASignature
	{
		public SHA512()  { super(CK.CKM_ECDSA_SHA512); }
	}

	private void closeSession()
	{
		// This may be called with no session open. Afterwards session is always null.
		if (session != null)
			session.close();
		session = null;
	}
}
