/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). The natives of com.evderex.pkcs11.CryptoExtension: FPE, SPE and OPE on raw key
 * bytes, with the soft token's own ciphers. FPE here is the string mode (5) with the given format;
 * SPE permutes all the bits of its input. A failure gives null.
 */
package ekm;

final class Pkcs11CryptoExtension {
	private Pkcs11CryptoExtension() {
	}

	interface Run {
		byte[] run() throws Exception;
	}

	static byte[] orNull(Run r) {
		try {
			return r.run();
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] encryptFPE(int slotId, char[] format, int session, byte[] key, byte[] plain) {
		return orNull(() -> VendorFpe.encrypt(key, 5, format, 0, plain));
	}

	static byte[] decryptFPE(int slotId, char[] format, byte[] key, byte[] cipher) {
		return orNull(() -> VendorFpe.decrypt(key, 5, format, 0, cipher));
	}

	static byte[] encryptSPE(byte[] key, byte[] plaintext, int hashAlgorithm) {
		return orNull(() -> VendorCipher.spe(true, key, plaintext, plaintext.length * 8));
	}

	static byte[] decryptSPE(byte[] key, byte[] ciphertext, int hashAlgorithm) {
		return orNull(() -> VendorCipher.spe(false, key, ciphertext, ciphertext.length * 8));
	}

	static byte[] encryptOPE(byte[] key, byte[] plaintext) {
		return orNull(() -> VendorCipher.ope(true, key, plaintext));
	}

	static byte[] decryptOPE(byte[] key, byte[] ciphertext) {
		return orNull(() -> VendorCipher.ope(false, key, ciphertext));
	}
}
