package net.telvaza.common.binary;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the binary format, shared by every {@link BinaryOutputStream} and {@link BinaryInputStream}.
 * <p/>
 * An object is written as its class name and then: through the {@link BinarySerializer} added for its class or a
 * supertype, if there is one; else as a String, a boxed primitive, an array, or a Throwable (its message); else
 * field by field. Only classes added with {@link #addAllowedClass(Class)} (or their subclasses) are read as a Throwable or
 * field by field.
 */
public final class BinaryStream {

	/**
	 * Iteration order is not defined. If two registered classes both match a class, either
	 * serializer may be used.
	 */
	private static final Map<Class<?>, BinarySerializer<?>> SERIALIZERS = new ConcurrentHashMap<>();

	private static final Set<Class<?>> ALLOWED_CLASSES = ConcurrentHashMap.newKeySet();

	/** Boxed types and their primitive types */
	static final Map<Class<?>, Class<?>> PRIMITIVES = Map.of(Boolean.class, boolean.class, Byte.class, byte.class,
			Short.class, short.class, Character.class, char.class, Integer.class, int.class, Long.class, long.class,
			Float.class, float.class, Double.class, double.class);

	/**
	 * Can't instantiate me!
	 */
	private BinaryStream() {
	}

	/**
	 * Allow a class, and its subclasses, to be read as a Throwable or field by field
	 * @param clazz
	 */
	public static void addAllowedClass(Class<?> clazz) {
		// Takes effect for subclasses and implementations too, because isAllowed matches with
		// isAssignableFrom.
		ALLOWED_CLASSES.add(clazz);
	}

	/**
	 * Have a serializer write and read a class and its subclasses
	 * @param clazz
	 * @param serializer
	 */
	public static void addSerializer(Class<?> clazz, BinarySerializer<?> serializer) {
		// Replaces any serializer already added for the same class.
		SERIALIZERS.put(clazz, serializer);
	}

	/**
	 * @param clazz
	 * @return the serializer that writes and reads the class
	 * @throws IOException if there is none
	 */
	public static BinarySerializer<?> getSerializer(Class<?> clazz) throws IOException {
		BinarySerializer<?> serializer = findSerializer(clazz);
		if (serializer == null) {
			throw new IOException("No serializer for " + clazz.getName());
		}
		return serializer;
	}

	@SuppressWarnings("unchecked")
	static BinarySerializer<Object> findSerializer(Class<?> clazz) {
		for (Map.Entry<Class<?>, BinarySerializer<?>> entry : SERIALIZERS.entrySet()) {
			if (entry.getKey().isAssignableFrom(clazz)) {
				return (BinarySerializer<Object>) entry.getValue();
			}
		}
		return null;
	}

	static boolean isAllowed(Class<?> clazz) {
		for (Class<?> allowed : ALLOWED_CLASSES) {
			if (allowed.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param clazz
	 * @return the non-static, non-transient fields of the class and its superclasses, made accessible
	 */
	static List<Field> getFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<>();
		// Interfaces and primitives have a null superclass, which ends the loop just as Object
		// does. Subclass fields come before superclass fields.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			// The JDK returns declared fields in no fixed order, so the writer and reader must see
			// the same order.
			for (Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
