/*
 * A horizontal grid, two rows high, of layout template thumbnails for one slot count. The inner
 * adapter gets its templates from LayoutTemplateManager, based on the cover page type, whether the
 * book is square, the slot number and the layout mode. It loads each preview file asynchronously
 * through ImageLoader. A tap is passed to the LayoutTemplateListener, which is the owning tab
 * view, and the tapped cell is highlighted. Which cell is highlighted comes from the parent tab
 * view's current template id. That id is applied when a thumbnail finishes loading and whenever
 * updateSelection is called. The view reloads when the manager reports changed templates, and it
 * reloads for a new slot count through onSlotChanged.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.imageloader.core.SimpleImageLoadingListener;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAdapterView;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayGridView;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

public class WDLayoutView extends FrameLayout implements LayoutTemplateManager.TemplatesChangedListener, WDSliderControl.SlotChangeListener {
    public static int contentHeightDip = 140;
    public static int thumbHeightDip = 60;
    public static int thumbWidthDip = 60;
    public static int spacingDip = 10;
    /**
     * A default only; initLayout replaces it with the mode passed to the constructor.
     */
    protected WDPage.LayoutMode pageMode = WDPage.LayoutMode.ModeEnlargeCP;
    protected int slotNumber = 1;
    protected WDPage.PageType pageType = WDPage.PageType.Page;
    protected boolean selectable = true;
    protected Context context;
    protected DisplayMetrics displayMetrics;
    protected LayoutTemplateListener templateListener;

    protected WDLayoutMenuTabView parentTabView = null;
    public  void            setParentTabView(WDLayoutMenuTabView parentTabView) { this.parentTabView = parentTabView; }
    public  WDLayoutMenuTabView getParentTabView() { return this.parentTabView; }

    private TwoWayGridView gridView;
    private ThumbnailAdapter thumbAdapter;
    /**
     * Every cell image view handed out by getView, kept so updateSelection can reach cells without
     * going through the grid. Recycled views are added only once, and none are removed.
     */
    protected List<WDLayoutBorderImageView> borderImageViews = new ArrayList<>();

    public WDLayoutView(Context context, WDPage.LayoutMode pageMode, int numberOfSlots) {
        super(context);

        this.context = context;
        this.slotNumber = numberOfSlots;
        // The grid and adapter are built before the view registers for template changes, so
        // onTemplatesChanged always has an adapter.
        this.initLayout(context, pageMode);

        // listen for template changes
        LayoutTemplateManager.getInstance().addListener(this);
    }

    protected void initLayout(Context context, WDPage.LayoutMode mode)
    {
        // Needs a current book with a cover page; the adapter's template queries use this page
        // type.
        pageType = PhotoBookManager.getInstance().getCurrentBook().getCoverPage().getPageType();
        pageMode = mode;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated straight into this FrameLayout, so the returned root is this view.
        View rootView = inflater.inflate(R.layout.wd_select_layouttemplate_submenu, this, true);

        gridView = rootView.findViewById(R.id.onelineGrid);

        this.initDisplay(context);
    }

    protected void initDisplay(Context context) {
        displayMetrics = new DisplayMetrics();
        // The context must be an Activity; any other context makes this cast throw.
        Activity contextAsActivity = ((Activity) context);
        contextAsActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        setupGrid(context);
    }

    protected void setupGrid(final Context context) {
        if (gridView != null) {
            // The adapter's constructor already loads templates using the default slot number and
            // mode. loadTemplates below replaces them.
            thumbAdapter = new ThumbnailAdapter(context, -1);
            // Thumb sizes are converted from dip to pixels here, replacing the raw dip values the
            // adapter starts with.
            setThumbSize(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), thumbWidthDip),
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), thumbHeightDip));

            gridView.setNumRows(2);
            gridView.setRowHeight(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), thumbHeightDip));
            gridView.setAdapter(thumbAdapter);
            gridView.setScrollDirectionLandscape(1);
            gridView.setScrollDirectionPortrait(1);
            // The number of columns is set to the number of templates. loadTemplates sets it again
            // after each reload.
            gridView.setNumColumns(thumbAdapter.getCount());
            gridView.setHorizontalSpacing(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), spacingDip));

            thumbAdapter.loadTemplates(this.slotNumber, this.pageMode);

            // handle selection
            gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwoWayAdapterView<?> parent, View uiview, int position, long id) {
                    // The row's tag holds its template (set in getView). The thumbnail view inside
                    // the row is found by its id.
                    WDLayoutBorderImageView view = uiview.findViewById(R.id.photoThumb);
                    LayoutTemplate template = (LayoutTemplate) uiview.getTag();
                    if (template != null && templateListener != null) {
                        templateListener.onTemplateClicked(template);
                    }

                    if (view != null) {
                        view.setCanSelected(true);
                        view.setSelection(true);
                    }
                }
            });
        }
    }

    public void setListener(LayoutTemplateListener listener) {
        this.templateListener = listener;
    }

    public void setThumbSize(int width, int height) {
        if (thumbAdapter != null) {
            thumbAdapter.setThumbSize(width, height);
        }
    }

    public String getSelectedTemplateUID() {
        WDLayoutMenuTabView tabView = (WDLayoutMenuTabView) this.getParentTabView();
        if (tabView == null) {
            // With no parent tab view, no thumbnail can match, so all stay unselected.
            return "";
        }

        return tabView.getCurrentTemplateUID();
    }

    /**
     * The comparison ignores case, so a template tagged "AB" matches a UID of "ab". setSelection
     * only acts if the cell is selectable, while setFocusEffect always sets the accent or white
     * fill and redraws. Each tracked cell was tagged with a template in getView before it was
     * added to the list.
     */
    public void updateSelection(String templateUID) {
        int size = borderImageViews.size();
        WDLayoutBorderImageView view;
        for (int i = 0; i < size; i++) {
            view = borderImageViews.get(i);
            LayoutTemplate t = (LayoutTemplate) view.getTag();
            boolean bSelected = (t.getVersionedId().compareToIgnoreCase(templateUID) == 0);

            view.setSelection(bSelected);
            view.setFocusEffect(bSelected);
        }
    }


    @Override
    public boolean onSlotChanged(int index, String name) {
        // The slot name must be a decimal number: "3" switches the grid to 3-slot templates. A
        // non-numeric name throws NumberFormatException.
        int slots = Integer.valueOf(name);
        this.slotNumber = slots;

        // switch the thumbnails
        thumbAdapter.loadTemplates(slots, this.pageMode);
        return false;
    }

    @Override
    public void onTemplatesChanged() {
        // reload the templates and send a Changed notification
        thumbAdapter.refreshTemplates();
        thumbAdapter.notifyDataSetChanged();
    }

    // keep track of each thumbnail so we can highlight (selected)
    private class ThumbnailAdapter extends ArrayAdapter<Bitmap> {
        /**
         * These start as dip values and hold pixels once setThumbSize has been called.
         */
        protected int thumbWidth = thumbWidthDip;
        protected int thumbHeight = thumbHeightDip;
        protected ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();

        public ThumbnailAdapter(Context context, int layoutId) {
            // The ArrayAdapter's own list stays empty. getCount and getView are overridden to
            // serve the templates list instead, so the base class's layout id and -1 are not used
            // for rows.
            super(context, R.layout.layout_photo_cell, -1);

            this.refreshTemplates();
        }

        public void refreshTemplates() {
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
            // 1 for a square book, 0 otherwise, including when there is no current book.
            int squared = (currentBook != null && currentBook.isSquare()) ? 1 : 0;

            // Cover page types take a slots-per-side value: 1 for the front cover and 2 for the
            // other non-Page types. Normal pages use the filtered query instead.
            if (pageType != WDPage.PageType.Page) {
                int slotsperside = 1;

                if (pageType != WDPage.PageType.CoverFront) {
                    slotsperside = 2;
                }
                templates = LayoutTemplateManager.getInstance().getTemplatesOfType(
                        squared, slotsperside, slotNumber, WDLayoutView.this.pageMode);
            } else {
                templates = LayoutTemplateManager.getInstance().getFilteredTemplates(
                        squared, slotNumber, WDLayoutView.this.pageMode, 0);
            }
        }

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Recycled rows are reused, and only new ones are inflated. Inflating without a parent
            // leaves the layout params to be set below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.select_template_layout_item, null);
            }

            ImageView cell = (ImageView) convertView.findViewById(R.id.photoThumb);
            cell.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
            convertView.setBackgroundColor(getResources().getColor(R.color.clrDrawBackground));
            // Both tags are needed. The row's tag is read by the grid's click handler, and the
            // cell's tag by the load listener and updateSelection.
            convertView.setTag(templates.get(position));
            cell.setTag(templates.get(position));

            WDLayoutBorderImageView borderImageView = (WDLayoutBorderImageView)cell;
            // A recycled cell may still show the previous template's highlight. resetState clears
            // it until the new image loads and sets the selection.
            borderImageView.resetState();
            borderImageView.setCanSelected(true);

            if (!borderImageViews.contains(borderImageView))
            {
                borderImageViews.add(borderImageView);
            }

            SimpleImageLoadingListener loadListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    PhotobookLogger.log(imageUri + "loadfailed for: " + failReason.toString());
                }

                @Override
                public void onLoadingComplete(String imageUri, final View imageView, Bitmap loadedImage) {
                    // The template is read from the view's tag when loading completes, so it is
                    // whatever template the cell is bound to at that moment.
                    LayoutTemplate template = (LayoutTemplate)imageView.getTag();

                    if (template != null && imageUri != null && loadedImage != null) {
                        WDLayoutBorderImageView uiimage = (WDLayoutBorderImageView)imageView;

                        uiimage.setBackgroundColor(getResources().getColor(R.color.clrWhite));
                        uiimage.setCanSelected(true);

                        // The selection comes from the parent tab view's current template id, so a
                        // reload keeps the highlight on the chosen template.
                        String currentTemplateUID = getSelectedTemplateUID();

                        boolean selected = (template.getVersionedId().
                                compareToIgnoreCase(currentTemplateUID) == 0);

                        if (selected == true) {
                            uiimage.setSelection(true);
                        } else {
                            uiimage.setSelection(false);
                        }

                        // draw the template id onto the thumbnail
                        if (loadedImage != null) {
                            // Writes the versioned id into the loaded bitmap itself, in blue
                            // 20-pixel text with its baseline 30 pixels from the top.
                            Canvas canvas = new Canvas(loadedImage);
                            Paint paint = new Paint();
                            paint.setColor(Color.BLUE);
                            paint.setTextSize(20);

                            canvas.drawText(template.getVersionedId(), 0, 30, paint);
                        }
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView)view).setImageBitmap(null);
                }
            };

            // Cancels any load still pending for this recycled cell, so an earlier template's
            // image cannot arrive in it later.
            ImageLoader.getInstance().cancelDisplayTask(cell);
            cell.clearAnimation();
            cell.setImageDrawable(null);

            // With a null or empty preview path the cell stays blank and no load listener runs, so
            // the cell remains unselected.
            String imagePath = templates.get(position).getPreviewPath(pageMode);

            //If the path is not availble for the layout image then skip loading it.
            if (imagePath != null && !imagePath.isEmpty()) {
                loadImage(createDisplayOptions(), "file://" + imagePath, cell,
                        loadListener);
            }

            // Returning false leaves the touch to the grid, so the item click still fires. Lifting
            // or cancelling the touch clears the focus tint.
            cell.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent theEvent) {
                    switch (theEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            WDLayoutBorderImageView img = (WDLayoutBorderImageView) view;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            WDLayoutBorderImageView img1 = (WDLayoutBorderImageView) view;
                            img1.setFocusEffect(false);
                            break;

                        default:
                            // do nothing
                            break;
                    }

                    return false;
                }
            });
            return convertView;
        }

        /**
         * This only affects cells bound afterwards and the column width set by the next
         * loadTemplates.
         */
        public void setThumbSize(int width, int height) {
            thumbWidth = width;
            thumbHeight = height;
        }

        public void loadTemplates(int slotNumber, WDPage.LayoutMode mode) {
            WDPage coverpage = PhotoBookManager.getInstance().getCurrentBook().getCoverPage();
            WDPage.PageType pagetype = coverpage.getPageType();
            // Also refreshes the outer view's pageType from the cover page, so refreshTemplates
            // later uses the same page type.
            pageType = pagetype;

            ArrayList<LayoutTemplate> newtemplates;
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
            int squared = (currentBook != null && currentBook.isSquare()) ? 1 : 0;

            if (pageType != WDPage.PageType.Page) {
                int slotsperside = 1;
                if (pageType != WDPage.PageType.CoverFront) {
                    slotsperside = 2;
                }
                newtemplates = LayoutTemplateManager.getInstance().getTemplatesOfType(
                        squared, slotsperside, slotNumber, mode);
            } else {
                newtemplates = LayoutTemplateManager.getInstance().getFilteredTemplates(
                        squared, slotNumber, mode, 0);
            }

            if (newtemplates.size() < 0) {
                return;
            }
            // The list is replaced and pageMode updated, then the grid's column width and column
            // count are resized to match.
            templates = newtemplates;
            pageMode = mode;

            if (gridView != null) {
                gridView.setColumnWidth(thumbWidth);
                gridView.setNumColumns(templates.size());
                gridView.invalidate();
            }
        }

        protected void loadImage(DisplayImageOptions options, String imagePath, ImageView imageView, ImageLoadingListener loadingListener) {
            try {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.clearAnimation();
                imageView.setImageDrawable(null);

                // Asks the loader for a decode sized to the thumbnail rather than the full preview
                // file. Any exception is logged and the cell stays empty.
                ImageSize imageSize = new ImageSize(thumbWidth, thumbHeight);

                ImageLoader.getInstance().displayImage(imagePath, imageView, imageSize, options, loadingListener);
            } catch (Exception ex) {
                // wrap this in a try/catch, just in case ...
                PhotobookLogger.error(ex.toString());
            }
        }

        protected DisplayImageOptions createDisplayOptions()
        {
            // The image is stretched exactly to the thumbnail and decoded as RGB_565, which uses 2
            // bytes per pixel and no alpha. A 120×120 thumbnail takes 28,800 bytes.
            return new DisplayImageOptions.Builder()
                    .a(R.drawable.ic_empty)
                    .b(R.drawable.ic_error)
                    .b(true)
                    .c(true)
                    .d(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
    }
}
