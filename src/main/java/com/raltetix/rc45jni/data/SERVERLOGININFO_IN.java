/*
 * The makeSessionEx form of the login record, 1548 bytes long: the same ints and strings as
 * SERVERLOGININFO except that one 128-byte vhubAddr replaces the vhub IP and DNS fields and webIp
 * widens to 128 bytes.
 */
package com.raltetix.rc45jni.data;

import com.raltetix.rc45jni.JniUtil;

public class SERVERLOGININFO_IN implements FixedLengthStruct {
	public int product;
	public String instanceId;
	public String userId;
	public String companyId;
	public int group;
	public int license;
	public String vhubAddr;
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
		// 4+3*128+4+4+128+4+4+128+64+4+800+5*4 = 1548, the sum of the steps in toBytes.
		return 1548;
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

		// vhubAddr starts at offset 396 (4+384+8) and spans 128 bytes.
		JniUtil.stringToBytes(vhubAddr, buf, pos, 128);
		pos += 128;

		JniUtil.intToByte4(vhubPort, buf, pos);
		pos += 4;

		JniUtil.intToByte4(vhubConnectTimeout, buf, pos);
		pos += 4;

		JniUtil.stringToBytes(webIp, buf, pos, 128);
		pos += 128;

		JniUtil.stringToBytes(webDns, buf, pos, 64);
		pos += 64;

		JniUtil.intToByte4(webPort, buf, pos);
		pos += 4;

		// logoutPage starts at offset 728 and, at 800 bytes, is the widest field.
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
