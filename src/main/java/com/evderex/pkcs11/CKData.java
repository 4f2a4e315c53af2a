/*
 * Wraps a data object in a slot. create stores the given bytes with token, private and ID
 * attributes, and find and list return existing data objects. Only CKA_PRIVATE is added to the
 * attributes read back; saveReadTemplate sets the remaining policy flags to fixed values. getValue
 * fetches CKA_VALUE through getAttributeValue on every call instead of caching it.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.util.ArrayList;
import java.util.Map;

public final class CKData extends CKObject {
    CKData() {
        clazz = CK.CKO_DATA;
    }

    @Override
    void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        addReadTemplate(template, CK.CKA_PRIVATE);
    }

    @Override
    void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
        super.saveReadTemplate(template);
        policy.cka_private = template.get(CK.CKA_PRIVATE).toBool();
        // A data object is always reported as extractable and non-sensitive, whatever the token
        // holds.
        policy.cka_extractable = true;
        policy.cka_sensitive = false;
        // init default policy to false
        policy.cka_trusted = policy.cka_encrypt = policy.cka_decrypt = policy.cka_sign = policy.cka_verify =
            policy.cka_wrap = policy.cka_unwrap = policy.cka_derive = false;
    }

    /**
     * policy is dereferenced directly, so it must not be null here.
     */
    public static CKData create(Slot slot, String name, Policy policy, byte[] value) throws CKException {
        CKData data = new CKData();
        CK_ATTRIBUTE t[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token),
            new CK_ATTRIBUTE(CK.CKA_PRIVATE, policy.cka_private),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_DATA),
            new CK_ATTRIBUTE(CK.CKA_VALUE, value),
            new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
        };
        data.create(slot, t);
        data.policy = policy;
        data.name = name;
        return data;
    }

    public byte[] getValue() throws CKException {
        return getAttributeValue(CK.CKA_VALUE);
    }

    public static CKData find(Slot slot, String name) {
        return (CKData)find(slot, CK.CKO_DATA, -1, name);
    }

    public static CKData find(Slot slot, long uid) {
        return find(slot, CKData.class, uid);
    }

    public static ArrayList<CKData> list(Slot slot) {
        return list(slot, CKData.class, CK.CKO_DATA, -1);
    }

}
