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

	/**
	 * Drops what the callback holds for the edit; the callbacks here hold nothing.
	 */
	default void clear() {
	}
}
