package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKECPublicKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.ECCurve;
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
 * Schnorr signatures (raw r||s) on EC keys. The JDK has no Schnorr verifier, so the token signs
 * and verifies. As in EDDSASignature, all input is buffered and passed in a single call on a
 * session opened at init and again after each sign or verify.
 */
public class SchnorrSignature extends SignatureSpi {

	// Vendor-defined Schnorr mechanism
	private static final int MECHANISM = CK.DYCKM_SCHNORR;

	/**
	 * Null when no operation is open. checkInit reopens it from key and signing.
	 */
	private Session session = null;

	// Holds in memory the data to be signed/verified
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * The session object made from the public key for verification, destroyed at the next init.
	 */
	private CKECPublicKey verifyKey = null;

	// The key of the last init and whether it signs, for reopening the session after a finished
	// sign or verify
	private CKKey key = null;
	private boolean signing = false;

	/**
	 * Also forgets the key, so afterwards only a new init makes the object usable.
	 */
	private void closeSession() {
		if(session != null)
			session.close();
		session = null;
		if(verifyKey != null) {
			try {
				verifyKey.destroy();
			} catch (CKException e) {
				// A session object; it goes with the token's sessions anyway.
			}
		}
		verifyKey = null;
		key = null;
	}

	private void checkInit() throws SignatureException {
		// An open session means an operation is already running.
		if(session != null) return;
		if(key == null) throw new SignatureException("Not initialized");
		try {
			session = signing ? key.signInit(new CK_MECHANISM(MECHANISM)) : key.verifyInit(new CK_MECHANISM(MECHANISM));
		} catch (CKException e) {
			throw new SignatureException(e);
		}
		// Without this reset, the input of the finished sign or verify would be prefixed to the
		// next one.
		buffer.reset();
	}

	/** Ends a sign or verify; the key stays for the next one. */
	private void endOperation() {
		session.close();
		session = null;
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if(!(privateKey instanceof ECPrivateKey)) throw new InvalidKeyException("Invalid key type");

		ECPrivateKey k = (ECPrivateKey) privateKey;
		try {
			k.save(); // This will set pkcs11Key with a key
		} catch (KeyStoreException e) {
			throw new InvalidKeyException(e);
		}

		// Runs only after save succeeds, so a key that fails to save leaves the previous init
		// usable.
		closeSession();
		key = k.pkcs11Key;
		signing = true;
		try {
			session = k.pkcs11Key.signInit(new CK_MECHANISM(MECHANISM));
		} catch (CKException e) {
			throw new InvalidKeyException(e);
		}
		buffer.reset();
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		checkInit();
		try {
			// The whole buffer goes in one call. The session closes whether signing succeeds or
			// not, and the next update reopens it with the same key.
			return session.sign(buffer.toByteArray(), 0);
		} catch (CKException e) {
			throw new SignatureException(e);
		} finally {
			endOperation();
		}
	}

	/**
	 * Any EC public key: its point is put on the token of the default key store as a session
	 * object for the verification.
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// A provider key counts only through its software key. If that is not a JDK EC public key,
		// the key is refused below.
		if(publicKey instanceof ECPublicKey)
			publicKey = ((ECPublicKey) publicKey).getSoftwareKey();
		if(!(publicKey instanceof java.security.interfaces.ECPublicKey)) throw new InvalidKeyException("Invalid key type");

		java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) publicKey;
		ECCurve curve = ECCurve.find(k.getParams());
		// Only curves known to ECCurve can be recreated on the token.
		if(curve == null) throw new InvalidKeyException("Unsupported EC curve");

		closeSession();
		try {
			verifyKey = CKECPublicKey.create(DYCryptoProvider.getDefaultKeyStore().getSlot(), null, null, curve, k.getW());
			key = verifyKey;
			signing = false;
			session = verifyKey.verifyInit(new CK_MECHANISM(MECHANISM));
		} catch (CKException e) {
			// Destroys a half-made verifyKey and clears key, so a failed init leaves nothing to
			// reopen.
			closeSession();
			throw new InvalidKeyException(e);
		}
		buffer.reset();
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		checkInit();
		try {
			// As in engineSign, the operation ends either way and the key stays for the next
			// verify.
			return session.verify(buffer.toByteArray(), sigBytes);
		} catch (CKException e) {
			throw new SignatureException(e);
		} finally {
			endOperation();
		}
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException {
		checkInit();
		// Data is only buffered here. Nothing reaches the token until sign or verify.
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
}
