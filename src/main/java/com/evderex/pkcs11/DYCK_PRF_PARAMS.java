/*
 * PRF parameters fixed to CK.DYCKM_PRF; the no-argument constructor leaves purpose and secretLen 0
 * and tweak null.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

public final class DYCK_PRF_PARAMS extends CK_MECHANISM {
    public int purpose;
    public byte[] tweak;
    public int secretLen;

    public DYCK_PRF_PARAMS() {
        super(CK.DYCKM_PRF);
    }

    public DYCK_PRF_PARAMS(int purpose, byte[] tweak, int secretLen) {
        super(CK.DYCKM_PRF);
        this.purpose = purpose;
        this.tweak = tweak;
        this.secretLen = secretLen;
    }
}
