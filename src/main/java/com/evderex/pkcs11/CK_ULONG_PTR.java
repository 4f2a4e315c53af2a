/*
 * Mutable single-int holder, starting at 0 unless a value is given.
 */
package com.evderex.pkcs11;

public final class CK_ULONG_PTR {
    public int value = 0;

    public CK_ULONG_PTR() {
    }

    public CK_ULONG_PTR(int value) {
        this.value = value;
    }
}
