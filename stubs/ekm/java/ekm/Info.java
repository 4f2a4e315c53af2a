/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). Fills the info structures of both surfaces: char arrays that are there are
 * written in place and NUL-padded, missing ones are allocated.
 */
package ekm;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import ekm.Ekm.Fail;
import ekm.Ekm.Partition;
import ekm.Ekm.Sess;

final class Info {
	private Info() {
	}

	static final String MANUFACTURER = "EKM stand-in";

	static void info(Object info) {
		R.version(info, "cryptokiVersion", 2, 40);
		R.chars(info, "manufacturerID", MANUFACTURER);
		R.set(info, "flags", 0);
		R.chars(info, "libraryDescription", "Soft token for tests");
		R.version(info, "libraryVersion", 1, 0);
	}

	/**
	 * PKCS#11's C_GetSlotList fails with CKR_BUFFER_TOO_SMALL when the array is shorter than the
	 * slot count, but this stub fills only the slots that fit and returns the full count with no
	 * error.
	 */
	static int slotList(int[] slots) {
		int n = Ekm.partitions.size();
		if (slots != null)
			for (int i = 0; i < n && i < slots.length; i++)
				slots[i] = i;
		return n;
	}

	static void slot(Partition p, Object info) {
		R.chars(info, "slotDescription", p.name);
		R.chars(info, "manufacturerID", MANUFACTURER);
		R.set(info, "flags", 1); // CKF_TOKEN_PRESENT
		R.version(info, "hardwareVersion", 1, 0);
		R.version(info, "firmwareVersion", 1, 0);
	}

	static void token(Partition p, Object info) {
		R.chars(info, "label", p.name);
		R.chars(info, "manufacturerID", MANUFACTURER);
		R.chars(info, "model", "soft token");
		R.chars(info, "serialNumber", String.valueOf(p.id));
		// CKF_RNG | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED, and CKF_LOGIN_REQUIRED with a PIN
		R.set(info, "flags", 0x1 | 0x8 | 0x400 | (Ekm.pin() != null ? 0x4 : 0));
		int sessions = 0, rw = 0;
		synchronized (Ekm.class) {
			for (Sess s : Ekm.sessions.values())
				if (s.part == p) {
					sessions++;
					rw += (s.flags & 2) >> 1; // CKF_RW_SESSION
				}
		}
		for (String f : new String[] { "ulMaxSessionCount", "ulMaxRwSessionCount" })
			R.set(info, f, 0);
		R.set(info, "ulSessionCount", sessions);
		R.set(info, "ulRwSessionCount", rw);
		R.set(info, "ulMaxPinLen", 64);
		R.set(info, "ulMinPinLen", 1);
		for (String f : new String[] { "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory" })
			R.set(info, f, -1);
		R.version(info, "hardwareVersion", 1, 0);
		R.version(info, "firmwareVersion", 1, 0);
		R.chars(info, "utcTime", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss00")));
	}

	static void session(Sess s, Object info) {
		R.set(info, "slotID", s.part.id);
		// CKS_RO_PUBLIC_SESSION 0, CKS_RO_USER_FUNCTIONS 1, CKS_RW_PUBLIC_SESSION 2, CKS_RW_USER_FUNCTIONS 3
		R.set(info, "state", ((s.flags & 2) != 0 ? 2 : 0) + (s.part.loggedIn ? 1 : 0));
		R.set(info, "flags", s.flags);
		R.set(info, "ulDeviceError", 0);
	}

	/** Slot -1 asks the list that every partition offers, which is the same list here. */
	static int mechanismList(int slotID, int[] list) {
		if (slotID != -1)
			Ekm.partition(slotID);
		int[] all = Ops.MECHANISMS;
		// As with the slot list, C_GetMechanismList would fail with CKR_BUFFER_TOO_SMALL when the
		// array is too short, but this stub copies only what fits and returns the full count.
		if (list != null)
			System.arraycopy(all, 0, list, 0, Math.min(all.length, list.length));
		return all.length;
	}

	static void mechanism(int slotID, int type, Object info) {
		if (slotID != -1)
			Ekm.partition(slotID);
		int flags = flags(type);
		if (flags == 0)
			throw new Fail(Ekm.CKR_MECHANISM_INVALID);
		boolean rsa = type < 0x100;
		boolean ec = type >= 0x1040 && type <= 0x1050 || type == 0x80007E90 || type == 0x80007E60;
		R.set(info, "ulMinKeySize", rsa ? 1024 : ec ? 256 : 16);
		R.set(info, "ulMaxKeySize", rsa ? 8192 : ec ? 521 : 64);
		R.set(info, "flags", flags);
	}

	static final int ENCRYPT = 0x100, DECRYPT = 0x200, DIGEST = 0x400, SIGN = 0x800, VERIFY = 0x2000, GENERATE = 0x8000,
			GENERATE_KEY_PAIR = 0x10000, WRAP = 0x20000, UNWRAP = 0x40000, DERIVE = 0x80000;

	static int flags(int type) {
		boolean listed = false;
		for (int m : Ops.MECHANISMS)
			listed |= m == type;
		if (!listed)
			return 0;
		switch (type) {
		case 0x0: case 0x1040: case 0x80007E52: case 0x80007E82:
			return GENERATE_KEY_PAIR;
		case 0x1080: case 0x131: case 0x350: case 0x80007E42: case 0x80007E02: case 0x80007E12: case 0x80007E22:
			return GENERATE;
		case 0x220: case 0x250: case 0x260: case 0x270:
			return DIGEST;
		case 0x1050: case 0x362: case 0x363: case 0x80007E11: case 0x80007E17: case 0x80007E60:
			return DERIVE;
		case 0x1: case 0x3:
			return ENCRYPT | DECRYPT | SIGN | VERIFY | WRAP | UNWRAP;
		case 0x9: case 0x1081: case 0x1082: case 0x1085: case 0x2109: case 0x210A: case 0x80007E51:
			return ENCRYPT | DECRYPT | WRAP | UNWRAP;
		case 0x1086: case 0x1087: case 0x1088: case 0x2104: case 0x2107: case 0x132: case 0x133: case 0x136: case 0x150:
		case 0x152: case 0x80007E41: case 0x80007E01: case 0x80007E14: case 0x80007E15: case 0x80007E16:
			return ENCRYPT | DECRYPT;
		default:
			return SIGN | VERIFY;
		}
	}
}
