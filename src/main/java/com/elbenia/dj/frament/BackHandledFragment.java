package com.elbenia.dj.frament;

/**
 * A page that gets the first chance at the Back key: on start it tells its activity, which then
 * asks onBackPressed before its own handling.
 */
public abstract class BackHandledFragment extends BaseFragment {

	/**
	 * @return true when the Back key was used up here
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		((BackHandledInterface) getActivity()).setSelectedFragment(this);
	}
}
