package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * All input is buffered in memory and passed to the token in a single sign or verify call on a
 * session opened at init and again after each sign or verify.
 */
public class EDDSASignature extends SignatureSpi {

	protected Session session = null;

	// Holds in memory the data to be signed/verified
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	int mechanismType;

	// The key of the last init and whether it signs, for reopening the session after a finished
	// sign or verify
	private CKKey key = null;
	private boolean signing = false;

	EDDSASignature(int mechanismType) {
		this.mechanismType = mechanismType;
	}

	/**
	 * Can be called when no session is open.
	 */
	private void closeSession() {
		if(session != null)
			session.close();
		session = null;
	}

	private void checkInit() throws SignatureException {
		// Update, sign and verify all need an open session. After a finished sign or verify, it is
		// reopened on the key of the last init, with an empty buffer.
		if(session != null) return;
		if(key == null) throw new SignatureException();
		try {
			session = signing ? key.signInit(new CK_MECHANISM(mechanismType)) : key.verifyInit(new CK_MECHANISM(mechanismType));
		} catch (CKException e) {
			throw new SignatureException(e);
		}
		buffer.reset();
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if(!(privateKey instanceof EDDSAPrivateKey)) throw new InvalidKeyException("Invalid key type");

		EDDSAPrivateKey k = (EDDSAPrivateKey) privateKey;
		try {
			k.save(); // This will set pkcs11Key with a key
		} catch (KeyStoreException e) {
			throw new InvalidKeyException(e);
		}

		// Closes any earlier session so that re-initialization does not leave it open.
		closeSession();
		key = k.pkcs11Key;
		signing = true;
		try {
			session = k.pkcs11Key.signInit(new CK_MECHANISM(mechanismType));
		} catch (CKException e) {
			throw new InvalidKeyException(e);
		}
		// Discards data from any earlier operation.
		buffer.reset();
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		checkInit();
		try {
			return session.sign(buffer.toByteArray(), 0);
		} catch (CKException e) {
			throw new SignatureException(e);
		} finally {
			// The session is closed on success and on failure; the next signature reopens it.
			closeSession();
		}
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if(!(publicKey instanceof EDDSAPublicKey)) throw new InvalidKeyException("Invalid key type");

		closeSession();
		key = ((EDDSAPublicKey) publicKey).pkcs11Key;
		signing = false;
		try {
			session = ((EDDSAPublicKey) publicKey).pkcs11Key.verifyInit(new CK_MECHANISM(mechanismType));
		} catch (CKException e) {
			throw new InvalidKeyException(e);
		}

		if(buffer == null) buffer = new ByteArrayOutputStream();
		else buffer.reset();
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		checkInit();
		try {
			return session.verify(buffer.toByteArray(), sigBytes);
		} catch (CKException e) {
			throw new SignatureException(e);
		} finally {
			closeSession();
		}
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
	    // A single byte goes through the array path so it gets the same session check.
	    byte[] in = new byte[1];
        in[0] = b;
        engineUpdate(in, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException {
		checkInit();
		// There is no size limit. The whole message stays in memory until sign or verify.
		buffer.write(in, inOffset, inLen);
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException("getParameter() not supported");
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	public static final class Raw extends EDDSASignature {
		// Vendor-defined EdDSA mechanism
		public Raw() {super(CK.DYCKM_EDDSA);}
	}
}
