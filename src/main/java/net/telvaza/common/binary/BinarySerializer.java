package net.telvaza.common.binary;

/**
 * Writes and reads the objects of a class, and of its subclasses, in place of {@link BinaryStream}'s own rules.
 * @param <T>
 */
public interface BinarySerializer<T> {

	/**
	 * @param os where to write
	 * @param obj the object to write
	 * @throws Exception
	 */
	void serialize(BinaryOutput os, T obj) throws Exception;

	/**
	 * @param is where to read
	 * @param clazz the class of the object that was written
	 * @return the object read
	 * @throws Exception
	 */
	T deserialize(BinaryInput is, Class<? extends T> clazz) throws Exception;
}
