/*
 * Fragment base adding findView, a caller-typed lookup of a child view by id.
 */
package com.sn.library.app;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

	
	public <T extends View> T findView(View parentView, int resId) {
		return parentView.findViewById(resId);
	}

}
