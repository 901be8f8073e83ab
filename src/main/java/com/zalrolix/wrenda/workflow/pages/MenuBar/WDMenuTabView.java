/*
 * Builds a tabbed menu: initViews stacks a header row and a content frame at the top, and an
 * adapter gives both heights in dp and the tab items. Setting the adapter runs reloadTabs, which
 * rebuilds one equal-width header TextView per non-null item and then selects a tab. Tapping a
 * header calls selectTab, which recolours the headers and moves that item's view into the content
 * frame. selectedTab is the one piece of state kept across reloads.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu with a header row of tabs and a content area below that shows the chosen tab's view.
 */
public abstract class WDMenuTabView extends WDMenuViewBase {

    public interface MenuTabViewAdapter {
        /** Header height in dp. */
        int getHeaderHeight();

        /** Content height in dp. */
        int getContentHeight();

        int getTabCount();

        MenuTabItem getTabItem(int idx);
    }

    protected MenuTabViewAdapter tabAdapter;
    protected LinearLayout headerLayout;
    protected FrameLayout contentLayout;
    protected List<TextView> tabViews = new ArrayList<>();
    protected int selectedTab = 0;

    public WDMenuTabView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        setBackgroundColor(Color.argb(230, 40, 40, 40));
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Both children sit at the top; only the topMargin that reloadTabs sets moves the content
        // below the header.
        addView(headerLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        contentLayout = new FrameLayout(context);
        addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setMenuTabViewAdapter(MenuTabViewAdapter adapter) {
        this.tabAdapter = adapter;
        reloadTabs();
    }

    /** Builds the tab header from the adapter and shows the selected tab. */
    public void reloadTabs() {
        if (tabAdapter == null || headerLayout == null) {
            return;
        }
        headerLayout.removeAllViews();
        tabViews.clear();
        // Heights are converted from dp to pixels here, so the adapter answers in dp.
        int headerHeight = DisplayUtils.dipToPixels(context, tabAdapter.getHeaderHeight());
        int contentHeight = DisplayUtils.dipToPixels(context, tabAdapter.getContentHeight());
        headerLayout.getLayoutParams().height = headerHeight;
        LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
        contentParams.topMargin = headerHeight;
        contentParams.height = contentHeight;
        contentLayout.setLayoutParams(contentParams);

        for (int i = 0; i < tabAdapter.getTabCount(); i++) {
            MenuTabItem item = tabAdapter.getTabItem(i);
            // A null item gets no header, so tabViews can be shorter than getTabCount.
            if (item == null) {
                continue;
            }
            // The listener captures the adapter index i, not the header's position in tabViews.
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(item.subtitle == null ? item.title : item.title + "\n" + item.subtitle);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            headerLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tabViews.add(tab);
        }
        // Keeps the earlier choice where it still fits: selectedTab 3 with two headers gives
        // min(3, 1) = 1, and with no headers max(0, -1) = 0 gives 0.
        selectTab(Math.min(selectedTab, Math.max(0, tabViews.size() - 1)));
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /** Shows the tab's view in the content area. */
    public void selectTab(int index) {
        if (tabAdapter == null) {
            return;
        }
        selectedTab = index;
        // Drops the previous tab's view before the new one is shown.
        contentLayout.removeAllViews();
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tab = tabViews.get(i);
            tab.setSelected(i == index);
            // The chosen header is white and selected, the others light grey.
            tab.setTextColor(i == index ? Color.WHITE : Color.LTGRAY);
        }
        MenuTabItem item = tabAdapter.getTabItem(index);
        if (item != null && item.view != null) {
            // A view can have only one parent, so the item's view is detached from wherever it is;
            // otherwise addView would throw.
            if (item.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.view.getParent()).removeView(item.view);
            }
            contentLayout.addView(item.view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
