/*
 * Java front end to the native rc45 library, which is loaded when the class initializes. load()
 * asks the library for a native object and keeps its handle in nativeHandle; the other public
 * instance methods forward that handle to a matching native function, and release() deletes the
 * object. Record arguments become zero-filled byte arrays through makeByteData before crossing
 * into native code. Status reports go the other way: load() hands this object to SetCallback, and
 * the static statusCallback forwards codes to one listener shared by all instances.
 */
package com.raltetix.rc45jni;

import com.raltetix.rc45jni.data.FixedLengthStruct;
import com.raltetix.rc45jni.data.NETWORKINFO;
import com.raltetix.rc45jni.data.NETWORKINFO_IN;
import com.raltetix.rc45jni.data.RNOpt;
import com.raltetix.rc45jni.data.SERVERLOGININFO;
import com.raltetix.rc45jni.data.SERVERLOGININFO_IN;
import com.raltetix.rc45jni.data.SERVER_REC_OPT;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Rc45Native {
	static {
		// A missing library makes class initialization fail with UnsatisfiedLinkError.
		System.loadLibrary("rc45");
	}

	public static interface IStatusCallback {
		void tunnelStatusChanged(int statusCode, String statusStr);
	}

	/**
	 * 0 means no native object; only load() sets it, and the other methods pass it on unchecked.
	 */
	private long nativeHandle = 0;
	/**
	 * Static, so the last setListener call applies to every instance.
	 */
	private static IStatusCallback listener = null;

	/**
	 * True only for a nonzero handle; the callback object is registered only in that case.
	 */
	public boolean load() {
		nativeHandle = GetRC4Net();
		if (nativeHandle != 0) {
			SetCallback(nativeHandle, this);
		}
		return (nativeHandle != 0);
	}

	public static String getVersion() {
		return GetVersion();
	}

	public void setLogPath(String path) {
		SetLogPath(nativeHandle, path);
	}

	public int makeSession(RNOpt rnOpt, SERVERLOGININFO loginInfo, NETWORKINFO networkInfo) {
		return MakeSession(nativeHandle, makeByteData(rnOpt), makeByteData(loginInfo), makeByteData(networkInfo));
	}

	public int makeSessionEx(SERVERLOGININFO_IN loginInfo, NETWORKINFO_IN networkInfo) {
		return MakeSessionEx(nativeHandle, makeByteData(loginInfo), makeByteData(networkInfo));
	}

	public int getTunnelStatus() {
		return GetTunnelStatus(nativeHandle);
	}

	public int writeExact(byte[] data, int size) {
		return WriteExact(nativeHandle, data, size);
	}

	public int readExact(byte[] data, int size) {
		// timeOut is fixed at 10 and skipSize at 0 for every read.
		return ReadExact(nativeHandle, data, size, 10, 0);
	}

	public int getConnectPath() {
		return GetConnectPath(nativeHandle);
	}

	public int getConnectType() {
		return GetConnectType(nativeHandle);
	}

	public void setEncKey(String encKey) {
		// A null key sends nothing; the length passed is the UTF-8 byte count, e.g. 2 for "ab".
		if (encKey != null) {
			final byte[] keyBytes = encKey.getBytes(Charset.forName("UTF-8"));
			SetEncKey(nativeHandle, keyBytes, keyBytes.length);
		}
	}

	public int setOpt(int level, int optName, byte[] optVal, int optLen) {
		return SetOpt(nativeHandle, level, optName, optVal, optLen);
	}

	public int setOpt(int level, int optName, int optVal) {
		return SetOptInt(nativeHandle, level, optName, optVal);
	}

	public int getOpt(int level, int optName, byte[] optVal, int optLen) {
		return GetOpt(nativeHandle, level, optName, optVal, optLen);
	}

	public int setServerRecOpt(SERVER_REC_OPT recOpt) {
		return SetServerRecOpt(nativeHandle, makeByteData(recOpt));
	}

	public int setPacketTotalSizeModeOn() {
		return SetPacketTotalSizeModeOn(nativeHandle);
	}

	public long getPacketTotalSendSize() {
		return GetPacketTotalSendSize(nativeHandle);
	}

	public long getPacketTotalRecvSize() {
		return GetPacketTotalRecvSize(nativeHandle);
	}

	public int closeSession() {
		return CloseSession(nativeHandle);
	}

	public void release() {
		DeleteRC4Net(nativeHandle);
	}
	
	/**
	 * Reads Implementation-Version from the manifest of the jar holding this class. Outside a jar
	 * the result stays UNKNOWN; an I/O error or a null along the way (no resource, no manifest) is
	 * printed and also leaves UNKNOWN, while a manifest without the attribute yields null.
	 */
	public static String getJniVersion() {
		String version = "UNKNOWN";

		try {
			final Class<? extends Rc45Native> clazz = Rc45Native.class;
			final String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
			URL classFileUrl = clazz.getResource(classFileName);
			String path = classFileUrl.getFile();
			// Index where '!' sits when the class is in a jar: for
			// file:/lib/rc.jar!/com/raltetix/rc45jni/Rc45Native.class it lands just before the
			// class path's leading slash, leaving /lib/rc.jar once file: is dropped.
			int exmarkIdx = path.length() - classFileName.length() - 1;

			if (exmarkIdx > 0 && path.charAt(exmarkIdx) == '!') {
				String jarPath = path.substring(0, exmarkIdx);
				if (jarPath.startsWith("file:")) {
					jarPath = jarPath.substring("file:".length());
				}

				try (JarFile jarFile = new JarFile(jarPath)) {
					Manifest manifest = jarFile.getManifest();
					version = manifest.getMainAttributes().getValue("Implementation-Version");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return version;
	}

	private static native String GetVersion();

	private native long GetRC4Net();

	private native void SetLogPath(long handle, String path);

	private native void SetCallback(long handle, Rc45Native callback);

	private native int MakeSession(long handle, byte[] rnOpt, byte[] serverLoginInfo, byte[] networkInfo);

	private native int MakeSessionEx(long handle, byte[] serverLoginInfoIn, byte[] networkInfoIn);

	private native int GetTunnelStatus(long handle);

	private native int WriteExact(long handle, byte[] data, int size);

	private native int ReadExact(long handle, byte[] data, int size, int timeOut, int skipSize);

	private native int GetConnectPath(long handle);

	private native int GetConnectType(long handle);

	private native void SetEncKey(long handle, byte[] encKey, int keySize);

	private native int SetOpt(long handle, int level, int optName, byte[] optVal, int optLen);

	private native int GetOpt(long handle, int level, int optName, byte[] optVal, int optLen);

	private native int SetOptInt(long handle, int level, int optName, int optVal);

	private native int SetServerRecOpt(long handle, byte[] optVal);

	private native int SetPacketTotalSizeModeOn(long handle);

	private native long GetPacketTotalSendSize(long handle);

	private native long GetPacketTotalRecvSize(long handle);

	private native int CloseSession(long handle);

	private native void DeleteRC4Net(long handle);

	/**
	 * getLength() fixes the size and the new array starts all zero, so string fields shorter than
	 * their width end in 0 bytes.
	 */
	private byte[] makeByteData(FixedLengthStruct data) {
		byte[] byteData = new byte[data.getLength()];
		data.toBytes(byteData);

		return byteData;
	}

	/**
	 * Static, so it reaches the shared listener whatever instance is involved; does nothing while
	 * none is set.
	 */
	public static void statusCallback(int code, String msg) {
		if (listener != null) {
			listener.tunnelStatusChanged(code, msg);
		}
	}

	/**
	 * Passing null turns status forwarding off.
	 */
	public static void setListener(IStatusCallback cb) {
		listener = cb;
	}
}
