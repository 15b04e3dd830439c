/*
 * Same fields as NETWORKINFO in a 528-byte layout for makeSessionEx, with 128-byte fields for the
 * three addresses instead of 16 or 64.
 */
package com.raltetix.rc45jni.data;

import com.raltetix.rc45jni.JniUtil;

public class NETWORKINFO_IN implements FixedLengthStruct {
	public String activeXIp;
	public int activeXPort;
	public String viewerIp;
	public int viewerPort;
	public String proxyIp;
	public int proxyPort;
	public String proxyId;
	public String proxyPass;
	public int connectTimeout;

	@Override
	public int getLength() {
		// 128+4+128+4+128+4+64+64+4 = 528, matching the offsets in toBytes; a width change must be
		// made in both places.
		return 528;
	}

	@Override
	public void toBytes(byte[] buf) {
		int pos = 0;

		JniUtil.stringToBytes(activeXIp, buf, pos, 128);
		pos += 128;

		JniUtil.intToByte4(activeXPort, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(viewerIp, buf, pos, 128);
		pos += 128;

		JniUtil.intToByte4(viewerPort, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(proxyIp, buf, pos, 128);
		pos += 128;

		JniUtil.intToByte4(proxyPort, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(proxyId, buf, pos, 64);
		pos += 64;

		JniUtil.stringToBytes(proxyPass, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(connectTimeout, buf, pos);
	}
}
