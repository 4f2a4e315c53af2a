/*
 * Represents an EC public key in a slot, mirroring the private-key class. create stores the
 * curve's OID bytes and the point encoded by curve.derEncodePoint, and saveReadTemplate decodes
 * both back through ECCurve. getCurve and getPoint call read only while their field is still null.
 * verify wraps a mechanism number in a CK_MECHANISM before delegating to the inherited verify.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.io.IOException;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Map;

public class CKECPublicKey extends CKPublicKey {

    CKECPublicKey() {
        keyType = CK.CKK_EC;
    }

    ECCurve curve = null;
    ECPoint point = null;

    @Override
    void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        addReadTemplate(template, CK.CKA_EC_PARAMS);
        addReadTemplate(template, CK.CKA_EC_POINT);
    }

    @Override
    void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
        super.saveReadTemplate(template);
        curve = ECCurve.find(template.get(CK.CKA_EC_PARAMS).getValue());
        if (curve == null)
            throw new CKException("Unsupported EC curve", 0);
        try {
            point = curve.derDecodePoint(template.get(CK.CKA_EC_POINT).getValue());
        } catch (IOException e) {
            throw new CKException(e, "Can't decode ECPoint", 0);
        }
    }

    public static CKECPublicKey create(Slot slot, String name, Policy policy, ECCurve curve, ECPoint point) throws CKException {
        CKECPublicKey key = new CKECPublicKey();
        if (policy == null)
            policy = CKPublicKey.getDefaultPolicy();
        CK_ATTRIBUTE t[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY),
            new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_EC),
            new CK_ATTRIBUTE(CK.CKA_VERIFY, policy.cka_verify),
            new CK_ATTRIBUTE(CK.CKA_EC_PARAMS, curve.getOidBin()),
            new CK_ATTRIBUTE(CK.CKA_EC_POINT, curve.derEncodePoint(point)),
            new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
        };
        key.create(slot, t);
        key.policy = policy;
        // curve and point are set from the arguments, so the getters on a created key never need a
        // read.
        key.curve = curve;
        key.point = point;
        key.name = name;
        return key;
    }

    public ECCurve getCurve() throws CKException {
        if (curve == null)
            read();
        return curve;
    }

    public ECPoint getPoint() throws CKException {
        if (point == null)
            read();
        return point;
    }

    public static CKECPublicKey find(Slot slot, String name) {
        return (CKECPublicKey)find(slot, CK.CKO_PUBLIC_KEY, CK.CKK_EC, name);
    }

    public static CKECPublicKey find(Slot slot, long uid) {
        return find(slot, CKECPublicKey.class, uid);
    }

    public static ArrayList<CKECPublicKey> list(Slot slot) {
        return list(slot, CKECPublicKey.class, CK.CKO_PUBLIC_KEY, CK.CKK_EC);
    }

    /**
     * The mechanism number is wrapped without parameters, so mechanisms that need parameters
     * cannot use this overload.
     */
    public boolean verify(int mechanism, byte[] in, byte[] signature) throws CKException {
        return verify(new CK_MECHANISM(mechanism), in, signature);
    }

}
