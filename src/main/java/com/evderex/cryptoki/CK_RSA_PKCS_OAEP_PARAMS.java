/*
 * CK_MECHANISM.toNative requires this parameter type for CKM_RSA_PKCS_OAEP.
 */
package com.evderex.cryptoki;

public class CK_RSA_PKCS_OAEP_PARAMS
{

public int hashAlg;

public int mgf;

public int source;

public byte[] pSourceData;

}
