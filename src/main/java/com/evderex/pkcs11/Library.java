/*
 * Static native entry points, with the native library loaded at class initialization;
 * long-returning calls pack two 32-bit halves that rvErr and rvValue split.
 */
package com.evderex.pkcs11;

public final class Library {
    static {
        System.loadLibrary("ekmpkcs11_jni");
    }

    public static int rvErr(long rv) {
        return (int) rv;
    }

    /**
     * The arithmetic shift takes the high half; for rv = (5L << 32) | 3, rvValue gives 5 and rvErr
     * gives 3.
     */
    public static int rvValue(long rv) {
        return (int) (rv >> 32);
    }

    public static native int C_Initialize();

    public static native int C_Finalize();

    public static native int C_GetInfo(CK_INFO pInfo);

    public static native long C_GetSlotList(boolean tokenPresent, int pSlotList[]);

    public static native int C_GetSlotInfo(int slotID, CK_SLOT_INFO pInfo);

    public static native int C_GetTokenInfo(int slotID, CK_TOKEN_INFO pInfo);

    public static native long C_GetMechanismList(int slotID, int pMechanismList[]);

    public static native int C_GetMechanismInfo(int slotID, int type, CK_MECHANISM_INFO pInfo);

    public static native long C_OpenSession(int slotID, int flags);

    public static native int C_CloseAllSessions(int slotID);
}
