/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The server part: partitions (slots), sessions, login, objects and their
 * attributes, find, and the active operations of each session. Tokens live in memory for the life
 * of the process.
 *
 * Settings (system properties):
 *   ekm.stub.partitions  comma-separated partition names, slot ids 0, 1, ... in that order
 *                        (default: one partition named "default")
 *   ekm.stub.pin         the user PIN; unset: no login required and C_Login succeeds; set: the
 *                        token flags carry CKF_LOGIN_REQUIRED and a wrong PIN is CKR_PIN_INCORRECT
 */
package ekm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Ekm {
	static final int CKA_CLASS = 0, CKA_TOKEN = 1, CKA_PRIVATE = 2, CKA_LABEL = 3, CKA_VALUE = 0x11,
			CKA_CERTIFICATE_TYPE = 0x80, CKA_CERTIFICATE_CATEGORY = 0x87, CKA_KEY_TYPE = 0x100,
			CKA_SUBJECT = 0x101, CKA_ID = 0x102, CKA_SENSITIVE = 0x103, CKA_MODULUS = 0x120,
			CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122, CKA_VALUE_LEN = 0x161,
			CKA_EC_PARAMS = 0x180, CKA_EC_POINT = 0x181, CKA_UID = 0x80007201, CKA_REPLACED_UID = 0x80007205,
			CKA_LIMA_PUB = 0x80007207, CKA_EDDSA_PUB = 0x80007208, CKA_PRIVATE_KEY_UID = 0x8000720D;
	static final int CKO_DATA = 0, CKO_CERTIFICATE = 1, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4;
	static final int CKR_SLOT_ID_INVALID = 3, CKR_GENERAL_ERROR = 5, CKR_ARGUMENTS_BAD = 7,
			CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_ATTRIBUTE_VALUE_INVALID = 0x13, CKR_DATA_INVALID = 0x20,
			CKR_DATA_LEN_RANGE = 0x21, CKR_ENCRYPTED_DATA_INVALID = 0x40, CKR_KEY_HANDLE_INVALID = 0x60,
			CKR_KEY_SIZE_RANGE = 0x62, CKR_KEY_TYPE_INCONSISTENT = 0x63, CKR_MECHANISM_INVALID = 0x70,
			CKR_MECHANISM_PARAM_INVALID = 0x71, CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_OPERATION_ACTIVE = 0x90,
			CKR_OPERATION_NOT_INITIALIZED = 0x91, CKR_PIN_INCORRECT = 0xA0, CKR_SESSION_HANDLE_INVALID = 0xB3,
			CKR_SIGNATURE_INVALID = 0xC0, CKR_TEMPLATE_INCOMPLETE = 0xD0, CKR_USER_NOT_LOGGED_IN = 0x101,
			CKR_WRAPPED_KEY_INVALID = 0x110, CKR_BUFFER_TOO_SMALL = 0x150, CKR_DOMAIN_PARAMS_INVALID = 0x130,
			CKR_SIGNATURE_LEN_RANGE = 0xC1, CKR_KEY_NOT_WRAPPABLE = 0x69, CKR_ATTRIBUTE_SENSITIVE = 0x11;

	/** A PKCS#11 failure: the status that the surface hands back. */
	static final class Fail extends RuntimeException {
		final int rv;

		Fail(int rv) {
			super("CKR 0x" + Integer.toHexString(rv), null, false, false);
			this.rv = rv;
		}
	}

	/** Attribute values: Boolean for the boolean types, Long for the integer types, byte[] else. */
	static final class Obj {
		final int handle;
		final Partition part;
		final Map<Integer, Object> a = new LinkedHashMap<>();

		Obj(Partition part, int handle) {
			this.part = part;
			this.handle = handle;
		}

		byte[] bytes(int type) {
			Object v = a.get(type);
			return v instanceof byte[] ? (byte[]) v : null;
		}

		long num(int type, long dflt) {
			Object v = a.get(type);
			return v instanceof Long ? (Long) v : dflt;
		}

		int cls() {
			return (int) num(CKA_CLASS, -1);
		}

		int keyType() {
			return (int) num(CKA_KEY_TYPE, -1);
		}
	}

	static final class Partition {
		final int id;
		final String name;
		final Map<Integer, Obj> objects = new LinkedHashMap<>();
		boolean loggedIn;

		Partition(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Sess {
		final int handle, flags;
		final Partition part;
		final Map<String, Ops.Op> ops = new HashMap<>();
		List<Integer> found;

		Sess(Partition part, int handle, int flags) {
			this.part = part;
			this.handle = handle;
			this.flags = flags;
		}
	}

	static final List<Partition> partitions = new ArrayList<>();
	static final Map<Integer, Sess> sessions = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static int nextHandle = 1;
	static long nextUid = 0x1000;

	static {
		String names = System.getProperty("ekm.stub.partitions", "default");
		for (String n : names.split(","))
			if (!n.trim().isEmpty())
				partitions.add(new Partition(partitions.size(), n.trim()));
	}

	static String pin() {
		String p = System.getProperty("ekm.stub.pin");
		return p == null || p.isEmpty() ? null : p;
	}

	static Partition partition(int slotID) {
		if (slotID < 0 || slotID >= partitions.size())
			throw new Fail(CKR_SLOT_ID_INVALID);
		return partitions.get(slotID);
	}

	/**
	 * The flags go unchecked; PKCS#11 fails an open call that lacks CKF_SERIAL_SESSION.
	 */
	static synchronized int openSession(int slotID, int flags) {
		Sess s = new Sess(partition(slotID), nextHandle++, flags);
		sessions.put(s.handle, s);
		return s.handle;
	}

	static synchronized Sess session(int handle) {
		Sess s = sessions.get(handle);
		if (s == null)
			throw new Fail(CKR_SESSION_HANDLE_INVALID);
		return s;
	}

	/**
	 * Session objects and the login outlive the session here; PKCS#11 destroys a session's objects
	 * with it and logs out when a token's last session closes.
	 */
	static synchronized void closeSession(int handle) {
		if (sessions.remove(handle) == null)
			throw new Fail(CKR_SESSION_HANDLE_INVALID);
	}

	static synchronized void closeAllSessions(int slotID) {
		Partition p = partition(slotID);
		sessions.values().removeIf(s -> s.part == p);
	}

	static void login(Sess s, int userType, char[] pin) {
		String want = pin(), given = pin == null ? null : new String(pin);
		if (userType == 0 && given != null) { // SO: the PIN, or the form {"username":"so","password":"<PIN>"}
			String[] t = given.split("[\\t\\n\\r\\f\" :,{}]+");
			given = t.length == 0 ? "" : t[t.length - 1];
		}
		if (want != null && (given == null || !want.equals(given)))
			throw new Fail(CKR_PIN_INCORRECT);
		// A repeated login also succeeds here; PKCS#11 returns CKR_USER_ALREADY_LOGGED_IN.
		s.part.loggedIn = true;
	}

	static void logout(Sess s) {
		// With no PIN set, a logout succeeds without a login; PKCS#11 returns
		// CKR_USER_NOT_LOGGED_IN.
		if (!s.part.loggedIn && pin() != null)
			throw new Fail(CKR_USER_NOT_LOGGED_IN);
		s.part.loggedIn = false;
	}

	static void checkAccess(Sess s) {
		if (pin() != null && !s.part.loggedIn)
			throw new Fail(CKR_USER_NOT_LOGGED_IN);
	}

	static synchronized Obj object(Sess s, int handle) {
		Obj o = s.part.objects.get(handle);
		if (o == null)
			throw new Fail(CKR_OBJECT_HANDLE_INVALID);
		return o;
	}

	static Obj key(Sess s, int handle) {
		try {
			return object(s, handle);
		} catch (Fail f) {
			throw new Fail(CKR_KEY_HANDLE_INVALID);
		}
	}

	/**
	 * Stores a new object: gives it a handle and a UID, fills the defaults that the callers read
	 * and, for a rekey (replaced UID set), takes over the old key's type, length, flags and ID.
	 */
	static synchronized Obj add(Sess s, Map<Integer, Object> attrs) {
		checkAccess(s);
		Obj o = new Obj(s.part, nextHandle++);
		Long replaced = (Long) attrs.get(CKA_REPLACED_UID);
		Obj old = replaced == null || replaced == 0 ? null : byUid(s.part, replaced);
		if (old != null)
			for (Map.Entry<Integer, Object> e : old.a.entrySet())
				if (e.getValue() instanceof Boolean || e.getKey() == CKA_KEY_TYPE || e.getKey() == CKA_VALUE_LEN
						|| e.getKey() == CKA_ID || e.getKey() == CKA_CLASS)
					o.a.put(e.getKey(), e.getValue());
		o.a.putAll(attrs);
		// CKA_TOKEN defaults to true here; PKCS#11 defaults it to false.
		o.a.putIfAbsent(CKA_TOKEN, Boolean.TRUE);
		int cls = o.cls();
		o.a.putIfAbsent(CKA_PRIVATE, cls == CKO_PRIVATE_KEY || cls == CKO_SECRET_KEY);
		o.a.putIfAbsent(CKA_ID, new byte[0]);
		if (cls == CKO_PUBLIC_KEY || cls == CKO_PRIVATE_KEY || cls == CKO_SECRET_KEY) {
			// usage flags a template leaves out are allowed
			for (int usage = 0x104; usage <= 0x10C; usage++)
				o.a.putIfAbsent(usage, Boolean.TRUE);
			o.a.putIfAbsent(CKA_SENSITIVE, cls != CKO_PUBLIC_KEY);
			o.a.putIfAbsent(0x162, Boolean.TRUE); // CKA_EXTRACTABLE
			o.a.putIfAbsent(0x86, Boolean.FALSE); // CKA_TRUSTED
		}
		if (cls == CKO_CERTIFICATE) {
			o.a.putIfAbsent(CKA_CERTIFICATE_CATEGORY, 0L);
			o.a.putIfAbsent(CKA_PRIVATE_KEY_UID, Certs.privateKeyUid(s.part, o.bytes(CKA_VALUE)));
		}
		o.a.put(CKA_UID, cls == CKO_PUBLIC_KEY && o.keyType() == Ops.CKK_RSA && o.bytes(CKA_MODULUS) != null
				? rsaPublicUid(o.bytes(CKA_MODULUS)) : nextUid++);
		o.a.putIfAbsent(CKA_REPLACED_UID, 0L);
		s.part.objects.put(o.handle, o);
		return o;
	}

	/** An RSA public key's UID: SHA-256 of its modulus, first 8 bytes, masked (RSACipher finds it so). */
	static long rsaPublicUid(byte[] modulus) {
		try {
			byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(Ops.unsigned(new java.math.BigInteger(1, modulus)));
			return java.nio.ByteBuffer.wrap(h).getLong() ^ 0x0F0F0F0F0F0F0F0FL;
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new Fail(CKR_GENERAL_ERROR);
		}
	}

	static synchronized Obj byUid(Partition p, Object uid) {
		for (Obj o : p.objects.values())
			if (uid.equals(o.a.get(CKA_UID)))
				return o;
		return null;
	}

	static synchronized void destroy(Sess s, int handle) {
		checkAccess(s);
		if (s.part.objects.remove(handle) == null)
			throw new Fail(CKR_OBJECT_HANDLE_INVALID);
	}

	/** Objects whose attributes equal every attribute of the template, newest first. */
	static synchronized List<Integer> find(Sess s, Map<Integer, Object> template) {
		// Private objects match before login too; PKCS#11 hides them from a session that is not
		// logged in.
		List<Integer> out = new ArrayList<>();
		for (Obj o : s.part.objects.values()) {
			boolean match = true;
			for (Map.Entry<Integer, Object> e : template.entrySet()) {
				Object v = o.a.get(e.getKey());
				if (e.getKey() == CKA_PRIVATE && v == null)
					v = Boolean.FALSE;
				if (!same(v, e.getValue()))
					match = false;
			}
			if (match)
				out.add(0, o.handle);
		}
		return out;
	}

	static boolean same(Object a, Object b) {
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[]) a, (byte[]) b);
		if (a == null)
			return b == null || (b instanceof byte[] && ((byte[]) b).length == 0);
		return a.equals(b);
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}
}
