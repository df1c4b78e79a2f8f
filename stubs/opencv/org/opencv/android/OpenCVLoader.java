/*
 * Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader. On Android, initDebug
 * loads the native library packed in the app; on the JVM it hands on to the openpnp package's
 * loader, which unpacks and loads the native library for this machine.
 */
package org.opencv.android;

/**
 * initDebug always returns true, where OpenCV's returns false when loading fails.
 */
public class OpenCVLoader {

	public static boolean initDebug() {
		nu.pattern.OpenCV.loadLocally();
		return true;
	}
}
