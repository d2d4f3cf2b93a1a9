package de.zaldevex.telco.voip.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Packets written by one PTTSocket and read by another over a real TCP connection.
 */
public class PTTSocketTest {

	static class PlainSocket extends PTTSocket {
		PlainSocket(Socket s) throws java.io.IOException {
			super(new PTTNetSocketImpl(s));
		}
		protected void onFragmentRead(PTTPacketFragment fragment) {}
		protected void onFragmentSent(PTTPacketFragment fragment) {}
		protected void onPacketQueued(PTTPacket packet) {}
		protected void onPacketRead(PTTPacket packet) {}
	}

	private PTTSocket sender;
	private PTTSocket receiver;

	@Before
	public void connect() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			sender = new PlainSocket(client);
			receiver = new PlainSocket(server.accept());
		}
	}

	@After
	public void close() {
		sender.close();
		receiver.close();
	}

	@Test
	public void loginRequestComesBackEqual() throws Exception {
		PTTLoginRequest login = new PTTLoginRequest("acme", "alice", "5f4dcc3b5aa765d61d8327deb882cf99", "", 100, 70);
		login.setClientInfo(PTTPlatform.PLATTFORM_GENERIC_J2SE_API, 3, PTTClientType.BRAND_NONE, "jvm");
		sender.sendPacket(login);

		PTTLoginRequest read = (PTTLoginRequest) receiver.readPacket();
		assertEquals("acme", read.getCustomer());
		assertEquals("alice", read.getUsername());
		assertEquals("5f4dcc3b5aa765d61d8327deb882cf99", read.getPassword());
		assertEquals(100, read.getFavoredStatusId());
		assertEquals(70, read.getStatusDefVersion());
		assertEquals(7, read.getVersionMajor());
		assertSame(PTTPlatform.PLATTFORM_GENERIC_J2SE_API, read.getPlatform());
		assertSame(PTTClientType.BRAND_NONE, read.getClientType());
		assertEquals(3, read.getCapabilities());
		assertEquals("jvm", read.getDeviceTypeInfo());
	}

	@Test
	public void groupSwitchKeepsLargeGroupIds() throws Exception {
		sender.sendPacket(new PTTGroupSwitchRequest(64));
		sender.sendPacket(new PTTGroupSwitchRequest(70000));
		assertEquals(64, ((PTTGroupSwitchRequest) receiver.readPacket()).getGroupId());
		assertEquals(70000, ((PTTGroupSwitchRequest) receiver.readPacket()).getGroupId());
	}

	@Test
	public void textMessageKeepsItsTextPart() throws Exception {
		MessageDescriptor message = new MessageDescriptor(0, 0, PTTMessageConstants.GROUP_CHAT_TYPE, 0, 0);
		MessageAttributes attributes = new MessageAttributes();
		attributes.setRecipients("#lobby");
		message.setAttributes(attributes);
		PTTSubmitMessageRequest request = new PTTSubmitMessageRequest(message);
		byte[] text = "Grüße, world".getBytes(StandardCharsets.UTF_8);
		MessagePart part = new MessagePart(1);
		part.setData(text.length, new ByteArrayInputStream(text));
		request.getParts().addPart(part);
		sender.sendPacket(request);

		PTTSubmitMessageRequest read = (PTTSubmitMessageRequest) receiver.readPacket();
		assertEquals(PTTMessageConstants.GROUP_CHAT_TYPE, read.getMessage().getType());
		assertEquals("#lobby", read.getMessage().getAttributes().getRecipients());
		MessagePart readPart = read.getParts().getPart(1);
		assertArrayEquals(text, IOUtils.readAll(readPart.getData()));
	}

	@Test
	public void packetLargerThanOneFragmentIsJoined() throws Exception {
		byte[] voice = new byte[5000];
		new Random(7).nextBytes(voice);
		sender.sendPacket(new PTTVoiceData(99, voice));

		PTTVoiceData read = (PTTVoiceData) receiver.readPacket();
		assertEquals(99, read.getCallId());
		assertArrayEquals(voice, read.getData());
	}

	@Test
	public void numberEncodingsAtTheirEdges() throws Exception {
		int[] signed = { 0, -1, 63, 64, -64, -65, 0x1FFF, 0x2000, -0x2000, -0x2001, 0x07FFFFFF, 0x08000000,
				Integer.MAX_VALUE, Integer.MIN_VALUE };
		int[] signedBytes = { 1, 1, 1, 2, 1, 2, 2, 3, 2, 3, 4, 5, 5, 5 };
		for (int i = 0; i < signed.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals("bytes of " + signed[i], signedBytes[i], PrimitiveWriter.writeSInt32(out, signed[i]));
			assertEquals(signed[i], PrimitiveReader.readSInt32(new ByteArrayInputStream(out.toByteArray())));
		}
		int[] unsigned = { 0, 127, 128, 0x3FFF, 0x4000, Integer.MAX_VALUE };
		int[] unsignedBytes = { 1, 1, 2, 2, 3, 5 };
		for (int i = 0; i < unsigned.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals("bytes of " + unsigned[i], unsignedBytes[i], PrimitiveWriter.writeUInt32(out, unsigned[i]));
			assertEquals(unsigned[i], PrimitiveReader.readUInt32(new ByteArrayInputStream(out.toByteArray())));
		}
		long[] longs = { Long.MAX_VALUE, Long.MIN_VALUE, 0x3FFFFFFFFL, -0x400000000L, 0x400000000L };
		for (long value : longs) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrimitiveWriter.writeSInt64(out, value);
			assertEquals(value, PrimitiveReader.readSInt64(new ByteArrayInputStream(out.toByteArray())));
		}
	}
}
