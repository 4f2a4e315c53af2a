/*
 * AES-GCM parameters whose constructors both fix the mechanism code to CK.CKM_AES_GCM.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

public final class CK_GCM_PARAMS extends CK_MECHANISM {
    public byte[] iv;
    public byte[] authData;
    public int tagBits;

    public CK_GCM_PARAMS() {
        super(CK.CKM_AES_GCM);
    }
    
    public CK_GCM_PARAMS(byte[] iv, byte[] authData, int tagBits) {
        super(CK.CKM_AES_GCM);
    
        init(iv, authData, tagBits);
    }

    /**
     * Stores both arrays by reference, with the tag length in bits; it may be called again to
     * reuse the object.
     */
    public void init(byte[] iv, byte[] authData, int tagBits) {
        this.iv = iv;
        this.authData = authData;
        this.tagBits = tagBits;
    }
}
