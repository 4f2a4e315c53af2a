package com.evderex.pkcs11;

import com.evderex.cryptoki.CK;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper around a token object. Handle 0 means not created on a token. uid 0 and replacedUID -1
 * mean not yet read.
 */
public abstract class CKObject {
	int handle = 0;
	Slot slot = null;
	long uid = 0;
	long replacedUID = -1;
	int clazz = -1;

	String name;
	Policy policy = null;
	
	CKObject() {}
	
	CKObject(int handle) {
		this.handle = handle;
	}
	
	void addReadTemplate(Map<Integer, CK_ATTRIBUTE> template, int t) {
		// Keyed by attribute type, so adding the same type twice keeps one request.
		template.put(t, new CK_ATTRIBUTE(t));
	}
	
	void prepareReadTemplate(Map<Integer, CK_ATTRIBUTE> template) {
		addReadTemplate(template, CK.CKA_TOKEN);
		addReadTemplate(template, CK.DYCKA_UID);
		addReadTemplate(template, CK.CKA_ID);
		addReadTemplate(template, CK.KMIP_REPLACED_UID);
	}
	
	void saveReadTemplate(Map<Integer, CK_ATTRIBUTE> template) throws CKException {
		// policy must be non-null here; read() guarantees that before calling.
		policy.setToken(template.get(CK.CKA_TOKEN).toBool());
		uid = template.get(CK.DYCKA_UID).toLong();
		// This cached name is not used by getName, which always reads the token.
		name = Utils.id2name(template.get(CK.CKA_ID).getValue());
		replacedUID = template.get(CK.KMIP_REPLACED_UID).toLong();
	}

	/**
	 * Fetches every requested attribute in one token call. Map order is unspecified, so values are
	 * looked up by type, never by position.
	 */
	void read() throws CKException {
		// Prepare reading template
		Map<Integer, CK_ATTRIBUTE> template = new HashMap<Integer, CK_ATTRIBUTE>();
		prepareReadTemplate(template);
		// Read
		CK_ATTRIBUTE [] array = template.values().toArray(new CK_ATTRIBUTE[0]);
		getAttributeValue(array);
		// Create policy
		if (policy == null) {
			policy = new Policy();
		}
		// Save read attributes
		saveReadTemplate(template);
	}

	//
	// public functions
	//
	
	// Get the object handle
	// no inputs
	// returns the handle
	//
	public int getHandle() {
		return handle;
	}
	
	// Get the object slot
	// no inputs
	// returns the slot
	//
	public Slot getSlot() {
		return slot;
	}
	
	// Destroy the current object
	// no inputs
	// no returns
	//
	public void destroy() throws CKException {
		// The handle and cached fields are left as they were after destruction.
		slot.destroyObject(handle);
	}
		
	// Create a new record
	// inputs:
	//		Slot slot			slot to create the object. Will be the current one
	//		CK_ATTRIBUTE [] t	the object's template
	// no outputs
	//
	public void create(Slot slot, CK_ATTRIBUTE [] t) throws CKException {
		// A null slot selects the default slot. The handle is set only if creation succeeds.
		if (slot == null) slot = Slot.getDefault();
		this.handle = slot.createObject(t);
		this.slot = slot;
	}
	
	// Get the current object's policy
	// no inputs
	// returns Policy
	//
	public Policy getPolicy() throws CKException {
		// With handle 0 this returns a default policy without touching the token.
		if (policy == null) {
			policy = new Policy();
			if (handle != 0) read();
		}
		return policy;
	}
	
	// Get the size of the given attribute
	// inputs:
	//		int attr		the attriubte type
	// outputs:
	//		int				the size
	//
	public int getAttributeSize(int attr) throws CKException {
		return slot.getAttributeSize(handle, attr);
	}
	
	// Read an array of attributes
	// inputs/outputs:
	//		CK_ATTRIBUTE [] t	the attributes can be read
	//
	public void getAttributeValue(CK_ATTRIBUTE [] t) throws CKException {
		slot.getAttributeValue(handle, t);
	}

	// Set an array of attributes
	// inputs/outputs:
	//		CK_ATTRIBUTE [] t	the attributes can be set
	//
	public void setAttributeValue(CK_ATTRIBUTE [] t) throws CKException {
		slot.setAttributeValue(handle, t);
	}

	// Read the given attribute
	// inputs:
	//		int attribute		the attribute type
	// outputs:
	//		byte []				the attribute's value
	//
	public byte [] getAttributeValue(int type) throws CKException {
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(type) };
		slot.getAttributeValue(handle, t);

		return t[0].getValue();
	}
	
	// Read the given integer attribute
	// inputs:
	//		int attribute		the attribute type
	// outputs:
	//		int					the attribute's value
	//
	public int getAttributeValueInt(int type) throws CKException {
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(type) };
		slot.getAttributeValue(handle, t);

		return t[0].toInt();
	}
	
	// Read the given boolean attribute
	// inputs:
	//		int attribute		the attribute type
	// outputs:
	//		boolean				the attribute's value
	//
	public boolean getAttributeValueBool(int type) throws CKException {
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(type) };
		slot.getAttributeValue(handle, t);

		return t[0].toBool();
	}
	
	// Read the given long attribute
	// inputs:
	//		int attribute		the attribute type
	// outputs:
	//		long				the attribute's value
	//
	public long getAttributeValueLong(int type) throws CKException {
		CK_ATTRIBUTE [] t = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(type) };
		slot.getAttributeValue(handle, t);

		return t[0].toLong();
	}

	// Read the UID attribute
	// no inputs
	// returns the UID
	//
	public long getUID() throws CKException {
		// A token UID of 0 is indistinguishable from "not read" and is re-read on every call.
		if (uid != 0) return uid;
		
		read();
		return uid;
	}

	// Get the replaced UID.
	// Used when replacing the current key.
	// Returns the UID of the replaced key
	// no inputs
	//
	public long getReplacedUID() throws CKException {
		// -1 marks "not read", so a stored value of -1 is re-read each time.
		if (replacedUID != -1) return replacedUID;
		
		read();
		return replacedUID;
	}
	
	// Read the Clazz attribute
	// no inputs
	// returns the CKO_XXX related to this object
	//
	public int getClazz() {
		// No token read. The value comes from a subclass constructor, or -1 if none sets it.
		return clazz;
	}

	// Read the ID attribute and convert to name
	// no inputs
	// returns the current name
	//
	public String getName() throws CKException {
		// Always reads from the token, unlike the cached name field.
		return Utils.id2name(getAttributeValue(CK.CKA_ID));
	}
	// Sets the name
	// inputs:
	//		String		new name
	//
	public void setName(String name) throws CKException {
		setAttributeValue(new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CK.CKA_ID, Utils.name2id(name)) });
	}
		
	// Search an object by template
	// inputs:
	//		Slot slot				Slot to find the object
	//		Class<T> c				class to return from {CKSecretKey, CKRSAPublicKey, CKRSAPrivateKey, ...} or CKObject
	//		CK_ATTTRIBUTE [] t		query's template
	// output:
	//		T						instance of the first object in the query
	//
	public static <T extends CKObject> T find(Slot slot, Class<T> c, CK_ATTRIBUTE [] t) {
		// A null slot searches every slot. The same rule applies to every find and list below.
		if (slot == null) return Slot.findObjectInAllSlots(c, t);
		return slot.findObject(c, t);
	}
	
	// Find an object by UID
	// inputs:
	//		Slot slot				slot to find the object
	//		Class<T> c				class to return from {CKSecretKey, CKRSAPublicKey, CKRSAPrivateKey, ...}
	//		long uid				UID to find
	// output:
	//		T 						instance of the first object in the query
	//
	public static <T extends CKObject> T find(Slot slot, Class<T> c, long uid) {
		if (slot == null) return Slot.findObjectInAllSlots(c, uid);
		return slot.findObject(c, uid);
	}

	// Find an object by KEY TYPE
	// inputs:
	//		Slot slot				Slot to find the object
	//		int clazz				CKO_XXX to find
	//		int key_type			CKK_XXX
	//		String name				Name to search
	// output:
	//		CKObject 				instance of the first object in the query
	//
	public static CKObject find(Slot slot, int clazz, int key_type, String name) {
		if (slot == null) return Slot.findObjectInAllSlots(clazz, key_type, name);
		return slot.findObject(clazz, key_type, name);
	}

	// Find an object by Template
	// inputs:
	//		Slot slot							slot to find the object. null for ALL
	//		Class<T> c							class to return from {CKSecretKey, CKRSAPublicKey, CKRSAPrivateKey, ...} or CKObject
	//		CK_ATTRIBUTE[] t					query's attributes
	// output:
	//		ArrayList<T>						list of object's that match the query
	//
	public static <T extends CKObject> ArrayList<T> list(Slot slot, Class<T> c, CK_ATTRIBUTE[] t) {
		if (slot == null) return Slot.findObjectsInAllSlots(c, t);
		return slot.findObjects(c, t);
	}

	// Find an object by CLASS and KEY TYPE
	// inputs:
	//		Slot slot							Slot to find the object. null for ALL
	//		Class<T> c							Class to return from {CKSecretKey, CKRSAPublicKey, CKRSAPrivateKey, ...}
	//		int clazz							CKO_XXX to find
	//		int key_type						CKK_XXX
	// output:
	//		ArrayList<T>						list of object's that match the query
	//
	public static <T extends CKObject> ArrayList<T> list(Slot slot, Class<T> c, int clazz, int key_type) {
		if (slot == null) return Slot.findObjectsInAllSlots(c, clazz, key_type);
		return slot.findObjects(c, clazz, key_type);
	}

	// Find an object by KEY TYPE
	// inputs:
	//		Slot slot							Slot to find the object. null for ALL
	//		int clazz 							CKO_XXX
	//		int key_type						CKK_XXX
	// output
	//		ArrayList<CKObject>					a list of the objects that matches the description
	//
	public static ArrayList<CKObject> list(Slot slot, int clazz, int key_type) {
		if (slot == null) return Slot.findObjectsInAllSlots(clazz, key_type);
		return slot.findObjects(clazz, key_type);
	}

}
