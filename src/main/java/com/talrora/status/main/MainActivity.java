/*
 * Opens on a ViewPager holding two tab pages: position 0 is the status list and position 1 the
 * downloads list, each titled from a string resource.
 */
package com.talrora.status.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.talrora.status.R;
import com.talrora.status.fragment.DownloadFragment;
import com.talrora.status.fragment.StatusFragment;

/**
 * The launcher activity: a pager with the Status and Downloads tabs.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when it finds no fragment under the page's tag,
        // so making a fresh fragment on each call does not duplicate pages.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new StatusFragment() : new DownloadFragment();
            }

            @Override
            public int getCount() {
                // Two pages, so getItem and getPageTitle only ever see 0 and 1.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_status : R.string.tab_downloads);
            }
        });
    }
}
