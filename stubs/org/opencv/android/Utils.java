package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android Utils, whose natives do not load on the JVM: the two members the
 * app calls, copying pixels between an ARGB_8888 Bitmap and a CV_8UC4 RGBA Mat.
 */
public class Utils {
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] argb = new int[w * h];
		bmp.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] rgba = new byte[w * h * 4];
		for (int i = 0; i < argb.length; i++) {
			rgba[i * 4] = (byte) (argb[i] >> 16);
			rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
			rgba[i * 4 + 2] = (byte) argb[i];
			rgba[i * 4 + 3] = (byte) (argb[i] >> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = mat.cols(), h = mat.rows();
		byte[] rgba = new byte[w * h * 4];
		// Reads four bytes a pixel whatever the Mat's type, unlike OpenCV's Utils, which also
		// converts CV_8UC1 and CV_8UC3 Mats.
		mat.get(0, 0, rgba);
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
					| (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
		}
		bmp.setPixels(argb, 0, w, 0, 0, w, h);
	}
}
