/*
 * Starts VhubServer as a child JVM once for all tests and connects Rc45Native handles to it
 * through the helpers at the end of the file. loaded gives a loaded handle, viewer makes a session
 * with SERVERLOGININFO, activeX makes one with SERVERLOGININFO_IN, and carry writes on one handle
 * and reads the same byte count on another. The relay pairs connections by instance id, so each
 * test uses an id of its own to keep its two sides from joining another test's. The relay is
 * destroyed after the last test.
 */
package com.raltetix.rc45jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.rc45jni.data.NETWORKINFO;
import com.raltetix.rc45jni.data.NETWORKINFO_IN;
import com.raltetix.rc45jni.data.RNOpt;
import com.raltetix.rc45jni.data.SERVERLOGININFO;
import com.raltetix.rc45jni.data.SERVERLOGININFO_IN;
import com.raltetix.rc45jni.data.SERVER_REC_OPT;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Rc45Native against the native stand-in and the relay stand-in, started here on a free
 * loopback port.
 */
class Rc45NativeTest {
	private static Process vhub;
	private static int vhubPort;

	@BeforeAll
	static void startVhub() throws IOException {
		// Port "0" lets the relay pick a free port; stderr goes to the test output, while stdout
		// stays piped so the port can be read.
		vhub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vhub/VhubServer.java", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the relay prints its first line; the port is the text after the last space,
		// so "vhub listening on port 41234" gives 41234.
		String line = new BufferedReader(new InputStreamReader(vhub.getInputStream())).readLine();
		vhubPort = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	@AfterAll
	static void stopVhub() {
		vhub.destroy();
	}

	@Test
	void loadGivesAHandle() {
		assertTrue(new Rc45Native().load());
		assertEquals("rc45 stand-in 1.0", Rc45Native.getVersion());
	}

	@Test
	void bothSessionFormsJoinThroughTheRelay() {
		Rc45Native viewer = viewer("join", 1);
		// The shared id "join" pairs the two sides; the commTypes 1 and 2 come back from
		// getConnectType below.
		Rc45Native activeX = activeX("join", 2);

		assertEquals(RC45Define.Mode.RSNET_SERVER_MODE, viewer.getConnectPath());
		assertEquals(RC45Define.Mode.RSNET_SERVER_MODE, activeX.getConnectPath());
		assertEquals(1, viewer.getConnectType());
		assertEquals(2, activeX.getConnectType());
		// Carrying data both ways shows that the relay copies in each direction.
		assertEquals("to activeX", carry(viewer, activeX, "to activeX"));
		assertEquals("to viewer", carry(activeX, viewer, "to viewer"));
	}

	@Test
	void listenerGetsTheTunnelStatus() {
		List<Integer> codes = new ArrayList<>();
		// The listener is static, so it is cleared right after the session; otherwise later tests
		// would keep adding to this list.
		Rc45Native.setListener((code, text) -> codes.add(code));
		Rc45Native viewer = viewer("listener", 0);
		Rc45Native.setListener(null);

		// The list must hold exactly one code, which means makeSession raised a single status
		// callback.
		assertEquals(List.of(RC45Define.Status.RSNET_NORMAL_TUNNEL), codes);
		assertEquals(RC45Define.Status.RSNET_NORMAL_TUNNEL, viewer.getTunnelStatus());
	}

	@Test
	void closeSessionEndsBothSides() {
		Rc45Native viewer = viewer("close", 0);
		Rc45Native activeX = activeX("close", 0);

		assertEquals(0, viewer.closeSession());
		assertEquals(RC45Define.Status.RSNET_SELF_END, viewer.getTunnelStatus());
		// The peer's read fails with -1 once the viewer closes, and its status turns to
		// ANOTHER_END rather than SELF_END.
		assertEquals(-1, activeX.readExact(new byte[1], 1));
		assertEquals(RC45Define.Status.RSNET_ANOTHER_END, activeX.getTunnelStatus());
	}

	@Test
	void encKeyMustMatchOnBothSides() {
		Rc45Native viewer = viewer("key", 0);
		Rc45Native activeX = activeX("key", 0);
		viewer.setEncKey("secret");
		activeX.setEncKey("secret");
		assertEquals("keyed data", carry(viewer, activeX, "keyed data"));

		activeX.setEncKey("other");
		// carry still asserts the full length, so with mismatched keys the bytes arrive but differ
		// from what was sent.
		assertNotEquals("keyed data", carry(viewer, activeX, "keyed data"));
	}

	@Test
	void getOptGivesWhatSetOptStored() {
		Rc45Native rc45 = loaded();
		rc45.setOpt(1, 2, new byte[] { 5, 6, 7 }, 3);
		// The int form is stored as four big-endian bytes: 0x01020304 reads back as {1, 2, 3, 4}.
		rc45.setOpt(1, 3, 0x01020304);

		byte[] val = new byte[8];
		// getOpt returns the stored length, 3, not the buffer's 8, and leaves the rest of the
		// fresh buffer at zero.
		assertEquals(3, rc45.getOpt(1, 2, val, val.length));
		assertArrayEquals(new byte[] { 5, 6, 7, 0 }, Arrays.copyOf(val, 4));
		assertEquals(4, rc45.getOpt(1, 3, val, val.length));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(val, 4));
		// A key pair that was never set gives -1.
		assertEquals(-1, rc45.getOpt(2, 2, val, val.length));
	}

	@Test
	void packetTotalsCountWhatPassed() {
		Rc45Native viewer = viewer("totals", 0);
		Rc45Native activeX = activeX("totals", 0);
		// Only the viewer counts, so the ActiveX side reports 0 received even though 5 bytes
		// reached it.
		viewer.setPacketTotalSizeModeOn();
		carry(viewer, activeX, "12345");
		carry(activeX, viewer, "123");

		assertEquals(5, viewer.getPacketTotalSendSize());
		assertEquals(3, viewer.getPacketTotalRecvSize());
		assertEquals(0, activeX.getPacketTotalRecvSize());
	}

	@Test
	void logPathCollectsSessionAndRecordingLines(@TempDir Path dir) throws IOException {
		Rc45Native rc45 = loaded();
		// The log path is set before makeSession, so the session and status lines land in rc45.log
		// in that directory.
		rc45.setLogPath(dir.toString());
		SERVERLOGININFO login = login("logged", vhubPort, 0);
		rc45.makeSession(new RNOpt(), login, new NETWORKINFO());
		SERVER_REC_OPT recOpt = new SERVER_REC_OPT();
		recOpt.pcName = "desk-7";
		rc45.setServerRecOpt(recOpt);

		String log = Files.readString(dir.resolve("rc45.log"));
		assertTrue(log.contains("instance logged"), log);
		assertTrue(log.contains("status " + RC45Define.Status.RSNET_NORMAL_TUNNEL), log);
		assertTrue(log.contains("pc desk-7"), log);
	}

	@Test
	void makeSessionFailsWhereNoRelayListens() throws IOException {
		int closedPort;
		// The socket takes a free port and is closed when the try ends, leaving a port that most
		// likely has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Rc45Native rc45 = loaded();
		assertNotEquals(0, rc45.makeSession(new RNOpt(), login("nobody", closedPort, 0), new NETWORKINFO()));
	}

	private static SERVERLOGININFO login(String instanceId, int port, int commType) {
		SERVERLOGININFO login = new SERVERLOGININFO();
		login.product = RC45Define.Product.REMOTECALL4_VIEWER;
		login.instanceId = instanceId;
		// The viewer login names the relay by vhubIp, while the ActiveX login uses vhubAddr with
		// "localhost"; both reach the loopback-only relay.
		login.vhubIp = "127.0.0.1";
		login.vhubPort = port;
		login.commType = commType;
		return login;
	}

	private static Rc45Native viewer(String instanceId, int commType) {
		Rc45Native rc45 = loaded();
		assertEquals(0, rc45.makeSession(new RNOpt(), login(instanceId, vhubPort, commType), new NETWORKINFO()));
		return rc45;
	}

	private static Rc45Native activeX(String instanceId, int commType) {
		SERVERLOGININFO_IN login = new SERVERLOGININFO_IN();
		login.product = RC45Define.Product.REMOTECALL4_ACTIVEX;
		login.instanceId = instanceId;
		login.vhubAddr = "localhost";
		login.vhubPort = vhubPort;
		login.commType = commType;
		Rc45Native rc45 = loaded();
		assertEquals(0, rc45.makeSessionEx(login, new NETWORKINFO_IN()));
		return rc45;
	}

	private static Rc45Native loaded() {
		Rc45Native rc45 = new Rc45Native();
		assertTrue(rc45.load());
		return rc45;
	}

	private static String carry(Rc45Native from, Rc45Native to, String text) {
		// The same array serves as the read buffer, so the returned string is what arrived,
		// written over the bytes that were sent.
		byte[] data = text.getBytes();
		assertEquals(data.length, from.writeExact(data, data.length));
		assertEquals(data.length, to.readExact(data, data.length));
		return new String(data);
	}
}
