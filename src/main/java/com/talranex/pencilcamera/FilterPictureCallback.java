/*
 * Single-method callback interface that hands a picture's Uri to its implementer.
 */
package com.talranex.pencilcamera;

import android.net.Uri;

public interface FilterPictureCallback {
	public void onPictureCaptured(Uri uri);
}
