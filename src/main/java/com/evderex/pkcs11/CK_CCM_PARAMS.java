/*
 * Holds the AES-CCM mechanism together with its data length, IV, additional authenticated data and
 * tag size; the no-argument constructor leaves these null or zero.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

/**
 * @internal
 * This structure represents AES/CCM parameters.
 */
public final class CK_CCM_PARAMS extends CK_MECHANISM {

	public int dataLen;
	public byte iv[];
	public byte authData[];
	public int tagSize;

	public CK_CCM_PARAMS() {
		super(CK.CKM_AES_CCM);
	}

	public CK_CCM_PARAMS(int dataLen, byte iv[], byte authData[], int tagSize) {
		super(CK.CKM_AES_CCM);
		this.dataLen = dataLen;
		this.iv = iv;
		this.authData = authData;
		this.tagSize = tagSize;
	}
}
