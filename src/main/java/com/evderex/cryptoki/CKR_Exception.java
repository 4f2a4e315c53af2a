/*
 * Carries an error code, optionally with a cause or a function name. Its check methods turn a long
 * call result into a throw when the upper 32 bits are nonzero.
 */
package com.evderex.cryptoki;

public class CKR_Exception extends Exception
{
	public int errorCode;
	public String functionName;
	
	public String getMessage ()
	{
		if (functionName == null)
			return "Library errorCode=0x" + Integer.toHexString(errorCode);
		else
			return "Library." + functionName + " failed, errorCode=0x" + Integer.toHexString(errorCode);
	}
	
	CKR_Exception (int errorCode, Exception src)
	{
		super (src);
		this.errorCode = errorCode;
	}
	
	CKR_Exception (int errorCode)
	{
		this.errorCode = errorCode;
	}
	
	CKR_Exception (int errorCode, String functionName)
	{
		this.errorCode = errorCode;
		this.functionName = functionName;
	}

	static void check (long rv)
	throws CKR_Exception
	{
		// The shift keeps only the high word and ignores the low word, so 0x00000000_00000005
		// passes and 0x00000005_00000000 throws with code 5.
		int errorCode = (int)(rv >> 32);
		if (errorCode != 0)
			throw new CKR_Exception (errorCode);
	}
	
	static void check (long rv, String function)
	throws CKR_Exception
	{
		int errorCode = (int)(rv >> 32);
		if (errorCode != 0)
			throw new CKR_Exception (errorCode, function);
	}
}
