/*
 * Network and proxy settings laid out as a 240-byte record for makeSession, with strings in fixed
 * UTF-8 fields and ints as four big-endian bytes, in field order.
 */
package com.raltetix.rc45jni.data;

import com.raltetix.rc45jni.JniUtil;

public class NETWORKINFO implements FixedLengthStruct {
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
		// Field widths 16+4+16+4+64+4+64+64+4 add to 240, the offsets toBytes advances through.
		return 240;
	}

	@Override
	public void toBytes(byte[] buf) {
		int pos = 0;

		JniUtil.stringToBytes(activeXIp, buf, pos, 16);
		pos += 16;

		JniUtil.intToByte4(activeXPort, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(viewerIp, buf, pos, 16);
		pos += 16;

		JniUtil.intToByte4(viewerPort, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(proxyIp, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(proxyPort, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(proxyId, buf, pos, 64);
		pos += 64;

		JniUtil.stringToBytes(proxyPass, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(connectTimeout, buf, pos);
	}
}
