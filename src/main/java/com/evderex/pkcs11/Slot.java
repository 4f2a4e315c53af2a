package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * High-level representation of a PKCS#11 slot.
 * A persistent session is opened for each slot.
 * Overall, programmers can either use: 
 * <ul>
 * <li> the high-level methods of the Slot class,
 * which will pick up/release pooled sessions when needed, or 
 * <li> explicitly pick up a session and call its methods. </ul> 
 */
public final class Slot
{
    /**
     * Dictionary with all slots available, indexed by theirs names.
     */
    private static Map<String,Slot> slotsByName = null;
    
    /**
     * Dictionary with all slots available, indexed by their ids.
     */
    private static Map<Integer,Slot> slotsById = null;
    
    /**
     * The slot id in C_GetSlotList().
     */
    int id = -1;
    
    /**
     * The slot name.
     */
    private String name = null;
    
    /**
     * Whether slot is known user login is required (1 yes, 0 no, -1 not known).
     */
    private int knownAuthReq = -1;
    
    /**
     * A list of currently unused sessions.
     */
    private Queue<Session> sessions = new LinkedList<>();
    
    /**
     * Persistent session.
     * Certain types of tokens require several operations to be performed inside the same session.
     */
    Session persistentSession;
    
    /**
     * Returns a persistent session for a given slot.
     * Certain types of tokens require several operations to be performed inside the same session.
     * 
     * @return persistent session
     */
    public Session getPersistentSession() {
        return persistentSession;
    }
    
    /**
     * Class static initialization.
     * Builds included/loaded slots arrays.
     */
    static
    {
        // Every slot, and its persistent session, is built once here when the class loads; a
        // failed library initialization makes the class unusable, so any later use of Slot fails.
        int rv = Library.C_Initialize();
        if (rv != 0)
            throw new ProviderException("Can't initialize PKCS11 library");

        // The first call passes no buffer and only asks for the slot count; the second fills an
        // array sized from it. A failed count query yields zero slots and empty maps rather than
        // an exception.
        long rvLen = Library.C_GetSlotList(true, null);
        rv = Library.rvErr(rvLen);
        int count = Library.rvValue(rvLen);
        
        if (rv != 0)
            count = 0;
                
        int[] list = new int[count];
        if (count > 0)
        {
            rvLen = Library.C_GetSlotList(true, list);
            rv = Library.rvErr(rvLen);
            // The second call may report a count different from the first, so the loop below uses
            // the value it returns as the number of slots.
            if (rv != 0)
                count = 0;
            else
                count = Library.rvValue(rvLen);
        }
        
        slotsByName = new HashMap<>();
        slotsById   = new HashMap<>();
        
        for (int i = 0; i < count; ++i)
        {
            Slot slot = new Slot(list[i]);
            slotsById.put(list[i], slot);
            // Slots whose info could not be read get an empty name and are reachable only by id,
            // never by name. Two slots with the same description keep only the later one in the
            // name map.
            if (!slot.name.isEmpty())
                slotsByName.put(slot.name, slot);
        }
    }
    
    /** 
     * Slot objects cannot be instantiated normally; they come from slotsByName, slotsById or find() calls.
     * 
     * @param id slot id
     */
    private Slot(int id)
    {
        // getting the name
        this.id = id;
        CK_SLOT_INFO si = new CK_SLOT_INFO();
        int rv = Library.C_GetSlotInfo(id, si);
        // The description is taken as a whole, so any padding it holds stays part of the name and
        // find(String) must match it exactly.
        this.name = (rv == 0) ? new String(si.slotDescription) : "";
        
        // persistent session       
        try 
        {
            persistentSession = openSession();
        } 
        catch (CKException e) 
        {
            // A slot that cannot open its persistent session aborts the whole static initializer,
            // not just this slot.
            throw new ProviderException(e);
        }
    }
    
    /**
     * Builds a search template with CKA_TOKEN always set; -1 for clazz or keyType and null for
     * name leave that attribute out. The count is summed first so the array is exact: for example,
     * clazz 3 with keyType 0 and no name gives 4 entries.
     */
    private static CK_ATTRIBUTE[] buildFindTemplate(int clazz, int keyType, String name)
    {
        int count = 1;
        CK_ATTRIBUTE aToken   = new CK_ATTRIBUTE(CK.CKA_TOKEN, true);
        CK_ATTRIBUTE aClass   = null;
        CK_ATTRIBUTE aPrivate = null;
        CK_ATTRIBUTE aKeyType = null;
        CK_ATTRIBUTE aID      = null;
        if (keyType != -1)
        {
            aKeyType = new CK_ATTRIBUTE(CK.CKA_KEY_TYPE, keyType);
            ++count;
        }
        if (name != null)
        {
            aID = new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name));
            ++count;
        }
        if (clazz != -1)
        {
            aClass = new CK_ATTRIBUTE(CK.CKA_CLASS, clazz);
            ++count;
            // private and secret keys are private objects
            boolean isPrivate = (clazz == CK.CKO_SECRET_KEY) || (clazz == CK.CKO_PRIVATE_KEY);
            aPrivate = new CK_ATTRIBUTE(CK.CKA_PRIVATE, isPrivate);
            ++count;
        }
        CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[count];
        count = 0;

        t[count++] = aToken;
        if (aClass != null) t[count++] = aClass;
        if (aPrivate != null) t[count++] = aPrivate;
        if (aKeyType != null) t[count++] = aKeyType;
        if (aID != null) t[count++] = aID;

        return t;
    }

    
    /**
     * Returns an iterator over available slots.
     * 
     * @return a list of slots
     */
    public static Iterable<Slot> getList()
    {
        return slotsById.values();
    }
    
    /**
     * Finds a slot by its name.
     * 
     * @param name the slot's name
     * @return the slot or null if not found
     */
    public static Slot find(String name)
    {
        // A null name falls back to the slot whose id is 0, which may not exist.
        if (name == null)
            return getDefault();
        return slotsByName.get(name);
    }
    
    /**
     * Finds a slot by its ID.
     * 
     * @param id the slot's ID
     * @return the slot or null if not found
     */
    public static Slot find(int id)
    {
        return slotsById.get(id);
    }
    
    /**
     * Returns the default slot.
     * 
     * @return the default slot or null if it doesn't exists
     */
    public static Slot getDefault()
    { 
        return slotsById.get(0); 
    }
    
    /**
     * Returns the slot name.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns true if required user to perform login.
     *
     * @return true if required user to perform login, False if not.
     */
    public boolean isUserLoginRequired()
    {
        // The answer is cached after the first query; login() may later overwrite it. A failed
        // token info query is cached as "no login required".
        if (knownAuthReq < 0)
        {    
            // We simply check the CKF_LOGIN_REQUIRED token info flag.
            CK_TOKEN_INFO ti = new CK_TOKEN_INFO();
            int rv = Library.C_GetTokenInfo(id, ti);
            // Flag value 4 is the login-required bit of the token flags.
            knownAuthReq = (rv == 0) && (0 != (ti.flags & CK.CKF_LOGIN_REQUIRED)) ? 1 : 0;
        }
        return knownAuthReq > 0;
    }
    
    /**
     * Returns the slot full numerical ID.
     * 
     * @return the slot id
     */
    public int getID()
    {
        return id;
    }
    
    /**
     * Retrieves an available opened session or creates a new one.
     * 
     * @return an opened session
     * @throws CKException as declared by openSession
     */
    public Session getSession() throws CKException
    {
        /* 
         * Opening and closing sessions each time a crypto operation is performed is quite expensive.
         * Better keep opened sessions pool available for immediate retrieval.
        */ 
        
        // multithreading friendly
        synchronized (sessions) {
            // Only the queue access is locked; opening a new session happens outside the lock, so
            // concurrent callers may each open their own.
            if (!sessions.isEmpty())
                return sessions.remove();
        }
        
        // Nothing on stock: create and return a new session.
        return openSession();
    }
    
    /**
     * Opens a new PK11 session.
     * 
     * @return the new session object
     * @throws CKException as declared
     */
    public Session openSession() throws CKException
    {
        // Value 6 combines serial and read-write session flags, so every session opened here can
        // modify objects.
        long rvLong = Library.C_OpenSession(id, CK.CKF_SERIAL_SESSION | CK.CKF_RW_SESSION);
        int rv = Library.rvErr(rvLong);
        // Failure surfaces as an unchecked ProviderException, not the declared CKException.
        if (rv != 0)
            throw new ProviderException("Error opening PKCS#11 session: rv=" + rv);
        return new Session(this, Library.rvValue(rvLong));
    }
    
    /**
     * Releases a session acquired with getSession();.
     * Session is placed back in a stock of available sessions.
     * This enables better time sessions-intensive applications performances, 
     * since avoid opening and closing sessions all the time. 
     * NOTE: We are not checking if already exists in the pool or not (invalid Session object).
     * 
     * @param session the session to be closed
     */
    public void releaseSession(Session session) 
    {
        if (session == null)
            return;
        // Sessions with handle 0 are dropped without being pooled or closed.
        if (session.handle == 0)
            return; // ignore invalid session
        // Session must be closed (and not released) if operation in progress.
        if (session.operationInProgress)
        {
            session.close();
            return;
        }
        
        synchronized (sessions) {
            sessions.add(session);
        }
    }
    
    /**
     * Finds the first object handle matching a template.
     * 
     * @param t the template
     * 
     * @return an object handle, 0 if not found
     */
    public int findObjectHandle(CK_ATTRIBUTE[] t)
    {
        // Tracks whether FindObjectsFinal is owed; finalizing after a failed init would be wrong,
        // and skipping it after a successful one would leave the search open on a pooled session.
        boolean init = false;
        int handle = 0;
        Session session = null;
        try
        {
            session = getSession();
            int rv = session.C_FindObjectsInit(t);
            if (rv != 0) 
                throw new CKException("C_FindObjectsInit", rv);
            init = true;

            int[] hObjects = new int[1];
            long rvLong = session.C_FindObjects(hObjects);
            // Any error or an empty result leaves the handle at 0, which callers read as "not
            // found".
            if (Library.rvErr(rvLong) == 0 && Library.rvValue(rvLong) > 0)
                handle = hObjects[0];
        }
        catch (CKException e) 
         {
            // Search errors are not propagated; they read the same as a missing object.
            handle = 0;
        }
        finally
        {
            if (init)
                session.C_FindObjectsFinal();
            // Called even when getSession failed, which passes null; releaseSession ignores null.
            releaseSession(session);
        }

        return handle;
    }
    
    /**
     * Wraps an object handle with a Java object.
     * 
     * @param handle    the PKCS#11 object handle
     * @param clazz     the object class (avoid queries if known)
     * @param keyType   the object key type (avoid queries if known)
     * 
     * @return a new object instance or null if class is unsupported of not possible to be determined
     */
    CKObject newObject(int handle, int clazz, int keyType)
    {
        if (handle == 0)
            return null;
        
        CKObject object = null;
        switch (clazz)
        {
            case CK.CKO_DATA:
                object = new CKData();
                break;
            case CK.CKO_SECRET_KEY:
                object = new CKSecretKey();
                break;
            case CK.CKO_CERTIFICATE:
                object = new CKCertificate();
                break;
            case CK.CKO_PUBLIC_KEY:
                if (keyType == -1)
                    try
                    {
                        // The key type is read through the persistent session.
                        keyType = getAttributeValueInt(handle, CK.CKA_KEY_TYPE);
                    }
                    catch (CKException e)
                    {
                        return null;
                    }
                switch (keyType)
                {
                    case CK.CKK_RSA:
                        object = new CKRSAPublicKey();
                        break;
                    case CK.CKK_EC:
                        object = new CKECPublicKey();
                        break;
                    case CK.DYCKK_EDDSA:
                        object = new CKEDDSAPublicKey();
                        break;
                    case CK.DYCKK_LIMA:
                        object = new CKLIMAPublicKey();
                        break;
                }
                break;
            case CK.CKO_PRIVATE_KEY:
                if (keyType == -1)
                    try
                    {
                        keyType = getAttributeValueInt(handle, CK.CKA_KEY_TYPE);
                    }
                    catch (CKException e)
                    {
                        return null;
                    }
                switch (keyType)
                {
                    case CK.CKK_RSA:
                        object = new CKRSAPrivateKey();
                        break;
                    case CK.CKK_EC:
                        object = new CKECPrivateKey();
                        break;
                    case CK.DYCKK_EDDSA:
                        object = new CKEDDSAPrivateKey();
                        break;
                    case CK.DYCKK_ADV_PASSWORD:
                        object = new CKPasswordKey();
                        break;
                    case CK.DYCKK_ADV_PRF:
                        object = new CKPRFKey();
                        break;
                    case CK.DYCKK_LIMA:
                        object = new CKLIMAPrivateKey();
                        break;
                }
            // The private key branch has no break and falls through to default, which only breaks,
            // so the result is unchanged.
            default:
                // unsupported class
                break;
        }
        
        // The handle and owning slot are set only on a created wrapper; a null result carries
        // neither.
        if (object != null)
        {
            object.handle = handle;
            object.slot = this;
        }
        
        return object;
    }
    
    /**
     * Wraps an object handle with a Java object.
     * 
     * @param <T>       the type of object to wrap
     * @param c         Class reference for the type to be created
     * @param handle    the PKCS#11 object handle
     * 
     * @return a new object
     */
    <T extends CKObject> T newObject(Class<T> c, int handle)
    {
        if (handle == 0)
            return null;
        
        T object;
        try
        {
            object = c.newInstance();
            object.handle = handle;
            object.slot = this;
        }
        catch (Exception e)
        {
            return null;
        }
        return object;
    }
    
    /**
     * Wraps an object handle with a Java object.
     * 
     * @param <T>       the type of object to wrap
     * @param c         Class reference for the type to be created
     * @param handles   list of PKCS#11 object handles
     * 
     * @return list of new objects
     */
    private <T extends CKObject> ArrayList<T> newObjects(Class<T> c, ArrayList<Integer> handles)
    {
        ArrayList<T> list = new ArrayList<>();
        list.ensureCapacity(handles.size());
        for (Integer handle : handles)
            list.add(newObject(c, handle));
        return list;
    }
    
    /**
     * Searches by a single attribute holding the 64-bit uid, with no token or class filter.
     */
    public int findObjectHandle(long uid) 
    {
        return findObjectHandle(new CK_ATTRIBUTE[] { 
            new CK_ATTRIBUTE(CK.DYCKA_UID, uid) 
        }); 
    }
    
    public int findObjectHandle(int clazz, int keyType, String name) 
    {
        return findObjectHandle(buildFindTemplate(clazz, keyType, name)); 
    }
    
    public <T extends CKObject> T findObject(Class<T> c, CK_ATTRIBUTE[] template) 
    {
        return newObject(c, findObjectHandle(template)); 
    }
    
    public <T extends CKObject> T findObject(Class<T> c, long uid) 
    {
        return newObject(c, findObjectHandle(uid)); 
    }
    
    public CKObject findObject(int clazz, int keyType, String name) 
    {
        return newObject(findObjectHandle(clazz, keyType, name), clazz, keyType); 
    }
    
    /**
     * Slots are visited in the order of the id map, and the first slot with a match wins.
     */
    public static <T extends CKObject> T findObjectInAllSlots(Class<T> c, CK_ATTRIBUTE[] template) 
    {
        for (Slot slot : slotsById.values())
        {
            T object = slot.findObject(c, template);
            if (object != null)
                return object;
        }
        return null;
    }
      
    public static <T extends CKObject> T findObjectInAllSlots(Class<T> c, long uid) 
    {
        return findObjectInAllSlots(c, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CK.DYCKA_UID, uid) }); 
    }
    
    /**
     * The template is built once and reused for every slot.
     */
    public static CKObject findObjectInAllSlots(int clazz, int keyType, String name) 
    {
        CK_ATTRIBUTE[] template = buildFindTemplate(clazz, keyType, name);
        
        for (Slot slot : slotsById.values())
        {
            int handle = slot.findObjectHandle(template);
            if (handle != 0)
                return slot.newObject(handle, clazz, keyType);
        }
        return null;
    }
    
    
    /**
     * Collects all matches in batches of up to 256 handles until a call returns none. An error
     * partway through keeps the handles gathered so far and returns them without signalling the
     * failure.
     */
    public ArrayList<Integer> findObjectHandles(CK_ATTRIBUTE[] template)
    {
        ArrayList<Integer> list = new ArrayList<>();
        boolean init = false;
        Session session = null;
        
        try
        {
            session = getSession();
            int rv = session.C_FindObjectsInit(template);
            if (rv != 0) 
                throw new CKException("C_FindObjectsInit", rv);
            init = true;

            // The batch size only limits each call; the total number of handles returned is
            // unbounded.
            int MAX_COUNT = 256;
            int[] buffer = new int[MAX_COUNT];
            while (true)
            {
                long rvLong = session.C_FindObjects(buffer);
                rv = Library.rvErr(rvLong);
                if (rv != 0)
                    break;
                int count = Library.rvValue(rvLong);
                if (count == 0)
                    break;
                list.ensureCapacity(list.size() + count);
                for (int i = 0; i < count; ++i)
                    list.add(buffer[i]);
            }
        }
        catch (CKException e) 
        {
            
        }
        finally
        {
            if (init)
                session.C_FindObjectsFinal();
            releaseSession(session);
        }
        
        return list;
    }
    
    /**
     * Unlike the class-based variant, unsupported objects are left out here, so the list may be
     * shorter than the handle list.
     */
    private ArrayList<CKObject> newObjects(ArrayList<Integer> handles, int clazz, int keyType)
    {
        ArrayList<CKObject> list = new ArrayList<>();
        list.ensureCapacity(handles.size());
        for (Integer handle : handles)
        {
            CKObject object = newObject(handle, clazz, keyType);
            if (object != null)
                list.add(object);
        }
        return list;
    }
    
    public <T extends CKObject> ArrayList<T> findObjects(Class<T> c, CK_ATTRIBUTE[] template) 
    {
        ArrayList<Integer> handles = findObjectHandles(template);
        return newObjects(c, handles); 
    }
    
    
    public ArrayList<CKObject> findObjects(int clazz, int keyType) 
    {
        ArrayList<Integer> handles = findObjectHandles(buildFindTemplate(clazz, keyType, null));
        return newObjects(handles, clazz, keyType);
    }
    
    
    public <T extends CKObject> ArrayList<T> findObjects(Class<T> c, int clazz, int keyType) 
    {
        ArrayList<Integer> handles = findObjectHandles(buildFindTemplate(clazz, keyType, null));
        return newObjects(c, handles);
    }
    
    
    /**
     * This variant keeps null entries for handles that could not be wrapped, unlike the class and
     * key type variant below.
     */
    public static <T extends CKObject> ArrayList<T> findObjectsInAllSlots(Class<T> c, CK_ATTRIBUTE[] template) 
    {
        ArrayList<T> list = new ArrayList<>();
        for (Slot slot : slotsById.values())
        {
            ArrayList<Integer> handles = slot.findObjectHandles(template);
            list.ensureCapacity(list.size() + handles.size());
            for (Integer handle : handles)
                list.add(slot.newObject(c, handle));
        }
        return list;
    }
    
    
    public static ArrayList<CKObject> findObjectsInAllSlots(int clazz, int keyType)
    {
        CK_ATTRIBUTE[] template = buildFindTemplate(clazz, keyType, null);
        ArrayList<CKObject> list = new ArrayList<>();
        for (Slot slot : slotsById.values())
        {
            ArrayList<Integer> handles = slot.findObjectHandles(template);
            list.ensureCapacity(list.size() + handles.size());
            for (Integer handle : handles)
            {
                CKObject object = slot.newObject(handle, clazz, keyType);
                if (object != null)
                    list.add(object);
            }
        }
        return list;
    }
    
    
    public static  <T extends CKObject> ArrayList<T> findObjectsInAllSlots(Class<T> c, int clazz, int keyType) 
    {
        CK_ATTRIBUTE[] template = buildFindTemplate(clazz, keyType, null);
        ArrayList<T> list = new ArrayList<>();
        for (Slot slot : slotsById.values())
        {
            ArrayList<Integer> handles = slot.findObjectHandles(template);
            list.ensureCapacity(list.size() + handles.size());
            for (Integer handle : handles)
            {
                T object = slot.newObject(c, handle);
                if (object != null)
                    list.add(object);
            }
        }
        return list;
    }
    
    
    /**
     * Logs in with the given user type and password on the persistent session.
     * 
     * @param userType  See CKU_ types
     * @param password  password-pin
     * 
     * @return rv
     */ 
    public int login(int userType, char[] password)
    {
        // An empty password is treated the same as none.
        if ((password != null) && (password.length == 0))
            password = null;
        // When the token is known not to need login, a login without a password is skipped and
        // reports success.
        if ((knownAuthReq == 0) && (password == null))
            return 0;
        int rv = persistentSession.C_Login(userType, password);
        // only CKU_USER and the vendor-specific user type update the cached login requirement
        if ((userType == CK.CKU_USER) || (userType == CK.DYCKU_USER_CHECK)) 
        {
            if ((rv == 0) && (password != null))
                knownAuthReq = 1;
            if ((rv == 0) && (password == null))
                knownAuthReq = 0;
            if ((rv != 0) && (password == null))
                knownAuthReq = 1;
        }
        return rv;
    }
    
    /**
     * Logs in as CKU_USER with the given password.
     * 
     * @param password  password-pin
     * 
     * @return rv
     */ 
    public int login(char[] password)
    {
        return login(1, password);
    }
    
    /**
     * Logs out from the persistent session.
     */
    public void logout()
    {
        // Skipped only when the token is known not to need login; if that is unknown, C_Logout is
        // still sent.
        if (knownAuthReq == 0)
            return;
        persistentSession.C_Logout();
    }
    
    /**
     * Create a object.
     * 
     * @param template  template attributes
     */
    public int createObject(CK_ATTRIBUTE[] template) throws CKException
    {
        long rvLong = persistentSession.C_CreateObject(template);
        int rv = Library.rvErr(rvLong);
        if (rv != 0)
            throw new CKException("C_CreateObject", rv);
        return Library.rvValue(rvLong);
    }
    
    /**
     * Destroy object.
     * 
     * @param handle the handle
     * @throws CKException in case of C_DestroyObject error
     */
    public void destroyObject(int handle) throws CKException
    {
        int rv = persistentSession.C_DestroyObject(handle);
        if (rv != 0)
            throw new CKException("C_DestroyObject", rv);
    }
    
    /**
     * Generates a (session) key.
     * 
     * @param mechType the generation mechanism
     * @param template the template
     * @return object handle
     * @throws CKException in case of C_GenerateKey error
     */
    public int generateKey(int mechType, CK_ATTRIBUTE[] template) throws CKException
    {
        // The key is generated on the persistent session; the return value carries both the error
        // code and the handle.
        long rvLong = persistentSession.C_GenerateKey(new CK_MECHANISM(mechType), template);
        int rv = Library.rvErr(rvLong);
        if (rv != 0)
            throw new CKException("C_GenerateKey", rv);
        return Library.rvValue(rvLong);
    }
    
    /**
     * Generates a (session) key pair.
     * 
     * @param mechType       the generation mechanism
     * @param pubTemplate    the public key template
     * @param prvTemplate    the private key template
     * 
     * @return the resulting handle
     */
    public int generateKeyPair(int mechType, CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] prvTemplate) throws CKException 
    {
        // Only one handle is returned from the combined value, and the fourth argument is passed
        // as null.
        long rvLong = persistentSession.C_GenerateKeyPair(new CK_MECHANISM(mechType), pubTemplate, prvTemplate, null);
        int rv = Library.rvErr(rvLong);
        if (rv != 0)
            throw new CKException("C_GenerateKeyPair", rv);
        return Library.rvValue(rvLong);
    }
    
    /**
     * Sets attribute(s) for object
     * 
     * @param object the object
     * @param template the requested attributes
     */
    public void setAttributeValue(int object, CK_ATTRIBUTE[] template) throws CKException
    {
        int rv = persistentSession.C_SetAttributeValue(object, template);
        if (rv != 0)
            throw new CKException("C_SetAttributeValue", rv);
    }
    
    /**
     * Returns attribute size for object.
     * 
     * @param object the object
     * @param attribute the requested attribute
     * @return size of the attribute
     * @throws CKException in case of any error
     */
    public int getAttributeSize(int object, int attribute) throws CKException 
    {
        CK_ULONG_PTR pSize = new CK_ULONG_PTR();
        int rv = persistentSession.C_GetAttributeSize(object, attribute, pSize);
        if (rv != 0)
            throw new CKException("C_GetAttributeSize", rv);
        return pSize.value;
    }
    
    /**
     * Returns attribute value for object
     * 
     * @param object the object
     * @param t the requested attributes
     * @throws CKException in case of any error
     */
    public void getAttributeValue(int object, CK_ATTRIBUTE[] t) throws CKException
    {
        int rv = persistentSession.C_GetAttributeValue(object, t);
        if (rv != 0)
            throw new CKException("C_GetAttributeValue", rv);
    }
    
    /**
     * Returns int attribute value 
     * 
     * @param object the object
     * @param attribute the requested attribute
     * @return attribute value as integer
     * @throws CKException in case of any error
     */
    public int getAttributeValueInt(int object, int attribute) throws CKException
    {
        CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(attribute) };
        getAttributeValue(object, t);
        // Reads a single attribute and converts it through toInt.
        return t[0].toInt();
    }
    
    /**
     * Derives a key.
     * 
     * @param mechanism the derivation mechanism
     * @param key the key
     * @param t the key template
     * @return handle of new key
     * @throws CKException in case of C_DeriveKey error
     */
    public int deriveKey(CK_MECHANISM mechanism, int key, CK_ATTRIBUTE[] t) throws CKException 
    {
        long rvLong = persistentSession.C_DeriveKey(mechanism, key, t);
        int rv = Library.rvErr(rvLong);
        if (rv != 0)
            throw new CKException("C_DeriveKey", rv);
        return Library.rvValue(rvLong);
    }
    
    /**
     * Unwraps a key.
     * 
     * @param mechanism the key unwrapping mechanism
     * @param unwrappingKey the unwrapping key
     * @param in the input wrapped key bytes
     * @param inOffset in offset index
     * @param inLen in length
     * @param t the output key template
     * @return the handle of new unwrapped key
     * @throws CKException in case of C_UnwrapKey error
     */
    public int unwrapKey(CK_MECHANISM mechanism, int unwrappingKey, byte[] in, int inOffset, int inLen, CK_ATTRIBUTE[] t) throws CKException
    {
        long rvLong = persistentSession.C_UnwrapKey(mechanism, unwrappingKey, in, inOffset, inLen, t);
        int rv = Library.rvErr(rvLong);
        if (rv != 0)
            throw new CKException("C_UnwrapKey", rv);
        return Library.rvValue(rvLong);
    }

    /**
     * Generates random.
     * 
     * @param out   in/out output
     * @param outOffset   output offset
     * @param outLen   in output length
     * 
     */
    public void generateRandom(byte[] out, int outOffset, int outLen) throws CKException
    {
        int rv = persistentSession.C_GenerateRandom(out, outOffset, outLen);
        if (rv != 0)
            throw new CKException("C_GenerateRandom", rv);
    }
    
    /**
     * Generates random.
     * 
     * @param outLen   in output length
     * 
     * @return the random bytes generated.
     */
    public byte[] generateRandom(int outLen) throws CKException
    {
        // A negative length throws NegativeArraySizeException before the token is called.
        byte[] out = new byte[outLen];
        generateRandom(out, 0, outLen);
        return out;
    }
}
