/*
 * Runs fixed series of empty hooks from the fragment lifecycle for subclasses to override. Set-up
 * hooks run once the view exists, refresh hooks run on each resume, and one hook runs on hiding.
 * Two release series follow: one when the view goes and one when the fragment is destroyed, then a
 * last hook on detach. Each release series runs before the matching super call.
 */
package com.alnoro.wrenda.commonlibrary.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/** The base of the app's fragments: the page hooks its subclasses fill in, run by the lifecycle. */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists now: the fragment's own set-up runs, in this order.
        initViews();
        initData();
        onFragmentInit();
        onLayoutReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
        refreshFragmentUi();
        refreshPage();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding calls a hook; being shown again calls none.
        if (hidden) {
            onPageHidden();
        }
    }

    @Override
    public void onDestroyView() {
        // The view hooks run before super.onDestroyView, while getView still returns the view.
        releaseViews();
        releaseListeners();
        cleanUp();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // These come after the onDestroyView hooks, since the framework destroys the view before
        // the fragment.
        releaseHandlers();
        releaseRefs();
        releaseResources();
        release2();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The last hook; getActivity still answers here, before super.onDetach.
        releaseActivity();
        super.onDetach();
    }

    // Called from onViewCreated, in this order.

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void onFragmentInit() {
    }

    protected void onLayoutReady() {
    }

    // Called from onResume, in this order.

    protected void refreshData() {
    }

    protected void refreshFragmentUi() {
    }

    protected void refreshPage() {
    }

    /** Called when the fragment is hidden. */
    protected void onPageHidden() {
    }

    // Called from onDestroyView, in this order.

    protected void releaseViews() {
    }

    protected void releaseListeners() {
    }

    protected void cleanUp() {
    }

    // Called from onDestroy, in this order.

    protected void releaseHandlers() {
    }

    protected void releaseRefs() {
    }

    protected void releaseResources() {
    }

    protected void release2() {
    }

    /** Called from onDetach, when the fragment lets go of its activity. */
    protected void releaseActivity() {
    }
}
