package com.evderex.cryptoki;

/**
 * Bit width parameter for DYCKM_SPE.
 */
public class DYCK_SPE_PARAMS
{

public int ulBits;

}
