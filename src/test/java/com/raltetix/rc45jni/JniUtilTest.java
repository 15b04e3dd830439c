package com.raltetix.rc45jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JniUtilTest {
	@Test
	void stringToBytesKeepsTheTerminatorWithinMaxlen() {
		// null writes one zero byte and nothing else
		byte[] buf = filled(3);
		JniUtil.stringToBytes(null, buf, 1, 2);
		assertArrayEquals(new byte[] { 9, 0, 9 }, buf);

		// a string of maxlen bytes or more keeps maxlen - 1 of them and a zero
		buf = filled(6);
		JniUtil.stringToBytes("abcd", buf, 1, 4);
		assertArrayEquals(new byte[] { 9, 'a', 'b', 'c', 0, 9 }, buf);
		buf = filled(6);
		JniUtil.stringToBytes("abcdefgh", buf, 1, 4);
		assertArrayEquals(new byte[] { 9, 'a', 'b', 'c', 0, 9 }, buf);

		// the width counts UTF-8 bytes: two chars that take three bytes fill a width of 3
		buf = filled(3);
		JniUtil.stringToBytes("\u00e9a", buf, 0, 3);
		byte[] e = "\u00e9".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(new byte[] { e[0], e[1], 0 }, buf);
	}

	private static byte[] filled(int length) {
		byte[] buf = new byte[length];
		Arrays.fill(buf, (byte) 9);
		return buf;
	}
}
