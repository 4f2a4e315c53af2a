/*
 * CK_MECHANISM.toNative requires this parameter type for CKM_ECDH1_DERIVE.
 */
package com.evderex.cryptoki;

public class CK_ECDH1_DERIVE_PARAMS
{

public int kdf;

public byte[] pSharedData;

public byte[] pPublicData;

}
