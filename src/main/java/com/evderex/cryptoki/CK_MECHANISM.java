package com.evderex.cryptoki;

/**
 * A mechanism with its parameter object.
 */
public class CK_MECHANISM
{

public int mechanism;

public Object pParameter;

public CK_MECHANISM(int mechanism, Object pParameter)
{
	this.mechanism  = mechanism ;
	this.pParameter = pParameter;
}

public CK_MECHANISM(int mechanism)
{
	this.mechanism  = mechanism;
	this.pParameter = null;
}

/**
 * Checks that the parameter's Java type matches the mechanism.
 */
void toNative() throws CKR_Exception
{
	switch(mechanism)
	{
	case 0x0000: // CKM_RSA_PKCS_KEY_PAIR_GEN
	case 0x0001: // CKM_RSA_PKCS
	case 0x0003: // CKM_RSA_X_509
	case 0x0006: // CKM_SHA1_RSA_PKCS
	case 0x0040: // CKM_SHA256_RSA_PKCS
	case 0x0041: // CKM_SHA384_RSA_PKCS
	case 0x0042: // CKM_SHA512_RSA_PKCS
	case 0x0131: // CKM_DES3_KEY_GEN
	case 0x0132: // CKM_DES3_ECB
	case 0x0220: // CKM_SHA_1
	case 0x0221: // CKM_SHA_1_HMAC
	case 0x0250: // CKM_SHA256
	case 0x0251: // CKM_SHA256_HMAC
	case 0x0260: // CKM_SHA384
	case 0x0261: // CKM_SHA384_HMAC
	case 0x0270: // CKM_SHA512
	case 0x0271: // CKM_SHA512_HMAC
	case 0x0350: // CKM_GENERIC_SECRET_KEY_GEN
	case 0x0392: // CKM_SHA1_KEY_DERIVATION
	case 0x0393: // CKM_SHA256_KEY_DERIVATION
	case 0x0394: // CKM_SHA384_KEY_DERIVATION
	case 0x0395: // CKM_SHA512_KEY_DERIVATION
	case 0x1040: // CKM_EC_KEY_PAIR_GEN
	case 0x1041: // CKM_ECDSA
	case 0x1042: // CKM_ECDSA_SHA1
	case 0x1044: // CKM_ECDSA_SHA256
	case 0x1045: // CKM_ECDSA_SHA384
	case 0x1046: // CKM_ECDSA_SHA512
	case 0x1080: // CKM_AES_KEY_GEN
	case 0x1081: // CKM_AES_ECB
	case 0x108A: // CKM_AES_CMAC
	case 0x80007E02:
	case 0x80007E12:
	case 0x80007E15:
	case 0x80007E21:
	case 0x80007E22:
	case 0x80007E42:
	case 0x80007E51:
	case 0x80007E52:
		// No parameters
		if (pParameter != null) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x0362: // CKM_CONCATENATE_BASE_AND_DATA
	case 0x0363: // CKM_CONCATENATE_DATA_AND_BASE
		if (!(pParameter instanceof CK_KEY_DERIVATION_STRING_DATA)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x0009: // CKM_RSA_PKCS_OAEP
		if (!(pParameter instanceof CK_RSA_PKCS_OAEP_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x000D: // CKM_RSA_PKCS_PSS
	case 0x000E: // CKM_SHA1_RSA_PKCS_PSS
	case 0x0043: // CKM_SHA256_RSA_PKCS_PSS
	case 0x0044: // CKM_SHA384_RSA_PKCS_PSS
	case 0x0045: // CKM_SHA512_RSA_PKCS_PSS
		if (!(pParameter instanceof CK_RSA_PKCS_PSS_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x0222: // CKM_SHA_1_HMAC_GENERAL
	case 0x0252: // CKM_SHA256_HMAC_GENERAL
	case 0x0262: // CKM_SHA384_HMAC_GENERAL
	case 0x0272: // CKM_SHA512_HMAC_GENERAL
	case 0x108B: // CKM_AES_CMAC_GENERAL
		// The parameter is an Integer, the output length for the general HMAC and CMAC variants.
		if (!(pParameter instanceof Integer)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x1050: // CKM_ECDH1_DERIVE
		if (!(pParameter instanceof CK_ECDH1_DERIVE_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x1086: // CKM_AES_CTR
		if (!(pParameter instanceof CK_AES_CTR_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x1087: // CKM_AES_GCM
		if (!(pParameter instanceof CK_GCM_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x1088: // CKM_AES_CCM
		if (!(pParameter instanceof CK_CCM_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x2109: // CKM_AES_KEY_WRAP
	case 0x210A: // CKM_AES_KEY_WRAP_PAD
		// Parameter is optional here: null or a byte array.
		if (pParameter != null && !(pParameter instanceof byte[])) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x80007E60:
		// Parameter is optional here: null or the derive parameters.
		if (pParameter != null && !(pParameter instanceof DYCK_DERIVE_ECDSA_BIP_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x80007E11:
		if (!(pParameter instanceof DYCK_PRF_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x80007E14:
		if (!(pParameter instanceof DYCK_FPE_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x80007E17:
		if (!(pParameter instanceof DYCK_NIST_KDF_CMAC_CTR_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x80007E16:
		if (!(pParameter instanceof DYCK_SPE_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x0133: // CKM_DES3_CBC
	case 0x0136: // CKM_DES3_CBC_PAD
	case 0x0138:
	case 0x0150:
	case 0x0152:
	case 0x1082: // CKM_AES_CBC
	case 0x1085: // CKM_AES_CBC_PAD
	case 0x108E:
	case 0x2104:
	case 0x2107:
	case 0x80007E41:
		// The parameter must be a byte array, for example the IV for the CBC modes.
		if (!(pParameter instanceof byte[])) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case 0x80007E01:
		if (!(pParameter instanceof DYCK_AES_SIV_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		// Mechanisms not listed fall through without any check.
		break;
	}
}

}
