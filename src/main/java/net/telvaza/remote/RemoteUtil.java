package net.telvaza.remote;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class RemoteUtil {

	/** Default maximum request payload in bytes */
	public static final int DEFAULT_MAX_PAYLOAD = 64 * 1024;

	/** Default maximum response payload in bytes */
	public static final int DEFAULT_MAX_RETURN_PAYLOAD = 64 * 1024;

	/** Absolute maximum response payload in bytes */
	public static final int ABSOLUTE_MAX_RETURN_PAYLOAD = 4 * 1024 * 1024;

	/** Maximum request payload in bytes */
	public static final int MAX_PAYLOAD = Integer.getInteger("net.telvaza.remote.RemoteUtil.MAX_PAYLOAD", DEFAULT_MAX_PAYLOAD);

	/**
	 * The maximum return payload size in bytes.
	 * Defaults to zero.
	 */
	public static final int MAX_RETURN_PAYLOAD = Integer.getInteger("net.telvaza.remote.RemoteUtil.MAX_RETURN_PAYLOAD", 0);

	/**
	 * Can't instantiate me!
	 */
	private RemoteUtil() {
	}

	/**
	 * Writes string length and chars into a DataStream
	 * @param s
	 * @param os
	 * @throws IOException
	 */
	public static void writeString(String s, DataOutputStream os) throws IOException {
		// The length counts chars, not bytes, and writeChars emits two bytes per char, so "abc"
		// takes 4 + 6 = 10 bytes.
		os.writeInt(s.length());
		os.writeChars(s);
	}

	/**
	 * Calculates the method name, a deterministic name for the given method signature.
	 * This is designed to allow the client and server to exchange symbolic names for service methods,
	 * as the method argument types are included in the name. This is therefore also robust in the face
	 * of method overloading. It doesn't consider the return type or the <tt>throws</tt> clause.
	 * @param m the {@link Method}
	 * @return a String that should identify the method
	 */
	public static String calcMethodName(Method m) {
		// The initial capacity is only a hint, and the builder grows as needed.
		StringBuilder result = new StringBuilder(m.getName().length());
		result.append(m.getClass().getName()).append(":").append(m.getName()).append(" ");
		for (Class<?> c : m.getParameterTypes()) {
			// Every parameter type is followed by a comma, so a no-argument name ends in a space
			// and doThing(B) ends in "doThing net.telvaza.remote.CallbackTest$B,".
			result.append(c.getName()).append(',');
		}
		return result.toString();
	}
}
