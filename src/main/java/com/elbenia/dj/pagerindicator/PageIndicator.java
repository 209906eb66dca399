/*
 * Contract for an indicator that attaches to a ViewPager, optionally at a starting page, follows
 * its page changes as a listener, and can refresh or jump to a page on request.
 */
package com.elbenia.dj.pagerindicator;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageIndicator extends OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void notifyDataSetChanged();
    void setCurrentItem(int item);
    void setOnPageChangeListener(OnPageChangeListener listener);
}
