package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM_INFO;
import com.evderex.pkcs11.Library;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Slot;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The main <b>DYADIC</b> provider supporting <b>EKM</b> operations. Each service is registered
 * only when the corresponding mechanism is supported in hardware:
 * <pre>
 *     RSA Key Factory and Key Pair Generator
 *     EC Key Factory and Key Pair Generator
 *     Key generators and factories: <b>DESede</b>, <b>AES</b>, <b>AESXTS</b>, <b>AESSIV</b>, <b>Hmac</b>
 *     Symmetric Encryption (Cipher wrapper):
 *          <b>DESede</b>: ECB, CBC, OFB64, CFB64
 *          <b>AES</b>: ECB, CBC, OFB128, CFB128, CTR, GCM, CCM, WRAP
 *          <b>AESXTS</b>: XTS
 *          <b>AESSIV</b>: SIV
 *     MACs: <b>CMAC</b>, <b>GMAC</b>, <b>HmacSHA1</b>, <b>HmacSHA256</b>, <b>HmacSHA384</b>, <b>HmacSHA512</b>
 *     EC providers: <b>ECDH</b>, <b>ECDSA</b> (NONE, SHA1, SHA256, SHA384, SHA512), <b>Schnorr</b>
 *     EDDSA providers: <b>EDDSA</b> key pair generator, <b>NONEwithEDDSA</b> signature
 *     LIMA providers: <b>LIMA</b> key pair generator and cipher
 *     RSA providers: <b>RSA</b> (NoPadding, PKCS1, OAEPWithMGF1), <b>RSA Signature</b> (NONEwithRSA, SHA1withRSA, SHA256withRSA, SHA384withRSA, SHA512withRSA)
 *     Hashers: <b>SHA-1</b>, <b>SHA-256</b>, <b>SHA-384</b>, <b>SHA-512</b>
 * </pre>
 * <b>Provider name</b>: "DYADIC"<p>
 * <b>Version</b>: 1.0<p>
 * <b>Description</b>: EvdeRex EKM security provider<p>
 *
 */

public final class DYCryptoProvider extends Provider {


    private static final long serialVersionUID = 1L;

    public static final String NAME = "DYADIC";

    Slot slot = null;
	/**
	 * Shared by every provider instance. Each constructor overwrites it, so the last provider
	 * built decides what getDefaultKeyStore returns.
	 */
	static KeyStore defaultKeyStore = null;
	/**
	 * Keyed by slot name, so providers on the same slot share one KeyStore. Access goes through
	 * the synchronized getKeyStoreBySlot.
	 */
	private static Map<String, KeyStore> stores = new HashMap<>();

	static {
		// Runs at class load, so getDefaultKeyStore has a value and the cache is seeded before any
		// provider is constructed.
		// With no default slot both stay empty; a provider on a named partition still loads.
		Slot slot = Slot.getDefault();
		if (slot != null) {
			defaultKeyStore = new KeyStore(slot);
			stores.put(slot.getName(), defaultKeyStore);
		}
	}
    
	static private CK_MECHANISM_INFO mechInfo = new CK_MECHANISM_INFO();

	/**
	 * Creates this provider.
	 */
	public DYCryptoProvider() {
		this(null);
	}
	
	/**
	 * It returns the defaultKeyStore value used by getDefaultKeyStore
	 * @return The KeyStore of the most recently constructed provider's slot
	 */
	public static KeyStore getDefaultKeyStore() {
		return defaultKeyStore;
	}
	
	/**
	 * Linear scan where order does not matter. An empty list returns false for every mechanism,
	 * which skips every gated registration.
	 */
	private static boolean isHwMech(int[] mechList, int mech) {
		for (int i = 0 ; i < mechList.length ; i++)
			if (mechList[i] == mech)
				return true;
		return false;
	}

	/**
	 * Builds the "|" separated list used by Supported* attributes with no leading separator.
	 * Appending "ECB" then "CBC" gives "ECB|CBC".
	 */
	private static void appendMode(StringBuffer buf, String mode) {
		if (buf.length() > 0)
			buf.append("|");
		buf.append(mode);
	}
	@Override
	public Provider configure(String configArg) {
		return new DYCryptoProvider(configArg);
	}

	/**
	 * Creates a provider and the corresponding {@link Slot Slot} associated to it.
	 * @param arg Partition name. If null or empty, it's retrieved from System.getProperty("ekm.partition"),
	 *            then from the EKM_PARTITION environment variable, and the default slot is used if neither is set
	 */
	public DYCryptoProvider(String arg) {
		// Must come first in the constructor. Registrations below go into the properties set up by
		// this call.
		super(NAME, 1.0, "EvdeRex EKM security provider");

		// Resolution order is argument, then system property, then environment variable, then
		// default slot. An empty string at any step falls through to the next.
		if (arg == null || arg.isEmpty())
			arg = System.getProperty("ekm.partition"); // -Dekm.partition=part1

		if (arg == null || arg.isEmpty()) // Checking if partition env variable is set
			arg = System.getenv().get("EKM_PARTITION");

		if (arg == null || arg.isEmpty())
			slot = Slot.getDefault();
		else {
			slot = Slot.find(arg);
		}
		// Also reached when the default slot cannot be found. In that case the message reports the
		// name as null.
		if (slot == null)
				throw new ProviderException(String.format("Partition %s not found", arg));

		// Replaces the static default for all instances, not only this one.
		defaultKeyStore = getKeyStoreBySlot(slot);

	    // Class names are this package plus the simple name. Nested classes use the binary "$"
	    // form, such as RSASignature$NONEwithRSA, so they resolve by class name.
	    final String prefix = this.getClass().getPackage().getName() + ".";

	    // Get the hardware mechanisms supported
	    long rvLen = Library.C_GetMechanismList(-1, null);
	    int rc = Library.rvErr(rvLen);
	    int mechCount = Library.rvValue(rvLen);
	    if (rc != 0)
	    	mechCount = 0;
	    int[] mechList = new int[mechCount];
	    // The second call fills the array only when there is something to fetch.
	    if (mechCount > 0)			// Only if there is a non zero amount of mechanism supported
	        Library.C_GetMechanismList(-1, mechList);

	    // Each outer mechanism gates the key factory or generator. The nested checks then add only
	    // the algorithms the hardware also lists.
	    if (isHwMech(mechList, CK.CKM_RSA_PKCS_KEY_PAIR_GEN)) {
	    	String RSAClasses = "java.security.interfaces.RSAPublicKey|java.security.interfaces.RSAPrivateKey";
		    put("KeyFactory.RSA", prefix + "RSAKeyFactory");
		    put("KeyPairGenerator.RSA", prefix + "RSAKeyPairGenerator");
		    put("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1", "RSA");
		    put("Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1", "RSA");

		    final boolean RPP = isHwMech(mechList, CK.CKM_RSA_PKCS);
		    StringBuffer modes = new StringBuffer();
		    if (RPP)
		    	appendMode(modes, "PKCS1PADDING");
		    if (isHwMech(mechList, CK.CKM_RSA_X_509))
		    	appendMode(modes, "NOPADDING");
		    if (isHwMech(mechList, CK.CKM_RSA_PKCS_OAEP))
		    	appendMode(modes, "OAEPPADDING|OAEPWITHSHA1ANDMGF1PADDING|OAEPWITHSHA-1ANDMGF1PADDING|OAEPWITHSHA-256ANDMGF1PADDING|OAEPWITHSHA-384ANDMGF1PADDING|OAEPWITHSHA-512ANDMGF1PADDING");
			// Cipher.RSA is registered only when at least one padding mechanism is present. The
			// padding list lists exactly those found.
			if (modes.length() > 0) {
			    put("Cipher.RSA", prefix + "RSACipher");
			    put("Cipher.RSA SupportedModes", "ECB");
			    put("Cipher.RSA SupportedKeyClasses", RSAClasses);
			    put("Cipher.RSA SupportedPaddings", modes.toString());
			}

		     // NONEwithRSA is gated by the same mechanism that enables PKCS1PADDING, not by a
		     // separate one.
		     if (RPP) {
				    put("Signature.NONEwithRSA SupportedKeyClasses", RSAClasses);
				    put("Signature.NONEwithRSA", prefix + "RSASignature$NONEwithRSA");
			 }

			 if (isHwMech(mechList, CK.CKM_SHA1_RSA_PKCS)) {			// Checking if this mech is supported in hardware
				    put("Signature.SHA1withRSA SupportedKeyClasses", RSAClasses);
				    put("Signature.SHA1withRSA", prefix + "RSASignature$SHA1withRSA");
				    put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
				    put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.5", "SHA1withRSA");
				    put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA1withRSA");
			 }
			 if (isHwMech(mechList, CK.CKM_SHA256_RSA_PKCS)) {			// Checking if this mech is supported in hardware
				    put("Signature.SHA256withRSA SupportedKeyClasses", RSAClasses);
				    put("Signature.SHA256withRSA", prefix + "RSASignature$SHA256withRSA");
				    put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");
				    put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.11", "SHA256withRSA");
			 }
			 if (isHwMech(mechList, CK.CKM_SHA384_RSA_PKCS)) {			// Checking if this mech is supported in hardware
				    put("Signature.SHA384withRSA SupportedKeyClasses", RSAClasses);
				    put("Signature.SHA384withRSA", prefix + "RSASignature$SHA384withRSA");
				    put("Alg.Alias.Signature.1.2.840.113549.1.1.12", "SHA384withRSA");
				    put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.12", "SHA384withRSA");
			 }
			 if (isHwMech(mechList, CK.CKM_SHA512_RSA_PKCS)) {			// Checking if this mech is supported in hardware
				    put("Signature.SHA512withRSA SupportedKeyClasses", RSAClasses);
				    put("Signature.SHA512withRSA", prefix + "RSASignature$SHA512withRSA");
				    put("Alg.Alias.Signature.1.2.840.113549.1.1.13", "SHA512withRSA");
				    put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.13", "SHA512withRSA");
			 }
	    }

	    if (isHwMech(mechList, CK.DYCKM_EDDSA_KEY_GEN)){
	    	 put("KeyPairGenerator.EDDSA", prefix + "EDDSAKeyPairGenerator");
	    	 put("Alg.Alias.KeyPairGenerator.EDDSA", "EDDSA");
	    	 if (isHwMech(mechList, CK.DYCKM_EDDSA)){			// Checking if this mech is supported in hardware
	    		 put("Signature.NONEwithEDDSA SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");
	    		 put("Signature.NONEwithEDDSA", prefix + "EDDSASignature$Raw");
		     }
	    }

	    if (isHwMech(mechList, CK.CKM_EC_KEY_PAIR_GEN)) {
	    	String ECClasses = "java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey";
		    put("KeyFactory.EC",    prefix + "ECKeyFactory");
		    put("Alg.Alias.KeyFactory.EllipticCurve", "EC");
		    put("KeyPairGenerator.EC", prefix + "ECKeyPairGenerator");
		    if (isHwMech(mechList, CK.CKM_ECDSA)){			// Checking if this mech is supported in hardware
		    	put("Signature.NONEwithECDSA", prefix + "ECDSASignature$Raw");
		    	put("Signature.NONEwithECDSA SupportedKeyClasses", ECClasses);
		    }

		    if (isHwMech(mechList, CK.CKM_ECDSA_SHA1)){			// Checking if this mech is supported in hardware
			    put("Signature.SHA1withECDSA", prefix + "ECDSASignature$SHA1");
			    put("Signature.SHA1withECDSA SupportedKeyClasses", ECClasses);
		    }

		    if (isHwMech(mechList, CK.CKM_ECDSA_SHA256)){			// Checking if this mech is supported in hardware
			    put("Signature.SHA256withECDSA", prefix + "ECDSASignature$SHA256");
			    put("Signature.SHA256withECDSA SupportedKeyClasses", ECClasses);
		    }

		    if (isHwMech(mechList, CK.CKM_ECDSA_SHA384)){			// Checking if this mech is supported in hardware
			    put("Signature.SHA384withECDSA", prefix + "ECDSASignature$SHA384");
			    put("Signature.SHA384withECDSA SupportedKeyClasses", ECClasses);
		    }

		    if (isHwMech(mechList, CK.CKM_ECDSA_SHA512)){			// Checking if this mech is supported in hardware
		        put("Signature.SHA512withECDSA", prefix + "ECDSASignature$SHA512");
		        put("Signature.SHA512withECDSA SupportedKeyClasses", ECClasses);
		     }

		    if (isHwMech(mechList, CK.CKM_ECDH1_DERIVE)){			// Checking if this mech is supported in hardware
		        put("KeyAgreement.ECDH", prefix + "ECDHKeyAgreement");
		        put("KeyAgreement.ECDH SupportedKeyClasses", ECClasses);
		    }
		    if (isHwMech(mechList, CK.DYCKM_SCHNORR)){			// Checking if this mech is supported in hardware
		    	put("Signature.Schnorr", prefix + "SchnorrSignature");
		    	put("Signature.Schnorr SupportedKeyClasses", ECClasses);
		    }
	    }
	    if (isHwMech(mechList, CK.CKM_AES_KEY_GEN)) {
		    put("KeyGenerator.AES", prefix + "SecretKeyGenerator$AES");
		    put("SecretKeyFactory.AES", prefix + "SecretKeyFactory$AES");
		    final StringBuffer modes = new StringBuffer();

		    if (isHwMech(mechList, CK.CKM_AES_ECB))
		    	appendMode(modes,"ECB");
		    if (isHwMech(mechList, CK.CKM_AES_CBC))
		    	appendMode(modes,"CBC");
		    if (isHwMech(mechList, CK.CKM_AES_OFB))
		    	appendMode(modes,"OFB128");
		    if (isHwMech(mechList, CK.CKM_AES_CFB128))
		    	appendMode(modes,"CFB128");
		    if (isHwMech(mechList, CK.CKM_AES_CTR))
		    	appendMode(modes,"CTR");
		    if (isHwMech(mechList, CK.CKM_AES_GCM))
		    	appendMode(modes,"GCM");
		    if (isHwMech(mechList, CK.CKM_AES_CCM))
		    	appendMode(modes,"CCM");
		    if (isHwMech(mechList, CK.CKM_AES_KEY_WRAP))
		    	appendMode(modes,"WRAP");

			// Modes come from the hardware list, but the padding list is fixed and does not depend
			// on any mechanism.
			if (modes.length() > 0) {
			    put("Cipher.AES", prefix + "SecretKeyCipher$AES");
			    put("Cipher.AES SupportedModes", modes.toString());
			    put("Cipher.AES SupportedPaddings", "NOPADDING|PKCS5PADDING");
			    put("Cipher.AES SupportedKeyFormats", "RAW");
			}

		    if (isHwMech(mechList, CK.CKM_AES_CMAC)){			// Checking if this mech is supported in hardware
			    put("Mac.CMAC", prefix + "Mac$CMAC");
		    }

		    if (isHwMech(mechList, CK.CKM_AES_GMAC)){			// Checking if this mech is supported in hardware
			    put("Mac.GMAC", prefix + "Mac$GMAC");
		    }
	    }
	    // Only the key generator and factory depend on this mechanism. The cipher additionally
	    // needs the nested one.
	    if (isHwMech(mechList, CK.DYCKM_AES_XTS_KEY_GEN)) {		// Checking if XTS key generation is supported
		    put("KeyGenerator.AESXTS", prefix + "SecretKeyGenerator$AESXTS");
		    put("SecretKeyFactory.AESXTS", prefix + "SecretKeyFactory$AESXTS");
		    if (isHwMech(mechList, CK.DYCKM_AES_XTS)){			// Checking if this mech is supported in hardware
			    put("Cipher.AESXTS", prefix + "SecretKeyCipher$AESXTS");		    	
			    put("Cipher.AESXTS SupportedModes", "XTS");
			    put("Cipher.AESXTS SupportedPaddings", "NOPADDING");
			    put("Cipher.AESXTS SupportedKeyFormats", "RAW");
		    }
	    }
	    if (isHwMech(mechList, CK.DYCKM_AES_SIV_KEY_GEN)) {
		    put("KeyGenerator.AESSIV", prefix + "SecretKeyGenerator$AESSIV");
		    put("SecretKeyFactory.AESSIV", prefix + "SecretKeyFactory$AESSIV");
		    if (isHwMech(mechList, CK.DYCKM_AES_SIV)){
			    put("Cipher.AESSIV", prefix + "SecretKeyCipher$AESSIV");		    	
			    put("Cipher.AESSIV SupportedModes", "SIV");
			    put("Cipher.AESSIV SupportedPaddings", "NOPADDING");
			    put("Cipher.AESSIV SupportedKeyFormats", "RAW");
		    }
	    }

	    if (isHwMech(mechList, CK.CKM_DES3_KEY_GEN)) {
		    put("KeyGenerator.DESede", prefix + "SecretKeyGenerator$DES3");
		    put("SecretKeyFactory.DESede", prefix + "SecretKeyFactory$DES3");
		    StringBuffer modes = new StringBuffer();
		    if (isHwMech(mechList, CK.CKM_DES3_ECB))
		    	appendMode(modes,"ECB");
		    if (isHwMech(mechList, CK.CKM_DES3_CBC))
		    	appendMode(modes,"CBC");
		    if (isHwMech(mechList, CK.CKM_DES_OFB64))
		    	appendMode(modes,"OFB64");
		    if (isHwMech(mechList, CK.CKM_DES_CFB64))
		    	appendMode(modes,"CFB64");

		    if (modes.length() > 0) {
			    put("Cipher.DESede", prefix + "SecretKeyCipher$DES3");
			    put("Cipher.DESede SupportedModes", modes.toString());
			    put("Cipher.DESede SupportedPaddings", "NOPADDING|PKCS5PADDING");
			    put("Cipher.DESede SupportedKeyFormats", "RAW");
		    }
	    }

	    if (isHwMech(mechList, CK.CKM_GENERIC_SECRET_KEY_GEN)) {
		    put("KeyGenerator.Hmac", prefix + "SecretKeyGenerator$Hmac");
		    put("SecretKeyFactory.Hmac", prefix + "SecretKeyFactory$Hmac");
		    put("Mac.Hmac SupportedKeyFormats", "RAW");

		    if (isHwMech(mechList, CK.CKM_SHA_1_HMAC)) {				// Checking if this mech is supported in hardware
			    put("Mac.HmacSHA1", prefix + "Mac$HmacSHA1");
			    put("Alg.Alias.Mac.OID.1.2.840.113549.2.7", "HmacSHA1");
			    put("Alg.Alias.Mac.1.2.840.113549.2.7", "HmacSHA1");
		    }

		    if (isHwMech(mechList, CK.CKM_SHA256_HMAC)) {				// Checking if this mech is supported in hardware
			    put("Mac.HmacSHA256", prefix + "Mac$HmacSHA256");
			    put("Alg.Alias.Mac.OID.1.2.840.113549.2.9", "HmacSHA256");
			    put("Alg.Alias.Mac.1.2.840.113549.2.9", "HmacSHA256");
		    }

		    if (isHwMech(mechList, CK.CKM_SHA384_HMAC)) {				// Checking if this mech is supported in hardware
			    put("Mac.HmacSHA384", prefix + "Mac$HmacSHA384");
			    put("Alg.Alias.Mac.OID.1.2.840.113549.2.10", "HmacSHA384");
			    put("Alg.Alias.Mac.1.2.840.113549.2.10", "HmacSHA384");
		    }

		    if (isHwMech(mechList, CK.CKM_SHA512_HMAC)) {				// Checking if this mech is supported in hardware
			    put("Mac.HmacSHA512", prefix + "Mac$HmacSHA512");
			    put("Alg.Alias.Mac.OID.1.2.840.113549.2.11", "HmacSHA512");
			    put("Alg.Alias.Mac.1.2.840.113549.2.11", "HmacSHA512");
		    }
	    }

	    if (isHwMech(mechList, CK.DYCKM_LIMA_KEY_GEN)) {
		    put("KeyPairGenerator.LIMA", prefix + "LIMAKeyPairGenerator");
		    put("Alg.Alias.KeyPairGenerator.LIMA", "LIMA");
		    put("Cipher.LIMA", prefix + "LIMACipher");
		    put("Cipher.LIMA SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");
	    }
	    
	    // Digests are registered unconditionally, whatever the mechanism list holds. "SHA-1" and
	    // "SHA1" both alias to "SHA".
	    put("MessageDigest.SHA", prefix + "MessageDigest$SHA1");
	    put("Alg.Alias.MessageDigest.SHA-1", "SHA");
	    put("Alg.Alias.MessageDigest.SHA1", "SHA");
	    put("MessageDigest.SHA-256", prefix + "MessageDigest$SHA256");
	    put("MessageDigest.SHA-384", prefix + "MessageDigest$SHA384");
	    put("MessageDigest.SHA-512", prefix + "MessageDigest$SHA512");

	    // The keystore service is bound to the slot name and resolves the slot each time an
	    // instance is requested.
	    putService(new KeyStoreService(this, prefix + "KeyStore", slot.getName()));
	}


	/**
	 * Retrieves from the local cache an existing KeyStore or we create a new one and keep it in the cache.
	 * @param slot A slot as previously retrieved from {@link Slot#getDefault()} or {@link Slot#find(String)}
	 * @return The KeyStore corresponding to the slot's name
	 */
	public static synchronized KeyStore getKeyStoreBySlot(Slot slot) {
		String name = slot.getName();
		KeyStore ks = stores.get(name);
		if (ks == null) {

			ks = new KeyStore(Slot.find(name));

			if (ks != null)
				stores.put(name, ks);
		}
		return ks;
	}
	/**
	 * Provides the factory for {@link com.evderex.provider.KeyStore}
	 */
	final class KeyStoreService extends Service {
		private String slotName;
		private int slotID;
		/**
		 * Leaves slotID at 0, so newInstance looks the slot up by name.
		 */
		public KeyStoreService(Provider p, String className, String slotName) {
			super(p, "KeyStore", "PKCS11", className, null, null);
			this.slotName = slotName;
		}
		/**
		 * Leaves slotName null, so newInstance looks the slot up by ID.
		 */
		public KeyStoreService(Provider p, String className, int slotID) {
			super(p, "KeyStore", "PKCS11", className, null, null);
			this.slotID = slotID;
		}
		@Override
		public boolean supportsParameter(Object obj) {
			return false;
		}
		@Override
		public Object newInstance(Object obj) {
            Slot slot = slotName == null ? Slot.find(slotID) : Slot.find(slotName);
	        // A slot that can no longer be found yields null rather than an exception.
	        if (slot == null)
		    	return null;

	        return getKeyStoreBySlot(slot);
		}
	}

	/**
	 * Represents a <b>PrivateKey</b> key store entry.
	 */
	public static final class KeyEntry implements java.security.KeyStore.Entry {
	        PrivateKey key;
            public KeyEntry(PrivateKey key) {
                this.key = key;
            }
	}

	/**
	 * Generates a self signed x509 certificate for the key, saving the key to the slot's {@link com.evderex.provider.KeyStore KeyStore} first
	 * @param priKey EC or RSA Private Key
	 * @param hashAlg Valid values: sha1, sha256, sha384, sha512 (SHA-256 if null or empty)
	 * @param subject X500 distinguished name. Example: CN=host.example, OU=Example Unit, O=Example Org, L=Example City, ST=Example State, C=US
	 * @param serialNumber The serial number.
	 * @param days The number of days from today.
	 * @return X509Certificate generated
	 * @throws CertificateException Generic Certificate Exception
	 */
	public X509Certificate SelfSign(PrivateKey priKey, String hashAlg, String subject, BigInteger serialNumber, int days) throws CertificateException {
		try {
			int hashMechanism = 0;

			if (hashAlg == null || hashAlg.isEmpty()) // By default, we use SHA256
				hashMechanism = CK.CKM_SHA256;
			else if (hashAlg.equalsIgnoreCase("SHA1") || hashAlg.equalsIgnoreCase("SHA-1"))
				hashMechanism = CK.CKM_SHA_1;
			else if (hashAlg.equalsIgnoreCase("SHA256") || hashAlg.equalsIgnoreCase("SHA-256"))
				hashMechanism = CK.CKM_SHA256;
			else if (hashAlg.equalsIgnoreCase("SHA384") || hashAlg.equalsIgnoreCase("SHA-384"))
				hashMechanism = CK.CKM_SHA384;
			else if (hashAlg.equalsIgnoreCase("SHA512") || hashAlg.equalsIgnoreCase("SHA-512"))
				hashMechanism = CK.CKM_SHA512;
			else
				throw new IllegalArgumentException("Invalid hashAlg");
			int privateHandle = 0;
			// The key is saved to this provider's slot keystore first, because the signing call
			// takes the key's PKCS#11 handle. Keys of any other type are rejected.
			if (priKey instanceof ECPrivateKey) {
				((ECPrivateKey) priKey).save(DYCryptoProvider.getKeyStoreBySlot(slot), null);
				privateHandle = ((ECPrivateKey) priKey).pkcs11Key.getHandle();
			} else if (priKey instanceof RSAPrivateKey) {
				((RSAPrivateKey) priKey).save(DYCryptoProvider.getKeyStoreBySlot(slot), null);
				privateHandle = ((RSAPrivateKey) priKey).pkcs11Key.getHandle();
			} else
				throw new IllegalArgumentException("Invalid key type");

			// The subject is required; only serialNumber may be null.
			char[] char_array_subject = subject.toCharArray();
			// Gives two's complement big-endian bytes, so 128 becomes {0x00, 0x80}.
			byte[] serial = serialNumber == null ? null : serialNumber.toByteArray();
			Session session = slot.getPersistentSession();
			byte[] bytes = session.DYC_SelfSignX509(privateHandle, hashMechanism, char_array_subject, serial, days);
			CertificateFactory certFactory = null;

			certFactory = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(bytes);
	        return (X509Certificate)certFactory.generateCertificate(in);
		} catch (CKException e) {
			throw new ProviderException(e);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}
}
