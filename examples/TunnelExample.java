/*
 * Connects two Rc45Native handles to one instance through the relay given on the command line, one
 * as viewer by makeSession and one as ActiveX by makeSessionEx, then writes a message from the
 * viewer and reads it back on the ActiveX side. The arguments are host, port, instance id and
 * message, in that order. Each handle must be loaded before its session is made and must have a
 * session before data moves. Any failed step ends the program through fail.
 */
import com.raltetix.rc45jni.RC45Define;
import com.raltetix.rc45jni.Rc45Native;
import com.raltetix.rc45jni.data.NETWORKINFO;
import com.raltetix.rc45jni.data.NETWORKINFO_IN;
import com.raltetix.rc45jni.data.RNOpt;
import com.raltetix.rc45jni.data.SERVERLOGININFO;
import com.raltetix.rc45jni.data.SERVERLOGININFO_IN;

import java.nio.charset.StandardCharsets;

/**
 * Opens a viewer and an ActiveX session on one instance through the relay at HOST:PORT and sends
 * MESSAGE from the viewer to the other side.
 */
public class TunnelExample {
	public static void main(String[] args) {
		System.out.println("native " + Rc45Native.getVersion() + ", rc45jni " + Rc45Native.getJniVersion());
		// The listener is set before any session is made, so the status callbacks raised while the
		// sessions come up are printed too.
		Rc45Native.setListener((code, text) -> System.out.println("status " + code + " " + text));

		Rc45Native viewer = new Rc45Native();
		Rc45Native activeX = new Rc45Native();
		if (!viewer.load() || !activeX.load()) {
			fail("load() failed: the native side gave no handle");
		}

		SERVERLOGININFO viewerLogin = new SERVERLOGININFO();
		viewerLogin.product = RC45Define.Product.REMOTECALL4_VIEWER;
		viewerLogin.instanceId = args[2];
		viewerLogin.vhubDns = args[0];
		// A port that is not a number throws NumberFormatException here, before either session is
		// tried.
		viewerLogin.vhubPort = Integer.parseInt(args[1]);

		SERVERLOGININFO_IN activeXLogin = new SERVERLOGININFO_IN();
		activeXLogin.product = RC45Define.Product.REMOTECALL4_ACTIVEX;
		activeXLogin.instanceId = args[2];
		activeXLogin.vhubAddr = args[0];
		activeXLogin.vhubPort = viewerLogin.vhubPort;

		// A session call returns 0 on success; the || short-circuits, so the ActiveX session is
		// not tried once the viewer's fails.
		if (viewer.makeSession(new RNOpt(), viewerLogin, new NETWORKINFO()) != 0
				|| activeX.makeSessionEx(activeXLogin, new NETWORKINFO_IN()) != 0) {
			fail("no session: is the relay listening on " + args[0] + ":" + args[1] + "?");
		}

		byte[] message = args[3].getBytes(StandardCharsets.UTF_8);
		// The buffer is sized in UTF-8 bytes, not chars: "é" takes 2.
		byte[] received = new byte[message.length];
		viewer.writeExact(message, message.length);
		if (activeX.readExact(received, received.length) != received.length) {
			fail("the other side read nothing");
		}
		System.out.println("read on the other side: " + new String(received, StandardCharsets.UTF_8));

		viewer.closeSession();
		viewer.release();
		activeX.release();
	}

	/**
	 * System.exit never returns, so no check in main needs a return after calling this.
	 */
	private static void fail(String why) {
		System.err.println(why);
		System.exit(1);
	}
}
