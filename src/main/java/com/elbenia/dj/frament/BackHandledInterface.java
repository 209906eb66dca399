/*
 * Lets an activity be told which BackHandledFragment is currently selected.
 */
package com.elbenia.dj.frament;

public interface BackHandledInterface{

    /**
     * 把当前Fragment传递到Activity
     *
     * @param selectedFragment
     */
    public abstract void setSelectedFragment(BackHandledFragment selectedFragment);

}
