/*
 * Records that toBytes writes into a buffer of getLength() bytes.
 */
package com.raltetix.rc45jni.data;

public interface FixedLengthStruct {
	int getLength();

	void toBytes(byte[] buf);
}
