/*
 * Uses keytool to make an RSA key pair in a PKCS12 store, writes the store password to a file, and
 * starts a TLS server whose config names both files. The names are relative to the sensitive-data
 * directory, set to the temp directory through a -J option. The client is then set up with the
 * SHA-1 fingerprint of the server certificate, and with another value, and the call must succeed
 * only with the first.
 */
package net.telvaza.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.telvaza.common.SensitiveDataDir;
import net.telvaza.remote.client.Client;
import net.telvaza.remote.server.Server;

class TlsTest {

	@Test
	void callIsAnsweredOnlyWithTheCertificatesFingerprint(@TempDir Path dir) throws Exception {
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", dir.resolve("server.p12").toString(), "-storepass", "secret123")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		Files.writeString(dir.resolve("keypass"), "secret123\n");
		int port = Calc.freePort();
		Path config = dir.resolve("tls.json");
		Files.writeString(config, "{\"port\": " + port + ", \"keyStore\": \"server.p12\", \"keyPass\": \"keypass\", "
				+ "\"services\": [{\"class\": \"" + Calc.Impl.class.getName() + "\"}]}");
		// The -J option sets SensitiveDataDir's system property, so server.p12 and keypass resolve
		// inside the temp directory.
		Server.main(new String[] {"config=" + config, "-J" + SensitiveDataDir.DIR_PROPERTY + "=" + dir});

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = Files.newInputStream(dir.resolve("server.p12"))) {
			keyStore.load(is, "secret123".toCharArray());
		}
		// The fingerprint is SHA-1 over the certificate's DER encoding, written as lowercase hex
		// by HexFormat.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(keyStore.getCertificate("server").getEncoded());

		Client.init(HexFormat.of().formatHex(sha1), 32000, 32000, 2000);
		assertEquals(42, Client.connect("localhost:" + port, true, Calc.class).answer());

		// Calling init again replaces the client's settings for the later connect.
		Client.init("0".repeat(40), 32000, 32000, 2000);
		// Forty hex digits, the length of a SHA-1 fingerprint, but not this certificate's, so the
		// call must fail.
		assertThrows(UndeclaredThrowableException.class, Client.connect("localhost:" + port, true, Calc.class)::answer);
	}
}
