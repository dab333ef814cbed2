/*
 * Runs BuildBotIconRunner in a child JVM on the current classpath with a config file and --test,
 * then checks its exit code and captured output. runTestMode fills m_out and m_err, which the
 * assertions read afterwards, so it must run before them.
 */
package net.lanvivel.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program in test mode in a child JVM, as a user would. Needs an X display with a
 * system tray, because each builder gets a tray icon.
 */
public class BuildBotIconRunnerTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private String m_out, m_err;

	@Test
	public void oneShotRunSwitchesOutputOfFailedBuilders() throws Exception {
		// Builder b's page reads as a failure, so trigger_0, which lists a and b, is expected to
		// switch output 0 on; trigger_1 lists only c, whose page shows warnings, so output 1 must
		// print nothing, since InterfaceKitPhidget prints a line only when an output changes from
		// its off start.
		String config = "a = " + write("a.html", "build successful").toURI() + "\n"
				+ "b = " + write("b.html", "failed compile").toURI() + "\n"
				+ "c = " + write("c.html", "warnings").toURI() + "\n"
				+ "trigger_0 = a b\n"
				+ "trigger_1 = c\n";
		assertEquals(m_err, 0, runTestMode(config));
		assertTrue(m_out, m_out.contains("Phidget output 0: on"));
		assertFalse(m_out, m_out.contains("Phidget output 1"));
		assertTrue(m_out, m_out.contains("Done"));
	}

	@Test
	public void badConfigLineIsRefusedWithItsLineNumber() throws Exception {
		String config = "# a comment\n"
				+ "a = " + write("a.html", "build successful").toURI() + "\n"
				+ "oops\n";
		assertEquals(1, runTestMode(config));
		assertTrue(m_err, m_err.contains("Invalid config file format on line: 3"));
	}

	private File write(String name, String text) throws Exception {
		File file = m_folder.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private int runTestMode(String config) throws Exception {
		File out = m_folder.newFile(), err = m_folder.newFile();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), BuildBotIconRunner.class.getName(),
				write("test.conf", config).getPath(), "--test").redirectOutput(out).redirectError(err).start();
		// Bounds the wait so a child that never exits fails the test; exitValue below would throw
		// on a process still running.
		assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
		m_out = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		m_err = new String(Files.readAllBytes(err.toPath()), "UTF-8");
		return process.exitValue();
	}
}
