/*
 * Builds the page-editing menu bar as a list of MenuBarItem entries and feeds it to the WDMenuView
 * base through the adapter set up in createInstance. Each item's listener passes a tap to a page
 * fragment held through a weak reference, so taps do nothing before setPhotoBookFragmentObj is
 * called or after that fragment is gone. The static item indices and itemCount are shared by every
 * instance. createInstance rewrites them for the requested type before constructing the view, and
 * buildMenuItems reads itemCount when choosing titles.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WDCommonMenuView extends WDMenuView {
    /**
     * Static and rewritten by each createInstance call, so these positions describe the menu type
     * created most recently, not necessarily a given instance.
     */
    public static int firstItemIndex = 0;
    public static int secondItemIndex = 1;
    public static int thirdItemIndex = 2;
    public static int fourthItemIndex = 3;
    public static int fifthItemIndex = 4;
    /**
     * Height in dp, read live by every adapter and converted to pixels in
     * getMenuTotalHeightInPixels.
     */
    public static int menuHeightDp = 60;
    /**
     * Set by createInstance to 5 for menu type 1 and 4 otherwise. buildMenuItems uses it only to
     * pick the French titles.
     */
    private static int itemCount = 4;
    /**
     * Weak so the menu does not keep the fragment alive. Every item listener checks both the
     * reference and its target.
     */
    private WeakReference<WDPageBaseFragment> photoBookFragment;
    private int menuType = 0;
    protected List<MenuBarItem> menuItems = null;

    public void setPhotoBookFragmentObj(WDPageBaseFragment obj) {
        this.photoBookFragment = new WeakReference<>(obj);
    }

    public static WDCommonMenuView createInstance(Context context, int menuType) {
        // Menu type 1 adds the metadata item, which shifts the later indices.
        if (menuType == 1) {
            // Type 1 order is background 0, arrange pages 1, metadata 2, add page 3 and delete
            // page 4, so fifthItemIndex names the metadata slot.
            firstItemIndex = 0;
            secondItemIndex = 1;
            fifthItemIndex = 2;
            thirdItemIndex = 3;
            fourthItemIndex = 4;
            itemCount = 5;
        } else {
            // Type 0 order is background 0, arrange pages 1, add page 2 and delete page 3.
            // fifthItemIndex stays 4, which getMenuItem answers with null for this four-item list.
            firstItemIndex = 0;
            secondItemIndex = 1;
            thirdItemIndex = 2;
            fourthItemIndex = 3;
            fifthItemIndex = 4;
            itemCount = 4;
        }
        // The statics are set before construction because the constructor runs buildMenuItems,
        // which reads itemCount.
        final WDCommonMenuView menuView = new WDCommonMenuView(context, menuType);
        menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
            @Override
            public int getMenuHeightDp() {
                // Reads the static at call time, so changing menuHeightDp affects every menu built
                // here.
                return WDCommonMenuView.menuHeightDp;
            }

            @Override
            public int getItemCount() {
                // Returns the size of this menu's own item list, so a later createInstance of
                // the other type does not change this count.
                return menuView.menuItems.size();
            }

            @Override
            public MenuBarItem getItem(int index) {
                // Out-of-range indices come back as null rather than throwing.
                return menuView.getMenuItem(index);
            }
        });
        return menuView;
    }

    public WDCommonMenuView(Context context, int mType) {
        super(context);
        this.menuType = mType;
        buildMenuItems(context);
    }

    public MenuBarItem getMenuItem(int idx) {
        if (idx >= 0 && idx < this.menuItems.size()) {
            return this.menuItems.get(idx);
        }
        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuHeightDp);
    }

    /**
     * Stores bSelected in the item's visible field. A null or empty list does nothing. An
     * out-of-range idx makes ArrayList.get throw, and the exception is caught and only printed, so
     * the call has no effect.
     */
    public void setMenuItemSelected(int idx, boolean bSelected) {
        if (this.menuItems != null && this.menuItems.size() > 0) {
            try {
                MenuBarItem item = this.menuItems.get(idx);
                if (item != null) {
                    item.visible = bSelected;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getMenuType() {
        return this.menuType;
    }

    private void buildMenuItems(Context context) {
        // Items are appended in display order, so a list position is the menu position the static
        // indices refer to.
        this.menuItems = new ArrayList<>();
        MenuBarItem bgItem = new MenuBarItem();
        bgItem.menuView = this;
        bgItem.view = null;
        // Each item gets a normal and a highlighted icon, decoded from resources when the menu is
        // built.
        bgItem.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_background);
        bgItem.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_background_h);
        bgItem.title = AppStrings.getString(R.string.TXT_MENU_BACKGROUND);
        bgItem.listener = new MenuBarItem.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuBarItem item) {
                // Skipped when no fragment was set or it has been collected.
                if (WDCommonMenuView.this.photoBookFragment != null && WDCommonMenuView.this.photoBookFragment.get() != null) {
                    ((WDPageBaseFragment) WDCommonMenuView.this.photoBookFragment.get()).onClickBackground();
                }
            }
        };
        this.menuItems.add(bgItem);
        MenuBarItem arrangePagesItem = new MenuBarItem();
        arrangePagesItem.view = null;
        arrangePagesItem.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_arrangepage);
        arrangePagesItem.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_arrangepage_h);
        arrangePagesItem.title = AppStrings.getString(R.string.TXT_MENU_ARRANGEPAGES);
        arrangePagesItem.listener = new MenuBarItem.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuBarItem item) {
                if (WDCommonMenuView.this.photoBookFragment != null && WDCommonMenuView.this.photoBookFragment.get() != null) {
                    ((WDPageBaseFragment) WDCommonMenuView.this.photoBookFragment.get()).onClickArrangePages();
                }
            }
        };
        this.menuItems.add(arrangePagesItem);
        // Only menu type 1 gets the metadata item, placed third.
        if (this.menuType == 1) {
            MenuBarItem metaDataItem = new MenuBarItem();
            metaDataItem.view = null;
            metaDataItem.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_metadata);
            // The same resource is used for both states, so this icon does not change when
            // highlighted.
            metaDataItem.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_metadata);
            metaDataItem.title = AppStrings.getString(R.string.TXT_MENU_METADATA);
            metaDataItem.listener = new MenuBarItem.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuBarItem item) {
                    if (WDCommonMenuView.this.photoBookFragment != null && WDCommonMenuView.this.photoBookFragment.get() != null) {
                        ((WDPageBaseFragment) WDCommonMenuView.this.photoBookFragment.get()).onClickMetadata();
                    }
                }
            };
            this.menuItems.add(metaDataItem);
        }
        MenuBarItem addPageItem = new MenuBarItem();
        addPageItem.view = null;
        addPageItem.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_addpage);
        addPageItem.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_addpage_h);
        // Short titles on small screens and in some locales.
        if ((AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE()) && PurpleRainApp.getLastInstance().getRealDiagonalInches() < 4.3d) {
            // First case: US, UK or IE on a screen under 4.3 inches gets the short ADDPG title. On
            // a 5-inch screen these locales fall through and get ADDPAGE.
            addPageItem.title = AppStrings.getString(R.string.TXT_MENU_ADDPG);
        } else if (!AppStrings.isFR() || itemCount != 5) {
            // Reached when the locale is not French or itemCount is not 5. NL and BE get ADDPG and
            // every other locale gets ADDPAGE. French with itemCount 5 takes the final else and
            // also gets ADDPG; for example, French on menu type 0 gets ADDPAGE.
            if (!AppStrings.isNL() && !AppStrings.isBE()) {
                addPageItem.title = AppStrings.getString(R.string.TXT_MENU_ADDPAGE);
            } else {
                addPageItem.title = AppStrings.getString(R.string.TXT_MENU_ADDPG);
            }
        } else {
            addPageItem.title = AppStrings.getString(R.string.TXT_MENU_ADDPG);
        }
        addPageItem.listener = new MenuBarItem.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuBarItem item) {
                if (WDCommonMenuView.this.photoBookFragment != null && WDCommonMenuView.this.photoBookFragment.get() != null) {
                    ((WDPageBaseFragment) WDCommonMenuView.this.photoBookFragment.get()).onClickAddPages();
                }
            }
        };
        this.menuItems.add(addPageItem);
        MenuBarItem deletePageItem = new MenuBarItem();
        deletePageItem.view = null;
        deletePageItem.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_deletepage);
        deletePageItem.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_deletepage_h);
        // Same title rule as the add-page item, choosing between DELETEPG and DELETEPAGE.
        if ((AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE()) && PurpleRainApp.getLastInstance().getRealDiagonalInches() < 4.3d) {
            deletePageItem.title = AppStrings.getString(R.string.TXT_MENU_DELETEPG);
        } else if (!AppStrings.isFR() || itemCount != 5) {
            if (!AppStrings.isNL() && !AppStrings.isBE()) {
                deletePageItem.title = AppStrings.getString(R.string.TXT_MENU_DELETEPAGE);
            } else {
                deletePageItem.title = AppStrings.getString(R.string.TXT_MENU_DELETEPG);
            }
        } else {
            deletePageItem.title = AppStrings.getString(R.string.TXT_MENU_DELETEPG);
        }
        deletePageItem.listener = new MenuBarItem.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuBarItem item) {
                if (WDCommonMenuView.this.photoBookFragment != null && WDCommonMenuView.this.photoBookFragment.get() != null) {
                    ((WDPageBaseFragment) WDCommonMenuView.this.photoBookFragment.get()).onClickDeletePage();
                }
            }
        };
        // Delete page is always last: index 3 in type 0 and index 4 in type 1, matching
        // fourthItemIndex in both cases.
        this.menuItems.add(deletePageItem);
    }
}
