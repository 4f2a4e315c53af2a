/*
 * Library information holder; both version fields start non-null at 0.0, while the character
 * arrays start null.
 */
package com.evderex.pkcs11;

public final class CK_INFO {
    public CK_VERSION cryptokiVersion = new CK_VERSION();
    public char[] manufacturerID;
    public int flags;
    public char[] libraryDescription;
    public CK_VERSION libraryVersion = new CK_VERSION();
}
