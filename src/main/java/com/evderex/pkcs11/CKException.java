/*
 * Wraps a failed operation's integer return code with an optional reason text, which defaults to
 * empty.
 */
package com.evderex.pkcs11;

public class CKException extends Exception {
	private static final long serialVersionUID = 0;
	
	private int rv;
	private String reason = "";
	
	public CKException(int rv) {
		this.rv = rv;
	}
	
	public CKException(String reason, int rv) {
		super();
		this.reason = reason;
		this.rv = rv;
	}
	
	public CKException(Throwable cause, String reason, int rv) {
		super(cause);
		this.reason = reason;
		this.rv = rv;
	}
	
	public int getRV() {
		return rv;
	}
	
	@Override
	public String toString() {
		// With reason "X" and rv 255 this gives "X: 0xff", and negative codes print as eight hex
		// digits.
		return reason + ": 0x" + Integer.toHexString(rv);
	}
}
