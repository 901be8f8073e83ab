/*
 * Shows one photo-book page for the arrange screen: a LinearLayout wraps an inflated DeskRootView
 * that holds a single WDPageView from PageViewFactory. The page view has touch disabled and a
 * listener that ignores every action. setPageView builds the view scaled by DEFAULT_SCALE and
 * centers it against the display. Each root size change, unless one event is filtered, captures
 * menu heights and a beyond-screen check into LayoutState, and updateLayout resizes the page to
 * the fragment's size above the menu. The fragment must be a WDArrangePageFragment in an
 * AppCompatActivity with a support action bar.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrendafr.R;

public class WDSinglePageView extends LinearLayout {
	private static final String TAG = "WDSinglePageView";
	private Context context;
	private DeskRootView rootView;
	private Fragment fragment;
	private WDPageView pageView;
	private PageViewFactory pageViewFactory;
	private FrameLayout.LayoutParams pageLayoutParams;

	/**
	 * Read from the theme's actionBarSize in initViews, or 0 when it is not defined.
	 * statusBarHeight stays 0 until setStatusBarHeight is called.
	 */
	private int actionBarHeight;
	private int statusBarHeight;
	/**
	 * Updated on orientation changes, and on the first updateLayout when the old* fields are all
	 * zero it is taken from the view's aspect ratio.
	 */
	private boolean isLandscape = false;

	boolean layoutChanged = false;
	/**
	 * Results of the latest updateLayout; pageLeftBackup keeps the same horizontal offset as
	 * pageLeft.
	 */
	float pageLeft;
	float pageBottomMargin;
	float pageWidth;
	float pageHeight;
	float pageLeftBackup;
	float viewWidth;
	float viewHeight;
	float oldWidth;
	float oldHeight;
	float oldLeft;
	float oldTop;

	/**
	 * Last size applied by updateLayout, truncated to whole pixels.
	 */
	private int lastPageWidth = 0;
	private int lastPageHeight = 0;
	private RectF pageRect = new RectF();

	private float leftRightGap = 0;

	private boolean hasPendingLayout = false;
	/**
	 * When true, the next onSizeChanged2 event is swallowed and the flag cleared, so explicit
	 * layout params from setPageViewLayoutParams are not overwritten by updateLayout.
	 */
	private boolean filterSizeChange = false;

	// 历史菜单高度
	private int previousMenuHeight = 0;

	// 当前菜单高度
	private int currentMenuHeight = 0;
	float pageScale;

	int pendingIndex;

	boolean menuVisible;
	float touchOffset;
	float touchStart;

	// 消息常量
	private final int updateMessageWhat = 1001;
	/**
	 * On message 1001 the page view's animation is cleared, the LayoutState in msg.obj is applied,
	 * and the fragment is told the layout changed; msg.obj must be a LayoutState.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case updateMessageWhat:
					pageView.clearAnimation();
					LayoutState state = (LayoutState) msg.obj;
					updateLayout(state);
					((WDArrangePageFragment) fragment).onPageLayoutUpdated();
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * One instance is reused and reset on every handled size change.
	 */
	private LayoutState layoutState = new LayoutState();

	/**
	 * The menu heights are only read on the next root size change; setting them does not lay the
	 * page out again.
	 */
	public void setPreviousMenuHeight(int height) {
		previousMenuHeight = height;
	}

	public void setCurrentMenuHeight(int height) {
		currentMenuHeight = height;
	}

	/**
	 * Two-argument constructor used when the view is inflated from XML.
	 */
	public WDSinglePageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		initViews();
	}

	private void initViews() {
		if (rootView == null) {
			// Inflated without a parent, so it has no layout params until addView gives it
			// LinearLayout defaults, which are then set to MATCH_PARENT.
			rootView = (DeskRootView) LayoutInflater.from(context).inflate(R.layout.wd_arrangepage_singlepage, null);

			rootView.setSizeChangedObserver(new RootSizeObserver());
			addView(rootView);
			ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

			rootView.setLayoutParams(layoutParams);
		}

		// A missing attribute falls back to 0; the TypedArray is recycled once the value is read.
		TypedArray styled = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		actionBarHeight = (int) styled.getDimension(0, 0.0f);
		styled.recycle();

		pageViewFactory = PageViewFactory.instance();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			Logger.d(TAG, "onConfigurationChanged--->Landscape!");
		} else {
			Logger.d(TAG, "onConfigurationChanged--->portrait!");
		}

		// Only a real orientation flip marks the layout changed and clears the filter, so the size
		// change after rotation is never swallowed.
		if (landscape != isLandscape) {
			layoutChanged = true;
			filterSizeChange = false;
		}
		isLandscape = landscape;
		super.onConfigurationChanged(newConfig);
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setLeftRightGap(float gap) {
		leftRightGap = gap;
	}

	/**
	 * Ignored while no page view exists; otherwise the params are stored and applied, and the next
	 * size-change event is skipped once.
	 */
	public void setPageViewLayoutParams(FrameLayout.LayoutParams layoutParams) {
		if (pageView != null) {
			filterSizeChange = true;
			pageLayoutParams = layoutParams;
			pageView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * A null argument does nothing. The given view only supplies its page index and its current
	 * pixel size scaled by DEFAULT_SCALE; the factory creates a fresh view that replaces the
	 * previous one, whose animation is cleared before removal.
	 */
	public void setPageView(WDPageView pageView) {
		if (pageView != null) {
			int index = pageView.getPageIndex();

			Logger.d(TAG, "setPageView--->index = " + index);

			if (this.pageView != null) {
				this.pageView.clearAnimation();
				rootView.removeView(this.pageView);
				this.pageView = null;
			}

			pageWidth = pageView.getWidth() * WDArrangePageFragment.DEFAULT_SCALE;
			pageHeight = pageView.getHeight() * WDArrangePageFragment.DEFAULT_SCALE;
			this.pageView = (WDPageView) pageViewFactory.getViewByIndex(context, index, (int) pageWidth, (int) pageHeight, true);

			rootView.addView(this.pageView);

			// 屏蔽菜单及手势
			this.pageView.setPhotoBookListener(new PhotoBookListenerAdapter());
			this.pageView.disableTouch();

			// Centers against the whole display. With width 1080 and pageWidth 800 the left margin
			// is 140; with height 1920, pageHeight 600 and an action bar of 168, the top margin is
			// 660 + 168 = 828. viewHeight subtracts the status bar, but the top margin does not.
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth(), height = display.getHeight();

			viewWidth = width;
			viewHeight = height - statusBarHeight;
			// The cast requires rootView to hand out FrameLayout.LayoutParams.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.pageView.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.leftMargin = (int) ((viewWidth - pageWidth) / 2.0f);
			layoutParams.topMargin = (int) ((height - pageHeight) / 2.0f + actionBarHeight);
			layoutParams.width = (int) pageWidth;
			layoutParams.height = (int) pageHeight;
			this.pageView.setLayoutParams(layoutParams);
		}
	}

	public WDPageView getPageView() {
		return pageView;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	/**
	 * 正在编辑的page是否被菜单栏遮盖
	 */
	private boolean isBeyondScreen(int currentMenuHeight) {
		// True when page plus menu, and the action bar when e() is true, fill the root height or
		// more: 1000 − 700 − 300 = 0 counts as beyond. A root or page of zero height, before
		// layout, gives false.
		int screenH = rootView.getHeight();
		int pageH = pageView.getHeight();

		if (screenH <= 0 || pageH <= 0) {
			Logger.e(TAG, "isBeyondScreen--->screenH<=0 || pageH<=0");
			return false;
		}

		boolean beyondScreen = false;

		if (((AppCompatActivity) fragment.getActivity()).getSupportActionBar().e()) {
			beyondScreen = screenH - pageH - currentMenuHeight - actionBarHeight <= 0;
		} else {
			beyondScreen = screenH - pageH - currentMenuHeight <= 0;
		}

		return beyondScreen;
	}

	/**
	 * Previous minus current menu height: a menu going from 300 to 200 gives 100, and a growing
	 * menu gives a negative value.
	 */
	private int getMenuDelta() {
		int delta;
		delta = previousMenuHeight - currentMenuHeight;

		return delta;
	}

	/**
	 * Sizes the page from the fragment's getPageWidth/getPageHeight and places it by left and
	 * bottom margins above the menu height in layoutState.
	 */
	private void updateLayout(final LayoutState layoutState) {
		pageWidth = 0;
		pageHeight = 0;

		viewWidth = rootView.getWidth();
		viewHeight = rootView.getHeight();

		// Returns before layout while the root has no size, leaving pageWidth and pageHeight at 0
		// and the last applied size untouched.
		if (Float.compare(viewWidth, 0) == 0 && Float.compare(viewHeight, 0) == 0) {
			Logger.e(TAG, "-------------------------updateLayout---return-----------------------------");
			return;
		}

		if (Float.compare(oldWidth, 0) == 0 && Float.compare(oldHeight, 0) == 0 && Float.compare(oldLeft, 0) == 0 && Float.compare(oldTop, 0) == 0) {
			isLandscape = viewWidth > viewHeight;
		}

		// Both orientation branches apply the same formulas; only the log line differs.
		if (isLandscape) {
			Logger.i(TAG, "-------------------------updateLayout---Landscape-----------------------------");
			pageWidth = ((WDArrangePageFragment) fragment).getPageWidth();
			pageHeight = ((WDArrangePageFragment) fragment).getPageHeight();

			// Horizontal centering: viewWidth 1080 and pageWidth 900 give a left margin of 90.
			pageLeftBackup = pageLeft = (viewWidth - pageWidth) / 2.0f;

			if (((AppCompatActivity) fragment.getActivity()).getSupportActionBar().e()) {
				// A page that does not fit sits 90 above the menu. Otherwise it is centered in the
				// space left over: viewHeight 1800, menu 400, page 800, action bar 200 give 400 +
				// (1800 − 400 − 800 − 200) / 2 = 600.
				if (layoutState.beyondScreen) {
					pageBottomMargin = 90 + layoutState.menuHeight;
				} else {
					pageBottomMargin = layoutState.menuHeight + (viewHeight - layoutState.menuHeight - pageHeight - actionBarHeight) / 2.0f;
				}
			} else {
				if (layoutState.beyondScreen) {
					pageBottomMargin = 90 + layoutState.menuHeight;
				} else {
					pageBottomMargin = layoutState.menuHeight + (viewHeight - layoutState.menuHeight - pageHeight) / 2.0f;
				}
			}

			// With LEFT|BOTTOM gravity the margins count from the bottom-left corner; the bottom
			// margin is rounded while the left margin is truncated.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
			layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			layoutParams.leftMargin = (int) pageLeft;
			layoutParams.bottomMargin = DisplayUtils.mathRound2Int(pageBottomMargin);
			rootView.updateViewLayout(pageView, layoutParams);
		} else {
			Logger.i(TAG, "-------------------------updateLayout---Portrait-----------------------------");

			pageWidth = ((WDArrangePageFragment) fragment).getPageWidth();
			pageHeight = ((WDArrangePageFragment) fragment).getPageHeight();

			pageLeftBackup = pageLeft = (viewWidth - pageWidth) / 2.0f;

			if (((AppCompatActivity) fragment.getActivity()).getSupportActionBar().e()) {
				if (layoutState.beyondScreen) {
					pageBottomMargin = 90 + layoutState.menuHeight;
				} else {
					pageBottomMargin = layoutState.menuHeight + (viewHeight - layoutState.menuHeight - pageHeight - actionBarHeight) / 2.0f;
				}
			} else {
				if (layoutState.beyondScreen) {
					pageBottomMargin = 90 + layoutState.menuHeight;
				} else {
					pageBottomMargin = layoutState.menuHeight + (viewHeight - layoutState.menuHeight - pageHeight) / 2.0f;
				}
			}

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
			layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			layoutParams.leftMargin = (int) pageLeft;
			layoutParams.bottomMargin = DisplayUtils.mathRound2Int(pageBottomMargin);
			rootView.updateViewLayout(pageView, layoutParams);
		}

		lastPageWidth = (int) pageWidth;
		lastPageHeight = (int) pageHeight;
	}

	/**
	 * Snapshot handed to updateLayout; only beyondScreen and menuHeight are read there.
	 */
	class LayoutState {
		// 是否beyond屏幕显示范围
		public boolean beyondScreen = false;
		// 当前菜单高度值
		public int menuHeight = 0;
		// 历史菜单高度值
		public int prevMenuHeight = 0;
		public float scrollOffset = 0;
		// 历史菜单高度与当前菜单高度之差
		public int menuDeltaValue = 0;

		public boolean layoutReady = false;

		public void reset() {
			scrollOffset = 0;
			menuDeltaValue = 0;
			layoutReady = false;
			beyondScreen = false;
			menuHeight = 0;
			prevMenuHeight = 0;
		}
	}

	private class RootSizeObserver implements DeskRootView.SizeChangedObserver {
		@Override
		public void onSizeChanged2(int w, int h, int oldw, int oldh) {
			// The skipped event still clears the flag, so only one event per
			// setPageViewLayoutParams call is filtered.
			if (filterSizeChange) {
				Logger.e(TAG, "RootSizeChangedObserver--->onSizeChanged, m_bFilterSizeChangeEvent = true");
				filterSizeChange = false;
				return;
			}

			// Reset first so no value from an earlier event carries over, then filled from the
			// current menu heights.
			layoutState.reset();
			layoutState.beyondScreen = isBeyondScreen(currentMenuHeight);
			layoutState.layoutReady = canUpdateLayout();
			layoutState.menuDeltaValue = getMenuDelta();

			layoutState.scrollOffset = 0;
			layoutState.menuHeight = currentMenuHeight;
			layoutState.prevMenuHeight = previousMenuHeight;

			updateLayout(layoutState);
		}
	}

	/**
	 * Every callback is a no-op and both menu-item handlers return false, so the displayed page
	 * reacts to nothing.
	 */
	private class PhotoBookListenerAdapter implements PageActionListener {
		@Override
		public void onPageAdded(WDPageView pageview) {
		}

		@Override
		public void onPageDeleted(WDPageView pageview) {
		}

		@Override
		public void onPageDragged(WDPageView pageview, View target) {
		}

		@Override
		public void onPageSelected(WDPageView pageview) {
		}

		@Override
		public void onPageIndexChanged(int index) {
		}

		@Override
		public void onPageDoubleTapped(WDPageView pageview, View target) {
		}

		@Override
		public boolean onMenuItemClicked(WDPageView pageview, View target, TextSlot slot) {
			return false;
		}

		@Override
		public boolean onMenuItemLongClicked(WDPageView pageview, View target, GraphicSlot slot) {
			return false;
		}

		@Override
		public void setMenuEnabled(boolean enable) {
		}

		@Override
		public void onPageViewClicked(WDPageView pageview, View target) {
		}

		@Override
		public void onPageViewTouched(WDPageView pageview, View target, boolean isClose, boolean v2) {
		}
	}

	/**
	 * Always true, so layoutState.layoutReady is always set.
	 */
	private boolean canUpdateLayout() {
		return true;
	}
}
