package stub.pttserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project's client API against the stand-in server in this JVM: a group call's voice between
 * two clients, byte for byte. serve() starts the server for the other tests.
 */
public class PTTServerTest {

	/** Sound for the clients: the recorder hands out queued packets, the player keeps what it gets. */
	public static class Audio implements PTTAudioFactory {
		public final Queue<byte[]> toSend = new ConcurrentLinkedQueue<byte[]>();
		public final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();

		public int getCapabilities() {
			return 0;
		}

		public EncodingRecorder createRecorder() {
			return new EncodingRecorder() {
				public void startRecorder() {
				}

				public void stopRecorder() {
				}

				public void deconstructRecorder() {
				}

				public byte[] getNextPacket() {
					byte[] packet = toSend.poll();
					if (packet == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
					return packet;
				}

				public PTTCodec getCodec() {
					return PTTCodec.DEFAULT_CODEC;
				}
			};
		}

		public DecodingPlayer createPlayer(PTTCodec codec, String speaker, byte[] start, byte[] stop) {
			return new DecodingPlayer() {
				public void startPlayer() {
				}

				public void processData(byte[] payload, int remainingPayloadMs) {
					played.add(payload);
				}

				public void stopDecoder() {
				}

				public void cancelPlayer() {
				}

				public void waitPlayerCompleted() {
				}
			};
		}

		public void playTone(byte[] tone, boolean wait) {
		}

		public void setMuted(boolean muted) {
		}
	}

	private static ServerSocket listener;
	private static InMemoryClient alice, bob;
	private static Audio aliceAudio = new Audio(), bobAudio = new Audio();

	/** Starts the stand-in server with that data file on a free port, serving until the socket is closed. */
	public static ServerSocket serve(String dataFile) throws IOException {
		final PTTServer server = new PTTServer(0, dataFile);
		final ServerSocket listener = server.open();
		Thread serving = new Thread("PTT server") {
			public void run() {
				try {
					server.serve(listener);
				} catch (Exception e) {
					// closed by the test
				}
			}
		};
		serving.setDaemon(true);
		serving.start();
		return listener;
	}

	@BeforeClass
	public static void start() throws Exception {
		listener = serve("stubs/pttserver.txt");
		alice = client("alice", "alice123", aliceAudio);
		bob = client("bob", "bob123", bobAudio);
		assertTrue(alice.waitUntilConnected(10000));
		assertTrue(bob.waitUntilConnected(10000));
	}

	@AfterClass
	public static void stop() throws Exception {
		alice.stopClient();
		bob.stopClient();
		listener.close();
	}

	private static InMemoryClient client(String user, String password, Audio audio) throws Exception {
		InMemoryClient c = new InMemoryClient();
		c.setAudioFactory(audio);
		c.startClient();
		c.setAccount(new PTTConnectData("localhost", listener.getLocalPort(), false), new PTTLoginData("acme", user, password));
		return c;
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static boolean sees(InMemoryClient viewer, final String alias, int groupId) {
		for (ClientData data : viewer.getClientListController().getAllClients(groupId, false)) {
			if (data.getAlias().equals(alias)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void groupCallVoiceIsRelayed() throws Exception {
		await("both in the lobby", () -> bob.getGroupId() == 1 && sees(alice, "Bob", 1));
		byte[][] voice = { { 1, 2, 3 }, { 4, 5 }, { 6 } };
		for (byte[] packet : voice) {
			aliceAudio.toSend.add(packet);
		}
		assertTrue(alice.getCallController().startGroupCall());
		await("voice at bob", () -> bobAudio.played.size() >= voice.length);
		alice.getCallController().stopCall();
		for (int i = 0; i < voice.length; i++) {
			assertArrayEquals(voice[i], bobAudio.played.get(i));
		}
	}
}
