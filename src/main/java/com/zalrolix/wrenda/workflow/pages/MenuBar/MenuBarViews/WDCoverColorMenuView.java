/*
 * Builds a background menu for a page and marks which of its color, pattern and theme buttons
 * matches the page's current background option. The factory creates the view, builds its items,
 * then installs an adapter that reads the item count and items back from that same view.
 * refreshSelection runs the parent's refresh, then walks every item and picks a selection rule by
 * button kind and by the option's background type. getMenuList filters the developer-supplied menu
 * list against the page template's blacklist; both methods read page, so setPage changes what
 * later refreshes and rebuilds see.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDCoverColorMenuView extends WDBackgroundColorAndPatternMenuView {

    /**
     * Page whose color option, solid color and pattern name decide selection; refreshSelection
     * dereferences it without a null check, while getMenuList tolerates null.
     */
    protected WDPage page;

    public WDCoverColorMenuView(Context context, WDPage page) {
        super(context);
        this.page = page;
    }

    public static WDCoverColorMenuView createInstance(Context context, WDPage page, boolean bHasAddButtons) {
        WDCoverColorMenuView menuView = new WDCoverColorMenuView(context, page);
        // Items are built before the adapter is installed, since the adapter answers from this
        // view's totalItems and getItem.
        menuView.createMenuViewItems(context, bHasAddButtons);

        menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
            @Override
            public int getMaxItemCount() {
                return maxItemCount;
            }

            @Override
            public int getTotalItems() {
                return menuView.totalItems;
            }

            @Override
            public MenuItem3 getItem(int index) {
                return menuView.getItem(index);
            }
        });

        return menuView;

    }

    @Override
    public void refreshSelection(Activity activity, boolean bWithAnimation, MenuBarCallbacks.MenuBarCallback callback) {
        // The parent refresh runs first, so the selection states set in the loop below are the
        // last ones applied.
        super.refreshSelection(activity, bWithAnimation, callback);

        BackgroundOption selectedOption = page.getColorOption();
        String patternName = selectedOption.getName();

        Logger.i("ThemePatternColor", "WDCoverColorMenuView  show patternName: " + patternName);
        // A color button is matched only when the option type is COLOR and a pattern button only
        // when it is PATTERN; color or pattern buttons under any other type fall through to the
        // final branch and are deselected.
        for (MenuItem3 item : items) {
            if ((item.view instanceof WDCircleColorButton) && (selectedOption.getBackgroundType() == MenuItem2.BackgroundType.COLOR)) {
                WDCircleColorButton colorButton = (WDCircleColorButton) item.view;
                // Exact equality with the page's solid color; any difference in the color value
                // leaves the button unselected.
                if (colorButton.getColor() == page.getSolidColor()) {
                    colorButton.setSelected(true);
                } else {
                    colorButton.setSelected(false);
                }
            } else if ((item.view instanceof WDCirclePatternButton) && (selectedOption.getBackgroundType() == MenuItem2.BackgroundType.PATTERN)) {
                WDCirclePatternButton patternButton = (WDCirclePatternButton) item.view;
                // A button with a null pattern name never matches, and case is ignored, so Dots
                // and dots select the same button.
                if (((WDCirclePatternButton) item.view).getPatternName() != null && ((WDCirclePatternButton) item.view).getPatternName().equalsIgnoreCase(page.getPatternName())) {
                    patternButton.setSelected(true);
                } else {
                    patternButton.setSelected(false);
                }
            } else if (item.view instanceof WDCircleThemeButton) {
                WDCircleThemeButton themeButton = (WDCircleThemeButton) item.view;
                // Under a THEME option a theme button is selected only when it carries a
                // MenuBackground and its theme name equals the option's name, ignoring case.
                if (selectedOption.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
                    if (themeButton.getWDBackground() != null && themeButton.getWDBackground() instanceof MenuBackground && themeButton.getThemeName().equalsIgnoreCase(selectedOption.getName())) {
                        themeButton.setSelected(true);
                    } else {
                        themeButton.setSelected(false);
                    }
                } else {
                    // Under a color or pattern option a theme button stays selected on a regular
                    // page when the page's current option is one of that theme's color options, so
                    // the theme reads as active while one of its colors or patterns is chosen.
                    MenuBackground menuBackground = (MenuBackground) themeButton.getWDBackground();
                    if (page.getPageType() == WDPage.PageType.Page && menuBackground != null && menuBackground.getColorOptions() != null
                            && menuBackground.getColorOptions().contains(page.getColorOption()))
                        themeButton.setSelected(true);
                    else
                        themeButton.setSelected(false);
                }
            } else {
                item.view.setSelected(false);
            }
        }
    }

    @Override
    protected MenuItem2[] getMenuList(boolean isDefaultLanguage) {
        // Starts from the developer-provided list for the given language flag.
        MenuItem2[] menuItems = DeveloperPreference.getMenuList(isDefaultLanguage);
        List<MenuItem2> items = new ArrayList<>();

        // Defaults to an empty list, so the filter below keeps every item when the page, its
        // template or the blacklist is missing.
        List<MenuItem2> excludedItems = new ArrayList<>();
        if (page != null && page.getTemplate() != null && page.getTemplate().getBgColorBlacklist() != null) {
            excludedItems = page.getTemplate().getBgColorBlacklist();
        }

        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                // Membership uses MenuItem2 equality through contains; for example five items with
                // two blacklisted give three, in their original order.
                if (!excludedItems.contains(menuItems[i])) {
                    items.add(menuItems[i]);
                }
            }
        }

        // A null source list yields an empty array rather than null.
        MenuItem2[] result = new MenuItem2[items.size()];
        items.toArray(result);

        return result;
    }

    /**
     * Only swaps the reference; button selection reflects the new page once refreshSelection runs
     * again.
     */
    public void setPage(WDPage page) {
        this.page = page;
    }

}
