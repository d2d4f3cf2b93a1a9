package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A load test program run as its users start it: its main class in its own JVM, in a folder whose
 * conf/ holds its settings. Its output (stdout and stderr) is collected while it runs.
 */
public class LoadTestRun {
	private final Process process;
	private final StringBuffer out = new StringBuffer();
	private final Thread reader;

	public LoadTestRun(Class<?> main, File dir) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main.getName());
		process = pb.directory(dir).redirectErrorStream(true).start();
		reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					out.append(line).append('\n');
				}
			} catch (IOException e) {
				out.append(e).append('\n');
			}
		});
		reader.start();
	}

	/** Writes conf/name in that folder with these settings. */
	public static void conf(File dir, String name, String settings) throws IOException {
		new File(dir, "conf").mkdir();
		try (FileWriter conf = new FileWriter(new File(dir, "conf/" + name))) {
			conf.write(settings);
		}
	}

	/** Waits up to that many seconds for the condition; whether it came. */
	public static boolean await(long seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	public String output() {
		return out.toString();
	}

	/** Waits up to that many seconds for the program to print the text; if it does not, it is killed and the test fails with its output. */
	public void expect(String text, long seconds) throws InterruptedException {
		if (!await(seconds, () -> output().contains(text))) {
			process.destroyForcibly();
			fail("no \"" + text + "\" in:\n" + output());
		}
	}

	/** Fails unless the output after that text tells of each test user and group deleted, named by the prefix. */
	public void expectCleanup(String after, String prefix, int users, int groups) {
		assertTrue(output(), output().contains(after));
		String cleanup = output().substring(output().indexOf(after));
		for (int i = 0; i < users; i++) {
			assertTrue(cleanup, cleanup.contains("delete user: " + prefix + "_USER_" + i + "\n"));
		}
		for (int i = 0; i < groups; i++) {
			assertTrue(cleanup, cleanup.contains("delete group: " + prefix + "_GROUP_" + i + "\n"));
		}
		assertTrue(cleanup, cleanup.contains("groups deleted"));
	}

	public void pressReturn() throws IOException {
		OutputStream keys = process.getOutputStream();
		keys.write('\n');
		keys.flush();
	}

	/** The exit code; the program is killed, and the test fails, if it runs longer than that many seconds. */
	public int exitCode(long seconds) throws InterruptedException {
		if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
			reader.join();
			fail("still running after " + seconds + " s:\n" + output());
		}
		reader.join();
		return process.exitValue();
	}
}
