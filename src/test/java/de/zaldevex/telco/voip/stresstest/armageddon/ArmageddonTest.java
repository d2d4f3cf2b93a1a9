package de.zaldevex.telco.voip.stresstest.armageddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.stresstest.LoadTestRun;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.pttserver.PTTServer;
import stub.pttserver.PTTServerTest;

/**
 * The armageddon load test run as its users start it (own JVM, ./conf/armageddontest.properties)
 * against the stand-in server started here, which tells the logins it sees.
 */
public class ArmageddonTest {

	private ServerSocket listener;
	private File dir;
	private final List<String> loggedIn = new CopyOnWriteArrayList<String>();
	private final AppenderSkeleton serverLog = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			String message = String.valueOf(event.getMessage());
			if (message.endsWith(" logged in")) {
				loggedIn.add(message.substring(message.indexOf(": ") + 2, message.length() - " logged in".length()));
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void startServer() throws Exception {
		Logger.getLogger(PTTServer.class).addAppender(serverLog);
		listener = PTTServerTest.serve("stubs/pttserver.txt");
		dir = Files.createTempDirectory("armageddon").toFile();
	}

	@After
	public void stopServer() throws Exception {
		listener.close();
		Logger.getLogger(PTTServer.class).removeAppender(serverLog);
	}

	private LoadTestRun start(String password) throws Exception {
		LoadTestRun.conf(dir, "armageddontest.properties", "host=localhost\nport=" + listener.getLocalPort()
				+ "\ncustomer=acme\nuser=admin\npassword=" + password + "\nusers=30\ngroups=2\nwavedir="
				+ new File("conf/wav").getAbsolutePath() + "\n");
		return new LoadTestRun(de.zaldevex.telco.voip.stresstest.armageddon.Test.class, dir);
	}

	@Test
	public void runCreatesUsersAndGroupsLogsTheClientsInAndCleansUp() throws Exception {
		LoadTestRun run = start("admin123");
		run.expect("Press return to finish the test", 60);
		String setup = run.output();
		assertTrue(setup, setup.contains("creating 2 temproary groups"));
		assertTrue(setup, setup.contains("creating 30 temporary users"));
		// each client connects at a random time within four minutes: the first of thirty comes soon
		assertTrue(run.output(), LoadTestRun.await(90, () -> loggedIn.stream().anyMatch(u -> u.startsWith("AWESOMETEST_USER_"))));
		run.pressReturn();
		assertEquals(run.output(), 0, run.exitCode(60));

		run.expectCleanup("--- finishing test ---", "AWESOMETEST", 30, 2);
	}

	@Test
	public void aRefusedAdminLoginExitsAtOnce() throws Exception {
		LoadTestRun run = start("wrong");
		assertEquals(run.output(), 1, run.exitCode(20));
		assertTrue(run.output(), run.output().contains("Cant connect to Server!"));
	}
}
