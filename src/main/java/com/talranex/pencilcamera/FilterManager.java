package com.talranex.pencilcamera;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Holds the shared filter and effect state; getInstance hands out one instance, created with the
 * private constructor rather than by the platform.
 */
public class FilterManager extends Application{
    //Singleton object
    private static FilterManager sInstance;
    /**
     * Replaced on every getInstance or setContext call, so texture loading uses whichever context
     * was passed last.
     */
    private static Context sContext;

    //Identifiers
	private static final int	BACK	= 0;
	private static final int	FRONT	= 1;

	private static final int	ROUGH			= 0;
	private static final int	CLEAN			= 1;
	private static final int	CARTOON			= 2;
	private static final int	DOT_MANGA		= 3;
	private static final int	LINE_MANGA		= 4;
	private static final int	FAT_DOT			= 5;
	private static final int	FAT_LINE 		= 6;
	private static final int	COLOR_CARTOON	= 7;
	private static final int	DEPTH 			= 8;
	private static final int	FINE_PENCIL 	= 9;
	private static final int	SPIRAL 			= 10;
	private static final int	NONE			= 0;

	/**
	 * Indexed by filter identifier, so the order must match ROUGH through SPIRAL; the array length
	 * is also the wrap bound for forward and backward switching.
	 */
	private static final String[] filter_modes =
		{"ROUGH", "CLEAN", "CARTOON", "DOT", "MANGA", "FAT DOT",
		 "FAT", "COLOR", "DEPTH", "FINE", "SPIRAL"};
	/**
	 * Index 0 is NONE; every other entry is exactly four characters, which forwardEffect,
	 * backwardEffect and setEffectTexture depend on when they cut the name at 4.
	 */
	private static final String[] effect_modes =
		{"NONE", "0001", "0002", "0003", "0004", "0005", "0006", "0007", "0008",
		 "0009", "0010", "0011", "0012", "0013", "0014", "0015", "0016", "0017",
		 "0018", "0019", "0020", "0021", "0022", "0023"};

	private int    current_Filter_mode = LINE_MANGA;
	private int    current_Effect_mode = NONE;
	/**
	 * Holds the four-character effect name, optionally followed by a position such as " LEFT TOP"
	 * that picks the crop of the texture.
	 */
	private String current_Effect_name = "NONE";
    private boolean effect_onoff = false;
    private boolean filter_onoff = true;
    public int ewidth;
    public int eheight;

    //constructor
    private FilterManager(){
    }

    /*
      getInstance
      Singleton
     */
    public static FilterManager getInstance(Context context){
        sContext = context;
        if(sInstance == null){
            sInstance = new FilterManager();
        }
        return sInstance;
    }

	//set context
	public void setContext(Context context){
		sContext = context;
	}

    /*
      getCurrentFilter
      get current filter's identifier
     */
    public int getCurrentFilter(){
        return current_Filter_mode;
    }

    /*
      getCurrentFilterName
      get current filter's name
     */
    public String getCurrentFilterName(){
        return filter_modes[current_Filter_mode];
    }

    /*
      setCurrentFilter
      set current filter
      arg. filter's identifier
     */
    public void setCurrentFilter(int filter){
        current_Filter_mode = filter;
    }

    /*
      forwardFilter
      switch to next filter
     */
    public void forwardFilter(){
        // Wraps around, e.g. SPIRAL (10) + 1 = 11, and 11 % 11 = 0 gives ROUGH.
        current_Filter_mode = (current_Filter_mode + 1) % filter_modes.length;
    }

    /*
      backwardFilter
      switch to previous filter.
     */
    public void backwardFilter(){
        // Java's % keeps the sign, so 0 - 1 gives -1 here; the check below turns that into the
        // last index, 10.
        current_Filter_mode = (current_Filter_mode - 1) % filter_modes.length;
        if(current_Filter_mode < 0)
            current_Filter_mode = filter_modes.length - 1;
    }

    /*
      getCurrentEffect
      get number of current effect list
     */
    public int getCurrentEffect(){
        return current_Effect_mode;
    }

    /*
      getCurrentEffectName
      get current effect's name
     */
    public String getCurrentEffectName(){
        return current_Effect_name;
    }

    /*
      setCurrentEffect
      set number of current effect list
      arg. id : number of effect list
     */
    public void setCurrentEffect(int id){
        current_Effect_mode = id;
		// Resets the position suffix, so a newly chosen effect always starts centred.
		current_Effect_name = effect_modes[id];
        // Only called with the filter manager's current size; set ewidth and eheight first or
        // scaling fails.
        setEffectTexture();
    }

    /*
      forwardEffect
      switch to next texture position of current effect
     */
	public void forwardEffect() {
		// NONE has no positions, and its name is not four characters, so substring(4) would not
		// yield a position.
		if(current_Effect_mode > NONE) {
			String effect = effect_modes[current_Effect_mode];
			// The suffix after the four-character name, e.g. "0003 RIGHT" gives " RIGHT".
			String position = current_Effect_name.substring(4);
			// Steps clockwise around the ring of eight edge positions: TOP, RIGHT TOP, RIGHT,
			// RIGHT BOTTOM, BOTTOM, LEFT BOTTOM, LEFT, LEFT TOP, then back to centre.
			switch (position) {
				case "": current_Effect_name = effect + " TOP"; break;
				case " LEFT": current_Effect_name = effect + " LEFT TOP"; break;
				case " LEFT TOP": current_Effect_name = effect; break;
				case " TOP": current_Effect_name = effect + " RIGHT TOP"; break;
				case " RIGHT TOP": current_Effect_name = effect + " RIGHT"; break;
				case " RIGHT": current_Effect_name = effect + " RIGHT BOTTOM"; break;
				case " RIGHT BOTTOM": current_Effect_name = effect + " BOTTOM"; break;
				case " BOTTOM":current_Effect_name = effect + " LEFT BOTTOM"; break;
				case " LEFT BOTTOM": current_Effect_name = effect + " LEFT"; break;
			}
			setEffectTexture();
		}
	}

    /*
      backwardEffect
      switch to previous texture position of current effect
     */
	public void backwardEffect() {
		if(current_Effect_mode > NONE) {
			String effect = effect_modes[current_Effect_mode];
			String position = current_Effect_name.substring(4);
			// The reverse of forwardEffect's ring, so each press here undoes one forward press.
			switch (position) {
				case "": current_Effect_name = effect + " LEFT TOP"; break;
				case " LEFT": current_Effect_name = effect + " LEFT BOTTOM"; break;
				case " LEFT TOP": current_Effect_name = effect + " LEFT"; break;
				case " TOP": current_Effect_name = effect; break;
				case " RIGHT TOP": current_Effect_name = effect + " TOP"; break;
				case " RIGHT": current_Effect_name = effect + " RIGHT TOP"; break;
				case " RIGHT BOTTOM": current_Effect_name = effect + " RIGHT"; break;
				case " BOTTOM":current_Effect_name = effect + " RIGHT BOTTOM"; break;
				case " LEFT BOTTOM": current_Effect_name = effect + " BOTTOM"; break;
			}
			setEffectTexture();
		}
	}

	/*
      setEffectTextureSize
      set the size of texture.
    */
	public void setEffectTextureSize(int width, int height){
		ewidth = width;
		eheight = height;
	}

	/*
      setEffectTexture
      transform texture resource to bitmap, and then storing as Mat format.
    */
	public void setEffectTexture(){
		String name = getCurrentEffectName();
		if(name == "NONE")
			return;

        try {
            String drawableName = "btn_" + name.substring(0, 4);
            Resources r = sContext.getResources();
            int resId = r.getIdentifier(drawableName, "drawable", sContext.getPackageName());

			//Transform texture resources to Bitmap.
			Bitmap bitmap = BitmapFactory.decodeResource(r, resId);
			//Create bitmap which has relative position.
			Bitmap texture;
			//In case there is no relative position.
			if(name.length() == 4) {
				// No position suffix: the whole texture is scaled to the frame size.
				texture = Bitmap.createScaledBitmap(bitmap, ewidth, eheight, false);
			}else{
				//Transform bitmap to double size
				bitmap = Bitmap.createScaledBitmap(bitmap, ewidth * 2, eheight * 2, false);
				// The texture is scaled to twice the frame, and a frame-sized window is cut from
				// it. With ewidth 640 and eheight 480, LEFT TOP starts at (0,0), a position with
				// no vertical word starts at y 240, and RIGHT BOTTOM starts at (640,480).
				int y = 0, x = 0;
				if(name.contains("TOP"))
					y = 0;
				else if(name.contains("BOTTOM"))
					y = eheight;
				else
					y = eheight / 2;
				if(name.contains("LEFT"))
					x = 0;
					else if(name.contains("RIGHT"))
						x = ewidth;
					else
						x = ewidth / 2;
				// x plus ewidth is at most 2 * ewidth, so the window always fits inside the
				// doubled bitmap.
				texture = Bitmap.createBitmap(bitmap, x,y, ewidth, eheight);
			}

            //Transform Size to matter height, width
            // Mat takes rows then columns, so the arguments here are width then height;
            // bitmapToMat reshapes the Mat to match the bitmap.
            Mat imgBuf = new Mat(ewidth, eheight, CvType.CV_8UC4);
            Utils.bitmapToMat(texture, imgBuf);

            //setting alpha filter's texture to native-lib.
            Native.setEffect(imgBuf.getNativeObjAddr());
            // Released after the native side has been handed the texture, so the native code must
            // keep its own copy.
            imgBuf.release();
            // Reached only if every step above succeeded; on an exception effect_onoff keeps its
            // old value.
            effect_onoff = true;
        } catch (Exception e) {
            e.printStackTrace();

        }
	}

	/*
	  process
	  Convert process
	*/
	public void process(Mat input, Mat output){
		// The filter runs first; the effect is then drawn onto the filtered output in place.
		Native.ConvertImage(input.getNativeObjAddr(), output.getNativeObjAddr(), current_Filter_mode, filter_onoff);
		if (current_Effect_mode > NONE){
			Native.applyEffect(output.getNativeObjAddr(), current_Effect_mode, effect_onoff);
		}
	}

	/*
	  toggle
	  switch filter_onoff and effect_onoff, and return a code for the new status.
	*/
	public int toggle(){
		// Return codes: 20 or 21 mean filter off or on while no effect is set; 10, 11 and 1 report
		// the new effect and filter pair; 0 means only the filter was turned off.
		int onoff = 0;
		if(current_Effect_mode == NONE){
			if(filter_onoff){
				filter_onoff = false;
				onoff = 20;
			}else{
				filter_onoff = true;
				onoff = 21;
			}
		}else if (!effect_onoff && filter_onoff){
			filter_onoff = false;
		}else if (!effect_onoff && !filter_onoff){
			effect_onoff = true;
			onoff = 10;
		}else if (effect_onoff && !filter_onoff){
			filter_onoff = true;
			onoff = 11;
		}else if (effect_onoff && filter_onoff){
			effect_onoff = false;
			onoff = 1;
		}
		else
			onoff = 100;
		return onoff;
	}
}
