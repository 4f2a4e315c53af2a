/*
 * Format-preserving encryption parameters with mechanism code CK.DYCKM_FPE; the constructor stores
 * mode, format and maxLen as given, without checking mode against the DYCK_FPE_* constants.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

public final class DYCK_FPE_PARAMS extends CK_MECHANISM {
    public static final int DYCK_FPE_EMAIL = 1;
    public static final int DYCK_FPE_CREDIT_CARD = 2;
    public static final int DYCK_FPE_US_PHONE = 3;
    public static final int DYCK_FPE_SSN = 4;
    public static final int DYCK_FPE_STRING = 5;
    public int mode;
    public char[] format;
    public int maxLen;

    /**
     * Leaves mode and maxLen at 0 and format null.
     */
    public DYCK_FPE_PARAMS() {
        super(CK.DYCKM_FPE);
        format = null;
    }

    public DYCK_FPE_PARAMS(int mode, char[] format, int maxLen) {
        super(CK.DYCKM_FPE);
        this.mode = mode;
        this.format = format;
        this.maxLen = maxLen;
    }
}
