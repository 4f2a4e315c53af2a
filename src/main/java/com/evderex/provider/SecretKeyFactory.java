/*
 * Converts raw secret key material into this provider's SecretKey objects for the JCA
 * SecretKeyFactory API. A SecretKeySpec, either alone or wrapped in a KeyFactorySpec carrying key
 * parameters, is passed with a fixed Cryptoki key type to SecretKey.initForImport. Each nested
 * subclass fixes that key type. Exporting a key back to a spec is not supported.
 */
package com.evderex.provider;

import com.evderex.cryptoki.CK;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyFactory extends javax.crypto.SecretKeyFactorySpi {
    /**
     * Cryptoki key type constant set by the subclass and passed to every import this factory
     * performs.
     */
    private final int keyType;

    SecretKeyFactory(int keyType) {
        this.keyType = keyType;
    }

    @Override
    protected javax.crypto.SecretKey engineGenerateSecret(java.security.spec.KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null)
            throw new InvalidKeySpecException("keySpec == null");

        KeyParameters keyParams = null;
        KeyFactorySpec keyFactorySpec;
        // A KeyFactorySpec is unwrapped: its inner spec is what gets imported, and its params are
        // passed along; a bare spec imports with null params.
        if (keySpec instanceof KeyFactorySpec) {
            keyFactorySpec = (KeyFactorySpec) keySpec;
            keySpec = keyFactorySpec.original;
            keyParams = keyFactorySpec.params;
        }

        if (keySpec instanceof SecretKeySpec) {
            try {
                return new SecretKey().initForImport(keyParams, keyType, (SecretKeySpec) keySpec);
            } catch (KeyStoreException e) {
                // Import failures are rethrown as InvalidKeySpecException because that is the only
                // checked exception this SPI method declares.
                throw new InvalidKeySpecException(e);
            }
        }

        throw new InvalidKeySpecException("Must use SecretKeySpec or KeyFactorySpec; was " + keySpec.getClass().getName());
    }

    @Override
    protected java.security.spec.KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        // Always throws, whatever key or spec class is requested.
        throw new InvalidKeySpecException("Could not encode key");
    }

    @Override
    protected javax.crypto.SecretKey engineTranslateKey(javax.crypto.SecretKey key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("CKKey must not be null");

        // Keys already of this provider's type are returned unchanged rather than re-imported.
        if (key instanceof SecretKey)
            return key;

        if (key instanceof SecretKeySpec) {
            try {
                // A bare SecretKeySpec carries no key parameters, so the import gets null params.
                return new SecretKey().initForImport(null, keyType, (SecretKeySpec) key);
            } catch (KeyStoreException e) {
                throw new InvalidKeyException(e);
            }
        }

        throw new InvalidKeyException("CKKey must be instance of CKSecretKey or SecretKeySpec");
    }

    /**
     * Public no-argument constructors let the JCA framework instantiate each variant reflectively.
     */
    public static final class AES extends SecretKeyFactory {
        public AES() {
            super(CK.CKK_AES);
        }
    }

    public static final class AESSIV extends SecretKeyFactory {
        public AESSIV() {
            super(CK.DYCKK_AES_SIV);
        }
    }

    public static final class AESXTS extends SecretKeyFactory {
        public AESXTS() {
            super(CK.DYCKK_AES_XTS);
        }
    }

    public static final class DES3 extends SecretKeyFactory {
        public DES3() {
            super(CK.CKK_DES3);
        }
    }

    public static final class Hmac extends SecretKeyFactory {
        public Hmac() {
            super(CK.CKK_GENERIC_SECRET);
        }
    }
}
