package net.telvaza.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Access to files of sensitive data (keystores, passwords), which are kept in one directory named by the
 * system property {@value #DIR_PROPERTY} (the current directory unless it is set).
 */
public class SensitiveDataDir {

	/** The system property that names the directory */
	public static final String DIR_PROPERTY = "net.telvaza.common.SensitiveDataDir.DIR";

	/**
	 * Can't instantiate me!
	 */
	private SensitiveDataDir() {
	}

	/**
	 * @param name a file name inside the sensitive-data directory
	 * @return the File
	 */
	public static File getFile(String name) {
		return new File(System.getProperty(DIR_PROPERTY, "."), name);
	}

	/**
	 * @param name a file name inside the sensitive-data directory
	 * @return the file's text, read as UTF-8, with its surrounding white space trimmed
	 * @throws IOException
	 */
	public static String getFileAsUTF8(String name) throws IOException {
		return new String(Files.readAllBytes(getFile(name).toPath()), StandardCharsets.UTF_8).trim();
	}
}
