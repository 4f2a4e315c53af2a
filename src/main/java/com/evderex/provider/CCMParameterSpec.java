package com.evderex.provider;

import javax.crypto.spec.IvParameterSpec;

/**
 * The AEAD parameter specification for CCM mode.
 *
 */
public class CCMParameterSpec extends IvParameterSpec {
	/**
	 * Stored as given with no range check; the nonce itself is held by IvParameterSpec and read
	 * back through getIV.
	 */
	private int tagSize;
	private int dataSize;
	/**
	 * Constructs a CCMParameterSpec object.
	 *
	 * @param iv Authenticated encryption nonce
	 * @param tagSize The length in bits of the authentication tag.
	 * @param dataSize Supplies the information about the data when they are not immediately specified by the update calls.<p>
	 * For encryption, this argument holds the number of bytes that will be processed in the message data.<p>
	 * For decryption, this argument holds the total length in bytes of the ciphertext and authentication tag.
	 */
	public CCMParameterSpec(byte[] iv, int tagSize, int dataSize) {
		super(iv);
		this.tagSize = tagSize;
		// The meaning depends on direction. For decryption it includes the tag: 100 ciphertext
		// bytes with a tagSize of 128 bits (16 bytes) gives 116.
		this.dataSize = dataSize;
	}
	/**
	 * Returns the length of the authentication tag in bits
	 * @return The length in bits of the authentication tag
	 */
	public int getTagSize() {
		return tagSize;
	}
	/**
	 * Returns the information about the data that was specified by the constructor
	 * @return Holds the number of bytes that will be processed in the message data for encryption,
	 * or the total length in bytes of the ciphertext and authentication tag for decryption.
	 */
	public int getDataSize() {
		return dataSize;
	}

}
