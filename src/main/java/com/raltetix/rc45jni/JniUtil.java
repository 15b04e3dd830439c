/*
 * Writes values into a caller's byte array at an offset: ints as four big-endian bytes, strings as
 * UTF-8 clipped to a field width.
 */
package com.raltetix.rc45jni;

import java.nio.charset.Charset;

public class JniUtil {
	public static void intToByte4(int val, byte[] buf, int pos) {
		buf[pos] = (byte) ((val >> 24) & 0xff);
		buf[pos+1] = (byte) ((val >> 16) & 0xff);
		buf[pos+2] = (byte) ((val >> 8) & 0xff);
		buf[pos+3] = (byte) (val & 0xff);
	}
	
	public static void stringToBytes(String str, byte[] buf, int pos, int maxlen) {
		if(str == null) {
			buf[pos] = 0;
		} else {
			byte[] strbytes = str.getBytes(Charset.forName("UTF-8"));
			
			// Too long a string keeps maxlen-1 bytes plus a closing 0, e.g. at most 15 text bytes
			// in a 16-byte field; shorter strings copy no terminator.
			if(strbytes.length >= maxlen) {
				strbytes[maxlen - 1] = 0;
			}
			
			final int copylen = Math.min(strbytes.length, maxlen);
			System.arraycopy(strbytes, 0, buf, pos, copylen);
		}
	}
}
