/*
 * RSA-PSS parameters; unlike the other subclasses, the caller supplies the mechanism code, and the
 * no-argument constructor leaves it at 0.
 */
package com.evderex.pkcs11;

public final class CK_RSA_PKCS_PSS_PARAMS extends CK_MECHANISM {
    public int hashAlg, mgf, sLen;

    public CK_RSA_PKCS_PSS_PARAMS() {
    }

    public CK_RSA_PKCS_PSS_PARAMS(int mechanism, int hashAlg, int mgf, int sLen) {
        super(mechanism);

        this.hashAlg = hashAlg;
        this.mgf = mgf;
        this.sLen = sLen;
    }
}
