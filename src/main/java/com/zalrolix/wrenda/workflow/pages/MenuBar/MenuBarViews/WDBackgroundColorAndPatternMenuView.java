/*
 * Builds the page background menu: a horizontally scrolling set of round buttons for colours,
 * patterns and themes, taken from the developer-preference menu list. createInstance builds one
 * button per entry, counts each type, and wires an adapter so the superclass can hand the items
 * back through menuItems and itemCount. addItemsToUI puts the buttons into rows, layoutRows sizes
 * those rows, and layoutItems then places each button by absolute margins in a posted runnable.
 * Portrait uses three rows, one per type, with a title above each row, while landscape puts every
 * button into the colour row. Tapping a button selects only that button and reports its background
 * option to the listener.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.SyncHorizontalScrollView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

public class WDBackgroundColorAndPatternMenuView extends WDMenuView {

    /**
     * Cap that the adapter reports from getCount, separate from the real number of entries that
     * getLength reports.
     */
    public static int maxItemCount = 70;

    protected SyncHorizontalScrollView colorScroll;
    protected SyncHorizontalScrollView patternScroll;
    protected SyncHorizontalScrollView themeScroll;
    protected DeskRootView colorRow;
    protected DeskRootView patternRow;
    protected DeskRootView themeRow;
    /**
     * Number of entries in the menu list, or 0 if the list was null or empty.
     */
    protected int totalItems = 0;
    /**
     * Built once in createMenuViewItems, in menu-list order, and never rebuilt; clearViews
     * detaches the buttons but keeps this list.
     */
    protected List<MenuItem3> items = null;
    protected FrameLayout titleLayout;
    protected LinearLayout scrollsLayout;
    /**
     * Section sizes from createMenuViewItems; getSectionIndex and getIndexInSection split the flat
     * index at colorCount and colorCount + patternCount.
     */
    private int colorCount = 0;
    private int patternCount = 0;
    private int themeCount = 0;
    List<TextView> titleViews = new ArrayList<>();
    private OnColorSelectedListener colorListener;
    /**
     * Natural height of one title label, measured in addItemsToUI; it stays 0 until a portrait
     * pass has run.
     */
    private int titleHeight = 0;
    /**
     * Row titles in section order: index 0 colour, 1 pattern, 2 theme, which matches
     * getSectionIndex.
     */
    private int[] titleResIds =
            {
                    R.string.TXT_MENU_BACKGROUND_COLOR,
                    R.string.TXT_MENU_BACKGROUND_PATTERN,
                    R.string.TXT_MENU_BACKGROUND_THEME
            };

    public WDBackgroundColorAndPatternMenuView(Context context) {
        super(context);
    }

    /**
     * The buttons must exist before the adapter is set, because the adapter reads totalItems and
     * the item list straight from this view.
     */
    public static WDBackgroundColorAndPatternMenuView createInstance(Context context, boolean showTheme) {
        final WDBackgroundColorAndPatternMenuView menuView = new WDBackgroundColorAndPatternMenuView(context);

        menuView.createMenuViewItems(context, showTheme);

        // getLength gives the true item total, while getCount always returns maxItemCount whatever
        // the list holds.
        menuView.setMenuViewAdapter(new MenuViewAdapter() {
            @Override
            public int getCount() {
                return maxItemCount;
            }

            @Override
            public int getLength() {
                return menuView.totalItems;
            }

            @Override
            public MenuItem3 getItem(int index) {
                return menuView.getItem(index);
            }
        });

        return menuView;
    }

    /**
     * Inflates the three-row layout into this view and caches its scroll views, the row containers
     * and the title overlay, which every later layout step uses.
     */
    @Override
    protected void initViews() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wd_menu_view_page_bg, this, true);

        this.scrollsLayout = this.findViewById(R.id.layout_scrolls);
        this.colorScroll = (SyncHorizontalScrollView) this.findViewById(R.id.scroll_color);
        this.patternScroll = (SyncHorizontalScrollView) this.findViewById(R.id.scroll_pattern);
        this.themeScroll = (SyncHorizontalScrollView) this.findViewById(R.id.scroll_theme);
        this.colorRow = this.findViewById(R.id.row_color);
        this.patternRow = this.findViewById(R.id.row_pattern);
        this.themeRow = this.findViewById(R.id.row_theme);
        this.titleLayout = this.findViewById(R.id.layout_title);
    }

    /**
     * Detaches buttons and titles from their parents but keeps the item list, so the same button
     * objects can be added again by the next addItemsToUI.
     */
    @Override
    public void clearViews() {
        this.colorRow.removeAllViews();
        this.patternRow.removeAllViews();
        this.themeRow.removeAllViews();
        this.titleLayout.removeAllViews();
        this.buttonViews.clear();

        // Scrolls back to the start so a rebuilt menu opens at its first button and not at an old
        // offset.
        this.colorScroll.scrollTo(0, 0);
        this.patternScroll.scrollTo(0, 0);
        this.themeScroll.scrollTo(0, 0);

        super.clearViews();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.colorListener = listener;
    }

    /**
     * Wraps each menu entry in a round button of the matching kind and counts how many of each
     * kind there are.
     */
    protected void createMenuViewItems(Context context, boolean showTheme) {
        this.items = new ArrayList<MenuItem3>();

        MenuItem2[] colors = getMenuList(showTheme);

        if (colors != null && colors.length > 0) {
            this.totalItems = colors.length;
            int colorCount = 0;
            int patternCount = 0;
            int themeCount = 0;
            // Sections are later found from the counts alone, so a button lands in the row of its
            // own type only if the list holds all colours first, then patterns, then themes.
            for (int i = 0; i < colors.length; i++) {

                WDCircleButton circleButton = null;

                if (colors[i].getType() == MenuItem2.BackgroundType.COLOR) {
                    circleButton = new WDCircleBgColorButton(context, (ColorBackgroundOption) colors[i]);
                    colorCount++;
                } else if (colors[i].getType() == MenuItem2.BackgroundType.PATTERN) {
                    circleButton = new WDCirclePatternButton(context, (PatternOption) colors[i]);
                    patternCount++;
                } else if (colors[i].getType() == MenuItem2.BackgroundType.THEME) {
                    circleButton = new WDCircleThemeButton(context, (MenuBackground) colors[i]);
                    themeCount++;
                }

                // Each button reports back to this view, which makes the tapped button the only
                // selected one and passes its background option to the colour listener if one is
                // set.
                circleButton.listener = new WDCircleButton.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(final WDCircleButton sender) {
                        WDBackgroundColorAndPatternMenuView.this.setSelected(sender);

                        if (WDBackgroundColorAndPatternMenuView.this.colorListener != null) {
                            WDBackgroundColorAndPatternMenuView.this.colorListener.onColorSelected(sender.getWDBackground());
                        }

                    }
                };

                // Starting size is a 60dp square centred vertically at the left edge; layoutItems
                // later overwrites the gravity, margins, width and height.
                int width = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = 0;
                circleButton.setLayoutParams(layoutParams);

                MenuItem3 item = new MenuItem3();

                item.view = circleButton;
                item.iconBitmap = null;
                item.title = "";
                // The item listener does nothing because selection is handled by the button's own
                // listener.
                item.listener =
                        new MenuItem3.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(MenuItem3 item) {
                            }
                        };

                this.items.add(item);
            }
            // Locals are copied to the fields only after the loop, so the fields are not left
            // holding counts from an unfinished pass.
            this.colorCount = colorCount;
            this.patternCount = patternCount;
            this.themeCount = themeCount;
        } else {
            // With no data the item list stays empty and totalItems stays 0, so the adapter
            // reports no items.
            Logger.e("WDBackgroundColorAndPattern", "createMenuViewItems: menu data init error, no colors data");
        }
    }

    protected MenuItem2[] getMenuList(boolean showTheme) {
        return DeveloperPreference.getMenuList(showTheme);
    }


    /**
     * Returns null for an index outside the item list rather than throwing.
     */
    public MenuItem3 getItem(int index) {
        if (index >= 0 && index < this.items.size()) {
            return this.items.get(index);
        }

        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);
    }


    /**
     * Matches each button's background option to the current book's background with equals; if
     * there is no book, selected is null, which equals never matches, so every button is cleared.
     */
    @Override
    public void refreshSelection(Activity activity, boolean showTheme, MenuBarCallbacks.MenuBarCallback callback) {
        super.refreshSelection(activity, showTheme, callback);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        MenuItem2 selected = book != null ? book.getBackgroundColor() : null;

        for (MenuItem3 item : this.items) {
            if (item.view instanceof WDCircleButton) {
                WDCircleButton circleButton = (WDCircleButton) item.view;
                if (circleButton.getWDBackground() != null && circleButton.getWDBackground().equals(selected)) {
                    circleButton.setSelected(true);
                } else {
                    circleButton.setSelected(false);
                }
            }
        }
    }

    /**
     * Selects the tapped button and clears the rest; every item view is cast to WDCircleButton,
     * and all views built by createMenuViewItems are of that type.
     */
    private void setSelected(WDCircleButton circleButton) {
        circleButton.setSelected(true);
        for (MenuItem3 item : this.items) {
            WDCircleButton button = (WDCircleButton) item.view;
            if (button != circleButton) {
                button.setSelected(false);
            }
        }
    }

    /**
     * Portrait gives (4.5 - 1) = 3.5 gaps between the first and last visible centres, so a fifth
     * button is centred on the right edge and shows half its width.
     */
    private float getVisibleCountOneLine() {
        if (PageViewUtils.isScreenLandscape(this.getContext())) {
            return 9.5f;
        }
        return 4.5f;
    }

    /**
     * Adds the adapter's views to the rows and records them in buttonViews in index order, which
     * layoutItems relies on; in portrait it also creates the three title labels.
     */
    @Override
    protected void addItemsToUI() {
        // Stops if the superclass has no item list or claims more items than the list holds.
        if (this.menuItems == null || this.itemCount > this.menuItems.size()) {
            Logger.e("WDBackgroundColorAndPattern", "addItemsToUI: view items is null");
            return;
        }

        for (int i = 0; i < this.itemCount; ++i) {
            // In landscape every button, whatever its type, goes into the colour row.
            if (PageViewUtils.isScreenLandscape(this.getContext())) {
                MenuItem3 item = this.menuItems.get(i);
                if (item.view != null) {
                    this.colorRow.addView(item.view);
                    this.buttonViews.add(item.view);
                }
            } else {
                // In portrait the section index picks the row: 0 colour, 1 pattern, 2 theme.
                int sectionIndex = getSectionIndex(i);
                MenuItem3 item = this.menuItems.get(i);
                if (item.view != null) {
                    if (sectionIndex == 0) {
                        this.colorRow.addView(item.view);
                    } else if (sectionIndex == 1) {
                        this.patternRow.addView(item.view);
                    } else if (sectionIndex == 2) {
                        this.themeRow.addView(item.view);
                    }
                }
                this.buttonViews.add(item.view);
            }

        }

        if (!PageViewUtils.isScreenLandscape(this.getContext())) {

            this.titleViews.clear();
            // All three titles are created even if a section has no buttons; a section without
            // buttons never gets a first button, so its title stays hidden.
            for (int i = 0; i < 3; i++) {
                TextView textView = new TextView(getContext());
                textView.setText(this.titleResIds[i]);
                textView.setTextSize(11);
                textView.setTextColor(getResources().getColor(R.color.clrWhite));
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                // Stays hidden until layoutItems places it above the first button of its section.
                textView.setVisibility(GONE);
                this.titleLayout.addView(textView, layoutParams);
                this.titleViews.add(textView);
            }
            // Measures with no size limits to get the label's natural height; the three titles
            // share one text size, so the first stands for all of them.
            this.titleViews.get(0).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            this.titleHeight = this.titleViews.get(0).getMeasuredHeight();
        }
    }

    /**
     * Row count for this menu: one row in landscape, one per section in portrait.
     */
    @Override
    public int getLines() {
        if (PageViewUtils.isScreenLandscape(this.getContext())) {
            return 1;
        }
        return 3;
    }

    /**
     * In portrait the top is raised by titleHeight so that the bar also covers the title band
     * above the buttons.
     */
    @Override
    protected Rect getMenuBarRect() {
        if (PageViewUtils.isScreenLandscape(this.getContext())) {
            return super.getMenuBarRect();
        }

        Rect rect = super.getMenuBarRect();
        rect.top -= this.titleHeight;
        return rect;
    }

    /**
     * Computes a shared left margin and spacing from the screen width, sizes the rows, then places
     * every button and title in a runnable posted to the colour row.
     */
    @Override
    protected void layoutItems() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        double itemWidth = getIconOrViewWidth();
        final int lines = getLines();
        // The margin starts at half an item width; the loop below only makes it larger.
        double itemMargin = itemWidth * 0.5;
        final int columns = this.itemCount / lines;//单行最多容纳几个
        // grow the side margin until the item spacing fits
        while (true) {
            double itemSpace = (screenWidth - 2 * itemMargin) / (getVisibleCountOneLine() - 1);
            // Example in portrait, width 1080 and item 120: the margin starts at 60 and the space
            // is 274.3; at 120 the space is 240 and the ratio is exactly 2, so it grows once more
            // to 121 and stops with a space of about 239.4.
            if(itemSpace>itemWidth && itemSpace*1.0/itemMargin>=2){
                itemMargin+=1;
            }
            else{
                break;
            }
        }
        final double marginX = itemMargin;
        // spacingX is the distance between the centres of neighbouring buttons, recomputed from
        // the final margin.
        final double spacingX = (screenWidth - 2 * itemMargin) / (getVisibleCountOneLine() - 1);
        Rect menuRect = this.getMenuBarRect();

        final Rect menuBackgroundRect = menuRect;
        // Row sizes are set before any button is placed, so the rows have their final size when
        // the posted code runs.
        layoutRows();

        if (this.buttonViews.size() > 0) {
            // The right padding is the gap left of the first button: marginX 121 and a width of
            // 120 give 61, so the last button ends with the same gap.
            int lastX = (int) (marginX - this.getItemWidth(this.buttonViews.size() - 1) * 0.5f);
            this.colorRow.setPadding(0, 0, lastX, 0);
            this.patternRow.setPadding(0, 0, lastX, 0);
            this.themeRow.setPadding(0, 0, lastX, 0);
        }

        // Posting delays placement until the pending layout pass has run; it reads this view's
        // layout params as FrameLayout params.
        this.colorRow.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) WDBackgroundColorAndPatternMenuView.this.getLayoutParams();
                if (layoutParams == null) {
                    Logger.e("WDBackgroundColorAndPattern", "menu param is null");
                    return;
                }

                // This view's height is set to the menu rect, which in portrait includes the title
                // band.
                layoutParams.height = menuRect.height();
                WDBackgroundColorAndPatternMenuView.this.setLayoutParams(layoutParams);

                int menuButtonHeight = WDBackgroundColorAndPatternMenuView.this.getMenuButtonHeight();

                for (int i = 0; i < WDBackgroundColorAndPatternMenuView.this.buttonViews.size(); i++) {
                    int itemWidth = WDBackgroundColorAndPatternMenuView.this.getItemWidth(i);

                    int indexInSection = getIndexInSection(i);
                    int sectionIndex=getSectionIndex(i);
                    // marginX is the centre of the first button: centre 121 minus half of 120
                    // gives a left edge of 61, and each following button is spacingX further
                    // right.
                    double itemLeft = marginX + (double)indexInSection * spacingX - (double)itemWidth * 0.5;
                    Rect rect = WDBackgroundColorAndPatternMenuView.this.getItemRect(i);
                    // getItemRect always returns the first row band, so this top centres the
                    // button within its own row container, not within the whole menu.
                    double itemTop = (double)(rect.top - menuBackgroundRect.top + rect.height() * 0.5f - menuButtonHeight * 0.5f);

                    if(!PageViewUtils.isScreenLandscape(WDBackgroundColorAndPatternMenuView.this.getContext())) {
                        // Example with titleHeight 30: section 0 moves down 30, section 1 moves 30
                        // - 10 - 15 = 5, section 2 moves 30 - 20 - 15 = -5, using integer
                        // division.
                        itemTop += WDBackgroundColorAndPatternMenuView.this.titleHeight - WDBackgroundColorAndPatternMenuView.this.titleHeight * sectionIndex/3;

                        if(sectionIndex>0){
                            itemTop -= WDBackgroundColorAndPatternMenuView.this.titleHeight/2;
                        }
                    }

                    Rect itemRowRect = WDBackgroundColorAndPatternMenuView.this.getItemRowRect(i);
                    // Row top within the whole menu, used to place titles in the overlay that
                    // spans every row.
                    double  itemRowRectTop =  itemRowRect.top - menuBackgroundRect.top + itemRowRect.height() * 0.5f - menuButtonHeight * 0.5f;

                    if(!PageViewUtils.isScreenLandscape(WDBackgroundColorAndPatternMenuView.this.getContext())) {
                        itemRowRectTop += (double)WDBackgroundColorAndPatternMenuView.this.titleHeight;
                    }
                    final View view = WDBackgroundColorAndPatternMenuView.this.buttonViews.get(i);

                    if (view.getVisibility()!=VISIBLE) {
                        view.setVisibility(VISIBLE);
                    }
                    // Pattern and theme buttons redraw their background on every layout pass.
                    if(view instanceof WDCirclePatternButton){
                        ((WDCirclePatternButton) view).refreshBackground();
                    }
                    else if(view instanceof WDCircleThemeButton){
                        ((WDCircleThemeButton) view).refreshBackground();
                    }

                    FrameLayout.LayoutParams itemLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    itemLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    itemLayoutParams.leftMargin = (int) itemLeft;
                    itemLayoutParams.topMargin = (int) itemTop;
                    itemLayoutParams.width = itemWidth;
                    itemLayoutParams.height = menuButtonHeight;

                    // Only the row that actually holds the view re-applies the changed params to
                    // it.
                    if (WDBackgroundColorAndPatternMenuView.this.colorRow.equals(view.getParent())) {
                        WDBackgroundColorAndPatternMenuView.this.colorRow.updateViewLayout(view, itemLayoutParams);
                    }
                    else if (WDBackgroundColorAndPatternMenuView.this.patternRow.equals(view.getParent())) {
                        WDBackgroundColorAndPatternMenuView.this.patternRow.updateViewLayout(view, itemLayoutParams);
                    }
                    else if (WDBackgroundColorAndPatternMenuView.this.themeRow.equals(view.getParent())) {
                        WDBackgroundColorAndPatternMenuView.this.themeRow.updateViewLayout(view, itemLayoutParams);
                    }


                    if(!PageViewUtils.isScreenLandscape(WDBackgroundColorAndPatternMenuView.this.getContext())) {
                        if (indexInSection == 0 && WDBackgroundColorAndPatternMenuView.this.titleViews.size() > sectionIndex) {
                            TextView titleView = WDBackgroundColorAndPatternMenuView.this.titleViews.get(sectionIndex);
                            FrameLayout.LayoutParams titleLayoutParams = (FrameLayout.LayoutParams) titleView.getLayoutParams();
                            // Converts 7dp to pixels, rounds up to even and halves: 21 px becomes
                            // 22 and then 11, so the title sits a little right of the first
                            // button's left edge.
                            int left = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7);
                            if (left % 2 != 0) {
                                left += 1;
                            }
                            left /= 2;
                            titleLayoutParams.leftMargin = itemLayoutParams.leftMargin + left;
                            titleLayoutParams.width = itemLayoutParams.width;
                            titleLayoutParams.height = WDBackgroundColorAndPatternMenuView.this.titleHeight;
                            // Adding titleHeight above and subtracting it here leaves the title's
                            // top where a button centred in the row band would start.
                            titleLayoutParams.topMargin = (int) itemRowRectTop - WDBackgroundColorAndPatternMenuView.this.titleHeight;

                            titleView.setVisibility(VISIBLE);
                            titleView.setLayoutParams(titleLayoutParams);
                            titleView.bringToFront();
                        }
                    }
                    else{
                        // Hides the title at the button's section index, which in landscape is
                        // always 0.
                        if(WDBackgroundColorAndPatternMenuView.this.titleViews != null
                                && WDBackgroundColorAndPatternMenuView.this.titleViews.size() > sectionIndex &&
                                WDBackgroundColorAndPatternMenuView.this.titleViews.get(sectionIndex)!=null){
                            WDBackgroundColorAndPatternMenuView.this.titleViews.get(sectionIndex).setVisibility(GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Portrait gives each row a third of the bar height, with the colour row taking an extra half
     * title height; landscape sizes only the colour row, to the full bar.
     */
    protected void layoutRows() {
        Rect rect = this.getMenuBarRect();
        if (!PageViewUtils.isScreenLandscape(this.getContext())) {
            int height = rect.height()/3;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.colorRow.getLayoutParams();

            layoutParams.height = height;
            // Example: a bar 330 high with titleHeight 30 gives 110 per row and 125 for the colour
            // row.
            layoutParams.height += this.titleHeight /2;

            layoutParams.width = rect.width();
            this.colorRow.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) this.patternRow.getLayoutParams();
            layoutParams1.height = height;
            layoutParams1.width = rect.width();
            this.patternRow.setLayoutParams(layoutParams1);

            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this.themeRow.getLayoutParams();
            layoutParams2.height = height;
            layoutParams2.width = rect.width();
            this.themeRow.setLayoutParams(layoutParams2);
        } else {
            FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams) this.colorRow.getLayoutParams();
            rowParams.height = rect.height();
            rowParams.width = rect.width();
            this.colorRow.setLayoutParams(rowParams);
        }

        // The title overlay always spans the whole bar so titles can sit above any row.
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) this.titleLayout.getLayoutParams();
        layoutParams3.height = rect.height();
        layoutParams3.width = rect.width();
        this.titleLayout.setLayoutParams(layoutParams3);
    }

    /**
     * Returns the band of the button's section, with top at bar top plus section index times
     * rowHeight, or the whole bar when itemCount does not exceed getLineCount.
     */
    protected  Rect getItemRowRect(int index) {
        int rowCount = this.getLineCount();
        double itemheight = this.rowHeight;
        Rect menuBarRect = getMenuBarRect();
        double itemwidth = menuBarRect.width();
        Rect rect = menuBarRect;
        if (this.itemCount > rowCount) {
            int rowindex = getSectionIndex(index);
            double y = menuBarRect.top + rowindex * itemheight;
            rect = new Rect((int) 0, (int) y, (int) ((double) 0 + itemwidth), (int) (y + itemheight));
        }
        return rect;
    }

    /**
     * Always returns the first row band, or the whole bar when itemCount does not exceed
     * getLineCount; the row containers make this band apply to every section.
     */
    @Override
    protected Rect getItemRect(int index) {
        int rowCount = this.getLineCount();
        double itemheight = this.rowHeight;
        Rect menuBarRect = getMenuBarRect();
        double itemwidth =menuBarRect.width() ;
        Rect rect = menuBarRect;
        if (this.itemCount > rowCount) {
            int rowindex = 0;
            final double y = menuBarRect.top + rowindex * itemheight;
            rect = new Rect((int) 0, (int) y, (int) ((double) 0 + itemwidth), (int) (y + itemheight));

        }
        return rect;
    }


    /**
     * Position of a button within its section, for example index 12 with 10 colours gives 2 in the
     * pattern row; in landscape it is the flat index itself.
     */
    private int getIndexInSection(int index) {
        if (PageViewUtils.isScreenLandscape(this.getContext())) {
            return index;
        }
        if (index < colorCount) {
            return index;
        } else if (index < colorCount + patternCount) {
            return index-colorCount;
        } else {
            return index-colorCount-patternCount;
        }
    }

    /**
     * Section of a flat index by the counts from createMenuViewItems; anything past colours and
     * patterns counts as theme, and landscape always gives 0.
     */
    private int getSectionIndex(int index) {
        if (PageViewUtils.isScreenLandscape(this.getContext())) {
            return 0;
        }
        if (index < colorCount) {
            return 0;
        } else if (index < colorCount + patternCount) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Portrait rounds itemCount / 3 up, for example 70 gives (70 + 2) / 3 = 24; landscape returns
     * itemCount, so the band branches in the rect methods never apply there.
     */
    private int getLineCount() {
        if (PageViewUtils.isScreenLandscape(this.getContext())) {
            return this.itemCount;
        }
        if(this.itemCount%3==0){
            return this.itemCount/3;
        }
        return (this.itemCount+(3 - this.itemCount%3 ))/3;
    }

    /**
     * Called with the background option of the button the user tapped.
     */
    public interface OnColorSelectedListener {

        void onColorSelected(MenuItem2 item);
    }
}
