package com.gallazo.band.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.gallazo.band.R;
import com.gallazo.band.fragment.SleepFragment;
import com.gallazo.band.fragment.SportFragment;
import com.gallazo.band.view.InfinitePagerAdapter;
import com.gallazo.band.view.InfiniteViewPager;
import com.gallazo.band.view.MinFragmentPagerAdapter;

/**
 * The sport tab: the step day and the sleep day as pages that can be swiped round either way.
 * The base class passes the band's frames on to both.
 */
public class SportActivity extends BleBaseAppCompatActivity {

    private InfiniteViewPager mPager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport);

        FragmentPagerAdapter pages = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // A new fragment each call: the padded pages need their own instances.
                if (position == 0) {
                    return SportFragment.newInstance("", "");
                }
                return SleepFragment.newInstance("", "");
            }
        };
        // Two pages are padded to four, so the pages beside the shown one are never the shown
        // one's own fragment.
        MinFragmentPagerAdapter minAdapter = new MinFragmentPagerAdapter(getSupportFragmentManager());
        minAdapter.setAdapter(pages);

        mPager = (InfiniteViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new InfinitePagerAdapter(minAdapter));
    }
}
