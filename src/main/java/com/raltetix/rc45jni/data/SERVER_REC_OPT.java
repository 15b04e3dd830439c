/*
 * Details sent through setServerRecOpt as a 1916-byte record: mostly fixed-width UTF-8 strings,
 * with two ints written as four big-endian bytes.
 */
package com.raltetix.rc45jni.data;

import com.raltetix.rc45jni.JniUtil;

public class SERVER_REC_OPT implements FixedLengthStruct {
	public String userName;
	public String pcName;
	public String recComIp;
	public String recComMac;
	public String webCallPage;
	public String webCallData;
	public int mobileType;
	public String mobileName;
	public int mobileEngineVersion;

	@Override
	public int getLength() {
		// 64+32+128+20+800+800+4+64+4 = 1916, the widths toBytes steps through.
		return 1916;
	}

	@Override
	public void toBytes(byte[] buf) {
		int pos = 0;

		JniUtil.stringToBytes(userName, buf, pos, 64);
		pos += 64;

		JniUtil.stringToBytes(pcName, buf, pos, 32);
		pos += 32;

		JniUtil.stringToBytes(recComIp, buf, pos, 128);
		pos += 128;

		// recComMac gets 20 bytes, so at most 19 bytes of text survive.
		JniUtil.stringToBytes(recComMac, buf, pos, 20);
		pos += 20;

		JniUtil.stringToBytes(webCallPage, buf, pos, 800);
		pos += 800;

		JniUtil.stringToBytes(webCallData, buf, pos, 800);
		pos += 800;

		JniUtil.intToByte4(mobileType, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(mobileName, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(mobileEngineVersion, buf, pos);
	}
}
