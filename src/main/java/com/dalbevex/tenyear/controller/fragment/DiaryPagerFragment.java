/*
 * Shows diary pages in a ViewPager backed by DiaryPageAdapter and opens on the page from
 * DateUtil.todayNum(). Callers can refresh the pages (updateInfo) or jump to a month and day
 * (showDiaryForYmd); both do nothing before onCreateView has set the pager. The fragment listens
 * to its own pager, and when scrolling settles on an edge page it jumps without animation to the
 * opposite inner page, so paging seems to wrap around.
 */
package com.dalbevex.tenyear.controller.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.adapter.DiaryPageAdapter;
import com.dalbevex.tenyear.util.DateUtil;

public class DiaryPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private ViewPager diaryPager;
    private DiaryPageAdapter diaryPageAdapter;
    public ViewPager getDiaryPager() {
        return diaryPager;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.fragment_diary_pager, container, false);

        diaryPager = v.findViewById(R.id.diary);
        diaryPager.setAdapter(new DiaryPageAdapter(getChildFragmentManager()));
        diaryPager.setCurrentItem(DateUtil.todayNum());
        diaryPager.setOnPageChangeListener(this);
        return v;
    }
    public void updateInfo(){
        // The guard makes a refresh before the view exists a no-op instead of a crash.
        if(diaryPager!=null && diaryPager.getAdapter()!=null) {
            diaryPager.getAdapter().notifyDataSetChanged();
        }
    }
    public void showDiaryForYmd(int month,int day){
        if(diaryPager!=null){
            diaryPager.setCurrentItem(DateUtil.dayNumWithMonthDay(month,day));
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Jumping only once the scroll has stopped avoids cutting into a drag.
        if (state == ViewPager.SCROLL_STATE_IDLE) {// 如果移动停止
            int current = diaryPager.getCurrentItem();
            // For example, settling on 367 swaps to page 1 and settling on 0 swaps to page 366;
            // passing false skips the scroll animation so the jump is not seen.
            if(current==367){
                diaryPager.setCurrentItem(1, false);
            }
            if(current==0){
                diaryPager.setCurrentItem(366, false);
            }
        }
    }
}
