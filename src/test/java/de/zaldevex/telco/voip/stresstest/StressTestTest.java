package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.pttserver.PTTServerTest;

/**
 * One short StressTest run, as its README command starts it (own JVM, settings from
 * ./conf/stresstest.properties), against the stand-in server started here. Return is pressed as
 * soon as all clients are logged in, before their actions begin.
 */
public class StressTestTest {

	private ServerSocket listener;
	private File dir;

	@Before
	public void startServer() throws Exception {
		listener = PTTServerTest.serve("stubs/pttserver.txt");
		dir = Files.createTempDirectory("stresstest").toFile();
	}

	@After
	public void stopServer() throws Exception {
		listener.close();
	}

	@Test
	public void runCreatesLogsInWritesMetricsAndCleansUp() throws Exception {
		new File(dir, "conf").mkdir();
		Files.copy(new File("conf/log4j-stresstest.properties").toPath(), new File(dir, "conf/log4j-stresstest.properties").toPath());
		FileWriter conf = new FileWriter(new File(dir, "conf/stresstest.properties"));
		conf.write("host=localhost\nport=" + listener.getLocalPort() + "\ncustomer=acme\nuser=admin\npassword=admin123\n"
				+ "timelimit=0\ncleanupModus=true\nusers=2\ngroups=2\nwavedir=" + new File("conf/wav").getAbsolutePath() + "\n");
		conf.close();

		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), StressTest.class.getName());
		pb.directory(dir).redirectErrorStream(true);
		final Process p = pb.start();
		Thread limit = new Thread(() -> {
			try {
				if (!p.waitFor(60, TimeUnit.SECONDS)) {
					p.destroyForcibly();
				}
			} catch (InterruptedException e) {
				p.destroyForcibly();
			}
		});
		limit.setDaemon(true);
		limit.start();
		StringBuilder out = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		OutputStream keys = p.getOutputStream();
		for (String line; (line = in.readLine()) != null; ) {
			out.append(line).append('\n');
			if (line.contains("Press return to finish the test")) {
				keys.write('\n');
				keys.flush();
			}
		}
		String log = out.toString();
		assertEquals(log, 0, p.waitFor());
		assertTrue(log, log.contains("creating 2 temporary users"));
		assertTrue(log, log.contains("--- Starting 2 Clients ---"));

		// one row per client, named by the user id it got at login
		List<String> rows = Files.readAllLines(new File(dir, "metrics.csv").toPath());
		assertEquals(log, 3, rows.size());
		Set<String> ids = new HashSet<String>();
		for (String row : rows.subList(1, 3)) {
			assertEquals(row, 31, row.split(";").length);
			ids.add(row.split(";")[0]);
		}
		assertEquals(log, 2, ids.size());
		assertTrue(log, Integer.parseInt(ids.iterator().next()) > 0);

		// the shutdown hook removes what the run created
		assertTrue(log, log.contains("--- cleaning up... ---"));
		String cleanup = log.substring(log.indexOf("--- cleaning up... ---"));
		assertTrue(log, cleanup.contains("delete user: STRESSTEST_USER_0"));
		assertTrue(log, cleanup.contains("delete user: STRESSTEST_USER_1"));
		assertTrue(log, cleanup.contains("delete group: STRESSTEST_GROUP_0"));
		assertTrue(log, cleanup.contains("delete group: STRESSTEST_GROUP_1"));
		assertTrue(log, cleanup.contains("groups deleted"));
	}
}
