package com.evderex.cryptoki;

/**
 * CCM parameters for the mechanism CKM_AES_CCM.
 */
public class CK_CCM_PARAMS
{

public int ulDataLen;

public byte[] pNonce;

public byte[] pAAD;

public int ulMACLen;

}
