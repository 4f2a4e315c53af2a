/*
 * Required parameter type for the five PSS mechanisms in CK_MECHANISM.toNative.
 */
package com.evderex.cryptoki;

public class CK_RSA_PKCS_PSS_PARAMS
{

public int hashAlg;

public int mgf;

public int sLen;

}
