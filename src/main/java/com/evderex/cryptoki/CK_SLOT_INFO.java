/*
 * Slot information record; unpad replaces slotDescription (64 chars) and manufacturerID (32 chars)
 * with Library.unpad's results.
 */
package com.evderex.cryptoki;

public class CK_SLOT_INFO
{

public char[] slotDescription = new char[64];

public char[] manufacturerID = new char[32];

public int flags;

public CK_VERSION hardwareVersion = new CK_VERSION();

public CK_VERSION firmwareVersion = new CK_VERSION();

void unpad()
{
	slotDescription = Library.unpad(slotDescription);
	manufacturerID = Library.unpad(manufacturerID);
}

}
