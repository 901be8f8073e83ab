/*
 * Declares the callbacks a page-arrangement component raises: page selection, page moves, order
 * changes, updated ranges, and layout and data changes, plus a page-count query.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

public interface ArrangePageCallback {
	void onPageChanged(int newPageIndex);

	void onPageMoved(int fromIndex, int toIndex);

	void onOrderChanged(boolean orderChanged);

	void onRangeUpdated(int updateStart, int updateEnd);

	void onLayoutChanged();

	void onDataChanged();

	int getPageCount();
}
