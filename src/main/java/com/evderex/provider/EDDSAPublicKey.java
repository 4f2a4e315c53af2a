package com.evderex.provider;

import com.evderex.pkcs11.CKEDDSAPublicKey;

import java.security.PublicKey;

/**
 * Public EDDSA key backed by a PKCS#11 object. For a generated pair, pkcs11Key stays null until the
 * private key is saved.
 */
public final class EDDSAPublicKey implements PublicKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so that EDDSAPrivateKey.generate can set it. It is null until then.
	 */
	CKEDDSAPublicKey pkcs11Key = null;

	EDDSAPublicKey() {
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
