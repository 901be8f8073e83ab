package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.view.View;

import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.view.WDPageView;

/**
 * This interface is to monitor sub views' actions, and handle them.
 */
public interface PageActionListener {
	
	/**
	 * Monitor sub view change to current displayed index.
	 * @param destIndex
	 */
	void onPageIndexChanged(int destIndex);
	
	/**
	 * Monitor page selecting change.
	 * @param pageView
	 */
	void onPageSelected(WDPageView pageView);
	
	/**
	 * Monitor page view clicking.
	 * @param pageView
	 * @param sender
	 */
	void onPageViewClicked(WDPageView pageView, View sender);
	
	/**
	 * Monitor page view touch event.
	 * @param pageView
	 * @param sender
	 * @param inner
	 * @param textFocused
	 */
	void onPageViewTouched(WDPageView pageView, View sender, boolean inner, boolean textFocused);
	
	/**
	 * Monitor menu item click on a text slot.
	 * @param pageView
	 * @param sender
	 * @param slot
	 */
	boolean onMenuItemClicked(WDPageView pageView, View sender, TextSlot slot);
	
	/**
	 * Monitor menu item long click on a graphic slot.
	 * @param pageView
	 * @param sender
	 * @param slot
	 */
	boolean onMenuItemLongClicked(WDPageView pageView, View sender, GraphicSlot slot);
	
	/**
	 * Monitor page deletion.
	 * @param pageView
	 */
	void onPageDeleted(WDPageView pageView);
	
	/**
	 * Monitor page dragging.
	 * @param pageView
	 * @param sender
	 */
	void onPageDragged(WDPageView pageView, View sender);
	
	/**
	 * Monitor page adding.
	 * @param pageView
	 */
	void onPageAdded(WDPageView pageView);
	
	/**
	 * Monitor page double tap
	 * @param pageView
	 * @param sender
	 */
	void onPageDoubleTapped(WDPageView pageView, View sender);
	
	/**
	 * Set context menu enabled status
	 * @param enabled
	 */
	void setMenuEnabled(boolean enabled);
}
