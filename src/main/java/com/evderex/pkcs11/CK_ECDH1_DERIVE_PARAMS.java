/*
 * Holds the ECDH1 derive mechanism together with a key-derivation function code, the other party's
 * public data and shared data.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

/**
 * @internal
 * This structure represents Elliptic curve based key agreement params.
 */
public final class CK_ECDH1_DERIVE_PARAMS extends CK_MECHANISM {

	/**
	 * Stays 1 unless the three-argument constructor overwrites it.
	 */
	public int kdf = 1;
	public byte publicData[];
	public byte sharedData[];

	public CK_ECDH1_DERIVE_PARAMS() {
		super(CK.CKM_ECDH1_DERIVE);
	}

	public CK_ECDH1_DERIVE_PARAMS(int kdf, byte publicData[], byte sharedData[]) {
		super(CK.CKM_ECDH1_DERIVE);
		this.kdf = kdf;
		this.publicData = publicData;
		this.sharedData = sharedData;
	}
}
