/*
 * Plain holder for a mechanism's key size range and flags.
 */
package com.evderex.pkcs11;

public final class CK_MECHANISM_INFO {
    public int ulMinKeySize;
    public int ulMaxKeySize;
    public int flags;
}
