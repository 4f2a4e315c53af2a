package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.security.InvalidParameterException;

/**
 * Helper structure holding a PKCS#11 attribute type and its value.
 * 
 */
public final class CK_ATTRIBUTE {

	/**
	 * Byte-array and long attributes keep their data in value. Int and boolean attributes use
	 * intValue. Which field applies is decided only by whether the type appears in the two lists
	 * below.
	 */
	int type;
	byte[] value;
	int intValue;

	/**
	 * Any attribute handled as boolean must be listed here. Otherwise the boolean constructor
	 * rejects it and toBool() throws.
	 */
	static final int[] boolAttrList = { CK.CKA_TOKEN, CK.CKA_PRIVATE, CK.CKA_SENSITIVE, CK.CKA_ENCRYPT, CK.CKA_DECRYPT, CK.CKA_WRAP,
			CK.CKA_UNWRAP, CK.CKA_SIGN, CK.CKA_SIGN_RECOVER, CK.CKA_VERIFY, CK.CKA_VERIFY_RECOVER, CK.CKA_DERIVE, CK.CKA_EXTRACTABLE,
			CK.CKA_LOCAL, CK.CKA_NEVER_EXTRACTABLE, CK.CKA_ALWAYS_SENSITIVE, CK.CKA_MODIFIABLE, CK.CKA_TRUSTED };

	// 135: certificate category
	static final int[] intAttrList = { CK.CKA_CLASS, CK.CKA_CERTIFICATE_TYPE, CK.CKA_CERTIFICATE_CATEGORY, CK.CKA_KEY_GEN_MECHANISM, CK.CKA_KEY_TYPE,
			CK.CKA_MODULUS_BITS, CK.CKA_VALUE_LEN };

	/**
	 * For attributes with <b>empty-value</b> (0-size value). Use this
	 * constructor for the template when just an attribute value is required.
	 * 
	 * @param type
	 *            Of the attribute.
	 */
	public CK_ATTRIBUTE(int type) {
		// There is no type check here. value stays null and intValue 0, so this form only names
		// the attribute to be read.
		this.type = type;
	}

	/**
	 * For attributes whose values are arrays of <b>bytes</b>
	 */
	public CK_ATTRIBUTE(int type, byte value[]) {
		// Boolean and integer types are refused here so they are always stored in intValue.
		if (isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
		if (isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be integer");
		this.type = type;
		this.value = value;
	}

	/**
	 * For attributes whose values are <b>unsigned long</b> numbers
	 */
	public CK_ATTRIBUTE(int type, long value) {
		if (isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
		if (isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be integer");
		this.type = type;
		// The long is stored as bytes. toLong() turns it back only when the stored array is
		// exactly 8 bytes long.
		this.value = Utils.uidToBytes(value);
	}

	/**
	 * For attributes whose values are <b>integer</b> numbers
	 */
	public CK_ATTRIBUTE(int type, int value) {
		if (isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
		if (!isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should not be integer");
		this.type = type;
		this.intValue = value;
	}

	/**
	 * For attributes whose values are <b>booleans</b>
	 */
	public CK_ATTRIBUTE(int type, boolean value) {
		if (isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be integer");
		if (!isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should not be boolean");
		this.type = type;
		// Booleans are stored as 1 or 0, and toBool() treats any nonzero value as true.
		this.intValue = value ? 1 : 0;
	}

	/**
	 * This is a linear scan, which is cheap because the lists hold fewer than twenty entries.
	 */
	static boolean isBool(int type) {
		for (int t : boolAttrList)
			if (t == type)
				return true;
		return false;
	}

	static boolean isInt(int type) {
		for (int t : intAttrList)
			if (t == type)
				return true;
		return false;
	}

	/**
	 * @return The integer contained in the attribute. It should be a non-boolean
	 *         attribute. Otherwise, this method will throw an
	 *         <i>InvalidParameterException</i>.
	 */
	public int toInt() {
		if (isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
		if (!isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should not be integer");
		return intValue;
	}

	/**
	 * @return The boolean contained in the attribute. It should be a boolean
	 *         attribute. Otherwise, this method will throw an
	 *         <i>InvalidParameterException</i>.
	 */
	public boolean toBool() {
		if (isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be integer");
		if (!isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should not be boolean");
		return intValue != 0;
	}

	/**
	 * @return The bytes contained in the attribute. It should not be a boolean or
	 *         integer attribute. Otherwise, this method will throw an
	 *         <i>InvalidParameterException</i>.
	 */
	public byte[] getValue() {
		if (isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
		if (isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be integer");
		return value;
	}

	/**
	 * @return The long contained in the attribute, or 0 if the value is not 8
	 *         bytes long.
	 */
	public long toLong() {
		if (isBool(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be boolean");
		if (isInt(type))
			throw new InvalidParameterException("This PKCS#11 parameter should be integer");
		// A value of any length other than 8 returns 0 instead of throwing.
		if (value.length != 8)
			return 0;
		else
			return Utils.bytesToUID(value);
	}
}
