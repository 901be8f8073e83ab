/*
 * Supplies a fragment whose view is just the inflated fragment_launch layout, with no setup in
 * onFragmentInit.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrendafr.R;

public class LaunchFragment extends FBYBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the view to the
		// container itself.
		View view1 = inflater.inflate(R.layout.fragment_launch, container, false);
		return view1;
	}

	@Override
	protected void onFragmentInit() {
	}

}
