/*
 * Collects the integer codes of a Cryptoki-style interface in labelled groups: key types, key
 * derivation functions, flags, return codes, object classes, certificate types, attribute types,
 * mechanisms, session states, mask generation functions and user types. Nothing here runs; each
 * field is a named number. Values are unique only within their own group, so what a number means
 * depends on the field or parameter that carries it. CKR_OK being 0 is what CKR_Exception.check
 * treats as success; any other return code makes it throw.
 */
package com.evderex.cryptoki;

/**
 * As interface fields these are implicitly public, static and final compile-time constants, so the
 * compiler copies their values into the classes that use them. After a value changes, every class
 * that uses it must be recompiled, or it keeps the old number.
 */
public interface CK 
{
	//////////////////////////////////////////////////////////////////////////////
	// basic data types
	
	int CK_UNAVAILABLE_INFORMATION = -1;


	//////////////////////////////////////////////////////////////////////////////
	// key types
	
	int CKK_RSA           =   0;
	/**
	 * Key type codes only need to differ from one another. The same ints recur in other groups: 3
	 * is also CKO_PRIVATE_KEY, CKA_LABEL and CKR_SLOT_ID_INVALID. A bare int therefore does not
	 * say which group it belongs to.
	 */
	int CKK_EC            =   0x00000003;	
	
	int CKK_GENERIC_SECRET =  0x00000010;
	int CKK_RC2           =   0x00000011;	
	int CKK_AES           =   0x0000001F;
	int CKK_DES3          =   0x00000015;
	
	/**
	 * Each DYCKK_ value has bit 31 set, so as a Java int it is negative: 0x80007104 is 2147512580
	 * unsigned but -2147454716 here. Compare such codes with ==, or use Integer.compareUnsigned
	 * for ordering, since a signed less-than puts them below every other key type.
	 */
	int DYCKK_AES_SIV     =  0x80007104;
	int DYCKK_AES_XTS     =  0x80007105;
	int DYCKK_LIMA        =  0x80007107;
	int DYCKK_EDDSA       =  0x80007108;
	int DYCKK_ADV_PASSWORD = 0x80007101;
	int DYCKK_ADV_PRF     =  0x80007103;
	
	
	//////////////////////////////////////////////////////////////////////////////
	// Key Derivation
	
	int CKD_NULL          =  0x00000001;
	/**
	 * The KDF codes jump from 2 to 6, and 3, 4 and 5 have no name here.
	 */
	int CKD_SHA1_KDF      =  0x00000002;
	int CKD_SHA256_KDF    =  0x00000006;
	int CKD_SHA384_KDF    =  0x00000007;
	int CKD_SHA512_KDF    =  0x00000008;
	
	
	//////////////////////////////////////////////////////////////////////////////
	// Session Flag
	
	int CKF_HW          =	0x00000001;
	/**
	 * Each CKF_ value is a single bit, so several combine with OR into one mask, e.g.
	 * CKF_RW_SESSION | CKF_SERIAL_SESSION is 6, and an AND with one value tests for that bit.
	 */
	int CKF_RW_SESSION  =	0x00000002;
	int CKF_SERIAL_SESSION = 0x00000004;
	/**
	 * Equal to CKF_SERIAL_SESSION, so an AND with either gives the same answer, and a switch
	 * cannot list both as labels.
	 */
	int CKF_LOGIN_REQUIRED = 0x00000004;
	
	
	//////////////////////////////////////////////////////////////////////////////
	// Return Values
	
	int CKR_OK                           = 0x00000000;
	/**
	 * Return codes pair with CKR_Exception: check shifts a call's long result right by 32 bits and
	 * throws unless that high word equals CKR_OK. A result of 0x000000A0_00000000 therefore throws
	 * with errorCode CKR_PIN_INCORRECT.
	 */
	int CKR_CANCEL                       = 0x00000001;
	int CKR_HOST_MEMORY                  = 0x00000002;
	int CKR_SLOT_ID_INVALID              = 0x00000003;
	int CKR_GENERAL_ERROR                = 0x00000005;
	int CKR_FUNCTION_FAILED              = 0x00000006;
	int CKR_ARGUMENTS_BAD                = 0x00000007;
	int CKR_NO_EVENT                     = 0x00000008;
	int CKR_NEED_TO_CREATE_THREADS       = 0x00000009;
	int CKR_CANT_LOCK                    = 0x0000000A;
	int CKR_ATTRIBUTE_READ_ONLY          = 0x00000010;
	int CKR_ATTRIBUTE_SENSITIVE          = 0x00000011;
	int CKR_ATTRIBUTE_TYPE_INVALID       = 0x00000012;
	int CKR_ATTRIBUTE_VALUE_INVALID      = 0x00000013;
	int CKR_DATA_INVALID                 = 0x00000020;
	int CKR_DATA_LEN_RANGE               = 0x00000021;
	int CKR_DEVICE_ERROR                 = 0x00000030;
	int CKR_DEVICE_MEMORY                = 0x00000031;
	int CKR_DEVICE_REMOVED               = 0x00000032;
	int CKR_ENCRYPTED_DATA_INVALID       = 0x00000040;
	int CKR_ENCRYPTED_DATA_LEN_RANGE     = 0x00000041;
	int CKR_FUNCTION_CANCELED            = 0x00000050;
	int CKR_FUNCTION_NOT_PARALLEL        = 0x00000051;
	int CKR_FUNCTION_NOT_SUPPORTED       = 0x00000054;
	int CKR_KEY_HANDLE_INVALID           = 0x00000060;
	int CKR_KEY_SIZE_RANGE               = 0x00000062;
	int CKR_KEY_TYPE_INCONSISTENT        = 0x00000063;
	int CKR_KEY_NOT_NEEDED               = 0x00000064;
	int CKR_KEY_CHANGED                  = 0x00000065;
	int CKR_KEY_NEEDED                   = 0x00000066;
	int CKR_KEY_INDIGESTIBLE             = 0x00000067;
	int CKR_KEY_FUNCTION_NOT_PERMITTED   = 0x00000068;
	int CKR_KEY_NOT_WRAPPABLE            = 0x00000069;
	int CKR_KEY_UNEXTRACTABLE            = 0x0000006A;
	int CKR_MECHANISM_INVALID            = 0x00000070;
	int CKR_MECHANISM_PARAM_INVALID      = 0x00000071;
	int CKR_OBJECT_HANDLE_INVALID        = 0x00000082;
	int CKR_OPERATION_ACTIVE             = 0x00000090;
	int CKR_OPERATION_NOT_INITIALIZED    = 0x00000091;
	int CKR_PIN_INCORRECT                = 0x000000A0;
	int CKR_PIN_INVALID                  = 0x000000A1;
	int CKR_PIN_LEN_RANGE                = 0x000000A2;
	int CKR_PIN_EXPIRED                  = 0x000000A3;
	int CKR_PIN_LOCKED                   = 0x000000A4;
	int CKR_SESSION_CLOSED               = 0x000000B0;
	int CKR_SESSION_COUNT                = 0x000000B1;
	int CKR_SESSION_HANDLE_INVALID       = 0x000000B3;
	int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
	int CKR_SESSION_READ_ONLY            = 0x000000B5;
	int CKR_SESSION_EXISTS               = 0x000000B6;
	int CKR_SESSION_READ_ONLY_EXISTS     = 0x000000B7;
	int CKR_SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;
	int CKR_SIGNATURE_INVALID            = 0x000000C0;
	int CKR_SIGNATURE_LEN_RANGE          = 0x000000C1;
	int CKR_TEMPLATE_INCOMPLETE          = 0x000000D0;
	int CKR_TEMPLATE_INCONSISTENT        = 0x000000D1;
	int CKR_TOKEN_NOT_PRESENT            = 0x000000E0;
	int CKR_TOKEN_NOT_RECOGNIZED         = 0x000000E1;
	int CKR_TOKEN_WRITE_PROTECTED        = 0x000000E2;
	int CKR_UNWRAPPING_KEY_HANDLE_INVALID= 0x000000F0;
	int CKR_UNWRAPPING_KEY_SIZE_RANGE    = 0x000000F1;
	int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT= 0x000000F2;
	int CKR_USER_ALREADY_LOGGED_IN       = 0x00000100;
	int CKR_USER_NOT_LOGGED_IN           = 0x00000101;
	int CKR_USER_PIN_NOT_INITIALIZED     = 0x00000102;
	int CKR_USER_TYPE_INVALID            = 0x00000103;
	int CKR_USER_ANOTHER_ALREADY_LOGGED_IN   = 0x00000104;
	int CKR_USER_TOO_MANY_TYPES          = 0x00000105;
	int CKR_WRAPPED_KEY_INVALID          = 0x00000110;
	int CKR_WRAPPED_KEY_LEN_RANGE        = 0x00000112;
	int CKR_WRAPPING_KEY_HANDLE_INVALID  = 0x00000113;
	int CKR_WRAPPING_KEY_SIZE_RANGE      = 0x00000114;
	int CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;
	int CKR_RANDOM_SEED_NOT_SUPPORTED    = 0x00000120;
	int CKR_RANDOM_NO_RNG                = 0x00000121;
	int CKR_DOMAIN_PARAMS_INVALID        = 0x00000130;
	int CKR_BUFFER_TOO_SMALL             = 0x00000150;
	int CKR_SAVED_STATE_INVALID          = 0x00000160;
	int CKR_INFORMATION_SENSITIVE        = 0x00000170;
	int CKR_STATE_UNSAVEABLE             = 0x00000180;
	int CKR_CRYPTOKI_NOT_INITIALIZED     = 0x00000190;
	int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;
	int CKR_MUTEX_BAD                    = 0x000001A0;
	int CKR_MUTEX_NOT_LOCKED             = 0x000001A1;
	/**
	 * Equals Integer.MIN_VALUE. Any error code at or above it, read as unsigned, is negative as an
	 * int, and CKR_Exception.getMessage prints it in unsigned hex, here as 0x80000000.
	 */
	int CKR_VENDOR_DEFINED               = 0x80000000;
	
	//////////////////////////////////////////////////////////////////////////////
	// Object Classes
	
	int CKO_DATA                = 0x00000000;
	int CKO_CERTIFICATE         = 0x00000001;
	int CKO_PUBLIC_KEY          = 0x00000002;
	int CKO_PRIVATE_KEY         = 0x00000003;
	int CKO_SECRET_KEY          = 0x00000004;
	int CKO_HW_FEATURE          = 0x00000005;
	int CKO_DOMAIN_PARAMETERS   = 0x00000006;
	
	//////////////////////////////////////////////////////////////////////////////
	// Certificate Types
	
	int CKC_X_509               = 0x00000000;

    //////////////////////////////////////////////////////////////////////////////
    // Key Attributes
    
    int CKA_CLASS               = 0x00000000;
    /**
     * Attribute codes fall in ranges: CKA_CLASS to CKA_OBJECT_ID stay under 0x20, certificate
     * fields start at 0x80, key type and usage fields at 0x100, RSA fields at 0x120, value and
     * flag fields at 0x160 and EC fields at 0x180.
     */
    int CKA_TOKEN               = 0x00000001;
    int CKA_PRIVATE             = 0x00000002;
    int CKA_LABEL               = 0x00000003;
    
    
    int CKA_APPLICATION         = 0x00000010;
    int CKA_VALUE               = 0x00000011;
    int CKA_OBJECT_ID           = 0x00000012;
    
    int CKA_CERTIFICATE_TYPE    = 0x00000080;
    int CKA_ISSUER              = 0x00000081;
    int CKA_SERIAL_NUMBER       = 0x00000082;
    int CKA_TRUSTED             = 0x00000086;
    int CKA_CERTIFICATE_CATEGORY = 0x00000087;
    
    int CKA_KEY_TYPE            = 0x00000100;
    int CKA_SUBJECT             = 0x00000101;
    int CKA_ID                  = 0x00000102;
    int CKA_SENSITIVE           = 0x00000103;
    int CKA_ENCRYPT             = 0x00000104;
    int CKA_DECRYPT             = 0x00000105;
    int CKA_WRAP                = 0x00000106;
    int CKA_UNWRAP              = 0x00000107;
    int CKA_SIGN                = 0x00000108;
    int CKA_SIGN_RECOVER        = 0x00000109;
    int CKA_VERIFY              = 0x0000010A;
    int CKA_VERIFY_RECOVER      = 0x0000010B;
    int CKA_DERIVE              = 0x0000010C;
    
    int CKA_START_DATE          = 0x00000110;
    int CKA_END_DATE            = 0x00000111;
    
    int CKA_MODULUS             = 0x00000120;
    int CKA_MODULUS_BITS        = 0x00000121;
    int CKA_PUBLIC_EXPONENT     = 0x00000122;
    int CKA_PRIVATE_EXPONENT    = 0x00000123;
    int CKA_PRIME_1             = 0x00000124;
    int CKA_PRIME_2             = 0x00000125;
    int CKA_EXPONENT_1          = 0x00000126;
    int CKA_EXPONENT_2          = 0x00000127;
    int CKA_COEFFICIENT         = 0x00000128;
    int CKA_VALUE_BITS          = 0x00000160;
    int CKA_VALUE_LEN           = 0x00000161;
    int CKA_EXTRACTABLE         = 0x00000162;
    int CKA_LOCAL               = 0x00000163;
    int CKA_NEVER_EXTRACTABLE   = 0x00000164;
    int CKA_ALWAYS_SENSITIVE    = 0x00000165;
    int CKA_KEY_GEN_MECHANISM   = 0x00000166;
    int CKA_MODIFIABLE          = 0x00000170;
    int CKA_EC_PARAMS           = 0x00000180;
    int CKA_EC_POINT            = 0x00000181;
    
    int CKA_SECONDARY_AUTH          = 0x00000200;
    int CKA_WRAP_WITH_TRUSTED       = 0x00000210;
    /**
     * CKA_ALWAYS_AUTHENTICATE (0x202) is listed after CKA_WRAP_WITH_TRUSTED (0x210), so this group
     * is not in numeric order.
     */
    int CKA_ALWAYS_AUTHENTICATE         = 0x00000202;
    
    //////////////////////////////////////////////////////////////////////////////
    // Dyadic extensions to Key Attributes
    
    int DYCKA_UID               = 0x80007201;
    /**
     * The KMIP_ names share the 0x800072xx range with the DYCKA_ attributes, so a test for that
     * range must cover both prefixes. Like them, these values are negative as ints.
     */
    int KMIP_REPLACED_UID       = 0x80007205;
    int DYCKA_LIMA_PUB_KEY       = 0x80007207;
    int DYCKA_EDDSA_PUB_KEY     = 0x80007208;
    int KMIP_PRIVATE_KEY_UID    = 0x8000720D;
	int DYCKA_ECDSA_BIP_LEVEL = 0x80007210; // BIP hierarchy level
	int DYCKA_ECDSA_BIP_CHILD_NUMBER = 0x80007211; // BIP child number
	int DYCKA_ECDSA_BIP_PARENT_FINGERPRINT = 0x80007212; // BIP parent fingerprint
	int DYCKA_ECDSA_BIP_CPAR = 0x80007213; // BIP chain parameters
	int DYCKA_ECDSA_BIP_PARENT_UID = 0x80007214; // BIP parent's UID
	int DYCKA_ECDSA_BIP_HARDENED = 0x80007215;
	
	//////////////////////////////////////////////////////////////////////////////
	// Mechanisms
	
	int CKM_RSA_PKCS_KEY_PAIR_GEN = 0x00000000;
	int CKM_RSA_PKCS            = 0x00000001;
	int CKM_RSA_X_509           = 0x00000003;
	int CKM_SHA1_RSA_PKCS       = 0x00000006;
	int CKM_RSA_PKCS_OAEP       = 0x00000009;
	int CKM_RSA_PKCS_PSS        = 0x0000000D;
	/**
	 * 0X with a capital X is the same hex prefix, so 0X0000000E is 14; the PSS codes 0X43 to 0X45
	 * read the same way.
	 */
	int CKM_SHA1_RSA_PKCS_PSS   = 0X0000000E;
	int CKM_SHA256_RSA_PKCS     = 0x00000040;
	int CKM_SHA384_RSA_PKCS     = 0x00000041;
	int CKM_SHA512_RSA_PKCS     = 0x00000042;
	int CKM_SHA256_RSA_PKCS_PSS = 0X00000043;
	int CKM_SHA384_RSA_PKCS_PSS = 0X00000044;
	int CKM_SHA512_RSA_PKCS_PSS = 0X00000045;
	int CKM_SHA_1               = 0x00000220;
	int CKM_SHA256              = 0x00000250;
	int CKM_SHA384              = 0x00000260;
	int CKM_SHA512              = 0x00000270;


	/**
	 * The EC mechanisms sit from 0x1040 to 0x1050, and the ECDSA hash variants skip 0x1043, which
	 * has no name here.
	 */
	int CKM_EC_KEY_PAIR_GEN     = 0x00001040;
	int CKM_ECDSA               = 0x00001041;
	int CKM_ECDSA_SHA1          = 0x00001042;
	int CKM_ECDSA_SHA256        = 0x00001044;
	int CKM_ECDSA_SHA384        = 0x00001045;
	int CKM_ECDSA_SHA512        = 0x00001046;
	int CKM_ECDH1_DERIVE        = 0x00001050;
	
	/**
	 * The AES and DES3 codes below are not in numeric order, yet no value repeats across the CKM_
	 * and DYCKM_ fields, so any of them can share one switch.
	 */
	int CKM_AES_CCM             = 0x00001088;
	int CKM_AES_KEY_GEN         = 0x00001080;
	int CKM_DES3_ECB            = 0x00000132;
	int CKM_AES_ECB             = 0x00001081;
	int CKM_AES_CBC             = 0x00001082;
	int CKM_DES3_CBC            = 0x00000133;
	int CKM_AES_OFB             = 0x00002104;
	int CKM_AES_CTR             = 0x00001086;
	int CKM_AES_GCM             = 0x00001087;
	int CKM_AES_GMAC            = 0x0000108e;
	int CKM_AES_CBC_PAD         = 0x00001085;
	int CKM_AES_CFB128          = 0x00002107;
	int CKM_AES_CMAC            = 0x0000108a;
	int CKM_AES_KEY_WRAP        = 0x00002109;
	int CKM_AES_KEY_WRAP_PAD    = 0x0000210A;
	/**
	 * Each DYCKM_ operation and its _KEY_GEN partner differ only in the last hex digit: 1 for the
	 * operation and 2 for key generation, e.g. 0x80007E41 and 0x80007E42. The SIV, LIMA, PASSWORD,
	 * PRF and EDDSA pairs below follow the same pattern.
	 */
	int DYCKM_AES_XTS_KEY_GEN = 0x80007E42;
	int DYCKM_AES_XTS         = 0x80007E41;
	int DYCKM_AES_SIV_KEY_GEN = 0x80007E02;
	int DYCKM_AES_SIV         = 0x80007E01;
	int CKM_DES3_KEY_GEN       = 0x00000131;
	int CKM_DES3_CBC_PAD       = 0x00000136;
	int CKM_DES_CFB64          = 0x00000152;
	int CKM_DES_OFB64          = 0x00000150;
	int CKM_DES3_CMAC          = 0x00000138;
	int CKM_GENERIC_SECRET_KEY_GEN      = 0x00000350;
	/**
	 * Each hash code is followed by its HMAC code and then the _GENERAL variant, e.g. CKM_SHA256
	 * 0x250, CKM_SHA256_HMAC 0x251 and CKM_SHA256_HMAC_GENERAL 0x252.
	 */
	int CKM_SHA_1_HMAC                  = 0x00000221;
	int CKM_SHA_1_HMAC_GENERAL          = 0x00000222;
	int CKM_SHA256_HMAC                 = 0x00000251;
	int CKM_SHA256_HMAC_GENERAL         = 0x00000252;
	int CKM_SHA384_HMAC                 = 0x00000261;
	int CKM_SHA384_HMAC_GENERAL         = 0x00000262;
	int CKM_SHA512_HMAC                 = 0x00000271;
	int CKM_SHA512_HMAC_GENERAL         = 0x00000272;

	int CKM_CONCATENATE_BASE_AND_DATA   = 0x00000362;
	int CKM_CONCATENATE_DATA_AND_BASE   = 0x00000363;
	/**
	 * CKM_SHA1_KEY_DERIVATION to CKM_SHA512_KEY_DERIVATION run from 0x392 to 0x395 with no gap, in
	 * the same hash order as the CKD_ codes.
	 */
	int CKM_SHA1_KEY_DERIVATION         = 0x00000392;
	int CKM_SHA256_KEY_DERIVATION       = 0x00000393;
	int CKM_SHA384_KEY_DERIVATION       = 0x00000394;
	int CKM_SHA512_KEY_DERIVATION       = 0x00000395;

    int DYCKM_LIMA_KEY_GEN         = 0x80007E52;
    int DYCKM_LIMA                 = 0x80007E51;

    int DYCKM_PASSWORD             = 0x80007E21;
    int DYCKM_PASSWORD_KEY_GEN     = 0x80007E22;
    int DYCKM_PRF_KEY_GEN          = 0x80007E12;
    int DYCKM_PRF                  = 0x80007E11;
  
    /**
     * The five codes from DYCKM_ECIES to DYCKM_NIST_KDF_CMAC_CTR are consecutive, 0x80007E13 to
     * 0x80007E17. They sit just above DYCKM_PRF at 0x80007E11 and DYCKM_PRF_KEY_GEN at 0x80007E12.
     */
    int DYCKM_ECIES                = 0x80007E13;
    int DYCKM_FPE                  = 0x80007E14;
    int DYCKM_OPE                  = 0x80007E15;
    int DYCKM_SPE                  = 0x80007E16;
	int DYCKM_NIST_KDF_CMAC_CTR    = 0x80007E17;
	
	int DYCKM_EDDSA               = 0x80007E81;
	int DYCKM_EDDSA_KEY_GEN       = 0x80007E82;
  
	int DYCKM_DERIVE_ECDSA_BIP = 0x80007E60;
  
	int DYCKM_SCHNORR = 0x80007E90;
	
	//////////////////////////////////////////////////////////////////////////////
	// Session States
		
	int CKS_RO_PUBLIC_SESSION   = 0;
	/**
	 * The session states skip 2, which has no name here.
	 */
	int CKS_RO_USER_FUNCTIONS   = 1;
	int CKS_RW_USER_FUNCTIONS   = 3;
	
	//////////////////////////////////////////////////////////////////////////////
	// Mask Generation Functions
	
	int CKG_MGF1_SHA1         = 1;
	/**
	 * The MGF codes rise from 1 to 4 with hash size, in the same order as the CKD_ hash codes 2,
	 * 6, 7 and 8.
	 */
	int CKG_MGF1_SHA256       = 2;
	int CKG_MGF1_SHA384       = 3;
	int CKG_MGF1_SHA512       = 4;
	
	//////////////////////////////////////////////////////////////////////////////
	// User Types
	
	int              CKU_SO                         =     0;
	/**
	 * DYCKU_USER_CHECK has bit 31 set like the other DY values, so it is negative as an int and
	 * sorts below CKU_SO under a signed comparison.
	 */
	int              CKU_USER                       =     1;
	int              DYCKU_USER_CHECK   			    =     0x80007001;
	
	//////////////////////////////////////////////////////////////////////////////
	// Other constants
	
	int CKZ_DATA_SPECIFIED = 1;

}
