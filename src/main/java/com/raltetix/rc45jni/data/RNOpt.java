/*
 * Three settings for makeSession packed as consecutive four-byte big-endian ints into a 12-byte
 * record.
 */
package com.raltetix.rc45jni.data;

import com.raltetix.rc45jni.JniUtil;

public class RNOpt implements FixedLengthStruct {
	public int queueSize;
	public int sendBufferSize;
	public int recvBufferSize;

	@Override
	public int getLength() {
		return 12;
	}

	@Override
	public void toBytes(byte[] buf) {
		int pos = 0;

		JniUtil.intToByte4(queueSize, buf, pos);
		pos+=4;
		
		JniUtil.intToByte4(sendBufferSize, buf, pos);
		pos+=4;
		
		JniUtil.intToByte4(recvBufferSize, buf, pos);
	}
}
