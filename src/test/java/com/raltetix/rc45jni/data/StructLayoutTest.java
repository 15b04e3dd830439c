/*
 * Fills a few fields of each data struct, writes it with toBytes into a buffer of exactly
 * getLength() bytes and reads values back at fixed offsets: ints big-endian, strings as UTF-8 up
 * to the first zero byte. The last int of each struct must sit at length - 4, which pins the total
 * size as well as the field order. Changing a field's width or position moves these offsets and
 * fails the matching test.
 */
package com.raltetix.rc45jni.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Each struct is written into a buffer of exactly getLength() bytes, and its last int must land in
 * the last four.
 */
class StructLayoutTest {
	@Test
	void networkInfo() {
		NETWORKINFO info = new NETWORKINFO();
		info.viewerIp = "viewer.host";
		info.proxyPort = 8080;
		info.connectTimeout = 30;
		byte[] buf = bytes(info);

		// viewerIp starts at byte 20 and proxyPort at 104.
		assertEquals("viewer.host", stringAt(buf, 20));
		assertEquals(8080, intAt(buf, 104));
		assertEquals(30, intAt(buf, buf.length - 4));
	}

	@Test
	void networkInfoIn() {
		NETWORKINFO_IN info = new NETWORKINFO_IN();
		info.proxyPort = 8080;
		info.proxyId = "proxy-user";
		info.connectTimeout = 30;
		byte[] buf = bytes(info);

		assertEquals(8080, intAt(buf, 392));
		assertEquals("proxy-user", stringAt(buf, 396));
		assertEquals(30, intAt(buf, buf.length - 4));
	}

	@Test
	void rnOpt() {
		RNOpt opt = new RNOpt();
		opt.queueSize = 0x01020304;
		opt.recvBufferSize = 65536;
		byte[] buf = bytes(opt);

		// With queueSize 0x01020304, byte 0 is 1 and byte 3 is 4: the field sits at offset 0, high
		// byte first.
		assertEquals(1, buf[0]);
		assertEquals(4, buf[3]);
		assertEquals(65536, intAt(buf, buf.length - 4));
	}

	@Test
	void serverLoginInfo() {
		SERVERLOGININFO info = new SERVERLOGININFO();
		info.instanceId = "instance-1";
		info.vhubDns = "relay.host";
		info.vhubPort = 9045;
		info.commType = 2;
		info.mainSession = 1;
		byte[] buf = bytes(info);

		// instanceId starts at 4, and vhubPort at 476 leaves at most 64 bytes for vhubDns, which
		// starts at 412.
		assertEquals("instance-1", stringAt(buf, 4));
		assertEquals("relay.host", stringAt(buf, 412));
		assertEquals(9045, intAt(buf, 476));
		assertEquals(2, intAt(buf, 1380));
		assertEquals(1, intAt(buf, buf.length - 4));
	}

	@Test
	void serverLoginInfoIn() {
		SERVERLOGININFO_IN info = new SERVERLOGININFO_IN();
		info.vhubAddr = "relay.host";
		info.vhubPort = 9045;
		info.webDns = "web.host";
		info.commType = 2;
		info.mainSession = 1;
		byte[] buf = bytes(info);

		assertEquals("relay.host", stringAt(buf, 396));
		assertEquals(9045, intAt(buf, 524));
		assertEquals("web.host", stringAt(buf, 660));
		assertEquals(2, intAt(buf, 1540));
		assertEquals(1, intAt(buf, buf.length - 4));
	}

	@Test
	void serverRecOpt() {
		SERVER_REC_OPT opt = new SERVER_REC_OPT();
		opt.recComMac = "00-11-22-33-44-55";
		opt.mobileType = 3;
		opt.mobileName = "phone";
		opt.mobileEngineVersion = 7;
		byte[] buf = bytes(opt);

		assertEquals("00-11-22-33-44-55", stringAt(buf, 224));
		assertEquals(3, intAt(buf, 1844));
		assertEquals("phone", stringAt(buf, 1848));
		assertEquals(7, intAt(buf, buf.length - 4));
	}

	private static byte[] bytes(FixedLengthStruct struct) {
		// The buffer is exactly getLength() bytes, so checking the last four bytes ties the final
		// field to the struct's end.
		byte[] buf = new byte[struct.getLength()];
		struct.toBytes(buf);
		return buf;
	}

	private static int intAt(byte[] buf, int pos) {
		// ByteBuffer.wrap reads big-endian by default, matching the byte order checked in rnOpt.
		return ByteBuffer.wrap(buf).getInt(pos);
	}

	private static String stringAt(byte[] buf, int pos) {
		int end = pos;
		// Scans to the first zero; a string with no terminator before the buffer's end throws
		// ArrayIndexOutOfBoundsException.
		while (buf[end] != 0) {
			end++;
		}
		return new String(buf, pos, end - pos, StandardCharsets.UTF_8);
	}
}
