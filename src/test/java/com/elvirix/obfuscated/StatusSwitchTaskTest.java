package com.elvirix.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.stresstest.LoadTestRun;

import java.net.ServerSocket;

import org.junit.Test;

import stub.pttserver.PTTServerTest;

public class StatusSwitchTaskTest {

	@Test
	public void aTaskBuiltBeforeLoginSwitchesFromOnlineToInBearbeitung() throws Exception {
		ServerSocket listener = PTTServerTest.serve("stubs/pttserver.txt");
		InMemoryClient client = new InMemoryClient();
		try {
			// built as StressRunner builds it, before the client logs in
			StatusSwitchTask task = new StatusSwitchTask(new StressConfig(), client);
			client.startClient();
			client.setAccount(new PTTConnectData("localhost", listener.getLocalPort(), false), new PTTLoginData("acme", "bob", "bob123"));
			assertTrue(client.waitUntilConnected(10000));
			// online, with the server's status list that follows the login
			assertTrue(LoadTestRun.await(10, () -> client.getStatusId() == 20 && client.getStatusList().length == 5));

			task.execute();
			assertTrue("status " + client.getStatusId(), LoadTestRun.await(10, () -> client.getStatusId() == 23));
			assertEquals("In Bearbeitung", client.getStatusDescriptor().name);
		} finally {
			client.stopClient();
			listener.close();
		}
	}
}
