package com.talranex.pencilcamera;

/**
 * The entry points of native-lib; each Mat is passed by its native address.
 */
public class Native {
	static {
		// Loaded when the class is first used, before any of the entry points below can run.
		System.loadLibrary("native-lib");
	}

	//keeps its own copy of the RGBA texture
	public static native void setEffect(long texture);

	//draws the RGBA input in the style of mode, or copies it when onoff is false
	public static native void ConvertImage(long input, long output, int mode, boolean onoff);

	//lays the held texture over output by its alpha
	public static native void applyEffect(long output, int mode, boolean onoff);
}
