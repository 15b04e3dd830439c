/*
 * Login settings for makeSession packed into a 1388-byte record: each int as four big-endian
 * bytes, each string as a clipped UTF-8 field, written in declaration order so each field's offset
 * depends on every earlier width.
 */
package com.raltetix.rc45jni.data;

import com.raltetix.rc45jni.JniUtil;

public class SERVERLOGININFO implements FixedLengthStruct {
	public int product;
	public String instanceId;
	public String userId;
	public String companyId;
	public int group;
	public int license;
	public String vhubIp;
	public String vhubDns;
	public int vhubPort;
	public int vhubConnectTimeout;
	public String webIp;
	public String webDns;
	public int webPort;
	public String logoutPage;
	public int webConnectTimeout;
	public int webReceiveTimeout;
	public int webRetryCount;
	public int commType;
	public int mainSession;

	@Override
	public int getLength() {
		// 4+3*128+4+4+16+64+4+4+16+64+4+800+5*4 = 1388; toBytes must advance by exactly these
		// widths.
		return 1388;
	}

	@Override
	public void toBytes(byte[] buf) {
		int pos = 0;

		JniUtil.intToByte4(product, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(instanceId, buf, pos, 128);
		pos += 128;

		JniUtil.stringToBytes(userId, buf, pos, 128);
		pos += 128;

		JniUtil.stringToBytes(companyId, buf, pos, 128);
		pos += 128;

		JniUtil.intToByte4(group, buf, pos);
		pos += 4;

		JniUtil.intToByte4(license, buf, pos);
		pos += 4;

		// The vhub IP and DNS name take separate 16- and 64-byte fields here, unlike the single
		// vhubAddr of SERVERLOGININFO_IN.
		JniUtil.stringToBytes(vhubIp, buf, pos, 16);
		pos += 16;

		JniUtil.stringToBytes(vhubDns, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(vhubPort, buf, pos);
		pos += 4;

		JniUtil.intToByte4(vhubConnectTimeout, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(webIp, buf, pos, 16);
		pos += 16;

		JniUtil.stringToBytes(webDns, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(webPort, buf, pos);
		pos += 4;

		// The 800-byte field holds at most 799 UTF-8 bytes of text before the forced 0.
		JniUtil.stringToBytes(logoutPage, buf, pos, 800);
		pos += 800;

		JniUtil.intToByte4(webConnectTimeout, buf, pos);
		pos += 4;

		JniUtil.intToByte4(webReceiveTimeout, buf, pos);
		pos += 4;

		JniUtil.intToByte4(webRetryCount, buf, pos);
		pos += 4;

		JniUtil.intToByte4(commType, buf, pos);
		pos += 4;

		JniUtil.intToByte4(mainSession, buf, pos);
	}
}
