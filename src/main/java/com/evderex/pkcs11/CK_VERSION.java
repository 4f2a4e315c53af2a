/*
 * Version as two signed bytes, major and minor, both 0 by default.
 */
package com.evderex.pkcs11;

public final class CK_VERSION {
    public byte major = 0;
    public byte minor = 0;

    public CK_VERSION() {
    }

    public CK_VERSION(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }
}
