/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). Each entry point passes its arguments unchanged to the static Java method of
 * the same name in the soft token (stubs/ekm/java/ekm) and returns its result. No logic here.
 */
#include <jni.h>

#define FWD(CLS, NAME, SIG, CALL, RT, ...) \
	static jclass c; static jmethodID m; \
	if (!m) { \
		jclass l = (*env)->FindClass(env, CLS); \
		if (!l) return (RT)0; \
		c = (*env)->NewGlobalRef(env, l); \
		m = (*env)->GetStaticMethodID(env, c, NAME, SIG); \
		if (!m) return (RT)0; \
	} \
	return (RT)(*env)->CALL(env, c, m, ##__VA_ARGS__);

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetExtReturnValue(JNIEnv *env, jclass self) {
	FWD("ekm/CryptokiNative", "C_GetExtReturnValue", "()J", CallStaticLongMethod, jlong)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Initialize(JNIEnv *env, jclass self) {
	FWD("ekm/CryptokiNative", "C_Initialize", "()J", CallStaticLongMethod, jlong)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Finalize(JNIEnv *env, jclass self) {
	FWD("ekm/CryptokiNative", "C_Finalize", "()J", CallStaticLongMethod, jlong)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetInfo(JNIEnv *env, jclass self, jobject info) {
	FWD("ekm/CryptokiNative", "C_GetInfo", "(Ljava/lang/Object;)J", CallStaticLongMethod, jlong, info)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetSlotList(JNIEnv *env, jclass self, jboolean tokenPresent, jintArray slotArr) {
	FWD("ekm/CryptokiNative", "C_GetSlotList", "(Z[I)J", CallStaticLongMethod, jlong, tokenPresent, slotArr)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetSlotInfo(JNIEnv *env, jclass self, jint slotID, jobject info) {
	FWD("ekm/CryptokiNative", "C_GetSlotInfo", "(ILjava/lang/Object;)J", CallStaticLongMethod, jlong, slotID, info)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetTokenInfo(JNIEnv *env, jclass self, jint slotID, jobject info) {
	FWD("ekm/CryptokiNative", "C_GetTokenInfo", "(ILjava/lang/Object;)J", CallStaticLongMethod, jlong, slotID, info)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetMechanismList(JNIEnv *env, jclass self, jint slotID, jintArray mechanismArr) {
	FWD("ekm/CryptokiNative", "C_GetMechanismList", "(I[I)J", CallStaticLongMethod, jlong, slotID, mechanismArr)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetMechanismInfo(JNIEnv *env, jclass self, jint slotID, jint type, jobject info) {
	FWD("ekm/CryptokiNative", "C_GetMechanismInfo", "(IILjava/lang/Object;)J", CallStaticLongMethod, jlong, slotID, type, info)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1OpenSession(JNIEnv *env, jclass self, jint slotID, jint flags) {
	FWD("ekm/CryptokiNative", "C_OpenSession", "(II)J", CallStaticLongMethod, jlong, slotID, flags)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1CloseSession(JNIEnv *env, jclass self, jobject hSession, jint slotID) {
	FWD("ekm/CryptokiNative", "C_CloseSession", "(Ljava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1CloseAllSessions(JNIEnv *env, jclass self, jint slotID) {
	FWD("ekm/CryptokiNative", "C_CloseAllSessions", "(I)J", CallStaticLongMethod, jlong, slotID)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetSessionInfo(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject info) {
	FWD("ekm/CryptokiNative", "C_GetSessionInfo", "(Ljava/lang/Object;ILjava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, info)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Login(JNIEnv *env, jclass self, jobject hSession, jint userType, jint slotID, jcharArray pin) {
	FWD("ekm/CryptokiNative", "C_Login", "(Ljava/lang/Object;II[C)J", CallStaticLongMethod, jlong, hSession, userType, slotID, pin)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Logout(JNIEnv *env, jclass self, jobject hSession, jint slotID) {
	FWD("ekm/CryptokiNative", "C_Logout", "(Ljava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1CreateObject(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobjectArray template) {
	FWD("ekm/CryptokiNative", "C_CreateObject", "(Ljava/lang/Object;I[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DestroyObject(JNIEnv *env, jclass self, jobject hSession, jint slotID, jint hObject) {
	FWD("ekm/CryptokiNative", "C_DestroyObject", "(Ljava/lang/Object;II)J", CallStaticLongMethod, jlong, hSession, slotID, hObject)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GetAttributeValue(JNIEnv *env, jclass self, jobject hSession, jint slotID, jint hObject, jobjectArray template) {
	FWD("ekm/CryptokiNative", "C_GetAttributeValue", "(Ljava/lang/Object;II[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, hObject, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SetAttributeValue(JNIEnv *env, jclass self, jobject hSession, jint slotID, jint hObject, jobjectArray template) {
	FWD("ekm/CryptokiNative", "C_SetAttributeValue", "(Ljava/lang/Object;II[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, hObject, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1FindObjectsInit(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobjectArray template) {
	FWD("ekm/CryptokiNative", "C_FindObjectsInit", "(Ljava/lang/Object;I[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1FindObjects(JNIEnv *env, jclass self, jobject hSession, jint slotID, jintArray phObject) {
	FWD("ekm/CryptokiNative", "C_FindObjects", "(Ljava/lang/Object;I[I)J", CallStaticLongMethod, jlong, hSession, slotID, phObject)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1FindObjectsFinal(JNIEnv *env, jclass self, jobject hSession, jint slotID) {
	FWD("ekm/CryptokiNative", "C_FindObjectsFinal", "(Ljava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1EncryptInit(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject mechanism, jint hKey) {
	FWD("ekm/CryptokiNative", "C_EncryptInit", "(Ljava/lang/Object;ILjava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID, mechanism, hKey)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Encrypt(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pData, jint pDataOffset, jint pDataLength, jbyteArray pEncryptedData, jint pEncryptedDataOffset) {
	FWD("ekm/CryptokiNative", "C_Encrypt", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pData, pDataOffset, pDataLength, pEncryptedData, pEncryptedDataOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1EncryptUpdate(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pPart, jint pPartOffset, jint pPartDataLength, jbyteArray pEncryptedPart, jint pEncryptedPartOffset) {
	FWD("ekm/CryptokiNative", "C_EncryptUpdate", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pPart, pPartOffset, pPartDataLength, pEncryptedPart, pEncryptedPartOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1EncryptFinal(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pLastEncryptedPart, jint pLastEncryptedPartOffset) {
	FWD("ekm/CryptokiNative", "C_EncryptFinal", "(Ljava/lang/Object;I[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pLastEncryptedPart, pLastEncryptedPartOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DecryptInit(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject mechanism, jint hKey) {
	FWD("ekm/CryptokiNative", "C_DecryptInit", "(Ljava/lang/Object;ILjava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID, mechanism, hKey)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Decrypt(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pEncryptedData, jint pEncryptedDataOffset, jint pEncryptedDataLength, jbyteArray pData, jint pDataOffset) {
	FWD("ekm/CryptokiNative", "C_Decrypt", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pEncryptedData, pEncryptedDataOffset, pEncryptedDataLength, pData, pDataOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DecryptUpdate(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pEncryptedPart, jint pEncryptedPartOffset, jint pEncryptedPartLength, jbyteArray pPart, jint pPartOffset) {
	FWD("ekm/CryptokiNative", "C_DecryptUpdate", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pEncryptedPart, pEncryptedPartOffset, pEncryptedPartLength, pPart, pPartOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DecryptFinal(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pLastPart, jint pLastPartOffset) {
	FWD("ekm/CryptokiNative", "C_DecryptFinal", "(Ljava/lang/Object;I[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pLastPart, pLastPartOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestInit(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism) {
	FWD("ekm/CryptokiNative", "C_DigestInit", "(Ljava/lang/Object;ILjava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Digest(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pData, jint pDataOffset, jint pDataLength, jbyteArray pDigest, jint pDigestOffset) {
	FWD("ekm/CryptokiNative", "C_Digest", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pData, pDataOffset, pDataLength, pDigest, pDigestOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestUpdate(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pData, jint pDataOffset, jint pDataLength) {
	FWD("ekm/CryptokiNative", "C_DigestUpdate", "(Ljava/lang/Object;I[BII)J", CallStaticLongMethod, jlong, hSession, slotID, pData, pDataOffset, pDataLength)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestKey(JNIEnv *env, jclass self, jobject hSession, jint hKey, jint slotID) {
	FWD("ekm/CryptokiNative", "C_DigestKey", "(Ljava/lang/Object;II)J", CallStaticLongMethod, jlong, hSession, hKey, slotID)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DigestFinal(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pDigest, jint pDigestOffset) {
	FWD("ekm/CryptokiNative", "C_DigestFinal", "(Ljava/lang/Object;I[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pDigest, pDigestOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SignInit(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jint hKey) {
	FWD("ekm/CryptokiNative", "C_SignInit", "(Ljava/lang/Object;ILjava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, hKey)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Sign(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pData, jint pDataOffset, jint pDataLength, jbyteArray pSignature, jint pSignatureOffset) {
	FWD("ekm/CryptokiNative", "C_Sign", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pData, pDataOffset, pDataLength, pSignature, pSignatureOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SignUpdate(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pPart, jint pPartOffset, jint pPartLength) {
	FWD("ekm/CryptokiNative", "C_SignUpdate", "(Ljava/lang/Object;I[BII)J", CallStaticLongMethod, jlong, hSession, slotID, pPart, pPartOffset, pPartLength)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SignFinal(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pSignature, jint pSignatureOffset) {
	FWD("ekm/CryptokiNative", "C_SignFinal", "(Ljava/lang/Object;I[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pSignature, pSignatureOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1VerifyInit(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jint hKey) {
	FWD("ekm/CryptokiNative", "C_VerifyInit", "(Ljava/lang/Object;ILjava/lang/Object;I)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, hKey)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1Verify(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pData, jint pDataOffset, jint pDataLength, jbyteArray pSignature, jint pSignatureOffset, jint pSignatureLength) {
	FWD("ekm/CryptokiNative", "C_Verify", "(Ljava/lang/Object;I[BII[BII)J", CallStaticLongMethod, jlong, hSession, slotID, pData, pDataOffset, pDataLength, pSignature, pSignatureOffset, pSignatureLength)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1VerifyUpdate(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pPart, jint pPartOffset, jint pPartLength) {
	FWD("ekm/CryptokiNative", "C_VerifyUpdate", "(Ljava/lang/Object;I[BII)J", CallStaticLongMethod, jlong, hSession, slotID, pPart, pPartOffset, pPartLength)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1VerifyFinal(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pSignature, jint pSignatureOffset, jint pSignatureLength) {
	FWD("ekm/CryptokiNative", "C_VerifyFinal", "(Ljava/lang/Object;I[BII)J", CallStaticLongMethod, jlong, hSession, slotID, pSignature, pSignatureOffset, pSignatureLength)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1WrapKey(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jint hWrappingKey, jint hKey, jbyteArray pWrappedKey, jint pWrappedKeyOffset) {
	FWD("ekm/CryptokiNative", "C_WrapKey", "(Ljava/lang/Object;ILjava/lang/Object;II[BI)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, hWrappingKey, hKey, pWrappedKey, pWrappedKeyOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1UnwrapKey(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jint hUnwrappingKey, jbyteArray pWrappedKey, jint pWrappedKeyOffset, jint pWrappedKeyLength, jobjectArray pTemplate) {
	FWD("ekm/CryptokiNative", "C_UnwrapKey", "(Ljava/lang/Object;ILjava/lang/Object;I[BII[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, hUnwrappingKey, pWrappedKey, pWrappedKeyOffset, pWrappedKeyLength, pTemplate)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GenerateKey(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jobjectArray pTemplate) {
	FWD("ekm/CryptokiNative", "C_GenerateKey", "(Ljava/lang/Object;ILjava/lang/Object;[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, pTemplate)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GenerateKeyPair(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jobjectArray pPublicKeyTemplate, jobjectArray pPrivateKeyTemplate) {
	FWD("ekm/CryptokiNative", "C_GenerateKeyPair", "(Ljava/lang/Object;ILjava/lang/Object;[Ljava/lang/Object;[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1DeriveKey(JNIEnv *env, jclass self, jobject hSession, jint slotID, jobject pMechanism, jint hBaseKey, jobjectArray pTemplate) {
	FWD("ekm/CryptokiNative", "C_DeriveKey", "(Ljava/lang/Object;ILjava/lang/Object;I[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, hSession, slotID, pMechanism, hBaseKey, pTemplate)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1SeedRandom(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray pSeed, jint pSeedOffset, jint pSeedLength) {
	FWD("ekm/CryptokiNative", "C_SeedRandom", "(Ljava/lang/Object;I[BII)J", CallStaticLongMethod, jlong, hSession, slotID, pSeed, pSeedOffset, pSeedLength)
}

JNIEXPORT jlong JNICALL Java_com_evderex_cryptoki_Native_C_1GenerateRandom(JNIEnv *env, jclass self, jobject hSession, jint slotID, jbyteArray randomData, jint randomDataOffset, jint randomLength) {
	FWD("ekm/CryptokiNative", "C_GenerateRandom", "(Ljava/lang/Object;I[BII)J", CallStaticLongMethod, jlong, hSession, slotID, randomData, randomDataOffset, randomLength)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1Initialize(JNIEnv *env, jclass self) {
	FWD("ekm/Pkcs11Library", "C_Initialize", "()I", CallStaticIntMethod, jint)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1Finalize(JNIEnv *env, jclass self) {
	FWD("ekm/Pkcs11Library", "C_Finalize", "()I", CallStaticIntMethod, jint)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetInfo(JNIEnv *env, jclass self, jobject pInfo) {
	FWD("ekm/Pkcs11Library", "C_GetInfo", "(Ljava/lang/Object;)I", CallStaticIntMethod, jint, pInfo)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1GetSlotList(JNIEnv *env, jclass self, jboolean tokenPresent, jintArray pSlotList) {
	FWD("ekm/Pkcs11Library", "C_GetSlotList", "(Z[I)J", CallStaticLongMethod, jlong, tokenPresent, pSlotList)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetSlotInfo(JNIEnv *env, jclass self, jint slotID, jobject pInfo) {
	FWD("ekm/Pkcs11Library", "C_GetSlotInfo", "(ILjava/lang/Object;)I", CallStaticIntMethod, jint, slotID, pInfo)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetTokenInfo(JNIEnv *env, jclass self, jint slotID, jobject pInfo) {
	FWD("ekm/Pkcs11Library", "C_GetTokenInfo", "(ILjava/lang/Object;)I", CallStaticIntMethod, jint, slotID, pInfo)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1GetMechanismList(JNIEnv *env, jclass self, jint slotID, jintArray pMechanismList) {
	FWD("ekm/Pkcs11Library", "C_GetMechanismList", "(I[I)J", CallStaticLongMethod, jlong, slotID, pMechanismList)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1GetMechanismInfo(JNIEnv *env, jclass self, jint slotID, jint type, jobject pInfo) {
	FWD("ekm/Pkcs11Library", "C_GetMechanismInfo", "(IILjava/lang/Object;)I", CallStaticIntMethod, jint, slotID, type, pInfo)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1OpenSession(JNIEnv *env, jclass self, jint slotID, jint flags) {
	FWD("ekm/Pkcs11Library", "C_OpenSession", "(II)J", CallStaticLongMethod, jlong, slotID, flags)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_C_1CloseAllSessions(JNIEnv *env, jclass self, jint slotID) {
	FWD("ekm/Pkcs11Library", "C_CloseAllSessions", "(I)I", CallStaticIntMethod, jint, slotID)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1CloseSession(JNIEnv *env, jobject self, jint session) {
	FWD("ekm/Pkcs11Session", "C_CloseSession", "(Ljava/lang/Object;I)I", CallStaticIntMethod, jint, self, session)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1Login(JNIEnv *env, jobject self, jint session, jint userType, jcharArray password) {
	FWD("ekm/Pkcs11Session", "C_Login", "(Ljava/lang/Object;II[C)I", CallStaticIntMethod, jint, self, session, userType, password)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1Logout(JNIEnv *env, jobject self, jint session) {
	FWD("ekm/Pkcs11Session", "C_Logout", "(Ljava/lang/Object;I)I", CallStaticIntMethod, jint, self, session)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GetSessionInfo(JNIEnv *env, jobject self, jint session, jobject info) {
	FWD("ekm/Pkcs11Session", "C_GetSessionInfo", "(Ljava/lang/Object;ILjava/lang/Object;)I", CallStaticIntMethod, jint, self, session, info)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1CreateObject(JNIEnv *env, jobject self, jint session, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_CreateObject", "(Ljava/lang/Object;I[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, self, session, template)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1DestroyObject(JNIEnv *env, jobject self, jint session, jint object) {
	FWD("ekm/Pkcs11Session", "C_DestroyObject", "(Ljava/lang/Object;II)I", CallStaticIntMethod, jint, self, session, object)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GenerateRandom(JNIEnv *env, jobject self, jint session, jbyteArray out, jint outOffset, jint outLen) {
	FWD("ekm/Pkcs11Session", "C_GenerateRandom", "(Ljava/lang/Object;I[BII)I", CallStaticIntMethod, jint, self, session, out, outOffset, outLen)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1GenerateKey(JNIEnv *env, jobject self, jint session, jobject mechanism, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_GenerateKey", "(Ljava/lang/Object;ILjava/lang/Object;[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, self, session, mechanism, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1GenerateKeyPair(JNIEnv *env, jobject self, jint session, jobject mechanism, jobjectArray pubTemplate, jobjectArray prvTemplate, jobject pubKey) {
	FWD("ekm/Pkcs11Session", "C_GenerateKeyPair", "(Ljava/lang/Object;ILjava/lang/Object;[Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)J", CallStaticLongMethod, jlong, self, session, mechanism, pubTemplate, prvTemplate, pubKey)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1SetAttributeValue(JNIEnv *env, jobject self, jint session, jint object, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_SetAttributeValue", "(Ljava/lang/Object;II[Ljava/lang/Object;)I", CallStaticIntMethod, jint, self, session, object, template)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1FindObjectsInit(JNIEnv *env, jobject self, jint session, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_FindObjectsInit", "(Ljava/lang/Object;I[Ljava/lang/Object;)I", CallStaticIntMethod, jint, self, session, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1FindObjects(JNIEnv *env, jobject self, jint session, jintArray objects) {
	FWD("ekm/Pkcs11Session", "C_FindObjects", "(Ljava/lang/Object;I[I)J", CallStaticLongMethod, jlong, self, session, objects)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1FindObjectsFinal(JNIEnv *env, jobject self, jint session) {
	FWD("ekm/Pkcs11Session", "C_FindObjectsFinal", "(Ljava/lang/Object;I)I", CallStaticIntMethod, jint, self, session)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1EncryptInit(JNIEnv *env, jobject self, jint session, jobject mechanism, jint key) {
	FWD("ekm/Pkcs11Session", "C_EncryptInit", "(Ljava/lang/Object;ILjava/lang/Object;I)I", CallStaticIntMethod, jint, self, session, mechanism, key)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1Encrypt(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_Encrypt", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, self, session, in, inOffset, inLen, out, outOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1EncryptUpdate(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_EncryptUpdate", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, self, session, in, inOffset, inLen, out, outOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1EncryptFinal(JNIEnv *env, jobject self, jint session, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_EncryptFinal", "(Ljava/lang/Object;I[BI)J", CallStaticLongMethod, jlong, self, session, out, outOffset)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1DecryptInit(JNIEnv *env, jobject self, jint session, jobject mechanism, jint key) {
	FWD("ekm/Pkcs11Session", "C_DecryptInit", "(Ljava/lang/Object;ILjava/lang/Object;I)I", CallStaticIntMethod, jint, self, session, mechanism, key)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1Decrypt(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_Decrypt", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, self, session, in, inOffset, inLen, out, outOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1DecryptUpdate(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_DecryptUpdate", "(Ljava/lang/Object;I[BII[BI)J", CallStaticLongMethod, jlong, self, session, in, inOffset, inLen, out, outOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1DecryptFinal(JNIEnv *env, jobject self, jint session, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_DecryptFinal", "(Ljava/lang/Object;I[BI)J", CallStaticLongMethod, jlong, self, session, out, outOffset)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1SignInit(JNIEnv *env, jobject self, jint session, jobject mechanism, jint key) {
	FWD("ekm/Pkcs11Session", "C_SignInit", "(Ljava/lang/Object;ILjava/lang/Object;I)I", CallStaticIntMethod, jint, self, session, mechanism, key)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1Sign(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen, jbyteArray signature) {
	FWD("ekm/Pkcs11Session", "C_Sign", "(Ljava/lang/Object;I[BII[B)J", CallStaticLongMethod, jlong, self, session, in, inOffset, inLen, signature)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1SignUpdate(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen) {
	FWD("ekm/Pkcs11Session", "C_SignUpdate", "(Ljava/lang/Object;I[BII)I", CallStaticIntMethod, jint, self, session, in, inOffset, inLen)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1SignFinal(JNIEnv *env, jobject self, jint session, jbyteArray signature) {
	FWD("ekm/Pkcs11Session", "C_SignFinal", "(Ljava/lang/Object;I[B)J", CallStaticLongMethod, jlong, self, session, signature)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1VerifyInit(JNIEnv *env, jobject self, jint session, jobject mechanism, jint key) {
	FWD("ekm/Pkcs11Session", "C_VerifyInit", "(Ljava/lang/Object;ILjava/lang/Object;I)I", CallStaticIntMethod, jint, self, session, mechanism, key)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1Verify(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen, jbyteArray signature) {
	FWD("ekm/Pkcs11Session", "C_Verify", "(Ljava/lang/Object;I[BII[B)I", CallStaticIntMethod, jint, self, session, in, inOffset, inLen, signature)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1VerifyUpdate(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOffset, jint inLen) {
	FWD("ekm/Pkcs11Session", "C_VerifyUpdate", "(Ljava/lang/Object;I[BII)I", CallStaticIntMethod, jint, self, session, in, inOffset, inLen)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1VerifyFinal(JNIEnv *env, jobject self, jint session, jbyteArray signature) {
	FWD("ekm/Pkcs11Session", "C_VerifyFinal", "(Ljava/lang/Object;I[B)I", CallStaticIntMethod, jint, self, session, signature)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1DeriveKey(JNIEnv *env, jobject self, jint session, jobject mechanism, jint key, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_DeriveKey", "(Ljava/lang/Object;ILjava/lang/Object;I[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, self, session, mechanism, key, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1WrapKey(JNIEnv *env, jobject self, jint session, jobject mechanism, jint wrappingKey, jint key, jbyteArray out, jint outOffset) {
	FWD("ekm/Pkcs11Session", "C_WrapKey", "(Ljava/lang/Object;ILjava/lang/Object;II[BI)J", CallStaticLongMethod, jlong, self, session, mechanism, wrappingKey, key, out, outOffset)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_C_1UnwrapKey(JNIEnv *env, jobject self, jint session, jobject mechanism, jint unwrappingKey, jbyteArray in, jint inOffset, jint inLen, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_UnwrapKey", "(Ljava/lang/Object;ILjava/lang/Object;I[BII[Ljava/lang/Object;)J", CallStaticLongMethod, jlong, self, session, mechanism, unwrappingKey, in, inOffset, inLen, template)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GetAttributeValueSize(JNIEnv *env, jobject self, jint session, jint object, jintArray templateInfo) {
	FWD("ekm/Pkcs11Session", "C_GetAttributeValueSize", "(Ljava/lang/Object;II[I)I", CallStaticIntMethod, jint, self, session, object, templateInfo)
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Session_C_1GetAttributeValueData(JNIEnv *env, jobject self, jint session, jint object, jobjectArray template) {
	FWD("ekm/Pkcs11Session", "C_GetAttributeValueData", "(Ljava/lang/Object;II[Ljava/lang/Object;)I", CallStaticIntMethod, jint, self, session, object, template)
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Session_DYC_1SelfSignX509(JNIEnv *env, jobject self, jint session, jint key, jint hash, jcharArray subject, jbyteArray serial, jint days, jbyteArray out) {
	FWD("ekm/Pkcs11Session", "DYC_SelfSignX509", "(Ljava/lang/Object;III[C[BI[B)J", CallStaticLongMethod, jlong, self, session, key, hash, subject, serial, days, out)
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_CryptoExtension_encryptFPE(JNIEnv *env, jclass self, jint slotId, jcharArray format, jint session, jbyteArray key, jbyteArray plain) {
	FWD("ekm/Pkcs11CryptoExtension", "encryptFPE", "(I[CI[B[B)[B", CallStaticObjectMethod, jbyteArray, slotId, format, session, key, plain)
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_CryptoExtension_decryptFPE(JNIEnv *env, jclass self, jint slotId, jcharArray format, jbyteArray key, jbyteArray cipher) {
	FWD("ekm/Pkcs11CryptoExtension", "decryptFPE", "(I[C[B[B)[B", CallStaticObjectMethod, jbyteArray, slotId, format, key, cipher)
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_CryptoExtension_encryptSPE(JNIEnv *env, jclass self, jbyteArray key, jbyteArray plaintext, jint hashAlgorithm) {
	FWD("ekm/Pkcs11CryptoExtension", "encryptSPE", "([B[BI)[B", CallStaticObjectMethod, jbyteArray, key, plaintext, hashAlgorithm)
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_CryptoExtension_decryptSPE(JNIEnv *env, jclass self, jbyteArray key, jbyteArray ciphertext, jint hashAlgorithm) {
	FWD("ekm/Pkcs11CryptoExtension", "decryptSPE", "([B[BI)[B", CallStaticObjectMethod, jbyteArray, key, ciphertext, hashAlgorithm)
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_CryptoExtension_encryptOPE(JNIEnv *env, jclass self, jbyteArray key, jbyteArray plaintext) {
	FWD("ekm/Pkcs11CryptoExtension", "encryptOPE", "([B[B)[B", CallStaticObjectMethod, jbyteArray, key, plaintext)
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_CryptoExtension_decryptOPE(JNIEnv *env, jclass self, jbyteArray key, jbyteArray ciphertext) {
	FWD("ekm/Pkcs11CryptoExtension", "decryptOPE", "([B[B)[B", CallStaticObjectMethod, jbyteArray, key, ciphertext)
}
