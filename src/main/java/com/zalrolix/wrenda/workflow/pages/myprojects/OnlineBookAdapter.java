/*
 * Lists book records whose covers are images rather than rendered pages: each row hides the
 * rendered-cover container, shows the web cover container, and adds a new ImageView wrapped in a
 * front-cover frame from PageViewUtils. The frame width comes from setFittedSize, which fits a box
 * of 5/12 of the shorter screen side, less 10dp, to the book's page ratio, so it has to run before
 * the frame is built. The record's version string, when present, is handed to the image loader
 * with a listener that switches the loading bar off and the image on. For the "FreePrintsBooks"
 * source type, rows also show a badge for unsynced records and a source icon.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.BookRecord;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlineBookAdapter extends BaseEditableAdapter {
    private static final String TAG = "c";

    Context context;

    /**
     * Compared case-insensitively with "FreePrintsBooks" in every getView, so it must not be null.
     */
    private String sourceType = null;

    ImageLoader imageLoader = ImageLoader.getInstance();

    List<BookRecord> books = new ArrayList<>();

    private EditMode editMode = EditMode.NO_EDIT_MODE;
    private View.OnClickListener clickListener;
    public OnlineBookAdapter(Context context, int layoutId, String sourceType, View.OnClickListener clickListener) {
        super(context, R.layout.item_photo_book);
        this.context = context;
        this.sourceType = sourceType;
        this.clickListener = clickListener;
    }

    @Override
    public BookRecord getItem(int position){
        return getBook(position);
    }

    /**
     * Set by setFittedSize; they keep their last values when fitting fails for a row.
     */
    int coverHeight, coverWidth;
    @Override
    public void setProjects(List<BookRecord> books) {
        // Neither redraws nor keeps caches; the caller calls refresh.
        this.books = books;
    }

    @Override
    public void setEditMode(EditMode editMode) {
        // Unlike the local list, this redraws at once. Entering INITIALIZED_EDIT_MODE starts with
        // nothing checked.
        this.editMode = editMode;
        if(editMode == EditMode.INITIALIZED_EDIT_MODE){
            toggleSelection();
        }
        notifyDataSetChanged();
    }
    @Override
    public void toggleSelection() {
        // Clears the deleted flag on every record; the list must not be null.
        for (BookRecord book : books) {
            book.deleted = false;
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return this.books !=null ? this.books.size() : 0;
    }

    /** Redraws the rows for the books already set. */
    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * There is no selection or cache to reset here.
     */
    @Override
    public void resetSelection() {
    }

    /**
     * Throws when the list is null or the index is out of range.
     */
    public BookRecord getBook(int i){return this.books.get(i);}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final BookRecord book = books.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        View finalConvertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If there's no view to re-use, inflate a brand new view for row
            convertView = inflater.inflate(R.layout.item_photo_book, parent, false);
        }

        finalConvertView = convertView;

        // No view holder is used: the row's tag is the record, and child views are looked up again
        // on each call.
        finalConvertView.setTag(book);

        // The same row layout serves the local list, so the rendered-cover container is hidden
        // here.
        finalConvertView.findViewById(R.id.bookcover).setVisibility(android.view.View.GONE);
        finalConvertView.findViewById(R.id.bookcoverwebrelative).setVisibility(android.view.View.VISIBLE);

        ImageView arrowView = (ImageView) finalConvertView.findViewById(R.id.image_arrow);

        AppCompatCheckBox checkBox = (AppCompatCheckBox) finalConvertView.findViewById(R.id.book_check);

        // Both edit modes show the check box and hide the arrow.
        if (editMode == EditMode.INITIALIZED_EDIT_MODE) {
            arrowView.setVisibility(android.view.View.GONE);
            checkBox.setVisibility(android.view.View.VISIBLE);
        } else if (editMode == EditMode.EDIT_MODE) {
            arrowView.setVisibility(android.view.View.GONE);
            checkBox.setVisibility(android.view.View.VISIBLE);
        } else {
            arrowView.setVisibility(android.view.View.VISIBLE);
            checkBox.setVisibility(android.view.View.GONE);
        }

        checkBox.setChecked(book.deleted);

        final TextView nameView = (TextView) finalConvertView.findViewById(R.id.book_name);
        if (nameView != null) {
            nameView.setText(book.pages);
        }

        final TextView timestampView = (TextView) finalConvertView.findViewById(R.id.book_timestamp);
        if (timestampView != null && book != null) {
            // The count comes from the record's typeCode field, followed by the TXT_PAGES string.
            timestampView.setText(String.format(Locale.getDefault(), "%d %s",
                    book.typeCode,
                    PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_PAGES)));
        }
        final RelativeLayout coverLayout = (RelativeLayout) finalConvertView.findViewById(R.id.bookcoverwebrelative);
        // The new badge is shown only while the record is not synced.
        if (sourceType.equalsIgnoreCase("FreePrintsBooks")) {
            android.widget.ImageView imageNew = (android.widget.ImageView) finalConvertView.findViewById(R.id.image_new);
            if (book != null) {
                imageNew.setVisibility(book.synced ? android.view.View.GONE : android.view.View.VISIBLE);
            }
        }
        // A fresh image view is created for every bind and carries the record as its tag for
        // clickListener.
        final ImageView itemImageView = new ImageView(context);


        itemImageView.setTag(book);
        itemImageView.setOnClickListener(clickListener);

        final ProgressBar loadingBar = (ProgressBar) finalConvertView.findViewById(R.id.loading);
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        if (w > h) {
            w = h;
        }

        // For a 1080 by 1920 screen, w becomes 450; less 10dp (30 pixels at a density of 3), the
        // fit box is 420 by 420.
        w = w * 5 / 12;
        String dimensionVersion = null;
        String albumName = null;
        try {
            // If the book cannot be loaded, the exception is only printed: dimensionVersion stays
            // null and coverWidth keeps its earlier value, 0 before any fit.
            PhotoBook book2 = PhotoBookManager.getInstance().getBookById(book.bookId);
            dimensionVersion = book2.getDimensionVersion();
            albumName = book2.getPhotoBookName();
            DimensionHelper.getInstance().applyArrangeScale(book.remote, w - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10),  book2.getDimensionVersion());
            setFittedSize(book2, w - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10),  w - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "book name = " + albumName + ", dimensionVersion = " + dimensionVersion);
        if (loadingBar != null) {
            // Once laid out, the loading bar is centered at its natural size; the listener then
            // removes itself, so it runs once per bind.
            loadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (loadingBar != null) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();

                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

                        loadingBar.setLayoutParams(lp);

                        loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        itemImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Removes the cover frame added by an earlier bind of this recycled row. Only the first
        // ViewGroup child goes, so views that are not groups stay in the layout.
        removeFirstGroupChild(coverLayout);

        // The frame width is coverWidth as just computed by setFittedSize.
        coverLayout.addView(PageViewUtils.getPageViewFrontView(context, null, itemImageView, coverWidth, true, dimensionVersion));
        if (book.version != null) {
            // Local file paths and remote URIs get different thumbnail display options.
            boolean local = ImageSource.ImagePathType.ofUri(book.version) == ImageSource.ImagePathType.FILE;
            // The image stays hidden until the listener reports that loading has failed or
            // completed.
            itemImageView.setVisibility(View.GONE);
            ImageLoader.getInstance().a(book.version, itemImageView, PurpleRainApp.getThumbnailDisplayOptions(local), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imgUri, View view) {
                    loadingBar.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String imgUri, View view, FailReason failReason) {
                    loadingBar.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imgUri, View view, Bitmap loadedImage) {
                    loadingBar.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // With no image source, the bar is hidden and the empty image view is shown.
            loadingBar.setVisibility(View.GONE);
            itemImageView.setVisibility(android.view.View.VISIBLE);
        }
        ImageView premadeIcon = (ImageView) finalConvertView.findViewById(R.id.premadeIcon);
        // Same case-insensitive test as the badge check above.
        if ("FreePrintsBooks".toLowerCase().equals(sourceType.toLowerCase())) {
            premadeIcon.setVisibility(View.VISIBLE);
            if (context instanceof BaseActivity) {
                applySourceIcon(premadeIcon, (BaseActivity) context, book);
            }
        } else {
            premadeIcon.setVisibility(View.GONE);
        }
        return finalConvertView;
    }


    private void applySourceIcon(ImageView premadeIcon, BaseActivity context, BookRecord book) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) premadeIcon.getLayoutParams();
        android.util.DisplayMetrics dm = DisplayUtils.getDisplayMetrics(context);
        // The icon is square; on a 1080-pixel short side it is 1080 × 50 / 482, i.e. 112 pixels.
        // The layout params must be LinearLayout params.
        lp.width = lp.height = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 50.0f / 482);
        premadeIcon.setLayoutParams(lp);
        if (book == null) {
            return;
        }
        // Sources other than these two keep whatever image the view already has.
        if (book.source == PhotoBookManager.BookSource.FREEPRINTS) {
            premadeIcon.setImageResource(R.drawable.freeprint_online_source_icon);
        } else if (book.source == PhotoBookManager.BookSource.INSTAGRAM) {
            premadeIcon.setImageResource(R.drawable.instagram_online_source_icon);
        }
    }


    // Fits the cover into the target box while keeping the page ratio
    private void setFittedSize(PhotoBook wdPhotoBook, int targetWidth, int targetHeight) {
        // Unlike the local list, every ratio here comes from DimensionHelper. A 420 by 420 box and
        // a ratio of 1.25 differ by more than 0.01, and the integer quotient 1 is not above 1.25,
        // so the height stays 420 and the width becomes 336.
        if (Math.abs(targetHeight / (float) targetWidth - DimensionHelper.getInstance().getPageRatio(wdPhotoBook)) > 0.01f) {
            if (targetHeight / targetWidth > DimensionHelper.getInstance().getPageRatio(wdPhotoBook)) {
                coverWidth = targetWidth;
                coverHeight = DisplayUtils.mathRound2Int(targetWidth * DimensionHelper.getInstance().getPageRatio(wdPhotoBook));
            } else {
                coverHeight = targetHeight;
                coverWidth = DisplayUtils.mathRound2Int(targetHeight / DimensionHelper.getInstance().getPageRatio(wdPhotoBook));
            }
        } else {
            coverWidth = targetWidth;
            coverHeight = targetHeight;
        }
    }

    private void removeFirstGroupChild(RelativeLayout coverLayout) {
        // Returns after the first removal, so at most one child is removed per call.
        for (int i = 0; i < coverLayout.getChildCount(); i++) {
            if (coverLayout.getChildAt(i) instanceof ViewGroup) {
                coverLayout.removeView(coverLayout.getChildAt(i));
                return;
            }
        }
    }
}
