package com.evderex.advapi;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKSecretKey;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/** 
 * This class represents the Advanced secure session key.
 */
public class SDESessionKey
{
	private int purpose;
	SDEKey sdeKey;
	CKSecretKey secretKey; 

	/**
	 * Inputs of at least this many bytes are exempt from the odd-bit-count check in the
	 * type-preserving core.
	 */
	private final static int ONEWAY_TOKEN_SIZE = 16;  
	/**
	 * 24*60*60*1000 ms. Used to convert between epoch milliseconds and whole day numbers for Date.
	 */
	private final static int MS_PER_DAY = 86400000;
  
	/**
	 * purpose is a numeric code that each operation checks before use. Per the checks' messages
	 * and comments: 0 is PRF, -1 byte type-preserving, -2 order-preserving, -3 EMailAddress, -4
	 * CreditCard, -5 USPhone, -6 SocialSecurity, -7 Alphabet.
	 */
	SDESessionKey(SDEKey sdeKey, int purpose, CKSecretKey secretKey)
	{
		this.sdeKey = sdeKey;
		this.purpose = purpose;
		this.secretKey = secretKey;
	}

	/**
	 * Releases key material when the caller never called destroy.
	 */
	protected void finalize()
	{
		destroy();
	}

	/**
	 * Destroys the session key material.
	 */
	public void destroy()
	{
		// A repeat call returns here, so destroy may run once explicitly and again from finalize.
		if (secretKey == null) return;

		// Token errors are ignored and the reference is dropped anyway. Afterwards every encrypt,
		// decrypt and getKeyMaterial call dereferences a null secretKey and throws
		// NullPointerException.
		try {
			secretKey.destroy();
		} catch(CKException e) {}
		secretKey = null;
	}

	/**
	 * Returns the key material of this key as a byte array. 
	 * @return The key material.
	 */
	public byte[] getKeyMaterial()
	{
		// Returns null instead of throwing when the value cannot be read, so callers must check
		// for null.
		try {
			return (secretKey.getValue());
		} catch (CKException e) {
			return null;
		}
	}

	/**
	 * Returns the advanced secure key that was used to create this session key.
	 * @return The advanced secure key.
	 */
	public SDEKey getSDEKey()
	{
		return (sdeKey);
	}

	/**
	 * Encrypts a clear-text array of bytes, using a selected session key, and returns the ciphertext.
	 * @param in The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not PRF.
	 * @see SDEKeyGenParameterSpec#SDEPurpose PRF encryption purpose
	 */
	public byte[] encryptPRF(byte[] in) throws SecurityException
	{
		// 0 is the PRF purpose code. The string overload relies on this check as well.
		if (purpose != SDEKey.PURPOSE_ONE_WAY) throw new IllegalArgumentException("Invalid purpose");		

		try {  
			// HMAC-SHA-256 has no inverse, so there is no matching decrypt. The result is 32 bytes
			// whatever the input length.
			return (secretKey.hmacSha256(in));
		} catch (CKException e) {
			throw new SecurityException(e);
		}			
	}

	/**
	 * Encrypts a clear-text string, using a selected session key, and returns the ciphertext.
	 * @param data The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not PRF.
	 * @see SDEKeyGenParameterSpec#SDEPurpose PRF encryption purpose
	 */
	public String encryptPRF(String data) throws SecurityException
	{      
		try {
			// Equal strings give equal output because their UTF-8 bytes are hashed. "UTF8" is an
			// accepted alias of UTF-8, which every Java platform must support.
			byte[] encData = encryptPRF(data.getBytes("UTF8"));
			return (SDEUtils.bytesToStringTP(encData));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Shared core of the type-preserving overloads. bits is how many bits of in are encrypted. It
	 * is below in.length*8 for Date (20 of 24), Time (12 of 16), Timestamp (46 of 48) and boolean
	 * (1 of 8).
	 */
	private byte[] encryptTypePreserving(byte[] in, int bits) throws SecurityException
	{ 
		if (purpose != SDEKey.PURPOSE_SP_ENC) throw new IllegalArgumentException("Invalid purpose");		      
		// Rejects only inputs shorter than 16 bytes whose bit count is odd and not 1. Callers that
		// pass in.length*8 always give a multiple of 8, so the check never fires for them.
		if (in.length < ONEWAY_TOKEN_SIZE && (bits % 2) != 0 && bits != 1) throw new IllegalArgumentException("Byte array input for type preserving encryption cannot be odd and less then " + ONEWAY_TOKEN_SIZE + " bytes");				

		try {    
			return (secretKey.encryptSPE(in, bits));
		} catch (CKException e) {
			throw new SecurityException(e);
		}		 
	}
    
	/**
	 * Encrypts a clear-text array of bytes, using a selected session key, and returns the ciphertext. 
	 * @param in The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not TypePreserving. 
	 * @see SDEKeyGenParameterSpec#SDEPurpose TypePreserving encryption purpose
	 */    
	public byte[] encryptTypePreserving(byte[] in) throws SecurityException
	{               
		return (encryptTypePreserving(in, in.length * 8)); 
	}      

	private byte[] decryptTypePreserving(byte[] in, int bits) throws SecurityException
	{ 
		if (purpose != SDEKey.PURPOSE_SP_ENC) throw new IllegalArgumentException("Invalid purpose");		      
		// Same rule as the encrypt side, so any length and bit count accepted for encryption is
		// accepted here.
		if (in.length < ONEWAY_TOKEN_SIZE && (bits % 2) != 0 && bits != 1) throw new IllegalArgumentException("Byte array input for type preserving decryption cannot be odd and less then " + ONEWAY_TOKEN_SIZE + " bytes");				

		try {
			return (secretKey.decryptSPE(in, bits));
		} catch (CKException e) {
			throw new SecurityException(e);
		}		
	}

	/**
	 * Decrypts a byte[] encrypted with the TypePreserving purpose.
	 * @param in The data to be decrypted.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute is not TypePreserving. 
	 * @see SDEKeyGenParameterSpec#SDEPurpose TypePreserving encryption purpose
	 */	  
	public byte[] decryptTypePreserving(byte[] in) throws SecurityException
	{               
		return (decryptTypePreserving(in, in.length * 8)); 
	}   
  
	/**
	 * Encrypts an alphanumeric clear-text string, using a selected session key, and returns the ciphertext.
	 * @param in The data to be encrypted.
	 * @param BMPOnly If true, the string is processed as ISO-10646-UCS-2, otherwise as UTF-16BE.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not Alphabet.
	 * @see SDEKeyGenParameterSpec#SDEPurpose Alphabet encryption purpose
	 */	
	public String encryptTypePreserving(String in, boolean BMPOnly) throws SecurityException
	{

		// Check that the session key is indeed of Alphabet type
		if (purpose != SDEKey.PURPOSE_STRING_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {    
			// Ciphertext made with one BMPOnly value must be decrypted with the same value,
			// because the charset chosen here decides how the characters are encoded.
			String format = "UTF-16BE";
			if (BMPOnly) format = "ISO-10646-UCS-2";
			return (secretKey.encryptStringFPE(in, format));
		} catch (CKException e) {
			throw new SecurityException(e);
		}		 
        
	}    

	/**
	 * Decrypts a ciphertext string, using a selected session key, and returns the cleartext.
	 * @param in The data to be decrypted. (Must have bee encrypted with the encryptTypePreserving which uses the same BMPOnly value.)
	 * @param BMPOnly If true, the string is processed as ISO-10646-UCS-2, otherwise as UTF-16BE.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not Alphabet.
	 * @see SDEKeyGenParameterSpec#SDEPurpose Alphabet encryption purpose
	 */
	  
	public String decryptTypePreserving(String in, boolean BMPOnly) throws SecurityException
	{

		// Check that the session key is indeed of Alphabet type
		if (purpose != SDEKey.PURPOSE_STRING_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {    
			String format = "UTF-16BE";
			if (BMPOnly) format = "ISO-10646-UCS-2";
			return (secretKey.decryptStringFPE(in, format));
		} catch (CKException e) {
			throw new SecurityException(e);
		}		 
        
	}

	/**
	 * Encrypts a clear-text string, using a selected session key, and returns the ciphertext.  The encrypted text when stored in an index maintains order.
	 * @param data The data to be encrypted.
	 * @param size The maximum string size (for example 20). 
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not OrderPreserving.
	 * @see SDEKeyGenParameterSpec#SDEPurpose OrderPreserving encryption purpose
	 */
	public String encryptOrderPreserving(String data, int size) throws SecurityException
	{
		try {
			byte[] dataBytes = data.getBytes("UTF8");
			// Zero bytes are appended up to size bytes, so every plaintext sent to OPE has the
			// same length. Example: "abc" with size 20 gets 17 zero bytes. size counts UTF-8
			// bytes, not characters.
			dataBytes = SDEUtils.addTailing(dataBytes, (byte)0, size - dataBytes.length);
			byte[] encData = encryptOPE(dataBytes);
			return (SDEUtils.bytesToStringOP(encData));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Decrypts the ciphertext of a text string, and returns the cleartext.
	 * @param encDataStr The encrypted data created with the encryptOrderPreserving function.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not OrderPreserving.
	 * @see SDEKeyGenParameterSpec#SDEPurpose OrderPreserving encryption purpose
	 */
	public String decryptOrderPreserving(String encDataStr) throws SecurityException
	{
		try {
			byte[] encData = SDEUtils.stringToBytesOP(encDataStr);
			byte[] data = decryptOPE(encData);
			// Strips trailing zero bytes, the padding value used by encryptOrderPreserving.
			data = SDEUtils.removeTailing(data, (byte)0);
			return (new String(data, "UTF8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}    
	
	byte[] encryptOPE(byte[] in) throws SecurityException 
	{
		if (purpose != SDEKey.PURPOSE_OP_ENC) throw new IllegalArgumentException("Invalid purpose");		      
		 
		try {
			return (secretKey.encryptOPE(in));
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	byte[] decryptOPE(byte[] in) throws SecurityException 
	{
		if (purpose != SDEKey.PURPOSE_OP_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {
			return (secretKey.decryptOPE(in));
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}
	
	/**
	 * Encrypts a long integer and returns a long integer.
	 * @param data The data to be encrypted.
	 * @return The encrypted data.
	 * @throws SecurityException If this function fails.
	 */
    public long encryptTypePreserving(long data) throws SecurityException 
    {
    	// All 64 bits of the big-endian long are encrypted, so the result can be any long,
    	// including a negative one.
    	byte[] dataBytes = ByteBuffer.allocate(8).putLong(data).array();
    	byte[] encData = encryptTypePreserving(dataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(encData);    	
    	return (wrapped.getLong());
    }
    
	/**
	 * Decrypts a long integer, previously encrypted with encryptTypePreserving, and returns it as a long integer. 
	 * @param encData The encrypted data.
	 * @return The cleartext data.
	 * @throws SecurityException If this function fails.
	 */
    public long decryptTypePreserving(long encData) throws SecurityException 
    {
    	byte[] encDataBytes = ByteBuffer.allocate(8).putLong(encData).array();
    	byte[] data = decryptTypePreserving(encDataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(data);   	
    	return (wrapped.getLong());
    }

	/**
	 * Encrypts an integer and returns an integer. 
	 * @param data The data to be encrypted.
	 * @return The encrypted data.
	 * @throws SecurityException If this function fails.
	 */
    public int encryptTypePreserving(int data) throws SecurityException 
    {
    	byte[] dataBytes = ByteBuffer.allocate(4).putInt(data).array();
    	byte[] encData = encryptTypePreserving(dataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(encData);    	
    	return (wrapped.getInt());
    }  

	/**
	 * Decrypts an integer, previously encrypted with encryptTypePreserving, and returns it as an integer.
	 * @param encData The encrypted data.
	 * @return The cleartext data.
	 * @throws SecurityException If this function fails.
	 */
    public int decryptTypePreserving(int encData) throws SecurityException 
    {
    	byte[] encDataBytes = ByteBuffer.allocate(4).putInt(encData).array();
    	byte[] data = decryptTypePreserving(encDataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(data);   	
    	return (wrapped.getInt());
    }
    
    /**
     * Encrypts an integer and returns a long integer.
     * @param data The data to be encrypted.
     * @return The encrypted data-
     * @throws SecurityException If this function fails.
     */
    public long encryptOrderPreserving(int data) throws SecurityException 
    {
    	byte[] dataBytes = ByteBuffer.allocate(4).putInt(data).array();
    	byte[] encData = encryptOPE(dataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(encData);    	
    	// getLong reads ciphertext bytes 0 to 7 big-endian. decryptOrderPreserving(long) writes
    	// the same 8 bytes back before decrypting.
    	return (wrapped.getLong());
    }
    
 	/**
 	 * Decrypts a 64-bit long integer, and returns a 32-bit integer.  Any encryption must take place using encryptOrderPreserving(int data).
 	 * @param encData The encrypted data.
 	 * @return Cleartext.
 	 * @throws SecurityException If this function fails.
 	 */
    public int decryptOrderPreserving(long encData) throws SecurityException 
    {
    	byte[] encDataBytes = ByteBuffer.allocate(8).putLong(encData).array();
    	byte[] data = decryptOPE(encDataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(data);   	
    	// Reads the first 4 plaintext bytes big-endian, matching the putInt in
    	// encryptOrderPreserving(int).
    	return (wrapped.getInt());
    }

	/**
	 * Encrypts a short integer and returns a short integer. 
	 * @param data The data to be encrypted.
	 * @return The encrypted data.
	 * @throws SecurityException If this function fails.
	 */
    public short encryptTypePreserving(short data) throws SecurityException 
    {
    	byte[] dataBytes = ByteBuffer.allocate(2).putShort(data).array();
    	byte[] encData = encryptTypePreserving(dataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(encData);    	
    	return (wrapped.getShort());
    }
    
 	/**
 	 * Decrypts a short integer, previously encrypted with encryptTypePreserving, and returns it as a short integer.
 	 * @param encData The encrypted data.
 	 * @return Cleartext.
 	 * @throws SecurityException If this function fails.
 	 */
    public short decryptTypePreserving(short encData) throws SecurityException 
    {
    	byte[] encDataBytes = ByteBuffer.allocate(2).putShort(encData).array();
	    byte[] data = decryptTypePreserving(encDataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(data);   	
    	return (wrapped.getShort());
    }
    
 	/**
 	 * Encrypts a 16-bit short integer, and returns a 64-bit long integer.  
 	 * @param data The data to be encrypted.
 	 * @return Ciphertext.
 	 * @throws SecurityException If this function fails.
 	 */
    public long encryptOrderPreserving(short data) throws SecurityException 
    {
    	// The short is sign-extended, so -1 becomes 0xFFFFFFFF before encryption. Decrypt with
    	// decryptOrderPreserving(long) and narrow the result back to short.
    	return (encryptOrderPreserving((int) data));
    } 
    
	/**
	 * Encrypts a floating point and returns a floating point.  
	 * @param data The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 */
    public float encryptTypePreserving(float data) throws SecurityException 
    {
    	// The ciphertext bits are read back as an IEEE float and may form NaN or infinity. Pass
    	// the value unchanged to decryptTypePreserving(float), which writes the same 4 bytes back.
    	byte[] dataBytes = ByteBuffer.allocate(4).putFloat(data).array();
    	byte[] encData = encryptTypePreserving(dataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(encData);    	
    	return (wrapped.getFloat());
    }

	/**
	 * Decrypts a float, previously encrypted with encryptTypePreserving, and returns it as a float.
	 * @param encData The encrypted data.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 */
    public float decryptTypePreserving(float encData) throws SecurityException 
    {
    	byte[] encDataBytes = ByteBuffer.allocate(4).putFloat(encData).array();
	    byte[] data = decryptTypePreserving(encDataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(data);   	
    	return (wrapped.getFloat());
    }  
    
	/**
	 * Encrypts a double and returns a double.  
	 * @param data The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 */

	public double encryptTypePreserving(double data) throws SecurityException 
    {
    	// As with float, the result can be any 64-bit pattern, NaN included. It must reach the
    	// decrypt overload unchanged.
    	byte[] dataBytes = ByteBuffer.allocate(8).putDouble(data).array();
    	byte[] encData = encryptTypePreserving(dataBytes);
    	ByteBuffer wrapped = ByteBuffer.wrap(encData);    	
    	return (wrapped.getDouble());
    }
    
	/**
	 * Decrypts a double, previously encrypted with encryptTypePreserving, and returns it as a double.
	 * @param encData The encrypted data.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 */
	public double decryptTypePreserving(double encData) throws SecurityException
	{
		byte[] encDataBytes = ByteBuffer.allocate(8).putDouble(encData).array();
		byte[] data = decryptTypePreserving(encDataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(data);
		return (wrapped.getDouble());
	}       
  
	/**
	 * Encrypts a java.sql.Date.  The Date is always encrypted in the UTC time zone.  The day number takes 3 bytes, of which 20 bits are encrypted. <br>
	 * @param data The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 */	
    public Date encryptTypePreserving(Date data) throws SecurityException 
    {        
        // Year, month and day are read in the default time zone, so the calendar day the caller
        // sees locally is the day that gets encrypted.
        Calendar	calendar = Calendar.getInstance();
        calendar.setTime(data);
        
        // getInstance starts at the current instant, so every field below the day is zeroed here.
        // Otherwise the current time of day would be added before dividing by MS_PER_DAY.
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        utcCal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        utcCal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        utcCal.set(Calendar.MILLISECOND, 0);
        utcCal.set(Calendar.SECOND, 0);
        utcCal.set(Calendar.MINUTE, 0);
        utcCal.set(Calendar.HOUR_OF_DAY, 0);
        long dateAsLongUTC = utcCal.getTimeInMillis();
        // Whole days since the epoch in UTC. Example: 1,728,000,000,000 ms / 86,400,000 gives day
        // 20000. The division is exact because the time of day was zeroed above.
        long d = dateAsLongUTC / MS_PER_DAY;

        // The day number is written as a big-endian long, and after reverseBytes only the first 3
        // bytes of the array are kept. Encryption covers 20 of those 24 bits, which is day counts
        // 0 to 1,048,575.
        byte[] dataBytes = ByteBuffer.allocate(8).putLong(d).array();
    	SDEUtils.reverseBytes(dataBytes);  
    	dataBytes = Arrays.copyOf(dataBytes, 3);
    	byte[] encData = encryptTypePreserving(dataBytes, 20);
    	SDEUtils.reverseBytes(encData);
    	
    	// Convert to long
    	byte[] longData = new byte[8];
    	// Offsets 5 to 7 are the low 3 bytes of a big-endian long. A day before 1970 keeps its
    	// unencrypted sign bits, so the top 5 bytes are filled with ones for it and zeros otherwise.
    	if (encData[0] < 0) Arrays.fill(longData, 0, 5, (byte)-1);
    	System.arraycopy(encData, 0, longData, 5, 3);    	
    	ByteBuffer wrapped = ByteBuffer.wrap(longData);    	
		long output = wrapped.getLong();

		// Back to milliseconds at UTC midnight. Even the largest 3-byte count, 16,777,215, gives
		// about 1.45e15 ms, well within long range.
		output = output * MS_PER_DAY;
		
		return(new Date(output));
	}


	/** 
	 * Decrypts a java.sql.Date, previously encrypted with encryptTypePreserving, and returns a java.sql.Date.
	 * @param encData The encrypted data.
	 * @return Cleartext.
     * @throws SecurityException If this function fails.
     */	  
    public Date decryptTypePreserving(Date encData) throws SecurityException 
	{ 
    	long dateAsLong = encData.getTime();
    	// Reverses the ×MS_PER_DAY of the encrypt step. It yields the encrypted day only if the
    	// Date still holds the exact UTC-midnight value produced there.
    	long d = dateAsLong / MS_PER_DAY;
    	
    	byte[] encDataBytes = ByteBuffer.allocate(8).putLong(d).array();
	    SDEUtils.reverseBytes(encDataBytes);
	    encDataBytes = Arrays.copyOf(encDataBytes, 3);
	    byte[] data = decryptTypePreserving(encDataBytes, 20);
    	SDEUtils.reverseBytes(data);
    	
    	// Convert to long
    	byte[] longData = new byte[8];
    	if (data[0] < 0) Arrays.fill(longData, 0, 5, (byte)-1);	// a day before 1970
    	System.arraycopy(data, 0, longData, 5, 3);
    	ByteBuffer wrapped = ByteBuffer.wrap(longData);
    	long output = wrapped.getLong();
    	
    	// Need to move to local time zone and create local date
        Calendar	localCal = Calendar.getInstance();
        Calendar	utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcCal.setTimeInMillis(output * MS_PER_DAY);
		// Starting from epoch 0 and then setting every field from the UTC calendar rebuilds the
		// same calendar day at local midnight. Using the UTC instant directly would, in a zone
		// west of UTC, show the previous local day.
		localCal.setTimeInMillis(0);
		localCal.set(Calendar.MILLISECOND, utcCal.get(Calendar.MILLISECOND));	
		localCal.set(Calendar.SECOND, utcCal.get(Calendar.SECOND));
		localCal.set(Calendar.MINUTE, utcCal.get(Calendar.MINUTE));
		localCal.set(Calendar.HOUR_OF_DAY, utcCal.get(Calendar.HOUR_OF_DAY));
		localCal.set(Calendar.DAY_OF_MONTH, utcCal.get(Calendar.DAY_OF_MONTH));		
		localCal.set(Calendar.MONTH, utcCal.get(Calendar.MONTH));		
		localCal.set(Calendar.YEAR, utcCal.get(Calendar.YEAR));		
		return(new Date(localCal.getTimeInMillis()));		
	}
    
    /**
     * Encrypts a Time.  The Time is always encrypted in the UTC time zone.  The number of minutes in the day takes 2 bytes, of which 12 bits are encrypted.  Milliseconds, seconds and nanoseconds are not retained. <br>
     * @param data The data to be encrypted.
     * @return Ciphertext.
     * @throws SecurityException If this function fails.
     */
    public Time encryptTypePreserving(Time data) throws SecurityException 
    {
        Calendar	localCal = Calendar.getInstance();
        localCal.setTime(data);
        
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Anchoring to the epoch instant leaves only the hour and minute set below. Seconds and
		// milliseconds are zeroed and are never encrypted.
		utcCal.setTimeInMillis(0);
		utcCal.set(Calendar.MILLISECOND, 0);	
		utcCal.set(Calendar.SECOND, 0);
		utcCal.set(Calendar.MINUTE, localCal.get(Calendar.MINUTE));
		utcCal.set(Calendar.HOUR_OF_DAY, localCal.get(Calendar.HOUR_OF_DAY));        
		// Minutes since midnight of the epoch day in UTC, so the range is 0 to 1439, which fits
		// inside the 12 bits encrypted below. Example: 13:45 gives 13*60+45 = 825.
		long timeAsLong = utcCal.getTimeInMillis() / 1000 / 60;	// Encrypt on minutes	

		byte[] dataBytes = ByteBuffer.allocate(8).putLong(timeAsLong).array();
    	SDEUtils.reverseBytes(dataBytes); 
    	dataBytes = Arrays.copyOf(dataBytes, 2);
    	byte[] encData = encryptTypePreserving(dataBytes, 12); 

    	// Create Time
    	SDEUtils.reverseBytes(encData);
    	byte[] longData = new byte[8];
    	System.arraycopy(encData, 0, longData, 6, 2);
    	ByteBuffer wrapped = ByteBuffer.wrap(longData);    	
		long output = wrapped.getLong();

		// The encrypted minute count, not a clock time, is stored as if it were seconds: an
		// encrypted count of 3000 becomes new Time(3,000,000). decryptTypePreserving(Time) divides
		// by 1000 to get the count back, so both sides must keep this scaling.
		output = output * 1000; // Must count on ms
		return(new Time(output));		
	}

	/**
	 * Decrypts a java.sql.Time, previously encrypted with encryptTypePreserving, and returns a java.sql.Time. 
	 * @param encData The encrypted data.
	 * @return Cleartext.
     * @throws SecurityException If this function fails.
	 */
    public Time decryptTypePreserving(Time encData) throws SecurityException 
    {
    	// Undoes the ×1000 from encryptTypePreserving(Time). The input must be a Time returned by
    	// that method, with its millisecond value unchanged.
    	long timeAsLong = encData.getTime() / 1000;
    	byte[] encDataBytes = ByteBuffer.allocate(8).putLong(timeAsLong).array();
	    
	    SDEUtils.reverseBytes(encDataBytes);
	    encDataBytes = Arrays.copyOf(encDataBytes, 2);
	    byte[] data = decryptTypePreserving(encDataBytes, 12);
	    			
		SDEUtils.reverseBytes(data);
    	byte[] longData = new byte[8];
    	System.arraycopy(data, 0, longData, 6, 2);
    	
    	ByteBuffer wrapped = ByteBuffer.wrap(longData);    	
		long output = wrapped.getLong();
		
		// Now create the local time and attach the minutes found in output
        Calendar	localCal = Calendar.getInstance();
        Calendar	utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
		// Minutes back to milliseconds on the epoch day: 825 minutes gives 825*60000 = 49,500,000
		// ms, which reads as 13:45 in UTC.
		utcCal.setTimeInMillis(output * 1000 * 60);	// Convert to ms

		// The UTC hour and minute are copied into the default zone, so the returned Time shows the
		// same wall-clock reading that was encrypted.
		localCal.setTimeInMillis(0);
		localCal.set(Calendar.MILLISECOND, 0);	
		localCal.set(Calendar.SECOND, 0);
		localCal.set(Calendar.MINUTE, utcCal.get(Calendar.MINUTE));	
		localCal.set(Calendar.HOUR_OF_DAY, utcCal.get(Calendar.HOUR_OF_DAY));	
		Time time = new Time(localCal.getTime().getTime());		
		return(time);
	}
	
	/**
	 * Encrypts a java.sql.Timestamp.  The Timestamp is always encrypted in the UTC time zone.  6 bytes are used, of which 46 bits are encrypted.
	 * @param data The data to be encrypted.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 */
    public Timestamp encryptTypePreserving(Timestamp data) throws SecurityException 
    {        
    	// Convert to UTC zone	
        Calendar	calendar = Calendar.getInstance();
        calendar.setTime(data);
        
        // Same field copy as the Date case, down to the millisecond. The local wall-clock reading
        // is reinterpreted as UTC, so the encrypted value does not depend on the default zone.
        // Calendar holds only milliseconds, so sub-millisecond nanos are not kept.
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        utcCal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        utcCal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        utcCal.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
        utcCal.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
        utcCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        utcCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        long dateAsLongUTC = utcCal.getTimeInMillis();

    	// Now encrypt
        byte[] dataBytes = ByteBuffer.allocate(8).putLong(dateAsLongUTC).array();
    	SDEUtils.reverseBytes(dataBytes);  
    	dataBytes = Arrays.copyOf(dataBytes, 6);
    	// The 6 bytes hold 48 bits, of which 46 are encrypted. 2^46 ms is 70,368,744,177,664 ms,
    	// roughly 2,229 years after the epoch.
    	byte[] encData = encryptTypePreserving(dataBytes, 46);
    	
    	// Convert to timestamp
    	SDEUtils.reverseBytes(encData);    	
    	byte[] longData = new byte[8];
    	// Offsets 2 to 7 are the low 6 bytes of a big-endian long. The top 2 bytes are zero, or
    	// ones for a time before 1970, whose unencrypted sign bits are kept.
    	if (encData[0] < 0) Arrays.fill(longData, 0, 2, (byte)-1);
    	System.arraycopy(encData, 0, longData, 2, 6);    	
    	ByteBuffer wrapped = ByteBuffer.wrap(longData);    	
		long output = wrapped.getLong();		
		
		Timestamp date = new Timestamp(output);
		
		return(date);	    
	}
	
	/** 
	 * Decrypts a java.sql.Timestamp, previously encrypted with encryptTypePreserving, and returns a java.sql.Timestamp.
	 * @param encData The encrypted data.
	 * @return Cleartext.
     * @throws SecurityException If this function fails.
     */	  
    public Timestamp decryptTypePreserving(Timestamp encData) throws SecurityException 
	{ 
    	long dateAsLong = encData.getTime();
    	byte[] encDataBytes = ByteBuffer.allocate(8).putLong(dateAsLong).array();
	    SDEUtils.reverseBytes(encDataBytes);
	    encDataBytes = Arrays.copyOf(encDataBytes, 6);
	    byte[] data = decryptTypePreserving(encDataBytes, 46);
    	SDEUtils.reverseBytes(data);
    	
    	// Convert to long
    	byte[] longData = new byte[8];
    	if (data[0] < 0) Arrays.fill(longData, 0, 2, (byte)-1);	// a time before 1970
    	System.arraycopy(data, 0, longData, 2, 6);
    	ByteBuffer wrapped = ByteBuffer.wrap(longData);
    	long output = wrapped.getLong();
    	
    	// Need to move to local time zone and create local date
        Calendar	localCal = Calendar.getInstance();
        Calendar	utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcCal.setTimeInMillis(output);
		// Mirror of the encrypt step: the UTC wall-clock fields are set in the default zone, so
		// the decrypted Timestamp shows the same wall-clock reading that encrypt started from.
		localCal.setTimeInMillis(0);
		localCal.set(Calendar.MILLISECOND, utcCal.get(Calendar.MILLISECOND));	
		localCal.set(Calendar.SECOND, utcCal.get(Calendar.SECOND));
		localCal.set(Calendar.MINUTE, utcCal.get(Calendar.MINUTE));
		localCal.set(Calendar.HOUR_OF_DAY, utcCal.get(Calendar.HOUR_OF_DAY));
		localCal.set(Calendar.DAY_OF_MONTH, utcCal.get(Calendar.DAY_OF_MONTH));		
		localCal.set(Calendar.MONTH, utcCal.get(Calendar.MONTH));		
		localCal.set(Calendar.YEAR, utcCal.get(Calendar.YEAR));

		Timestamp date = new Timestamp(localCal.getTimeInMillis());
		
		return (date);		
	}    
	
    /** 
     * Encrypts a java.sql.Timestamp.  The encrypted text when stored in an index maintains order.
     * @param data The data to be encrypted.
     * @return Ciphertext.
     * @throws SecurityException If this function fails.
     */
    public String encryptOrderPreserving(Timestamp data) throws SecurityException 
    {
    	long time = data.getTime();
    	// getNanos holds the whole fraction of a second, which overlaps the milliseconds in
    	// getTime. Both are stored so the exact Timestamp can be rebuilt.
    	int nanos = data.getNanos();
        // 12-byte layout: milliseconds as a big-endian long at offset 0, then nanos as a
        // big-endian int at offset 8. The absolute puts leave the position at 0, and array()
        // returns all 12 bytes.
        ByteBuffer encDataBytesBuffer = ByteBuffer.allocate(12);
        encDataBytesBuffer.putLong(0, time);
        encDataBytesBuffer.putInt(8, nanos);
        byte[] dataBytes = encDataBytesBuffer.array();
        byte[] encData = encryptOPE(dataBytes);
    	
	return (SDEUtils.bytesToStringOP(encData));	    
    }
    
    /** 
     * Decrypts a java.sql.Timestamp, previously encrypted with encryptOrderPreserving, and returns a java.sql.Timestamp.
     * @param encDataStr The encrypted data.
     * @return Cleartext.
     * @throws SecurityException If this function fails.
     */	      
    public Timestamp decryptOrderPreservingTS(String encDataStr) throws SecurityException 
    {
	byte[] encData = SDEUtils.stringToBytesOP(encDataStr);
	byte[] data = decryptOPE(encData);
	ByteBuffer wrapped = ByteBuffer.wrap(data);   	
    	long time = wrapped.getLong(0);
        int nanos = wrapped.getInt(8);
        Timestamp ts = new Timestamp(time);
        // Replaces the fractional second with the stored nanos, restoring the sub-millisecond
        // precision that the type-preserving Timestamp methods do not keep.
        ts.setNanos(nanos);
        
        return (ts);
    }  
 
    /** 
     * Encrypts a boolean.
     * @param data The data to be encrypted.
     * @return Ciphertext.
     * @throws SecurityException If this function fails.
     */
    public boolean encryptTypePreserving(boolean data) throws SecurityException
    { 
    	byte[] in = new byte[1];
    	in[0] = (byte)(data ? 1 : 0);
		// Only bit 0 is encrypted (bits = 1), so any non-zero ciphertext byte reads as true.
		return (encryptTypePreserving(in, 1)[0] != 0);
	}    
    
    /** 
     * Decrypts a boolean.
     * @param encData The encrypted data.
     * @return Cleartext.
     * @throws SecurityException If this function fails.
     */    
    public boolean decryptTypePreserving(boolean encData) throws SecurityException
    { 
    	byte[] in = new byte[1];
    	in[0] = (byte)(encData ? 1 : 0);
		return (decryptTypePreserving(in, 1)[0] != 0);
	}
    
    /** 
     * Encrypts the java.sql.blob data type.
     * @param data The data to be encrypted.
     * @return Ciphertext.
     * @throws SecurityException If this function fails.
     */
    public Blob encryptTypePreserving(Blob data) throws SecurityException
    {     	
    	Blob encData = null;
    	
    	try {
    		// JDBC Blob positions start at 1. length() is cast to int, so the whole content is
    		// read only when it is under 2^31 bytes.
    		byte[] enc = encryptTypePreserving(data.getBytes(1, (int)data.length()));
    		encData = new SerialBlob(enc);    		
    	} catch (SQLException e) {
			throw new SecurityException(e);
		}
        
    	return (encData);
    } 
    
    /** 
     * Decrypts the java.sql.blob data type, previously encrypted with encryptTypePreserving.
     * @param encData The encrypted data.
     * @return Cleartext.
     * @throws SecurityException If this function fails.
     */
    public Blob decryptTypePreserving(Blob encData) throws SecurityException
    {      	
    	Blob blob = null;
    	
    	try { 
    		byte[] data = decryptTypePreserving(encData.getBytes(1, (int)encData.length()));    		
    		blob = new SerialBlob(data);
    	} catch (SQLException e) {
    		throw new SecurityException(e);
    	}
        
    	return (blob);
    }
    
    /** 
     * Encrypts the java.sql.clob data type.
     * @param data The data to be encrypted.
     * @return Ciphertext.
     * @throws SecurityException If this function fails.
     */
    public Clob encryptTypePreserving(Clob data) throws SecurityException 
    {  
    	Clob encData = null;
    	
    	try {
    		// BMPOnly is fixed to true, so the text is processed as ISO-10646-UCS-2. The Clob
    		// decrypt overload passes the same value.
    		String enc = encryptTypePreserving(data.getSubString(1, (int)data.length()), true);    		
    		encData = new SerialClob(enc.toCharArray());   		
    	} catch (SQLException e) {
			throw new SecurityException(e);
		}
        
    	return (encData);
    }
    
    /** 
     * Decrypts the java.sql.clob data type, previously encrypted with encryptTypePreserving.
     * @param encData The encrypted data.
     * @return Cleartext.
     * @throws SecurityException If this function fails.
     */   
    public Clob decryptTypePreserving(Clob encData) throws SecurityException 
    { 
    	Clob clob = null;
    	
    	try {
    		String data = decryptTypePreserving(encData.getSubString(1, (int)encData.length()), true);       		
    		clob = new SerialClob(data.toCharArray()); 		
    	} catch (SQLException e) {
			throw new SecurityException(e);
		}
        
    	return (clob);
    }
    
    /** 
     * Encrypts the java.math.BigDecimal data type.  The unscaled value is encrypted as 12 bytes; sign and scale are kept.
     * @param data The data to be encrypted.
     * @return Ciphertext.
     * @throws SecurityException If this function fails.
     */
    public BigDecimal encryptTypePreserving(BigDecimal data) throws SecurityException 
    {  
    	BigDecimal encData = null;
    	
    	try {
	    	// Only the unscaled magnitude is encrypted, and scale and sign pass through. Example:
	    	// 12.34 is unscaled 1234 with scale 2, and the ciphertext keeps scale 2 and a positive
	    	// sign.
	    	int scale = data.scale();	
			BigInteger bi = data.unscaledValue();	
	        boolean bNegative = bi.signum() == -1;
	        bi = bi.abs();		
	    	// toByteArray is two's-complement, so a positive magnitude with its top bit set gets a
	    	// leading zero byte. A full 96-bit magnitude therefore arrives as 13 bytes.
	    	byte[] biBytes = bi.toByteArray();
	    	int biBytesLength = biBytes.length;
	    	// The limit is a magnitude below 2^96, that is 12 bytes. Anything longer, or 13 bytes
	    	// without a zero first byte, is refused. Because the throw sits inside the try,
	    	// callers receive it as a SecurityException.
	    	if (biBytesLength > 12) {		    
				if (biBytesLength != 13 || biBytes[0] != 0) throw new IllegalArgumentException("Value encryption is not supported");
				
				// Drop the leading sign byte
				byte [] newBytes = new byte[12];
				System.arraycopy(biBytes, 1, newBytes, 0, 12);
				biBytes = newBytes;
			} else biBytes = SDEUtils.addLeading(biBytes, (byte)0, 12 - biBytesLength); 
	    	biBytes = encryptTypePreserving(biBytes);  
	    	// A leading zero byte stops BigInteger from reading a ciphertext whose top bit is set
	    	// as negative. The original sign is then reapplied from bNegative.
	    	biBytes = SDEUtils.addLeading(biBytes, (byte)0, 1);
	    	BigInteger encBi = new BigInteger(biBytes);
	        if (bNegative) encBi = encBi.negate();
	    	encData = new BigDecimal(encBi, scale);			
		} catch (Exception e) {
			throw new SecurityException(e);
		}
        
    	return (encData);
    }
    
    /** 
     * Decrypts the java.math.BigDecimal data type, previously encrypted with encryptTypePreserving.
     * @param encData The encrypted data.
     * @return Cleartext.
     * @throws SecurityException If this function fails.
     */   
    public BigDecimal decryptTypePreserving(BigDecimal encData) throws SecurityException 
    { 
    	BigDecimal data = null;
    	
    	try {
    		int scale = encData.scale();	
			BigInteger bi = encData.unscaledValue();	
	        boolean bNegative = bi.signum() == -1;
	        bi = bi.abs();		
	    	byte[] biBytes = bi.toByteArray();
	    	int biBytesLength = biBytes.length;
	    	if (biBytesLength > 12) {
	    		// Same 12-byte limit and sign-byte handling as the encrypt side.
	    		if (biBytesLength != 13 || biBytes[0] != 0) throw new IllegalArgumentException("Value encryption is not supported");
	    		byte [] newBytes = new byte[12];
	    		System.arraycopy(biBytes, 1, newBytes, 0, 12);
	    		biBytes = newBytes;
	    	} else biBytes = SDEUtils.addLeading(biBytes, (byte)0, 12 - biBytesLength); 
	    	biBytes = decryptTypePreserving(biBytes);   
	    	biBytes = SDEUtils.addLeading(biBytes, (byte)0, 1);
	    	BigInteger dataBi = new BigInteger(biBytes);
	        if (bNegative) dataBi = dataBi.negate();
	    	data = new BigDecimal(dataBi, scale);			
		} catch (Exception e) {
			throw new SecurityException(e);
		}
        
    	return (data);
    }   	    
    /** 
	 * Encrypts an email address, using a selected session key, and returns the encrypted email address.
	 * @param in The data to be encrypted. Format of local-part@domain-part.
	 * @param maxLen Max length of the encrypted local-part.
	 * @return Encrypted email address.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not EMailAddress.
	 * @see SDEKeyGenParameterSpec#SDEPurpose EMailAddress encryption purpose
	 */
	public String encryptEMailAddress(String in, int maxLen) throws SecurityException
	{
		// Check that the session key is indeed of EMailAddress type
		if (purpose != SDEKey.PURPOSE_EMAIL_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {			
			byte[] inBuf = in.getBytes("UTF-8");
			// maxLen bounds the encrypted local part. decryptEMailAddress takes no length but
			// passes the same mode and a null format.
			byte[] outBuf = secretKey.encryptFPE(1, null, maxLen, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Decrypts an email address, using a selected session key, and returns the unencrypted email address.
	 * @param in The data to be decrypted. Format of local-part@domain-part.
	 * @return The original email address.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not EMailAddress.
	 * @see SDEKeyGenParameterSpec#SDEPurpose EMailAddress encryption purpose
	 */	
	public String decryptEMailAddress(String in) throws SecurityException
	{
		// Check that the session key is indeed of EMailAddress type
		if (purpose != SDEKey.PURPOSE_EMAIL_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {			
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.decryptFPE(1, null, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Encrypts a credit card number, using Format preserving encryption, and returns the encrypted credit card number.
	 * @param in The credit card number.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not CreditCard.
	 * @see SDEKeyGenParameterSpec#SDEPurpose CreditCard encryption purpose
	 */
	public String encryptCreditCard(String in) throws SecurityException
	{
		// Check that the session key is indeed of Credit card type
		if (purpose != SDEKey.PURPOSE_CREDIT_CARD_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {			
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.encryptFPE(2, null, 0, inBuf);
			// A null result from the token is reported as SecurityException rather than reaching
			// the String constructor.
			if (outBuf == null) throw new SecurityException("encryptCreditCard failed");			
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	} 

	/**
	 * Encrypts a credit card number, using a selected session key, and returns the encrypted credit card number.
	 * 
         * @param in The credit card number.  
	 * @param format A regular expression to replace the default format.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not CreditCard.
	 * @see SDEKeyGenParameterSpec#SDEPurpose CreditCard encryption purpose
	 */
	public String encryptCreditCard(String in, String format) throws SecurityException
	{
		// Check that the session key is indeed of Credit card type
		if (purpose != SDEKey.PURPOSE_CREDIT_CARD_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {			
			byte[] inBuf = in.getBytes("UTF-8");
			// format must be non-null here. The single-argument overload passes null instead,
			// which selects the default format.
			byte[] outBuf = secretKey.encryptFPE(2, format.toCharArray(), 0, inBuf);			
			if (outBuf == null) throw new SecurityException("encryptCreditCard failed");			
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	} 

	/**
	 * Decrypts a credit card number, using a selected session key, and returns the unencrypted credit card number.
	 * @param in The credit card number.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not CreditCard.
	 * @see SDEKeyGenParameterSpec#SDEPurpose CreditCard encryption purpose
	 */	
	public String decryptCreditCard(String in) throws SecurityException
	{
		// Check that the session key is indeed of Credit card type
		if (purpose != SDEKey.PURPOSE_CREDIT_CARD_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {			
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.decryptFPE(2, null, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Decrypts a credit card number, using a selected session key, and returns the unencrypted credit card number. 
	 * @param in The credit card number. 
	 * @param format A regular expression to replace the default format.
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not CreditCard.
	 * @see SDEKeyGenParameterSpec#SDEPurpose CreditCard encryption purpose
	 */	
	public String decryptCreditCard(String in, String format) throws SecurityException
	{
		// Check that the session key is indeed of Credit card type
		if (purpose != SDEKey.PURPOSE_CREDIT_CARD_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {			
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.decryptFPE(2, format.toCharArray(), inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Encrypts a US phone number, using format preserving encryption, and returns the encrypted U.S. phone number.
	 * @param in The U.S. phone number.
	 * @param format An optional regular expression to replace the default format.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not USPhone.
	 * @see SDEKeyGenParameterSpec#SDEPurpose USPhone encryption purpose
	 */
	public String encryptUSPhone(String in, String format) throws SecurityException
	{
		// Check that the session key is indeed of USPhone type
		if (purpose != SDEKey.PURPOSE_US_PHONE_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {
			// A null format is passed through as null, which selects the default format.
			char[] formatChars = (format == null) ? null : format.toCharArray();
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.encryptFPE(3, formatChars, 0, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Decrypts a U.S. phone number, using a selected session key, and returns the unencrypted U.S. phone number.
	 * @param in The U.S. phone number.
	 * @param format An optional regular expression to replace the default format. 
	 * @return The cleartext U.S. phone number.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not USPhone.
	 * @see SDEKeyGenParameterSpec#SDEPurpose USPhone encryption purpose
	 */

	public String decryptUSPhone(String in, String format) throws SecurityException
	{
		// Check that the session key is indeed of USPhone type
		if (purpose != SDEKey.PURPOSE_US_PHONE_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {
			char[] formatChars = (format == null) ? null : format.toCharArray();
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.decryptFPE(3, formatChars, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Encrypts a SSN, using format preserving encryption, and returns the encrypted SSN.
	 * @param in The social security number.
	 * @param format An optional regular expression to replace the default format.
	 * @return Ciphertext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not SocialSecurity.
	 * @see SDEKeyGenParameterSpec#SDEPurpose SocialSecurity encryption purpose
	 */
	public String encryptSSN(String in, String format) throws SecurityException
	{
		// Check that the session key is indeed of SSN type
		if (purpose != SDEKey.PURPOSE_SSN_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {
			char[] formatChars = (format == null) ? null : format.toCharArray();
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.encryptFPE(4, formatChars, 0, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Decrypts an SSN, using a selected session key, and returns the unencrypted SSN.
	 * @param in The social security number.
	 * @param format An optional regular expression to replace the default format. 
	 * @return Cleartext.
	 * @throws SecurityException If this function fails.
	 * @throws IllegalArgumentException If the purpose attribute of this session key is not SocialSecurity.
	 * @see SDEKeyGenParameterSpec#SDEPurpose SocialSecurity encryption purpose
	 */

	public String decryptSSN(String in, String format) throws SecurityException
	{
		// Check that the session key is indeed of SSN type
		if (purpose != SDEKey.PURPOSE_SSN_ENC) throw new IllegalArgumentException("Invalid purpose");		      

		try {
			char[] formatChars = (format == null) ? null : format.toCharArray();
			byte[] inBuf = in.getBytes("UTF-8");
			byte[] outBuf = secretKey.decryptFPE(4, formatChars, inBuf);
			return (new String(outBuf, "UTF-8"));
		} catch(UnsupportedEncodingException e) {
			throw new SecurityException(e);
		} catch (CKException e) {
			throw new SecurityException(e);
		}
	}
}
