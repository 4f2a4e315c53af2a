/*
 * Required parameter type for DYCKM_NIST_KDF_CMAC_CTR: label, context and secret length.
 */
package com.evderex.cryptoki;

public class DYCK_NIST_KDF_CMAC_CTR_PARAMS
{

public byte[] pLabel;

public byte[] pContext;

public int ulSecretLen;

}
