/*
 * Drives CameraActivity end to end under Robolectric. Before each test the FilterManager singleton
 * is reset and the camera permission is granted, then the activity is built so that onResume opens
 * the shadow camera. frame() pushes a uniform gray NV21 buffer through the registered preview
 * callback and reads back the bitmap the preview shows. swipe() sends down, move and up touches to
 * the preview, so the activity's GestureDetector sees a fling, or a tap when both distances are
 * zero. The assertions check the manager's indices, toast text, button backgrounds in the filter
 * fragment and sampled preview pixels.
 */
package com.talranex.pencilcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Each thing the app does, run through CameraActivity with Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	private static final int GRAY = 60;

	private ActivityController<CameraActivity> mController;
	private CameraActivity mActivity;
	private FilterManager mManager;

	//FilterManager is a singleton: every test starts from a new one
	static void resetFilterManager() throws Exception{
		// The field name must match FilterManager's own; clearing it makes the next getInstance
		// build a manager in its default state.
		Field instance = FilterManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void start() throws Exception{
		resetFilterManager();
		// Granted before setup so that onResume passes its permission check; otherwise mCamera
		// stays null and frame() cannot run.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		mController = Robolectric.buildActivity(CameraActivity.class).setup();
		mActivity = mController.get();
		// This is the same singleton the activity holds, so changes made here reach the gestures
		// and the fragment.
		mManager = FilterManager.getInstance(mActivity);
	}

	//a uniform gray NV21 frame through the camera stand-in, then the preview's bitmap
	private Bitmap frame(){
		// Sized for a 640x480 preview: 307200 luma bytes followed by 153600 interleaved chroma
		// bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) GRAY);
		// A chroma of 128 is neutral, so the frame converts to an even gray with no colour cast.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		// Hands the buffer to the activity's onPreviewFrame, which replaces the preview's bitmap
		// before the next line reads it.
		shadowOf(mActivity.mCamera).invokePreviewCallback(nv21);
		return ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.preview)).getDrawable()).getBitmap();
	}

	private void swipe(float dx, float dy){
		View preview = mActivity.findViewById(R.id.preview);
		long t = SystemClock.uptimeMillis();
		// A 200 pixel travel within 20 ms is fast enough to count as a fling; the midway MOVE
		// gives the detector a velocity to track.
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
	}

	private void click(int id){
		mActivity.findViewById(id).performClick();
	}

	private int background(int id){
		return ((ColorDrawable) mActivity.findViewById(id).getBackground()).getColor();
	}

	private void assertHighlighted(int id){
		assertEquals(mActivity.getColor(R.color.foreground2), background(id));
	}

	private int effectColor(){
		// The reference colour is one pixel of effect 5's button image; it is compared with the
		// preview pixels where that overlay should show.
		return BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_0005).getPixel(32, 24);
	}

	@Test
	public void startShowsTheFrameInTheCurrentFilter(){
		Bitmap preview = frame();
		assertEquals(640, preview.getWidth());
		// MANGA hatches a dark, even frame: black lines on white, none of the camera's gray left.
		int[] pixels = new int[640 * 480];
		preview.getPixels(pixels, 0, 640, 0, 0, 640, 480);
		assertTrue(Arrays.stream(pixels).anyMatch(p -> p == Color.BLACK));
		assertTrue(Arrays.stream(pixels).anyMatch(p -> p == Color.WHITE));
		// The gray frame is hatched into pure black and white only, so no pixel keeps the camera's
		// gray.
		assertTrue(Arrays.stream(pixels).allMatch(p -> p == Color.BLACK || p == Color.WHITE));
	}

	@Test
	public void choosingAFilterMovesTheHighlight(){
		// A fresh manager starts on filter 4.
		assertHighlighted(R.id.no_4_button);
		click(R.id.no_2_button);
		assertEquals(2, mManager.getCurrentFilter());
		assertHighlighted(R.id.no_2_button);
		assertEquals(Color.TRANSPARENT, background(R.id.no_4_button));
	}

	@Test
	public void choosingAnEffectOverlaysItsTextureAndNoneRemovesIt(){
		click(R.id.effect_5_button);
		// At the centre of the frame the overlay covers whatever the filter drew.
		assertEquals(effectColor(), frame().getPixel(320, 240));
		click(R.id.effect_0_button);
		assertEquals(0, mManager.getCurrentEffect());
		assertNotEquals(effectColor(), frame().getPixel(320, 240));
	}

	@Test
	public void highlightFollowsTheManagerAfterResumeAndFling(){
		mManager.setCurrentFilter(9);
		mManager.setCurrentEffect(3);
		// Pausing and resuming reruns onResume, so the highlight has to follow the manager's state
		// rather than the last click.
		mController.pause().resume();
		assertHighlighted(R.id.no_9_button);
		assertHighlighted(R.id.effect_3_button);
		swipe(-200, 0);
		assertHighlighted(R.id.no_10_button);
		assertEquals(Color.TRANSPARENT, background(R.id.no_9_button));
	}

	@Test
	public void horizontalFlingSwitchesFiltersAndWraps(){
		mManager.setCurrentFilter(10);
		// Forward from the last filter, 10, wraps to 0 ("ROUGH"), and backward from 0 wraps to 10
		// ("SPIRAL").
		swipe(-200, 0);
		assertEquals(0, mManager.getCurrentFilter());
		assertEquals("ROUGH", ShadowToast.getTextOfLatestToast());
		swipe(200, 0);
		assertEquals(10, mManager.getCurrentFilter());
		assertEquals("SPIRAL", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void verticalFlingMovesTheEffectCrop(){
		click(R.id.effect_5_button);
		swipe(0, -200);
		assertEquals("0005 TOP", ShadowToast.getTextOfLatestToast());
		// TOP shows the upper half of the texture, so its centred shape sits at the bottom.
		Bitmap preview = frame();
		assertNotEquals(effectColor(), preview.getPixel(320, 240));
		// Row 470 lies near the bottom edge of the 480-row preview, where the shape sits after the
		// crop has moved.
		assertEquals(effectColor(), preview.getPixel(320, 470));
		swipe(0, 200);
		assertEquals("0005", ShadowToast.getTextOfLatestToast());
		assertEquals(effectColor(), frame().getPixel(320, 240));
	}

	@Test
	public void tapTogglesFilterAndEffect(){
		click(R.id.effect_5_button);
		swipe(0, 0);
		// Choosing an effect leaves the filter on, so the first tap turns only the effect off,
		// giving a status of 1; the next taps go to 0, 10 and 11.
		assertEquals("FILTER ON / EFFECT OFF", ShadowToast.getTextOfLatestToast());
		swipe(0, 0);
		assertEquals("FILTER OFF / EFFECT OFF", ShadowToast.getTextOfLatestToast());
		// With the filter off the preview is the camera frame itself.
		Bitmap preview = frame();
		int camera = preview.getPixel(0, 0);
		assertEquals(Color.red(camera), Color.blue(camera));
		// Luma 60 with neutral chroma converts to equal red, green and blue of about 51, because
		// the NV21 conversion maps luma 16 to black.
		assertTrue(Color.red(camera) > 30 && Color.red(camera) < GRAY);
		assertEquals(camera, preview.getPixel(320, 240));
		swipe(0, 0);
		assertEquals("FILTER OFF / EFFECT ON", ShadowToast.getTextOfLatestToast());
		swipe(0, 0);
		assertEquals("FILTER ON / EFFECT ON", ShadowToast.getTextOfLatestToast());
	}
}
