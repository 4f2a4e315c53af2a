/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The natives of com.evderex.pkcs11.Session: each static method takes the
 * Session object, then the native's own parameters. Natives returning long give
 * (value << 32) | (status & 0xffffffff), the others the status.
 */
package ekm;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import ekm.Ekm.Fail;
import ekm.Ekm.Obj;
import ekm.Ekm.Sess;
import ekm.Ops.Mech;

final class Pkcs11Session {
	private Pkcs11Session() {
	}

	static long pack(Io.Call c) {
		return Pkcs11Library.pack(c);
	}

	static int status(Io.Call c) {
		return Pkcs11Library.status(c);
	}

	// ---------------------------------------------------------------------------------------
	// Attributes: the layer keeps bool and int types in intValue, the others in value

	/** The layer's two lists, read once. */
	private static final class Lists {
		static final int[] BOOL = (int[]) R.getStatic("com.evderex.pkcs11.CK_ATTRIBUTE", "boolAttrList"),
				INT = (int[]) R.getStatic("com.evderex.pkcs11.CK_ATTRIBUTE", "intAttrList");
	}

	static boolean listed(int[] list, int type) {
		for (int t : list)
			if (t == type)
				return true;
		return false;
	}

	static boolean isBool(int type) {
		return listed(Lists.BOOL, type);
	}

	static boolean isInt(int type) {
		return listed(Lists.INT, type);
	}

	static Map<Integer, Object> template(Object[] t) {
		Map<Integer, Object> a = new HashMap<>();
		if (t == null)
			return a;
		for (Object o : t) {
			int type = R.num(o, "type");
			if (isBool(type))
				a.put(type, R.num(o, "intValue") != 0);
			else if (isInt(type))
				a.put(type, (long) R.num(o, "intValue"));
			else {
				byte[] v = (byte[]) R.get(o, "value");
				if (v == null)
					v = new byte[0];
				if (CryptokiNative.isBool(type))
					a.put(type, new BigInteger(1, v).signum() != 0);
				else if (CryptokiNative.isNum(type) || isLong(type))
					a.put(type, new BigInteger(1, v).longValue());
				else
					a.put(type, v);
			}
		}
		return a;
	}

	static boolean isLong(int type) {
		return type == Ekm.CKA_UID || type == Ekm.CKA_REPLACED_UID || type == Ops.CKA_BIP_PARENT_UID || type == Ekm.CKA_PRIVATE_KEY_UID;
	}

	static byte[] bytes(int type, Object v) {
		if (v instanceof byte[])
			return (byte[]) v;
		long n = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Long) v;
		byte[] b = new byte[isLong(type) ? 8 : 4];
		for (int i = b.length - 1; i >= 0; i--, n >>= 8)
			b[i] = (byte) n;
		return b;
	}

	static Object value(Obj o, int type) {
		Object v = o.a.get(type);
		if (v == null)
			throw new Fail(Ekm.CKR_ATTRIBUTE_TYPE_INVALID);
		return v;
	}

	static Mech mech(Object m) {
		if (m == null)
			throw new Fail(Ekm.CKR_ARGUMENTS_BAD);
		int type = R.num(m, "mechanism");
		String name = m.getClass().getSimpleName();
		if (name.equals("CK_MECHANISM"))
			return new Mech(type, R.get(m, "buffer"));
		// Some parameter classes' no-argument constructors leave the mechanism at 0.
		if (type == 0 && name.equals("CK_RSA_PKCS_OAEP_PARAMS"))
			type = 0x9;
		else if (type == 0 && name.equals("CK_RSA_PKCS_PSS_PARAMS"))
			type = 0xD;
		return new Mech(type, m);
	}

	// ---------------------------------------------------------------------------------------
	// Sessions and objects

	static int C_CloseSession(Object self, int session) {
		return status(() -> Calls.closeSession(session));
	}

	static int C_Login(Object self, int session, int userType, char[] password) {
		return status(() -> Calls.login(session, userType, password));
	}

	static int C_Logout(Object self, int session) {
		return status(() -> Calls.logout(session));
	}

	static int C_GetSessionInfo(Object self, int session, Object info) {
		return status(() -> Calls.sessionInfo(session, info));
	}

	static long C_CreateObject(Object self, int session, Object[] template) {
		return pack(() -> Calls.createObject(session, template(template)));
	}

	static int C_DestroyObject(Object self, int session, int object) {
		return status(() -> Calls.destroyObject(session, object));
	}

	static int C_GenerateRandom(Object self, int session, byte[] out, int off, int len) {
		return status(() -> Calls.generateRandom(session, out, off, len));
	}

	static long C_GenerateKey(Object self, int session, Object mechanism, Object[] template) {
		return pack(() -> Calls.generateKey(session, mech(mechanism), template(template)));
	}

	static long C_GenerateKeyPair(Object self, int session, Object mechanism, Object[] pub, Object[] prv, Object pubKey) {
		return pack(() -> {
			Obj[] pair = Calls.generateKeyPair(session, mech(mechanism), template(pub), template(prv));
			if (pubKey != null)
				R.set(pubKey, "value", pair[0].handle);
			return pair[1].handle;
		});
	}

	static int C_SetAttributeValue(Object self, int session, int object, Object[] template) {
		return status(() -> Calls.setAttributeValue(session, object, template(template)));
	}

	static int C_FindObjectsInit(Object self, int session, Object[] template) {
		return status(() -> Calls.findObjectsInit(session, template(template)));
	}

	static long C_FindObjects(Object self, int session, int[] objects) {
		return pack(() -> Calls.findObjects(session, objects));
	}

	static int C_FindObjectsFinal(Object self, int session) {
		return status(() -> Calls.findObjectsFinal(session));
	}

	static int C_GetAttributeValueSize(Object self, int session, int object, int[] info) {
		return status(() -> {
			Obj o = Ekm.object(Ekm.session(session), object);
			for (int i = 0; i < info.length; i++)
				info[i] = bytes(info[i], value(o, info[i])).length;
			return 0;
		});
	}

	static int C_GetAttributeValueData(Object self, int session, int object, Object[] template) {
		return status(() -> {
			Obj o = Ekm.object(Ekm.session(session), object);
			for (Object a : template) {
				int type = R.num(a, "type");
				Object v = value(o, type);
				if (isBool(type))
					R.set(a, "intValue", Boolean.TRUE.equals(v) ? 1 : 0);
				else if (isInt(type))
					R.set(a, "intValue", v instanceof Long ? (int) (long) (Long) v : new BigInteger(1, (byte[]) v).intValue());
				else
					R.set(a, "value", bytes(type, v).clone());
			}
			return 0;
		});
	}

	// ---------------------------------------------------------------------------------------
	// Operations

	static int C_EncryptInit(Object self, int session, Object mechanism, int key) {
		return status(() -> Calls.cryptInit(session, "encrypt", mech(mechanism), key));
	}

	static long C_Encrypt(Object self, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "encrypt", in, inOff, inLen, out, outOff));
	}

	static long C_EncryptUpdate(Object self, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.cryptUpdate(Ekm.session(session), "encrypt", in, inOff, inLen, out, outOff));
	}

	static long C_EncryptFinal(Object self, int session, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "encrypt", null, 0, 0, out, outOff));
	}

	static int C_DecryptInit(Object self, int session, Object mechanism, int key) {
		return status(() -> Calls.cryptInit(session, "decrypt", mech(mechanism), key));
	}

	static long C_Decrypt(Object self, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "decrypt", in, inOff, inLen, out, outOff));
	}

	static long C_DecryptUpdate(Object self, int session, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		return pack(() -> Io.cryptUpdate(Ekm.session(session), "decrypt", in, inOff, inLen, out, outOff));
	}

	static long C_DecryptFinal(Object self, int session, byte[] out, int outOff) {
		return pack(() -> Io.finish(Ekm.session(session), "decrypt", null, 0, 0, out, outOff));
	}

	static int C_SignInit(Object self, int session, Object mechanism, int key) {
		return status(() -> Calls.signInit(session, "sign", mech(mechanism), key));
	}

	static long C_Sign(Object self, int session, byte[] in, int inOff, int inLen, byte[] signature) {
		return pack(() -> Io.finish(Ekm.session(session), "sign", in, inOff, inLen, signature, 0));
	}

	static int C_SignUpdate(Object self, int session, byte[] in, int inOff, int inLen) {
		return status(() -> Io.update(Ekm.session(session), "sign", in, inOff, inLen, true));
	}

	static long C_SignFinal(Object self, int session, byte[] signature) {
		return pack(() -> Io.finish(Ekm.session(session), "sign", null, 0, 0, signature, 0));
	}

	static int C_VerifyInit(Object self, int session, Object mechanism, int key) {
		return status(() -> Calls.signInit(session, "verify", mech(mechanism), key));
	}

	static int C_Verify(Object self, int session, byte[] in, int inOff, int inLen, byte[] signature) {
		return status(() -> Calls.verify(session, in, inOff, inLen, signature));
	}

	static int C_VerifyUpdate(Object self, int session, byte[] in, int inOff, int inLen) {
		return status(() -> Io.update(Ekm.session(session), "verify", in, inOff, inLen, true));
	}

	static int C_VerifyFinal(Object self, int session, byte[] signature) {
		return status(() -> Calls.verify(session, null, 0, 0, signature));
	}

	static long C_DeriveKey(Object self, int session, Object mechanism, int key, Object[] template) {
		return pack(() -> Calls.deriveKey(session, mech(mechanism), key, template(template)));
	}

	static long C_WrapKey(Object self, int session, Object mechanism, int wrappingKey, int key, byte[] out, int outOff) {
		return pack(() -> Calls.wrapKey(session, mech(mechanism), wrappingKey, key, out, outOff));
	}

	static long C_UnwrapKey(Object self, int session, Object mechanism, int unwrappingKey, byte[] in, int inOff, int inLen,
			Object[] template) {
		return pack(() -> Calls.unwrapKey(session, mech(mechanism), unwrappingKey, in, inOff, inLen, template(template)));
	}

	/** The filling call gives the DER of the length query before it: the same arguments get the same certificate. */
	private static final Map<String, byte[]> selfSigned = new HashMap<>();

	static long DYC_SelfSignX509(Object self, int session, int key, int hash, char[] subject, byte[] serial, int days, byte[] out) {
		return pack(() -> {
			Sess s = Ekm.session(session);
			Obj k = Ekm.key(s, key);
			String id = session + "/" + key + "/" + hash + "/" + new String(subject) + "/" + new BigInteger(1, serial == null ? new byte[0] : serial) + "/" + days;
			byte[] der;
			synchronized (selfSigned) {
				der = out == null ? null : selfSigned.remove(id);
				if (der == null)
					der = Certs.selfSign(s, k, hash, new String(subject), serial, days);
				if (out == null)
					selfSigned.put(id, der);
			}
			return Io.out(der, out, 0);
		});
	}
}
