package com.evderex.cryptoki;

/**
 * Bit width parameter for 0x80007E16.
 */
public class DYCK_SPE_PARAMS
{

public int ulBits;

}
