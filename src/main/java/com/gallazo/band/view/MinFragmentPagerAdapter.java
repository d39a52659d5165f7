/*
 * Pads a small wrapped FragmentPagerAdapter to at least four pages. A single page is shown four
 * times, two or three pages are repeated twice, and larger counts pass through unchanged.
 * setAdapter must be called before the pager queries this adapter, or getCount and getItem fail on
 * the null field.
 */
package com.gallazo.band.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

public class MinFragmentPagerAdapter extends FragmentPagerAdapter {
    private FragmentPagerAdapter adapter;

    public MinFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        int realCount = adapter.getCount();

        if (realCount == 1) {
            return 4;
        } else if (realCount == 2 || realCount == 3) {
            return realCount * 2;
        } else {
            return realCount;
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return adapter.isViewFromObject(arg0, arg1);
    }

    @Override
    public Fragment getItem(int position) {
        int realCount = adapter.getCount();

        if (realCount == 1) {
            return adapter.getItem(0);
        } else if (realCount == 2 || realCount == 3) {
            // Maps each copy back to its source page; with three pages, position 4 returns
            // getItem(1).
            return adapter.getItem(position % realCount);
        } else {
            return adapter.getItem(position);
        }
    }
}
