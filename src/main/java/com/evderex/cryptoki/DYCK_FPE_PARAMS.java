/*
 * Defines five mode codes, 1 to 5, beside the fields ulMode, pFormat and ulMaxLen. CK_MECHANISM
 * requires an instance of this type for DYCKM_FPE.
 */
package com.evderex.cryptoki;

public class DYCK_FPE_PARAMS
{

public static final int DYCK_FPE_EMAIL		  = 1;
public static final int DYCK_FPE_CREDIT_CARD = 2;
public static final int DYCK_FPE_US_PHONE	  = 3;
public static final int DYCK_FPE_SSN		  = 4;
public static final int DYCK_FPE_STRING	  	  = 5;

public int ulMode;

public char[] pFormat;

public int ulMaxLen;

}
