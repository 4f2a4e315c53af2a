/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The natives of com.evderex.cryptoki.Native, one static method each with the
 * same name and parameters, reached through stubs/ekm/ekmpkcs11_jni.c. Every one returns
 * (status << 32) | (value & 0xffffffff). Session calls get the session handle as the int after
 * the CK_SESSION_HANDLE.
 */
package ekm;

import java.util.HashMap;
import java.util.Map;

import ekm.Ekm.Fail;
import ekm.Ekm.Obj;
import ekm.Ekm.Sess;
import ekm.Ops.Mech;

final class CryptokiNative {
	private CryptokiNative() {
	}

	private static final ThreadLocal<Integer> extReturn = ThreadLocal.withInitial(() -> 0);

	static long pack(long[] r) {
		return (r[0] << 32) | (r[1] & 0xffffffffL);
	}

	static long pack(Io.Call c) {
		return pack(Io.call(c));
	}

	// ---------------------------------------------------------------------------------------
	// Attributes: the mode of each type, as CK_ATTRIBUTE.getAttrMode gives it

	static boolean isBool(int t) {
		// Bounded ranges such as 0x103 to 0x10C are inclusive at both ends.
		return t == 1 || t == 2 || t == 0x86 || (t >= 0x103 && t <= 0x10C) || (t >= 0x162 && t <= 0x165) || t == 0x170
				|| t == 0x200 || t == 0x202 || t == 0x210;
	}

	static boolean isNum(int t) {
		return t == 0 || t == 0x80 || t == 0x87 || t == 0x100 || t == 0x121 || t == 0x160 || t == 0x161 || t == 0x166
				|| (t >= 0x80007210 && t <= 0x80007212) || t == 0x80007201 || t == 0x80007205 || t == 0x80007214;
	}

	/**
	 * In this stub an attribute whose type is neither boolean nor numeric and whose buffer is null
	 * is stored as an empty array.
	 */
	static Map<Integer, Object> template(Object[] t) {
		Map<Integer, Object> a = new HashMap<>();
		if (t == null)
			return a;
		for (Object o : t) {
			int type = R.num(o, "type");
			long lv = (Long) R.get(o, "longValue");
			if (isBool(type))
				a.put(type, lv != 0);
			else if (isNum(type))
				a.put(type, lv);
			else {
				byte[] b = (byte[]) R.get(o, "bufValue");
				a.put(type, b == null ? new byte[0] : b);
			}
		}
		return a;
	}

	static Mech mech(Object m) {
		if (m == null)
			throw new Fail(Ekm.CKR_ARGUMENTS_BAD);
		return new Mech(R.num(m, "mechanism"), R.get(m, "pParameter"));
	}

	// ---------------------------------------------------------------------------------------
	// General, slots and tokens

	static long C_GetExtReturnValue() {
		return extReturn.get() & 0xffffffffL;
	}

	/**
	 * Always succeeds here without doing anything. In PKCS#11, a second C_Initialize without
	 * C_Finalize returns CKR_CRYPTOKI_ALREADY_INITIALIZED.
	 */
	static long C_Initialize() {
		return 0;
	}

	static long C_Finalize() {
		return 0;
	}

	static long C_GetInfo(Object info) {
		return pack(() -> {
			Info.info(info);
			return 0;
		});
	}

	/**
	 * tokenPresent is ignored in this stub. In PKCS#11, true limits the list to slots that have a
	 * token present.
	 */
	static long C_GetSlotList(boolean tokenPresent, int[] slots) {
		return pack(() -> Info.slotList(slots));
	}

	static long C_GetSlotInfo(int slotID, Object info) {
		return pack(() -> {
			Info.slot(Ekm.partition(slotID), info);
			return 0;
		});
	}

	static long C_GetTokenInfo(int slotID, Object info) {
		return pack(() -> {
			Info.token(Ekm.partition(slotID), info);
			return 0;
		});
	}

	static long C_GetMechanismList(int slotID, int[] list) {
		return pack(() -> Info.mechanismList(slotID, list));
	}

	static long C_GetMechanismInfo(int slotID, int type, Object info) {
		return pack(() -> {
			Info.mechanism(slotID, type, info);
			return 0;
		});
	}

	// ---------------------------------------------------------------------------------------
	// Sessions and login

	static long C_OpenSession(int slotID, int flags) {
		return pack(() -> Ekm.openSession(slotID, flags));
	}

	static long C_CloseSession(Object h, int session) {
		return pack(() -> Calls.closeSession(session));
	}

	static long C_CloseAllSessions(int slotID) {
		return pack(() -> Calls.closeAllSessions(slotID));
	}

	static long C_GetSessionInfo(Object h, int session, Object info) {
		return pack(() -> Calls.sessionInfo(session, info));
	}

	static long C_Login(Object h, int userType, int session, char[] pin) {
		return pack(() -> Calls.login(session, userType, pin));
	}

	static long C_Logout(Object h, int session) {
		return pack(() -> Calls.logout(session));
	}

	// ---------------------------------------------------------------------------------------
	// Objects

	static long C_CreateObject(Object h, int session, Object[] template) {
		return pack(() -> Calls.createObject(session, template(template)));
	}

	static long C_DestroyObject(Object h, int session, int object) {
		return pack(() -> Calls.destroyObject(session, object));
	}

	/** Two passes when a value has no fixed size: first the sizes, then the copies. */
	static long C_GetAttributeValue(Object h, int session, int object, Object[] template) {
		return pack(() -> {
			Obj o = Ekm.object(Ekm.session(session), object);
			for (Object a : template) {
				int type = R.num(a, "type");
				Object v = o.a.get(type);
				// Stops at the first missing attribute. In PKCS#11 the call goes on through the
				// rest of the template, marking each unavailable attribute's length as
				// unavailable, before returning CKR_ATTRIBUTE_TYPE_INVALID.
				if (v == null)
					throw new Fail(Ekm.CKR_ATTRIBUTE_TYPE_INVALID);
				if (isBool(type))
					R.set(a, "longValue", Boolean.TRUE.equals(v) ? 1L : 0L);
				else if (isNum(type))
					R.set(a, "longValue", v);
				else {
					byte[] b = Pkcs11Session.bytes(type, v), buf = (byte[]) R.get(a, "bufValue");
					R.set(a, "size", b.length);
					if (buf != null) {
						if (buf.length < b.length)
							throw new Io.TooSmall(b.length);
						System.arraycopy(b, 0, buf, 0, b.length);
					}
				}
			}
			return 0;
		});
	}

	static long C_SetAttributeValue(Object h, int session, int object, Object[] template) {
		return pack(() -> Calls.setAttributeValue(session, object, template(template)));
	}

	static long C_FindObjectsInit(Object h, int session, Object[] template) {
		return pack(() -> Calls.findObjectsInit(session, template(template)));
	}

	static long C_FindObjects(Object h, int session, int[] objects) {
		return pack(() -> Calls.findObjects(session, objects));
	}

	static long C_FindObjectsFinal(Object h, int session) {
		return pack(() -> Calls.findObjectsFinal(session));
	}

	// ---------------------------------------------------------------------------------------
	// Encrypt and decrypt

	static long C_EncryptInit(Object h, int session, Object mechanism, int key) {
		return pack(() -> Calls.cryptInit(session, "encrypt", mech(mechanism), key));
	}

	static long C_Encrypt(Object h, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "encrypt", in, inOff, inLen, out, outOff));
	}

	static long C_EncryptUpdate(Object h, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.cryptUpdate(Ekm.session(session), "encrypt", in, inOff, inLen, out, outOff));
	}

	static long C_EncryptFinal(Object h, int session, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "encrypt", null, 0, 0, out, outOff));
	}

	static long C_DecryptInit(Object h, int session, Object mechanism, int key) {
		return pack(() -> Calls.cryptInit(session, "decrypt", mech(mechanism), key));
	}

	static long C_Decrypt(Object h, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "decrypt", in, inOff, inLen, out, outOff));
	}

	static long C_DecryptUpdate(Object h, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.cryptUpdate(Ekm.session(session), "decrypt", in, inOff, inLen, out, outOff));
	}

	static long C_DecryptFinal(Object h, int session, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "decrypt", null, 0, 0, out, outOff));
	}

	// ---------------------------------------------------------------------------------------
	// Digest

	static long C_DigestInit(Object h, int session, Object mechanism) {
		return pack(() -> {
			Io.init(Ekm.session(session), "digest", Ops.digest(mech(mechanism)));
			return 0;
		});
	}

	static long C_Digest(Object h, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "digest", in, inOff, inLen, out, outOff));
	}

	static long C_DigestUpdate(Object h, int session, byte[] in, int inOff, int inLen) {
		return pack(() -> Io.update(Ekm.session(session), "digest", in, inOff, inLen, true));
	}

	static long C_DigestKey(Object h, int key, int session) {
		return pack(() -> {
			Sess s = Ekm.session(session);
			byte[] v = Ops.value(Ekm.key(s, key));
			return Io.update(s, "digest", v, 0, v.length, true);
		});
	}

	static long C_DigestFinal(Object h, int session, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "digest", null, 0, 0, out, outOff));
	}

	// ---------------------------------------------------------------------------------------
	// Sign and verify

	static long C_SignInit(Object h, int session, Object mechanism, int key) {
		return pack(() -> Calls.signInit(session, "sign", mech(mechanism), key));
	}

	static long C_Sign(Object h, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "sign", in, inOff, inLen, out, outOff));
	}

	static long C_SignUpdate(Object h, int session, byte[] in, int inOff, int inLen) {
		return pack(() -> Io.update(Ekm.session(session), "sign", in, inOff, inLen, true));
	}

	static long C_SignFinal(Object h, int session, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "sign", null, 0, 0, out, outOff));
	}

	static long C_VerifyInit(Object h, int session, Object mechanism, int key) {
		return pack(() -> Calls.signInit(session, "verify", mech(mechanism), key));
	}

	static long C_Verify(Object h, int session, byte[] in, int inOff, int inLen, byte[] sig, int sigOff, int sigLen) {
		return pack(() -> Calls.verify(session, in, inOff, inLen, Io.slice(sig, sigOff, sigLen)));
	}

	static long C_VerifyUpdate(Object h, int session, byte[] in, int inOff, int inLen) {
		return pack(() -> Io.update(Ekm.session(session), "verify", in, inOff, inLen, true));
	}

	static long C_VerifyFinal(Object h, int session, byte[] sig, int sigOff, int sigLen) {
		return pack(() -> Calls.verify(session, null, 0, 0, Io.slice(sig, sigOff, sigLen)));
	}

	// ---------------------------------------------------------------------------------------
	// Keys

	static long C_WrapKey(Object h, int session, Object mechanism, int wrappingKey, int key, byte[] out, int outOff) {
		return pack(() -> Calls.wrapKey(session, mech(mechanism), wrappingKey, key, out, outOff));
	}

	static long C_UnwrapKey(Object h, int session, Object mechanism, int unwrappingKey, byte[] in, int inOff, int inLen,
			Object[] template) {
		return pack(() -> Calls.unwrapKey(session, mech(mechanism), unwrappingKey, in, inOff, inLen, template(template)));
	}

	static long C_GenerateKey(Object h, int session, Object mechanism, Object[] template) {
		return pack(() -> Calls.generateKey(session, mech(mechanism), template(template)));
	}

	static long C_GenerateKeyPair(Object h, int session, Object mechanism, Object[] pub, Object[] prv) {
		return pack(() -> {
			Obj[] pair = Calls.generateKeyPair(session, mech(mechanism), template(pub), template(prv));
			extReturn.set(pair[0].handle);
			return pair[1].handle;
		});
	}

	static long C_DeriveKey(Object h, int session, Object mechanism, int baseKey, Object[] template) {
		return pack(() -> Calls.deriveKey(session, mech(mechanism), baseKey, template(template)));
	}

	static long C_SeedRandom(Object h, int session, byte[] seed, int off, int len) {
		return pack(() -> {
			Ekm.session(session);
			Ekm.random.setSeed(Io.slice(seed, off, len));
			return 0;
		});
	}

	static long C_GenerateRandom(Object h, int session, byte[] out, int off, int len) {
		return pack(() -> Calls.generateRandom(session, out, off, len));
	}
}
