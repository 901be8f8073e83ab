/*
 * Fills an Android context menu with one item per requested menu action, in the order the list
 * gives them. One lazily created shared instance does the work. Each label comes from the app's
 * string resources, and each item id is the action's enum ordinal, so a selection handler can map
 * the chosen item back to its action.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.mode.WrendaUtils.MenuAction;
import com.zalrolix.wrendafr.R;

import java.util.List;

public class PageContextMenuBuilder {
	private static PageContextMenuBuilder sInstance = null;
	
	public static PageContextMenuBuilder instance() {
		if (sInstance == null) {
			sInstance = new PageContextMenuBuilder();
		}
		return sInstance;
	}
	
	private PageContextMenuBuilder() {
		
	}
	
	/**
	 * The view and menu info are not read. A null list adds nothing. When pageExist is false the
	 * remove-page entry is dropped, so [MENU_PAGE_ADD, MENU_PAGE_REMOVE] yields only the add-page
	 * item.
	 */
	public void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
			List<MenuAction> menuActions, boolean pageExist)
	{
		if (menuActions == null) {
			return;
		}
		
		String s = null;
		for (MenuAction actionId : menuActions) {
			if (MenuAction.MENU_PAGE_ADD == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_ADDPAGE);
			} else if (MenuAction.MENU_PAGE_REMOVE == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_REMOVEPAGE);
				if (!pageExist) {
					continue;
				}
			} else if (MenuAction.MENU_PAGE_ENLARGE == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_ENLARGE);
			} else if (MenuAction.MENU_PAGE_SHRINK == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_SHRINK);
			} else if (MenuAction.MENU_PAGE_LAYOUT_CHANGE == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_CHANGELAYOUT);
			} else if (MenuAction.MENU_PAGE_CAPTION_ADD == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_ADDCAPTION);
			} else if (MenuAction.MENU_PHOTO_ADD == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_ADDPHOTO);
			} else if (MenuAction.MENU_PHOTO_EDIT == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_EDITPHOTO);
			} else if (MenuAction.MENU_REAR_LOGO_SHOW == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_SHOWLOGO);
			} else if (MenuAction.MENU_REAR_LOGO_HIDE == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_HIDELOGO);
			} else if (MenuAction.MENU_PAGE_CAPTION_EDIT == actionId) {
				s = AppStrings.getString(R.string.TXT_MENU_EDITCAPTION);
			}
			// Every item goes in group 1 with no explicit order, so items appear in the order they
			// were added.
			menu.add(1, actionId.ordinal(), Menu.NONE, s);
		}
	}
}
