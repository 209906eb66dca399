package com.elbenia.dj.view;

/**
 * 下拉刷新
 *
 */
public interface Pullable {

    /**
     * 是否可以下拉 否则不能下拉
     */
    public boolean canPullDown();

    /**
     * 是否可以上拉 否则不能上拉
     */
    public boolean canPullUp();

}
