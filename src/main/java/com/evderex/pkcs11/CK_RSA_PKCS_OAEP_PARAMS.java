package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

public final class CK_RSA_PKCS_OAEP_PARAMS extends CK_MECHANISM {
    public int hashAlg, mgf, source;
    public byte[] sourceData = null;

    /**
     * Leaves mechanism and source at 0, unlike the other constructor.
     */
    public CK_RSA_PKCS_OAEP_PARAMS() {
    }

    public CK_RSA_PKCS_OAEP_PARAMS(int hashAlg, int mgf, byte[] sourceData) {
        super(CK.CKM_RSA_PKCS_OAEP);

        this.hashAlg = hashAlg;
        this.mgf = mgf;
        // Always CKZ_DATA_SPECIFIED here, so sourceData is the label whenever this constructor is used.
        source = CK.CKZ_DATA_SPECIFIED;
        this.sourceData = sourceData;
    }
}
