package com.evderex.pkcs11;

/**
 * Implements additional cryptography functions over the normal PKCS#11 API.
 */
public final class CryptoExtension {
    static {
        // Like Library, this class may be the first one used, so it loads the library itself.
        System.loadLibrary("ekmpkcs11_jni");
    }

    /**
     * Unlike decryptFPE, this one also takes a session handle.
     */
    public static native byte[] encryptFPE(int slotId, char[] format, int session, byte[] key, byte[] plain);
    public static native byte[] decryptFPE(int slotId, char[] format, byte[] key, byte[] cipher);
    public static native byte[] encryptSPE(byte[] key, byte[] plaintext, int hashAlgorithm);
    public static native byte[] decryptSPE(byte[] key, byte[] ciphertext, int hashAlgorithm);
    public static native byte[] encryptOPE(byte[] key, byte[] plaintext);
    public static native byte[] decryptOPE(byte[] key, byte[] ciphertext);
}
