package com.evderex.cryptoki;

/**
 * Parameters for mechanism 0x80007E11.
 */
public class DYCK_PRF_PARAMS
{

public int ulPurpose;

public byte[] pTweak;

public int ulSecretLen;

}
