/*
 * Token information record whose five char arrays start at fixed widths of 32, 32, 16, 16 and 16.
 * unpad replaces each of them, utcTime included, with Library.unpad's result for it. The int
 * counters and the two versions are left unchanged.
 */
package com.evderex.cryptoki;

public class CK_TOKEN_INFO
{

public char label[] = new char[32];

public char manufacturerID[] = new char[32];

public char model[] = new char[16];

public char serialNumber[] = new char[16];

public int flags;

public int ulMaxSessionCount;

public int ulSessionCount;

public int ulMaxRwSessionCount;

public int ulRwSessionCount;

public int ulMaxPinLen;

public int ulMinPinLen;

public int ulTotalPublicMemory;

public int ulFreePublicMemory;

public int ulTotalPrivateMemory;

public int ulFreePrivateMemory;

public CK_VERSION hardwareVersion = new CK_VERSION();

public CK_VERSION firmwareVersion = new CK_VERSION();

public char utcTime[] = new char[16];

void unpad()
{
	label = Library.unpad(label);
	manufacturerID = Library.unpad(manufacturerID);
	model = Library.unpad(model);
	serialNumber = Library.unpad(serialNumber);
	utcTime = Library.unpad(utcTime);
}

}
