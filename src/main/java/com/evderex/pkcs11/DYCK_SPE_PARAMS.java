/*
 * Parameters fixed to CK.DYCKM_SPE with one bits value, 0 unless given.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

public final class DYCK_SPE_PARAMS extends CK_MECHANISM {
    public int bits;

    public DYCK_SPE_PARAMS() {
        super(CK.DYCKM_SPE);
    }

    public DYCK_SPE_PARAMS(int bits) {
        super(CK.DYCKM_SPE);
        this.bits = bits;
    }
}
