/*
 * Contract for an adapter that supplies a page count and an icon resource for each index.
 */
package com.elbenia.dj.pagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);
    int getCount();
}
