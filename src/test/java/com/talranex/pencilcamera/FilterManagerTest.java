/*
 * Checks FilterManager's filter and effect stepping and its toggle codes. It also runs the eleven
 * filters on a synthetic Mat and calls Native directly to test the alpha overlay. Each test starts
 * from a fresh singleton with a 64x48 effect texture size. same() treats two Mats as equal when
 * their sizes match and no element differs, and gray() applies that check to the first three
 * channels.
 */
package com.talranex.pencilcamera;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the app rests on: FilterManager's switching and toggle, and native-lib's filters and
 * overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {
	static {
		System.loadLibrary("opencv_java4");
	}

	private FilterManager mManager;

	@Before
	public void setUp() throws Exception{
		CameraActivityTest.resetFilterManager();
		mManager = FilterManager.getInstance(RuntimeEnvironment.getApplication());
		mManager.setEffectTextureSize(64, 48);
	}

	//a colour gradient with a dark disc on it
	private static Mat frame(){
		Mat rgba = new Mat(120, 160, CvType.CV_8UC4);
		for(int y = 0; y < 120; y++)
			for(int x = 0; x < 160; x++)
				rgba.put(y, x, x * 255 / 160, y * 255 / 120, 128, 255);
		Imgproc.circle(rgba, new Point(80, 60), 30, new Scalar(20, 20, 20, 255), -1);
		return rgba;
	}

	private static boolean same(Mat a, Mat b){
		// The size check comes first because norm needs two Mats of the same shape; an infinity
		// norm of 0 means no element differs.
		return a.size().equals(b.size()) && Core.norm(a, b, Core.NORM_INF) == 0;
	}

	private static boolean gray(Mat rgba){
		List<Mat> c = new ArrayList<>();
		Core.split(rgba, c);
		// Only the colour channels are compared; alpha is ignored.
		return same(c.get(0), c.get(1)) && same(c.get(1), c.get(2));
	}

	@Test
	public void filtersStepThroughAllElevenInOrder(){
		String[] names = {"ROUGH", "CLEAN", "CARTOON", "DOT", "MANGA", "FAT DOT", "FAT", "COLOR", "DEPTH", "FINE", "SPIRAL"};
		mManager.setCurrentFilter(0);
		for(int i = 1; i <= names.length; i++){
			mManager.forwardFilter();
			// At i = 11 the index wraps to 0, which checks that forward from "SPIRAL" returns to
			// "ROUGH".
			assertEquals(names[i % names.length], mManager.getCurrentFilterName());
		}
		for(int i = names.length - 1; i >= 0; i--){
			mManager.backwardFilter();
			assertEquals(names[i], mManager.getCurrentFilterName());
		}
	}

	@Test
	public void effectRingReturnsToCentreAndBackwardUndoesForward(){
		mManager.setCurrentEffect(3);
		String[] ring = {"0003", "0003 TOP", "0003 RIGHT TOP", "0003 RIGHT", "0003 RIGHT BOTTOM",
				"0003 BOTTOM", "0003 LEFT BOTTOM", "0003 LEFT", "0003 LEFT TOP", "0003"};
		for(int i = 1; i < ring.length; i++){
			mManager.forwardEffect();
			assertEquals(ring[i], mManager.getCurrentEffectName());
		}
		// The loop starts at index 8 because the forward loop ended back at the centre, which is
		// index 9 and also index 0.
		for(int i = ring.length - 2; i >= 0; i--){
			mManager.backwardEffect();
			assertEquals(ring[i], mManager.getCurrentEffectName());
		}
		// NONE has no positions.
		mManager.setCurrentEffect(0);
		mManager.forwardEffect();
		assertEquals("NONE", mManager.getCurrentEffectName());
	}

	@Test
	public void toggleCodes(){
		// From a fresh manager the first toggle gives 20, filter off with no effect chosen, then
		// 21. Once an effect is set the status cycles 1, 0, 10, 11, which is the effect off, then
		// the filter off, then the effect back on, then the filter back on.
		assertEquals(20, mManager.toggle());
		assertEquals(21, mManager.toggle());
		mManager.setCurrentEffect(1);
		assertEquals(1, mManager.toggle());
		assertEquals(0, mManager.toggle());
		assertEquals(10, mManager.toggle());
		assertEquals(11, mManager.toggle());
	}

	@Test
	public void elevenStylesDifferAndOnlyColorKeepsColour(){
		Mat input = frame();
		List<Mat> outputs = new ArrayList<>();
		for(int mode = 0; mode < 11; mode++){
			Mat output = new Mat();
			mManager.setCurrentFilter(mode);
			mManager.process(input, output);
			assertEquals(CvType.CV_8UC4, output.type());
			assertFalse("mode " + mode, same(input, output));
			// Mode 7, "COLOR", is the only mode whose output keeps channels that differ; every
			// other mode must come out gray.
			assertEquals("mode " + mode, mode != 7, gray(output));
			for(int other = 0; other < mode; other++)
				assertFalse(mode + " and " + other, same(outputs.get(other), output));
			outputs.add(output);
		}
		// Filter off hands the frame back as it is.
		mManager.toggle();
		Mat output = new Mat();
		mManager.process(input, output);
		assertTrue(same(input, output));
	}

	@Test
	public void overlayFollowsTheTextureAlpha(){
		// Left column opaque red, right column transparent; the output is twice its size.
		Mat texture = new Mat(2, 2, CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
		texture.col(0).setTo(new Scalar(255, 0, 0, 255));
		Mat output = new Mat(4, 4, CvType.CV_8UC4, new Scalar(90, 90, 90, 255));
		Mat plain = output.clone();
		// With onoff false nothing is drawn, whatever texture is held.
		Native.applyEffect(output.getNativeObjAddr(), 1, false);
		assertTrue(same(plain, output));
		Native.setEffect(texture.getNativeObjAddr());
		// Releasing the Mat right after setEffect checks that the native side keeps its own copy.
		texture.release();
		Native.applyEffect(output.getNativeObjAddr(), 1, true);
		assertArrayEquals(new double[]{255, 0, 0, 255}, output.get(0, 0), 0);
		// Pixel (3,3) falls under the transparent half, so it keeps its original gray.
		assertArrayEquals(new double[]{90, 90, 90, 255}, output.get(3, 3), 0);
		// With no texture held the output stays as it was.
		Native.setEffect(new Mat().getNativeObjAddr());
		output = plain.clone();
		Native.applyEffect(output.getNativeObjAddr(), 1, true);
		assertTrue(same(plain, output));
	}
}
