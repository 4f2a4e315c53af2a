/*
 * Wraps a PRF key held in a token slot and uses it in two ways. Used directly, it encrypts byte
 * arrays and prefixes the output with the key's 8-byte UID. Used as a parent, it derives a
 * short-lived session key for each call. Keys are looked up with CKPRFKey.find by name or UID
 * within a slot, and the replaced-UID link lets callers walk back to earlier keys. Each typed
 * method derives a session key from a purpose constant and a caller tweak, hands the work to
 * SDESessionKey, and destroys the session key in a finally block; token-layer failures surface as
 * SecurityException.
 */
package com.evderex.advapi;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.Slot;
import com.evderex.pkcs11.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * {@code SDEKey} defines the generic encryption key owned by the user.
 * No particular usage ({@code PURPOSE}) is assigned to the key.
 * When such key is used for generating a {@code SDESessionKey},
 * you have to specify the {@code PURPOSE} added to the tweak
 * to distinct types of sessions keys generated from the same
 * {@code SDEKey}.
 * This purpose defines whether this session-keys is intended for
 * irreversible PRF encoding, reversible PRF encoding with Type
 * Preserving or Order Preserving restrictions, for EMail address
 * encoding, Credit Card encoding, and so on.
 */
public final class SDEKey {

	/**
	 * Purpose values passed as the purpose argument to derive, each one distinct. PURPOSE_ONE_WAY
	 * is the only one that selects the generic secret key type; all others derive AES keys.
	 * Changing a value changes the derivation input for data already written under it.
	 */
	public static final int PURPOSE_ONE_WAY				 =  0;
	public static final int PURPOSE_SP_ENC				 = -1;
	public static final int PURPOSE_OP_ENC				 = -2;
	public static final int PURPOSE_EMAIL_ENC			 = -3;
	public static final int PURPOSE_CREDIT_CARD_ENC		 = -4;
	public static final int PURPOSE_US_PHONE_ENC		 = -5;
	public static final int PURPOSE_SSN_ENC				 = -6;

	/**
	 * Used by the String and Clob type-preserving overloads; the other type-preserving overloads
	 * use PURPOSE_SP_ENC.
	 */
	public static final int PURPOSE_STRING_ENC			 = -7;

	/**
	 * Set only by the private constructor, which is called only from find after a null check, so
	 * every SDEKey holds a non-null key.
	 */
	protected CKPRFKey prfKey = null;

	private SDEKey(CKPRFKey key) {
		prfKey = key;
	}

	/**
	 * Returns null for a null slot or an unknown name instead of throwing, and each public lookup
	 * passes that null on to its caller.
	 */
	private static SDEKey find(Slot slot, String name) {
		if (slot == null)
			return null;
		CKPRFKey key = CKPRFKey.find(slot, name);
		if (key == null)
			return null;
		return new SDEKey(key);
	}

	/**
	 * UID form of the lookup; getPreviousKey and decrypt also use it to load other keys from this
	 * key's own slot.
	 */
	private static SDEKey find(Slot slot, long uid) {
		if (slot == null)
			return null;
		CKPRFKey key = CKPRFKey.find(slot, uid);
		if (key == null)
			return null;
		return new SDEKey(key);
	}

	/**
	 * Searches the default slot; if Slot.getDefault yields null, find returns null as well.
	 */
	public static SDEKey findKey(String name) {
		return find(Slot.getDefault(), name);
	}

	/**
	 * Returns null when no slot has the given name, before any key search is made.
	 */
	public static SDEKey findKey(String slotName, String name) {
		Slot slot = Slot.find(slotName);
		if (slot == null)
			return null;
		return find(slot, name);
	}

	public long getUID() throws CKException {
		return prfKey.getUID();
	}

	/**
	 * Follows the replaced-UID link one step; calling it again on each result walks the chain
	 * until null comes back.
	 */
	public SDEKey getPreviousKey() {
		long puid = 0;

		try {
			puid = prfKey.getReplacedUID();
		} catch (CKException e) {
			return null; // no more previous keys
		}

		// The previous key is searched in this key's slot, so a UID whose key is absent there also
		// yields null.
		return find(prfKey.getSlot(), puid);
	}

	public static SDEKey findKey(long uid) {
		return find(Slot.getDefault(), uid);
	}

	public static SDEKey findKey(String slotName, long uid) {
		Slot slot = Slot.find(slotName);
		if (slot == null)
			return null;
		return find(slot, uid);
	}

	/**
	 * The output is this key's 8-byte UID followed by the PRF ciphertext. For example, 32 bytes of
	 * ciphertext give a 40-byte result, with bytes 0 to 7 holding the UID.
	 */
	public byte[] encrypt(byte[] aad, byte[] in) throws SecurityException {
		try {
			byte[] temp = prfKey.encrypt(aad, in);
			byte[] out = new byte[8+temp.length];
			Utils.uidToBytes(getUID(), out, 0);
			System.arraycopy(temp, 0, out, 8, temp.length);
			return out;
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * The UID prefix, not this instance, selects the decrypting key, searched in this key's slot.
	 * Data written under an earlier key therefore still decrypts while that key remains in the
	 * slot.
	 */
	public byte[] decrypt(byte[] aad, byte[] in) throws SecurityException {
		try {
			// Rejects input shorter than the UID prefix; a null array throws NullPointerException
			// here, and that exception is not wrapped.
			if (in.length < 8)
				throw new SecurityException("Invalid encrypted data length");
			long uid = Utils.bytesToUID(in, 0);
			SDEKey sdeKey = find(prfKey.getSlot(), uid);
			if (sdeKey == null)
				throw new SecurityException("Key not found");
			// Strips the 8-byte prefix and passes the rest, with the same aad, to the located key;
			// an input of exactly 8 bytes passes an empty array.
			return sdeKey.prfKey.decrypt(aad, Arrays.copyOfRange(in, 8, in.length));
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Passes the purpose, the tweak bytes, a key type chosen by purpose and a length argument of
	 * 256 to derive. The resulting SDESessionKey receives this key and the purpose.
	 */
	private SDESessionKey generateSessionKey(int purpose, byte[] tweak) throws SecurityException {
		// generic secret key type for one-way PRF, AES key type otherwise
		int keyType = (purpose == SDEKey.PURPOSE_ONE_WAY) ? CK.CKK_GENERIC_SECRET : CK.CKK_AES;
		try {
			return new SDESessionKey(this, purpose, prfKey.derive(purpose, tweak, keyType, 256));
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Converts the tweak string to bytes with SDEUtils.generateTweak and wraps its
	 * UnsupportedEncodingException as SecurityException. This method does not destroy the returned
	 * session key; the wrappers below destroy theirs, and a direct caller holds its own.
	 */
	public SDESessionKey generateSessionKey(int purpose, String tweak) throws SecurityException {
		try {
			return generateSessionKey(purpose, SDEUtils.generateTweak(tweak));
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Pattern shared by every wrapper below. sk starts as null, so the finally block skips destroy
	 * when derivation throws. Otherwise destroy runs both after a result is returned and when the
	 * session operation throws.
	 */
	public byte[] encryptPRF(String tweak, byte[] in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_ONE_WAY, tweak);
			return sk.encryptPRF(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Byte arrays use PURPOSE_SP_ENC, unlike the String overload, and
	 * decryptTypePreserving(String, byte[]) uses the same purpose; each decrypt must keep the
	 * purpose of its encrypt counterpart.
	 */
	public byte[] encryptTypePreserving(String tweak, byte[] in) throws SecurityException, IllegalArgumentException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public byte[] decryptTypePreserving(String tweak, byte[] in) throws SecurityException, IllegalArgumentException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Uses PURPOSE_STRING_ENC and passes true as the second argument;
	 * decryptTypePreserving(String, String) passes the same flag.
	 */
	public String encryptTypePreserving(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(SDEKey.PURPOSE_STRING_ENC, tweak);
			return sk.encryptTypePreserving(in, true);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String decryptTypePreserving(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(SDEKey.PURPOSE_STRING_ENC, tweak);
			return sk.decryptTypePreserving(in, true);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * size is forwarded unchanged to the session key; decryptOrderPreserving takes no size.
	 */
	public String encryptOrderPreserving(String tweak, String in, int size) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sk.encryptOrderPreserving(in, size);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String decryptOrderPreserving(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sk.decryptOrderPreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Numeric type-preserving overloads return the same type as their input, here long to long;
	 * the int, short, float and double forms below do likewise.
	 */
	public long encryptTypePreserving(String tweak, long in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public long decryptTypePreserving(String tweak, long in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public int encryptTypePreserving(String tweak, int in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public int decryptTypePreserving(String tweak, int in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * The order-preserving int result is widened to long, and decryptOrderPreserving(String, long)
	 * returns an int.
	 */
	public long encryptOrderPreserving(String tweak, int in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sk.encryptOrderPreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public int decryptOrderPreserving(String tweak, long in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sk.decryptOrderPreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public short encryptTypePreserving(String tweak, short in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public short decryptTypePreserving(String tweak, short in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public long encryptOrderPreserving(String tweak, short in) throws SecurityException {
		// Widens the short to int and reuses the int path, so it uses the same purpose and returns
		// a long.
		return encryptOrderPreserving(tweak, (int)in);
	}

	public float encryptTypePreserving(String tweak, float in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public float decryptTypePreserving(String tweak, float in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public double encryptTypePreserving(String tweak, double in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public double decryptTypePreserving(String tweak, double in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * The java.sql Date, Time and Timestamp overloads all use PURPOSE_SP_ENC and return the same
	 * type as their input.
	 */
	public Date encryptTypePreserving(String tweak, Date in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Date decryptTypePreserving(String tweak, Date in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Time encryptTypePreserving(String tweak, Time in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Time decryptTypePreserving(String tweak, Time in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Timestamp encryptTypePreserving(String tweak, Timestamp in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Timestamp decryptTypePreserving(String tweak, Timestamp in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Returns a String rather than a Timestamp. The matching decrypt is named
	 * decryptOrderPreservingTS because decryptOrderPreserving(String, String) already exists, and
	 * Java cannot overload on return type alone.
	 */
	public String encryptOrderPreserving(String tweak, Timestamp in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sk.encryptOrderPreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Timestamp decryptOrderPreservingTS(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sk.decryptOrderPreservingTS(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Boolean values also go through PURPOSE_SP_ENC.
	 */
	public boolean encryptTypePreserving(String tweak, boolean in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public boolean decryptTypePreserving(String tweak, boolean in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Blob uses PURPOSE_SP_ENC, as byte arrays do, while Clob below uses PURPOSE_STRING_ENC, as
	 * String does.
	 */
	public Blob encryptTypePreserving(String tweak, Blob in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Blob decryptTypePreserving(String tweak, Blob in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Clob encryptTypePreserving(String tweak, Clob in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public Clob decryptTypePreserving(String tweak, Clob in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * BigDecimal values also use PURPOSE_SP_ENC and come back as BigDecimal.
	 */
	public BigDecimal encryptTypePreserving(String tweak, BigDecimal in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.encryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public BigDecimal decryptTypePreserving(String tweak, BigDecimal in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sk.decryptTypePreserving(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * maxSize is forwarded to the session key; decryptEMailAddress takes no size.
	 */
	public String encryptEMailAddress(String tweak, String in, int maxSize) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return sk.encryptEMailAddress(in, maxSize);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String decryptEMailAddress(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return sk.decryptEMailAddress(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Both credit card overloads share PURPOSE_CREDIT_CARD_ENC and differ only in whether a format
	 * string is forwarded.
	 */
	public String encryptCreditCard(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sk.encryptCreditCard(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String encryptCreditCard(String tweak, String in, String format) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sk.encryptCreditCard(in, format);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Takes no format, matching the encryptCreditCard overload without one.
	 */
	public String decryptCreditCard(String tweak, String in) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sk.decryptCreditCard(in);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String decryptCreditCard(String tweak, String in, String format) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sk.decryptCreditCard(in, format);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * Each phone method requires a format string, which is forwarded unchanged in both directions.
	 */
	public String encryptUSPhone(String tweak, String in, String format) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return sk.encryptUSPhone(in, format);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String decryptUSPhone(String tweak, String in, String format) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return sk.decryptUSPhone(in, format);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	/**
	 * PURPOSE_SSN_ENC differs from the phone purpose, so with the same tweak SSN session keys get
	 * a different purpose argument than phone keys.
	 */
	public String encryptSSN(String tweak, String in, String format) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return sk.encryptSSN(in, format);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}

	public String decryptSSN(String tweak, String in, String format) throws SecurityException {
		SDESessionKey sk = null;
		try {
			sk = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return sk.decryptSSN(in, format);
		} finally {
			if (sk != null)
				sk.destroy();
		}
	}
}
