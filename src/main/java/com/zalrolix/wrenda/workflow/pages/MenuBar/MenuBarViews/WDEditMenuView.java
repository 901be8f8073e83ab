/*
 * Builds and lays out the edit-page menu bar for a photo book page. Which buttons appear, and in
 * what order, depends on whether the current book is a social book and on the page's type.
 * rebuildMenuForPage fills menuItems, and each item's listener forwards the tap to the fragment
 * held in photoBookFragmentRef; once that fragment is gone, the tap does nothing. The static slot
 * indices are shared by all instances and rewritten by assignSlotIndices on every rebuild, so
 * updateMenuForPage snapshots enabled flags before refresh and restores them through the new
 * indices afterwards. layoutButtons and updateButtonLayouts place the buttons, deriving each one's
 * row, side padding and spacing from the item count and the line count supplied by the base class.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewButton;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDEditMenuView extends WDMenuView{

    /**
     * The caption-like item from the most recent rebuild: the caption item, or the author item on
     * a normal book's rear cover. A social rear-cover rebuild leaves it unchanged.
     */
    private MenuBarItem textMenuItem;
    /**
     * Held weakly so the menu does not by itself keep the fragment alive. Every listener checks
     * both the reference and its referent before calling into it.
     */
    private WeakReference<WDPageBaseFragment> photoBookFragmentRef;
    /**
     * Menu entries in display order. A new list replaces it on every rebuild, so it is non-null
     * from the constructor onward.
     */
    protected List<MenuBarItem> menuItems = null;

    /**
     * These slot indices are static, so every instance shares them, and they reflect the page
     * passed to the latest assignSlotIndices call. Each one maps a menu feature to its position in
     * menuItems.
     */
    public static int cropSlotIndex = 0;
    public static int backgroundSlotIndex = 1;
    /**
     * logoSlotIndex and profileSlotIndex are never reassigned here. They stay 0 and 1, the order
     * in which the social rear-cover menu adds its logo and profile items.
     */
    public static int logoSlotIndex = 0;
    public static int profileSlotIndex = 1;
    public static int captionSlotIndex = 2;
    public static int layoutSlotIndex = 3;
    public static int changeShapeSlotIndex = 4;
    public static int deleteSlotIndex = 5;
    public static int enlargeSlotIndex = 6;
    public static int defaultButtonIndex = 3;
    /**
     * Height of one menu row in dp; getMenuTotalHeightInPixels converts it to pixels.
     */
    public static int buttonHeightDp = 60;
    /**
     * Rewritten with countButtonsForPage on each rebuild and on each getItemsPerLine call.
     */
    private static int buttonsPerLine = 6;

    public WDEditMenuView(Context context, WDPage page) {
        // The items are built right after the base view is set up, so getMenuItem works before any
        // adapter is set.
        super(context);
        rebuildMenuForPage(context, page);
    }

    /**
     * Must be called before taps do anything; until then every listener's reference check fails
     * and the tap is ignored.
     */
    public void setPhotoBookFragmentObj(WDPageBaseFragment fragment){
        photoBookFragmentRef = new WeakReference<>(fragment);
    }

    public static WDEditMenuView createInstance(Context context, final WDPage page){
        // Wires the adapter the base class reads: a fixed row height in dp, a per-line count
        // recomputed from the page on each query, and item lookup through getMenuItem. The adapter
        // captures this page, so after a page change updateMenuForPage installs a new adapter.
        final WDEditMenuView editMenuView = new WDEditMenuView(context, page);
        editMenuView.setMenuViewAdapter(new MenuViewAdapter() {
            @Override
            public int getItemHeight() {
                return buttonHeightDp;
            }

            @Override
            public int getItemsPerLine() {
                // Recomputed on every call because the result also depends on isSocialBook, which
                // reads whichever book is current at that moment.
                buttonsPerLine = countButtonsForPage(page);
                return buttonsPerLine;
            }

            @Override
            public MenuBarItem getItem(int position) {
                return editMenuView.getMenuItem(position);
            }
        });
        return editMenuView;
    }

    // init button index distribution
    private static void assignSlotIndices(WDPage page)
    {
        // Sets the shared slot indices for the given page. The social branch returns early and
        // leaves layoutSlotIndex and enlargeSlotIndex at whatever an earlier call set.
        if (isSocialBook()) {
            // we have different Menu order for social projects
            cropSlotIndex = 0;
            backgroundSlotIndex = 1;
            captionSlotIndex = 2;
            changeShapeSlotIndex = 3;
            deleteSlotIndex = 4;
            return;
        }

        // A null page is treated as an inner Page here and in countButtonsForPage.
        WDPage.PageType pageType = WDPage.PageType.Page;
        if (page != null) {
            pageType = page.getPageType();
        }

        // Inner pages get an extra enlarge slot, giving seven slots (0 to 6) against six for
        // covers.
        if (pageType == WDPage.PageType.Page) {
            cropSlotIndex = 0;
            backgroundSlotIndex = 1;
            captionSlotIndex = 2;
            changeShapeSlotIndex = 3;
            layoutSlotIndex = 4;
            enlargeSlotIndex = 5;
            deleteSlotIndex = 6;
        } else {
            cropSlotIndex = 0;
            backgroundSlotIndex = 1;
            captionSlotIndex = 2;
            layoutSlotIndex = 3;
            changeShapeSlotIndex = 4;
            deleteSlotIndex = 5;
        }
    }

    public MenuBarItem getMenuItem(int index) {
        // Out-of-range positions, including negative ones, yield null rather than throwing, so the
        // adapter can be probed past the end.
        if (index < 0 || index >= menuItems.size()) {
            return null;
        }

        return menuItems.get(index);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // One row's pixel height times the line count. For example, 60 dp at a density of 2 gives
        // 120 px, and two lines give 240 px.
        int totalHeightInPixels = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), buttonHeightDp);
        return totalHeightInPixels * getLines();
    }

    // create edit menu bar items
    public void refresh(Context context, WDPage page)
    {
        // Rebuilds the items only. The caller must reinstall the adapter and reload the menu for
        // the change to show, as updateMenuForPage does.
        rebuildMenuForPage(context, page);
    }

    private void rebuildMenuForPage(Context context, WDPage page) {
        // Social rear covers get logo and profile. Social front covers and pages get crop, then
        // enlarge on pages or background on the front cover, then caption, layout and delete.
        // Normal books get crop and background; then logo and author on the rear cover, or caption
        // and change-shape elsewhere; then layout, enlarge on inner pages only, and delete.
        boolean bSocialBook = isSocialBook();
        // A null page falls back to CoverFront here, while assignSlotIndices and
        // countButtonsForPage fall back to Page. A rear-cover branch therefore always has a real
        // page.
        WDPage.PageType pageType = WDPage.PageType.CoverFront;

        if (page != null) {
            pageType = page.getPageType();
        }

        // Runs before the items are built so the static indices match the menu this call produces.
        assignSlotIndices(page);

        buttonsPerLine = countButtonsForPage(page);

        // A fresh list, so items from the previous page never carry over. A social page type other
        // than the two covers and Page leaves it empty.
        menuItems = new ArrayList<>();

        if (bSocialBook) {
            // menu items for socials
            if (pageType == WDPage.PageType.CoverRear) {
                MenuBarItem logoItem = new MenuBarItem();
                logoItem.customView = null;
                logoItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_LOGO);
                logoItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_logo);
                logoItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_hightlight_logo);
                logoItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuBarItem menuItem) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onLogo();
                        }
                    }
                };
                menuItems.add(logoItem);

                MenuBarItem mpProfilePhotoItem = new MenuBarItem();
                mpProfilePhotoItem.customView = null;
                mpProfilePhotoItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO);
                mpProfilePhotoItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_profile);
                mpProfilePhotoItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_hightlight_profile);
                mpProfilePhotoItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuBarItem menuItem) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onProfile();
                        }
                    }
                };
                menuItems.add(mpProfilePhotoItem);

            } else if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.Page) {

                MenuBarItem cropItem = new MenuBarItem();
                cropItem.customView = null;
                cropItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CROP);
                cropItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop);
                cropItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop_h);
                cropItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    public void onItemSelected(MenuBarItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onCrop();
                        }
                    }
                };
                menuItems.add(cropItem);

                // Inside this branch the page is CoverFront or Page, so this test holds only for
                // Page, which gets enlarge; the front cover gets background instead.
                if (pageType != WDPage.PageType.CoverFront && pageType != WDPage.PageType.CoverRear) {
                    MenuBarItem bleedItem = new MenuBarItem();
                    bleedItem.customView = null;
                    bleedItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
                    bleedItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed);
                    bleedItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed_h);
                    bleedItem.listener = new MenuBarItem.OnItemSelectedListener() {
                        public void onItemSelected(MenuBarItem item) {
                            if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                                photoBookFragmentRef.get().onEnlargeShrink();
                            }
                        }
                    };
                    menuItems.add(bleedItem);
                } else {
                    MenuBarItem colorItem = new MenuBarItem();
                    colorItem.customView = null;
                    colorItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_BACKGROUND);
                    colorItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_color);
                    colorItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_color_h);
                    colorItem.listener = new MenuBarItem.OnItemSelectedListener() {
                        public void onItemSelected(MenuBarItem item) {
                            if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                                photoBookFragmentRef.get().onCoverColor();
                            }
                        }
                    };
                    menuItems.add(colorItem);
                }

                MenuBarItem textItem = new MenuBarItem();
                textItem.customView = null;
                // The front cover uses its own caption title; pages use the ordinary one.
                if (pageType == WDPage.PageType.CoverFront) {
                    textItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);
                } else {
                    textItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
                }
                textItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text);
                textItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text_h);
                textItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    public void onItemSelected(MenuBarItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onCaption();
                        }
                    }
                };
                menuItems.add(textItem);
                // Remembered so the caption entry can be reached without knowing its slot.
                textMenuItem = textItem;

                MenuBarItem layoutItem = new MenuBarItem();
                layoutItem.customView = null;
                if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                    layoutItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVERS);
                } else {
                    layoutItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
                }
                layoutItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout);
                layoutItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout_h);
                layoutItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    public void onItemSelected(MenuBarItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onBookChanged();
                        }
                    }
                };
                menuItems.add(layoutItem);

                MenuBarItem resetItem = new MenuBarItem();
                resetItem.customView = null;
                resetItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_DELETE);
                resetItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete);
                resetItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete_h);
                resetItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    public void onItemSelected(MenuBarItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onDelete();
                        }
                    }
                };
                menuItems.add(resetItem);
            }
        } else {
            // normal photo book
            MenuBarItem cropItem = new MenuBarItem();
            cropItem.customView = null;
            cropItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CROP);
            cropItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop);
            cropItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_crop_h);
            cropItem.listener = new MenuBarItem.OnItemSelectedListener() {
                public void onItemSelected(MenuBarItem item) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onCrop();
                    }
                }
            };
            menuItems.add(cropItem);

            MenuBarItem colorItem = new MenuBarItem();
            colorItem.customView = null;
            colorItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_BACKGROUND);
            colorItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_color);
            colorItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_color_h);
            // Copied into a final local because pageType is reassigned above and an anonymous
            // class may capture only effectively final values. The tap is tracked for analytics
            // only on inner pages.
            final WDPage.PageType capturedType = pageType;
            colorItem.listener = new MenuBarItem.OnItemSelectedListener() {
                public void onItemSelected(MenuBarItem item) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        if (capturedType == WDPage.PageType.Page) {
                            AmplitudeTracker.editPageBackgroundTapped();
                        }
                        photoBookFragmentRef.get().onCoverColor();
                    }
                }
            };
            menuItems.add(colorItem);

            // Reaching this branch implies a non-null page, since a null page maps to CoverFront,
            // so page.isShowDedication below always has a page to read.
            if (pageType == WDPage.PageType.CoverRear) {
                MenuBarItem logoItem = new MenuBarItem();
                logoItem.customView = null;
                logoItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_LOGO);
                logoItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_logo);
                logoItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_hightlight_logo);
                logoItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuBarItem menuItem) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onLogo();
                        }
                    }
                };
                menuItems.add(logoItem);

                MenuBarItem authorTitleItem = new MenuBarItem();
                authorTitleItem.customView = null;
                // The title follows the page's dedication flag: the hide text while it is shown,
                // the add text otherwise.
                authorTitleItem.title = AppStrings.getString(page.isShowDedication() ? R.string.EDIT_PAGE_MENU_HIDE_AUTHOR : R.string.EDIT_PAGE_MENU_ADD_AUTHOR);
                authorTitleItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text);
                authorTitleItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text_h);
                authorTitleItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuBarItem menuItem) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            // Unlike the other items, this one passes the item itself to a generic
                            // handler instead of calling a dedicated method.
                            photoBookFragmentRef.get().onMenuAction(menuItem);
                        }
                    }
                };
                menuItems.add(authorTitleItem);

                // On this cover the author toggle takes the caption item's place in textMenuItem.
                textMenuItem = authorTitleItem;
            } else {
                MenuBarItem textItem = new MenuBarItem();
                textItem.customView = null;
                if (pageType == WDPage.PageType.CoverFront) {
                    textItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);
                } else {
                    textItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
                }
                textItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text);
                textItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text_h);
                textItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    public void onItemSelected(MenuBarItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onCaption();
                        }
                    }
                };
                menuItems.add(textItem);
                textMenuItem = textItem;

                MenuBarItem changeShapeItem = new MenuBarItem();
                changeShapeItem.customView = null;
                changeShapeItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CHANGE_SHAPE);
                changeShapeItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_shapes);
                changeShapeItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_shapes_h);
                changeShapeItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuBarItem menuItem) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onChangeShape();
                        }
                    }
                };
                menuItems.add(changeShapeItem);
            }

            MenuBarItem layoutItem = new MenuBarItem();
            layoutItem.customView = null;
            if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                layoutItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVERS);
            } else {
                layoutItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
            }
            layoutItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout);
            layoutItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_layout_h);
            layoutItem.listener = new MenuBarItem.OnItemSelectedListener() {
                public void onItemSelected(MenuBarItem item) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onBookChanged();
                    }
                }
            };
            menuItems.add(layoutItem);

            // Only inner pages get the enlarge item, matching the seventh button counted in
            // countButtonsForPage.
            if (pageType == WDPage.PageType.Page) {
                MenuBarItem bleedItem = new MenuBarItem();
                bleedItem.customView = null;
                bleedItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
                bleedItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed);
                bleedItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_bleed_h);
                bleedItem.listener = new MenuBarItem.OnItemSelectedListener() {
                    public void onItemSelected(MenuBarItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onEnlargeShrink();
                        }
                    }
                };
                menuItems.add(bleedItem);
            }

            MenuBarItem resetItem = new MenuBarItem();
            resetItem.customView = null;
            resetItem.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_DELETE);
            resetItem.icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete);
            resetItem.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_delete_h);
            resetItem.listener = new MenuBarItem.OnItemSelectedListener() {
                public void onItemSelected(MenuBarItem item) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onDelete();
                    }
                }
            };
            menuItems.add(resetItem);
        }

    }

    public void setItemsEnabled(boolean enabled) {
        // Applies the same flag to every item; the menu view's own enabled state is then set to
        // the inverse of enabled.
        for (MenuBarItem item : menuItems) {
            item.enabled = enabled;
        }

        if (enabled)
        {
            this.setEnabled(false);
        }else{
            this.setEnabled(true);
        }
    }

    /**
     * Sets the enabled state of a single menu item.
     *
     * @param slotIndex index of buttons
     * @param enabled whether the item is enabled
     */
    public void setItemEnabled(int slotIndex, boolean enabled) 
    {
        // An empty or null list is a no-op. An index past the end throws inside the try and is
        // caught and printed, so that call changes nothing.
        if( menuItems != null && menuItems.size() > 0 )
        {
            try {
                MenuBarItem item = menuItems.get(slotIndex);
                if (item != null) {
                    item.enabled = enabled;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void onPageChanged(WDPage page) {
        // Rebuilds only while the fragment is alive and is an edit-page fragment; otherwise the
        // menu keeps showing its previous items.
        if (photoBookFragmentRef == null || photoBookFragmentRef.get() == null) {
            return;
        }

        if (photoBookFragmentRef.get() instanceof WDEditPageFragment) {

            this.updateMenuForPage(page);
        }

    }


    /**
     * Rebuilds the menu for the given page and restores the previous enabled states of its items.
     *
     * @param page the page the menu is shown for
     */
    public void updateMenuForPage(final WDPage page) {
        // Enabled flags are collected in the old menu's order before refresh replaces the list and
        // rewrites the slot indices.
        if (page != null && photoBookFragmentRef.get() != null) {
            List<Boolean> previousStates = new ArrayList<Boolean>();
            for(MenuBarItem menuItem : menuItems ){
                // Null entries are skipped, which would shift later flags down one position; the
                // lists built in rebuildMenuForPage never contain nulls.
                if( menuItem == null ) continue;

                previousStates.add(menuItem.enabled);
            }
            // From here on the static slot indices describe the new page.
            refresh(photoBookFragmentRef.get().getContext(), page);
            // A new adapter is needed because the old one captured the previous page for its
            // per-line count.
            setMenuViewAdapter(new MenuViewAdapter() {
                @Override
                public int getItemHeight() {
                    return buttonHeightDp;
                }

                @Override
                public int getItemsPerLine() {
                    buttonsPerLine = countButtonsForPage(page);
                    return buttonsPerLine;
                }

                @Override
                public MenuBarItem getItem(int position) {
                    return WDEditMenuView.this.getMenuItem(position);
                }
            });
            // Each flag is read from the old list at the new page's slot index and written to that
            // same slot. A feature therefore keeps its state only when it sits at the same
            // position in both menus.
            if( isSocialBook() )
            {
                if (page.getPageType() == WDPage.PageType.CoverRear) {
                    this.setItemEnabled(WDEditMenuView.logoSlotIndex, previousStates.get(logoSlotIndex));
                    this.setItemEnabled(WDEditMenuView.profileSlotIndex, previousStates.get(profileSlotIndex));

                } else if(page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.Page){
                    this.setItemEnabled(WDEditMenuView.cropSlotIndex, previousStates.get(cropSlotIndex));
                    this.setItemEnabled(WDEditMenuView.backgroundSlotIndex, previousStates.get(backgroundSlotIndex));
                    this.setItemEnabled(WDEditMenuView.captionSlotIndex, previousStates.get(captionSlotIndex));
                    this.setItemEnabled(WDEditMenuView.changeShapeSlotIndex, previousStates.get(changeShapeSlotIndex));
                    this.setItemEnabled(WDEditMenuView.deleteSlotIndex, previousStates.get(deleteSlotIndex));
                }
            } else {
                this.setItemEnabled(WDEditMenuView.cropSlotIndex, previousStates.get(cropSlotIndex));
                this.setItemEnabled(WDEditMenuView.backgroundSlotIndex, previousStates.get(backgroundSlotIndex));
                this.setItemEnabled(WDEditMenuView.captionSlotIndex, previousStates.get(captionSlotIndex));
                this.setItemEnabled(WDEditMenuView.changeShapeSlotIndex, previousStates.get(changeShapeSlotIndex));
                this.setItemEnabled(WDEditMenuView.deleteSlotIndex, previousStates.get(deleteSlotIndex));
                this.setItemEnabled(WDEditMenuView.layoutSlotIndex, previousStates.get(layoutSlotIndex));
                // Only inner pages have an enlarge slot to restore.
                if (page.getPageType() == WDPage.PageType.Page) {
                    this.setItemEnabled(WDEditMenuView.enlargeSlotIndex, previousStates.get(enlargeSlotIndex));
                }
            }
        }

        // Runs even when page is null, so the base class redraws with whatever items are current.
        super.reloadMenu();
    }

    private static boolean isSocialBook() {
        // Reads the book currently held by PhotoBookManager, so slot assignment, counts and item
        // choice follow the book that is current at call time.
        return PhotoBookManager.getInstance().getCurrentBook().isSocialBook();
    }

    private static int countButtonsForPage(WDPage page) {
        // Gives the button count that sizes each line. A normal book's inner page counts 7 and its
        // covers 6; a social rear cover counts 2; social front covers and pages count 5.
        WDPage.PageType pageType = WDPage.PageType.Page;
        if (page != null) {
            pageType = page.getPageType();
        }
        int btnCnt = 0;

        boolean bSocialBook = isSocialBook();
        if (bSocialBook) {
            if (pageType == WDPage.PageType.CoverRear) {
                btnCnt = 2;
            } else if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.Page) {
                btnCnt = 5;
            } else {
                btnCnt = 6;
            }
        } else {
            if (pageType == WDPage.PageType.Page) {
                btnCnt = 7;      // normal page menu contains bleed button
            } else {
                btnCnt = 6;
            }
        }
        return btnCnt;
    }

    @Override
    protected void layoutButtons() {

        // Buttons go into the FrameLayout with id main_layout, placed by the margins from
        // createButtonLayoutParams.
        Rect rect = this.getMenuBarRect();
        int buttonHeight = getMenuButtonHeight();
        FrameLayout mainLayout = (FrameLayout) this.findViewById(R.id.main_layout);
        for (int i = 0; i < items.size(); ++i) {
            final MenuBarItem item = items.get(i);
            if (item.customView == null) {
                WDMenuViewButton menuButton;
                // Existing button views are reused by position and re-bound, so repeated layouts
                // update buttons rather than multiply them.
                if (buttonViews.size() > i) {
                    menuButton = (WDMenuViewButton) buttonViews.get(i);

                } else {
                    menuButton = new WDMenuViewButton(context);
                }
                // The listener captures this item, so a reused button triggers whichever item now
                // occupies its position.
                WDMenuViewButton.OnButtonClickListener buttonLisener = new WDMenuViewButton.OnButtonClickListener() {

                    @Override
                    public void onClick(WDMenuViewButton menuViewButton) {
                        if (item.listener != null) {
                            item.listener.onItemSelected(item);
                        }
                    }
                };

                menuButton.bind(item.icon, item.highlightIcon, item.title, buttonLisener);
                menuButton.setEnable(item.enabled);
                boolean bInserted = false;
                // Runs after bind and setEnable so the button shows the item's current enabled
                // state.
                menuButton.refreshState();

                // Plain View equality, which is identity, tells whether a reused button is already
                // in buttonViews; only a newly created one is appended.
                for (View v : buttonViews) {
                    if(v.equals(menuButton)){
                        bInserted = true;
                        break;
                    }else{
                        bInserted = false;
                    }
                }

                if (bInserted == false) {
                    buttonViews.add(menuButton);
                }



                FrameLayout.LayoutParams lp = createButtonLayoutParams(rect, buttonHeight, i);

                // A button with no parent is new to the layout; a reused one already attached only
                // gets its params updated.
                if (menuButton.getParent() == null) {
                    mainLayout.addView(menuButton, lp);
                } else {
                    mainLayout.updateViewLayout(menuButton, lp);
                }
                // Keeps the button drawn above other children of main_layout.
                mainLayout.bringChildToFront(menuButton);

            } else {
                // Custom views skip button binding and are added as they are.
                mainLayout.addView(item.customView);
                buttonViews.add(item.customView);
            }
        }

    }

    /**
     *
     * @param positionIndex index of the button
     * @return the side padding ("paddingX") and the space between buttons ("btnSpace")
     */
    public Map<String, Double> computeButtonLayout(int positionIndex) {
        // Uses the display's full pixel width rather than the menu's own width, with one entry per
        // key for the caller.
        Map<String, Double> layout = new HashMap<>();

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        double btnWidth = this.getIconOrViewWidth();
        int btnCount = getButtonsInRow(positionIndex);
        double paddingX;
        double minSpaceRatio;

        // The shorter first row of an uneven split starts at a full button of padding with ratio
        // 1.5; other rows start at half a button with ratio 2. For example, 7 items on 2 lines
        // gives 7 % 2 = 1 and 7 / 2 = 3, so positions 0 to 2 take the first setting.
        if(itemCount%getLines() != 0 && positionIndex < itemCount/getLines()) {
            minSpaceRatio = 1.5;
            paddingX = btnWidth * 1.0;
        } else {
            paddingX = btnWidth * 0.5;
            minSpaceRatio = 2.0;
        }

        // widen the side padding until the space between buttons is small enough
        while (true) {
            // Padding grows in 5 px steps until the gap is no wider than a button or gap/padding
            // drops below the ratio. With width 1080, button width 100, 6 buttons and ratio 2,
            // padding 50 gives gap 196 (ratio 3.92). The loop first stops at padding 95, gap 178,
            // ratio 1.87.
            double btnSpace = (width - paddingX * 2.0) / (btnCount - 1);
            if (btnSpace <= btnWidth || btnSpace * 1.0 / paddingX < minSpaceRatio) {
                layout.put("paddingX", paddingX);
                layout.put("btnSpace", btnSpace);
                return layout;
            }
            paddingX += 5.0;
        }
    }


    /**
     * The left margin puts the button's centre at paddingX plus span times btnSpace, and the top
     * margin centres the button vertically within its row band.
     */
    private FrameLayout.LayoutParams createButtonLayoutParams(Rect rect, int height, int itemIndex) {
        FrameLayout.LayoutParams lp;
        double x = 0;
        double y = 0;


        int buttonsInRow = getButtonsInRow(itemIndex);
        int btnWidth = getButtonWidth(itemIndex);
        // computeButtonLayout runs twice, once per value, repeating the padding search each time.
        double paddingX = computeButtonLayout(itemIndex).get("paddingX");
        double btnSpace = computeButtonLayout(itemIndex).get("btnSpace");

        Logger.i("WDEditMenuView", "paddingX  " + paddingX + ", btnSpace  " + btnSpace + ", btnWidth:  " + btnWidth);
        // span is the button's column within its row. With 7 items on 2 lines, the first row holds
        // indices 0 to 2 (span 0 to 2). The second row holds 3 to 6, shifted by one so they get
        // span 0 to 3.
        int span = itemIndex % buttonsInRow;
        if( itemCount % getLines() != 0 && itemIndex > (itemCount/getLines() - 1) ) {
            span = (itemIndex + 1) % buttonsInRow;
        }
        // Continuing the spacing example with button width 100, span 2 gives 95 + 2 × 178 − 50 =
        // 401.
        x = paddingX + span * btnSpace - btnWidth * 0.5;

        Rect pos = getButtonRect(itemIndex);
        // Offset from the bar's top: the row's top relative to the bar, plus half the row height,
        // minus half the button height. With 60 px rows and 60 px buttons, row 1 gives 60 + 30 −
        // 30 = 60.
        y = (pos.top - rect.top) + pos.height() * 0.5 - height * 0.5;
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        lp.width = (int) btnWidth;
        lp.height = (int) height;

        return lp;
    }

    @Override
    protected void updateButtonLayouts() {
        // Two items get a fixed arrangement chosen by button title; any other count uses the
        // general placement.
        if (itemCount == 2) {
            int btnIndex = 0;

            int buttonHeight = this.getMenuButtonHeight();
            Rect rect = this.getMenuBarRect();
            // The menu's own height is set to the bar rectangle's height before the buttons are
            // positioned.
            FrameLayout.LayoutParams menuLp = (FrameLayout.LayoutParams) this.getLayoutParams();
            menuLp.height = rect.height();
            this.setLayoutParams(menuLp);
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Iterates over buttonViews, so any button views left over from a larger earlier menu
            // are visited as well.
            for (btnIndex = 0; btnIndex < buttonViews.size(); ++btnIndex) {

                int buttonWidth = getButtonWidth(btnIndex);

                View view = buttonViews.get(btnIndex);

                // Buttons are told apart by their displayed text, so this depends on the logo and
                // profile titles matching these string resources.
                String btnTitle = ((WDMenuViewButton) view).getDescText().getText().toString();

                // Buttons with no title keep their current params and visibility.
                if( TextUtils.isEmpty(btnTitle) ){
                    continue;
                }
                Rect pos = getButtonRect(btnIndex);
                double y = (pos.top - rect.top) + pos.height() * 0.5 - buttonHeight * 0.5;

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.topMargin = (int) y;
                lp.width = buttonWidth;
                lp.height = buttonHeight;
                if (btnTitle.equals(context.getString(R.string.MENU_TXT_SOCIAL_LOGO))) {
                    // The logo is centred at 37.5% of the display width; with width 1080 and
                    // button width 150, the left margin is 405 − 75 = 330.
                    lp.leftMargin = (int) (width * 0.375 - buttonWidth * 0.5);
                    ((ViewGroup) this.findViewById(R.id.main_layout)).updateViewLayout(view, lp);
                } else if( btnTitle.equals(context.getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO) )) {
                    // The left edge sits right of the midpoint by half the gap between a quarter
                    // width and the button width. With 1080 and 150 that is 540 + 60 = 600,
                    // centring the button at 675 (62.5%), which mirrors the logo whenever the
                    // button is no wider than a quarter width.
                    lp.leftMargin = (int) (width * 0.5 + Math.abs(width * 0.25 - buttonWidth) * 0.5);
                    ((ViewGroup) this.findViewById(R.id.main_layout)).updateViewLayout(view, lp);
                } else  {
                    // Any other titled button is hidden in this mode.
                    view.setVisibility(View.GONE);
                }
            }
        } else {
            int btnIndex = 0;

            int buttonHeight = this.getMenuButtonHeight();
            Rect rect = this.getMenuBarRect();
            FrameLayout.LayoutParams menuLp = (FrameLayout.LayoutParams) this.getLayoutParams();
            menuLp.height = rect.height();
            this.setLayoutParams(menuLp);


            for (btnIndex = 0; btnIndex < buttonViews.size(); ++btnIndex) {

                View view = buttonViews.get(btnIndex);
                // Restores visibility for buttons hidden by the two-item branch on an earlier
                // page.
                if ( view.getVisibility() != View.VISIBLE ) {
                    view.setVisibility(View.VISIBLE);
                }
                FrameLayout.LayoutParams lp = createButtonLayoutParams(rect, buttonHeight, btnIndex);
                ((ViewGroup) this.findViewById(R.id.main_layout)).updateViewLayout(view, lp);

            }
        }
    }

    @Override
    protected Rect getButtonRect(int index) {

        // If all items fit on one line, the whole bar rectangle is returned. Otherwise the result
        // is the band for the item's row: one itemHeight tall, spanning the bar's width from x 0.
        int k = this.getLimitCountEachLine();
        double btnHeight = this.itemHeight;
        Rect barRect = this.getMenuBarRect();
        Rect rect = barRect;

        if (itemCount > k) {

            int row = getRowIndex(index);
            // Example: bar top 500 and itemHeight 60 put row 1 at 560 to 620.
            double top = barRect.top + btnHeight * row;
            rect = new Rect((int) 0, (int) top, (int) (0 + barRect.width()), (int) (top + btnHeight));
        }
        return rect;

    }

    /**
     * Uneven counts give the extra button to later rows. For 7 items on 2 lines, span is 8 / 2 = 4
     * and the index is shifted by one, so indices 0 to 2 map to row 0 and 3 to 6 to row 1. For 6
     * items on 2 lines, span is 3 and the row is index / 3.
     */
    public int getRowIndex(int itemIndex) {
        int span = itemCount/getLines();
        if (itemCount % getLines() != 0) {
            span = (itemCount + 1)/getLines();
            itemIndex = itemIndex + 1;
        }
        int row = itemIndex / span;
        return row;
    }

    /**
     * Length of the item's row: with 7 items on 2 lines, indices 0 to 2 get 3 and indices 3 to 6
     * get 4. Evenly divided counts give itemCount / lines for every index.
     */
    public int getButtonsInRow(int itemIndex){
        int buttonsInRow = itemCount/getLines();
        if(itemCount%getLines() != 0 && itemIndex > (itemCount/getLines() - 1) ) {
            buttonsInRow = itemCount/getLines() + 1;
        }
        return buttonsInRow;
    }
}
