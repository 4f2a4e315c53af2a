/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The session calls that both surfaces make, by session handle, with the
 * mechanism and templates already read from the surface's classes. Each returns the call's value
 * (0 when it has none) or throws the failure; the surfaces pack both their own way.
 */
package ekm;

import java.util.Map;

import ekm.Ekm.Fail;
import ekm.Ekm.Obj;
import ekm.Ekm.Sess;
import ekm.Ops.Mech;

final class Calls {
	private Calls() {
	}

	static long closeSession(int session) {
		Ekm.closeSession(session);
		return 0;
	}

	static long closeAllSessions(int slotID) {
		Ekm.closeAllSessions(slotID);
		return 0;
	}

	static long sessionInfo(int session, Object info) {
		Info.session(Ekm.session(session), info);
		return 0;
	}

	static long login(int session, int userType, char[] pin) {
		Ekm.login(Ekm.session(session), userType, pin);
		return 0;
	}

	static long logout(int session) {
		Ekm.logout(Ekm.session(session));
		return 0;
	}

	static long createObject(int session, Map<Integer, Object> template) {
		return Ekm.add(Ekm.session(session), Ops.complete(template)).handle;
	}

	static long destroyObject(int session, int object) {
		Ekm.destroy(Ekm.session(session), object);
		return 0;
	}

	/**
	 * This stub stores every attribute in the template as given, with no read-only check per
	 * attribute. PKCS#11 is different: changing an attribute such as CKA_CLASS gives
	 * CKR_ATTRIBUTE_READ_ONLY.
	 */
	static long setAttributeValue(int session, int object, Map<Integer, Object> template) {
		Sess s = Ekm.session(session);
		Ekm.checkAccess(s);
		Ekm.object(s, object).a.putAll(template);
		return 0;
	}

	static long findObjectsInit(int session, Map<Integer, Object> template) {
		Sess s = Ekm.session(session);
		if (s.found != null)
			throw new Fail(Ekm.CKR_OPERATION_ACTIVE);
		s.found = Ekm.find(s, template);
		return 0;
	}

	/** Hands out the next handles found, as many as the array holds. */
	static long findObjects(int session, int[] objects) {
		Sess s = Ekm.session(session);
		if (s.found == null)
			throw new Fail(Ekm.CKR_OPERATION_NOT_INITIALIZED);
		int n = 0;
		while (n < objects.length && !s.found.isEmpty())
			objects[n++] = s.found.remove(0);
		return n;
	}

	static long findObjectsFinal(int session) {
		Sess s = Ekm.session(session);
		if (s.found == null)
			throw new Fail(Ekm.CKR_OPERATION_NOT_INITIALIZED);
		s.found = null;
		return 0;
	}

	/** Starts "encrypt" or "decrypt". */
	static long cryptInit(int session, String kind, Mech m, int key) throws Exception {
		Sess s = Ekm.session(session);
		Io.init(s, kind, Ops.crypt(m, Ekm.key(s, key), kind.equals("encrypt")));
		return 0;
	}

	/** Starts "sign" or "verify". */
	static long signInit(int session, String kind, Mech m, int key) throws Exception {
		Sess s = Ekm.session(session);
		Io.init(s, kind, Ops.sign(m, Ekm.key(s, key), kind.equals("sign")));
		return 0;
	}

	static long verify(int session, byte[] in, int off, int len, byte[] signature) throws Exception {
		Io.verify(Ekm.session(session), in, off, len, signature);
		return 0;
	}

	static long generateKey(int session, Mech m, Map<Integer, Object> template) throws Exception {
		return Ops.generateKey(Ekm.session(session), m, template).handle;
	}

	/** @return {public, private} */
	static Obj[] generateKeyPair(int session, Mech m, Map<Integer, Object> pub, Map<Integer, Object> prv) throws Exception {
		return Ops.generateKeyPair(Ekm.session(session), m, pub, prv);
	}

	static long deriveKey(int session, Mech m, int baseKey, Map<Integer, Object> template) throws Exception {
		Sess s = Ekm.session(session);
		return Ops.derive(s, m, Ekm.key(s, baseKey), template).handle;
	}

	static long wrapKey(int session, Mech m, int wrappingKey, int key, byte[] out, int outOff) throws Exception {
		Sess s = Ekm.session(session);
		return Io.out(Ops.wrap(m, Ekm.key(s, wrappingKey), Ekm.key(s, key)), out, outOff);
	}

	static long unwrapKey(int session, Mech m, int unwrappingKey, byte[] in, int off, int len, Map<Integer, Object> template)
			throws Exception {
		Sess s = Ekm.session(session);
		return Ops.unwrap(s, m, Ekm.key(s, unwrappingKey), Io.slice(in, off, len), template).handle;
	}

	static long generateRandom(int session, byte[] out, int off, int len) {
		Ekm.session(session);
		System.arraycopy(Ekm.random(len), 0, out, off, len);
		return 0;
	}
}
