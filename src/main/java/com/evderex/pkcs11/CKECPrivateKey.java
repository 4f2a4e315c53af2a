/*
 * Represents an EC private key in a slot and the operations done with it. generate and create
 * store a key of type CKK_EC, while find and list return existing keys. saveReadTemplate decodes
 * the curve parameters and point through ECCurve, and it throws CKException if the parameters
 * match no curve ECCurve knows or the point cannot be decoded. ecdh derives a temporary secret,
 * reads its value and destroys it. sign defaults to CKM_ECDSA, and getPublicKey creates and caches
 * a public key object from the curve and point.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Map;

public class CKECPrivateKey extends CKPrivateKey {

    CKECPrivateKey() {
        keyType = CK.CKK_EC;
    }

    /**
     * curve, point and pubKey stay null until a read or a factory method sets them; the getters
     * use null to decide whether to read.
     */
    ECCurve curve = null;
    ECPoint point = null;
    CKECPublicKey pubKey = null;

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

    /**
     * Builds the same attributes as generate's private template. CKA_DERIVE is true only when
     * derive is allowed and sign is not, so sign=true, derive=true yields derive=false.
     */
    public static CK_ATTRIBUTE[] getUnwrapTemplate(String name, Policy policy) {
        if (policy == null)
            policy = new Policy();
        return new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY),
            new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_EC),
            new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable),
            new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign),
            new CK_ATTRIBUTE(CK.CKA_DERIVE, policy.cka_derive && !policy.cka_sign),
            new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
        };
    }

    public static CKECPrivateKey generate(Slot slot, String name, Policy policy, ECCurve curve) throws CKException {
        CKECPrivateKey key = new CKECPrivateKey();
        if (policy == null)
            policy = new Policy();
        CK_ATTRIBUTE tPrv[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY),
            new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_EC),
            new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable),
            new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign),
            new CK_ATTRIBUTE(CK.CKA_DERIVE, policy.cka_derive && !policy.cka_sign),
            new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
        };
        CK_ATTRIBUTE tPub[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, false),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PUBLIC_KEY),
            new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_EC),
            new CK_ATTRIBUTE(CK.CKA_EC_PARAMS, curve.getOidBin()),
        };
        key.generateKeyPair(slot, CK.CKM_EC_KEY_PAIR_GEN, tPub, tPrv);
        // Only curve is set afterwards, so the first getPoint on a generated key reads from the
        // slot.
        key.curve = curve;
        key.policy = policy;
        key.name = name;
        return key;
    }

    public static CKECPrivateKey create(Slot slot, String name, Policy policy, ECCurve curve, BigInteger x) throws CKException {
        CKECPrivateKey key = new CKECPrivateKey();
        if (policy == null)
            policy = new Policy();
        CK_ATTRIBUTE t[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_PRIVATE_KEY),
            new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_EC),
            new CK_ATTRIBUTE(CK.CKA_EXTRACTABLE, policy.cka_extractable),
            new CK_ATTRIBUTE(CK.CKA_SIGN, policy.cka_sign),
            new CK_ATTRIBUTE(CK.CKA_DERIVE, policy.cka_derive && !policy.cka_sign),
            new CK_ATTRIBUTE(CK.CKA_EC_PARAMS, curve.getOidBin()),
            new CK_ATTRIBUTE(CK.CKA_VALUE, Utils.bigInt2Bytes(x, curve.getSize())),
            new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
        };
        key.create(slot, t);
        key.curve = curve;
        key.policy = policy;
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

    public byte[] ecdh(ECPoint point) throws CKException {
        byte[] encodedPoint = getCurve().derEncodePoint(point);
        CK_ATTRIBUTE t[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, false),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_SECRET_KEY),
            new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, CK.CKK_GENERIC_SECRET),
            new CK_ATTRIBUTE(CK.CKA_SENSITIVE, false),
            new CK_ATTRIBUTE(CK.CKA_VALUE_LEN, curve.getSize()),
        };
        // CKD_NULL asks PKCS#11 to apply no key derivation function, so the returned bytes are the
        // raw shared secret.
        CK_MECHANISM m = new CK_ECDH1_DERIVE_PARAMS(CK.CKD_NULL, encodedPoint, null);
        int derivedHandle = slot.deriveKey(m, handle, t);
        CK_ATTRIBUTE v[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_VALUE),
        };
        try {
            slot.getAttributeValue(derivedHandle, v);
        } finally {
            slot.destroyObject(derivedHandle);
        }
        return v[0].getValue();
    }

    public byte[] sign(byte[] data) throws CKException {
        return sign(CK.CKM_ECDSA, data);
    }

    public byte[] sign(int mechanism, byte[] data) throws CKException {
        // The third argument is twice the curve size, so a curve size of 32 gives 64.
        return sign(new CK_MECHANISM(mechanism), data, getCurve().getSize() * 2);
    }

    public CKECPublicKey getPublicKey() throws CKException {
        // The public key is created in the slot on the first call, with a null name and policy,
        // and the cached object is reused afterwards.
        if (pubKey == null)
            pubKey = CKECPublicKey.create(slot, null, null, getCurve(), getPoint());
        return pubKey;
    }

    public static CKECPrivateKey find(Slot slot, String name) {
        return (CKECPrivateKey)find(slot, CK.CKO_PRIVATE_KEY, CK.CKK_EC, name);
    }

    public static CKECPrivateKey find(Slot slot, long uid) {
        return find(slot, CKECPrivateKey.class, uid);
    }

    public static ArrayList<CKECPrivateKey> list(Slot slot) {
        return list(slot, CKECPrivateKey.class, CK.CKO_PRIVATE_KEY, CK.CKK_EC);
    }
}
