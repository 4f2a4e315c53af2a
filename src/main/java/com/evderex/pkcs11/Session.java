/*
 * Wraps one open PKCS#11 session handle and forwards each call to a native method that takes that
 * handle as its first argument. Two layers sit on top of the natives. The C_* methods return raw
 * rv codes, or a long that packs an error code and a value, split by Library.rvErr and
 * Library.rvValue. The lower-case methods throw CKException on any nonzero code and return plain
 * values. The init, single-part and final wrappers keep operationInProgress in step with the
 * token's active operation, so an operation is started with an init call before its update, final
 * or single-part call. Helpers that produce bytes take an outLen of zero to run a length query
 * with a null buffer before a second, filling call, and the static helpers borrow a session from a
 * key's slot for one init-plus-operation round trip.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.security.ProviderException;
import java.util.Arrays;

public final class Session {
	
	/**
	 * Native session handle. Zero marks a session that is closed or was never opened; isValid()
	 * tests for it and close() resets to it.
	 */
	int handle = 0;
	
	public boolean isValid(){
		return (handle != 0);
	}
	
	@Override
	protected void finalize() {
		// Closes the native session when the object is garbage-collected. Because close() zeroes
		// the handle, an explicit close() followed by finalization reaches the native close only
		// once.
		close();
	}
	
	/**
	 * Stays -1 only for the no-argument constructor; both other constructors set a real slot id.
	 */
	private int slotID = -1;
	
	/**
	 * Set only by the Slot constructor; the slot-id constructor and open() leave it null.
	 */
	private Slot slot = null;
	
	/**
	 * True from a successful init call until finalOperation or C_FindObjectsFinal clears it;
	 * update calls never change it.
	 */
	boolean operationInProgress = false;
	
	Session(int slotID, int handle) {
		this.slotID = slotID;
		this.handle = handle;
	}
	
	Session(Slot slot, int handle) {
		this.slot = slot;
		// slotID is copied from slot.id, so getSlotID() answers the same way whichever constructor
		// was used.
		this.slotID = slot.id;
		this.handle = handle;
	}
	
	/**
	 * Leaves handle at 0, so isValid() is false and every forwarded call passes a zero handle to
	 * the native layer.
	 */
	public Session() { }
	
	public int getSlotID() {
		return slotID;
	}
	
	/** Opens a read/write serial session on the given slot. */
	public static Session open(int slotID) {
		// Asks for a serial read/write session. The returned long carries the rv in its error part
		// and the new session handle in its value part. A nonzero rv becomes the unchecked
		// ProviderException rather than CKException.
		long rvLong = Library.C_OpenSession(slotID, CK.CKF_SERIAL_SESSION | CK.CKF_RW_SESSION);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new ProviderException("Error opening PKCS#11 session: rv=" + rv);
		return new Session(slotID, Library.rvValue(rvLong));
	}
	
	public void close() {
		// The rv from closing is discarded and the handle is zeroed even if the close failed, so a
		// second close() or finalize() makes no further native call.
		if (handle != 0)
			C_CloseSession(handle);
		handle = 0;
	}
	
	/**
	 * The C_* wrappers pass the stored handle unchanged and return the native rv as is; none of
	 * them throws CKException.
	 */
	public int C_Login(int userType, char[] password) {
		return C_Login(handle, userType, password);
	}
	
	public int C_Logout() {
		return C_Logout(handle);
	}
	
	public int C_GetSessionInfo(CK_SESSION_INFO info) {
		return C_GetSessionInfo(handle, info);
	}
	
	/** @return rv error code or object handle. */
	public long C_CreateObject(CK_ATTRIBUTE[] template) {
		return C_CreateObject(handle, template);
	}
	
	/** @return rv value or error code. */
	public int C_DestroyObject(int object) {
		return C_DestroyObject(handle, object);
	}
	
	/** @return rv error code or object handle. */
	public long C_GenerateKey(CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) {
		return C_GenerateKey(handle, mechanism, template);
	}
	
	/** @return rv error code or prvKey handle. */
	public long C_GenerateKeyPair(CK_MECHANISM mechanism,
			CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] prvTemplate,
			CK_ULONG_PTR pubKey) {
		// The pubKey holder goes straight to the native call, while the returned long carries the
		// rv and the private key handle.
		return C_GenerateKeyPair(handle, mechanism, pubTemplate, prvTemplate,
			pubKey);
	}
	
	public int C_SetAttributeValue(int object, CK_ATTRIBUTE[] template) {
		return C_SetAttributeValue(handle, object, template);
	}
	
	
	int initOperation(int rv) {
		// Only a successful init marks the operation active; a failed init leaves the flag as it
		// was.
		if (rv == 0)
			operationInProgress = true;
		return rv;
	}
	
	/** A too-small buffer leaves the operation active so it can be retried. */
	int finalOperation(byte[] out, int rv) {
		// Example: C_Sign with a 64-byte buffer for a 128-byte signature gets CKR_BUFFER_TOO_SMALL
		// here, and the flag stays true so a retry with a larger buffer continues the same
		// operation.
		if (rv == CK.CKR_BUFFER_TOO_SMALL)
			return rv;
		// A null buffer with rv 0 is a length query, so the operation stays active for the filling
		// call. Any other error, or a successful call that supplied a buffer, ends it.
		if (rv != 0 || out != null)
			operationInProgress = false;
		return rv;
	}
	
	/** @return rv value or error code. */
	public int C_FindObjectsInit(CK_ATTRIBUTE[] template) {
		return initOperation(C_FindObjectsInit(handle, template));
	}
	
	/** @return rv error code or number of objects. */
	public long C_FindObjects(int[] objects) {
		// Returns the packed long unchanged and leaves operationInProgress set; only
		// C_FindObjectsFinal ends the search.
		return C_FindObjects(handle, objects);
	}
	
	/** @return rv value or error code. */
	public int C_FindObjectsFinal() {
		int rv = C_FindObjectsFinal(handle);
		// Unlike finalOperation, a failed final here keeps the flag set.
		if (rv == 0)
			operationInProgress = false;
		return rv;
	}
	
	
	/** @return rv value or error code. */
	public int C_EncryptInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_EncryptInit(handle, mechanism, key));
	}
	
	/** @return rv error code or encrypted data length. */
	public long C_Encrypt(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) {
		long rvLong = C_Encrypt(handle, in, inOffset, inLen, out, outOffset);
		// Only the error part decides the flag; the full packed value, including the output
		// length, goes back to the caller.
		finalOperation(out, Library.rvErr(rvLong));
		return rvLong;
	}
	
	/** @return rv error code or encrypted data length. */
	public long C_EncryptUpdate(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) {
		// Update calls leave operationInProgress alone; the flag changes only at init and at the
		// final or single-part step.
		return C_EncryptUpdate(handle, in, inOffset, inLen, out, outOffset);
	}
	
	/** @return rv error code or encrypted data length. */
	public long C_EncryptFinal(byte[] out, int outOffset) {
		long rvLong = C_EncryptFinal(handle, out, outOffset);
		finalOperation(out, Library.rvErr(rvLong));
		return rvLong;
	}
	
	/** @return rv value or error code. */
	public int C_DecryptInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_DecryptInit(handle, mechanism, key));
	}
	
	/** @return rv error code or decrypted data length. */
	public long C_Decrypt(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) {
		long rvLong = C_Decrypt(handle, in, inOffset, inLen, out, outOffset);
		finalOperation(out, Library.rvErr(rvLong));
		return rvLong;
	}
	
	/** @return rv error code or decrypted data length. */
	public long C_DecryptUpdate(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) {
		return C_DecryptUpdate(handle, in, inOffset, inLen, out, outOffset);
	}
	
	/** @return rv error code or decrypted data length. */
	public long C_DecryptFinal(byte[] out, int outOffset) {
		long rvLong = C_DecryptFinal(handle, out, outOffset);
		finalOperation(out, Library.rvErr(rvLong));
		return rvLong;
	}
	
	
	/** @return rv value or error code. */
	public int C_SignInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_SignInit(handle, mechanism, key));
	}
	
	/** @return rv error code or signature length. */
	public long C_Sign(byte[] in, int inOffset, int inLen, byte[] signature) {
		long rvLong = C_Sign(handle, in, inOffset, inLen, signature);
		// With a null signature this is the length query, and finalOperation keeps the operation
		// open so sign() can call again with a sized array.
		finalOperation(signature, Library.rvErr(rvLong));
		return rvLong;
	}
	
	/** @return rv value or error code. */
	public int C_SignUpdate(byte[] in, int inOffset, int inLen) {
		return C_SignUpdate(handle, in, inOffset, inLen);
	}
	
	/** @return rv error code or signature length. */
	public long C_SignFinal(byte[] signature) {
		long rvLong = C_SignFinal(handle, signature);
		finalOperation(signature, Library.rvErr(rvLong));
		return rvLong;
	}
	
	/** @return rv value or error code. */
	public int C_VerifyInit(CK_MECHANISM mechanism, int key) {
		return initOperation(C_VerifyInit(handle, mechanism, key));
	}
	
	/** @return rv value or error code. */
	public int C_Verify(byte[] in, int inOffset, int inLen, byte[] signature) {
		// The signature array is the buffer finalOperation tests, so a successful call with a null
		// signature would leave the flag set. CKR_SIGNATURE_INVALID, being nonzero, ends the
		// operation.
		return finalOperation(signature, C_Verify(handle, in, inOffset, inLen, signature));
	}
	
	/** @return rv value or error code. */
	public int C_VerifyUpdate(byte[] in, int inOffset, int inLen) {
		return C_VerifyUpdate(handle, in, inOffset, inLen);
	}
	
	/** @return rv value or error code. */
	public int C_VerifyFinal(byte[] signature) {
		return finalOperation(signature, C_VerifyFinal(handle, signature));
	}
	
	/** @return rv error code or derived key handle. */
	public long C_DeriveKey(CK_MECHANISM mechanism, int key,
			CK_ATTRIBUTE[] template) {
		return C_DeriveKey(handle, mechanism, key, template);
	}
	
	/** @return rv error code or wrapped key length. */
	public long C_WrapKey(CK_MECHANISM mechanism, int wrappingKey, int key,
			byte[] out, int outOffset) {
		// Wrap, unwrap and derive bypass initOperation and finalOperation, so they never change
		// operationInProgress.
		return C_WrapKey(handle, mechanism, wrappingKey, key, out, outOffset);
	}
	
	/** @return rv error code or unwrapped key handle. */
	public long C_UnwrapKey(CK_MECHANISM mechanism, int unwrappingKey,
			byte[] in, int inOffset, int inLen, CK_ATTRIBUTE[] template) {
		return C_UnwrapKey(handle, mechanism, unwrappingKey, in, inOffset,
			inLen, template);
	}
	
	/** @return rv value or error code. */
	public int C_GenerateRandom(byte[] out, int outOffset, int outLen) {
		return C_GenerateRandom(handle, out, outOffset, outLen);
	}

	
	/**
	 * Each native takes the session handle first. Those returning int give the rv directly, with 0
	 * meaning success; those returning long pack the rv and a result value for Library.rvErr and
	 * Library.rvValue.
	 */
	private native int C_CloseSession(int session);
	private native int C_Login(int session, int userType, char[] password);
	private native int C_Logout(int session);
	private native int C_GetSessionInfo(int session, CK_SESSION_INFO info);
	private native long C_CreateObject(int session, CK_ATTRIBUTE[] template);
	private native int C_DestroyObject(int session, int object);
	private native int C_GenerateRandom(int session, 
		byte[] out, int outOffset, int outLen);
	private native long C_GenerateKey(int session, CK_MECHANISM mechanism,
		CK_ATTRIBUTE[] template);
	private native long C_GenerateKeyPair(int session, CK_MECHANISM mechanism,
		CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] prvTemplate, CK_ULONG_PTR pubKey);
	private native int C_SetAttributeValue(int session, int object,
		CK_ATTRIBUTE[] template);
	private native int C_FindObjectsInit(int session, CK_ATTRIBUTE[] template);
	private native long C_FindObjects(int session, int[] objects);
	private native int C_FindObjectsFinal(int session);
	private native int C_EncryptInit(int session, CK_MECHANISM mechanism, int key);
	private native long C_Encrypt(int session, 
		byte[] in, int inOffset, int inLen, byte[] out, int outOffset);
	private native long C_EncryptUpdate(int session, 
		byte[] in, int inOffset, int inLen, byte[] out, int outOffset);
	private native long C_EncryptFinal(int session,
		byte[] out, int outOffset);
	private native int C_DecryptInit(int session, CK_MECHANISM mechanism, int key);
	private native long C_Decrypt(int session, 
		byte[] in, int inOffset, int inLen, byte[] out, int outOffset);
	private native long C_DecryptUpdate(int session, 
		byte[] in, int inOffset, int inLen, byte[] out, int outOffset);
	private native long C_DecryptFinal(int session,
		byte[] out, int outOffset);
	private native int C_SignInit(int session, CK_MECHANISM mechanism, int key);
	private native long C_Sign(int session, byte[] in, int inOffset, int inLen, byte[] signature);
	private native int C_SignUpdate(int session, byte[] in, int inOffset, int inLen);
	private native long C_SignFinal(int session, byte[] signature);
	private native int C_VerifyInit(int session, CK_MECHANISM mechanism, int key);
	private native int C_Verify(int session, byte[] in, int inOffset, int inLen, byte[] signature);
	private native int C_VerifyUpdate(int session, byte[] in, int inOffset, int inLen);
	private native int C_VerifyFinal(int session, byte[] signature);
	private native long C_DeriveKey(int session, CK_MECHANISM mechanism, int key, CK_ATTRIBUTE[] template);
	private native long C_WrapKey(int session, CK_MECHANISM mechanism, int wrappingKey, int key, byte[] out, int outOffset);
	private native long C_UnwrapKey(int session, CK_MECHANISM mechanism, int unwrappingKey, byte[] in, int inOffset, int inLen, CK_ATTRIBUTE[] template);
	
	/**
	 * The size call reads attribute types from templateInfo and writes each value size back into
	 * the same slots. The data call then fills the template's values.
	 */
	private native int C_GetAttributeValueSize(int session, int object, int[] templateInfo);
	private native int C_GetAttributeValueData(int session, int object, CK_ATTRIBUTE[] template);
	
	/**
	 * Called with a null out to learn the output length, then with an array of that length to
	 * receive the bytes.
	 */
	private native long DYC_SelfSignX509(int session,
		int key, int hash, char[] subject, byte[] serial, int days, byte[] out);
	
	
	
	/* functions not present in pkcs#11 */
	
	public byte[] DYC_SelfSignX509(int object, int mechanism, char[] subject,
			byte[] serial, int days) throws CKException {
		// The first call passes null for out; its value part is the number of bytes the result
		// needs.
		long rvLong = DYC_SelfSignX509(handle, object, mechanism, subject, serial,
			days, null);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("DYC_SelfSignX509", rv);
		int length = Library.rvValue(rvLong);
		// Example: a value part of 812 gives an 812-byte array. The second call's value part is
		// not read, so the returned array keeps the length taken from the first call.
		byte[] out = new byte[length];
		// The array was sized from the first call; the filling call's result is checked as well.
		rv = Library.rvErr(DYC_SelfSignX509(handle, object, mechanism, subject, serial, days, out));
		if (rv != 0)
			throw new CKException("DYC_SelfSignX509", rv);
		return out;
	}

	public int C_GetAttributeSize(int object, int attribute,
			CK_ULONG_PTR pOutLen) {
		// One-element in/out array: the attribute type goes in, and after a successful call the
		// same element holds that attribute's value size.
		int[] templateInfo = new int[1];
		templateInfo[0] = attribute;
		int rv = C_GetAttributeValueSize(handle, object, templateInfo);
		// On failure the rv is returned and pOutLen keeps its previous value.
		if (rv != 0)
			return rv;
		pOutLen.value = templateInfo[0];
		return 0;
	}
	
	public int C_GetAttributeValue(int object, CK_ATTRIBUTE[] template) {
		// Decides whether the size query can be skipped. It starts true and the loop sets it false
		// at the first attribute its test rejects.
		boolean allKnownSize = true;
		for (CK_ATTRIBUTE attribute : template) {
			if (!CK_ATTRIBUTE.isBool(attribute.type)
					|| !CK_ATTRIBUTE.isInt(attribute.type)) {
				allKnownSize = false;
				break;
			}
		}
		if (!allKnownSize) {
			// Types go in by position, so after the call templateInfo[i] holds the size for
			// template[i].
			int[] templateInfo = new int[template.length];
			for (int i = 0; i < template.length; i++)
				templateInfo[i] = template[i].type;
			int rv = C_GetAttributeValueSize(handle, object, templateInfo);
			if (rv != 0)
				return rv;
			// allocate value buffers for variable-size attributes
			for (int i = 0; i < template.length; i++) {
				CK_ATTRIBUTE attribute = template[i];
				// Boolean and integer attributes keep whatever value they already carry. Every
				// other attribute gets a fresh array of exactly the reported size, replacing any
				// earlier value.
				if (CK_ATTRIBUTE.isBool(attribute.type)
						|| CK_ATTRIBUTE.isInt(attribute.type))
					continue;
				int size = templateInfo[i];
				attribute.value = new byte[size];
			}
		}
		// Reached on both paths. If the size query failed, its error was returned above and this
		// call never runs.
		return C_GetAttributeValueData(handle, object, template);
	}
	
	/**
	 * The methods from here on turn a nonzero rv into a CKException named after the native call;
	 * where the native returns a packed long, they return its value part.
	 */
	public void generateRandom(byte[] out, int outOffset, int outLen)
			throws CKException {
		int rv = C_GenerateRandom(out, outOffset, outLen);
		if (rv != 0)
			throw new CKException("C_GenerateRandom", rv);
	}
	
	public void encryptInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		// The key is identified by its handle, and a successful init sets operationInProgress
		// through initOperation.
		int rv = C_EncryptInit(mechanism, key.handle);
		if (rv != 0)
			throw new CKException("C_EncryptInit", rv);
	}
	
	public void decryptInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		int rv = C_DecryptInit(mechanism, key.handle);
		if (rv != 0)
			throw new CKException("C_DecryptInit", rv);
	}
	
	public void signInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		int rv = C_SignInit(mechanism, key.handle);
		if (rv != 0)
			throw new CKException("C_SignInit", rv);
	}
	
	public void verifyInit(CK_MECHANISM mechanism, CKKey key) throws CKException {
		int rv = C_VerifyInit(mechanism, key.handle);
		if (rv != 0)
			throw new CKException("C_VerifyInit", rv);
	}
	
	public int encryptUpdate(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) throws CKException {
		// The value part is the output length the token reports for this update.
		long rvLong = C_EncryptUpdate(in, inOffset, inLen, out, outOffset);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_EncryptUpdate", rv);
		return Library.rvValue(rvLong);
	}
	
	public int decryptUpdate(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) throws CKException {
		long rvLong = C_DecryptUpdate(in, inOffset, inLen, out, outOffset);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_DecryptUpdate", rv);
		return Library.rvValue(rvLong);
	}
	
	public void signUpdate(byte[] in, int inOffset, int inLen) throws CKException {
		int rv = C_SignUpdate(in, inOffset, inLen);
		if (rv != 0)
			throw new CKException("C_SignUpdate", rv);
	}
	
	public void verifyUpdate(byte[] in, int inOffset, int inLen) throws CKException {
		int rv = C_VerifyUpdate(in, inOffset, inLen);
		if (rv != 0)
			throw new CKException("C_VerifyUpdate", rv);
	}
	
	public int encryptFinal(byte[] out, int outOffset) throws CKException {
		long rvLong = C_EncryptFinal(out, outOffset);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_EncryptFinal", rv);
		return Library.rvValue(rvLong);
	}
	
	public int decryptFinal(byte[] out, int outOffset) throws CKException {
		long rvLong = C_DecryptFinal(out, outOffset);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_DecryptFinal", rv);
		return Library.rvValue(rvLong);
	}
	
	/** An outLen of zero queries the signature length first. */
	public byte[] signFinal(int outLen) throws CKException {
		// Zero means query. C_SignFinal(null) reports the length, and because the buffer is null
		// it keeps the operation open for the second call.
		if (outLen == 0) {
			long rvLong = C_SignFinal(null);
			int rv = Library.rvErr(rvLong);
			if (rv != 0)
				throw new CKException("C_SignFinal", rv);
			outLen = Library.rvValue(rvLong);
		}
		byte[] out = new byte[outLen];
		long rvLong = C_SignFinal(out);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_SignFinal", rv);
		outLen = Library.rvValue(rvLong);
		// Example: outLen 256 with 128 bytes reported gives a 128-byte copy; when the lengths
		// match, the buffer itself is returned.
		if (outLen == out.length)
			return out;
		return Arrays.copyOf(out, outLen);
	}
	
	public boolean verifyFinal(byte[] signature) {
		// Any nonzero rv, not only an invalid signature, yields false; no error is thrown.
		return 0 == C_VerifyFinal(signature);
	}
	
	public int encrypt(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) throws CKException {
		long rvLong = C_Encrypt(in, inOffset, inLen, out, outOffset);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_Encrypt", rv);
		return Library.rvValue(rvLong);
	}
	
	public int decrypt(byte[] in, int inOffset, int inLen,
			byte[] out, int outOffset) throws CKException {
		long rvLong = C_Decrypt(in, inOffset, inLen, out, outOffset);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_Decrypt", rv);
		return Library.rvValue(rvLong);
	}
	
	/** An outLen of zero queries the output length first. */
	public byte[] encrypt(byte[] in, int outLen) throws CKException {
		if (outLen == 0)
			outLen = encrypt(in, 0, in.length, null, 0);
		byte[] out = new byte[outLen];
		// A nonzero outLen from the caller skips the query. If it is too small,
		// CKR_BUFFER_TOO_SMALL is thrown as CKException while the operation stays active.
		outLen = encrypt(in, 0, in.length, out, 0);
		if (outLen == out.length)
			return out;
		return Arrays.copyOf(out, outLen);
	}
	
	/** An outLen of zero queries the output length first. */
	public byte[] decrypt(byte[] in, int outLen) throws CKException {
		if (outLen == 0)
			outLen = decrypt(in, 0, in.length, null, 0);
		byte[] out = new byte[outLen];
		outLen = decrypt(in, 0, in.length, out, 0);
		if (outLen == out.length)
			return out;
		return Arrays.copyOf(out, outLen);
	}
	
	public byte[] sign(byte[] in, int outLen) throws CKException {
		return sign(in, 0, in.length, outLen);
	}
	
	/** An outLen of zero queries the signature length first. */
	public byte[] sign(byte[] in, int inOffset, int inLen, int outLen)
			throws CKException {
		if (outLen == 0) {
			long rvLong = C_Sign(in, inOffset, inLen, null);
			int rv = Library.rvErr(rvLong);
			if (rv != 0)
				throw new CKException("C_Sign", rv);
			outLen = Library.rvValue(rvLong);
		}
		byte[] out = new byte[outLen];
		long rvLong = C_Sign(in, inOffset, inLen, out);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_Sign", rv);
		outLen = Library.rvValue(rvLong);
		if (outLen == out.length)
			return out;
		return Arrays.copyOf(out, outLen);
	}
	
	/** Returns false for an invalid signature, throws on other errors. */
	public boolean verify(byte[] in, byte[] signature) throws CKException {
		// Checks the whole input against the signature in a single C_Verify call; verifyInit has
		// to come first.
		int rv = C_Verify(in, 0, in.length, signature);
		if (rv == 0)
			return true;
		if (rv == CK.CKR_SIGNATURE_INVALID)
			return false;
		throw new CKException("C_Verify", rv);
	}
	
	public static byte[] encrypt(CK_MECHANISM mechanism, CKKey key,
			byte[] in, int outLen) throws CKException {
		// Borrows a session from the key's slot. The finally block hands it back through
		// releaseSession whether init, the operation or its length query throws.
		Session session = key.slot.getSession();
		try {
			session.encryptInit(mechanism, key);
			return session.encrypt(in, outLen);
		} finally {
			key.slot.releaseSession(session);
		}
	}
	
	public static byte[] decrypt(CK_MECHANISM mechanism, CKKey key,
			byte[] in, int outLen) throws CKException {
		// Same borrow, init, operate and release pattern as the static encrypt.
		Session session = key.slot.getSession();
		try {
			session.decryptInit(mechanism, key);
			return session.decrypt(in, outLen);
		} finally {
			key.slot.releaseSession(session);
		}
	}
	
	public static byte[] sign(CK_MECHANISM mechanism, CKKey key,
			byte[] in, int outLen) throws CKException {
		Session session = key.slot.getSession();
		try {
			session.signInit(mechanism, key);
			return session.sign(in, outLen);
		} finally {
			key.slot.releaseSession(session);
		}
	}
	
	public static boolean verify(CK_MECHANISM mechanism, CKKey key,
			byte[] in, byte[] signature) throws CKException {
		// A false result from verify is returned normally; any other failure propagates after the
		// session is released.
		Session session = key.slot.getSession();
		try {
			session.verifyInit(mechanism, key);
			return session.verify(in, signature);
		} finally {
			key.slot.releaseSession(session);
		}
	}
	
	/** An outLen of zero queries the wrapped key length first. */
	public byte[] wrap(CK_MECHANISM mechanism, CKKey key, CKKey wrappedKey,
			int outLen) throws CKException {
		if (outLen == 0) {
			// The key argument goes in the wrapping-key position and wrappedKey in the position of
			// the key to be wrapped. A zero outLen first asks for the wrapped length with a null
			// buffer.
			long rvLong = C_WrapKey(mechanism, key.handle, wrappedKey.handle, null, 0);
			int rv = Library.rvErr(rvLong);
			if (rv != 0)
				throw new CKException("C_WrapKey", rv);
			outLen = Library.rvValue(rvLong);
		}
		byte[] out = new byte[outLen];
		long rvLong = C_WrapKey(mechanism, key.handle, wrappedKey.handle, out, 0);
		int rv = Library.rvErr(rvLong);
		if (rv != 0)
			throw new CKException("C_WrapKey", rv);
		outLen = Library.rvValue(rvLong);
		// Trimmed the same way as in sign: a shorter reported length returns a copy, and an exact
		// match returns the buffer itself.
		if (outLen == out.length)
			return out;
		return Arrays.copyOf(out, outLen);
	}
	
}
