package com.miverio.apps.share.component;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.miverio.apps.share.base.BaseView;

import java.util.Vector;

public class CenteringTabLayout extends TabLayout {

	public CenteringTabLayout(Context context) {
		super(context);
	}

	public CenteringTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenteringTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setTabs(LayoutInflater inflater, Vector<Integer> titleStringResIds, Vector<BaseView> tabCategoryViewList) {
	}

	/**
	 * Onlayoutを通過した後にサイズ調整を行う
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Tab widths are only settled once the superclass has laid them out, so they are summed
		// after this call.
		super.onLayout(changed, l, t, r, b);
		int sizeWidth = getWidth();
		// Child 0 is expected to hold the tabs, each a ViewGroup; the casts throw otherwise.
		ViewGroup parentView = (ViewGroup)getChildAt(0);
		int sizeTabs = 0;
		for (int i = 0; i < parentView.getChildCount(); i++) {
			ViewGroup v = (ViewGroup)parentView.getChildAt(i);
			sizeTabs += v.getWidth();
		}

		// Width not used by the tabs, split evenly on both sides. For example, 1080 px minus tabs
		// summing to 900 px leaves 180, so the tabs start 90 px in; nothing is applied when the
		// tabs fill or exceed the width.
		int remainWidth = sizeWidth - sizeTabs;
		if(remainWidth > 0) {
			ViewCompat.setPaddingRelative(getChildAt(0), remainWidth / 2, 0, 0, 0);
		}
	}


}
