package com.zalrolix.wrenda.workflow.pages.designphotobook;

/**
 * Callback for page editing.
 */
public interface PageEditCallback {
	/**
	 * Notify the editing work is started.
	 */
	void onEditStarted();
	
	/**
	 * Notify the editing work is finished.
	 */
	void onEditFinished();
}
