/*
 * AES-SIV parameters carrying a list of header byte arrays; the no-argument constructor leaves
 * headers null.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

public final class DYCK_AES_SIV_PARAMS extends CK_MECHANISM {
    public byte[][] headers;

    public DYCK_AES_SIV_PARAMS() {
        super(CK.DYCKM_AES_SIV);
        headers = null;
    }

    public DYCK_AES_SIV_PARAMS(byte[][] headers) {
        super(CK.DYCKM_AES_SIV);
        this.headers = headers;
    }
}
