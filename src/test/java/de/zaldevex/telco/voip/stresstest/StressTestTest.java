package de.zaldevex.telco.voip.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
		LoadTestRun.conf(dir, "stresstest.properties", "host=localhost\nport=" + listener.getLocalPort() + "\ncustomer=acme\nuser=admin\npassword=admin123\n"
				+ "timelimit=0\ncleanupModus=true\nusers=2\ngroups=2\nwavedir=" + new File("conf/wav").getAbsolutePath() + "\n");

		LoadTestRun run = new LoadTestRun(StressTest.class, dir);
		run.expect("Press return to finish the test", 60);
		run.pressReturn();
		assertEquals(run.output(), 0, run.exitCode(60));
		String log = run.output();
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
		run.expectCleanup("--- cleaning up... ---", "STRESSTEST", 2, 2);
	}
}
