package com.dalbevex.tenyear.controller.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.controller.fragment.HomeFragment;
import com.dalbevex.tenyear.controller.fragment.SettingFragment;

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
        // On recreation, each fragment is looked up under the key of its class name. One that is
        // not found stays null and is created fresh below.
        if(savedInstanceState != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            homeFragment = (HomeFragment)fragmentManager.getFragment(savedInstanceState,HomeFragment.class.getName());
            diaryPagerFragment = (DiaryPagerFragment)fragmentManager.getFragment(savedInstanceState,DiaryPagerFragment.class.getName());
            settingFragment = (SettingFragment)fragmentManager.getFragment(savedInstanceState,SettingFragment.class.getName());
        }
        // The three fields are never null after these checks, whether or not state was restored.
        if(homeFragment == null){
            homeFragment = new HomeFragment();
        }
        if(diaryPagerFragment == null){
            diaryPagerFragment = new DiaryPagerFragment();
        }
        if(settingFragment == null){
            settingFragment = new SettingFragment();
        }
        tabTxts = new String[]{getString(R.string.tab_home),getString(R.string.tab_diary),getString(R.string.tab_settings)};
        pager = (ViewPager)findViewById(R.id.pager);
    }
}
