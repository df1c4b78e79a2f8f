/*
 * Applies single OpenCV operations to Android bitmaps and returns each result as a new ARGB_8888
 * bitmap. The public methods convert the input bitmap to a Mat and, apart from extract with an
 * unknown type, recycle it, so callers must not use the passed bitmap afterwards. Most then drop
 * the alpha plane, convert to grayscale, run one transform chosen by an integer code from the
 * constants here, and rebuild a bitmap by merging the planes with an added plane of ones. No state
 * is shared between calls; the static initializer only loads the native library when the class is
 * initialized.
 */
package com.nortavel.processor;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Processor {
	//Constants
	public static final int RGB = 0;
	public static final int HSV = 1;
	public static final int HSL = 2;
	public static final int XYZ = 3;
	public static final int YCrCb = 4;
	
	
	private static final String TAG = "ImageProcessor";
	
	// Loads OpenCV's native library before the first OpenCV call.
	static {
		OpenCVLoader.initDebug();
	}
	
	/**
	 * Every method is static and keeps no state, so an instance is never needed to call them.
	 */
	public Processor() {
		
	}
	
	/**
	 * Returns plane 0, 1 or 2 of pic, after conversion to the color space picked by type, as a
	 * gray picture. Returns null without recycling pic when type is not 0 to 4, and returns null
	 * after recycling pic when plane is outside 0 to 2.
	 */
	public static Bitmap extract(Bitmap pic, int type, int plane) {
		Mat temp = new Mat();
		Mat temp1;
		Mat temp2 = new Mat();
		Mat temp3;
		Mat temp4;
		Bitmap b;
		List<Mat> l = new ArrayList<Mat>();
		
		switch (type) {
		case RGB:
 			// The RGB case runs no conversion, so planes 0, 1 and 2 are the bitmap's first three
 			// channels and the alpha plane is never read.
 			temp3 = Utils.bitmapToMat(pic);
			// Recycled right after conversion; the caller's bitmap is unusable from here on.
			pic.recycle();
			l = new ArrayList<Mat>();
			Core.split(temp3, l);
			if (plane == 0) {
				temp4 = new Mat();
				// GRAY2BGRA repeats the plane's value across the color channels so it displays as
				// gray; the planes are then split, a same-sized plane of ones is appended, and all
				// are merged before copying into a bitmap whose width and height come from the
				// Mat's cols and rows.
				Imgproc.cvtColor(l.get(0), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 1) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(1), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 2) {
				temp3 = new Mat();
				Imgproc.cvtColor(l.get(2), temp3, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp3, l);
				l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
				Core.merge(l, temp3);
				b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp3, b);
				temp3.release();
				return b;
			}
			break;
		case HSV:
 			temp = Utils.bitmapToMat(pic);
			pic.recycle();
			// For 8-bit input OpenCV stores hue halved, 0 to 179, so plane 0 never reaches full
			// white.
			Imgproc.cvtColor(temp, temp2, Imgproc.COLOR_RGB2HSV);
			temp.release();
			l = new ArrayList<Mat>();
			Core.split(temp2, l);
			// Released only after split has copied its planes into l.
			temp2.release();
			if (plane == 0) {
				temp3 = new Mat();
				Imgproc.cvtColor(l.get(0), temp3, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp3, l);
				l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
				Core.merge(l, temp3);
				b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp3, b);
				temp3.release();
				return b;
			} else if (plane == 1) {
				temp3 = new Mat();
				Imgproc.cvtColor(l.get(1), temp3, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp3, l);
				l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
				Core.merge(l, temp3);
				b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp3, b);
				temp3.release();
				return b;
			} else if (plane == 2) {
				temp1 = new Mat();
				Imgproc.cvtColor(l.get(2), temp1, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp1, l);
				l.add(Mat.ones(temp1.size(), CvType.CV_8UC1));
				Core.merge(l, temp1);
				b = Bitmap.createBitmap(temp1.cols(), temp1.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp1, b);
				temp1.release();
				return b;
			}
			break;
		case HSL:
 			temp1 = Utils.bitmapToMat(pic);
			pic.recycle();
			// OpenCV's HLS conversion orders the channels hue, lightness, saturation.
			Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2HLS);
			temp1.release();
			l = new ArrayList<Mat>();
			Core.split(temp2, l);
			if (plane == 0) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(0), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 1) {
				temp4 = new Mat();
				// Plane 1 reads channel 2 (saturation) and plane 2 below reads channel 1
				// (lightness), so plane numbers follow the H, S, L order of the constant's name.
				Imgproc.cvtColor(l.get(2), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 2) {
				temp3 = new Mat();
				Imgproc.cvtColor(l.get(1), temp3, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp3, l);
				l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
				Core.merge(l, temp3);
				b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp3, b);
				temp3.release();
				return b;
			}
			break;
		case XYZ:
			temp3 = Utils.bitmapToMat(pic);
			pic.recycle();
			// Planes 0, 1 and 2 after this conversion are X, Y and Z.
			Imgproc.cvtColor(temp3, temp2, Imgproc.COLOR_RGB2XYZ);
			temp3.release();
			l = new ArrayList<Mat>();
			Core.split(temp2, l);
			if (plane == 0) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(0), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 1) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(1), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 2) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(2), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			}
			break;
		case YCrCb:
			temp4 = Utils.bitmapToMat(pic);
			pic.recycle();
			// Planes 0, 1 and 2 after this conversion are Y, Cr and Cb.
			Imgproc.cvtColor(temp4, temp2, Imgproc.COLOR_RGB2YCrCb);
			temp4.release();
			l = new ArrayList<Mat>();
			Core.split(temp2, l);
			if (plane == 0) {
				// temp2 is pointed at a fresh Mat here, so the converted image is reachable only
				// through the planes already in l.
				temp2 = new Mat();
				Imgproc.cvtColor(l.get(0), temp2, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp2, l);
				l.add(Mat.ones(temp2.size(), CvType.CV_8UC1));
				Core.merge(l, temp2);
				b = Bitmap.createBitmap(temp2.cols(), temp2.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp2, b);
				temp2.release();
				return b;
			} else if (plane == 1) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(1), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			} else if (plane == 2) {
				temp4 = new Mat();
				Imgproc.cvtColor(l.get(2), temp4, Imgproc.COLOR_GRAY2BGRA);
				l = new ArrayList<Mat>();
				Core.split(temp4, l);
				l.add(Mat.ones(temp4.size(), CvType.CV_8UC1));
				Core.merge(l, temp4);
				b = Bitmap.createBitmap(temp4.cols(), temp4.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(temp4, b);
				temp4.release();
				return b;
			}
			break;
		}
		// Reached for an unknown type or for a plane outside 0 to 2.
		return null;
	}
	
	/**
	 * Builds a black and white mask from the gray image: with bViewIn true, pixels whose gray
	 * value is above low and at most high turn white and the rest black; with bViewIn false the
	 * mask is inverted. Example with low 50 and high 200: gray 30 and gray 230 are zeroed and go
	 * black, while gray 120 survives both band steps and the binary step sets it to 255.
	 */
	public static Bitmap threshold(Bitmap pic, int low, int high, boolean bViewIn) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		Bitmap b;
		Mat temp3;
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		// Drops the fourth (alpha) plane so the merged Mat has the three channels COLOR_RGB2GRAY
		// expects.
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		Mat temp2 = new Mat();
		Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2GRAY);
		
		if (bViewIn) {
			// THRESH_TOZERO keeps values above low and zeroes the rest; high is passed as maxval,
			// which this mode ignores. Skipped for low of 0 or less, where it would change
			// nothing.
			if (low > 0) {
				Imgproc.threshold(temp2, temp2, low, high, Imgproc.THRESH_TOZERO);	
			}
			// THRESH_TOZERO_INV zeroes values above high; skipped at 255 or more, where no 8-bit
			// value can exceed it.
			if (high < 255) {
				Imgproc.threshold(temp2, temp2, high, 255, Imgproc.THRESH_TOZERO_INV);
			}
			// Any surviving value above 1 becomes 255; a pixel whose value is exactly 1 drops to
			// 0, the same as pixels cut by the band.
			Imgproc.threshold(temp2, temp2, 1, 255, Imgproc.THRESH_BINARY);
			temp3 = new Mat();
			Imgproc.cvtColor(temp2, temp3, Imgproc.COLOR_GRAY2BGRA);
			temp2.release();
			l = new ArrayList<Mat>();
			Core.split(temp3, l);
			l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
			Core.merge(l, temp3);
 			b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(temp3, b);
			temp3.release();
		} else {
			if (low > 0) {
				Imgproc.threshold(temp2, temp2, low, high, Imgproc.THRESH_TOZERO);	
			}
			if (high < 255) {
				Imgproc.threshold(temp2, temp2, high, 255, Imgproc.THRESH_TOZERO_INV);
			}
			// BINARY_INV flips the mask, so out-of-band pixels come out white and in-band ones
			// black.
			Imgproc.threshold(temp2, temp2, 1, 255, Imgproc.THRESH_BINARY_INV);
			temp3 = new Mat();
			Imgproc.cvtColor(temp2, temp3, Imgproc.COLOR_GRAY2BGRA);
			temp2.release();
			l = new ArrayList<Mat>();
			Core.split(temp3, l);
			l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
			Core.merge(l, temp3);
 			b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(temp3, b);
			temp3.release();
		}
		
		return b;
	}
	
	/**
	 * Runs Canny edge detection on the gray image with t1 and t2 as hysteresis thresholds:
	 * gradients above the larger are edges, those below the smaller are dropped, and ones between
	 * are kept only when connected to a strong edge. Edges come out white on black.
	 */
	public static Bitmap canny(Bitmap pic, int t1, int t2) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		Mat temp2 = new Mat();
		Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2GRAY);
		Imgproc.Canny(temp2, temp2, t1, t2);
		
		Mat temp3 = new Mat();
		Imgproc.cvtColor(temp2, temp3, Imgproc.COLOR_GRAY2BGRA);
		temp2.release();
		l = new ArrayList<Mat>();
		Core.split(temp3, l);
		l.add(Mat.ones(temp3.size(), CvType.CV_8UC1));
		Core.merge(l, temp3);
		
		Bitmap b = Bitmap.createBitmap(temp3.cols(), temp3.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(temp3, b);
		temp3.release();
		
		return b;
	}
	
	/**
	 * Operation codes for morphEx's morphType argument.
	 */
	public static final int Erode = 10;
	public static final int Dilate = 11;
	public static final int Open = 12;
	public static final int Close = 13;
	
	/**
	 * Applies erosion, dilation, opening or closing to the gray image with an elliptical
	 * structuring element of value by value pixels, so a larger value widens the effect.
	 */
	public static Bitmap morphEx(Bitmap pic, int morphType, int value) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		Mat temp2 = new Mat();
		Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2GRAY);
		
		Mat temp3 = new Mat(temp2.size(), temp2.type());
		
		switch (morphType) {
		case Erode:
			Imgproc.morphologyEx(temp2, temp3, Imgproc.MORPH_ERODE, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(value, value)));
			break;
		case Dilate:
			Imgproc.morphologyEx(temp2, temp3, Imgproc.MORPH_DILATE, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(value, value)));
			break;
		case Open:
			Imgproc.morphologyEx(temp2, temp3, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(value, value)));
			break;
		case Close:
			Imgproc.morphologyEx(temp2, temp3, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(value, value)));
			break;
		}
		
		temp2.release();
		// temp1 is reused as the output here; its three-channel contents are replaced by the
		// converted result.
		Imgproc.cvtColor(temp3, temp1, Imgproc.COLOR_GRAY2BGRA);
		temp3.release();
		
		l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.add(Mat.ones(temp1.size(), CvType.CV_8UC1));
		Core.merge(l, temp1);
		
		Bitmap b = Bitmap.createBitmap(temp1.cols(), temp1.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(temp1, b);
		temp1.release();
		
		return b;
	}
	
	/**
	 * Operation codes for detect; HoughCircles has no case of its own and takes the default path.
	 */
	public static final int FindContours = 20;
	public static final int HoughLines = 21;
	public static final int HoughCircles = 22;
	
	/**
	 * Draws detection results over the gray image converted back to color: FindContours outlines
	 * every contour, HoughLines draws each probabilistic Hough segment, and any other code returns
	 * the gray image in color with nothing drawn.
	 */
	public static Bitmap detect(Bitmap pic, int detectType) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		Mat temp2 = new Mat();
		Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2GRAY);
		
		// Begin processing
		switch (detectType) {
		case FindContours:
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			// findContours treats every nonzero pixel as foreground, so contours follow the
			// borders between zero and nonzero areas; RETR_CCOMP returns outer boundaries and
			// holes as two levels, and the loop below draws both.
			Imgproc.findContours(temp2, contours, hierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);
			//drawing contours
			Imgproc.cvtColor(temp2, temp1, Imgproc.COLOR_GRAY2BGRA);
			for(int i=0; i< contours.size();i++){
				// Each contour is stroked 5 pixels wide with Scalar(0, 0, 255), which sets the
				// third channel to full and the others, the fourth included, to zero.
				Imgproc.drawContours(temp1, contours, i, new Scalar(0, 0, 255), 5);
			}
			break;
		case HoughLines:
			// Accumulator votes a segment needs, at a resolution of 1 pixel in distance and one
			// degree (pi / 180) in angle.
			double threshold = 100;
			
			Mat lines = new Mat();
					
			// This overload leaves minLineLength and maxLineGap at their defaults of 0.
			Imgproc.HoughLinesP(temp2, lines, 1, Math.PI / 180, (int)threshold);
			
			Imgproc.cvtColor(temp2, temp1, Imgproc.COLOR_GRAY2BGRA);
			temp2.release();
			
			// Treats lines as an Nx1 Mat whose row i holds x1, y1, x2, y2 of one segment.
			for (int i = 0; i < lines.rows(); i++) {
				Point pt1 = new Point(lines.get(i, 0)[0], lines.get(i, 0)[1]);
				Point pt2 = new Point(lines.get(i, 0)[2], lines.get(i, 0)[3]);
				Imgproc.line(temp1, pt1, pt2, new Scalar(0, 0, 255), 5);
			}
			break;
			default:
				Imgproc.cvtColor(temp2, temp1, Imgproc.COLOR_GRAY2BGRA);
				temp2.release();
				break;
		}
		
		// Recreate Bitmap
		l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.add(Mat.ones(temp1.size(), CvType.CV_8UC1));
		Core.merge(l, temp1);
		
		Bitmap b = Bitmap.createBitmap(temp1.cols(), temp1.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(temp1, b);
		temp1.release();
		
		return b;
	}
	
	public static final int Gaussian = 23;
	public static final int Laplacian = 24;
	public static final int Sobel1 = 25;
	public static final int Sobel2 = 26;
	public static final int BoxFilter = 27;
	public static final int GoodFeaturesToTrack = 28;
	public static final int MedianBlur = 29;
	
	/**
	 * Applies one fixed-parameter filter to the three-channel color image, or for
	 * GoodFeaturesToTrack marks detected corners on it; the bitmap is always built from temp2.
	 */
	public static Bitmap misc(Bitmap pic, int miscType) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		// Preallocated with temp1's size and three-channel type for the filters that write into
 		// it.
 		Mat temp2 = new Mat(temp1.size(), temp1.type());
		
		switch (miscType) {
		case Gaussian:
			// 3 by 3 kernel; sigma 0 makes OpenCV derive the sigma from the kernel size.
			Imgproc.GaussianBlur(temp1, temp2, new Size(3, 3), 0);
			break;
		case Laplacian:
			// Output depth equals the 8-bit input depth, so negative Laplacian responses saturate
			// to 0 and only positive ones show.
			Imgproc.Laplacian(temp1, temp2, temp1.depth());
			break;
		case Sobel1:
			// Mixed derivative with dx 1 and dy 1 and the default 3 by 3 aperture; Sobel2 takes
			// second order in both axes, and both saturate to the 8-bit range like the Laplacian.
			Imgproc.Sobel(temp1, temp2, temp1.depth(), 1, 1);
			break;
		case Sobel2:
			Imgproc.Sobel(temp1, temp2, temp1.depth(), 2, 2);
			break;
		case BoxFilter:
			// boxFilter normalizes by default, so each output pixel is the mean of its 3 by 3
			// neighbourhood.
			Imgproc.boxFilter(temp1, temp2, temp1.depth(), new Size(3, 3));
			break;
		case GoodFeaturesToTrack:
			// Image needs to be gray first
			Mat temp = new Mat();
			Imgproc.cvtColor(temp1, temp, Imgproc.COLOR_RGB2GRAY);
			// Initialize list for corners
			MatOfPoint cornerMat = new MatOfPoint();
			// Detect corners
			Imgproc.goodFeaturesToTrack(temp, cornerMat, 25, 0.01, temp1.rows() / 100);
			List<Point> corners = cornerMat.toList();
			temp.release();
			for (int i = 0; i < corners.size(); i++) {
				// Circles of radius 25 in Scalar(255, 0, 0) with default thickness 1 are drawn
				// straight onto the color image, which is then cloned into temp2 as the result.
				Imgproc.circle(temp1, corners.get(i), 25, new Scalar(255, 0, 0));
			}
			temp2 = temp1.clone();
			temp1.release();
			break;
		case MedianBlur:
			// 3 by 3 median, applied to each channel.
			Imgproc.medianBlur(temp1, temp2, 3);
			break;
		}
		
		
		l = new ArrayList<Mat>();
		Core.split(temp2, l);
		l.add(Mat.ones(temp2.size(), CvType.CV_8UC1));
		Core.merge(l, temp2);
		
		Bitmap b = Bitmap.createBitmap(temp2.cols(), temp2.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(temp2, b);
		temp2.release();
		
		return b;
	}
	
	/**
	 * Treats values as a column of bin counts and returns the count-weighted mean bin index, sum
	 * of i times count over sum of counts, with each count truncated to int for the total.
	 * Example: counts 2, 0, 3 give (0 + 0 + 6) / 5 = 1.2. With all counts zero the division is 0.0
	 * / 0 and yields NaN.
	 */
	private static double histogramMean(Mat values) {
		double sum = 0;
		int total = 0;
		for (int i = 0; i < values.rows(); i++) {
			total = total + (int)values.get(i, 0)[0];
			sum = sum + (i * (values.get(i, 0)[0]));
		}
		
		return sum / total;
	}
	
	/**
	 * Population standard deviation of the bin index: square root of the sum of count times (i
	 * minus mean) squared, over the total count. For counts 2, 0, 3 with mean 1.2: 2 × 1.44 + 3 ×
	 * 0.64 = 4.8, divided by 5 is 0.96, root about 0.98.
	 */
	private static double histogramStdDev(Mat values) {
		double m = histogramMean(values);
		double sum = 0;
		int total = 0;
		
		for (int i = 0; i < values.rows(); i++) {
			total = total + (int)values.get(i, 0)[0];
			sum = sum + ((values.get(i, 0)[0]) * Math.pow(i - m, 2));
		}
		
		return Math.sqrt(sum / total);
	}
	
	/**
	 * Removes contours of the gray image by area: with fGreaterThan true it blacks out contours
	 * whose area is below x, keeping those of at least x; otherwise it blacks out those larger
	 * than x. Example with x 500 and fGreaterThan true: a contour of area 300 is painted 0 and one
	 * of 800 stays.
	 */
	public static Bitmap filter(Bitmap pic, int x, boolean fGreaterThan) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		Mat temp2 = new Mat(), temp3;
 		Mat hierarchy = new Mat();
 		
 		Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2GRAY);
 		// findContours runs on this clone, so temp2 keeps the original pixels to paint over.
 		temp3 = temp2.clone();
 		
 		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
 		
 		Imgproc.findContours(temp3, contours, hierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);
 		
 		Mat contour;
 		double area;
 		
 		if (fGreaterThan) {
 			for (int i = 0; i < contours.size(); i++){
 				contour = contours.get(i);
 				area = Imgproc.contourArea(contour);
 				if (area < x) {
 					// Negative thickness fills the contour's interior instead of stroking it, and
 					// Scalar(0) paints it black; holes listed by RETR_CCOMP are tested by their
 					// own area as well.
 					Imgproc.drawContours(temp2, contours, i, new Scalar(0), -10);
 				}
 			}
 		} else {
 			for (int i = 0; i < contours.size(); i++){
 				contour = contours.get(i);
 				area = Imgproc.contourArea(contour);
 				if (area > x) {
 					Imgproc.drawContours(temp2, contours, i, new Scalar(0), -10);
 				}
 			}
 		}
 		
 		Imgproc.cvtColor(temp2, temp1, Imgproc.COLOR_GRAY2BGRA);
 		
 		l = new ArrayList<Mat>();
		Core.split(temp1, l);
		// The ones plane is sized from temp2, which matches temp1; temp2 is then replaced by the
		// merged output.
		l.add(Mat.ones(temp2.size(), CvType.CV_8UC1));
		temp2 = new Mat();
		Core.merge(l, temp2);
 		
 		Bitmap b = Bitmap.createBitmap(temp2.cols(), temp2.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(temp2, b);
		temp2.release();
		
		return b;
	}
	
	/**
	 * Paints white the inside of every inner contour found in the gray image, so dark holes
	 * enclosed by nonzero regions become white.
	 */
	public static Bitmap fill(Bitmap pic) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		Mat temp2 = new Mat(), temp3;
 		Mat hierarchy = new Mat();
 		
 		Imgproc.cvtColor(temp1, temp2, Imgproc.COLOR_RGB2GRAY);
 		temp3 = temp2.clone();
 		
 		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
 		
 		Imgproc.findContours(temp3, contours, hierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);
 		
 		// Fill every contour that has a parent (holes)
 		for (int i = 0; i < contours.size(); i++){
 			// hierarchy is a 1 by N Mat holding next, previous, first child and parent per
 			// contour, so get(0, i)[3] is the parent index, -1 for top-level outer boundaries;
 			// under RETR_CCOMP only hole boundaries have a parent.
 			if (hierarchy.get(0, i)[3] != -1) {
 				Imgproc.drawContours(temp2, contours, i, new Scalar(255), -10);
 			}
 		}
 		
 		Imgproc.cvtColor(temp2, temp1, Imgproc.COLOR_GRAY2BGRA);
 		
 		l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.add(Mat.ones(temp2.size(), CvType.CV_8UC1));
		temp2 = new Mat();
		Core.merge(l, temp2);
 		
 		Bitmap b = Bitmap.createBitmap(temp2.cols(), temp2.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(temp2, b);
		temp2.release();
		
		return b;
	}
	
	/**
	 * Rotates the image clockwise by 90, 180 or 270 degrees: each of the three color planes is
	 * warped by an affine map fixed by three corner points, then merged with a plane of ones. Any
	 * other value returns the image without rotation.
	 */
	public static Bitmap rotate(Bitmap pic, int rotate) {
		Mat temp1 = Utils.bitmapToMat(pic);
		pic.recycle();
		
		List<Mat> l = new ArrayList<Mat>();
		Core.split(temp1, l);
		l.remove(3);
 		temp1 = new Mat();
 		Core.merge(l, temp1);
 		
 		List<Point> srcTri = new ArrayList<Point>();
		List<Point> dstTri = new ArrayList<Point>();
		Bitmap b;
		
		switch (rotate) {
		case 90:
			// Source corners: top-left, bottom-left, bottom-right.
			srcTri.add(new Point(0, 0));
			srcTri.add(new Point(0, temp1.rows() - 1));
			srcTri.add(new Point(temp1.cols() - 1, temp1.rows() - 1));
			// Maps them so (x, y) goes to (rows - 1 - y, x), a clockwise quarter turn; the output
			// is rows wide and cols tall.
			dstTri.add(new Point(temp1.rows() - 1, 0));
			dstTri.add(new Point(0, 0));
			dstTri.add(new Point(0, temp1.cols() - 1));
			
			Mat transMat = Imgproc.getAffineTransform(new MatOfPoint2f(srcTri.toArray(new Point[3])), new MatOfPoint2f(dstTri.toArray(new Point[3])));
			Mat temp;
			Mat A, B;
			// warpAffine clips to the destination size, so each plane is warped into a square
			// whose side is the larger dimension and submat crops it to cols rows by rows columns.
			// Example: cols 640 and rows 480 use a 640 by 640 square and keep its top 640 rows and
			// left 480 columns.
			if (temp1.rows() > temp1.cols()) {
				A = l.get(0);
				B = new Mat(new Size(A.rows(), A.rows()), A.type());
				Imgproc.warpAffine(A, B, transMat, B.size());
				temp = B.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(0, temp);
				A = l.get(1);
				B = new Mat(new Size(A.rows(), A.rows()), A.type());
				Imgproc.warpAffine(A, B, transMat, B.size());
				temp = B.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(1, temp);
				A = l.get(2);
				B = new Mat(new Size(A.rows(), A.rows()), A.type());
				Imgproc.warpAffine(A, B, transMat, B.size());
				temp = B.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(2, temp);
			} else {
				A = l.get(0);
				B = new Mat(new Size(A.cols(), A.cols()), A.type());
				Imgproc.warpAffine(A, B, transMat, B.size());
				temp = B.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(0, temp);
				A = l.get(1);
				B = new Mat(new Size(A.cols(), A.cols()), A.type());
				Imgproc.warpAffine(A, B, transMat, B.size());
				temp = B.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(1, temp);
				A = l.get(2);
				B = new Mat(new Size(A.cols(), A.cols()), A.type());
				Imgproc.warpAffine(A, B, transMat, B.size());
				temp = B.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(2, temp);
			}
			// The submat planes share memory with their square B mats; merge copies them into
			// merged.
			l.add(Mat.ones(l.get(0).size(), CvType.CV_8UC1));
			Mat merged = new Mat();
			Core.merge(l, merged);
			
			b = Bitmap.createBitmap(merged.cols(), merged.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(merged, b);
			
			temp1.release();
			temp.release();
			B.release();
			merged.release();
			return b;
		case 180:
			srcTri.add(new Point(0, 0));
			srcTri.add(new Point(0, temp1.rows() - 1));
			srcTri.add(new Point(temp1.cols() - 1, temp1.rows() - 1));
			// (x, y) goes to (cols - 1 - x, rows - 1 - y); the size is unchanged, so each plane
			// warps straight into its own size.
			dstTri.add(new Point(temp1.cols() - 1, temp1.rows() - 1));
			dstTri.add(new Point(temp1.cols() - 1, 0));
			dstTri.add(new Point(0, 0));
			
			Mat transMat180 = Imgproc.getAffineTransform(new MatOfPoint2f(srcTri.toArray(new Point[3])), new MatOfPoint2f(dstTri.toArray(new Point[3])));
			Mat A180, B180;
			A180 = l.get(0);
			B180 = new Mat();
			Imgproc.warpAffine(A180, B180, transMat180, A180.size());
			l.set(0, B180);
			A180 = l.get(1);
			B180 = new Mat();
			Imgproc.warpAffine(A180, B180, transMat180, A180.size());
			l.set(1, B180);
			A180 = l.get(2);
			B180 = new Mat();
			Imgproc.warpAffine(A180, B180, transMat180, A180.size());
			l.set(2, B180);
			l.add(Mat.ones(l.get(0).size(), CvType.CV_8UC1));
			Mat merged180 = new Mat();
			Core.merge(l, merged180);
			
			b = Bitmap.createBitmap(merged180.cols(), merged180.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(merged180, b);
			
			temp1.release();
			A180.release();
			B180.release();
			merged180.release();
			
			return b;
		case 270:
			srcTri.add(new Point(0, 0));
			srcTri.add(new Point(0, temp1.rows() - 1));
			srcTri.add(new Point(temp1.cols() - 1, temp1.rows() - 1));
			// (x, y) goes to (y, cols - 1 - x), a counterclockwise quarter turn, with the same
			// square-then-crop handling as the 90 case.
			dstTri.add(new Point(0, temp1.cols() - 1));
			dstTri.add(new Point(temp1.rows() - 1, temp1.cols() - 1));
			dstTri.add(new Point(temp1.rows() - 1, 0));
			
			Mat transMat270 = Imgproc.getAffineTransform(new MatOfPoint2f(srcTri.toArray(new Point[3])), new MatOfPoint2f(dstTri.toArray(new Point[3])));
			Mat temp270;
			Mat A270, B270;
			if (temp1.rows() > temp1.cols()) {
				A270 = l.get(0);
				B270 = new Mat(new Size(A270.rows(), A270.rows()), A270.type());
				Imgproc.warpAffine(A270, B270, transMat270, B270.size());
				temp270 = B270.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(0, temp270);
				A270 = l.get(1);
				B270 = new Mat(new Size(A270.rows(), A270.rows()), A270.type());
				Imgproc.warpAffine(A270, B270, transMat270, B270.size());
				temp270 = B270.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(1, temp270);
				A270 = l.get(2);
				B270 = new Mat(new Size(A270.rows(), A270.rows()), A270.type());
				Imgproc.warpAffine(A270, B270, transMat270, B270.size());
				temp270 = B270.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(2, temp270);
			} else {
				A270 = l.get(0);
				B270 = new Mat(new Size(A270.cols(), A270.cols()), A270.type());
				Imgproc.warpAffine(A270, B270, transMat270, B270.size());
				temp270 = B270.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(0, temp270);
				A270 = l.get(1);
				B270 = new Mat(new Size(A270.cols(), A270.cols()), A270.type());
				Imgproc.warpAffine(A270, B270, transMat270, B270.size());
				temp270 = B270.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(1, temp270);
				A270 = l.get(2);
				B270 = new Mat(new Size(A270.cols(), A270.cols()), A270.type());
				Imgproc.warpAffine(A270, B270, transMat270, B270.size());
				temp270 = B270.submat(0, temp1.cols(), 0, temp1.rows());
				l.set(2, temp270);
			}
			l.add(Mat.ones(l.get(0).size(), CvType.CV_8UC1));
			Mat merged270 = new Mat();
			Core.merge(l, merged270);
			
			b = Bitmap.createBitmap(merged270.cols(), merged270.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(merged270, b);
			
			temp1.release();
			temp270.release();
			B270.release();
			merged270.release();
			return b;
		// Any other angle, 0 included, copies the three-channel image to the bitmap without adding
		// a ones plane.
		default:
			b = Bitmap.createBitmap(temp1.cols(), temp1.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(temp1, b);
			
			temp1.release();
			return b;
		}
	}

}
