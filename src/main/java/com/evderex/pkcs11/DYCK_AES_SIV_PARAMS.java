package com.evderex.pkcs11;

public final class DYCK_AES_SIV_PARAMS extends CK_MECHANISM {
    public byte[][] headers;

    public DYCK_AES_SIV_PARAMS() {
        // The same mechanism code is used whether or not headers are given.
        super(0x80007E01);
        headers = null;
    }

    public DYCK_AES_SIV_PARAMS(byte[][] headers) {
        super(0x80007E01);
        this.headers = headers;
    }
}
