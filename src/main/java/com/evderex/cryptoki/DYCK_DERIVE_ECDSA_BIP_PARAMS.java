package com.evderex.cryptoki;

/**
 * Parameters for child derivation with 0x80007E60.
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
