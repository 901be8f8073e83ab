/*
 * Narrows the cover color menu to the color options of one theme, shown as a single row.
 * getMenuList builds the items from the theme's option list with its first entry moved to the end.
 * initViews and layoutRows show and size only the pattern row in portrait or only the color row in
 * landscape, hiding the theme row and title. refreshSelection selects a pattern button only when
 * the page's option is a pattern whose name matches, and deselects every other item.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDPageThemePatternMenuView extends WDCoverColorMenuView {

    /**
     * Theme whose color options become the menu; getMenuList dereferences it without a null check,
     * so it must be non-null before items are built.
     */
    private MenuBackground themeBackground;

    public WDPageThemePatternMenuView(Context context, WDPage page, MenuBackground themeBackground) {
        super(context, page);
        this.themeBackground = themeBackground;
    }

    public static WDPageThemePatternMenuView createInstance(Context context, WDPage page, boolean bHasAddButtons, final MenuBackground themeBackground) {
        WDPageThemePatternMenuView menuView = new WDPageThemePatternMenuView(context, page, themeBackground);
        // Runs after the constructor has stored themeBackground, which getMenuList reads while the
        // items are built.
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
        // The parent pass sets color, pattern and theme selection first; every branch of the loop
        // below then sets each item's state again.
        super.refreshSelection(activity, bWithAnimation, callback);

        String patternName = page.getPatternName();
        BackgroundOption selectedOption = page.getColorOption();
        Logger.i("ThemePatternColor", "WDPageThemePatternMenuView  show patternName: " + patternName);
        for (MenuItem3 item : items) {
            // Only pattern buttons can end up selected here; color and theme buttons are always
            // cleared, even when the option type is COLOR or THEME.
            if ((item.view instanceof WDCirclePatternButton) && (selectedOption.getBackgroundType() == MenuItem2.BackgroundType.PATTERN)) {
                WDCirclePatternButton patternButton = (WDCirclePatternButton) item.view;
                Logger.i("ThemePatternColor", "WDPageThemePatternMenuView button getPatternName: " + patternButton.getPatternName());
                if (patternButton.getPatternName() != null && patternButton.getPatternName().equalsIgnoreCase(patternName)) {
                    patternButton.setSelected(true);
                } else {
                    patternButton.setSelected(false);
                }
            } else {
                item.view.setSelected(false);
            }
        }
    }

    @Override
    protected MenuItem2[] getMenuList(boolean isDefaultLanguage) {
        // Sized from the same option list, so it has exactly the copied list's length and toArray
        // fills it in place.
        MenuItem2[] result = new MenuItem2[themeBackground.getColorOptions().size()];
        List<MenuItem2> items = new ArrayList<>(themeBackground.getColorOptions());
        // Moves the first option to the end, so options A, B, C become B, C, A; an empty list
        // stays empty.
        if (items.size() > 0) {
            items.remove(0);
            items.add(themeBackground.getColorOptions().get(0));
        }
        items.toArray(result);

        return result;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Portrait shows only the pattern row and landscape only the color row, and layoutRows
        // sizes whichever row is visible.
        if (!PageViewUtils.isScreenLandscape(getContext())) {
            colorRow.setVisibility(GONE);
            patternRow.setVisibility(VISIBLE);
        } else {
            colorRow.setVisibility(VISIBLE);
            patternRow.setVisibility(GONE);
        }
        // Theme row and title are hidden in both orientations, which is why getLines reports a
        // single line.
        themeRow.setVisibility(GONE);
        titleLayout.setVisibility(GONE);
    }

    @Override
    protected void layoutRows() {

        if (!PageViewUtils.isScreenLandscape(getContext())) {
            // The visible row takes the full menu bar bounds; for example a 1080 by 180 px bar
            // makes the row 1080 by 180 px.
            Rect bounds = getMenuBarRect();

            //resize patternRow
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) patternRow.getLayoutParams();
            params.height = bounds.height();
            params.width = bounds.width();
            patternRow.setLayoutParams(params);
        } else {
            Rect bounds = getMenuBarRect();

            //resize colorRow
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) colorRow.getLayoutParams();
            params.height = bounds.height();
            params.width = bounds.width();
            colorRow.setLayoutParams(params);
        }
    }

    @Override
    public int getLines() {
        // One line in both orientations, since initViews leaves exactly one row visible.
        return 1;
    }

}
