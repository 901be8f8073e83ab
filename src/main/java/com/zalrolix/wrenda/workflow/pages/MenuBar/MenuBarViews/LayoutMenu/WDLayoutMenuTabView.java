/*
 * A tabbed menu for picking a layout template, with one tab per photo count. The constructor reads
 * the current book's cover page and builds the tabs. Each tab holds a WDLayoutView whose clicks
 * come back to onTemplateClicked. createInstance adds an adapter that serves the heights and tab
 * count from the static fields and the tabs from this instance. The chosen template's versioned id
 * is stored here and pushed to every tab's view. Those views also read it when their thumbnails
 * finish loading. A click notifies the LayoutChangedListener first and then moves the highlight.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuTabItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WDLayoutMenuTabView extends WDMenuTabView implements LayoutTemplateListener {
    public interface LayoutChangedListener {
        public void onLayoutChanged(LayoutTemplate newLayout);
    }

    public static int headerHeightDip = 30;
    /**
     * Static and overwritten by buildTabs, so the most recently built instance sets the count that
     * every adapter reports.
     */
    public static int tabCount = 4;
    /**
     * Copied from WDLayoutView when the class is initialised (140 dip).
     */
    public static int contentHeightDip = WDLayoutView.contentHeightDip;
    protected String currentTemplateUID = "";
    /**
     * Stays null when the cover page is missing. getTabItem checks for that case.
     */
    protected List<MenuTabItem> tabItems = null;
    protected LayoutChangedListener layoutChangedListener = null;
    private WDPageBaseFragment photoBookFragment;

    public String getCurrentTemplateUID() {
        return this.currentTemplateUID;
    }

    public void setPhotoBookFragmentObj(WDPageBaseFragment fragment)
    {
        this.photoBookFragment = fragment;
    }

    public void setLayoutChangedListener(LayoutChangedListener listener)
    {
        this.layoutChangedListener = listener;
    }

    /**
     * buildTabs runs here, so PhotoBookManager must already have a current book.
     */
    public WDLayoutMenuTabView(Context context, LayoutChangedListener listener) {
        super(context);

        this.setLayoutChangedListener(listener);
        buildTabs(context);
    }

    /**
     * The adapter reads the static fields on each call, so later changes to them take effect. Tab
     * items come from this instance through getTabItem.
     */
    public static WDLayoutMenuTabView createInstance(Context context, LayoutChangedListener listener) {

        final WDLayoutMenuTabView tabview = new WDLayoutMenuTabView(context, listener);

        tabview.setMenuTabViewAdapter(new WDMenuTabView.MenuTabViewAdapter() {
            @Override
            public int getHeaderHeight() {
                return WDLayoutMenuTabView.headerHeightDip;
            }

            @Override
            public int getContentHeight() {
                return WDLayoutMenuTabView.contentHeightDip;
            }

            @Override
            public int getTabCount() {
                return WDLayoutMenuTabView.tabCount;
            }

            @Override
            public MenuTabItem getTabItem(int idx) {
                return tabview.getTabItem(idx);
            }
        });

        return tabview;
    }

    /**
     * Returns null for an index out of range, or before any tabs exist.
     */
    public MenuTabItem getTabItem(int idx) {
        if (tabItems == null || idx < 0 || idx >= tabItems.size()) {
            return null;
        }

        return tabItems.get(idx);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Each part is converted from dip separately, from 30 and 140 dip, and the two pixel
        // values are added.
        return this.getMenuHeaderHeightInPixels() + this.getMenuContentHeightInPixels();
    }

    public int getMenuHeaderHeightInPixels() {
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutMenuTabView.headerHeightDip);
    }

    public int getMenuContentHeightInPixels() {
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDLayoutMenuTabView.contentHeightDip);
    }

    /**
     * The id is stored first, so views that read getCurrentTemplateUID see the new value. Then
     * each tab's WDLayoutView highlights the matching thumbnails. This needs tabItems to be
     * non-null.
     */
    public void setCurrentTemplateUID(String templateVersionId) {
        this.currentTemplateUID = templateVersionId;

        int tabCount = tabItems.size();
        for (int i = 0; i < tabCount; i++) {
            MenuTabItem tab = tabItems.get(i);
            WDLayoutView layoutView = (WDLayoutView) tab.view;

            if (layoutView != null) {
                layoutView.updateSelection(templateVersionId);
            }
        }
    }

    private void buildTabs(Context context) {
        WDPage coverpage = PhotoBookManager.getInstance().getCurrentBook().getCoverPage();
        if (coverpage == null)
            return;

        WDPage.PageType pageType = coverpage.getPageType();
        WDPage.LayoutMode layoutMode = coverpage.getLayoutMode();
        LayoutTemplate currentTemplate = coverpage.getTemplate();
        tabItems = new ArrayList<MenuTabItem>();

        // Normal pages get four tabs (1 to 4 photos), and front and rear covers get one.
        int slotNumberCount = 4;

        if (pageType == WDPage.PageType.CoverFront ||
            pageType == WDPage.PageType.CoverRear) {
            slotNumberCount = 1;        // always one slot for covers
        }

        for (int i = 0; i < slotNumberCount; i++) {
            MenuTabItem item = new MenuTabItem();

            // Only the first tab uses the singular form: "1 Photo", then "2 Photos", "3 Photos",
            // "4 Photos".
            if (i > 0) {
                item.title = String.format(Locale.getDefault(), "%d Photos", (i + 1));
            } else {
                item.title = String.format(Locale.getDefault(), "%d Photo", (i + 1)); // format is 1 photo
            }
            item.subtitle = null;
            // Tab i shows templates with i + 1 slots.
            WDLayoutView view = new WDLayoutView(this.context, layoutMode, i + 1);
            view.setListener(this);

            item.view = view;
            view.setParentTabView(this);

            tabItems.add(item);
        }
        // Sets the static count from the number of tabs built just above.
        tabCount = slotNumberCount;
        // Highlights the cover's current template in every tab as soon as the tabs exist.
        setCurrentTemplateUID(currentTemplate.getVersionedId());
    }

    @Override
    public boolean onTemplateClicked(LayoutTemplate template) {
        if (this.layoutChangedListener != null) {
            this.layoutChangedListener.onLayoutChanged(template);
        }
        this.setCurrentTemplateUID(template.getVersionedId());
        return false;
    }
}
