/*
 * Writes an object as a presence flag, then its class name, then content picked in order: a
 * registered serializer, String bytes, a mapped primitive wrapper, array elements, a throwable's
 * message, or each field from BinaryStream.getFields. writeValue sends declared primitive types to
 * the raw DataOutputStream writes and everything else back into writeObject, so nested objects
 * recurse.
 */
package net.telvaza.common.binary;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Writes objects in the binary format of {@link BinaryStream}
 */
public class BinaryOutputStream extends DataOutputStream implements BinaryOutput {

	/**
	 * @param out
	 */
	public BinaryOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		// A null costs one false byte and carries no class name.
		if (obj == null) {
			writeBoolean(false);
			return;
		}
		writeBoolean(true);
		Class<?> clazz = obj.getClass();
		writeUTF(clazz.getName());

		// A serializer is checked first, so it takes precedence over every built-in case, String
		// included.
		BinarySerializer<Object> serializer = BinaryStream.findSerializer(clazz);
		try {
			if (serializer != null) {
				serializer.serialize(this, obj);
			} else if (clazz == String.class) {
				// A length-prefixed byte array avoids writeUTF's 65535-byte limit.
				byte[] bytes = ((String) obj).getBytes(StandardCharsets.UTF_8);
				writeInt(bytes.length);
				write(bytes);
			} else if (BinaryStream.PRIMITIVES.containsKey(clazz)) {
				writeValue(BinaryStream.PRIMITIVES.get(clazz), obj);
			} else if (clazz.isArray()) {
				int length = Array.getLength(obj);
				writeInt(length);
				for (int i = 0; i < length; i ++) {
					// For int[]{1,2} this writes length 2, then two raw 4-byte ints; Object[]
					// elements each get their own flag and class name.
					writeValue(clazz.getComponentType(), Array.get(obj, i));
				}
			} else if (obj instanceof Throwable) {
				// Only the message travels; the stack trace and cause are dropped.
				writeObject(((Throwable) obj).getMessage());
			} else {
				for (Field field : BinaryStream.getFields(clazz)) {
					writeValue(field.getType(), field.get(obj));
				}
			}
		} catch (IOException e) {
			// IOExceptions pass through unwrapped; reflection failures are wrapped with the class
			// name.
			throw e;
		} catch (Exception e) {
			throw new IOException("Failed to serialize " + clazz.getName(), e);
		}
	}

	/**
	 * Write a value of a declared type: a primitive as itself, anything else as an object
	 */
	private void writeValue(Class<?> type, Object value) throws IOException {
		if (type == boolean.class) {
			writeBoolean((Boolean) value);
		} else if (type == byte.class) {
			writeByte((Byte) value);
		} else if (type == short.class) {
			writeShort((Short) value);
		} else if (type == char.class) {
			writeChar((Character) value);
		} else if (type == int.class) {
			writeInt((Integer) value);
		} else if (type == long.class) {
			writeLong((Long) value);
		} else if (type == float.class) {
			writeFloat((Float) value);
		} else if (type == double.class) {
			writeDouble((Double) value);
		} else {
			writeObject(value);
		}
	}
}
