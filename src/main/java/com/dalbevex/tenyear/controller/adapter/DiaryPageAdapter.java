/*
 * Supplies the diary pager's pages: getItem builds a new DiaryFragment whose only argument is the
 * page's day number.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalbevex.tenyear.controller.fragment.DiaryFragment;

/**
 * Pages of the diary tab: one DiaryFragment per day number, 368 in all. Pages 1 to 366 are the
 * days of a leap year; pages 0 and 367 are the wrap-around copies of December 31 and January 1
 * that DiaryPagerFragment jumps away from.
 */
public class DiaryPageAdapter extends FragmentStatePagerAdapter {

    public DiaryPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        DiaryFragment fragment = new DiaryFragment();
        Bundle args = new Bundle();
        // The page position is passed unchanged as the day number, so page 1 shows day 1 and page
        // 0 shows the wrap-around copy.
        args.putInt(DiaryFragment.kArgDayNum, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 368;
    }

    /**
     * No page is kept across notifyDataSetChanged, so every shown day is built again from the
     * database.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
