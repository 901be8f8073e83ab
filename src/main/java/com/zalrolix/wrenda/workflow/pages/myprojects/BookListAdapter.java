/*
 * Lists locally stored photo book records, one row each, with a rendered cover page, the book's
 * name, its page count and edit controls (check box, rename button). Rows are built in getView:
 * the record's book is loaded, then renderCover builds a framed cover from the book's first page.
 * The loaded book and the finished cover layout are kept in soft-referenced caches keyed by list
 * position, so recycled rows reuse them while memory allows. setProjects and resetSelection clear
 * all three caches whenever the record list is replaced, because a position may then hold a
 * different book.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.BookRecord;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrendafr.R;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookListAdapter extends BaseEditableAdapter {

    private static final String TAG = "b";

    Context context;

    List<BookRecord> books = new ArrayList<>();

    /**
     * Books loaded for each list position, softly referenced so the garbage collector can reclaim
     * them under memory pressure; a cleared entry makes getView load the book again.
     */
    SparseArray<SoftReference<PhotoBook>> pageCache = new SparseArray<>();

    /**
     * Rendered cover page views by position, filled by renderCover.
     */
    SparseArray<SoftReference<WDPageView>> pageViewCache = new SparseArray<>();

    /**
     * Finished cover frames by position; getView moves a live one into the row instead of
     * rendering the cover again.
     */
    SparseArray<SoftReference<ViewGroup>> layoutCache = new SparseArray<>();

    String bookMode = "InProgress";

    /**
     * One third of the shorter screen side, set by calcCoverSize; covers are drawn in a box 10
     * pixels smaller than this.
     */
    private int coverSize = 0;

    private int coverWidth;

    private int coverHeight;

    /**
     * 10dp converted to pixels; added to the left margin of the gray overlay.
     */
    private int coverGap = 0;

    private View.OnClickListener clickListener;

    /**
     * Chooses which controls getView shows; the arrow is shown only in NO_EDIT_MODE.
     */
    private EditMode editMode = EditMode.NO_EDIT_MODE;

    /**
     * Every rendered cover page gets clickListener, with its BookRecord as the view tag, so the
     * caller can tell which book was tapped.
     */
    public BookListAdapter(Context context, int layoutId, View.OnClickListener clickListener) {
        super(context, R.layout.item_photo_book);
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public BookRecord getItem(int position){
        return getBook(position);
    }

    @Override
    public void setProjects(List<BookRecord> books) {
        // The caches are keyed by position, so they must be dropped along with the old list. No
        // redraw happens here.
        this.books = books;
        pageViewCache.clear();
        pageCache.clear();
        layoutCache.clear();
    }

    @Override
    public void setEditMode(EditMode editMode) {
        // Does not redraw; rows pick up the new mode on their next getView. Entering
        // INITIALIZED_EDIT_MODE starts with nothing checked.
        this.editMode = editMode;
        if(editMode == EditMode.INITIALIZED_EDIT_MODE){
            toggleSelection();
        }
    }

    @Override
    public int  getCount() {
        // A null list counts as empty.
        return books == null ? 0 : books.size();
    }

    /** Reloads the in-progress books and redraws the list. */
    @Override
    public void refresh() {
        // resetSelection also drops every cached cover, so each visible row renders its cover
        // again.
        resetSelection();
        notifyDataSetChanged();
    }

    @Override
    public void resetSelection() {
        // Replaces the whole record list, so deleted flags set on the old records are not carried
        // over.
        books = PhotoBookManager.getInstance().loadBookRecords();
        pageViewCache.clear();
        pageCache.clear();
        layoutCache.clear();
    }

    public BookRecord getBook(int i) {
        // Returns null only for a null list; an out-of-range index throws from List.get.
        return books == null ?  null : books.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Child views are looked up once per inflated row and kept in a BookViewHolder stored as
        // the row's tag.
        final BookRecord book = books.get(position);
        BookViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_photo_book, parent, false);

            viewHolder = new BookViewHolder();

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.book_name);
            viewHolder.timestampView = (TextView) convertView.findViewById(R.id.book_timestamp);
            viewHolder.itemCoverLayout = (LinearLayout) convertView.findViewById(R.id.item_cover);
            viewHolder.coverLayout = (LinearLayout) convertView.findViewById(R.id.bookcover);
            viewHolder.grayCover = (ImageView) convertView.findViewById(R.id.bookcover_gray);
            viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.image_arrow);
            viewHolder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.book_check);
            viewHolder.renameView  = (TextView) convertView.findViewById(R.id.book_rename);
            // Alpha 90 of 255 makes the gray overlay partly transparent.
            viewHolder.grayCover.getBackground().setAlpha(90);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BookViewHolder) convertView.getTag();
        }
        // The gray overlay marks only the row at editPosition, a field kept outside this class.
        if(position == editPosition){
            viewHolder.grayCover.setVisibility(View.VISIBLE);
        }else{
            viewHolder.grayCover.setVisibility(View.GONE);
        }
        // Both edit modes show the check box and rename button and hide the arrow.
        if (editMode == EditMode.INITIALIZED_EDIT_MODE) {
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.renameView.setVisibility(View.VISIBLE);

        } else if (editMode == EditMode.EDIT_MODE) {
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.renameView.setVisibility(View.VISIBLE);


        } else {
            viewHolder.arrowView.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.renameView.setVisibility(View.GONE);
         }

        // The check box mirrors the record's deleted flag, which toggleSelection clears.
        viewHolder.checkBox.setChecked(book.deleted);

        viewHolder.book = book;

        // Reuse the cached book and cover layout when they are still alive
        if ((pageCache.get(position) != null) && (pageCache.get(position).get() != null)) {
            viewHolder.page = pageCache.get(position).get();
            if ((layoutCache.get(position) != null) && (layoutCache.get(position).get() != null)) {
                // A view can have only one parent, so the cached frame is first removed from the
                // row that last held it (clearing that row's cover container) before it is added
                // here.
                if (layoutCache.get(position).get().getParent() != null) {
                    ((ViewGroup) layoutCache.get(position).get().getParent()).removeAllViews();
                }
                // Clears whatever cover the recycled row showed before.
                viewHolder.coverLayout.removeAllViews();
                viewHolder.coverLayout.addView(layoutCache.get(position).get());
            } else {
                // The frame was reclaimed but the book survived, so only the cover is rendered
                // again.
                renderCover(book, viewHolder.coverLayout, viewHolder.page, position);
            }
        } else {
            viewHolder.page = PhotoBookManager.getInstance().getBookById(book.bookId);
            // The result is cached even when null; a null referent makes the next call load it
            // again.
            pageCache.put(position, new SoftReference<>(viewHolder.page));
            // With no book there is no first page, so the cover stays as it was.
            if ((viewHolder.coverLayout != null) && (viewHolder.page != null)) {
                renderCover(book, viewHolder.coverLayout, viewHolder.page, position);
            }
        }

        if (viewHolder.nameView != null) {
            // Shows the record's pages field for now; bindTitle replaces it with the book's own
            // name when that is not empty.
            viewHolder.nameView.setText(book.pages);
        }

        if (viewHolder.timestampView != null && viewHolder.page != null && book != null) {
            try {
                // For 24 inner pages the text reads "24" followed by the TXT_PAGES string; for 0
                // pages the text is left unchanged.
                final int totalPageCount = viewHolder.page.getInnerPageCount();
                if (totalPageCount > 0) {
                    viewHolder.timestampView.setText(String.format(Locale.getDefault(), "%d %s", totalPageCount, PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_PAGES)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (viewHolder.itemCoverLayout != null) {
            // Keeps the cover above its sibling views in the row.
            viewHolder.itemCoverLayout.bringToFront();
        }

        if (book != null) {
            // A fresh listener is set on each bind, so it always holds this row's current record.
            viewHolder.renameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(context, WDMyProjectsRenameActivity.class);
                    final Bundle bundle = new Bundle();
                    // Opens the book to read its dimension version; if it cannot be opened,
                    // nothing starts.
                    PhotoBook PhotoBook = PhotoBookManager.getInstance().openBook(book.bookId);
                    if (PhotoBook == null) {
                        return;
                    }
                    bundle.putString("BookUID", book.bookId);
                    bundle.putString("BookVersion", book.uuid);
                    bundle.putString("BookDimensionVersion", PhotoBook.getDimensionVersion());
                    bundle.putString("BookMode", "InProgress");
                    bundle.putString("BookName", book.pages);
                    intent.putExtras(bundle);
                    // The context must be an Activity, since the result request is made on it with
                    // the single-book request code.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    ((Activity)context).startActivityForResult(intent, WDMyProjectsSingleBookActivity.REQUEST_CODE);
                }
            });
        }
        // Runs last so the book's name overrides the record text set above.
        bindTitle(viewHolder);

        return convertView;
    }

    @Override
    public void toggleSelection() {
        // Clears the deleted flag on every record; the list must not be null.
        for (BookRecord book : books) {
            book.deleted = false;
        }
    }

    private void calcCoverSize(PhotoBook wdPhotoBook) {

        // For a 1080 by 1920 screen the shorter side is 1080, so coverSize is 360 and the fit box
        // is 350 by 350.
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        if (w > h) {
            w = h;
        }

        this.coverSize = w / 3;

        // Sets coverWidth and coverHeight for the 10-pixel-smaller box.
        fitSize(wdPhotoBook, this.coverSize - 10, this.coverSize - 10);

        // At a density of 3, the 10dp gap is 30 pixels.
        coverGap = ((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm)));
    }

    // Fits the cover into the target box while keeping the page ratio
    private void fitSize(PhotoBook wdPhotoBook, int targetWidth, int targetHeight) {
        // A box already within 0.01 of the page ratio is used as is. Otherwise, for a 350 by 350
        // box with a page ratio of 0.8, the integer quotient 1 is compared with the
        // DimensionHelper ratio; if that is also 0.8, the cover becomes 350 wide and 280 high.
        if (Math.abs(targetHeight / (float) targetWidth - wdPhotoBook.getPageRatio()) > 0.01f) {
            if (targetHeight / targetWidth > DimensionHelper.getInstance().getPageRatio(wdPhotoBook)) {
                coverWidth = targetWidth;
                coverHeight = DisplayUtils.mathRound2Int(targetWidth * wdPhotoBook.getPageRatio());
            } else {
                coverHeight = targetHeight;
                coverWidth = DisplayUtils.mathRound2Int(targetHeight / wdPhotoBook.getPageRatio());
            }
        } else {
            coverWidth = targetWidth;
            coverHeight = targetHeight;
        }
    }

    private void renderCover(final BookRecord book, final LinearLayout coverLayout, final PhotoBook wdPhotoBook, final int position) {
        // Clears any previous cover so covers do not stack in a recycled row.
        coverLayout.removeAllViews();
        // Must run before the page view is created, since coverSize sets its size.
        calcCoverSize(wdPhotoBook);
        WDPage coverPage = wdPhotoBook.getFirstPage();
        // The first page serves as the cover and is sized to the 10-pixel-smaller box.
        View pageView = coverPage.createPageView(this.context, this.coverSize - 10, this.coverSize - 10, null);
        pageView.setClickable(true);
        pageView.setLongClickable(true);
        pageView.setEnabled(true);
        WDPageView pageView2 = (WDPageView)pageView;
        pageView2.setTag(book);
        pageView2.setOnClickListener(clickListener);
        pageView2.setBorderVisible(false);
        // The cover only forwards taps to clickListener; touch editing, borders and captions are
        // turned off.
        pageView2.disableTouch();
        pageView2.setCaptionsVisible(false);
        pageView2.refresh();

        DimensionHelper.getInstance().applyArrangeScale(wdPhotoBook.isSquare(), this.coverSize - 10, wdPhotoBook.getDimensionVersion());

        InterceptorEventFrameLayout itemLayout = new InterceptorEventFrameLayout(getContext());

        int cpading = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        float ratio = wdPhotoBook.getPageRatio();
        // The background frame is wider than the page by the arrange adapter's cover offset and
        // gap, so the page sits inside it.
        int frameWidth = this.coverSize - 10 + PhotoBookArrangeAdapter.SQ_COVER_W + PhotoBookArrangeAdapter.SQ_COVER_GAP;
        // The height follows the page ratio, e.g. 350 by 0.8 gives 280 before the offsets are
        // added and the 2dp padding is taken off.
        int frameHeight = (int) ((this.coverSize - 10) * ratio + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2 - cpading);
        int frameLeftMargin = PhotoBookArrangeAdapter.SQ_COVER_W;
        int frameTopMargin = PhotoBookArrangeAdapter.SQ_COVER_H;
        ImageView bgView = new ImageView(context);
        bgView.setId(R.id.bg_cover);
        bgView.setImageResource(DimensionHelper.getInstance().getDrawableId(this.context,"page_cover_front_bg", this.coverSize - 10, wdPhotoBook.isSquare()));
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        bgView.setClickable(true);
        FrameLayout.LayoutParams bgviewParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);
        bgviewParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The background is pushed down 2dp, matching the padding taken off its height.
        bgviewParams.topMargin = bgviewParams.topMargin + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        bgView.setLayoutParams(bgviewParams);
        itemLayout.addView(bgView);

        // The page is placed at the frame's left and top offsets, with its height derived from its
        // width by the page ratio.
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(pageView2.getPageWidth(),
                (int) (pageView2.getPageWidth() * ratio));
        params3.gravity = Gravity.TOP | Gravity.LEFT;
        params3.leftMargin = frameLeftMargin;
        params3.topMargin = frameTopMargin;

        itemLayout.addView(pageView, params3);

        // The gray overlay is a sibling of coverLayout; it is resized to the page and placed over
        // it, shifted right by coverGap.
        View coverGray = ((ViewGroup) coverLayout.getParent()).findViewById(R.id.bookcover_gray);
        if(coverGray!=null){
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(pageView2.getPageWidth(),
                    pageView2.getPageHeight());
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            params2.setMargins(frameLeftMargin + coverGap, frameTopMargin, 0, 0);

            ((ViewGroup) coverLayout.getParent()).findViewById(R.id.bookcover_gray).setLayoutParams(params2);
        }
        // The frame and page view are cached only after the frame is complete, so getView can
        // later move the frame as a whole.
        coverLayout.addView(itemLayout);
        pageViewCache.put(position, new SoftReference<>(pageView2));
        layoutCache.put(position, new SoftReference<>(itemLayout));
    }

    /**
     * Holds the row's child views, found once at inflation, plus the record and book bound in the
     * last getView.
     */
    public static class BookViewHolder {
        public TextView nameView = null;

        public TextView timestampView = null;

        public LinearLayout coverLayout = null;

        public LinearLayout itemCoverLayout = null;

        public ImageView grayCover = null;

        public ImageView arrowView = null;

        public AppCompatCheckBox checkBox = null;

        public BookRecord book = null;

        public PhotoBook page = null;
        public  TextView renameView = null;

    }

    /**
     * Replaces the name text with the book's own name when it is not empty. Errors while reading
     * the name are only printed, and a null holder is ignored.
     */
    private void bindTitle(BookViewHolder holder) {
        if(holder!=null) {
            String title = null;
            try {
                if (PhotoBookManager.getInstance() != null) {
                    PhotoBook page = holder.page;
                    if(page!=null){

                        if (!TextUtils.isEmpty(page.getPhotoBookName())) {
                            title = page.getPhotoBookName();

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (title != null && !title.isEmpty()) {
                holder.nameView.setText(title);
            }
        }

    }
}
