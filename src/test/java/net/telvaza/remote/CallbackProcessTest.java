/*
 * Runs CallbackTest.Main1 and Main2 as child JVMs, using this JVM's java binary and class path,
 * and waits until each log shows a listening server. It then runs CallbackTest's main, checks that
 * it exits with 0, and checks that both servers logged being called. Each child's output and
 * errors go to one file in a temporary directory, and each child is destroyed after the test.
 */
package net.telvaza.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs CallbackTest's Main1, Main2 and main as separate JVMs, as users do
 */
class CallbackProcessTest {

	private final List<Process> children = new ArrayList<>();

	@TempDir
	Path dir;

	private Process start(String log, Class<?> mainClass) throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass.getName())
				.redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
		children.add(process);
		return process;
	}

	private boolean logShows(String log, String text) throws Exception {
		// Polls up to 150 times at 100 ms, about fifteen seconds, re-reading the whole log each
		// time.
		for (int i = 0; i < 150; i ++) {
			if (Files.readString(dir.resolve(log)).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@AfterEach
	void stopChildren() {
		children.forEach(Process::destroy);
	}

	@Test
	void serviceIsCalledBack() throws Exception {
		start("main1.log", CallbackTest.Main1.class);
		start("main2.log", CallbackTest.Main2.class);
		// Waiting here means main never calls a port that is not yet listening.
		assertTrue(logShows("main1.log", "Server listening"));
		assertTrue(logShows("main2.log", "Server listening"));

		Process main = start("main.log", CallbackTest.class);
		assertTrue(main.waitFor(30, TimeUnit.SECONDS));
		// The main log becomes the failure message.
		assertEquals(0, main.exitValue(), Files.readString(dir.resolve("main.log")));
		assertTrue(logShows("main1.log", "Callback!"));
		assertTrue(logShows("main2.log", "doThing! 1"));
	}
}
