/*
 * Wraps a certificate object held in a token slot. create parses or takes an X509Certificate and
 * stores it with attributes taken from that certificate; find and list look up existing ones.
 * prepareReadTemplate adds the value, category and private-key UID to the attributes CKObject
 * requests, and saveReadTemplate copies what comes back into value, privateKeyUID and the policy
 * flags. getValue and getPrivateKeyUID call read only while their field still holds its unset
 * value, and getX509 parses and caches the bytes from getValue. findCertByPrivateKeyUID narrows
 * the results of findCertsByPrivateKeyUID to a single certificate by latest notAfter date.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public final class CKCertificate extends CKObject {
    CKCertificate() {
        clazz = CK.CKO_CERTIFICATE;
    }

    /**
     * Stays null until a read, because create does not fill it, so the first getValue on a freshly
     * created certificate still reads from the slot.
     */
    byte[] value = null;
    X509Certificate cert = null;
    /**
     * Zero means not yet read, so a certificate whose stored UID really is 0 makes
     * getPrivateKeyUID call read on every call.
     */
    long privateKeyUID = 0;

    @Override
    void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
        super.prepareReadTemplate(template);
        addReadTemplate(template, CK.CKA_VALUE);
        addReadTemplate(template, CK.CKA_CERTIFICATE_CATEGORY);
        addReadTemplate(template, CK.KMIP_PRIVATE_KEY_UID); // private key UID
    }

    @Override
    void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
        super.saveReadTemplate(template);
        value = template.get(CK.CKA_VALUE).getValue();
        // Only a category value of exactly 2 sets cka_trusted; any other value leaves it false.
        policy.cka_trusted = (template.get(CK.CKA_CERTIFICATE_CATEGORY).toInt() == 2);
        privateKeyUID = template.get(CK.KMIP_PRIVATE_KEY_UID).toLong();
        // init default policy to false
        policy.cka_extractable = true;
        policy.cka_sensitive = policy.cka_private = policy.cka_encrypt = policy.cka_decrypt = policy.cka_sign = policy.cka_verify =
            policy.cka_wrap = policy.cka_unwrap = policy.cka_derive = false;
    }

    public byte[] getValue() throws CKException {
        if (value == null)
            read();
        return value;
    }

    /**
     * If parsing throws, cert stays null, so the next call parses again instead of returning a
     * stale result.
     */
    public X509Certificate getX509() throws CKException, CertificateException {
        if (cert == null) {
            byte[] value = getValue();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(value);
            cert = (X509Certificate)cf.generateCertificate(in);
        }
        return cert;
    }

    /**
     * The bytes are parsed before anything is written, so a malformed encoding throws
     * CertificateException without creating an object; the stored CKA_VALUE is then the
     * certificate's own re-encoding.
     */
    public static CKCertificate create(Slot slot, String name, Policy policy, byte[] value) throws CKException, CertificateException, CertificateEncodingException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(value);
        X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
        return create(slot, name, policy, cert);
    }

    public static CKCertificate create(Slot slot, String name, Policy policy, X509Certificate cert) throws CKException, CertificateEncodingException {
        // A null policy is replaced by a default Policy, whose cka_token decides whether the
        // object persists on the token.
        if (policy == null)
            policy = new Policy();
        CKCertificate certificate = new CKCertificate();
        // Subject, issuer and serial are taken from the parsed certificate so they match
        // CKA_VALUE. CKA_ID holds name2id(name).
        CK_ATTRIBUTE t[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, policy.cka_token),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_CERTIFICATE),
            new CK_ATTRIBUTE(CK.CKA_CERTIFICATE_TYPE, CK.CKC_X_509),
            new CK_ATTRIBUTE(CK.CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded()),
            new CK_ATTRIBUTE(CK.CKA_ISSUER, cert.getIssuerX500Principal().getEncoded()),
            new CK_ATTRIBUTE(CK.CKA_SERIAL_NUMBER, cert.getSerialNumber().toByteArray()),
            new CK_ATTRIBUTE(CK.CKA_VALUE, cert.getEncoded()),
            new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)),
        };
        certificate.create(slot, t);
        // policy and name are assigned only after the slot accepts the template, so a failing
        // create returns no half-built object.
        certificate.policy = policy;
        certificate.name = name;
        return certificate;
    }

    public static CKCertificate find(Slot slot, String name) {
        // Certificates have no key type, so -1 is passed where the key classes pass their CKK_
        // value.
        return (CKCertificate)find(slot, CK.CKO_CERTIFICATE, -1, name);
    }

    public static CKCertificate find(Slot slot, long uid) {
        return find(slot, CKCertificate.class, uid);
    }

    public static ArrayList<CKCertificate> list(Slot slot) {
        return list(slot, CKCertificate.class, CK.CKO_CERTIFICATE, -1);
    }

    public static ArrayList<CKCertificate> findCertsByPrivateKeyUID(Slot slot, long uid) {
        // also include the certificate stored under the complemented UID, without duplicates
        CKCertificate c = find(slot, CKCertificate.class, ~uid);
        // Searches only token objects of certificate class whose private-key UID attribute equals
        // uid exactly.
        CK_ATTRIBUTE t[] = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(CK.CKA_TOKEN, true),
            new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_CERTIFICATE),
            new CK_ATTRIBUTE(CK.KMIP_PRIVATE_KEY_UID, uid),
        };
        ArrayList<CKCertificate> list = list(slot, CKCertificate.class, t);
        // The complemented-UID match is appended only if no certificate in the list has the same
        // handle. For uid 5 that lookup uses ~5 = -6, and a hit already found by the template
        // search is not added twice.
        if (c != null) {
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).handle == c.handle) {
                    c = null;
                    break;
                }
            if (c != null)
                list.add(c);
        }
        return list;
    }

    /**
     * Returns null for no match and returns a single match without parsing it. With several
     * matches, the certificate with the strictly latest notAfter wins, and on equal dates the
     * earlier one in the list is kept.
     */
    public static CKCertificate findCertByPrivateKeyUID(Slot slot, long uid) {
        ArrayList<CKCertificate> list = findCertsByPrivateKeyUID(slot, uid);
        int n = list.size();
        if (n == 0)
            return null;
        if (n == 1)
            return list.get(0);
        CKCertificate best = null;
        Date bestDate = null;
        for (int i = 0; i < n; i++) {
            CKCertificate c = list.get(i);
            Date date = null;
            try {
                date = c.getX509().getNotAfter();
            } catch (CKException | CertificateException e) {
            }
            // A certificate whose date could not be read only holds the lead until the next one
            // replaces it. For example, the order unreadable, A, unreadable, later B ends with B.
            // If every date fails, the last certificate is returned.
            if (bestDate == null) {
                bestDate = date;
                best = c;
            } else if (date != null && date.after(bestDate)) {
                bestDate = date;
                best = c;
            }
        }
        return best;
    }

    public long getPrivateKeyUID() throws CKException {
        if (privateKeyUID == 0)
            read();
        return privateKeyUID;
    }
}
