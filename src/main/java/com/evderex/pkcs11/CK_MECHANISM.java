/*
 * Base for mechanism parameters: a mechanism code plus an optional byte buffer, both
 * package-private so only subclasses and this package reach them.
 */
package com.evderex.pkcs11;

public class CK_MECHANISM {
    int mechanism;
    byte[] buffer = null;

    public CK_MECHANISM() {
    }

    public CK_MECHANISM(int mechanism) {
        this.mechanism = mechanism;
    }

    public CK_MECHANISM(int mechanism, byte[] buffer) {
        this.mechanism = mechanism;
        this.buffer = buffer;
    }

    public int getType() {
        return mechanism;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
