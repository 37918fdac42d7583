/*
 * Reads objects written as a presence flag, a class name and then a body chosen by class: a
 * registered serializer first, then String, boxed primitive, array, allowed Throwable, and finally
 * an allowed class field by field. readObject and readValue call each other, so array elements and
 * fields follow the same rules at any depth. Lengths read from the stream never size an allocation
 * all at once. I/O and protocol errors pass out unchanged, and any other failure becomes a
 * ProtocolException naming the class.
 */
package net.telvaza.common.binary;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Reads objects in the binary format of {@link BinaryStream}
 */
public class BinaryInputStream extends DataInputStream implements BinaryInput {

	/**
	 * The first allocation for an array is capped here, and the array then doubles as needed: a
	 * length of 3000 allocates 1024, then 2048, then 3000.
	 */
	private static final int INITIAL_ARRAY_LENGTH = 1024;

	/**
	 * @param in
	 */
	public BinaryInputStream(InputStream in) {
		super(in);
	}

	@Override
	public Object readObject() throws IOException, ProtocolException {
		// A false flag stands for null, and nothing else follows it.
		if (!readBoolean()) {
			return null;
		}
		String name = readUTF();
		Class<?> clazz;
		try {
			// With initialize set to false, naming a class in the stream does not by itself run
			// its static initializers.
			clazz = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ProtocolException("Unknown class " + name, e);
		}

		// The serializer is checked before every other rule and before the allow list, so it
		// overrides even String and array handling.
		BinarySerializer<Object> serializer = BinaryStream.findSerializer(clazz);
		try {
			if (serializer != null) {
				return serializer.deserialize(this, clazz);
			} else if (clazz == String.class) {
				// Read as the bytes arrive, not allocated at once for the length that the stream declares
				int length = readInt();
				// A negative length makes readNBytes throw IllegalArgumentException, which the
				// catch below turns into a ProtocolException.
				byte[] bytes = readNBytes(length);
				if (bytes.length < length) {
					throw new EOFException();
				}
				return new String(bytes, StandardCharsets.UTF_8);
			} else if (BinaryStream.PRIMITIVES.containsKey(clazz)) {
				return readValue(BinaryStream.PRIMITIVES.get(clazz));
			} else if (clazz.isArray()) {
				int length = readInt();
				// Grown as the elements arrive, not allocated at once for the length that the stream declares
				Object array = Array.newInstance(clazz.getComponentType(), Math.min(length, INITIAL_ARRAY_LENGTH));
				for (int i = 0; i < length; i ++) {
					if (i == Array.getLength(array)) {
						// The 2L keeps the doubling from overflowing int once i passes 2^30.
						Object larger = Array.newInstance(clazz.getComponentType(), (int) Math.min(length, 2L * i));
						System.arraycopy(array, 0, larger, 0, i);
						array = larger;
					}
					// Primitive elements are read raw, while object elements each carry their own
					// flag and class name.
					Array.set(array, i, readValue(clazz.getComponentType()));
				}
				return array;
			} else if (Throwable.class.isAssignableFrom(clazz) && BinaryStream.isAllowed(clazz)) {
				// The message is a full object, so it may be null; anything else fails the cast
				// and becomes a ProtocolException.
				String message = (String) readObject();
				try {
					Constructor<?> ctor = clazz.getDeclaredConstructor(String.class);
					ctor.setAccessible(true);
					return ctor.newInstance(message);
				} catch (NoSuchMethodException e) {
					// Without a String constructor the message is dropped; if this constructor is
					// missing too, its NoSuchMethodException is wrapped below.
					Constructor<?> ctor = clazz.getDeclaredConstructor();
					ctor.setAccessible(true);
					return ctor.newInstance();
				}
			} else if (!BinaryStream.isAllowed(clazz)) {
				// A Throwable that is not allowed also ends here.
				throw new ProtocolException("Class not allowed: " + name);
			}

			// The class needs a no-argument constructor of any access, and that constructor runs
			// before the fields are overwritten.
			Constructor<?> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object obj = ctor.newInstance();
			// The values must arrive in getFields order: the class's own fields first, then each
			// superclass's.
			for (Field field : BinaryStream.getFields(clazz)) {
				field.set(obj, readValue(field.getType()));
			}
			return obj;
		} catch (IOException | ProtocolException e) {
			// Rethrown as is, so a short stream still surfaces as EOFException.
			throw e;
		} catch (Exception e) {
			throw new ProtocolException("Failed to deserialize " + name, e);
		}
	}

	/**
	 * Read a value of a declared type: a primitive as itself, anything else as an object
	 */
	private Object readValue(Class<?> type) throws IOException, ProtocolException {
		// A declared primitive has no flag or class name, whereas a boxed field type such as
		// Integer goes through readObject.
		if (type == boolean.class) {
			return readBoolean();
		} else if (type == byte.class) {
			return readByte();
		} else if (type == short.class) {
			return readShort();
		} else if (type == char.class) {
			return readChar();
		} else if (type == int.class) {
			return readInt();
		} else if (type == long.class) {
			return readLong();
		} else if (type == float.class) {
			return readFloat();
		} else if (type == double.class) {
			return readDouble();
		}
		return readObject();
	}
}
