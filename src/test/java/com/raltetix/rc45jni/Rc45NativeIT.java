package com.raltetix.rc45jni;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs against the built jar, whose manifest carries the project version.
 */
class Rc45NativeIT {
	@Test
	void jniVersionComesFromTheJarManifest() {
		assertEquals(System.getProperty("project.version"), Rc45Native.getJniVersion());
	}
}
