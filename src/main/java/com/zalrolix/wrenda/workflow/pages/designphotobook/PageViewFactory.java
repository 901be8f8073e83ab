package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrendafr.R;

public class PageViewFactory {
	private static final String TAG = "g";
	private static PageViewFactory sInstance = null;
	
	public static PageViewFactory instance() {
		if (sInstance == null) {
			sInstance = new PageViewFactory();
		}
		return sInstance;
	}
	
	private PageViewFactory() {
	}
	
	/**
	 * Get page view by index.
	 * @param context
	 * @param index
	 * @param width
	 * @param height
	 * @param l
	 * @param flags 
	 * @return
	 */
	public View getViewByIndex(Context context, int index, int width, int height, WDPageView.PageViewListener l, WDPageView.ViewFlags flags) {
		// Null when there is no current book, the book has no page at this index, or the context
		// is null.
		WDPage page = getPageByIndex(index);
		if (page == null || context == null) {
			Logger.e(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.createPageView(context, width, height, l, flags);
	}	
	
	/**
	 * Like the index variant, but uses the given page directly. Returns null for a null page or
	 * context.
	 */
	public View getViewByIndex(Context context, WDPage page, int width, int height, WDPageView.PageViewListener l, WDPageView.ViewFlags flags) {
		if (page == null || context == null) {
			Logger.e(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.createPageView(context, width, height, l, flags);
	}
	
	/**
	 * Deprecate
	 * @param context
	 * @param index
	 * @param width
	 * @param height
	 * @param previewMode
	 * @return
	 */
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height,
			boolean previewMode) {
		WDPage page = getPageByIndex(index);
		if (page == null || context == null) {
			Logger.e(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.createPageViewLegacy(context, width, height, null, previewMode);
	}
	
	/**
	 * Get page view by index.
	 * @param context
	 * @param index
	 * @param width
	 * @param height
	 * @param l listener
	 * @param previewMode
	 * @return
	 */
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height,
			WDPageView.PageViewListener l, boolean previewMode) {
		WDPage page = getPageByIndex(index);
		if (page == null || context == null) {
			Logger.e(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.createPageViewLegacy(context, width, height, l, previewMode);
	}
	
	/**
	 * Get page view by index.
	 * @param context
	 * @param index
	 * @param width
	 * @param height
	 * @param visible
	 * @param caption
	 * @return
	 */
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height,
			boolean visible, boolean caption) {
		WDPage page = getPageByIndex(index);
		if (page == null || context == null) {
			Logger.e(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.createPageViewWithFlags(context, width, height, null, visible, caption);
	}
	
	/**
	 * Get page view by index.
	 * @param context
	 * @param index
	 * @param width
	 * @param height
	 * @param l event listener
	 * @param visible
	 * @param caption
	 * @param selectable
	 * @return
	 */
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height,
			WDPageView.PageViewListener l, boolean visible, boolean caption, boolean selectable) {
		WDPage page = getPageByIndex(index);
		if (page == null || context == null) {
			Logger.e(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.createPageViewWithOptions(context, width, height, l, visible, caption, true, selectable);
	}
	
	/**
	 * Returns the page count of the current book including covers, not a pixel width. Returns 0
	 * when there is no current book.
	 */
	public int getPhotoBookWidth() {
		PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
		int width = 0;
		if (book != null) {
			width = book.getPageCountWithCover();
		}
		return width;
	}
	
	/**
	 * Returns the current book's page size, or 0 when there is no current book.
	 */
	public int getPhotoBookHeight() {
		PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
		int height = 0;
		if (book != null) {
			height = book.getPageSize();
		}
		return height;
	}
	
	/**
	 * Requires a current book, because the result is used without a null check.
	 */
	public void setPhotoBookSize(int width, int height) {
		PhotoBook p = PhotoBookManager.getInstance().getCurrentBook();
		p.movePage(width, height);
	}
	
	/**
	 * Get Page Title by index.
	 * @param index
	 * @return
	 */
	public String getPageTitle(int index) {
		String title = null;
		// The order of checks matters. The back is tested before the front, so with a count of 1,
		// index 0 is titled back. Index 1 and the second-to-last index are both inside pages.
		if (index == sInstance.getPhotoBookWidth() - 1) {
			title = AppStrings.getString(R.string.TXT_PAGE_BACK);
		} else if (index == 0) {
			title = AppStrings.getString(R.string.TXT_PAGE_FRONT);
		} else if (index == 1) {
			title = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
		} else if (index == sInstance.getPhotoBookWidth() - 2) {
			title = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
		} else {
			// Inner pages are numbered from index minus one. For example, with a count of 10,
			// index 5 is titled page 4.
			int pageNum = index - 1;
			title = String.format(AppStrings.getString(R.string.TXT_TITLE_EDITPAGE), pageNum);
		}
		return title;
	}
	
	/**
	 * Get Cover Title by index
	 * @param index
	 * @return
	 */
	public String getCoverTitle(int index) {
		// Only the first and last indexes get cover titles. All other indexes fall back to
		// getPageTitle.
		String title = null;
		if (index == 0) {
			title = AppStrings.getString(R.string.TXT_TITLE_EDITCOVER);
		} else if (index == sInstance.getPhotoBookWidth() - 1) {
			title = AppStrings.getString(R.string.TXT_TITLE_EDITBACKCOVER);
		} else {
			title = getPageTitle(index);
		}
		return title;
	}
	
	/**
	 * Get page of the current photo book by index.
	 * @param index
	 * @return
	 */
	public WDPage getPageByIndex(int index) {
		PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
		
		//No current photoBook
		if (photoBook == null) {
			Logger.e(TAG, "validatePage--->photoBook==null!");
			return null;
		}
		
		return photoBook.getPageAt(index);
	}
	
	/**
	 * Create entire book preview view.
	 * @param context
	 * @param width
	 * @param bookId
	 * @return
	 */
	public WDPageView createPreviewView(Context context, int width, String bookId) {
		// Returns null for an empty id or an id with no matching book.
		if (TextUtils.isEmpty(bookId))
			return null;
		
		PhotoBook book = PhotoBookManager.getInstance().getBookById(bookId);
		if (book == null)
			return null;
		
		// Height follows the book's page ratio, and the cast truncates it. For example, width 300
		// and ratio 1.5 give 450.
		int height = (int) (width * DimensionHelper.getInstance().getPageRatio(book));
		WDPageView.ViewFlags flags = new WDPageView.ViewFlags();
		flags.setVisible(false);
		
		// Only the first page is rendered. It is set up as a non-interactive preview with hidden
		// captions.
		WDPage page = book.getFirstPage();
		WDPageView view = page.createPageView(context, width, height, null, flags);
		view.setClickable(false);
		view.setLongClickable(false);
		view.setEnabled(true);
		view.setCaptionsVisible(false);
		view.refresh();
		return view;
	}
}
