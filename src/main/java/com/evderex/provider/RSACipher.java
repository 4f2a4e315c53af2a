/*
 * Implements a JCE RSA cipher in which public-key work (encrypt, wrap) is delegated to SunJCE
 * using the key's software form, while private-key work (decrypt, unwrap) runs on the PKCS#11
 * token through a session. engineSetPadding fixes the mechanism, and each init resolves the OAEP
 * digest, MGF1 digest and label, then sizes a fresh buffer to the modulus. Update calls only
 * collect input, and engineDoFinal checks its length, runs the operation and resets the offset for
 * reuse. Wrapping a token secret key with OAEP instead finds the matching public key object on
 * that key's slot by a digest of the modulus.
 */
package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKRSAPublicKey;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.CK_RSA_PKCS_OAEP_PARAMS;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Slot;
import com.evderex.pkcs11.Utils;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each init clears the key of the other direction, so prvKey and pubKey are never both set after
 * init, and the instance serves one operation at a time.
 */
public final class RSACipher extends CipherSpi {
	// the private key, if we are in private mode
	private RSAPrivateKey prvKey = null;

	// the public key, if we are in public mode
	private RSAPublicKey pubKey = null;

	// padding mechanism, PKCS#1 v1.5 (CKM_RSA_PKCS) by default
	private int mechanismType = CK.CKM_RSA_PKCS;

	// cipher parameters for OAEP padding (CKM_SHA_1, CKG_MGF1_SHA1); each init starts from the
	// padding's own hash
	private int paddingHashType = CK.CKM_SHA_1;
	/**
	 * These hold the OAEP values resolved by the latest init and feed both getParameterSpec for
	 * SunJCE and CK_RSA_PKCS_OAEP_PARAMS for the token.
	 */
	private int oaepHashType = CK.CKM_SHA_1;
	private int oaepMgfType = CK.CKG_MGF1_SHA1;
	/**
	 * Null unless init received a spec, in which case it holds that spec's PSpecified label bytes.
	 */
	private byte[] oaepSource = null;

	// constant
	private static final byte[] EMPTY_BYTES = new byte[0];

	// buffer to hold plaintext/padded plaintext/ciphertext
	private byte[] buffer = null;
	/**
	 * Counts every input byte, even bytes past buffer.length, so a value above the buffer length
	 * marks oversized input.
	 */
	private int bufferOffset = 0;
	/**
	 * Kept so doFinal can give SunJCE the same mode and choose wrap over doFinal.
	 */
	private int opmode = 0;

	/**
	 * May be null; it is passed to SunJCE unchanged on each public-key operation.
	 */
	private SecureRandom secureRandom = null;

	// the oaep parameter spec, set by init() or upon first getParameterSpec()
	private OAEPParameterSpec oaepSpec = null;

	/**
	 * Set by engineWrap just before doFinal, which reads it only in WRAP_MODE.
	 */
	private Key wrappedKey = null;

	// maps a digest name to its PKCS#11 mechanism type
	private static int hashNameToType(String hashName) throws InvalidAlgorithmParameterException {
		// Upper-casing makes matching case-insensitive, so "sha-256" maps to CKM_SHA256, and both
		// SHA1 spellings give CKM_SHA_1.
		hashName = hashName.toUpperCase();
		if (hashName.equals("SHA1")) {
			return CK.CKM_SHA_1;
		} else if (hashName.equals("SHA-1")) {
			return CK.CKM_SHA_1;
		} else if (hashName.equals("SHA-256")) {
			return CK.CKM_SHA256;
		} else if (hashName.equals("SHA-384")) {
			return CK.CKM_SHA384;
		} else if (hashName.equals("SHA-512")) {
			return CK.CKM_SHA512;
		} else {
			throw new InvalidAlgorithmParameterException("OAEP hash algorithm not supported: " + hashName);
		}
	}

	/**
	 * Picks the MGF1 generator built on the same digest; init reaches it through hashNameToType,
	 * for example "SHA-384" to CKM_SHA384 to CKG_MGF1_SHA384.
	 */
	private static int hashTypeToMgfType(int hashType) throws InvalidAlgorithmParameterException {
		switch (hashType) {
		case CK.CKM_SHA_1:
			return CK.CKG_MGF1_SHA1;
		case CK.CKM_SHA256:
			return CK.CKG_MGF1_SHA256;
		case CK.CKM_SHA384:
			return CK.CKG_MGF1_SHA384;
		case CK.CKM_SHA512:
			return CK.CKG_MGF1_SHA512;
		default:
			throw new InvalidAlgorithmParameterException("OAEP MGF hash algorithm not supported: " + hashType);
		}
	}

	/**
	 * Gives the JCA standard digest name, used both for an OAEPParameterSpec and for the SunJCE
	 * transformation name.
	 */
	private static String hashTypeToName(int mechanismType) throws InvalidAlgorithmParameterException {
		switch (mechanismType) {
		case CK.CKM_SHA_1:
			return "SHA-1";
		case CK.CKM_SHA256:
			return "SHA-256";
		case CK.CKM_SHA384:
			return "SHA-384";
		case CK.CKM_SHA512:
			return "SHA-512";
		default:
			throw new InvalidAlgorithmParameterException("Unsupported OAEP hash algorithm: " + mechanismType);
		}
	}

	// maps a padding name to its PKCS#11 mechanism type
	private static int paddingToMechanismType(String padding) throws NoSuchPaddingException {
		// Both bare OAEPPadding and OAEPWith...AndMGF1Padding select CKM_RSA_PKCS_OAEP.
		padding = padding.toUpperCase();
		if (padding.equals("NOPADDING")) {
			return CK.CKM_RSA_X_509;
		} else if (padding.equals("PKCS1PADDING")) {
			return CK.CKM_RSA_PKCS;
		} else if (padding.equals("OAEPPADDING")) {
			return CK.CKM_RSA_PKCS_OAEP;
		} else if (padding.startsWith("OAEPWITH") && padding.endsWith("ANDMGF1PADDING")) {
			return CK.CKM_RSA_PKCS_OAEP;
		}
		throw new NoSuchPaddingException("Unsupported padding: " + padding);
	}

	/**
	 * Bare OAEPPadding means SHA-1.
	 */
	private static int oaepPaddingToHashType(String padding) throws NoSuchPaddingException {
		padding = padding.toUpperCase();
		if (padding.equals("OAEPPADDING")) {
			return CK.CKM_SHA_1;
		} else if (padding.startsWith("OAEPWITH") && padding.endsWith("ANDMGF1PADDING")) {
			// The digest lies between the 8-character prefix "OAEPWITH" and the 14-character
			// suffix "ANDMGF1PADDING", so "OAEPWITHSHA-256ANDMGF1PADDING" yields "SHA-256"; an
			// unknown digest is reported as a padding error rather than a parameter error.
			String hashName = padding.substring(8, padding.length() - 14);
			try {
				return hashNameToType(hashName);
			} catch (InvalidAlgorithmParameterException e) {
				throw new NoSuchPaddingException("padding not supported: " + padding);
			}
		}
		throw new NoSuchPaddingException("padding not supported: " + padding);
	}

	/**
	 * Inverse of hashTypeToMgfType, used when getParameterSpec rebuilds a JCA spec from the stored
	 * PKCS#11 MGF type.
	 */
	private static MGF1ParameterSpec mgfTypeToSpec(int mgfType) throws InvalidAlgorithmParameterException {
		switch (mgfType) {
		case CK.CKG_MGF1_SHA1:
			return MGF1ParameterSpec.SHA1;
		case CK.CKG_MGF1_SHA256:
			return MGF1ParameterSpec.SHA256;
		case CK.CKG_MGF1_SHA384:
			return MGF1ParameterSpec.SHA384;
		case CK.CKG_MGF1_SHA512:
			return MGF1ParameterSpec.SHA512;
		default:
			throw new InvalidAlgorithmParameterException("Unsupported OAEP MGF hash algorithm: " + mgfType);
		}
	}

	/**
	 * Rebuilds a SunJCE padding name from the stored mechanism so the public-key path can ask for
	 * an equivalent software cipher.
	 */
	private static String paddingTypeToName(int mechanismType, int oaepHashType) throws NoSuchPaddingException, InvalidAlgorithmParameterException {
		switch (mechanismType) {
		case CK.CKM_RSA_X_509:
			return "NOPadding";
		case CK.CKM_RSA_PKCS:
			return "PKCS1Padding";
		case CK.CKM_RSA_PKCS_OAEP:
			// Builds the SunJCE transformation suffix. For example, OAEP with CKM_SHA256 gives
			// "OAEPWithSHA-256AndMGF1Padding".
			return "OAEPWith" + hashTypeToName(oaepHashType) + "AndMGF1Padding";
		}
		throw new NoSuchPaddingException("padding not supported");
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Only NONE and ECB are accepted, both meaning a single RSA block; nothing is stored.
		mode = mode.toUpperCase();
		if (!mode.equals("NONE") && !mode.equals("ECB")) {
			throw new NoSuchAlgorithmException("Mode not supported: " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		mechanismType = paddingToMechanismType(padding);
		if (mechanismType == CK.CKM_RSA_PKCS_OAEP) {
			paddingHashType = oaepPaddingToHashType(padding);
			// The padding name sets only the label digest. Each init resets MGF1 to SHA-1, so
			// "OAEPWithSHA-256AndMGF1Padding" means SHA-256 with MGF1-SHA1. Other MGF digests need
			// an OAEPParameterSpec at init.
		}
	}

	@Override
	protected int engineGetBlockSize() {
		// Zero tells the JCA that this is not a block cipher.
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Ignores inputLen and reports the modulus size in bytes, since one RSA operation yields
		// at most one modulus-sized block; before any init it reports 0.
		return buffer == null ? 0 : buffer.length;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	/**
	 * Lazily builds and caches a spec from the current OAEP fields when init received none; for
	 * non-OAEP padding it returns null, which SunJCE then gets as no parameters.
	 */
	private AlgorithmParameterSpec getParameterSpec() throws InvalidAlgorithmParameterException {
		if (oaepSpec == null) {
			if (mechanismType != CK.CKM_RSA_PKCS_OAEP) {
				return null;
			}
			String oaepHashName = hashTypeToName(oaepHashType);
			MGF1ParameterSpec mgfSpec = mgfTypeToSpec(oaepMgfType);
			oaepSpec = new OAEPParameterSpec(oaepHashName, "MGF1", mgfSpec, PSource.PSpecified.DEFAULT);
		}
		return oaepSpec;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Any failure, checked or not, becomes a RuntimeException because this JCA method declares
		// no checked exceptions.
		try {
			AlgorithmParameterSpec spec = getParameterSpec();
			if (spec == null) {
				return null;
			}
			AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
			params.init(spec);
			return params;
		} catch (Throwable e) {
			throw new RuntimeException("Invalid algorithm parameters not supported");
		}
	}

	/**
	 * Shared by all three engineInit overloads. It chooses the key by mode, saves this provider's
	 * keys before use, and sizes the buffer from the modulus: a 2048-bit key gives 256 bytes.
	 */
	void init(int opmode, Key key, AlgorithmParameterSpec paramSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
		int bufSize = 0;

		this.opmode = opmode;

		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			prvKey = null;
			if (key instanceof RSAPublicKey) {
				pubKey = (RSAPublicKey) key;
			} else if (key instanceof java.security.interfaces.RSAPublicKey) {
				// A foreign RSA public key is wrapped in this provider's class so getSoftwareKey
				// and getBitSize are available later.
				pubKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey) key);
			} else {
				throw new InvalidKeyException("Invalid key type");
			}

			// A public key linked to a private key saves that private key first; a save failure
			// surfaces as InvalidKeyException.
			if (pubKey.prvKey != null) {
				try {
					pubKey.prvKey.save();
				} catch (KeyStoreException e) {
					throw new InvalidKeyException(e);
				}
			}

			bufSize = pubKey.getBitSize() / 8;
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			pubKey = null;
			// Only this provider's private keys are accepted, because decryption and unwrap go
			// through its pkcs11Key.
			if (key instanceof RSAPrivateKey) {
				prvKey = (RSAPrivateKey) key;
				try {
					prvKey.save();
				} catch (KeyStoreException e) {
					throw new InvalidKeyException(e);
				}
				try {
					bufSize = prvKey.getBitSize() / 8;
				} catch (KeyStoreException e) {
					throw new InvalidKeyException(e);
				}
			} else {
				throw new InvalidKeyException("Invalid key type");
			}
			break;
		default:
			throw new InvalidKeyException("Unknown mode: " + opmode);
		}

		// Without a spec, the padding's OAEP hash, MGF1-SHA1 and the empty label are used. A spec is
		// accepted only with OAEP padding.
		oaepHashType = paddingHashType;
		oaepMgfType = CK.CKG_MGF1_SHA1;
		oaepSource = null;
		oaepSpec = null;
		if (paramSpec != null) {
			if (mechanismType != CK.CKM_RSA_PKCS_OAEP) {
				throw new InvalidAlgorithmParameterException("Wrong padding parameter");
			}
			if (!(paramSpec instanceof OAEPParameterSpec)) {
				throw new InvalidAlgorithmParameterException("Wrong Parameters for OAEP Padding");
			}

			// Keeping the caller's spec makes getParameterSpec return it as given instead of
			// rebuilding one.
			oaepSpec = (OAEPParameterSpec) paramSpec;

			// The spec's digest replaces the one taken from the padding name.
			oaepHashType = hashNameToType(oaepSpec.getDigestAlgorithm());

			String mgfAlgName = oaepSpec.getMGFAlgorithm();
			if (!mgfAlgName.toUpperCase().equals("MGF1")) {
				throw new InvalidAlgorithmParameterException("Unsupported MGF algorithm: " + mgfAlgName);
			}

			AlgorithmParameterSpec mgfParam = oaepSpec.getMGFParameters();
			if (!(mgfParam instanceof MGF1ParameterSpec)) {
				throw new InvalidAlgorithmParameterException("Unsupported MGF hash");
			}

			String mgfHashName = ((MGF1ParameterSpec) mgfParam).getDigestAlgorithm();
			int mgfHashType = hashNameToType(mgfHashName);
			oaepMgfType = hashTypeToMgfType(mgfHashType);

			PSource s = oaepSpec.getPSource();
			if (!s.getAlgorithm().equals("PSpecified")) {
				throw new InvalidAlgorithmParameterException("Unsupported pSource " + s.getAlgorithm() + "; PSpecified only");
			}
			oaepSource = ((PSource.PSpecified) s).getValue();
		}

		// A new buffer on every init discards any input collected before re-initialization.
		buffer = new byte[bufSize];
		bufferOffset = 0;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
		this.secureRandom = secureRandom;
		try {
			init(opmode, key, null);
		} catch (InvalidAlgorithmParameterException e) {
			// Converted because this overload may only throw InvalidKeyException.
			throw new InvalidKeyException("Wrong parameters", e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
		this.secureRandom = secureRandom;
		init(opmode, key, algorithmParameterSpec);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
		this.secureRandom = secureRandom;
		OAEPParameterSpec spec = null;
		if (algorithmParameters != null) {
			try {
				// Only OAEP parameters can be read; parameters of any other kind are reported as a
				// key error.
				spec = algorithmParameters.getParameterSpec(OAEPParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidKeyException("Wrong parameters", e);
			}
		}
		init(opmode, key, spec);
	}

	// input beyond the buffer is only counted, so engineDoFinal can reject it
	private void update(byte[] in, int inOffset, int inLen) {
		// Empty or null input leaves the offset unchanged.
		if (inLen == 0 || in == null) {
			return;
		}
		// Once the running total passes the buffer length, no further bytes are copied, since
		// every later sum is larger still.
		if (bufferOffset + inLen <= buffer.length) {
			System.arraycopy(in, inOffset, buffer, bufferOffset, inLen);
		}
		bufferOffset += inLen;
	}

	@Override
	protected byte[] engineUpdate(byte[] in, int inOffset, int inLen) {
		update(in, inOffset, inLen);
		// RSA output appears only at doFinal, so both update overloads produce nothing.
		return EMPTY_BYTES;
	}

	@Override
	protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException {
		update(in, inOffset, inLen);
		return 0;
	}

	private byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchProviderException {
		// A fresh SunJCE Cipher is created and initialized on every call, so no software cipher
		// state is kept between operations.
		if (pubKey != null) {
			Cipher cipher = Cipher.getInstance("RSA/ECB/" + paddingTypeToName(mechanismType, oaepHashType), "SunJCE");
			cipher.init(opmode, pubKey.getSoftwareKey(), getParameterSpec(), secureRandom);
			if (opmode == Cipher.WRAP_MODE) {
				return cipher.wrap(wrappedKey);
			} else {
				return cipher.doFinal(buffer, 0, bufferOffset);
			}
		} else {
			// OAEP needs a parameter structure carrying the digest, MGF and label; the other
			// paddings need only the mechanism type.
			CK_MECHANISM m = mechanismType == CK.CKM_RSA_PKCS_OAEP ? new CK_RSA_PKCS_OAEP_PARAMS(oaepHashType, oaepMgfType, oaepSource) : new CK_MECHANISM(mechanismType);

			Session session = null;
			try {
				// do private key operation
				session = prvKey.pkcs11Key.decryptInit(m);
				// Output is allocated at modulus size, the most a decryption yields, and trimmed
				// to the length the token reports: a 256-byte block holding a 32-byte secret
				// returns a 32-byte copy.
				byte out[] = new byte[buffer.length];
				int outLen = session.decrypt(buffer, 0, bufferOffset, out, 0);
				return outLen == buffer.length ? out : Arrays.copyOf(out, outLen);
			} catch (CKException e) {
				// Argument and mechanism errors become parameter errors and every other token
				// error becomes a key error.
				switch (e.getRV()) {
				// CKR_ARGUMENTS_BAD
				case CK.CKR_ARGUMENTS_BAD:
				// CKR_MECHANISM_INVALID
				case CK.CKR_MECHANISM_INVALID:
				// CKR_MECHANISM_PARAM_INVALID
				case CK.CKR_MECHANISM_PARAM_INVALID:
					throw new InvalidAlgorithmParameterException(e);
				default:
					throw new InvalidKeyException(e);
				}
			} finally {
				// Closes the session after success or failure, once decryptInit has opened one.
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException {
		update(in, inOffset, inLen);
		// Rejects input longer than the modulus: 300 bytes fed to a 2048-bit key gives an offset
		// of 300, above 256.
		if (bufferOffset > buffer.length) {
			throw new IllegalBlockSizeException("Input must be under " + buffer.length + " bytes");
		}
		try {
			return doFinal();
		} catch (Exception e) {
			throw new BadPaddingException("engineDoFinal failed");
		} finally {
			// Resetting in finally lets the cipher be reused with the same key and parameters
			// after a completed or failed operation.
			bufferOffset = 0;
		}
	}

	@Override
	protected int engineDoFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		byte[] b = engineDoFinal(in, inOffset, inLen);
		// The result is computed before the size check, so a short output buffer still consumes
		// the collected input.
		if (outOffset + b.length > out.length) {
			throw new ShortBufferException("Output buffer is too small");
		}
		System.arraycopy(b, 0, out, outOffset, b.length);
		return b.length;
	}

	/**
	 * Derives an identifier from the public key: SHA-256 over the modulus at its minimal byte
	 * length, first 8 bytes, converted by Utils.bytesToUID and XORed with a fixed mask.
	 */
	private long getPubKeyUID() throws InvalidKeyException {
		MessageDigest sha256;
		try {
			sha256 = MessageDigest.getInstance("SHA-256", "SUN");
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e);
		} catch (NoSuchProviderException e) {
			throw new InvalidKeyException(e);
		}
		BigInteger N = pubKey.getModulus();
		int keyByteSize = Utils.bigIntByteSize(N);
		byte uid[] = Arrays.copyOf(sha256.digest(Utils.bigInt2Bytes(N, keyByteSize)), 8);
		return Utils.bytesToUID(uid) ^ 0x0F0F0F0F0F0F0F0FL;
	}

	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {
		// The token path applies only to OAEP and this provider's secret keys; the secret key is
		// saved first, and the public key must already exist on that key's slot.
		if (pubKey != null && (key instanceof SecretKey) && mechanismType == CK.CKM_RSA_PKCS_OAEP) {
			try {
				((SecretKey) key).save();
			} catch (KeyStoreException e) {
				throw new InvalidKeyException(e);
			}
			long pubKeyUID = getPubKeyUID();
			Slot slot = ((SecretKey) key).pkcs11Key.getSlot();
			CKRSAPublicKey pkcs11Key = slot.findObject(CKRSAPublicKey.class, pubKeyUID);
			if (pkcs11Key == null) {
				throw new InvalidKeyException("Public key not found");
			} else {
				// Uses the same OAEP digest, MGF and label that init resolved.
				CK_MECHANISM m = new CK_RSA_PKCS_OAEP_PARAMS(oaepHashType, oaepMgfType, oaepSource);
				try {
					return pkcs11Key.wrap(m, ((SecretKey) key).pkcs11Key);
				} catch (CKException e) {
					throw new InvalidKeyException(e);
				}
			}
		} else {
			// Otherwise the encoded key must fit in one RSA block and is wrapped through doFinal,
			// which reads wrappedKey in WRAP_MODE.
			byte[] encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0) {
				throw new InvalidKeyException("Could not obtain encoded key");
			}
			if (encoded.length > buffer.length) {
				throw new InvalidKeyException("CKKey is too long for wrapping");
			}
			wrappedKey = key;
			try {
				return doFinal();
			} catch (Exception e) {
				throw new InvalidKeyException("Wrapping failed", e);
			}
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		// Only secret keys can be unwrapped; other key types fail with an unchecked exception.
		if (wrappedKeyType != Cipher.SECRET_KEY) {
			throw new UnsupportedOperationException("wrappedKeyType == " + wrappedKeyType);
		}
		if (wrappedKey.length > buffer.length) {
			throw new InvalidKeyException("CKKey is too long for unwrapping");
		}
		// Built up front because the deferred path hands the mechanism to UnwrapInfo.
		CK_MECHANISM m = null;
		if (mechanismType == CK.CKM_RSA_PKCS_OAEP) {
			m = new CK_RSA_PKCS_OAEP_PARAMS(oaepHashType, oaepMgfType, oaepSource);
		} else {
			m = new CK_MECHANISM(mechanismType);
		}

		// check if the private key can be used for a plain decrypt operation
		boolean decrypt = false;
		// A policy read error leaves decrypt false, so the deferred path is taken.
		try {
			decrypt = prvKey.pkcs11Key.getPolicy().getDecrypt();
		} catch (CKException e) {
			// ignore
		}

		int keyType = SecretKey.algToKeyType(algorithm);

		if (decrypt) {
			try {
				// When plain decryption is allowed, the key bytes come back in memory and are
				// returned as a SecretKeySpec named by the algorithm.
				byte[] unwrappedData = engineDoFinal(wrappedKey, 0, wrappedKey.length);
				return new SecretKeySpec(unwrappedData, algorithm);
			} catch (IllegalBlockSizeException e) {
				throw new InvalidKeyException(e);
			} catch (BadPaddingException e) {
				throw new InvalidKeyException(e);
			}
		} else {
			// Otherwise the mechanism, token key and wrapped bytes go into UnwrapInfo and are
			// passed to a new SecretKey through initForUnwrap.
			UnwrapInfo unwrapInfo = new UnwrapInfo(m, prvKey.pkcs11Key, wrappedKey);
			return new SecretKey().initForUnwrap(unwrapInfo, keyType);
		}
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// The size is the modulus byte length times eight; the cast requires an RSAKey.
		return Utils.bigIntByteSize(((RSAKey) key).getModulus()) * 8;
	}
}
