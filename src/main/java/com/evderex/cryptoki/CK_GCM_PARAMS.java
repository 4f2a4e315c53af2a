/*
 * Required parameter type for CKM_AES_GCM, holding pIv, pAAD and ulTagBits.
 */
package com.evderex.cryptoki;

public class CK_GCM_PARAMS
{

public byte[] pIv;

public byte[] pAAD;

public int ulTagBits;

}
