/*
 * Converts a Cryptoki attribute between its Java value in pValue and a native form. Scalar types
 * (boolean, int, long) go through longValue; all other types go through bufValue, with its byte
 * length in size. getAttrMode maps each attribute type code to one of these representations,
 * defaulting to raw bytes, and both directions switch on that mode. The static array helpers apply
 * one per-element step to each attribute of a template in order. toNativeGetValue allocates a
 * buffer from whatever size holds, so size must already carry the wanted length. A value whose
 * Java type does not fit its mode raises CKR_ATTRIBUTE_VALUE_INVALID.
 */
package com.evderex.cryptoki;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

public class CK_ATTRIBUTE
{

/**
 * Attribute type code; getAttrMode uses it to choose the representation.
 */
public int type;

/**
 * Java-side value; for scalar modes a null here makes toNative and fromNative leave longValue and
 * pValue as they are.
 */
public Object pValue;

/**
 * Byte length of bufValue after toNative; it stays 0 for scalar modes and for a null pValue.
 */
private int size;

/**
 * Native value for the bool, int and long modes; booleans are stored as 1 or 0.
 */
private long   longValue;
private byte[] bufValue ;

private static final int attr_bytes  = 0;
private static final int attr_bool   = 1;
private static final int attr_int    = 2;
private static final int attr_bigint = 3;
private static final int attr_str    = 4;
private static final int attr_date   = 5;
private static final int attr_long   = 6;

public CK_ATTRIBUTE(int type)
{
	this.type = type;
}

public CK_ATTRIBUTE(int type, Object obj) throws CKR_Exception
{
	this.type = type;

	pValue = obj;
}

/**
 * Rejects types not mapped to the boolean mode. pValue stays null, so the value is read back
 * through the scalar getters rather than rebuilt by fromNative.
 */
public CK_ATTRIBUTE(int type, boolean val) throws CKR_Exception
{
	int mode = getAttrMode(type);
	if (mode != attr_bool) throw new CKR_Exception(CK.CKR_ATTRIBUTE_VALUE_INVALID);

	this.type = type;

	longValue = val ? 1 : 0;
}

/**
 * Same pattern for int-mode types; a long-mode type such as DYCKA_UID fails here and needs the
 * long constructor.
 */
public CK_ATTRIBUTE(int type, int val) throws CKR_Exception
{
	int mode = getAttrMode(type);
	if (mode != attr_int) throw new CKR_Exception(CK.CKR_ATTRIBUTE_VALUE_INVALID);

	this.type = type;

	longValue = val;
}

public CK_ATTRIBUTE(int type, long val) throws CKR_Exception
{
	int mode = getAttrMode(type);
	if (mode != attr_long) throw new CKR_Exception(CK.CKR_ATTRIBUTE_VALUE_INVALID);

	this.type = type;

	longValue = val;
}

/**
 * Reads longValue whatever the mode, so the result means something only for scalar attributes.
 */
public boolean getBooleanValue() throws CKR_Exception
{
	return longValue != 0;
}

public int getIntValue() throws CKR_Exception
{
	return (int)longValue;
}

public long getLongValue() throws CKR_Exception
{
	return longValue;
}

/**
 * Types not listed fall into the raw byte mode, so an unknown code expects a byte[] value.
 */
private static int getAttrMode(int attr)
{
	switch(attr)
	{
	case CK.CKA_CLASS:
	case CK.CKA_CERTIFICATE_TYPE:
	case CK.CKA_CERTIFICATE_CATEGORY:
	case CK.CKA_KEY_TYPE:
	case CK.CKA_MODULUS_BITS:
	case CK.CKA_VALUE_BITS:
	case CK.CKA_VALUE_LEN:
	case CK.CKA_KEY_GEN_MECHANISM:
	case CK.DYCKA_ECDSA_BIP_LEVEL:
	case CK.DYCKA_ECDSA_BIP_CHILD_NUMBER:
	case CK.DYCKA_ECDSA_BIP_PARENT_FINGERPRINT:
		return attr_int;

	case CK.DYCKA_UID:
	case CK.KMIP_REPLACED_UID:
	case CK.DYCKA_ECDSA_BIP_PARENT_UID:
		return attr_long;

	case CK.CKA_TOKEN:
	case CK.CKA_PRIVATE:
	case CK.CKA_TRUSTED:
	case CK.CKA_SENSITIVE:
	case CK.CKA_ENCRYPT:
	case CK.CKA_DECRYPT:
	case CK.CKA_WRAP:
	case CK.CKA_UNWRAP:
	case CK.CKA_SIGN:
	case CK.CKA_SIGN_RECOVER:
	case CK.CKA_VERIFY:
	case CK.CKA_VERIFY_RECOVER:
	case CK.CKA_DERIVE:
	case CK.CKA_EXTRACTABLE:
	case CK.CKA_LOCAL:
	case CK.CKA_NEVER_EXTRACTABLE:
	case CK.CKA_ALWAYS_SENSITIVE:
	case CK.CKA_MODIFIABLE:
	case CK.CKA_SECONDARY_AUTH:
	case CK.CKA_ALWAYS_AUTHENTICATE:
	case CK.CKA_WRAP_WITH_TRUSTED:
		return attr_bool;

	case CK.CKA_START_DATE:
	case CK.CKA_END_DATE:
		return attr_date;

	case CK.CKA_MODULUS:
	case CK.CKA_PUBLIC_EXPONENT:
	case CK.CKA_PRIVATE_EXPONENT:
	case CK.CKA_PRIME_1:
	case CK.CKA_PRIME_2:
	case CK.CKA_EXPONENT_1:
	case CK.CKA_EXPONENT_2:
	case CK.CKA_COEFFICIENT:
		return attr_bigint;

	case CK.CKA_LABEL:
		return attr_str;

	default:
		return attr_bytes;
	}
}

/**
 * True only for scalar modes, whose native value is a fixed-size number rather than a buffer.
 */
private boolean knownSize()
{
	int mode = getAttrMode(type);

	return (mode == attr_bool || mode == attr_int || mode == attr_long);
}

/**
 * Clears bufValue while keeping size and longValue.
 */
private void toNativeGetSize()
{
	bufValue = null;
}

/**
 * For buffer modes, allocates a zero-filled array of the current size; scalar modes keep using
 * longValue.
 */
private void toNativeGetValue()
{
	if (!knownSize()) bufValue = new byte[size];
}

private void toNative() throws CKR_Exception
{
	// Resets first so that a null value never leaves an earlier buffer or length behind.
	size     = 0;
	bufValue = null;

	if (pValue == null) return;

	boolean ok  = true;

	int mode = getAttrMode(type);

	try
		{
		switch(mode)
			{
			case attr_bool:

				if (pValue instanceof Boolean)
					{
					longValue = ((Boolean)pValue).booleanValue() ? 1 : 0;
					}
				else
					{
					ok = false;
					}

				break;

			case attr_int:

				// Byte and Short are widened as unsigned, e.g. (byte)-1 becomes 255.
				if (pValue instanceof Byte)
					{
					longValue = ((Byte)pValue).byteValue() & 0xff;
					}
				else if (pValue instanceof Short)
					{
					longValue = ((Short)pValue).shortValue() & 0xffff;
					}
				else if (pValue instanceof Integer)
					{
					longValue = ((Integer)pValue).intValue();
					}
				else if (pValue instanceof Long)
					{
					long x = ((Long)pValue).longValue();
					// A Long is accepted only when its upper 32 bits are zero; e.g. 4294967295
					// passes and, through the int cast, stores -1, while 4294967296 is rejected.
					if ((x & 0xffffffff00000000L) == 0)
						{
						longValue = (int)x;
						}
					else
						{
						ok = false;
						}
					}
				else
					{
					ok = false;
					}

				break;

			case attr_long:

				if (pValue instanceof Long)
					{
					longValue = ((Long)pValue).longValue();
					}
				else
					{
					ok = false;
					}

				break;

			case attr_bigint:

				if (pValue instanceof BigInteger)
					{
					// toByteArray is two's complement, so a positive value with its top bit set
					// gains a leading zero sign byte, which is stripped. For example, 255 gives
					// {0x00,0xFF} and then {0xFF}; zero gives {0} and then an empty array.
					bufValue = ((BigInteger)pValue).toByteArray();
					if (bufValue != null && bufValue.length > 0 && bufValue[0] == 0)
						{
						bufValue = Arrays.copyOfRange(bufValue, 1, bufValue.length);
						}
					}
				else if (pValue instanceof byte[])
					{
					// A byte[] is used as given and shares the caller's array.
					bufValue = (byte[])pValue;
					}
				else
					{
					ok = false;
					}

				break;

			case attr_str:

				if (pValue instanceof String)
					{
					// Strings and char arrays are encoded as UTF-8; a byte[] is taken as already
					// encoded.
					bufValue = ((String)pValue).getBytes("UTF-8");
					}
				else if (pValue instanceof char[])
					{
					bufValue = (new String((char[])pValue)).getBytes("UTF-8");
					}
				else if (pValue instanceof byte[])
					{
					bufValue = (byte[])pValue;
					}
				else
					{
					ok = false;
					}

				break;

			case attr_date:

				if (pValue instanceof CK_DATE)
					{
					CK_DATE d = (CK_DATE)pValue;

					// Packs the date into 8 bytes: four year, two month and two day characters,
					// keeping the low byte of each char.
					bufValue = new byte[8];

					bufValue[0] = (byte)d.year[0];
					bufValue[1] = (byte)d.year[1];
					bufValue[2] = (byte)d.year[2];
					bufValue[3] = (byte)d.year[3];

					bufValue[4] = (byte)d.month[0];
					bufValue[5] = (byte)d.month[1];

					bufValue[6] = (byte)d.day[0];
					bufValue[7] = (byte)d.day[1];
					}
				else if (pValue instanceof byte[])
					{
					bufValue = (byte[])pValue;

					// Raw dates must be exactly 8 bytes.
					if (bufValue.length != 8) ok = false;
					}
				else
					{
					ok = false;
					}

				break;

			default:

				if (pValue instanceof byte[])
					{
					bufValue = (byte[])pValue;
					}
				else
					{
					ok = false;
					}

				break;
			}
		}
	catch(UnsupportedEncodingException e)
		{
		ok = false;
		}

	// Throws after the switch, so every mismatch in any mode reports the same error code.
	if (!ok) throw new CKR_Exception(CK.CKR_ATTRIBUTE_VALUE_INVALID);

	// Only buffer modes set size; scalar modes keep 0.
	if (bufValue != null) size = bufValue.length;
}

private void fromNative() throws CKR_Exception
{
	int mode = getAttrMode(type);

	switch(mode)
		{
		case attr_bool:

			// Scalar attributes with a null pValue stay null; the number is then reachable only
			// through the getters.
			if (pValue == null) return;

			pValue = new Boolean(longValue != 0);

			break;

		case attr_int:

			if (pValue == null) return;

			pValue = new Integer((int)longValue);

			break;

			case attr_long:

				if (pValue == null) return;

				pValue = new Long(longValue);

				break;

		case attr_bigint:

			// Reads the buffer as an unsigned big-endian magnitude, so {0xFF} becomes 255 again
			// despite the stripped sign byte.
			pValue = new BigInteger(1, bufValue);

			break;

		case attr_str:

			try
				{
				pValue = new String(bufValue, "UTF-8");
				}
			catch(UnsupportedEncodingException e)
				{
				throw new CKR_Exception(CK.CKR_ATTRIBUTE_VALUE_INVALID, e);
				}

			break;

		case attr_date:

			// Expects bufValue to hold at least 8 bytes in year, month, day order, the same layout
			// toNative writes.
			CK_DATE d = new CK_DATE();

			d.year[0] = (char)bufValue[0];
			d.year[1] = (char)bufValue[1];
			d.year[2] = (char)bufValue[2];
			d.year[3] = (char)bufValue[3];

			d.month[0] = (char)bufValue[4];
			d.month[1] = (char)bufValue[5];

			d.day[0] = (char)bufValue[6];
			d.day[1] = (char)bufValue[7];

			pValue = d;

			break;

		default:

			// Raw-byte attributes hand back bufValue itself.
			pValue = bufValue;

			break;
		}
}

/**
 * Converts each element in order; the first invalid value throws and leaves the later elements
 * unconverted.
 */
static void toNative(CK_ATTRIBUTE[] pTemplate) throws CKR_Exception
{
	for(int i = 0; i < pTemplate.length; i++) pTemplate[i].toNative();
}

static void toNativeGetSize(CK_ATTRIBUTE[] pTemplate) throws CKR_Exception
{
	for(int i = 0; i < pTemplate.length; i++) pTemplate[i].toNativeGetSize();
}

static void toNativeGetValue(CK_ATTRIBUTE[] pTemplate) throws CKR_Exception
{
	for(int i = 0; i < pTemplate.length; i++) pTemplate[i].toNativeGetValue();
}

/**
 * True when every element is scalar, and also true for an empty template.
 */
static boolean allKnownSizes(CK_ATTRIBUTE[] pTemplate)
{
	for(int i = 0; i < pTemplate.length; i++)
		{
		if (!pTemplate[i].knownSize()) return false;
		}

	return true;
}

/**
 * Rebuilds pValue for each element from its native form.
 */
static void fromNative(CK_ATTRIBUTE[] pTemplate) throws CKR_Exception
{
	for(int i = 0; i < pTemplate.length; i++) pTemplate[i].fromNative();
}

}
