/*
 * Slot information holder; both versions start non-null at 0.0, while the character arrays start
 * null.
 */
package com.evderex.pkcs11;

public final class CK_SLOT_INFO {
    public char[] slotDescription;
    public char[] manufacturerID;
    public int flags;
    public CK_VERSION hardwareVersion = new CK_VERSION();
    public CK_VERSION firmwareVersion = new CK_VERSION();
}
