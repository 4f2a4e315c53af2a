package com.evderex.pkcs11;

public final class DYCK_PRF_PARAMS extends CK_MECHANISM {
    public int purpose;
    public byte[] tweak;
    public int secretLen;

    public DYCK_PRF_PARAMS() {
        super(0x80007E11);
    }

    /**
     * The tweak array is kept by reference.
     */
    public DYCK_PRF_PARAMS(int purpose, byte[] tweak, int secretLen) {
        super(0x80007E11);
        this.purpose = purpose;
        this.tweak = tweak;
        this.secretLen = secretLen;
    }
}
