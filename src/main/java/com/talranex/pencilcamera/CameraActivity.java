/*
 * Streams camera preview frames through FilterManager into an ImageView, and lets touch gestures
 * and the filter fragment change the filter and the effect. onResume opens the camera. It sizes
 * the effect texture and a reusable bitmap from the preview size, then registers this activity as
 * the preview callback. Each frame in onPreviewFrame is converted from NV21 to RGBA, run through
 * FilterManager.process and drawn into that same bitmap. onPause detaches the callback and
 * releases the camera, so frames arrive only between a resume and the next pause.
 */
package com.talranex.pencilcamera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;

/**
 * Shows the camera picture through the current filter and effect, with the filter list below it.
 */
public class CameraActivity extends Activity implements FilterSelectListener, Camera.PreviewCallback{
	/**
	 * Position k is the word shown for tens digit k of the status that toggle returns.
	 */
	private static final String[] EFFECT_STATUS = {"OFF", "ON", "NONE"};

	static {
		// The OpenCV Java classes need this library loaded before any Mat exists; a static block
		// runs before the first instance's field initialisers build mYuv, mRgba and mOutput.
		System.loadLibrary("opencv_java4");
	}

	private FilterManager mFilterManager;
	private FilterSelectFragment mFragment;
	private ImageView mPreview;
	private GestureDetector mGestureDetector;
	/**
	 * Not private, so that CameraActivityTest can push frames through it; it is null before the
	 * permission is granted and after onPause.
	 */
	Camera mCamera;
	/**
	 * Created in onResume at the preview size; its width and height also shape mYuv for every
	 * frame.
	 */
	private Bitmap mBitmap;
	/**
	 * Kept across frames so create and cvtColor reallocate only when the size or type changes.
	 */
	private final Mat mYuv = new Mat();
	private final Mat mRgba = new Mat();
	private final Mat mOutput = new Mat();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mFilterManager = FilterManager.getInstance(this);
		setContentView(R.layout.activity_camera);
		mPreview = findViewById(R.id.preview);

		// After a recreation the fragment manager restores the fragment itself, so a new one is
		// added only when none is found; adding one every time would stack copies.
		mFragment = (FilterSelectFragment)getFragmentManager().findFragmentById(R.id.filter_container);
		if(mFragment == null){
			mFragment = new FilterSelectFragment();
			getFragmentManager().beginTransaction().add(R.id.filter_container, mFragment).commit();
		}

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
				// The faster axis decides, so a diagonal fling acts on one axis only; for example
				// velocityX -900 and velocityY 300 is horizontal and leftward, and it calls
				// forwardFilter.
				if(Math.abs(velocityX) > Math.abs(velocityY)){
					//左へ払うと次のフィルタ、右へ払うと前のフィルタ
					if(velocityX < 0) mFilterManager.forwardFilter();
					else mFilterManager.backwardFilter();
					// Only filter changes move the fragment's highlight; effect steps change only
					// the crop and the toast.
					mFragment.setCurrentFilterBtn(mFilterManager.getCurrentFilter());
					showToast(mFilterManager.getCurrentFilterName());
				}else{
					//上へ払うとエフェクトの位置を進め、下へ払うと戻す
					if(velocityY < 0) mFilterManager.forwardEffect();
					else mFilterManager.backwardEffect();
					showToast(mFilterManager.getCurrentEffectName());
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e){
				// Units digit: the filter (1 on); tens digit: the effect (0 off, 1 on, 2 none chosen).
				int status = mFilterManager.toggle();
				// Example: a status of 21 has units digit 1 and tens digit 2, so the toast reads
				// "FILTER ON / EFFECT NONE".
				showToast("FILTER " + (status % 10 == 1 ? "ON" : "OFF") + " / EFFECT " + EFFECT_STATUS[status / 10]);
				return true;
			}
		});
		mPreview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Returning true, including for ACTION_DOWN, keeps the MOVE and UP events coming
				// to this view; without it the detector would never see a fling or a tap.
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// The result is not handled here: the camera opens in the onResume that runs once the
		// permission dialog closes.
		if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Without the permission the camera opens on the resume that follows the request.
		if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			return;
		mCamera = Camera.open();
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		// The effect texture takes the preview's size so that the overlay lines up with each
		// processed frame.
		mFilterManager.setEffectTextureSize(size.width, size.height);
		mBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		try{
			// A device delivers preview frames only to a camera with a preview surface.
			mCamera.setPreviewTexture(new SurfaceTexture(0));
		}catch(IOException e){
			e.printStackTrace();
		}
		// The callback is registered before startPreview, so the first frame is already handled.
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	protected void onPause(){
		super.onPause();
		if(mCamera != null){
			// The callback is cleared before the camera stops and is released, so no frame is
			// delivered to a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Null marks the camera as released, so a second onPause without a resume does
			// nothing.
			mCamera = null;
		}
	}

	@Override
	public void onFilterSelect(int mode){
		// Codes of 100 and up select an effect and lower codes select a filter; for example 105
		// selects effect 5 and 9 selects filter 9.
		if(mode >= 100)
			mFilterManager.setCurrentEffect(mode - 100);
		else
			mFilterManager.setCurrentFilter(mode);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera){
		// NV21: the full-size luma plane, then the interleaved chroma at half height.
		mYuv.create(mBitmap.getHeight() * 3 / 2, mBitmap.getWidth(), CvType.CV_8UC1);
		mYuv.put(0, 0, data);
		Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21);
		mFilterManager.process(mRgba, mOutput);
		// matToBitmap expects mOutput to match the bitmap's size, which holds because both come
		// from the preview size.
		Utils.matToBitmap(mOutput, mBitmap);
		mPreview.setImageBitmap(mBitmap);
	}

	private void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
