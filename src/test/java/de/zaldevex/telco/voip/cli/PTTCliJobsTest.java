package de.zaldevex.telco.voip.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.pttserver.PTTServerTest;

/**
 * The jobs of the command line client, typed into PTTCli's command handling, against the stand-in
 * server in this JVM: alice and bob are logged in, carol logs in where a job needs her.
 */
public class PTTCliJobsTest {

	private static ServerSocket listener;
	private static PTTCli alice, bob;
	private static long created;

	/** Calls and sessions bob's client gets, as "type:originator", "end type" and "session:id". */
	private static final List<String> bobCalls = new CopyOnWriteArrayList<String>();

	private static final Map<PTTCli, ByteArrayOutputStream> outs = new HashMap<PTTCli, ByteArrayOutputStream>();

	@BeforeClass
	public static void start() throws Exception {
		listener = PTTServerTest.serve("stubs/pttserver.txt");
		created = System.currentTimeMillis();
		alice = cli();
		bob = cli();
		alice.handleCommand("connect localhost:" + listener.getLocalPort() + " acme alice alice123");
		login(bob, "bob bob123");
		await(alice, 0, "Changed Group: lobby");
		bob.client.getCallController().addListener(new CallControllerListener() {
			public void onPlaybackStarted(IncomingCallData call) {
				bobCalls.add(call.getType() + ":" + call.getOriginator().username);
			}

			public void onPlaybackCompleted(IncomingCallData call) {
				bobCalls.add("end " + call.getType());
			}

			public void onSessionRequest(SessionController session) {
				bobCalls.add("session:" + session.getSessionId());
			}

			public void onSessionAccepted(SessionController session) {
			}
		});
		type(alice, "status online", "New status: Online");
		type(bob, "status online", "New status: Online");
	}

	@AfterClass
	public static void stop() throws Exception {
		alice.client.stopClient();
		bob.client.stopClient();
		listener.close();
	}

	private static PTTCli cli() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PTTCli cli = new PTTCli(new ByteArrayInputStream(new byte[0]), out);
		outs.put(cli, out);
		cli.client.startClient();
		return cli;
	}

	private static PTTCli login(PTTCli cli, String userAndPassword) throws Exception {
		type(cli, "connect localhost:" + listener.getLocalPort() + " acme " + userAndPassword, "Changed Group: lobby");
		return cli;
	}

	private static String text(PTTCli cli) throws Exception {
		return outs.get(cli).toString("UTF-8");
	}

	/** Waits up to 10 s until the cli has printed all the parts since the given length of its output. */
	private static String await(PTTCli cli, int from, String... parts) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			String printed = text(cli).substring(from);
			boolean all = true;
			for (String part : parts) {
				all &= printed.contains(part);
			}
			if (all) {
				return printed;
			}
			assertTrue("waited for " + Arrays.toString(parts) + ", got: " + printed,
					System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Types a command and waits until the cli has printed the parts. */
	private static String type(PTTCli cli, String command, String... parts) throws Exception {
		int from = text(cli).length();
		cli.handleCommand(command);
		return await(cli, from, parts);
	}

	private static void awaitCall(String call) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!bobCalls.contains(call)) {
			assertTrue("bob got no " + call + ": " + bobCalls, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void tellsTheReasonOfARefusedLoginAndSwitchesStatus() throws Exception {
		PTTCli admin = cli();
		type(admin, "connect localhost:" + listener.getLocalPort() + " acme admin wrong", "Disconnected 4: ");
		admin.handleCommand("bye");
		assertTrue(admin.stopped);
		type(alice, "status", "Available status:", "21 - busy");
		type(alice, "status busy", "New status: busy");
		type(alice, "status 20", "New status: Online");
		type(alice, "status nothing", "Error: status not found");
	}

	@Test
	public void listsCreatesJoinsChangesAndLeavesGroups() throws Exception {
		type(alice, "list", "Avaiable Channels:", "  - lobby\n", "  - ops\n");
		type(alice, "list o", "  - ops [P] (Owner: alice)", "  - board [L] (Owner: admin)");
		// the client list tells its first changes 2.5 s after its start, then every 0.5 s, and
		// names a client joined or left when it is the only one in such a batch
		Thread.sleep(Math.max(0, created + 3000 - System.currentTimeMillis()));
		type(alice, "create Talk", "Changed Group: Talk");
		Thread.sleep(600);
		int seen = text(alice).length();
		type(bob, "join talk", "Changed Group: Talk");
		await(alice, seen, "Client joined: Bob");
		type(alice, "group", "GroupSettings of \"Talk\":", "Modus: public", "Temporary: true", "Moderated: false/false/false");
		type(alice, "group voice on", "Update Group: Talk");
		type(alice, "group", "Moderated: true/false/false");
		type(bob, "fav", "Set favourite on group: Talk");
		type(bob, "fav", "UnSet favourite on group: Talk");
		assertTrue(type(bob, "fav", "Set favourite on group: Talk").startsWith("Set"));
		String rights = type(alice, "rights", "User rights:", "done.");
		assertTrue(rights, rights.contains("  - Alice - status 3 operator\n") && rights.contains("  - Bob - status 3\n"));
		type(bob, "names", "  - Alice\n", "  - Bob\n", "done.");
		type(bob, "search car", "  - 4 - carol - Carol");
		seen = text(alice).length();
		type(bob, "leave", "Left group: Talk", "You are now in the NULL group.");
		await(alice, seen, "Client left: Bob");
		type(bob, "join lobby", "Changed Group: lobby");
		type(alice, "join", "You are now in the NULL group.");
		type(alice, "join lobby", "Changed Group: lobby");
	}

	@Test
	public void textsReachTheGroupAndTheUser() throws Exception {
		int seen = text(bob).length();
		type(alice, "text \"Hello all of you\"", "message delivered");
		type(alice, "text bob \"Hi Bob, how are you?\"", "message delivered");
		type(alice, "message bob \"Only for you\"", "message delivered");
		await(bob, seen, "New group text message from \"Alice\": Hello all of you",
				"New private text message from \"Alice\": Hi Bob, how are you?",
				"New private text message from \"Alice\": Only for you");
	}

	@Test
	public void callsOfAllKindsReachTheOtherClient() throws Exception {
		alice.handleCommand("ptt");
		awaitCall("0:alice");
		alice.handleCommand("stop");
		awaitCall("end 0");
		alice.handleCommand("ptt 3");
		awaitCall("1:alice");
		alice.handleCommand("pts");
		awaitCall("end 1");
		type(alice, "ptt session", "Error: session id missing");
		alice.handleCommand("call 3");
		long end = System.currentTimeMillis() + 10000;
		String session = null;
		while (session == null) {
			for (String call : bobCalls) {
				if (call.startsWith("session:")) {
					session = call.substring(8);
				}
			}
			assertTrue("no session for bob", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		alice.handleCommand("ptt session " + session);
		awaitCall("3:alice");
		alice.handleCommand("stop");
		awaitCall("end 3");
	}

	@Test
	public void joinRequestsAreGrantedAndDenied() throws Exception {
		PTTCli carol = login(cli(), "carol carol123");
		type(alice, "join ops", "Changed Group: ops");
		int seen = text(alice).length();
		type(carol, "join ops", "Info: Private group. sending access request to admins.");
		await(alice, seen, "Got request from: Carol for group: ops");
		type(alice, "grant carol", "Accepted group request from carol");
		Thread.sleep(200); // carol's client takes the acceptance silently
		type(carol, "join ops", "Changed Group: ops");
		type(carol, "leave", "Left group: ops", "You are now in the NULL group.");
		seen = text(alice).length();
		type(carol, "join ops", "sending access request");
		await(alice, seen, "Got request from: Carol");
		type(alice, "deny carol", "Rejected group request from carol");
		type(carol, "join ops", "Failed, you are banned in group: ops !");
		type(alice, "deny nobody", "Error, no pending request in current group found for: nobody");
		type(alice, "grant", "Error, no contact given");
		type(alice, "join lobby", "Changed Group: lobby");
		type(carol, "disconnect", "Disconnected ");
		assertFalse(carol.stopped);
	}
}
