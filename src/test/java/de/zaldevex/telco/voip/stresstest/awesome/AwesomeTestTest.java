package de.zaldevex.telco.voip.stresstest.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.stresstest.LoadTestRun;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.pttserver.PTTServerTest;

/**
 * AwesomeTest run as its users start it (own JVM, ./conf/awesometest.properties) against the
 * stand-in server started here.
 */
public class AwesomeTestTest {

	private ServerSocket listener;
	private File dir;

	@Before
	public void startServer() throws Exception {
		listener = PTTServerTest.serve("stubs/pttserver.txt");
		dir = Files.createTempDirectory("awesometest").toFile();
	}

	@After
	public void stopServer() throws Exception {
		listener.close();
	}

	private LoadTestRun start(String password) throws Exception {
		LoadTestRun.conf(dir, "awesometest.properties", "host=localhost\nport=" + listener.getLocalPort()
				+ "\ncustomer=acme\nuser=admin\npassword=" + password + "\nusers=2\ngroups=2\nwavedir="
				+ new File("conf/wav").getAbsolutePath() + "\n");
		return new LoadTestRun(AwesomeTest.class, dir);
	}

	@Test
	public void runCreatesUsersAndGroupsLogsTheClientsInAndCleansUp() throws Exception {
		LoadTestRun run = start("admin123");
		run.expect("Press return to finish the test", 60);
		String setup = run.output();
		assertTrue(setup, setup.contains("creating 2 temproary groups"));
		assertTrue(setup, setup.contains("creating 2 temporary users"));
		// each client connects within 30 s of the start
		run.expect("AWESOMETEST_USER_0 logged in with userId: ", 60);
		run.expect("AWESOMETEST_USER_1 logged in with userId: ", 60);
		run.pressReturn();
		assertEquals(run.output(), 0, run.exitCode(60));

		run.expectCleanup("--- finishing test ---", "AWESOMETEST", 2, 2);
	}

	@Test
	public void aRefusedAdminLoginExitsAtOnce() throws Exception {
		LoadTestRun run = start("wrong");
		assertEquals(run.output(), 1, run.exitCode(20));
		assertTrue(run.output(), run.output().contains("Cant connect to Server!"));
	}
}
