/*
 * Pairs a mechanism code with an optional parameter object. toNative checks that the parameter's
 * Java type matches what that mechanism takes and throws CKR_MECHANISM_PARAM_INVALID otherwise.
 * Mechanisms without parameters demand null. Most others demand an instance of one specific class,
 * which also rejects null. AES key wrap and the BIP derivation accept either null or their type.
 * Mechanism codes absent from the switch pass with any parameter.
 */
package com.evderex.cryptoki;

public class CK_MECHANISM
{

public int mechanism;

public Object pParameter;

/**
 * Stores the parameter as given; it is not checked until toNative runs.
 */
public CK_MECHANISM(int mechanism, Object pParameter)
{
	this.mechanism  = mechanism ;
	this.pParameter = pParameter;
}

/**
 * A null parameter passes toNative only for parameterless mechanisms, AES key wrap and BIP
 * derivation; any other listed mechanism fails.
 */
public CK_MECHANISM(int mechanism)
{
	this.mechanism  = mechanism;
	this.pParameter = null;
}

/**
 * Only checks the parameter's type; it reads no parameter fields and changes no state.
 */
void toNative() throws CKR_Exception
{
	// There is no default branch, so an unlisted mechanism code passes whatever its parameter is.
	switch(mechanism)
	{
	case CK.CKM_RSA_PKCS_KEY_PAIR_GEN:
	case CK.CKM_RSA_PKCS:
	case CK.CKM_RSA_X_509:
	case CK.CKM_SHA1_RSA_PKCS:
	case CK.CKM_SHA256_RSA_PKCS:
	case CK.CKM_SHA384_RSA_PKCS:
	case CK.CKM_SHA512_RSA_PKCS:
	case CK.CKM_DES3_KEY_GEN:
	case CK.CKM_DES3_ECB:
	case CK.CKM_SHA_1:
	case CK.CKM_SHA_1_HMAC:
	case CK.CKM_SHA256:
	case CK.CKM_SHA256_HMAC:
	case CK.CKM_SHA384:
	case CK.CKM_SHA384_HMAC:
	case CK.CKM_SHA512:
	case CK.CKM_SHA512_HMAC:
	case CK.CKM_GENERIC_SECRET_KEY_GEN:
	case CK.CKM_SHA1_KEY_DERIVATION:
	case CK.CKM_SHA256_KEY_DERIVATION:
	case CK.CKM_SHA384_KEY_DERIVATION:
	case CK.CKM_SHA512_KEY_DERIVATION:
	case CK.CKM_EC_KEY_PAIR_GEN:
	case CK.CKM_ECDSA:
	case CK.CKM_ECDSA_SHA1:
	case CK.CKM_ECDSA_SHA256:
	case CK.CKM_ECDSA_SHA384:
	case CK.CKM_ECDSA_SHA512:
	case CK.CKM_AES_KEY_GEN:
	case CK.CKM_AES_ECB:
	case CK.CKM_AES_CMAC:
	case CK.DYCKM_AES_SIV_KEY_GEN:
	case CK.DYCKM_PRF_KEY_GEN:
	case CK.DYCKM_OPE:
	case CK.DYCKM_PASSWORD:
	case CK.DYCKM_PASSWORD_KEY_GEN:
	case CK.DYCKM_AES_XTS_KEY_GEN:
	case CK.DYCKM_LIMA:
	case CK.DYCKM_LIMA_KEY_GEN:
		// No parameters
		if (pParameter != null) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_CONCATENATE_BASE_AND_DATA:
	case CK.CKM_CONCATENATE_DATA_AND_BASE:
		// instanceof is false for null, so this case and the ones like it also reject a missing
		// parameter.
		if (!(pParameter instanceof CK_KEY_DERIVATION_STRING_DATA)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_RSA_PKCS_OAEP:
		if (!(pParameter instanceof CK_RSA_PKCS_OAEP_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_RSA_PKCS_PSS:
	case CK.CKM_SHA1_RSA_PKCS_PSS:
	case CK.CKM_SHA256_RSA_PKCS_PSS:
	case CK.CKM_SHA384_RSA_PKCS_PSS:
	case CK.CKM_SHA512_RSA_PKCS_PSS:
		if (!(pParameter instanceof CK_RSA_PKCS_PSS_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_SHA_1_HMAC_GENERAL:
	case CK.CKM_SHA256_HMAC_GENERAL:
	case CK.CKM_SHA384_HMAC_GENERAL:
	case CK.CKM_SHA512_HMAC_GENERAL:
	case 0x108B: // CKM_AES_CMAC_GENERAL
		// The parameter is an Integer, the output length for the general HMAC and CMAC variants.
		if (!(pParameter instanceof Integer)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_ECDH1_DERIVE:
		if (!(pParameter instanceof CK_ECDH1_DERIVE_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_AES_CTR:
		if (!(pParameter instanceof CK_AES_CTR_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_AES_GCM:
		if (!(pParameter instanceof CK_GCM_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_AES_CCM:
		if (!(pParameter instanceof CK_CCM_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_AES_KEY_WRAP:
	case CK.CKM_AES_KEY_WRAP_PAD:
		// Null is allowed here, unlike in the byte[] cases further down.
		if (pParameter != null && !(pParameter instanceof byte[])) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.DYCKM_DERIVE_ECDSA_BIP:
		// Accepts null or a DYCK_DERIVE_ECDSA_BIP_PARAMS instance.
		if (pParameter != null && !(pParameter instanceof DYCK_DERIVE_ECDSA_BIP_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.DYCKM_PRF:
		if (!(pParameter instanceof DYCK_PRF_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.DYCKM_FPE:
		if (!(pParameter instanceof DYCK_FPE_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.DYCKM_NIST_KDF_CMAC_CTR:
		if (!(pParameter instanceof DYCK_NIST_KDF_CMAC_CTR_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.DYCKM_SPE:
		if (!(pParameter instanceof DYCK_SPE_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.CKM_DES3_CBC:
	case CK.CKM_DES3_CBC_PAD:
	case CK.CKM_DES3_CMAC:
	case CK.CKM_DES_OFB64:
	case CK.CKM_DES_CFB64:
	case CK.CKM_AES_CBC:
	case CK.CKM_AES_CBC_PAD:
	case CK.CKM_AES_GMAC:
	case CK.CKM_AES_OFB:
	case CK.CKM_AES_CFB128:
	case CK.DYCKM_AES_XTS:
		// A byte[] is required, so an absent parameter fails; its length is not checked here.
		if (!(pParameter instanceof byte[])) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;

	case CK.DYCKM_AES_SIV:
		if (!(pParameter instanceof DYCK_AES_SIV_PARAMS)) throw new CKR_Exception(CK.CKR_MECHANISM_PARAM_INVALID);
		break;
	}
}

}
