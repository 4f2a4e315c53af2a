/*
 * Exposes the objects of one PKCS#11 token slot as a Java KeyStore, with aliases matched to token
 * object names. Lookups first check a Hashtable of cached entries. On a miss they search the
 * token, wrap the object in a provider key or certificate class, and cache the result.
 * engineAliases rebuilds the cache from a full token scan. Every write first calls login with the
 * caller's password, which may open a security-officer session, then deletes or replaces token
 * objects and evicts the alias from the cache.
 */
package com.evderex.provider;

import com.evderex.cryptoki.CK;
import com.evderex.pkcs11.CKCertificate;
import com.evderex.pkcs11.CKECPrivateKey;
import com.evderex.pkcs11.CKEDDSAPrivateKey;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.CKLIMAPrivateKey;
import com.evderex.pkcs11.CKObject;
import com.evderex.pkcs11.CKRSAPrivateKey;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.Slot;
import com.evderex.pkcs11.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.crypto.spec.SecretKeySpec;

public final class KeyStore extends KeyStoreSpi
{
Slot slot = null;

/**
 * A cached alias holds a key, a certificate, or both; a null key with a certificate set marks a
 * trusted-certificate entry, and the find methods classify cached entries by which field is set.
 */
private static class Entry
{
Key key = null;
CKCertificate cert = null;
Entry(Key key) { this.key = key; }
}

/**
 * Set only after a successful login whose password tokens begin with USERNAME and SO; an empty or
 * null password logs such a session out, and setCertificateEntry checks this flag to also store a
 * trusted public key.
 */
private boolean loggedInSO = false;

private Hashtable<String,Entry> map = new Hashtable<String,Entry>(); // This map may be out of sync with the token

/**
 * Only the cached entry is dropped and the token object stays, so the next lookup of this alias
 * searches the token again.
 */
private synchronized void removeMapAlias(String alias)
{
map.remove(alias);
}

public KeyStore(Slot slot)
{
this.slot = slot;
}

public Slot getSlot()
{
return slot;
}


void register(Key key, String alias)
{
}


/**
 * Renames the token object behind a provider key and evicts both the old and new alias, so later
 * lookups under either name reach the token again; null arguments, a key without a token object or
 * an unchanged name leave everything as is.
 */
synchronized void setAlias(Key key, String alias) throws KeyStoreException
{
if(alias == null) return;
if(key == null) return;
try
{
CKKey pkcs11Key = getPkcs11Key(key);
if(pkcs11Key == null) return;
String old = pkcs11Key.getName();

if(alias.equals(old)) return;

pkcs11Key.setName(alias);

removeMapAlias(old);
removeMapAlias(alias);
}
catch (CKException e) { throw new KeyStoreException(e); }
}

/**
 * A cached entry counts only if it has a key, so a cached certificate-only entry returns null
 * without searching the token; on a miss private keys are tried before secret keys, and each
 * search caches what it finds.
 */
private synchronized Entry findKeyEntry(String alias)
{
Entry entry;
entry = map.get(alias);
if(entry != null)
{
if(entry.key != null) return entry;
return null;
}
entry = findPrivateKeyEntry(alias);
if(entry != null) return entry;
return findSecretKeyEntry(alias);
}

/**
 * Any cached entry is returned whatever its kind; otherwise key searches run first and a
 * certificate search last.
 */
private synchronized Entry findAnyEntry(String alias)
{
Entry entry = map.get(alias);
if(entry != null) return entry;
entry = findKeyEntry(alias);
if(entry != null) return entry;
return findCertEntry(alias);
}

/**
 * A cached entry that also carries a certificate is rejected even if its key is secret; a token
 * hit is wrapped in SecretKey and cached.
 */
private synchronized Entry findSecretKeyEntry(String alias)
{
if(!isPrintableAlias(alias)) return null;
Entry entry = map.get(alias);
if(entry != null)
{
if(entry.cert != null) return null;
if(entry.key instanceof SecretKey) return entry;
return null;
}
CKSecretKey pkcs11Key = CKSecretKey.find(slot, alias);
if(pkcs11Key == null) return null;
entry = new Entry(new SecretKey(pkcs11Key));
map.put(alias, entry);
return entry;
}

/**
 * Token private keys are wrapped by type (RSA, EC, LIMA, EDDSA); any other class, or a failure to
 * read the UID, yields null and caches nothing.
 */
private synchronized Entry findPrivateKeyEntry(String alias)
{
if(!isPrintableAlias(alias)) return null;
Entry entry = map.get(alias);
if(entry != null)
{
if(entry.key instanceof PrivateKey) return entry;
return null;
}
CKObject pkcs11Key = slot.findObject(CK.CKO_PRIVATE_KEY, -1, alias);
if(pkcs11Key == null) return null;
Key key;
if(pkcs11Key instanceof CKRSAPrivateKey) key = new RSAPrivateKey((CKRSAPrivateKey)pkcs11Key);
else
if(pkcs11Key instanceof CKECPrivateKey) key = new ECPrivateKey((CKECPrivateKey)pkcs11Key);
else
if(pkcs11Key instanceof CKLIMAPrivateKey) key = new LIMAPrivateKey((CKLIMAPrivateKey)pkcs11Key);
else
if(pkcs11Key instanceof CKEDDSAPrivateKey) key = new EDDSAPrivateKey((CKEDDSAPrivateKey)pkcs11Key);
else
return null;
long uid;
try
{
uid = pkcs11Key.getUID();
}
catch (CKException e)
{
return null;
}
entry = new Entry(key);
// The certificate linked to the key's UID may be absent, so a private-key entry can have a null
// cert.
entry.cert = CKCertificate.findCertByPrivateKeyUID(slot, uid);
map.put(alias, entry);
return entry;
}

/**
 * A cached entry counts only when it has no key; on the token, a named certificate whose linked
 * private key still exists belongs to that key's entry and is not reported here.
 */
private synchronized Entry findCertEntry(String alias)
{
if(!isPrintableAlias(alias)) return null;
Entry entry = map.get(alias);
if(entry != null)
{
if(entry.key == null) return entry;
return null;
}
CKCertificate cert = CKCertificate.find(slot, alias);
if(cert == null) return null;
long uid;
try
{
uid = cert.getPrivateKeyUID();
}
catch (CKException e)
{
return null;
}
long handle = slot.findObjectHandle(uid);
if(0 != handle) return null; // If result is non-zero it is an object that has this private key (if any)
entry = new Entry(null);
entry.cert = cert;
map.put(alias, entry);
return entry;
}



/**
 * A certificate-only entry becomes a TrustedCertificateEntry; a private key without a certificate
 * becomes the provider's KeyEntry, because the standard PrivateKeyEntry needs a chain; a private
 * key with a certificate gets its built chain.
 */
@Override
public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protParam)
{
Entry entry = findAnyEntry(alias);
if(entry == null) return null;
if(entry.key == null) return new java.security.KeyStore.TrustedCertificateEntry(getX509(entry));
if(entry.key instanceof SecretKey) return new java.security.KeyStore.SecretKeyEntry((SecretKey)entry.key);
if(entry.key instanceof PrivateKey)
{
if(entry.cert == null) return new DYCryptoProvider.KeyEntry((PrivateKey)entry.key);
return new java.security.KeyStore.PrivateKeyEntry((PrivateKey)entry.key, getChain(entry));
}
return null;
}



/**
 * Logs in first; a null or empty password skips login and ends any SO session, and a failed login
 * surfaces as ProviderException.
 */
@Override
public Key engineGetKey(String alias, char[] password) throws ProviderException
{
try
{
login(password);
}
catch (KeyStoreException e)
{
throw new ProviderException(e);
}
Entry entry = findKeyEntry(alias);
if(entry == null) return null;
return entry.key;
}


/**
 * Token read and certificate parsing errors are reported as null rather than thrown.
 */
private X509Certificate getX509(Entry entry)
{
if(entry == null) return null;
if(entry.cert == null) return null;
try
{
return entry.cert.getX509();
}
catch (CKException e) { return null; }
catch (CertificateException e) { return null; }
}

/**
 * Builds the chain upward by looking up a token certificate whose subject equals the current
 * issuer; for a leaf signed by an intermediate that a self-signed root signed, the result is
 * [leaf, intermediate, root].
 */
private X509Certificate[] getChain(Entry entry)
{
if(entry == null) return null;
X509Certificate cert = getX509(entry);
if(cert == null) return null;
if(cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return new X509Certificate[] { cert };
ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
chain.add(cert);

do
{
// CKA_TOKEN, CKA_CLASS = CKO_CERTIFICATE, CKA_SUBJECT
CKCertificate object = slot.findObject(CKCertificate.class, new CK_ATTRIBUTE[]
{
new CK_ATTRIBUTE(CK.CKA_TOKEN, true),
new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_CERTIFICATE),
new CK_ATTRIBUTE(CK.CKA_SUBJECT, cert.getIssuerX500Principal().getEncoded())
} );
// With no issuer on the token, the partial chain found so far is returned.
if(object == null) break;
try
{
cert = object.getX509();
}
catch (CKException e) { break; }
catch (CertificateException e) { break; }
chain.add(cert);
} while(!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()));

return chain.toArray(new X509Certificate[chain.size()]);
}


/**
 * Only private-key entries yield chains; certificate-only and secret-key aliases return null.
 */
@Override
public Certificate[] engineGetCertificateChain(String alias)
{
Entry entry = findPrivateKeyEntry(alias);
return getChain(entry);
}


@Override
public boolean engineContainsAlias(String alias)
{
Entry entry = findAnyEntry(alias);
return (entry != null);
}


@Override
public boolean engineIsKeyEntry(String alias)
{
Entry entry = findKeyEntry(alias);
return (entry != null);
}


@Override
public boolean engineIsCertificateEntry(String alias)
{
Entry entry = findCertEntry(alias);
return (entry != null);
}

@Override
public Certificate engineGetCertificate(String alias)
{
return getX509(findAnyEntry(alias));
}



@Override
public int engineSize()
{
return 0;
}



/**
 * Matches token certificates by exact DER encoding and returns that object's name; encoding or
 * name-read failures give null.
 */
@Override
public String engineGetCertificateAlias(Certificate cert)
{
byte[] encoded;
try
{
encoded = cert.getEncoded();
}
catch (CertificateEncodingException e)
{
return null;
}
CKCertificate object;
// CKA_TOKEN, CKA_CLASS = CKO_CERTIFICATE, CKA_VALUE
object = slot.findObject(CKCertificate.class, new CK_ATTRIBUTE[]
{
new CK_ATTRIBUTE(CK.CKA_TOKEN, true),
new CK_ATTRIBUTE(CK.CKA_CLASS, CK.CKO_CERTIFICATE),
new CK_ATTRIBUTE(CK.CKA_VALUE, encoded)
} );
if(object == null) return null;
try
{
return object.getName();
}
catch (CKException e)
{
return null;
}
}


/**
 * Returns null for unsupported object classes, which engineAliases uses to skip those objects.
 */
private Key newKey(CKObject object)
{
if(object instanceof CKRSAPrivateKey) return new RSAPrivateKey((CKRSAPrivateKey)object);
else
if(object instanceof CKECPrivateKey) return new ECPrivateKey((CKECPrivateKey)object);
else
if(object instanceof CKLIMAPrivateKey) return new LIMAPrivateKey((CKLIMAPrivateKey)object);
else
if(object instanceof CKEDDSAPrivateKey) return new EDDSAPrivateKey((CKEDDSAPrivateKey)object);
else
if(object instanceof CKSecretKey) return new SecretKey((CKSecretKey)object);
return null;
}



// The alias of a token object: its name, or "" when it has no CKA_ID
private static String aliasOf(CKObject object) throws CKException
{
byte[] id = object.getAttributeValue(CK.CKA_ID);
return id.length == 0 ? "" : Utils.id2name(id);
}

/**
 * Scans private keys, then secret keys, then certificates; a certificate joins an existing entry
 * of the same alias or creates a certificate-only one. For example, key "sig" plus certificate
 * "sig" makes one entry with both, while a lone certificate "ca" gives a keyless entry that the
 * find methods treat as trusted. The new map replaces the cache under the lock.
 */
@Override
public Enumeration<String> engineAliases()
{
Hashtable<String,Entry> map = new Hashtable<String,Entry>();

String alias = null;
Entry entry;
Key key;
ArrayList<CKObject> prvKeys = slot.findObjects(CK.CKO_PRIVATE_KEY, -1);

for(CKObject object : prvKeys)
{
try { alias = aliasOf(object); }
catch (CKException e) { continue; }
// Unnamed objects (empty CKA_ID) cannot be addressed by alias and are left out.
if(alias.isEmpty()) continue;
key = newKey(object);
if(key == null) continue;
entry = new Entry(key);
map.put(alias, entry);
}

ArrayList<CKObject> secretKeys = slot.findObjects(CK.CKO_SECRET_KEY, -1);

for(CKObject object : secretKeys)
{
try { alias = aliasOf(object); }
catch (CKException e) { continue; }
if(alias.isEmpty()) continue;
key = newKey(object);
if(key == null) continue;
entry = new Entry(key);
map.put(alias, entry);
}

ArrayList<CKObject> certs = slot.findObjects(CK.CKO_CERTIFICATE, -1);

for(CKObject object : certs)
{
try { alias = aliasOf(object); }
catch (CKException e) { continue; }
if(alias.isEmpty()) continue;
entry = map.get(alias);
if(entry == null)
{
entry = new Entry(null);
map.put(alias, entry);
}
entry.cert = (CKCertificate)object;
}

synchronized(this)
{
this.map = map;
}

return map.keys();
}



@Override
public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
{
}


/**
 * An empty or null password only drops an SO session. Otherwise the full password array is passed
 * to the slot, and tokenizing only chooses the user type.
 */
private void login(char[] password) throws KeyStoreException
{
if(password == null || password.length == 0)
{
if(loggedInSO) slot.logout();
loggedInSO = false;
return;
}
loggedInSO = false;
// The delimiters include space, quote, colon, comma and braces, so
// {"username":"SO","password":"x"} yields username, SO, password, x; that is more than two tokens
// and starts with USERNAME and SO, so it selects an SO login.
StringTokenizer tokenizer = new StringTokenizer(new String(password), "\t\n\r\f\" :,{}");
String[] tokens = new String[tokenizer.countTokens()];
for(int i = 0; i < tokens.length; i++) tokens[i] = tokenizer.nextToken();
boolean so = tokens.length > 2 && tokens[0].equalsIgnoreCase("USERNAME") && tokens[1].equalsIgnoreCase("SO");
// A plain user login is skipped when the slot reports that none is required.
if(!so && !slot.isUserLoginRequired()) return;
int result = 0;
if(so)
{
slot.logout();
result = slot.login(0, password); // 0 = CKU_SO
}
else result = slot.login(CK.DYCKU_USER_CHECK, password);
// On failure loggedInSO stays false, because it was cleared before the attempt.
if(result != 0) throw new KeyStoreException("Login failed");
loggedInSO = so;
}


/**
 * The stream is ignored; loading only performs the login.
 */
@Override
public void engineLoad(InputStream stream, char[] password) throws ProviderException
{
try
{
login(password);
}
catch (KeyStoreException e)
{
throw new ProviderException(e);
}
}


/**
 * Only DYKey instances map to a token object; any other non-null key is rejected with an
 * exception.
 */
private CKKey getPkcs11Key(Key key) throws KeyStoreException
{
if(key == null) return null;
if(key instanceof DYKey)
{
return ((DYKey)key).getPkcs11Key();
}
else throw new KeyStoreException("Unsupported key type");
}

/**
 * A null key, as in a certificate-only entry, is a no-op.
 */
private void destroyKey(Key key) throws KeyStoreException
{
if(key == null) return;
try
{
getPkcs11Key(key).destroy();
}
catch (CKException e)
{
throw new KeyStoreException(e);
}
}


/**
 * Evicts the alias before destroying the key and then the certificate; if destroying the key
 * throws, the certificate stays on the token. An unknown alias is a no-op.
 */
@Override
public void engineDeleteEntry(String alias) throws KeyStoreException
{
Entry entry = findAnyEntry(alias);
if(entry == null) return;
removeMapAlias(alias);
destroyKey(entry.key);
if(entry.cert != null)
{
try
{
entry.cert.destroy();
}
catch (CKException e)
{
throw new KeyStoreException(e);
}
}
}

private CKCertificate createCert(String alias, X509Certificate cert) throws KeyStoreException
{
try
{
return CKCertificate.create(slot, alias, null, cert);
}
catch (CKException e)
{
throw new KeyStoreException(e);
}
catch (CertificateEncodingException e)
{
throw new KeyStoreException(e);
}
}


/**
 * Passes a null password, so any SO session is logged out and no trusted public key is created.
 */
@Override
public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
{
setCertificateEntry(alias, cert, null);
}


/**
 * Only RSA public keys are stored as trusted token keys; other key types return without creating
 * anything.
 */
private void createTrustedPublicKeyFromCert(String alias, X509Certificate cer) throws KeyStoreException
{
PublicKey pub = cer.getPublicKey();
if(!(pub instanceof java.security.interfaces.RSAPublicKey)) return; // TODO: Implement
java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey)pub;
RSAPublicKey key = new RSAPublicKey(rsa);
key.createTrusted(this, alias);
}


/**
 * Handles three cases. A certificate-only alias is deleted and recreated, returning before the SO
 * step. A private-key alias has its linked certificate replaced, and a failed destroy of the old
 * one is ignored. Any other alias gets a new certificate.
 */
private synchronized void setCertificateEntry(String alias, Certificate cert, char[] password) throws KeyStoreException
{
login(password);
Entry entry = findCertEntry(alias);
if(entry != null)
{
engineDeleteEntry(alias);
createCert(alias, (X509Certificate)cert);
return;
}
entry = findPrivateKeyEntry(alias);
if(entry != null)
{
if(entry.cert != null)
{
try
{
entry.cert.destroy();
}
catch (CKException e)
{
}
entry.cert = null;
}
// The cached entry takes the new certificate, so later lookups return it.
entry.cert = createCert(alias, (X509Certificate)cert);
}
else createCert(alias, (X509Certificate)cert);
if(loggedInSO) createTrustedPublicKeyFromCert(alias, (X509Certificate)cert);
}


/**
 * The encoded-key form is always refused.
 */
@Override
public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
{
throw new KeyStoreException("Not supported");
}


/**
 * A password is taken only from PasswordProtection, and any other parameter means null, which logs
 * out an SO session; the alias is evicted before dispatch.
 */
@Override
public void engineSetEntry(String alias, java.security.KeyStore.Entry entry, java.security.KeyStore.ProtectionParameter protParam) throws KeyStoreException
{
char[] password = null;
if(protParam != null && protParam instanceof java.security.KeyStore.PasswordProtection) password = ((java.security.KeyStore.PasswordProtection)protParam).getPassword();

removeMapAlias(alias);

if(entry instanceof java.security.KeyStore.PrivateKeyEntry)
{
java.security.KeyStore.PrivateKeyEntry keyEntry = (java.security.KeyStore.PrivateKeyEntry)entry;
engineSetKeyEntry(alias, keyEntry.getPrivateKey(), password, keyEntry.getCertificateChain());
return;
}
if(entry instanceof java.security.KeyStore.SecretKeyEntry)
{
java.security.KeyStore.SecretKeyEntry secretKeyEntry = (java.security.KeyStore.SecretKeyEntry)entry;
engineSetKeyEntry(alias, secretKeyEntry.getSecretKey(), password, null);
return;
}
if(entry instanceof java.security.KeyStore.TrustedCertificateEntry)
{
java.security.KeyStore.TrustedCertificateEntry certEntry = (java.security.KeyStore.TrustedCertificateEntry)entry;
setCertificateEntry(alias, certEntry.getTrustedCertificate(), password);
return;
}
if(entry instanceof DYCryptoProvider.KeyEntry)
{
DYCryptoProvider.KeyEntry keyEntry = (DYCryptoProvider.KeyEntry)entry;
// Secret keys and the provider KeyEntry pass a null chain, so saveChain leaves certificates
// untouched.
engineSetKeyEntry(alias, keyEntry.key, password, null);
return;
}
throw new KeyStoreException(new UnsupportedOperationException(
"unsupported entry type: " + entry.getClass().getName()
));
}


/**
 * A null chain changes nothing. Otherwise every certificate linked to the key's UID is destroyed,
 * errors ignored, then chain[0] is stored under the alias and the rest unnamed, with failures for
 * those later certificates ignored.
 */
private void saveChain(CKKey key, String alias, Certificate[] chain) throws KeyStoreException
{
if(chain == null) return;
try
{
long uid = key.getUID();
ArrayList<CKCertificate> list = CKCertificate.findCertsByPrivateKeyUID(slot, uid);
for(int i = 0; i < list.size(); i++) list.get(i).destroy();
}
catch (CKException e)
{
}
createCert(alias, (X509Certificate)chain[0]);
for(int i = 1; i < chain.length; i++)
{
try
{
createCert(null, (X509Certificate)chain[i]);
}
catch (KeyStoreException e)
{
}
}
}



/**
 * Provider keys are saved directly, while RSA CRT, EC and raw SecretKeySpec keys are imported as
 * new token objects after the alias is deleted; any other type, such as an RSA private key without
 * CRT fields, is rejected.
 */
@Override
public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
{
if(!isPrintableAlias(alias)) throw new KeyStoreException("invalid entry name " + alias);
login(password);
removeMapAlias(alias);
if(key instanceof DYKey)
{
// An existing entry is replaced, unless it is this very token object.
Entry old = findAnyEntry(alias);
CKKey own = ((DYKey)key).getPkcs11Key();
// The existing entry is kept only when it wraps the same token handle, so re-saving a key under
// its current alias does not destroy the object being saved.
if(old != null && (old.key == null || own == null || getPkcs11Key(old.key).getHandle() != own.getHandle())) engineDeleteEntry(alias);
((DYKey)key).save(this, alias);
if(key instanceof RSAPrivateKey || key instanceof ECPrivateKey)
{
saveChain(((DYKey)key).getPkcs11Key(), alias, chain);
}
}
else
if(key instanceof RSAPrivateCrtKey) // Any RSA private key that is not a DYKey
{
engineDeleteEntry(alias);
RSAPrivateKey prvKey = new RSAPrivateKey().initForImport((RSAPrivateCrtKey)key);
prvKey.save(this, alias);
saveChain(prvKey.pkcs11Key, alias, chain);
}
else
if(key instanceof java.security.interfaces.ECPrivateKey) // Any EC private key that is not a DYKey
{
engineDeleteEntry(alias);
ECPrivateKey prvKey = new ECPrivateKey().initForImport((java.security.interfaces.ECPrivateKey)key);
prvKey.save(this, alias);
saveChain(prvKey.pkcs11Key, alias, chain);
}
else
if(key instanceof SecretKeySpec) // Any raw secret key that is not a DYKey
{
engineDeleteEntry(alias);
new SecretKey().initForImport(null, -1, (SecretKeySpec)key).save(this, alias);
}
else throw new KeyStoreException("Unsupported key type");
}


/**
 * Only null is refused; any other string, empty included, passes.
 */
private static boolean isPrintableAlias(String alias)
{
if(alias == null) return false;
return true;
}


/**
 * Only exact matches of the three standard entry classes are recognised; the provider's KeyEntry
 * class returns false.
 */
@Override
public boolean engineEntryInstanceOf(String alias, @SuppressWarnings("rawtypes") Class<? extends java.security.KeyStore.Entry> entryClass)
{
if(entryClass == java.security.KeyStore.TrustedCertificateEntry.class) return findCertEntry(alias) != null;
if(entryClass == java.security.KeyStore.PrivateKeyEntry.class) return findPrivateKeyEntry(alias) != null;
if(entryClass == java.security.KeyStore.SecretKeyEntry.class) return findSecretKeyEntry(alias) != null;
return false;
}


/**
 * Returns the time of the call, not a stored creation time; the result is null only for a null
 * alias.
 */
@Override
public Date engineGetCreationDate(String alias)
{
if(alias == null) return null;
return new Date();
}




}
