/*
 * Holds a hardened flag and a child number, both set by the constructor. CK_MECHANISM accepts this
 * type, or null, for DYCKM_DERIVE_ECDSA_BIP.
 */
package com.evderex.cryptoki;

/**
 * Parameters for child derivation with DYCKM_DERIVE_ECDSA_BIP.
 */
public class DYCK_DERIVE_ECDSA_BIP_PARAMS
{

public boolean hardened;

public int ulChildNumber;

public DYCK_DERIVE_ECDSA_BIP_PARAMS(boolean hardened, int ulChildNumber)
{
	this.hardened = hardened;

	this.ulChildNumber = ulChildNumber;
}

}
