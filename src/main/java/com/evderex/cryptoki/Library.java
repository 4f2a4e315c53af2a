package com.evderex.cryptoki;

import java.util.Arrays;

/**
 * PKCS#11 general-purpose operations.
 * 
 */
public class Library {
   
	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private Library(){};
	
	/**
	 * Strips trailing NUL characters.
	 */
	static char[] unpad(char[] in) {
		
		int len = in.length;
		
	    // An array of only NULs shrinks to length 0, and an empty input stays empty. NULs in the
	    // middle are kept, because only the tail is scanned.
	    while(len > 0 && in[len - 1] == 0) {
	        len--;
	    }
	
	    // The input array is returned as-is when nothing was stripped, so callers may get the same
	    // array back. Example: {'a','b',0,0} gives a new array {'a','b'} of length 2.
	    return len == in.length ? in : Arrays.copyOf(in, len);
	}
	
	/**
	 * C_Initialize initializes the Cryptoki library.
	 *
	 * @throws CKR_Exception
	 */
	public static void C_Initialize() throws CKR_Exception {
		
		CKR_Exception.check(Native.C_Initialize(), "C_Initialize");
	}
	
	/**
	 * C_Finalize indicates that an application is done with the Cryptoki library.
	 * 
	 * @throws CKR_Exception
	 */
	public static void C_Finalize() throws CKR_Exception {
		
		CKR_Exception.check(Native.C_Finalize(), "C_Finalize");
	}
	
	/**
	 * C_GetInfo returns general information about Cryptoki.
	 * 
	 * @return {@link CK_INFO}, which contains general information about Cryptoki.
	 * @throws CKR_Exception
	 */
	public static CK_INFO C_GetInfo() throws CKR_Exception {
		
		CK_INFO out = new CK_INFO();
		
		// The status is checked first, and trailing NUL padding is stripped only after that.
		CKR_Exception.check(Native.C_GetInfo(out), "C_GetInfo");
		
		// The padding left by the native fill is removed here, so callers see trimmed text fields.
		out.unpad();
		
		return out;
	}
	
	/**
	 * C_GetSlotList obtains a list of slot IDs.
	 * 
	 * @param tokenPresent contains "only slots with tokens" (true) or "all slots" (false)
	 * @return A list of Slot IDs.
	 * @throws CKR_Exception
	 */
	public static int[] C_GetSlotList(boolean tokenPresent) throws CKR_Exception {

		// The first call passes null to ask for the count only. The array is then sized from it,
		// and the second call fills it. The returned array always has the length reported by the
		// first call.
		int count = Native.getResult(Native.C_GetSlotList(tokenPresent, null), "C_GetSlotList(null)");

		int[] out = new int[count];

		CKR_Exception.check(Native.C_GetSlotList(tokenPresent, out), "C_GetSlotList");
		
		return out;
	}

	/**
	 * C_GetSlotInfo obtains information about a particular slot in the system.
	 * 
	 * @param slotID the ID of the slot
	 * @return {@link CK_SLOT_INFO} which contains information about the slot.
	 * @throws CKR_Exception
	 */
	public static CK_SLOT_INFO C_GetSlotInfo(int slotID) throws CKR_Exception {
		CK_SLOT_INFO out = new CK_SLOT_INFO();
		
		CKR_Exception.check(Native.C_GetSlotInfo(slotID, out), "C_GetSlotInfo");
		
		out.unpad();
		
		return out;
	}

	/**
	 * C_GetTokenInfo obtains information about a particular token in the system.
	 * 
	 * @param slotID the ID of the token's slot
	 * @return {@link CK_TOKEN_INFO} which contains the information about the token.
	 * @throws CKR_Exception
	 */
	public static CK_TOKEN_INFO C_GetTokenInfo(int slotID) throws CKR_Exception {
		CK_TOKEN_INFO out = new CK_TOKEN_INFO();
		
		CKR_Exception.check(Native.C_GetTokenInfo(slotID, out), "C_GetTokenInfo");
		
		out.unpad();
		
		return out;
	}

	/**
	 * C_GetMechanismList gets a list of all the mechanism types supported by a token.
	 * 
	 * @param slotID the ID of the slot to query
	 * @return a list of the mechanism IDs supported by the token.
	 * @throws CKR_Exception
	 */
	public static int[] C_GetMechanismList(int slotID) throws CKR_Exception {

		// Same size-then-fill sequence as C_GetSlotList: a null buffer first to get the count,
		// then a buffer of exactly that size.
		int count = Native.getResult(Native.C_GetMechanismList(slotID, null), "C_GetMechanismList(null)");

		int[] out = new int[count];

		CKR_Exception.check(Native.C_GetMechanismList(slotID, out), "C_GetMechanismList");
		
		return out;
	}

	/**
	 * C_GetMechanismInfo obtains information about a particular mechanism possibly supported by a token.
	 * 
	 * @param slotID the ID of the token's slot
	 * @param type the type of mechanism
	 * @return {@link CK_MECHANISM_INFO} which contains the information about the tokens mechanism.
	 * @throws CKR_Exception
	 */
	public static CK_MECHANISM_INFO C_GetMechanismInfo(int slotID, int type) throws CKR_Exception {
		CK_MECHANISM_INFO out = new CK_MECHANISM_INFO();
		
		// The mechanism type goes into the error text in hex so the failing mechanism can be
		// identified.
		CKR_Exception.check(Native.C_GetMechanismInfo(slotID, type, out),
				"C_GetMechanismInfo (" + Integer.toHexString(type) + ')');
		
		return out;
	}
	
	/**
	 * C_OpenSession opens a session between an application and a token in a particular slot.
	 * 
	 * @param slotID the slot's ID
	 * @param flags indicates the type of session
	 * @return {@link CK_SESSION_HANDLE} representing session
	 * @throws CKR_Exception
	 */
	public static CK_SESSION_HANDLE C_OpenSession(int slotID, int flags) throws CKR_Exception {
		
		// The slot ID goes into the error context so a failure can be traced to its slot. The
		// returned int is the raw handle kept in the new CK_SESSION_HANDLE.
		int h = Native.getResult(Native.C_OpenSession(slotID, flags), "C_OpenSession (" + slotID + ')');
		
		CK_SESSION_HANDLE out = new CK_SESSION_HANDLE();
		out.h = h;
		
		return out;
	}
	
	/**
	 * C_CloseSession closes a session between an application and a token.
	 * 
	 * @param hSession the session's handle
	 * @throws CKR_Exception
	 */
	public static void C_CloseSession(CK_SESSION_HANDLE hSession) throws CKR_Exception {
		
		// Both the handle object and its int value go to Native. A null hSession throws
		// NullPointerException while the arguments are evaluated, before any native call; this
		// holds for every session method here.
		CKR_Exception.check(Native.C_CloseSession(hSession, hSession.h), "C_CloseSession");
	}

	/**
	 * C_CloseAllSessions closes all sessions with a token.
	 * 
	 * @param slotID the ID of the token's slot
	 * @throws CKR_Exception
	 */
	public static void C_CloseAllSessions(int slotID) throws CKR_Exception {
		
		CKR_Exception.check(Native.C_CloseAllSessions(slotID), "C_CloseAllSessions");
	}
	
	/**
	 * C_GetSessionInfo obtains a copy of the {@link CK_SESSION_INFO} structure for a session.
	 *
	 * @param hSession the session's handle
	 * @return {@link CK_SESSION_INFO} which contains information about the session.
	 *
	 * @throws CKR_Exception
	 */
	public static CK_SESSION_INFO C_GetSessionInfo(CK_SESSION_HANDLE hSession) throws CKR_Exception {
		CK_SESSION_INFO out = new CK_SESSION_INFO();
		
		CKR_Exception.check(Native.C_GetSessionInfo(hSession, hSession.h, out), "C_GetSessionInfo");
		return out;
	}
	
	/**
	 * C_Login logs a user into a token.
	 * 
	 * @param hSession the session's handle
	 * @param userType the user type
	 * @param pPin the user's PIN
	 * @throws CKR_Exception
	 */
	public static void C_Login(CK_SESSION_HANDLE hSession, int userType, char[] pPin) throws CKR_Exception {
		
		// The PIN is passed as char[] directly, and no copy is made here.
		CKR_Exception.check(Native.C_Login(hSession, userType, hSession.h, pPin), "C_Login");
	}
	
	/**
	 * C_Logout logs a user out from a token.
	 * 
	 * @param hSession the session's handle
	 * @throws CKR_Exception
	 */
	public static void C_Logout(CK_SESSION_HANDLE hSession) throws CKR_Exception {
		
		CKR_Exception.check(Native.C_Logout(hSession, hSession.h), "C_Logout");
	}
	
	/**
	 * C_CreateObject creates a new object.
	 * 
	 * @param hSession the session's handle
	 * @param pTemplate the object's template
	 * @return the object's handle
	 * @throws CKR_Exception
	 */
	public static int C_CreateObject(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {

		// The template is converted before the native call reads it. Every method here that passes
		// a CK_ATTRIBUTE[] to Native does this first.
		CK_ATTRIBUTE.toNative(pTemplate);

		// The value returned through getResult is the new object's handle.
		return Native.getResult(Native.C_CreateObject(hSession, hSession.h, pTemplate), "C_CreateObject");		
	}

	/**
	 * C_DestroyObject destroys an object.
	 * 
	 * @param hSession the session's handle
	 * @param hObject the object's handle
	 * @throws CKR_Exception
	 */
	public static void C_DestroyObject(CK_SESSION_HANDLE hSession, int hObject) throws CKR_Exception {
		CKR_Exception.check(Native.C_DestroyObject(hSession, hSession.h, hObject), "C_DestroyObject");
	}	
	
	/**
	 * C_GetAttributeValue obtains the value of one or more object attributes.
	 * 
	 * @param hSession the session's handle
	 * @param hObject the object's handle
	 * @param pTemplate specifies which attribute values are to be obtained and receives the attribute values.
	 * @throws CKR_Exception
	 */
	public static void C_GetAttributeValue(CK_SESSION_HANDLE hSession, int hObject, CK_ATTRIBUTE[] pTemplate)
																				throws CKR_Exception {

		// Two passes are needed only when some attribute lengths are not yet known. The first pass
		// fills in the sizes so the second pass can size its value buffers.
		if(!CK_ATTRIBUTE.allKnownSizes(pTemplate)) {
		
			CK_ATTRIBUTE.toNativeGetSize(pTemplate);

			CKR_Exception.check(Native.C_GetAttributeValue(hSession, hSession.h, hObject, pTemplate),
					"C_GetAttributeValue(null)");
		}

		// This must run after the size pass, because it prepares value buffers from the lengths
		// that pass produced.
		CK_ATTRIBUTE.toNativeGetValue(pTemplate);
		
		CKR_Exception.check(Native.C_GetAttributeValue(hSession, hSession.h, hObject, pTemplate), "C_GetAttributeValue");
		
		// Results are copied back into the caller's template only after the value call's status
		// has been checked.
		CK_ATTRIBUTE.fromNative(pTemplate);
	}

	/**
	 * C_SetAttributeValue modifies the value of one or more object attributes.
	 * 
	 * @param hSession the session's handle
	 * @param hObject the object's handle
	 * @param pTemplate specifies which attribute values are to be modified
	 * @throws CKR_Exception
	 */
	public static void C_SetAttributeValue(CK_SESSION_HANDLE hSession, int hObject, CK_ATTRIBUTE[] pTemplate)
																								throws CKR_Exception {
		CK_ATTRIBUTE.toNative(pTemplate);
		
		CKR_Exception.check(Native.C_SetAttributeValue(hSession, hSession.h, hObject, pTemplate), "C_SetAttributeValue");
	}

	/**
	 * C_FindObjectsInit initializes a search for token and session objects that match a template.
	 * 
	 * @param hSession the session's handle
	 * @param pTemplate attribute values to match
	 * @throws CKR_Exception
	 */
	public static void C_FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {
		
		CK_ATTRIBUTE.toNative(pTemplate);
		
		CKR_Exception.check(Native.C_FindObjectsInit(hSession, hSession.h, pTemplate), "C_FindObjectsInit");
	}
	
	/**
	 * C_FindObjects continues a search for token and session objects that match a template, obtaining additional
	 * object handles.
	 * 
	 * @param hSession the session's handle
	 * @param ulMaxObjectCount the maximum number of object handles to be returned
	 * @return handles for matching objects
	 * @throws CKR_Exception
	 */
	public static int[] C_FindObjects(CK_SESSION_HANDLE hSession, int ulMaxObjectCount) throws CKR_Exception {
		
		// A negative ulMaxObjectCount makes this allocation throw NegativeArraySizeException
		// before any native call.
		int[] out = new int[ulMaxObjectCount];

		int count = Native.getResult(Native.C_FindObjects(hSession, hSession.h, out), "C_FindObjects");
		
		// The native side reports how many handles it wrote. The array is cut to that count, so an
		// exhausted search returns an empty array, and a full batch returns the buffer itself.
		return count == out.length ? out : Arrays.copyOf(out, count);
	}	
	
	/**
	 * C_FindObjectsFinal terminates a search for token and session objects.
	 * 
	 * @param hSession the session's handle
	 * @throws CKR_Exception
	 */
	public static void C_FindObjectsFinal(CK_SESSION_HANDLE hSession) throws CKR_Exception {
		
		CKR_Exception.check(Native.C_FindObjectsFinal(hSession, hSession.h), "C_FindObjectsFinal");
	}
	
	/**
	 * C_EncryptInit initializes an encryption operation.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the encryption mechanism
	 * @param hKey the handle of the encryption key
	 * @throws CKR_Exception
	 */
	public static void C_EncryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hKey)
																	throws CKR_Exception {
		
		// The mechanism is converted before the native call, which receives the same object. This
		// applies to every method here that takes a CK_MECHANISM.
		pMechanism.toNative();
		
		CKR_Exception.check(Native.C_EncryptInit(hSession, hSession.h, pMechanism, hKey), "C_EncryptInit");
	}

	/**
	 * C_Encrypt encrypts single-part data.
	 * 
	 * @param hSession the session's handle
	 * @param pData the plaintext data
	 * @param inOffset offset within <code>pData</code>
	 * @param inLen length of data to be encrypted
	 * @param out receives the output data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param outOffset start offset in <code>out</code>
	 * @return output length
	 * @throws CKR_Exception
	 */
	public static int C_Encrypt(CK_SESSION_HANDLE hSession, byte[] pData, int inOffset, int inLen, byte[] out,
																						int outOffset)
                    throws CKR_Exception {
		
		return Native.getResult(Native.C_Encrypt(hSession, hSession.h, pData, inOffset, inLen, out, outOffset),
				 "C_Encrypt");
	}
	
	public static byte[] C_Encrypt(CK_SESSION_HANDLE hSession, byte[] pData) throws CKR_Exception {

		// A null output buffer asks only for the needed length. Encryption proper happens in the
		// second call into the allocated buffer.
		int len = C_Encrypt(hSession, pData, 0, pData.length, null, 0);

		byte[] out = new byte[len];
		
		len = C_Encrypt(hSession, pData, 0, pData.length, out, 0);

		// The second call may report fewer bytes than the first promised. Example: a size query of
		// 32 followed by an actual output of 16 returns a 16-byte copy.
		return (len == out.length ? out : Arrays.copyOf(out, len));
	}	
	/**
	 * C_EncryptUpdate continues a multiple-part encryption operation.
	 * 
	 * @param hSession the session's handle
	 * @param pPart the plaintext data
	 * @param inOffset offset within <code>pPart</code>
	 * @param inLen length of data to be encrypted
	 * @param out receives the output data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param outOffset offset within <code>out</code>
	 * @return output length
	 * @throws CKR_Exception
	 */
	public static int C_EncryptUpdate(CK_SESSION_HANDLE hSession, byte[] pPart, int inOffset, int inLen, byte[] out,
																						int outOffset)
					throws CKR_Exception {
		
		return Native.getResult(Native.C_EncryptUpdate(hSession, hSession.h, pPart, inOffset, inLen, out, outOffset),
				"C_EncryptUpdate");
	}
	
	public static byte[] C_EncryptUpdate(CK_SESSION_HANDLE hSession, byte[] pPart) throws CKR_Exception {

		// This pattern calls the update operation twice with the same input. It depends on the
		// null-buffer call returning only a length without consuming pPart.
		int len = C_EncryptUpdate(hSession, pPart, 0, pPart.length, null, 0);

		byte[] out = new byte[len];
		
		len = C_EncryptUpdate(hSession, pPart, 0, pPart.length, out, 0);

		// An update may produce 0 bytes when input is held back for a later part. In that case an
		// empty array is returned.
		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_EncryptFinal finishes a multiple-part encryption operation.
	 * 
	 * @param hSession the session's handle
	 * @param out receives the output data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param offset offset within <code>out</code>
	 * @return output length
	 * @throws CKR_Exception
	 */
	public static int C_EncryptFinal(CK_SESSION_HANDLE hSession, byte[] out, int offset) throws CKR_Exception {
		
		return Native.getResult(Native.C_EncryptFinal(hSession, hSession.h, out, offset),
				"C_EncryptFinal");
	}

	public static byte[] C_EncryptFinal(CK_SESSION_HANDLE hSession) throws CKR_Exception {

		// The first call passes null to learn the length, and the second writes the output. Both
		// calls target the same open operation.
		int len = C_EncryptFinal(hSession, null, 0);

		byte[] out = new byte[len];
		
		len = C_EncryptFinal(hSession, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_DecryptInit initializes a decryption operation.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the decryption mechanism
	 * @param hKey the handle of the decryption key
	 * @throws CKR_Exception
	 */
	public static void C_DecryptInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hKey) throws CKR_Exception {
		
		pMechanism.toNative();
		
		CKR_Exception.check(Native.C_DecryptInit(hSession, hSession.h, pMechanism, hKey), "C_DecryptInit");
	}	
	
	/**
	 * C_Decrypt decrypts encrypted data in a single part.
	 * 
	 * @param hSession the session's handle
	 * @param pEncryptedData the ciphertext data
	 * @param inOffset offset within <code>pEncryptedData</code>
	 * @param inLen length of ciphertext data
	 * @param out receives the decrypted data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param outOffset offset within <code>out</code>
	 * @return output length
	 * @throws CKR_Exception
	 */
	public static int C_Decrypt(CK_SESSION_HANDLE hSession, byte[] pEncryptedData, int inOffset, int inLen, byte[] out,
																						int outOffset)
                    throws CKR_Exception {
		
		return Native.getResult(Native.C_Decrypt(hSession, hSession.h, pEncryptedData, inOffset, inLen, out, outOffset),
							"C_Decrypt");
	}
	
	public static byte[] C_Decrypt(CK_SESSION_HANDLE hSession, byte[] pEncryptedData) throws CKR_Exception {

		// Size query, then real decryption. Padding removal can make the actual length smaller
		// than the query, which the trim below handles.
		int len = C_Decrypt(hSession, pEncryptedData, 0, pEncryptedData.length, null, 0);

		byte[] out = new byte[len];
		
		len = C_Decrypt(hSession, pEncryptedData, 0, pEncryptedData.length, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}	
	
	/**
	 * C_DecryptUpdate continues a multiple-part decryption operation.
	 * 
	 * @param hSession the session's handle
	 * @param pEncryptedPart the encrypted data
	 * @param inOffset offset within <code>pEncryptedPart</code>
	 * @param inLen length of ciphertext data
	 * @param out receives the decrypted data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param outOffset offset in <code>out</code>
	 * @return output length
	 * @throws CKR_Exception
	 */
	public static int C_DecryptUpdate(CK_SESSION_HANDLE hSession, byte[] pEncryptedPart, int inOffset, int inLen,
																byte[] out, int outOffset)
					throws CKR_Exception {

		return Native.getResult(Native.C_DecryptUpdate(hSession, hSession.h, pEncryptedPart, inOffset, inLen, out, outOffset),
				"C_DecryptUpdate");
	}
	
	public static byte[] C_DecryptUpdate(CK_SESSION_HANDLE hSession, byte[] pEncryptedPart) throws CKR_Exception {

		// Same two-call sizing as C_EncryptUpdate. The null-buffer call must not consume
		// pEncryptedPart.
		int len = C_DecryptUpdate(hSession, pEncryptedPart, 0, pEncryptedPart.length, null, 0);

		byte[] out = new byte[len];
		
		len = C_DecryptUpdate(hSession, pEncryptedPart, 0, pEncryptedPart.length, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_DecryptFinal finishes a multiple-part decryption operation.
	 * 
	 * @param hSession the session's handle
	 * @param out receives the output data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param offset offset in <code>out</code>
	 * @return output length
	 * @throws CKR_Exception
	 */
	public static int C_DecryptFinal(CK_SESSION_HANDLE hSession, byte[] out, int offset) throws CKR_Exception {
		
		return Native.getResult(Native.C_DecryptFinal(hSession, hSession.h, out, offset),
								"C_DecryptFinal");
	}
	
	public static byte[] C_DecryptFinal(CK_SESSION_HANDLE hSession) throws CKR_Exception {

		// Size query first, then the real call. The result is trimmed when fewer bytes are
		// written.
		int len = C_DecryptFinal(hSession, null, 0);

		byte[] out = new byte[len];
		
		len = C_DecryptFinal(hSession, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_DigestInit initializes a message-digesting operation.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the digesting mechanism
	 * @throws CKR_Exception
	 */
	public static void C_DigestInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism) throws CKR_Exception {
		
		pMechanism.toNative();
		
		CKR_Exception.check(Native.C_DigestInit(hSession, hSession.h, pMechanism), "C_DigestInit");
	}
	
	/**
	 * C_Digest digests data in a single part.
	 * 
	 * @param hSession the session's handle
	 * @param data the data to be digested
	 * @param inOffset offset within <code>data</code>
	 * @param inLen the length of the data to be digested
	 * @param out receives the output data (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param outOffset offset in <code>out</code>
	 * @return the output length
	 * @throws CKR_Exception
	 */
	public static int C_Digest(CK_SESSION_HANDLE hSession, byte[] data, int inOffset, int inLen, byte[] out,
																														int outOffset)
                    throws CKR_Exception {
		
		return Native.getResult(Native.C_Digest(hSession, hSession.h, data, inOffset, inLen, out, outOffset),
								"C_Digest");
	}
	
	public static byte[] C_Digest(CK_SESSION_HANDLE hSession, byte[] data) throws CKR_Exception {

		// Size query first, then the digest is written into a buffer of that size.
		int len = C_Digest(hSession, data, 0, data.length, null, 0);

		byte[] out = new byte[len];
		
		len = C_Digest(hSession, data, 0, data.length, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_DigestUpdate continues a multiple-part message-digesting operation.
	 * 
	 * @param hSession the session's handle
	 * @param pPart the data to be digested
	 * @param offset offset within <code>pPart</code>
	 * @param len the length of the data to be digested
	 * @throws CKR_Exception
	 */
	public static void C_DigestUpdate(CK_SESSION_HANDLE hSession, byte[] pPart, int offset, int len) throws CKR_Exception {
		
		CKR_Exception.check(Native.C_DigestUpdate(hSession, hSession.h, pPart, offset, len),
									"C_DigestUpdate");
	}
	
	public static void C_DigestUpdate(CK_SESSION_HANDLE hSession, byte[] pPart) throws CKR_Exception {

		// This overload digests all of pPart from offset 0. The same pattern applies to the other
		// whole-array update overloads.
		C_DigestUpdate(hSession, pPart, 0, pPart.length);
	}

	/**
	 * C_DigestKey continues a multiple-part message-digesting operation by digesting the value of a secret
	 * key.
	 * 
	 * @param hSession the session's handle
	 * @param hObject the secret key's handle
	 * @throws CKR_Exception
	 */
	public static void C_DigestKey(CK_SESSION_HANDLE hSession, int hObject) throws CKR_Exception {

		CKR_Exception.check(Native.C_DigestKey(hSession, hObject, hSession.h),
									"C_DigestKey");
	}
	
	/**
	 * C_DigestFinal finishes a multiple-part message-digesting operation.
	 * 
	 * @param hSession the session's handle
	 * @param out receives the digest value (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param offset offset within <code>out</code>
	 * @return the designated output length
	 * @throws CKR_Exception
	 */
	public static int C_DigestFinal(CK_SESSION_HANDLE hSession, byte[] out, int offset) throws CKR_Exception {
		
		return Native.getResult(Native.C_DigestFinal(hSession, hSession.h, out, offset),
								"C_DigestFinal");
	}

	public static byte[] C_DigestFinal(CK_SESSION_HANDLE hSession) throws CKR_Exception {

		// Null-buffer query first, then the final digest is written into the allocated buffer.
		int len = C_DigestFinal(hSession, null, 0);

		byte[] out = new byte[len];
		
		len = C_DigestFinal(hSession, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_SignInit initializes a signature operation.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the signature mechanism
	 * @param hKey the handle of the signature key
	 * @throws CKR_Exception
	 */
	public static void C_SignInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hKey)
																		throws CKR_Exception {

		pMechanism.toNative();
		
		CKR_Exception.check(Native.C_SignInit(hSession, hSession.h, pMechanism, hKey), "C_SignInit");
	}
	
	/**
	 * C_Sign signs data in a single part.
	 * 
	 * @param hSession the session's handle
	 * @param pData the data to be signed
	 * @param inOffset offset within <code>pData</code>
	 * @param inLen the length of the data to be signed
	 * @param out receives the signature (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param outOffset offset within <code>out</code>
	 * @return the signature length
	 * @throws CKR_Exception
	 */
	public static int C_Sign(CK_SESSION_HANDLE hSession, byte[] pData, int inOffset, int inLen, byte[] out,
																													int outOffset)
                    throws CKR_Exception {
		
		return Native.getResult(Native.C_Sign(hSession, hSession.h, pData, inOffset, inLen, out, outOffset),
								"C_Sign");
	}
	
	public static byte[] C_Sign(CK_SESSION_HANDLE hSession, byte[] pData) throws CKR_Exception {

		// Size query, then signing. The length is trimmed because the reported maximum can exceed
		// the actual signature length.
		int len = C_Sign(hSession, pData, 0, pData.length, null, 0);

		byte[] out = new byte[len];
		
		len = C_Sign(hSession, pData, 0, pData.length, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}	
	
	/**
	 * C_SignUpdate continues a multiple-part signature operation.
	 * 
	 * @param hSession the session's handle
	 * @param pPart the data to be signed
	 * @param offset offset within <code>pPart</code>
	 * @param len the length of the data to be signed
	 * @throws CKR_Exception
	 */
	public static void C_SignUpdate(CK_SESSION_HANDLE hSession, byte[] pPart, int offset, int len) throws CKR_Exception {
		
		CKR_Exception.check(Native.C_SignUpdate(hSession, hSession.h, pPart, offset, len), "C_SignUpdate");
	}
	
	public static void C_SignUpdate(CK_SESSION_HANDLE hSession, byte[] pPart) throws CKR_Exception {

		C_SignUpdate(hSession, pPart, 0, pPart.length);
	}
	
	/**
	 * C_SignFinal finishes a multiple-part signature operation.
	 * 
	 * @param hSession the session's handle
	 * @param out receives the signature (<code>null</code> means that the method returns the needed output
	 *            length)
	 * @param offset offset within <code>out</code>
	 * @return the designated output length
	 * @throws CKR_Exception
	 */
	public static int C_SignFinal(CK_SESSION_HANDLE hSession, byte[] out, int offset) throws CKR_Exception {
		
		return Native.getResult(Native.C_SignFinal(hSession, hSession.h, out, offset),
								"C_SignFinal");
	}

	public static byte[] C_SignFinal(CK_SESSION_HANDLE hSession) throws CKR_Exception {

		// Null-buffer query first, then the final signature, trimmed to the length actually
		// written.
		int len = C_SignFinal(hSession, null, 0);

		byte[] out = new byte[len];
		
		len = C_SignFinal(hSession, out, 0);

		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_VerifyInit initializes a verification operation.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the verification mechanism
	 * @param hKey the verification key's handle
	 * @throws CKR_Exception
	 */
	public static void C_VerifyInit(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hKey) throws CKR_Exception {
		
		pMechanism.toNative();
		
		CKR_Exception.check(Native.C_VerifyInit(hSession, hSession.h, pMechanism, hKey), "C_VerifyInit");
	}
	
	/**
	 * C_Verify verifies a signature on data in a single part.
	 * 
	 * @param hSession the session's handle
	 * @param pData the data to be signed
	 * @param inOffset offset within <code>pData</code>
	 * @param inLen the length of the data to be signed
	 * @param pSignature the signature to be verified
	 * @param sigOffset offset of the signature within <code>pSignature</code>
	 * @param sigLen length of the signature
	 * @throws CKR_Exception
	 */
	public static void C_Verify(CK_SESSION_HANDLE hSession, byte[] pData, int inOffset, int inLen, byte[] pSignature,
			int sigOffset, int sigLen) throws CKR_Exception {
		
		// No result value comes back. A signature that does not verify can reach the caller only
		// through the status check.
		CKR_Exception.check(Native.C_Verify(hSession, hSession.h, pData, inOffset, inLen,
											  pSignature, sigOffset, sigLen), "C_Verify");
	}
	
	public static void C_Verify(CK_SESSION_HANDLE hSession, byte[] pData, byte[] pSignature) throws CKR_Exception {

		C_Verify(hSession, pData, 0, pData.length, pSignature, 0, pSignature.length);
	}
	
	/**
	 * C_VerifyUpdate continues a multiple-part verification operation.
	 * 
	 * @param hSession the session's handle
	 * @param pPart the data to be verified
	 * @param offset offset within <code>pPart</code>
	 * @param len the length of the data to be verified
	 * @throws CKR_Exception
	 */
	public static void C_VerifyUpdate(CK_SESSION_HANDLE hSession, byte[] pPart, int offset, int len) throws CKR_Exception {
		
		CKR_Exception.check(Native.C_VerifyUpdate(hSession, hSession.h, pPart, offset, len),
									"C_VerifyUpdate");
	}
	
	public static void C_VerifyUpdate(CK_SESSION_HANDLE hSession, byte[] pPart) throws CKR_Exception {

		C_VerifyUpdate(hSession, pPart, 0, pPart.length);
	}
	
	/**
	 * C_VerifyFinal finishes a multiple-part verification operation.
	 * 
	 * @param hSession the session's handle
	 * @param pSignature the signature to verify
	 * @param offset the offset within <code>pSignature</code>
	 * @param len the length of the signature
	 * @throws CKR_Exception
	 */
	public static void C_VerifyFinal(CK_SESSION_HANDLE hSession, byte[] pSignature, int offset, int len)
	                                                                  throws CKR_Exception {
		
		// Like C_Verify, the outcome comes back only through the status check.
		CKR_Exception.check(Native.C_VerifyFinal(hSession, hSession.h, pSignature, offset, len),
									"C_VerifyFinal");
	}
	
	public static void C_VerifyFinal(CK_SESSION_HANDLE hSession, byte[] pSignature) throws CKR_Exception {

		C_VerifyFinal(hSession, pSignature, 0, pSignature.length);
	}
	
	/**
	 * C_GenerateKey generates a secret key, creating a new key object.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the key generation mechanism
	 * @param pTemplate the template for the new key
	 * @return the handle of the object created
	 * @throws CKR_Exception
	 */
	public static int C_GenerateKey(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate)
																						throws CKR_Exception {
		pMechanism.toNative();
		
		// The mechanism and the template are both converted before the single native call that
		// uses them.
		CK_ATTRIBUTE.toNative(pTemplate);
		
		return Native.getResult(Native.C_GenerateKey(hSession, hSession.h, pMechanism, pTemplate),
								"C_GenerateKey");
	}
	
	/**
	 * C_GenerateKeyPair generates a public-key/private-key pair, creating new key objects.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the key generation mechanism
	 * @param pPublicKeyTemplate the template for the new public key
	 * @param pPrivateKeyTemplate the template for the new private key
	 * @return an array with the handles of the new public key (element 0) and the private key object created (1)
	 * @throws CKR_Exception
	 */
	
	public static int[] C_GenerateKeyPair(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism,
	                                                     CK_ATTRIBUTE[] pPublicKeyTemplate,
	                                                     CK_ATTRIBUTE[] pPrivateKeyTemplate) throws CKR_Exception {
		
		pMechanism.toNative();

		CK_ATTRIBUTE.toNative(pPublicKeyTemplate);
		
		CK_ATTRIBUTE.toNative(pPrivateKeyTemplate);
		
		// The native call's own result is the private-key handle. The public-key handle comes from
		// C_GetExtReturnValue, so that call must come right after, with no other Native call in
		// between.
		int hPrv = Native.getResult(Native.C_GenerateKeyPair(hSession, hSession.h, pMechanism,
				pPublicKeyTemplate, pPrivateKeyTemplate), "C_GenerateKeyPair");
		
		int hPub = Native.getResult(Native.C_GetExtReturnValue(), "C_GenerateKeyPair");
		
		int[] out = new int[2];
		
		// The order is swapped from how the handles are obtained: element 0 is the public key and
		// element 1 is the private key, as the method contract states.
		out[0] = hPub;
		out[1] = hPrv;
		
		return out;
	}
	
	/**
	 * C_WrapKey wraps (i.e., encrypts) a private or secret key.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the wrapping mechanism
	 * @param hWrappingKey the wrapping key's handle
	 * @param hKey the key's handle
	 * @param out receives the wrapped key (<code>null</code> means that the method returns the needed
	 *            output length)
	 * @param offset offset within <code>out</code>
	 * @return the output length
	 * @throws CKR_Exception
	 */
	public static int C_WrapKey(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hWrappingKey,
	                                             int hKey, byte[] out, int offset)
                               throws CKR_Exception {
		
		pMechanism.toNative();

		return Native.getResult(Native.C_WrapKey(hSession, hSession.h, pMechanism, hWrappingKey, hKey,
												 out, offset), "C_WrapKey");
	}
	
	public static byte[] C_WrapKey(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hWrappingKey,
            int hKey) throws CKR_Exception {
		
		// Each call to the offset overload runs pMechanism.toNative() again, so the mechanism is
		// converted twice here.
		int len = C_WrapKey(hSession, pMechanism, hWrappingKey, hKey, null, 0);
		
		byte[] out = new byte[len];
		
		len = C_WrapKey(hSession, pMechanism, hWrappingKey, hKey, out, 0);
		
		// The wrapped key is trimmed to the length the second call reports.
		return (len == out.length ? out : Arrays.copyOf(out, len));
	}
	
	/**
	 * C_UnwrapKey unwraps (i.e. decrypts) a wrapped key, creating a new key object.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism the unwrapping mechanism
	 * @param hUnwrappingKey the unwrapping key's handle
	 * @param pWrappedKey the wrapped key to unwrap
	 * @param offset offset within <code>pWrappedKey</code>
	 * @param len length of the wrapped key
	 * @param pTemplate template for the new key
	 * @return the handle of the object created
	 * @throws CKR_Exception
	 */
	public static int C_UnwrapKey(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hUnwrappingKey,
	                                               byte[] pWrappedKey, int offset, int len, CK_ATTRIBUTE[] pTemplate)
					throws CKR_Exception {
		
		pMechanism.toNative();
		
		CK_ATTRIBUTE.toNative(pTemplate);
		
		return Native.getResult(Native.C_UnwrapKey(hSession, hSession.h, pMechanism, hUnwrappingKey,
												   pWrappedKey, offset, len, pTemplate), "C_UnwrapKey");
	}
	
	public static int C_UnwrapKey(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hUnwrappingKey,
            byte[] pWrappedKey, CK_ATTRIBUTE[] pTemplate)
throws CKR_Exception {

		// This overload unwraps the whole array from offset 0. The template is converted in the
		// overload it delegates to.
		return C_UnwrapKey(hSession, pMechanism, hUnwrappingKey, pWrappedKey, 0, pWrappedKey.length, pTemplate);
	}
	
	/**
	 * C_DeriveKey derives a key from a base key, creating a new key object.
	 * 
	 * @param hSession the session's handle
	 * @param pMechanism key derivation mechanism
	 * @param hBaseKey base key handle
	 * @param pTemplate the template of the new key
	 * @return the handle of the object created
	 * @throws CKR_Exception
	 */
	public static int C_DeriveKey(CK_SESSION_HANDLE hSession, CK_MECHANISM pMechanism, int hBaseKey,
		  							   CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {
		
		pMechanism.toNative();
		
		CK_ATTRIBUTE.toNative(pTemplate);
		
		return Native.getResult(Native.C_DeriveKey(hSession, hSession.h, pMechanism, hBaseKey, pTemplate),
				"C_DeriveKey");
	}
	
	/**
	 * C_SeedRandom mixes additional seed material into the token's random number generator.
	 * 
	 * @param hSession the session's handle
	 * @param pSeed the seed material
	 * @param offset offset within <code>pSeed</code>
	 * @param len length of the seed material
	 * @throws CKR_Exception
	 */
	public static void C_SeedRandom(CK_SESSION_HANDLE hSession, byte[] pSeed, int offset, int len)
	                                                                throws CKR_Exception {
		CKR_Exception.check(Native.C_SeedRandom(hSession, hSession.h, pSeed, offset, len), "C_SeedRandom");
	}
	
	public static void C_SeedRandom(CK_SESSION_HANDLE hSession, byte[] pSeed) throws CKR_Exception {
		
		// This overload uses all of pSeed as seed material.
		C_SeedRandom(hSession, pSeed, 0, pSeed.length);
	}

	/**
	 * C_GenerateRandom generates random data.
	 * 
	 * @param hSession the session's handle
	 * @param randomData receives the random data
	 * @param offset offset within <code>randomData</code>
	 * @param len the length of random data to be generated in bytes
	 * @throws CKR_Exception
	 */
	public static void C_GenerateRandom(CK_SESSION_HANDLE hSession, byte[] randomData, int offset, int len)
																			throws CKR_Exception {
		
		CKR_Exception.check(Native.C_GenerateRandom(hSession, hSession.h, randomData, offset, len), "C_GenerateRandom");
	}
	
	public static byte[] C_GenerateRandom(CK_SESSION_HANDLE hSession, int len) throws CKR_Exception {
		
		// A negative len throws NegativeArraySizeException here. A len of 0 passes an empty buffer
		// to the native call.
		byte[] out = new byte[len];
		
		C_GenerateRandom(hSession, out, 0, len);
		
		return out;
	}
}
