/*
 * Keeps a stack of menu views so that the top one is the menu being shown. A push hides the
 * current top and shows the new menu, unless both have the same type; in that case the top is
 * shown again and nothing is added. A pop dismisses the top and removes it, and a clear dismisses
 * every entry.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;

import java.util.ArrayList;

/**
 * This class is used to store WDMenu object in its stack
 */
public class PageMenuStack {
	/**
	 * Ordered from bottom to top, so the last element is the active menu.
	 */
	private ArrayList<MenuInfo> menuStack;

	private static final String TAG = "f";

	/**
	 * The integer type alone decides whether a push adds a new entry or reuses the top.
	 */
	public static class MenuInfo {
		private int menuType;
		private WDMenuViewBase menuView;

		public WDMenuViewBase getMenuView() {
			return menuView;
		}

		public void setMenuView(WDMenuViewBase menuView) {
			this.menuView = menuView;
		}

		public int getMenuType() {
			return menuType;
		}

		public void setMenuType(int menuType) {
			this.menuType = menuType;
		}
	}

	public PageMenuStack() {
		menuStack = new ArrayList<MenuInfo>();
	}

	public void pushMenuView(Activity activity, final MenuInfo info) {
		pushMenuView(activity, info, null);
	}

	/**
	 * A null activity or info logs an error and changes nothing. If the top has type 2, pushing
	 * type 2 re-shows that view and keeps the size, while pushing type 3 hides the top, shows the
	 * new view and grows the stack by one.
	 */
	public void pushMenuView(Activity activity, final MenuInfo info, final MenuBarCallbacks.MenuBarCallback callback) {
		if (activity == null) {
			Logger.e(TAG, "pushMenuView---->activity == null");
			return;
		}
		if (info == null) {
			Logger.e(TAG, "pushMenuView--->info==null!");
			return;
		}

		if (menuStack == null) {
			Logger.e(TAG, "pushMenuView--->m_list==null!");
			return;
		}

		MenuInfo lastInfo = null;
		int listLen = menuStack.size();
		if (listLen >= 1) {
			try {
				lastInfo = menuStack.get(listLen - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (lastInfo != null) {
			if (lastInfo.getMenuType() == info.getMenuType()) {
				Logger.e(TAG, "pushMenuView--->both type are equal!");
				lastInfo.getMenuView().show(activity, true, callback);
				return;
			} else {
				// hide the menu currently on top
				lastInfo.getMenuView().hide(true, callback);
			}
		}
		info.getMenuView().show(activity, true, callback);
		menuStack.add(info);
	}

	/**
	 * On an empty stack this only logs an error. Otherwise the top view is dismissed before its
	 * entry is removed, and the entry below is not shown again here.
	 */
	public void popMenuView(Activity activity) {
		if (menuStack == null || menuStack.size() <= 0) {
			Logger.e(TAG, "popMenuView--->m_list==null!");
			return;
		}
		try {
			int listLen = menuStack.size();
			if (listLen >= 1) {
				MenuInfo info = null;
				try {
					info = menuStack.get(listLen - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (info != null) {
					info.getMenuView().dismiss(true);// hide top menu
				}
			}

			menuStack.remove(menuStack.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearAllMenuViews() {
		if (menuStack == null) {
			Logger.e(TAG, "clearAllMenuView--->m_list==null!");
			return;
		}
		for (MenuInfo info : menuStack) {
			info.getMenuView().dismiss(true);
		}

		menuStack.clear();
	}

	/**
	 * Returns the list itself, so changes a caller makes alter the stack.
	 */
	public ArrayList<MenuInfo> getMenuStack() {
		return menuStack;
	}

	/**
	 * Returns -1 when the stack is empty, and otherwise the top entry's type.
	 */
	public int getCurMenuType() {
		if (menuStack == null || menuStack.size() <= 0) {
			Logger.e(TAG, "getCurMenuType--->m_list==null!");
			return -1;
		}
		MenuInfo info = null;
		try {
			info = menuStack.get(menuStack.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info != null ? info.getMenuType() : 0;
	}

	/**
	 * Returns null when the stack is empty.
	 */
	public MenuInfo getCurMenuInfo() {
		if (menuStack == null || menuStack.size() <= 0) {
			Logger.e(TAG, "getCurMenuInfo--->m_list==null!");
			return null;
		}
		MenuInfo info = null;
		try {
			info = menuStack.get(menuStack.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
}
