package com.evderex.cryptoki;

/**
 * Parameters for mechanism DYCKM_PRF.
 */
public class DYCK_PRF_PARAMS
{

public int ulPurpose;

public byte[] pTweak;

public int ulSecretLen;

}
