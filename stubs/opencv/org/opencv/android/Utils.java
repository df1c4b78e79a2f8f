/*
 * Stand-in for OpenCV's Android binding org.opencv.android.Utils, which ships only with Android
 * natives. It converts between android.graphics.Bitmap and Mat in Java through getPixels and
 * setPixels, with just the two members the app calls.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Converts through int pixel arrays. Unlike OpenCV's, bitmapToMat returns a new Mat instead of
 * filling one passed in, and matToBitmap rejects one-channel Mats and drops alpha.
 */
public class Utils {

	/** Returns a CV_8UC4 Mat of the bitmap's pixels in R, G, B, A order. */
	public static Mat bitmapToMat(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] data = new byte[w * h * 4];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			data[4 * i] = (byte) (p >> 16);
			data[4 * i + 1] = (byte) (p >> 8);
			data[4 * i + 2] = (byte) p;
			data[4 * i + 3] = (byte) (p >>> 24);
		}
		Mat m = new Mat(h, w, CvType.CV_8UC4);
		m.put(0, 0, data);
		return m;
	}

	/**
	 * Writes an 8-bit Mat of three or more channels into the bitmap: channels 0..2 become R, G, B
	 * and every pixel is opaque.
	 */
	public static void matToBitmap(Mat m, Bitmap b) {
		int w = m.cols(), h = m.rows(), ch = m.channels();
		byte[] data = new byte[w * h * ch];
		m.get(0, 0, data);
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | (data[ch * i] & 0xff) << 16 | (data[ch * i + 1] & 0xff) << 8
					| (data[ch * i + 2] & 0xff);
		}
		b.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
