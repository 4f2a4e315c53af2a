/*
 * Runs JCE cipher operations on keys held in a PKCS#11 token: each operation encrypts, decrypts,
 * wraps or unwraps through a session opened from the key. engineSetMode and engineSetPadding fix
 * the mode, the padding flag and the key type the mode needs, and engineInit validates the key and
 * parameter spec. Non-AAD modes build the mechanism and open a session at init, while CCM, GCM and
 * SIV wait until the first update or doFinal so that AAD passed in between can go into the
 * mechanism. Streaming modes pass each update to the token, and XTS, SIV and WRAP buffer all input
 * for one call at doFinal. Every final call returns the session to the key's slot, so the next
 * operation rebuilds its mechanism from the last init's parameters.
 */
package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CK_CCM_PARAMS;
import com.evderex.pkcs11.CK_GCM_PARAMS;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.DYCK_AES_SIV_PARAMS;
import com.evderex.pkcs11.Session;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements a symmetric cipher in java CipherSPI model
 *  supports ECB,CBC,CCM,GCM,CTR,OFB,CFB,XTS,SIV,WRAP modes.
 *  supports OFB,CFB modes with 64 bits blocks for DES3.
 *  XTS does not support wrap/unwrap, SIV supports only wrap/unwrap.
 */
public class SecretKeyCipher extends CipherSpi {
  
  /**
   * Provider key given at init. Its pkcs11Key opens sessions and performs wrap; for foreign-key
   * wrapping it opens the session the encoding is encrypted in.
   */
  private SecretKey secretKey = null;
  /**
   * Fixed by the subclass constructor. It is checked against the mode in engineSetMode and against
   * the key in engineInit, and it picks between AES and DES3 mechanisms.
   */
  private final int keyType;
  /**
   * True for WRAP_MODE and UNWRAP_MODE. ensureInit then opens no session, because provider keys
   * are wrapped and unwrapped by key-level calls.
   */
  private boolean wrap = false;
  /**
   * True for ENCRYPT_MODE and WRAP_MODE. It chooses encryptInit or decryptInit and the encrypt or
   * decrypt calls on the session.
   */
  private boolean encrypt = true;
  /**
   * Set by XTS, SIV and WRAP: update only appends to buffer, and doFinal sends the whole input to
   * the token in one call.
   */
  private boolean singleOp = false;
  /**
   * Spec given at init, or the IV generated or emptied there; prepareMechanism casts it to the
   * class engineInit checked for the mode.
   */
  private AlgorithmParameterSpec paramSpec = null;
  /**
   * Set by CCM, GCM and SIV. It defers ensureInit past engineInit and turns invalid-data errors
   * into AEADBadTagException.
   */
  private boolean aad = false;
  private boolean padding = false;
  private boolean initialized = false;
  /**
   * Input gathered by updateSingleOp; ensureInit resets it to EMPTY at the start of a single-shot
   * operation.
   */
  private byte[] buffer = null;
  /**
   * AAD for CCM and GCM, concatenated across engineUpdateAAD calls and read when the mechanism is
   * built.
   */
  private byte[] auth = null;
  /**
   * SIV AAD, with each engineUpdateAAD call kept as a separate header in call order; null when
   * none was given.
   */
  private LinkedList<byte[]> siv_headers = null;
  /**
   * Session of the running operation, null between operations; encdec and releaseSession return it
   * to the slot.
   */
  private Session session = null;
  /**
   * Mechanism last built by prepareMechanism, used by initSession, engineWrap and engineUnwrap.
   */
  private CK_MECHANISM mechanism = null;

  /**
   * Zero until engineSetMode runs; with zero, getMechanismType gives -1 and prepareMechanism
   * throws.
   */
  private int mode = 0;
  private static final int  ECB = 1;
  private static final int  CBC = 2;
  private static final int  CCM = 3;
  private static final int  GCM = 4;
  private static final int  OFB = 5;
  private static final int  CFB = 6;
  private static final int  CTR = 7;
  private static final int  XTS = 8;
  private static final int  SIV = 9;
  /**
   * Internal code for the "WRAP" mode name, which maps to the AES key wrap mechanisms.
   */
  private static final int  NIST = 10;
  
  /**
   * Shared zero-length array; nothing can be written into it, so sharing it as a starting buffer
   * or a return value is harmless.
   */
  private static final byte[] EMPTY = new byte[0];
  
  SecretKeyCipher(int keyType) {
    this.keyType = keyType;
  }
  
  /**
   * Throws unless the required key type equals the one this instance was built for, so a mode is
   * usable only with the matching subclass.
   */
  private void checkValidAlg(int keyType) throws NoSuchAlgorithmException {
	if (this.keyType == keyType) {
	  return;
	} else {
	  throw new NoSuchAlgorithmException("Mode not supported");
	}
  }

  /**
   * CCM, GCM, CTR, OFB128, CFB128 and WRAP need the AES key type, OFB64 and CFB64 need DES3, and
   * XTS and SIV need their own key types, while ECB and CBC are accepted for any. The 64 and 128
   * suffixes share a mode constant, and keyType later picks the mechanism.
   */
  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    mode = mode.toUpperCase();
    if (mode.equalsIgnoreCase("CCM")) {
      this.mode = CCM;
      checkValidAlg(CK.CKK_AES);
      aad = true;
    } else if (mode.equalsIgnoreCase("GCM")) {
      this.mode = GCM;
      checkValidAlg(CK.CKK_AES);
      aad = true;
    } else if (mode.equalsIgnoreCase("ECB")) {
      this.mode = ECB;
    } else if (mode.equalsIgnoreCase("CBC")) {
      this.mode = CBC;
    } else if (mode.equalsIgnoreCase("CTR")) {
      this.mode = CTR;
      checkValidAlg(CK.CKK_AES);
    } else if (mode.equalsIgnoreCase("OFB64")) {
      this.mode = OFB;
      checkValidAlg(CK.CKK_DES3);
    } else if (mode.equalsIgnoreCase("OFB128")) {
      this.mode = OFB;
      checkValidAlg(CK.CKK_AES);
    } else if (mode.equalsIgnoreCase("CFB64")) {
      this.mode = CFB;
      checkValidAlg(CK.CKK_DES3);
    } else if (mode.equalsIgnoreCase("CFB128")) {
      this.mode = CFB;
      checkValidAlg(CK.CKK_AES);
    } else if (mode.equalsIgnoreCase("XTS")) {
      this.mode = XTS;
      checkValidAlg(CK.DYCKK_AES_XTS);
      singleOp = true;
    } else if (mode.equalsIgnoreCase("SIV")) {
      this.mode = SIV;
      checkValidAlg(CK.DYCKK_AES_SIV);
      singleOp = true;
      aad = true;
    } else if (mode.equalsIgnoreCase("WRAP")) {
      this.mode = NIST;
      checkValidAlg(CK.CKK_AES);
      singleOp = true;
    } else {
      throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }
  }

  /**
   * PKCS5 padding depends on the mode already being set, as it is when a transformation string
   * such as AES/CBC/PKCS5Padding is parsed. It is accepted for CBC and WRAP only, where it selects
   * the _PAD mechanisms.
   */
  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (padding.equalsIgnoreCase("NOPADDING")) {
      this.padding = false;
    } else if (padding.equalsIgnoreCase("PKCS5PADDING")) {
      if (mode == CBC || mode == NIST) {
        this.padding = true;
      } else {
        throw new NoSuchPaddingException("padding not supported");
      }
    } else {
      throw new NoSuchPaddingException("padding not supported");
    }
  }

  @Override
  protected int engineGetBlockSize() {
    // DES3 (CKK_DES3) uses 8-byte blocks. Every other key type here uses 16.
    return (keyType == CK.CKK_DES3 ? 8 : 16);
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    // Single-shot modes add the bytes already buffered, because they are all processed at doFinal.
    // With no live session (wrap mode, or before an operation's first update or doFinal) the
    // length is asked on a session opened for the query alone.
    boolean query = (session == null);
    try {
      if (query) {
        prepareMechanism();
        initSession();
      }
      // The buffered bytes are added only when a session is live, because buffer may be null
      // before an operation starts. With 32 bytes buffered for XTS and inputLen 16, a 48-byte
      // array is sized by the token.
      byte[] temp = new byte[inputLen + (singleOp && !query ? (buffer.length) : 0)];
      return encdecLen(temp, 0, temp.length);
    } catch (GeneralSecurityException e) {
      throw new ProviderException(e);
    } finally {
      if (query) {
        releaseSession();
      }
    }
  }
  
  @Override
  protected byte[] engineGetIV() {
    // Only IvParameterSpec yields an IV here, so CCM and GCM specs give null.
    if (paramSpec == null) {
      return null;
    }
    if (paramSpec instanceof IvParameterSpec) {
      return ((IvParameterSpec)paramSpec).getIV();
    }
    return null;
  }
  
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Provider keys report their own bit size; other keys use their encoding, so 16 encoded
      // bytes give 128.
      if (key instanceof com.evderex.provider.SecretKey) {
          com.evderex.provider.SecretKey secretKey = (com.evderex.provider.SecretKey)key;
          try {
              return secretKey.getBitSize();
          } catch (KeyStoreException e) {
              throw new InvalidKeyException(e);
          }
      }
      
      byte[] encoded = key.getEncoded();
      if (encoded == null) {
          throw new InvalidKeyException("Invalid key value");
      }
      return (encoded.length * 8);
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    if (paramSpec == null) {
      return null;
    }
    try {
      // The SunJCE parameter type is "DESede" for DES3 keys, "GCM" in GCM mode, and "AES" for
      // every other case.
      AlgorithmParameters params = AlgorithmParameters.getInstance((keyType == CK.CKK_DES3 ? "DESede" : mode == GCM ? "GCM" : "AES"), "SunJCE");
      params.init(paramSpec);
      return params;
    } catch (GeneralSecurityException e) {
      throw new ProviderException("Could not encode parameters", e);
    }
  }
  
  // PKCS#11 mechanism codes for the current mode and key type
  private int getMechanismType() {
    // For ECB, CBC, OFB and CFB, any key type other than AES selects the DES3 mechanisms.
    switch (mode) {
      case ECB :
          return (keyType == CK.CKK_AES ? CK.CKM_AES_ECB : CK.CKM_DES3_ECB);
      case CBC :
          if (padding) {
            return (keyType == CK.CKK_AES ? CK.CKM_AES_CBC_PAD : CK.CKM_DES3_CBC_PAD);
          } else {
            return (keyType == CK.CKK_AES ? CK.CKM_AES_CBC : CK.CKM_DES3_CBC);
          }
      case CCM :
          return CK.CKM_AES_CCM;
      case GCM :
          return CK.CKM_AES_GCM;
      case NIST :
          return (padding ? CK.CKM_AES_KEY_WRAP_PAD : CK.CKM_AES_KEY_WRAP);
      case OFB :
          return (keyType == CK.CKK_AES ? CK.CKM_AES_OFB : CK.CKM_DES_OFB64);
      case CFB :
          return (keyType == CK.CKK_AES ? CK.CKM_AES_CFB128 : CK.CKM_DES_CFB64);
      case CTR :
          return CK.CKM_AES_CTR;
      case XTS :
          return CK.DYCKM_AES_XTS;
      case SIV :
          return CK.DYCKM_AES_SIV;
      default : return -1;
    }
  }

  /**
   * Builds a mechanism of the current mode's type whose parameter is the IV from the spec; for
   * WRAP without a caller IV it is the empty IV set in engineInit.
   */
  private CK_MECHANISM getMechIV(IvParameterSpec spec) {
    int mechanismType = getMechanismType();
    if (mechanism != null && mechanism.getType() == mechanismType) {
      mechanism.setBuffer(spec.getIV());
      return mechanism;
    }
    return new CK_MECHANISM(mechanismType, spec.getIV());
  }

  private CK_MECHANISM getMechSIV() {
    // The SIV headers are handed over as an array in the order engineUpdateAAD received them.
    return new DYCK_AES_SIV_PARAMS(siv_headers == null ? null : siv_headers.toArray(new byte[0][]));
  }

  /**
   * GCM parameters combine the spec's IV, the AAD collected so far in auth and the tag length in
   * bits from getTLen.
   */
  private CK_MECHANISM getMechGCM(GCMParameterSpec spec) {
    if (mechanism != null && mechanism.getType() == CK.CKM_AES_GCM) {
      ((CK_GCM_PARAMS)mechanism).init(spec.getIV(), auth, spec.getTLen());
      return mechanism;
    }
    return new CK_GCM_PARAMS(spec.getIV(), auth, spec.getTLen());
  }

  private CK_MECHANISM getMechCCM(CCMParameterSpec spec) {
    // CCM needs the total data size up front, so it comes from the spec together with the nonce,
    // AAD and tag size.
    return new CK_CCM_PARAMS(spec.getDataSize(), spec.getIV(), auth, spec.getTagSize());
  }

  /**
   * Used by update and doFinal, whose signatures cannot throw these checked exceptions, so
   * failures surface as ProviderException.
   */
  private void ensureInitOperation() {
    try {
      ensureInit();
    } catch (InvalidKeyException e) {
      throw new ProviderException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new ProviderException(e);
    }
  }
  
  /**
   * Starts the token operation with mechanism and keeps the returned session. Bad argument or
   * mechanism return values become InvalidAlgorithmParameterException; any other failure is blamed
   * on the key.
   */
  private void initSession() throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      session = encrypt ? secretKey.pkcs11Key.encryptInit(mechanism) : secretKey.pkcs11Key.decryptInit(mechanism);
    } catch (CKException e) {
      if (e.getRV() == CK.CKR_ARGUMENTS_BAD || e.getRV() == CK.CKR_MECHANISM_INVALID || e.getRV() == CK.CKR_MECHANISM_PARAM_INVALID) {
        throw new InvalidAlgorithmParameterException(e);
      } else {
        throw new InvalidKeyException(e);
      }
    }
  }

  /**
   * Returns the session to the key's slot instead of closing it, and ends the operation: the next
   * one initialises again. Calling it twice is harmless because session is cleared.
   */
  private void releaseSession() {
    if (session == null) {
      return;
    }
    secretKey.pkcs11Key.getSlot().releaseSession(session);
    session = null;
    initialized = false;
  }
  
  private void prepareMechanism() throws InvalidAlgorithmParameterException {
    mechanism = null;
    // The casts cannot fail after a successful engineInit, which checked that paramSpec has the
    // class each mode needs.
    switch (mode) {
      case ECB : {
          mechanism = new CK_MECHANISM(getMechanismType());
        }
        break;
      case CBC :
      case OFB :
      case CFB :
      case CTR :
      case NIST :
      case XTS : {
          mechanism = getMechIV((IvParameterSpec)paramSpec);
        }
        break;
      case SIV : {
          mechanism = getMechSIV();
        }
        break;
      case CCM : {
          mechanism = getMechCCM((CCMParameterSpec)paramSpec);
        }
        break;
      case GCM : {
          mechanism = getMechGCM((GCMParameterSpec)paramSpec);
        }
        break;
      default : {
          throw new InvalidAlgorithmParameterException("Invalid PKCS#11 mechanism");
        }
    }
  }
  
  /**
   * Lazily builds the mechanism and, except in wrap mode, opens the PKCS#11 session. It runs once
   * per operation; initialized stays true until releaseSession ends it, so AAD supplied after the
   * first update never reaches the mechanism.
   */
  private void ensureInit() throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (initialized) {
      return;
    }
    // A session still held here is closed rather than returned to the slot.
    buffer = null;
    if (session != null) {
      session.close();
    }
    session = null;
    prepareMechanism();
    // In wrap mode the session is opened by engineWrap itself, and only for keys that must be
    // wrapped by encryption.
    if (!wrap) {
      initSession();
    }
    // Single-shot modes start each operation with an empty buffer, so leftovers from an earlier
    // operation are not reused.
    if (singleOp) {
      buffer = EMPTY; 
    }

    // Reset only after prepareMechanism has read it, so the next operation starts with no AAD
    // unless more is supplied.
    if (aad) {
      auth = EMPTY;
    }
    initialized = true;
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
      
    // Forces ensureInit to build the mechanism again from the new key and parameters.
    initialized = false;
    // check and save key
    if (!(key instanceof SecretKey)) {
      throw new InvalidKeyException("Invalid key type");
    }
    secretKey = (SecretKey)key;
    
    try {
        secretKey.save(); 
    } catch (KeyStoreException e) {
        throw new InvalidKeyException(e);
    }
    
    try {
        if (secretKey.getKeyType() != keyType) {
          throw new InvalidKeyException("Invalid key type");
        }
    } catch (KeyStoreException e) {
        throw new InvalidKeyException(e);
    }

    // check opmode
    wrap = (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE);
    encrypt = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
    
    // check param spec
    paramSpec = algorithmParameterSpec;
    // The cases below only validate paramSpec or fill in a missing one; no token call is made
    // here.
    switch (mode) {
      case CBC :
      case OFB :
      case CFB :
      case CTR :
      case XTS : {
          if (wrap && mode == XTS) {
            throw new InvalidAlgorithmParameterException("XTS doesn't support wrap/unwrap");
          }
          // An IV is generated only when encrypting or wrapping without a spec; decrypting without
          // one fails below as missing IvParameterSpec.
          if (paramSpec == null && encrypt) {
            if (secureRandom == null) {
              throw new InvalidAlgorithmParameterException("Can't generate IV");
            }
            int size = engineGetBlockSize();
            if (mode == NIST) {
              size = 0;
            }
            byte[] iv = new byte[size];
            secureRandom.nextBytes(iv);
            paramSpec = new IvParameterSpec(iv);
          }
          if (paramSpec != null && paramSpec instanceof IvParameterSpec) {
            // The IV must equal the block size: 16 bytes for AES, XTS and CTR, and 8 bytes for
            // DES3 CBC, OFB64 and CFB64.
            if (((IvParameterSpec)paramSpec).getIV().length != engineGetBlockSize()) {
              throw new InvalidAlgorithmParameterException("Invalid IV length");
            }
          } else {
            throw new InvalidAlgorithmParameterException("IvParameterSpec required");
          }
      }
      break;
      case CCM : {
          if (!(paramSpec instanceof CCMParameterSpec)) {
            throw new InvalidAlgorithmParameterException("CCMParameterSpec required");
          }
      }
      break;
      case GCM : {
          if (!(paramSpec instanceof GCMParameterSpec)) {
            throw new InvalidAlgorithmParameterException("GCMParameterSpec required");
          }
      }
      break;
      case SIV : {
        // SIV is accepted only for wrap and unwrap.
        if (!wrap) {
          throw new InvalidAlgorithmParameterException("SIV doesn't support encrypt/decrypt");
        }
      }
      break;
      case NIST : {
        // WRAP takes no IV, stored as an empty IvParameterSpec, or an 8-byte one; any other length
        // is refused.
        if (paramSpec == null) {
          byte[] iv = new byte[0];
          paramSpec = new IvParameterSpec(iv);
        } else if (paramSpec instanceof IvParameterSpec) {
          int ivLen = ((IvParameterSpec)paramSpec).getIV().length;
          if (ivLen != 8) {
            throw new InvalidAlgorithmParameterException("Invalid IV length");
          }
        } else {
          throw new InvalidAlgorithmParameterException("IvParameterSpec required");
        }
      }
      break;
    }

    // AAD modes stop here so that AAD given before the first update or doFinal reaches the
    // mechanism; other modes open their session now, or only build the mechanism in wrap mode.
    if (aad) {
      auth = EMPTY;
      siv_headers = null;
    } else {
      ensureInit();
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // The spec class is GCMParameterSpec for GCM, CCMParameterSpec for CCM, and IvParameterSpec
    // for every other mode; null parameters pass a null spec on.
    AlgorithmParameterSpec spec = null;
    Class<? extends AlgorithmParameterSpec> clazz = javax.crypto.spec.IvParameterSpec.class;
    switch (mode) {
      case CCM : clazz = CCMParameterSpec.class;
        break;
      case GCM : {
          clazz = GCMParameterSpec.class;
        }
        break;
    }
    if (algorithmParameters != null) {
      try {
        spec = algorithmParameters.getParameterSpec(clazz);
      } catch (InvalidParameterSpecException ipse) {
        throw new InvalidAlgorithmParameterException("Wrong parameter");
      }
    }
    engineInit(opmode, key, spec, secureRandom);
  }

  /**
   * Parameter errors are reported as InvalidKeyException, the only checked exception this overload
   * allows.
   */
  @Override
  protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
      
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, secureRandom);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e);
    }
  }
  
  /**
   * Appends by building a new array each time: a 10-byte buffer plus a 6-byte input becomes a
   * 16-byte copy.
   */
  private void updateSingleOp(byte[] in, int inOffset, int inLen) {
    int oldSize = buffer.length;
    byte[] newBuffer = new byte[oldSize + inLen];
    if (oldSize > 0) {
      System.arraycopy(buffer, 0, newBuffer, 0, oldSize);
    }
    System.arraycopy(in, inOffset, newBuffer, oldSize, inLen);
    buffer = newBuffer;
  }
  
  @Override
  protected void engineUpdateAAD(byte[] src, int offset, int len) throws IllegalStateException, UnsupportedOperationException {
    // Allowed only in CCM, GCM and SIV mode.
    if (!aad) {
      throw new IllegalStateException("Cipher does not accept AAD");
    }
    if (mode == SIV) {
      if (siv_headers == null) {
        siv_headers = new LinkedList<byte[]>();
      }
      // Each SIV call keeps its own copy of the given range, so later changes to src do not affect
      // it.
      siv_headers.add(Arrays.copyOfRange(src, offset, offset + len));
    } else {
      int oldSize = auth.length;
      byte[] newBuffer = new byte[oldSize + len];
      if (oldSize > 0) {
        System.arraycopy(auth, 0, newBuffer, 0, oldSize);
      }
      System.arraycopy(src, offset, newBuffer, oldSize, len);
      auth = newBuffer;
    }
  }

  @Override
  protected byte[] engineUpdate(byte[] in, int inOffset, int inLen) {
    // Empty or null input returns at once without starting an operation or opening a session.
    if (inLen == 0 || in == null) {
      return EMPTY;
    }

    ensureInitOperation();
    if (singleOp) {
      updateSingleOp(in, inOffset, inLen);
      return EMPTY;
    }
    
    // The token is first asked for the output length with a null output buffer, following the
    // PKCS#11 length-query convention, and the result is trimmed if fewer bytes come back.
    int outLen = encdecUpdateLen(in, inOffset, inLen);
    byte[] out = new byte[outLen];
    int realOutLen = encdecUpdate(in, inOffset, inLen, out, 0);
    if (realOutLen == outLen) {
      return out;
    }
    return Arrays.copyOf(out, realOutLen);
  }

  @Override
  protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException {
    if (inLen == 0 || in == null) {
      return 0;
    }
    
    ensureInitOperation();
    if (singleOp) {
      updateSingleOp(in, inOffset, inLen);
      return 0;
    }
    int outLen = encdecUpdateLen(in, inOffset, inLen);
    // The length is checked before the real call, so a short buffer leaves the running operation
    // unchanged.
    if (outLen > out.length - outOffset) {
      throw new ShortBufferException();
    }
    return encdecUpdate(in, inOffset, inLen, out, outOffset);
  }
  
  /**
   * Output upper bound without asking the token: input plus three blocks when encrypting and one
   * when decrypting. AES encrypting 20 bytes gives 68.
   */
  private int getOutBufLen(int inLen) {
    int blockLen = (keyType == CK.CKK_DES3 ? 8 : 16);
    return inLen + (blockLen * (encrypt ? 3 : 1));
  }

  @Override
  protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
    ensureInitOperation();
    if (singleOp) {
      // Adds the final input to the buffer, ignoring null or empty input, and then processes the
      // whole buffer in one call.
      engineUpdate(in, inOffset, inLen);
      in = buffer;
      inOffset = 0;
      inLen = buffer.length;
    }
    // The array is sized by getOutBufLen rather than a token query, and is trimmed to the length
    // encdec reports.
    int outLen = getOutBufLen(inLen);
    byte[] out = new byte[outLen == 0 ? 1 : outLen];
    int realOutLen = encdec(in, inOffset, inLen, out, 0);
    if (realOutLen == outLen) {
      return out;
    }
    return Arrays.copyOf(out, realOutLen);
  }

  @Override
  protected int engineDoFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
    ensureInitOperation();
    if (singleOp) {
      if (in != null && inLen > 0) {
        engineUpdate(in, inOffset, inLen);
      }
      in = buffer;
      inOffset = 0;
      inLen = buffer.length;
    }
    // Here the exact length is asked of the token, which is needed to reject a short caller
    // buffer.
    int outLen = encdecLen(in, inOffset, inLen);
    if (outLen > (out.length - outOffset)) {
      throw new ShortBufferException();
    }
    return encdec(in, inOffset, inLen, out, outOffset);
  }
  
  /**
   * A null output buffer makes the call report only the needed length, without producing output.
   */
  private int encdecLen(byte[] in, int inOffset, int inLen) {
    try {
      return (encrypt ? session.encrypt(in, inOffset, inLen, null, 0) : session.decrypt(in, inOffset, inLen, null, 0));
    } catch (CKException e) {
      throw new ProviderException(e);
    }
  }

  /**
   * Every final call releases the session in the finally block, whether it succeeds or fails, so
   * the next operation starts again from the parameters of the last init.
   */
  private int encdec(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
    try {
      return (encrypt ? session.encrypt(in, inOffset, inLen, out, outOffset) : session.decrypt(in, inOffset, inLen, out, outOffset));
    } catch (CKException e) {
      // Length errors become IllegalBlockSizeException. Invalid data means a failed tag check in
      // CCM, GCM and SIV, and bad padding in other modes.
      switch (e.getRV()) {
        case CK.CKR_DATA_LEN_RANGE:
        case CK.CKR_ENCRYPTED_DATA_LEN_RANGE: {
            throw new IllegalBlockSizeException();
        }
        case CK.CKR_DATA_INVALID:
        case CK.CKR_ENCRYPTED_DATA_INVALID: {
            if (aad) {
              throw new AEADBadTagException();
            } else {
              throw new BadPaddingException();
            }
        }
        default:
            throw new ProviderException(e);
      }
    } finally {
      releaseSession();
    }
  }
  
  /**
   * Length query for a streaming update, using the same null-buffer convention as encdecLen.
   */
  private int encdecUpdateLen(byte[] in, int inOffset, int inLen) {
    try {
      return (encrypt ? session.encryptUpdate(in, inOffset, inLen, null, 0) : session.decryptUpdate(in, inOffset, inLen, null, 0));
    } catch (CKException e) {
      throw new ProviderException(e);
    }
  }

  private int encdecUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
    try {
      return (encrypt ? session.encryptUpdate(in, inOffset, inLen, out, outOffset) : session.decryptUpdate(in, inOffset, inLen, out, outOffset));
    } catch (CKException e) {
      throw new ProviderException(e);
    }
  }
  
  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // Provider secret, RSA and EC private keys are wrapped inside the token by the wrapping key;
    // any other key is wrapped by encrypting its encoding.
    CKKey wrappedPkcs11Key = null;
    try {
        if (key instanceof com.evderex.provider.SecretKey) {
          ((com.evderex.provider.SecretKey)key).save();
          wrappedPkcs11Key = ((com.evderex.provider.SecretKey)key).pkcs11Key;
        } else if (key instanceof com.evderex.provider.RSAPrivateKey) {
          ((com.evderex.provider.RSAPrivateKey)key).save();
          wrappedPkcs11Key = ((com.evderex.provider.RSAPrivateKey)key).pkcs11Key;
        } else if (key instanceof com.evderex.provider.ECPrivateKey) {
          ((com.evderex.provider.ECPrivateKey)key).save();
          wrappedPkcs11Key = ((com.evderex.provider.ECPrivateKey)key).pkcs11Key;
        } 
    } catch (KeyStoreException e) {
        throw new InvalidKeyException(e);
    }

    try {
      // The mechanism is rebuilt from the parameters of the last init, since a previous final call
      // may have ended the operation.
      prepareMechanism();
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e);
    }

    if (wrappedPkcs11Key != null) {
      try {
        return secretKey.pkcs11Key.wrap(mechanism, wrappedPkcs11Key, 0);
      } catch (CKException e) {
        throw new InvalidKeyException(e);
      }
    }
    byte[] encodedKey = key.getEncoded();
    if (encodedKey == null || encodedKey.length == 0) {
      throw new InvalidKeyException("Cannot get an encoding of the key to be wrapped");
    }

    // foreign keys are wrapped by encrypting their encoding
    try {
      // ensureInit opens no session in wrap mode, so the session for encrypting the encoding is
      // opened here.
      ensureInit();
      initSession();
    } catch (InvalidAlgorithmParameterException e) {
      throw new ProviderException(e);
    }

    try {
      return engineDoFinal(encodedKey, 0, encodedKey.length);
    } catch (BadPaddingException e) {
      throw new ProviderException(e);
    } finally {
      releaseSession();
    }
  }
  
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    try {
      prepareMechanism();
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e);
    }
    
    // The unwrap itself is carried out by the new key object, which receives the mechanism, the
    // wrapping key and the wrapped bytes.
    UnwrapInfo unwrapInfo = new UnwrapInfo(mechanism, secretKey.pkcs11Key, wrappedKey);

    switch (wrappedKeyType) {
    case Cipher.PRIVATE_KEY : {
        // Wrapped private keys must be RSA or EC; any other algorithm name is refused.
        if (wrappedKeyAlgorithm.equalsIgnoreCase("RSA")) {
          return new RSAPrivateKey().initForUnwrap(unwrapInfo);
        } else if (wrappedKeyAlgorithm.equalsIgnoreCase("EC")) {
          return new ECPrivateKey().initForUnwrap(unwrapInfo);
        } else { 
          throw new InvalidKeyException("Unsupported wrappedKeyAlgorithm " + wrappedKeyAlgorithm);
        }
    }
    case Cipher.SECRET_KEY : {
          // The key type of an unwrapped secret key comes from the algorithm name through
          // algToKeyType.
          return new SecretKey().initForUnwrap(unwrapInfo, SecretKey.algToKeyType(wrappedKeyAlgorithm));
    }
    default : throw new InvalidKeyException("Unsupported wrappedKeyType");
    }
  }
  
  /**
   * Cipher for AES keys, used by every mode except OFB64, CFB64, XTS and SIV.
   */
  public static final class AES extends SecretKeyCipher {
    public AES() { 
      super(CK.CKK_AES); 
    }
  }

  /**
   * Cipher for the key type XTS mode requires.
   */
  public static final class AESXTS extends SecretKeyCipher {
    public AESXTS() { 
      super(CK.DYCKK_AES_XTS); 
    }
  }

  /**
   * Cipher for the key type SIV mode requires; SIV itself is limited to wrap and unwrap.
   */
  public static final class AESSIV extends SecretKeyCipher {
    public AESSIV() { 
      super(CK.DYCKK_AES_SIV); 
    }
  }

  /**
   * Cipher for DES3 keys, using 8-byte blocks, 8-byte IVs and the OFB64 or CFB64 feedback
   * mechanisms.
   */
  public static final class DES3 extends SecretKeyCipher {
    public DES3() { 
      super(CK.CKK_DES3); 
    }
  }
}
