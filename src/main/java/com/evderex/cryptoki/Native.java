/*
 * Declares the Java side of a JNI bridge to a native PKCS#11-style library. Every method except
 * getResult is a static native call that returns a long. getResult passes such a value to
 * CKR_Exception.check with a message and then narrows it to int. The static initializer loads
 * ekmpkcs11_jni when the class is first initialized, so that library must be on the native library
 * path before any of these methods can run. Apart from the library-level and slot-level calls,
 * each method takes a CK_SESSION_HANDLE together with the slot ID. Byte data is passed as a Java
 * array plus an offset, and input arrays also carry a length.
 */
package com.evderex.cryptoki;

public class Native {
	static {
		// System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found. That
		// error fails class initialization, so no native method in this class becomes callable.
		System.loadLibrary("ekmpkcs11_jni");
	}
	
	// ========================================================================
	/// Function list
	// ========================================================================
	static native long C_GetExtReturnValue();
	static native long C_Initialize();
	
	static native long C_Finalize();
	static native long C_GetInfo(CK_INFO info);
	
	static native long C_GetSlotList(boolean tokenPresent, int[] slotArr);
	static native long C_GetSlotInfo(int slotID, CK_SLOT_INFO info);
	static native long C_GetTokenInfo(int slotID, CK_TOKEN_INFO info);
	
	static native long C_GetMechanismList(int slotID, int[] mechanismArr);
	static native long C_GetMechanismInfo(int slotID, int type, CK_MECHANISM_INFO info);
	
	static native long C_OpenSession(int slotID, int flags);
	static native long C_CloseSession(CK_SESSION_HANDLE hSession, int slotID);
	static native long C_CloseAllSessions(int slotID);
	static native long C_GetSessionInfo(CK_SESSION_HANDLE hSession, int slotID, CK_SESSION_INFO info);
	
	static native long C_Login(CK_SESSION_HANDLE hSession, int userType, int slotID, char[] pin);
	static native long C_Logout(CK_SESSION_HANDLE hSession, int slotID);
	
	static native long C_CreateObject(CK_SESSION_HANDLE hSession, int slotID, CK_ATTRIBUTE[] template);
	static native long C_DestroyObject(CK_SESSION_HANDLE hSession, int slotID, int hObject);
	static native long C_GetAttributeValue(CK_SESSION_HANDLE hSession, int slotID, int hObject, CK_ATTRIBUTE[] template);
	static native long C_SetAttributeValue(CK_SESSION_HANDLE hSession, int slotID, int hObject, CK_ATTRIBUTE[] template);
	
	static native long C_FindObjectsInit(CK_SESSION_HANDLE hSession, int slotID, CK_ATTRIBUTE[] template);
	static native long C_FindObjects(CK_SESSION_HANDLE hSession, int slotID, int[] phObject);
	static native long C_FindObjectsFinal(CK_SESSION_HANDLE hSession, int slotID);
	
	static native long C_EncryptInit(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM mechanism, int hKey);
	/**
	 * The input is described by array, offset and length. The output array gets only an offset, so
	 * how much is written there is left to the native side.
	 */
	static native long C_Encrypt(CK_SESSION_HANDLE hSession, int slotID, byte[] pData, int pDataOffset, int pDataLength,
			byte[] pEncryptedData, int pEncryptedDataOffset);
	static native long C_EncryptUpdate(CK_SESSION_HANDLE hSession, int slotID, byte[] pPart, int pPartOffset, int pPartDataLength,
			byte[] pEncryptedPart, int pEncryptedPartOffset);
	static native long C_EncryptFinal(CK_SESSION_HANDLE hSession, int slotID, byte[] pLastEncryptedPart,
			int pLastEncryptedPartOffset);
	
	static native long C_DecryptInit(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM mechanism, int hKey);
	static native long C_Decrypt(CK_SESSION_HANDLE hSession, int slotID, byte[] pEncryptedData, int pEncryptedDataOffset, int pEncryptedDataLength,
			byte[] pData, int pDataOffset);
	static native long C_DecryptUpdate(CK_SESSION_HANDLE hSession, int slotID, byte[] pEncryptedPart, int pEncryptedPartOffset, int pEncryptedPartLength,
			byte[] pPart, int pPartOffset);
	static native long C_DecryptFinal(CK_SESSION_HANDLE hSession, int slotID, byte[] pLastPart,  int pLastPartOffset);
	
	static native long C_DigestInit(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism);
	static native long C_Digest(CK_SESSION_HANDLE hSession, int slotID, byte[] pData, int pDataOffset, int pDataLength,
			byte[] pDigest, int pDigestOffset);
	static native long C_DigestUpdate(CK_SESSION_HANDLE hSession, int slotID, byte[] pData, int pDataOffset, int pDataLength);
	/**
	 * Unlike the neighbouring calls, hKey comes before slotID here, so callers must pass the key
	 * handle second.
	 */
	static native long C_DigestKey(CK_SESSION_HANDLE hSession, int hKey, int slotID);
	static native long C_DigestFinal(CK_SESSION_HANDLE hSession, int slotID, byte[] pDigest, int pDigestOffset);
	
	static native long C_SignInit(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism, int hKey);
	static native long C_Sign(CK_SESSION_HANDLE hSession, int slotID, byte[] pData, int pDataOffset, int pDataLength,
			byte[] pSignature, int pSignatureOffset);
	static native long C_SignUpdate(CK_SESSION_HANDLE hSession, int slotID, byte[] pPart, int pPartOffset, int pPartLength);
	static native long C_SignFinal(CK_SESSION_HANDLE hSession, int slotID, byte[] pSignature, int pSignatureOffset);
	
	static native long C_VerifyInit(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism, int hKey);
	/**
	 * The signature is an input here, so it carries both an offset and a length, unlike C_Sign,
	 * whose signature output carries only an offset.
	 */
	static native long C_Verify(CK_SESSION_HANDLE hSession, int slotID, byte[] pData, int pDataOffset, int pDataLength,
			byte[] pSignature, int pSignatureOffset, int pSignatureLength);
	static native long C_VerifyUpdate(CK_SESSION_HANDLE hSession, int slotID, byte[] pPart, int pPartOffset, int pPartLength);
	static native long C_VerifyFinal(CK_SESSION_HANDLE hSession, int slotID, byte[] pSignature, int pSignatureOffset, int pSignatureLength);
	
	static native long C_WrapKey(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism, int hWrappingKey, int hKey,
			byte[] pWrappedKey, int pWrappedKeyOffset);
	/**
	 * Here the wrapped key is an input, so it has an offset and a length, whereas C_WrapKey writes
	 * it from an offset only.
	 */
	static native long C_UnwrapKey(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism, int hUnwrappingKey,
			byte[] pWrappedKey, int pWrappedKeyOffset, int pWrappedKeyLength,
			CK_ATTRIBUTE[] pTemplate);
	
	static native long C_GenerateKey(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism,
			CK_ATTRIBUTE[] pTemplate);
	static native long C_GenerateKeyPair(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism,
			CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate);
	static native long C_DeriveKey(CK_SESSION_HANDLE hSession, int slotID, CK_MECHANISM pMechanism,
			int hBaseKey, CK_ATTRIBUTE[] pTemplate);
	
	static native long C_SeedRandom(CK_SESSION_HANDLE hSession, int slotID, byte[] pSeed, int pSeedOffset, int pSeedLength);
	/**
	 * This output buffer, unlike most others here, is given an explicit length, so exactly
	 * randomLength bytes are requested.
	 */
	static native long C_GenerateRandom(CK_SESSION_HANDLE hSession, int slotID, byte[] randomData, int randomDataOffset,
			int randomLength);
	
	/**
	 * Any CKR_Exception can only come from check. The cast keeps the low 32 bits of r, so
	 * 0x100000005L would come back as 5.
	 */
	static int getResult(long r, String msg) throws CKR_Exception {
		CKR_Exception.check(r, msg);
		return (int)r;
	}
}
