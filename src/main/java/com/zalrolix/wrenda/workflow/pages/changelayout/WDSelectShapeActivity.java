/*
 * Shows the available layouts as a grid of page previews and lets the user pick one for the page
 * held by the base activity. prepareLayoutData must run first: it re-applies the layout to that
 * page, then loads layoutItems and creates the ShapeAdapter, which reads page, layoutItems and
 * context from the activity. Each grid cell renders the current page in one layout. Tapping a cell
 * cancels when the page has photos and already uses that layout. Otherwise it drops photos that
 * have no matching slot, saves the page and returns RESULT_OK with the page index.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DensityUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

public class WDSelectShapeActivity extends WDSelectLayoutActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the page's slot layouts and rebinds it to the current book before applying the
     * layout. The page index passed to applyLayout comes from that book, so setBook must come
     * before it.
     */
    @Override
    protected void prepareLayoutData() {
        if (page != null) {
            page.clearSlotLayouts();
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            page.setBook(book);

            // apply the layout to the selected page
            ChangeLayoutManager.instance().applyLayout(page, page.getBook().getPageIndex(page), true, coverListMode);
        }

        // build pages
        layoutItems = ChangeLayoutManager.instance().getLayouts();
        // The adapter is constructed with this context, so context has to be assigned before the
        // adapter is created.
        context = this;
        adapter = new ShapeAdapter(context);
    }

    @Override
    protected void setupTitle() {
        setTitle(R.string.TXT_SELECT_SHAPE);
    }
    @Override
    protected void setupPadding() {
        super.setupPadding();
        // Replaces the grid's padding with 15dp top and bottom and zero left and right, overriding
        // any horizontal padding the base class set.
        gridView.setPadding(0, DensityUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15), 0, DensityUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15));
    }


    /**
     * Grid adapter whose cells are previews of the current page laid out in each template from
     * layoutItems.
     */
    protected class ShapeAdapter extends LayoutAdapterBase {

        public ShapeAdapter(Context context) {
            super(context);
        }

        /**
         * Builds one cell per layout position. The cell is a full-size FrameLayout that centres a
         * background frame, and the frame in turn centres the page preview.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String versionedId = layoutItems.get(position).getVersionedId();
            final PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            // A recycled view is reused only when its tag equals tagPrefix plus this item's
            // versionedId. Any other recycled cell is rebuilt, so a cell never shows another
            // layout's preview.
            if (convertView == null || !convertView.getTag().toString().equals(tagPrefix + versionedId)) {

                // Creates a template preview sized from the column and item widths, using the
                // page's own layout mode.
                WDPageView pageView = (WDPageView)ChangeLayoutManager.instance().createTemplateView(context, layoutItems.get(position), page.getLayoutMode(), (int)computeColumnWidth(), (int)computeItemWidth(), new WDPageView.PageViewListener() {

                    @Override
                    public void onSlotSelected(WDPageView pageView, PhotoSlot slot) {
                    }

                    @Override
                    public void onSlotDeselected(WDPageView pageView, PhotoSlot slot) {
                    }

                    @Override
                    public void onPageAttached(final WDPageView view) {
                        // Content is applied in a posted runnable, which runs after the attach
                        // callback returns. It clears the loading listener and then fills the
                        // preview with the current page.
                        view.post(new Runnable() {

                            @Override
                            public void run() {
                                view.setPageLoadingListener(null);
                                view.applyPageContent(page, true);
                            }

                        });
                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot) {
                    }

                }, false, false);

                // Turns the preview into a static thumbnail: no border, touch, mask, captions,
                // blank filling or cover border.
                if (null != pageView) {
                    pageView.setBorderVisible(false);
                    pageView.setTouchEnabled(false);
                    pageView.setMaskVisible(false);
                    pageView.setCaptionEnabled(false);
                    pageView.setBlankFilled(false);
                    pageView.setCaptionEditable(false);
                    pageView.hideCoverBorder();
                }

                FrameLayout coverLayout = new FrameLayout(context);
                convertView = coverLayout;
                // A width and height of -1 mean MATCH_PARENT, so the outer frame fills the whole
                // grid cell.
                coverLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                FrameLayout arrangeLayout = new SelectLayoutViewGroup(context);
                DimensionHelper.getInstance().applyArrangeScale(book.isSquare(), (int) computeColumnWidth(), null);
                float photoAspectRatio = dimensionRatio(book.getDimensionVersion());

                // The frame is the column width plus two horizontal gaps. Its height is the column
                // width times the book's aspect ratio plus two vertical gaps. For example, a
                // column width of 300 and a ratio of 0.75 give a base height of 225 before the
                // gaps are added.
                int layoutWidth = (int)(computeColumnWidth() + PhotoBookArrangeAdapter.TINY_GAP + PhotoBookArrangeAdapter.TINY_GAP3);
                int layoutHeight = (int)(computeColumnWidth()*photoAspectRatio + PhotoBookArrangeAdapter.TINY_GAP2 + PhotoBookArrangeAdapter.TINY_GAP4);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
                layoutParams.gravity = Gravity.CENTER;
                arrangeLayout.setLayoutParams(layoutParams);
                // The background drawable is chosen by name, column width and whether the book is
                // square.
                arrangeLayout.setBackgroundResource(DimensionHelper.getInstance().getDrawableId(getContext(), "page_edit_bg", (int) computeColumnWidth(), book.isSquare()));

                // add pageView to select layout
                if (pageView.getParent() != null && pageView.getParent() instanceof ViewGroup) {
                    ((ViewGroup)pageView.getParent()).removeView(pageView);
                }
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(pageView.getPageWidth(), pageView.getPageHeight());
                fl.gravity = Gravity.CENTER;
                // The preview keeps its own page width and height and is centred inside the larger
                // frame. It is detached from any earlier parent first, because Android refuses to
                // add a view that already has a parent.
                arrangeLayout.addView(pageView, fl);
                // selecting this layout
                arrangeLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 一样的布局，不需要再处理什么了。
                        LayoutTemplate template = page.getTemplate();
                        // Picking the layout the page already uses, when the page has photos,
                        // finishes with RESULT_CANCELED and changes nothing. A page with no photos
                        // always goes through the full save path, even for the same layout.
                        if (page.hasPhotos() && template.getVersionedId() != null && template.getVersionedId().equals(versionedId)) {
                            Intent data = new Intent();
                            setResult(RESULT_CANCELED, data);
                            finish();
                        } else {
                            if (pageView == null)
                                return ;
                            // do real work here
                            WDPage sourcePage = pageView.getWDPage();
                            // Photos whose slot name matches no slot title from getPhotoSlots
                            // (case-insensitive) are removed. They are collected first and removed
                            // after the loop, so the photo list is not modified while it is being
                            // iterated. If no slots are returned, nothing is removed.
                            if (sourcePage != null && sourcePage.getPhotos().size() > 0) {
                                // The slots come from the preview page's own template and layout
                                // mode, which describe the newly chosen layout.
                                LayoutTemplate targetTemplate = sourcePage.getTemplate();
                                ArrayList<WDPhoto> photosToRemove = new ArrayList<WDPhoto>();
                                ArrayList<PhotoSlot> slots = targetTemplate.getPhotoSlots(sourcePage.getLayoutMode());
                                // get photos that need to be discarded
                                if (slots != null && slots.size() > 0) {
                                    for (WDPhoto photo: sourcePage.getPhotos()) {
                                        boolean found = false;
                                        for (PhotoSlot slot: slots) {
                                            if (photo.getSlot().equalsIgnoreCase(slot.title)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            photosToRemove.add(photo);
                                        }
                                    }
                                    for (WDPhoto photoToRemove : photosToRemove) {
                                        sourcePage.removePhoto(photoToRemove);
                                    }
                                }
                            }
                            // Runs after the photo pruning, so the saved page contains only photos
                            // whose slot exists in the chosen layout.
                            saveTemplatePage(sourcePage);

                            Intent data = new Intent();
                            // The jumptoeditpage extra is added only when jumpToEditPage is set,
                            // so callers should treat a missing extra as false.
                            if (jumpToEditPage) {
                                data.putExtra("jumptoeditpage", true);
                            }
                            /* 添加page_index信息 */
                            data.putExtra("page_index", pageIndex);
                            // page_index is always returned, letting the caller locate the page
                            // that was changed.
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });

                // The tag is set after the frame is attached, and it is what the reuse check at
                // the top of getView compares against.
                coverLayout.addView(arrangeLayout);

                // build tag for cover layout
                coverLayout.setTag(tagPrefix + versionedId);
            }

            // Returns the recycled view unchanged when its tag matched. Otherwise it returns the
            // newly built cover frame.
            return convertView;
        }
    }
}
