package com.evderex.pkcs11;

public final class DYCK_SPE_PARAMS extends CK_MECHANISM {
    public int bits;

    public DYCK_SPE_PARAMS() {
        super(0x80007E16);
    }

    public DYCK_SPE_PARAMS(int bits) {
        super(0x80007E16);
        this.bits = bits;
    }
}
