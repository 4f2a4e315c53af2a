/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The natives of com.evderex.pkcs11.Library, one static method each with the
 * same name and parameters. Natives returning long give (value << 32) | (status & 0xffffffff),
 * the others the status.
 */
package ekm;

final class Pkcs11Library {
	private Pkcs11Library() {
	}

	static long pack(long[] r) {
		return (r[1] << 32) | (r[0] & 0xffffffffL);
	}

	static long pack(Io.Call c) {
		return pack(Io.call(c));
	}

	static int status(Io.Call c) {
		return (int) Io.call(c)[0];
	}

	/**
	 * Always 0, even on a second call; PKCS#11 gives CKR_CRYPTOKI_ALREADY_INITIALIZED there.
	 */
	static int C_Initialize() {
		return 0;
	}

	static int C_Finalize() {
		return 0;
	}

	static int C_GetInfo(Object info) {
		return status(() -> {
			Info.info(info);
			return 0;
		});
	}

	static long C_GetSlotList(boolean tokenPresent, int[] slots) {
		return pack(() -> Info.slotList(slots));
	}

	static int C_GetSlotInfo(int slotID, Object info) {
		return status(() -> {
			Info.slot(Ekm.partition(slotID), info);
			return 0;
		});
	}

	static int C_GetTokenInfo(int slotID, Object info) {
		return status(() -> {
			Info.token(Ekm.partition(slotID), info);
			return 0;
		});
	}

	static long C_GetMechanismList(int slotID, int[] list) {
		return pack(() -> Info.mechanismList(slotID, list));
	}

	static int C_GetMechanismInfo(int slotID, int type, Object info) {
		return status(() -> {
			Info.mechanism(slotID, type, info);
			return 0;
		});
	}

	static long C_OpenSession(int slotID, int flags) {
		return pack(() -> Ekm.openSession(slotID, flags));
	}

	static int C_CloseAllSessions(int slotID) {
		return status(() -> {
			Ekm.closeAllSessions(slotID);
			return 0;
		});
	}
}
