package com.evderex.provider;

import com.evderex.cryptoki.CK;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

/**
 * Each nested subclass fixes the keyType and the sizes it allows. The key is generated on the
 * token when it is first saved: by use, or by KeyStore.setKeyEntry, which also names it.
 */
public class SecretKeyGenerator extends KeyGeneratorSpi {
    private final int keyType;
    // The allowed sizes in bits, the first being the default. Null allows any whole number of
    // bytes, with defaultSize as the default.
    private final int[] sizes;
    private final int defaultSize;
    private int bitSize;
    private KeyParameters keyParams = null;

    /**
     * bitSize starts at the default, so generateKey works without any init. defaultSize is not
     * checked against sizes, and every subclass lists it among them.
     */
    SecretKeyGenerator(int keyType, int defaultSize, int... sizes) {
        this.keyType = keyType;
        this.defaultSize = defaultSize;
        this.sizes = sizes;
        this.bitSize = defaultSize;
    }

    /**
     * With sizes null, any positive multiple of 8 passes, e.g. 8 or 264, but not 0 or 12.
     */
    private boolean isValidSize(int size) {
        if (sizes == null)
            return size > 0 && size % 8 == 0;
        for (int s : sizes)
            if (s == size)
                return true;
        return false;
    }

    /**
     * The token draws its own randomness, so random is not used.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        // Clears a size and key parameters left by an earlier init.
        bitSize = defaultSize;
        keyParams = null;
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        if (!isValidSize(keysize))
            throw new InvalidParameterException("Unsupported key size " + keysize);
        bitSize = keysize;
        keyParams = null;
    }

    /**
     * Takes a KeyGenSpec carrying a bit size (0 for the default) and KeyParameters.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A KeyGenSpec that wraps another spec is refused. Secret keys take only its bitSize and
        // params.
        if (!(params instanceof KeyGenSpec) || ((KeyGenSpec) params).original != null)
            throw new InvalidAlgorithmParameterException("KeyGenSpec with a bit size required");
        int size = ((KeyGenSpec) params).bitSize;
        // 0 selects defaultSize, which each subclass lists, so it passes the check below.
        if (size == 0)
            size = defaultSize;
        if (!isValidSize(size))
            throw new InvalidAlgorithmParameterException("Unsupported key size " + size);
        bitSize = size;
        keyParams = ((KeyGenSpec) params).params;
    }

    @Override
    protected javax.crypto.SecretKey engineGenerateKey() {
        // Returns a new unsaved key on each call. The token key appears at first save.
        return new SecretKey().initForGenerate(keyParams, keyType, bitSize);
    }

    public static final class AES extends SecretKeyGenerator {
        public AES() {
            super(CK.CKK_AES, 256, 128, 192, 256);
        }
    }

    public static final class AESSIV extends SecretKeyGenerator {
        public AESSIV() {
            // Each AES-SIV size is two AES keys: 256 = 2 * 128, 384 = 2 * 192, 512 = 2 * 256.
            super(CK.DYCKK_AES_SIV, 512, 256, 384, 512);
        }
    }

    public static final class AESXTS extends SecretKeyGenerator {
        public AESXTS() {
            // XTS takes two AES keys of equal size, here 2 * 128 or 2 * 256. 384 is not allowed.
            super(CK.DYCKK_AES_XTS, 512, 256, 512);
        }
    }

    /**
     * Triple DES keys are always three keys (192 bits with parity, 168 without).
     */
    public static final class DES3 extends SecretKeyGenerator {
        public DES3() {
            super(CK.CKK_DES3, 192, 168, 192);
        }
    }

    public static final class Hmac extends SecretKeyGenerator {
        public Hmac() {
            // Any whole number of bytes, 256 bits by default.
            super(CK.CKK_GENERIC_SECRET, 256, (int[]) null);
        }
    }
}
