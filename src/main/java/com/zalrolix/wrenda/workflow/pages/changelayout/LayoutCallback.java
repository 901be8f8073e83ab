/*
 * Callback contract for reporting rotation changes, scale changes and page selection toggles to a
 * listener.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

public interface LayoutCallback {
	void onRotationChanged(float rotation);
	void onScaleChanged(float scale);
	void onPageSelected(int page,boolean select);
}
