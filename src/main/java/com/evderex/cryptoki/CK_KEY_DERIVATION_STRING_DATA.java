/*
 * Wraps pData; CK_MECHANISM requires it for both concatenate mechanisms.
 */
package com.evderex.cryptoki;

public class CK_KEY_DERIVATION_STRING_DATA
{

public byte[] pData;

public CK_KEY_DERIVATION_STRING_DATA(byte[] pData)
{
	this.pData = pData;
}

}
