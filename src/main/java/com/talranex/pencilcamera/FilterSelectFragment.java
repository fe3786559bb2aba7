/*
 * Shows two scrolling button strips, one for filters and one for effects, and keeps one
 * highlighted button in each. Each button's view id maps to a mode code (0–10 for filters, 100–123
 * for effects), and a reverse map turns a code back into an id. A click moves the matching
 * highlight and passes the code to the hosting activity. refreshBtn instead reads the current
 * filter and effect from the FilterManager singleton and re-highlights both strips to match. The
 * strips' scroll offsets are saved in onPause and put back in onResume.
 */
package com.talranex.pencilcamera;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * フィルタ一覧
 * Shows the filter and effect buttons and marks the selected one of each.
 */
public class FilterSelectFragment extends Fragment implements View.OnClickListener{
	private static final String TAG = "FilterSelectFragment";

	/**
	 * Set by casting the host activity in onCreate, so that activity must implement
	 * FilterSelectListener or onCreate throws ClassCastException.
	 */
	private FilterSelectListener mFilterListener;
	private FilterManager mFilterManager;
	private HorizontalScrollView mScrollBar;
	private HorizontalScrollView mEffectScrollBar;
	/**
	 * Maps view id to mode code; its key set also decides which buttons get this fragment as click
	 * listener.
	 */
	private Map<Integer, Integer> mFilterMap;
	/**
	 * Mirror of mFilterMap; effect index n is looked up under n + 100.
	 */
	private Map<Integer, Integer> mReverseMap;
	/**
	 * Highlighted filter button, or null until the first click or refresh.
	 */
	private View mCurrentFilterBtn;
	private View mCurrentEffectBtn;

	/**
	 * Scroll offsets of the two strips, kept across pause and resume; both start at zero.
	 */
	private int mLastScrollPosition = 0;
	private int mLastEffectScrollPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mFilterListener = (FilterSelectListener)getActivity();
		// getInstance also replaces the singleton's stored context with this application context.
		mFilterManager = FilterManager.getInstance(getActivity().getApplicationContext());
		mFilterMap = new HashMap<>();
		mReverseMap = new HashMap<>();
		// Filled here so the maps are ready before onCreateView walks mFilterMap's key set.
		initFilterMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filter_select, container, false);
		// Every mapped id must exist in the layout, or findViewById returns null and
		// setOnClickListener throws NullPointerException.
		for(Integer id: mFilterMap.keySet()){
			View button = view.findViewById(id);
			button.setOnClickListener(this);
		}
		mScrollBar = view.findViewById(R.id.filterScroll);
		mEffectScrollBar = view.findViewById(R.id.effectScroll);
		return view;
	}

	/**
	 * Both maps must list the same buttons; a code missing from mReverseMap makes refreshBtn unbox
	 * null and throw.
	 */
	private void initFilterMap(){
		mFilterMap.put(R.id.no_0_button, 0);
		mFilterMap.put(R.id.no_1_button, 1);
		mFilterMap.put(R.id.no_2_button, 2);
		mFilterMap.put(R.id.no_3_button, 3);
		mFilterMap.put(R.id.no_4_button, 4);
		mFilterMap.put(R.id.no_5_button, 5);
		mFilterMap.put(R.id.no_6_button, 6);
		mFilterMap.put(R.id.no_7_button, 7);
		mFilterMap.put(R.id.no_8_button, 8);
		mFilterMap.put(R.id.no_9_button, 9);
		mFilterMap.put(R.id.no_10_button, 10);
		mFilterMap.put(R.id.effect_0_button, 100);
		mFilterMap.put(R.id.effect_1_button, 101);
		mFilterMap.put(R.id.effect_2_button, 102);
		mFilterMap.put(R.id.effect_3_button, 103);
		mFilterMap.put(R.id.effect_4_button, 104);
		mFilterMap.put(R.id.effect_5_button, 105);
		mFilterMap.put(R.id.effect_6_button, 106);
		mFilterMap.put(R.id.effect_7_button, 107);
		mFilterMap.put(R.id.effect_8_button, 108);
		mFilterMap.put(R.id.effect_9_button, 109);
		mFilterMap.put(R.id.effect_10_button, 110);
		mFilterMap.put(R.id.effect_11_button, 111);
		mFilterMap.put(R.id.effect_12_button, 112);
		mFilterMap.put(R.id.effect_13_button, 113);
		mFilterMap.put(R.id.effect_14_button, 114);
		mFilterMap.put(R.id.effect_15_button, 115);
		mFilterMap.put(R.id.effect_16_button, 116);
		mFilterMap.put(R.id.effect_17_button, 117);
		mFilterMap.put(R.id.effect_18_button, 118);
		mFilterMap.put(R.id.effect_19_button, 119);
		mFilterMap.put(R.id.effect_20_button, 120);
		mFilterMap.put(R.id.effect_21_button, 121);
		mFilterMap.put(R.id.effect_22_button, 122);
		mFilterMap.put(R.id.effect_23_button, 123);

		mReverseMap.put(0, R.id.no_0_button);
		mReverseMap.put(1, R.id.no_1_button);
		mReverseMap.put(2, R.id.no_2_button);
		mReverseMap.put(3, R.id.no_3_button);
		mReverseMap.put(4, R.id.no_4_button);
		mReverseMap.put(5, R.id.no_5_button);
		mReverseMap.put(6, R.id.no_6_button);
		mReverseMap.put(7, R.id.no_7_button);
		mReverseMap.put(8, R.id.no_8_button);
		mReverseMap.put(9, R.id.no_9_button);
		mReverseMap.put(10, R.id.no_10_button);
		mReverseMap.put(100, R.id.effect_0_button);
		mReverseMap.put(101, R.id.effect_1_button);
		mReverseMap.put(102, R.id.effect_2_button);
		mReverseMap.put(103, R.id.effect_3_button);
		mReverseMap.put(104, R.id.effect_4_button);
		mReverseMap.put(105, R.id.effect_5_button);
		mReverseMap.put(106, R.id.effect_6_button);
		mReverseMap.put(107, R.id.effect_7_button);
		mReverseMap.put(108, R.id.effect_8_button);
		mReverseMap.put(109, R.id.effect_9_button);
		mReverseMap.put(110, R.id.effect_10_button);
		mReverseMap.put(111, R.id.effect_11_button);
		mReverseMap.put(112, R.id.effect_12_button);
		mReverseMap.put(113, R.id.effect_13_button);
		mReverseMap.put(114, R.id.effect_14_button);
		mReverseMap.put(115, R.id.effect_15_button);
		mReverseMap.put(116, R.id.effect_16_button);
		mReverseMap.put(117, R.id.effect_17_button);
		mReverseMap.put(118, R.id.effect_18_button);
		mReverseMap.put(119, R.id.effect_19_button);
		mReverseMap.put(120, R.id.effect_20_button);
		mReverseMap.put(121, R.id.effect_21_button);
		mReverseMap.put(122, R.id.effect_22_button);
		mReverseMap.put(123, R.id.effect_23_button);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Read before the views can go away, so onResume can restore them.
		mLastScrollPosition = mScrollBar.getScrollX();
		mLastEffectScrollPosition = mEffectScrollBar.getScrollX();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Re-highlights from FilterManager, since the filter or effect may have changed while
		// paused.
		refreshBtn();

		// Posted, so the saved offset is applied on a later pass of the UI message queue instead
		// of inside onResume.
		mScrollBar.post(new Runnable() {
			@Override
			public void run() {
				mScrollBar.setScrollX(mLastScrollPosition);
			}
		});

		mEffectScrollBar.post(new Runnable() {
			@Override
			public void run() {
				mEffectScrollBar.setScrollX(mLastEffectScrollPosition);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Unboxing the map value; only mapped buttons have this listener, so the lookup is never
		// null here.
		int mode = mFilterMap.get(id);

		//フィルタとエフェクトでカーソルを分けるよ！という処理
		if(mode >= 100){
			// Codes of 100 and above are effects, e.g. effect_3_button gives 103; each group keeps
			// its own highlight, so picking an effect leaves the filter highlight alone.
			if(mCurrentEffectBtn != null)
				mCurrentEffectBtn.setBackgroundResource(R.color.transparent);
			// Old highlight is cleared to transparent before the clicked view takes it; after this
			// branch the code goes to the listener.
			mCurrentEffectBtn = v;
			mCurrentEffectBtn.setBackgroundResource(R.color.foreground2);

		}else{
			if(mCurrentFilterBtn != null)
				mCurrentFilterBtn.setBackgroundResource(R.color.transparent);
			mCurrentFilterBtn = v;
			mCurrentFilterBtn.setBackgroundResource(R.color.foreground2);
		}

		//フィルタを変更するよ！
		mFilterListener.onFilterSelect(mode);
	}

	/**
	 * The mode argument is not used; the highlight is rebuilt from FilterManager, and only while
	 * visible, because refreshBtn needs getView().
	 */
	public void setCurrentFilterBtn(int mode){
		if(isVisible())
			refreshBtn();
	}

	public void refreshBtn(){
		int filterMode = mFilterManager.getCurrentFilter();
		// A filter mode outside 0–10 has no entry, so unboxing null would throw
		// NullPointerException.
		int filterBtn = mReverseMap.get(filterMode);
		// After clearing the old highlight, modes 7–10 scroll the strip fully right, 0–2 fully
		// left, and 3–6 keep the current offset.
		if(mCurrentFilterBtn != null)
			mCurrentFilterBtn.setBackgroundResource(R.color.transparent);

		//選択中のフィルタが端に近いときはその端までスクロールする
		if(filterMode > 6) mScrollBar.fullScroll(View.FOCUS_RIGHT);
		else if(filterMode < 3) mScrollBar.fullScroll(View.FOCUS_LEFT);
		mCurrentFilterBtn = getView().findViewById(filterBtn);
		mCurrentFilterBtn.setBackgroundResource(R.color.foreground2);

		//フィルタと同じ処理をエフェクトにもやってみよう。
		int effectMode = mFilterManager.getCurrentEffect();
		// Shifted by 100 to reach the effect half of the map, e.g. effect 0 maps to 100 and
		// effect_0_button.
		int effectBtn = mReverseMap.get(effectMode + 100);
		if(mCurrentEffectBtn != null)
			mCurrentEffectBtn.setBackgroundResource(R.color.transparent);
		// The effect strip is not scrolled here, unlike the filter strip.
		mCurrentEffectBtn = getView().findViewById(effectBtn);
		mCurrentEffectBtn.setBackgroundResource(R.color.foreground2);
	}
}
