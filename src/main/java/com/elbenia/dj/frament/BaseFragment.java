/*
 * Fragment base with a settable title and an isLoadData flag that subclasses set once data has
 * loaded.
 */
package com.elbenia.dj.frament;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    protected boolean isLoadData;

    private String mTitleString;

    public void setTitle(String title) {
        mTitleString = title;
    }

    public String getTitle() {
        return mTitleString;
    }
}
