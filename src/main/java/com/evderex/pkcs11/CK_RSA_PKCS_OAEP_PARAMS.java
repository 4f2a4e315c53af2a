package com.evderex.pkcs11;

public final class CK_RSA_PKCS_OAEP_PARAMS extends CK_MECHANISM {
    public int hashAlg, mgf, source;
    public byte[] sourceData = null;

    /**
     * Leaves mechanism and source at 0, unlike the other constructor.
     */
    public CK_RSA_PKCS_OAEP_PARAMS() {
    }

    public CK_RSA_PKCS_OAEP_PARAMS(int hashAlg, int mgf, byte[] sourceData) {
        super(9); // CKM_RSA_PKCS_OAEP

        this.hashAlg = hashAlg;
        this.mgf = mgf;
        // Always 1 here, so sourceData is the label whenever this constructor is used.
        source = 1; // CKZ_DATA_SPECIFIED
        this.sourceData = sourceData;
    }
}
