import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.evderex.advapi.SDEKey;
import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.Slot;
import com.evderex.provider.DYCryptoProvider;

/**
 * Uses the library as an application would: the DYADIC provider and its PKCS11 key store, then an
 * SDE key for one value.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The provider is registered before any getInstance call names "DYADIC"; otherwise that
		// call throws NoSuchProviderException.
		DYCryptoProvider provider = new DYCryptoProvider();
		Security.addProvider(provider);
		KeyStore store = KeyStore.getInstance("PKCS11", "DYADIC");
		// A KeyStore must be loaded before any other call, and every other call throws
		// KeyStoreException until then. Here there is no stream and no password.
		store.load(null, null);

		// An AES key and an RSA key pair, kept under aliases
		KeyGenerator kg = KeyGenerator.getInstance("AES", "DYADIC");
		kg.init(256);
		SecretKey aes = kg.generateKey();
		store.setKeyEntry("example-aes", aes, null, null);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "DYADIC");
		kpg.initialize(2048);
		KeyPair rsa = kpg.generateKeyPair();
		// KeyStore.setKeyEntry requires a certificate chain for a private key, so the RSA key is
		// stored together with this self-signed certificate.
		X509Certificate cert = provider.SelfSign(rsa.getPrivate(), "SHA256", "CN=example", BigInteger.ONE, 365);
		store.setKeyEntry("example-rsa", rsa.getPrivate(), null, new Certificate[] { cert });
		System.out.println("aliases: " + java.util.Collections.list(store.aliases()) + ", certificate " + cert.getSubjectX500Principal());

		byte[] message = "Attack at dawn".getBytes(StandardCharsets.UTF_8);

		// Encrypt and decrypt with the stored AES key
		Key key = store.getKey("example-aes", null);
		byte[] iv = new byte[12];
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "DYADIC");
		c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(message);
		// Decryption must use the same key, IV and 128-bit tag length as encryption, or doFinal
		// throws AEADBadTagException.
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		System.out.println("AES-GCM: " + HexFormat.of().formatHex(ct) + " -> " + new String(c.doFinal(ct), StandardCharsets.UTF_8));

		// Sign with the stored RSA key, verify with the public key
		Signature s = Signature.getInstance("SHA256withRSA", "DYADIC");
		s.initSign((PrivateKey) store.getKey("example-rsa", null));
		s.update(message);
		byte[] sig = s.sign();
		// No provider is named here, so the JCA picks the first installed provider that offers
		// SHA256withRSA.
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(rsa.getPublic());
		v.update(message);
		System.out.println("SHA256withRSA: " + sig.length + "-byte signature, verified " + v.verify(sig));

		// One value through an SDE key made on the default partition
		CKPRFKey.generate(Slot.getDefault(), "example-sde", null);
		SDEKey sde = SDEKey.findKey("example-sde");
		String card = "4111-1111-1111-1111";
		String enc = sde.encryptTypePreserving("customers", card);
		System.out.println("SDE: " + card + " -> " + enc + " -> " + sde.decryptTypePreserving("customers", enc));
	}
}
