/*
 * Shows a three-page screen (home, diary, settings) in a ViewPager with a custom tab strip.
 * onCreate first tries to take the three fragments back from the saved state by class name and
 * creates any it does not find. It then hands them in a fixed array to an anonymous
 * FragmentPagerAdapter, whose page titles come from string resources in the same order.
 */
package com.dalbevex.tenyear.controller.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.controller.fragment.HomeFragment;
import com.dalbevex.tenyear.controller.fragment.SettingFragment;
import com.dalbevex.tenyear.widgets.CustomTabLayout;

public class MainActivity extends AppCompatActivity {
    private String[] tabTxts;
    private HomeFragment homeFragment;
    private ViewPager pager;
    private DiaryPagerFragment diaryPagerFragment;
    private SettingFragment settingFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On a fresh start there is no bundle, so the lookups are skipped and all three fragments
        // are built new below.
        if(savedInstanceState != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            homeFragment = (HomeFragment)fragmentManager.getFragment(savedInstanceState,HomeFragment.class.getName());
            diaryPagerFragment = (DiaryPagerFragment)fragmentManager.getFragment(savedInstanceState,DiaryPagerFragment.class.getName());
            settingFragment = (SettingFragment)fragmentManager.getFragment(savedInstanceState,SettingFragment.class.getName());
        }
        if(homeFragment == null){
            homeFragment = new HomeFragment();
        }
        if(diaryPagerFragment == null){
            diaryPagerFragment = new DiaryPagerFragment();
        }
        if(settingFragment == null){
            settingFragment = new SettingFragment();
        }
        // The titles follow the order of the tabs array, so getPageTitle(1) returns the diary
        // title for the diary page.
        tabTxts = new String[]{getString(R.string.tab_home),getString(R.string.tab_diary),getString(R.string.tab_settings)};
        pager = findViewById(R.id.pager);
        // The array order fixes the page positions (0 home, 1 diary, 2 settings), and getCount is
        // its length, so a fourth entry here would add a page but would also need a fourth title.
        final Fragment[] tabs = {homeFragment, diaryPagerFragment, settingFragment};
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager only asks for positions below getCount, so the index stays inside the
                // array.
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTxts[position];
            }
        });
        ((CustomTabLayout)findViewById(R.id.tab)).setupWithViewPager(pager);
    }
}
