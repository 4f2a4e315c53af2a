package com.evderex.provider;

import com.evderex.pkcs11.CKEDDSAPrivateKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPrivateKey;

import java.security.KeyStoreException;
import java.security.PrivateKey;

/**
 * Private EDDSA key backed by a PKCS#11 object only. There is no software key and no unwrap, so
 * saving a key that is not on the token yet generates it.
 */
public final class EDDSAPrivateKey extends DYKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Public key to be filled in once the key pair is generated
	 */
	private EDDSAPublicKey genPublicKey = null;

	/**
	 * Parameters for key generation
	 */
	KeyParameters keyParams = null;

	/**
	 * DyKey implementation. If initialized - the key is valid
	 */
	CKEDDSAPrivateKey pkcs11Key = null;

	EDDSAPrivateKey() {
	}

	/**
	 * For a key already on the token, save then only renames it.
	 */
	EDDSAPrivateKey(CKEDDSAPrivateKey pkcs11Key) {
		this.pkcs11Key = pkcs11Key;
	}

	@Override
	protected CKPrivateKey getPkcs11Key() {
		return pkcs11Key;
	}

	/**
	 * The public key is kept so that generate can fill it once the token key exists.
	 */
	EDDSAPrivateKey initForGenerate(KeyParameters keyParams, EDDSAPublicKey publicKey) {
		this.keyParams = keyParams;

		this.genPublicKey = publicKey;
		return this;
	}

	@Override
	protected void generate(KeyStore ks, String alias) throws KeyStoreException {
		try {
			// A null alias becomes the name as given. With null keyParams, toPolicy gives null,
			// which leaves CKEDDSAPrivateKey its own default policy.
			pkcs11Key = CKEDDSAPrivateKey.generate(ks.slot, alias, KeyParameters.toPolicy(keyParams));
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}

		// Initialize public key if used
		if(genPublicKey != null) {
			try {
				// If reading the public key fails, pkcs11Key is already set. A later save then
				// takes the rename path instead of generating again.
				genPublicKey.pkcs11Key = pkcs11Key.getPublicKey();
			} catch (CKException e) {
				throw new KeyStoreException(e);
			}
		}
	}

	/**
	 * Not reached: the key holds no software key.
	 */
	@Override
	protected void create(KeyStore ks, String alias) throws KeyStoreException {
		throw new KeyStoreException("Not supported");
	}

	/**
	 * Not reached: the key holds no unwrap info.
	 */
	@Override
	protected void unwrap(String alias) throws KeyStoreException {
		throw new KeyStoreException("Not supported");
	}

	@Override
	public String getAlgorithm() {
		return "EDDSA";
	}

	/**
	 * The key has no encoding.
	 */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
