/*
 * Wraps ViewPager positions so an InfinitePagerAdapter can be paged both ways. Outgoing indexes
 * are shifted by an offset of getRealCount() times 100, and incoming ones are reduced modulo
 * getRealCount(). setAdapter jumps to index 0, which lands on that offset.
 */
package com.gallazo.band.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);

        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Needs a non-null adapter whose getCount() is nonzero. Example: getRealCount() of 5 gives
        // an offset of 500, so item 2 becomes 502 when getCount() is above 2.
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()), smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();

        if (getAdapter() instanceof InfinitePagerAdapter) {
            // Undoes the shift: a raw position of 502 with a real count of 5 returns 2.
            return position % ((InfinitePagerAdapter)getAdapter()).getRealCount();
        } else {
            return super.getCurrentItem();
        }
    }

    //得到可以循环的数目
    private int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter)getAdapter()).getRealCount() * 100;
        } else {
            return 0;
        }
    }
}
