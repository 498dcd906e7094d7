/*
 * When bound to a ViewPager whose adapter implements TabLayoutAdapterIF, each tab gets a custom
 * view from the adapter, stored as the tab's tag. On every page selection, a listener passes each
 * tagged view back to the adapter to restyle for the new selection. Other adapters get plain text
 * titles from getPageTitle.
 */
package com.dalbevex.tenyear.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class CustomTabLayout extends TabLayout {

	public CustomTabLayout(Context context) {
		super(context);
	}

	public CustomTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Set during setupWithViewPager and read by the page listener, which only updates views when
	 * it is non-null.
	 */
	private TabLayoutAdapterIF adapterIF;
	@Override
	public void setupWithViewPager(ViewPager viewPager) {
		PagerAdapter adapter = viewPager.getAdapter();
		// With no adapter or zero pages, binding is skipped entirely and the existing tabs are
		// left as they are.
		if(adapter == null)
			return;
		if(adapter.getCount() <= 0)
			return;
		super.setupWithViewPager(viewPager);
		for(int i=0; i<getTabCount(); i++){
			TabLayout.Tab tab = getTabAt(i);
			if(adapter instanceof TabLayoutAdapterIF){
				adapterIF = (TabLayoutAdapterIF)adapter;
				View customView = adapterIF.getTabView(i, viewPager.getCurrentItem());
				tab.setCustomView(customView);
				tab.setTag(customView);
			}
			else{
				tab.setText(adapter.getPageTitle(i));
			}
		}

		// The listener is removed before it is added, so calling setup again does not register it
		// twice.
		viewPager.removeOnPageChangeListener(onPageChangeListener);
		viewPager.addOnPageChangeListener(onPageChangeListener);
	}

	private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			for(int i = 0; i < getTabCount(); i++){

				TabLayout.Tab tab = getTabAt(i);
				if(adapterIF != null && tab.getTag() != null &&  tab.getTag() instanceof View) {
					View customView = (View) tab.getTag();
					adapterIF.updateTabView(customView, i, position);
				}
			}
		}
	};

	/**
	 * getTabView builds a tab view from its position and the selected position, and updateTabView
	 * restyles an existing one when the selection changes.
	 */
	public interface TabLayoutAdapterIF{
		View getTabView(int position, int selectedPosition);
		void updateTabView(View view, int position, int selectedPosition);
	}
}
