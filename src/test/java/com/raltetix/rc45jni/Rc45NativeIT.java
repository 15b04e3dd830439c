package com.raltetix.rc45jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the built jar, whose manifest carries the project version.
 */
class Rc45NativeIT {
	@Test
	void jniVersionComesFromTheJarManifest() {
		assertEquals(System.getProperty("project.version"), Rc45Native.getJniVersion());
	}

	@Test
	void jniVersionLeavesTheJarClosed(@TempDir Path dir) throws Exception {
		// A copy of the jar and library in a loader of its own, so nothing else holds the jar open.
		Path built = Path.of("target", "rc45jni-" + System.getProperty("project.version") + ".jar");
		Path jar = Files.copy(built, dir.resolve("rc45jni.jar"));
		Path lib = Files.copy(Path.of("target", "librc45.so"), dir.resolve("librc45.so"));
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null) {
			@Override
			protected String findLibrary(String name) {
				return lib.toString();
			}
		}) {
			loader.loadClass(Rc45Native.class.getName()).getMethod("getJniVersion").invoke(null);
		}
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(jar.toRealPath().toString(), fd.getCanonicalPath());
		}
	}
}
