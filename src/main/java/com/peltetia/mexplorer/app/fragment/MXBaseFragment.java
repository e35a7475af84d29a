package com.peltetia.mexplorer.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.peltetia.mexplorer.util.MXUtils;

/**
 * Base of the fragments hosted by MXCreateSessionActivity. Subclasses inflate their layout into
 * _rootView; it is never reset here, so a fragment may reuse it when shown again.
 */
public class MXBaseFragment extends Fragment {
	protected View _rootView;

	/**
	 * Hides the keyboard for the view holding focus. The activity may call this on a fragment
	 * that is already detached, which then has nothing to hide.
	 */
	public void hideKeyboard() {
		Activity activity = getActivity();
		if(activity != null) {
			MXUtils.hideKeyboard(activity, activity.getCurrentFocus());
		}
	}
}
