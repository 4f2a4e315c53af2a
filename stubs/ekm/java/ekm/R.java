/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). Reads and fills the project's structures by reflection, so the soft token
 * does not depend on the project's classes at compile time.
 */
package ekm;

import java.lang.reflect.Field;

final class R {
	private R() {
	}

	static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		return null;
	}

	/** The value of the first of the named fields that the object's class has, or null. */
	static Object get(Object o, String... names) {
		if (o == null)
			return null;
		for (String n : names) {
			Field f = field(o.getClass(), n);
			if (f != null)
				try {
					return f.get(o);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
		}
		return null;
	}

	static int num(Object o, String name) {
		Object v = get(o, name);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	static void set(Object o, String name, Object value) {
		Field f = field(o.getClass(), name);
		try {
			if (f.getType() == byte.class)
				f.setByte(o, ((Number) value).byteValue());
			else if (f.getType() == int.class)
				f.setInt(o, ((Number) value).intValue());
			else if (f.getType() == long.class)
				f.setLong(o, ((Number) value).longValue());
			else
				f.set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object getStatic(String className, String name) {
		try {
			Field f = field(Class.forName(className), name);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes text into a char array in place, padded with NULs, or into a new one when null. */
	static void chars(Object o, String name, String text) {
		char[] c = (char[]) get(o, name);
		if (c == null) {
			set(o, name, text.toCharArray());
			return;
		}
		java.util.Arrays.fill(c, '\0');
		text.getChars(0, Math.min(text.length(), c.length), c, 0);
	}

	static void version(Object o, String name, int major, int minor) {
		Object v = get(o, name);
		set(v, "major", major);
		set(v, "minor", minor);
	}
}
