/*
 * Receives a chosen mode: 0–10 for filters, 100 plus index for effects.
 */
package com.talranex.pencilcamera;

/**
 * フィルタ選択のリスナ
 */
public interface FilterSelectListener {

	public void onFilterSelect(int mode);

}
