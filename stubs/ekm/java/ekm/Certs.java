/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). Certificates: the self-signed X.509 of DYC_SelfSignX509, built by
 * BouncyCastle, and the link from a new certificate to the private key with its public key.
 */
package ekm;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ekm.Ekm.Fail;
import ekm.Ekm.Obj;
import ekm.Ekm.Partition;
import ekm.Ekm.Sess;

final class Certs {
	private Certs() {
	}

	static byte[] selfSign(Sess s, Obj k, int hash, String subject, byte[] serial, int days) throws Exception {
		String h = Ops.hashName(hash).replace("-", "");
		PrivateKey prv;
		PublicKey pub;
		String alg;
		if (k.keyType() == Ops.CKK_RSA) {
			prv = Ops.rsaPrivate(k);
			pub = Ops.rsaPublic(k);
			alg = h + "withRSA";
		} else if (k.keyType() == Ops.CKK_EC) {
			prv = Ops.ecPrivate(k);
			pub = Ops.ecPublic(k);
			alg = h + "withECDSA";
		} else
			throw new Fail(Ekm.CKR_KEY_TYPE_INCONSISTENT);
		// read as X500Principal reads it (RFC 2253: the last RDN of the string is the first encoded)
		X500Name name = X500Name.getInstance(new javax.security.auth.x500.X500Principal(subject).getEncoded());
		long now = System.currentTimeMillis() / 1000 * 1000;
		BigInteger sn = serial == null || serial.length == 0 ? new BigInteger(1, Ekm.random(8)) : new BigInteger(1, serial);
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, sn, new Date(now),
				new Date(now + days * 86400000L), name, pub);
		return b.build(new JcaContentSignerBuilder(alg).setProvider(Ops.BC).build(prv)).getEncoded();
	}

	/** The UID of the private key in the partition whose public key is the certificate's, or 0. */
	static long privateKeyUid(Partition p, byte[] der) {
		PublicKey pub;
		try {
			pub = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))).getPublicKey();
		} catch (Exception e) {
			return 0;
		}
		for (Obj o : p.objects.values()) {
			if (o.cls() != Ekm.CKO_PRIVATE_KEY)
				continue;
			if (pub instanceof RSAPublicKey && o.keyType() == Ops.CKK_RSA
					&& ((RSAPublicKey) pub).getModulus().equals(Ops.big(o, Ekm.CKA_MODULUS)))
				return o.num(Ekm.CKA_UID, 0);
			if (pub instanceof ECPublicKey && o.keyType() == Ops.CKK_EC && o.bytes(Ekm.CKA_EC_POINT) != null) {
				java.security.spec.ECPoint w = ((ECPublicKey) pub).getW();
				byte[] point = Ops.rawPoint(o.bytes(Ekm.CKA_EC_POINT));
				int n = (point.length - 1) / 2;
				if (new BigInteger(1, Arrays.copyOfRange(point, 1, n + 1)).equals(w.getAffineX())
						&& new BigInteger(1, Arrays.copyOfRange(point, n + 1, point.length)).equals(w.getAffineY()))
					return o.num(Ekm.CKA_UID, 0);
			}
		}
		return 0;
	}
}
