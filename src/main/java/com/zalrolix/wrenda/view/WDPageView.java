package com.zalrolix.wrenda.view;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.view.pageview.WDPageViewAddPage;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFront;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFrontBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRear;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRearBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewInner;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {

    interface OnActionListener {
        void onAction();
    }

    public interface PageViewListener {
        public void onPageAttached(WDPageView wDPageView);
        
        public void onSlotSelected(WDPageView wDPageView, PhotoSlot slot);
        
        public void onSlotDeselected(WDPageView wDPageView, PhotoSlot slot);
        
        public void onBitmapReady(Bitmap img, WDPageView wDPageView, PhotoSlot slot);
    }
    
    protected WindowManager windowManager;
    protected int statusBarHeight;
    protected FrameLayout.LayoutParams dragImageParams;
    protected WindowManager.LayoutParams dragWindowParams;
    protected Bitmap dragBitmap;
    protected ImageTouchView dragImageView;
    protected DesignPhotoBookListener photoBookListener;
    protected FrameLayout containerLayout;
    protected static final String TAG = WDPageView.class.getSimpleName();
    /**
     * Computed once, when the class loads, from the application instance, which must already exist
     * by then. At a density of 2.0 the 15 dp inset is 30 px.
     */
    protected static final int captionInsetPx = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
    protected String currentSlotTag;
    protected String highlightedTag;
    protected PageViewListener pageListener;
    protected PhotoBook pageModel;
    protected WDPage page;
    protected RectF pageRect;
    protected WDSlotBorderView slotBorderView;
    protected ImageView backgroundView;
    protected ImageView shadowView;
    protected int pageWidth;
    protected int pageHeight;
    protected int downX;
    protected int downY;
    protected int touchOffsetX;
    protected int touchOffsetY;
    /**
     * Static, so every page view shares one drag handle position.
     */
    protected static int dragHandleX;
    protected static int dragHandleY;

    protected int containerX;
    protected int containerY;

    protected boolean dirtyFlag;
    protected boolean focusEnabled;
    protected boolean dragMode;
    protected boolean captionsVisible;

    protected boolean showBorder;
    protected boolean doubleTapEnabled;
    protected boolean enabled;
    protected boolean allowZoom;
    protected boolean forbidAllTouch;

    protected boolean captionEditable;

    protected boolean borderVisible = true;
    protected boolean blankFilled = false;



    protected boolean deleteButtonsEnabled;
    protected boolean allowPhotoTap;
    protected boolean pageEnabled;
    protected boolean showSlotBorder;
    protected boolean captionWrapped;
    protected boolean isLayoutEditMode;
    protected boolean layoutChanged;
    protected boolean changeLayoutEditMode;
    protected boolean drawFocusBorder;

    protected com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.SlotDrawer.HandleFlags changeLayoutHelper;
    protected CaptionTextFitter captionEditor;

    protected boolean boundByPage;
    protected ViewFlags viewFlags;
    protected final DisplayImageOptions fullImageOptions;
    protected final DisplayImageOptions safeImageOptions;
    protected final DisplayImageOptions localOptions;
    protected DisplayImageOptions placeholderOptions;

    protected ImageView overlayView;
    protected ImageView overlayView2;
    protected HashMap<String, ImageView> imageViews;
    protected HashMap<String, ImageView> deleteButtonViews;
    protected HashMap<String, ImageView> graphicSlotViews;
    protected HashMap<String, TextView> captionViews;
    protected TextView captionView;
    protected TextView captionView2;
    protected TextView labelView;
    protected HashMap<String, ImageView> frameViews;
    protected HashMap<String, ImageView> overlayViews;
    protected HashMap<String, ImageView> backgroundViews;
    protected HashMap<String, TextView> textViews;
    protected HashMap<String, RelativeLayout> containerViews;
    protected HashMap<String, LinearLayout> captionWrapperViews;

    public float captionPadding;
    public float borderWidth;
    public float borderInset;

    protected int commentsMaxLineCount;
    protected float commentsFontSize;

    protected boolean allowEdit;

    protected ImageTouchView touchView;
    protected ArrayList<PhotoSlot> photoSlots;
    protected boolean dragHandleDown;
    protected boolean drawingHandles;
    protected int selectedIndex;
    protected int hoverIndex;
    protected boolean dragStarted;

    ImageTouchView gestureView;
    PhotoSlot currentSlot;
    PhotoSlot rightEdgeSlot;
    PhotoSlot bottomEdgeSlot;
    PhotoSlot leftEdgeSlot;
    PhotoSlot topEdgeSlot;

    private Paint borderPaint;
    protected boolean changed;
    protected boolean longPressed;

    private static class CaptionKey {
        String key;
        SizeF size;
        private String label;
        private int index;


        public CaptionKey(String key, SizeF size, String label, int index) {
            this.key = null;
            this.size = new SizeF(0.0F, 0.0F);
            this.key = key;
            this.size = size;
            this.label = label;
            this.index = index;
        }

        /**
         * Two keys match only when both have a size and key, size, label and index are all equal.
         * A null size on either side always makes them unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o instanceof CaptionKey) {
                CaptionKey key = (CaptionKey) o;
                if (key.size == null) {
                    return false;
                }
                if (this.size == null) {
                    return false;
                }
                return key.key.equals(this.key) && key.size.width == this.size.width && key.size.height == this.size.height && TextUtils.equals(key.label, label) && key.index == index;
            }
            return false;
        }

    }

    /**
     * A new instance starts enabled and interactive, with every other flag false. Binding with
     * null flags uses such an instance.
     */
    public static class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;
        private boolean locked = false;
        private boolean hidden = false;
        private boolean hidden2 = false;
        private boolean highlighted = false;
        private boolean interactive = true;
        private boolean dirty = false;


        public boolean getBusy() {
            return this.selected;
        }

        public void setSelected(boolean aSelected) {
            this.selected = aSelected;
        }

        public boolean getLocked() {
            return this.locked;
        }

        public boolean getEnabled() {
            return this.enabled;
        }

        public boolean getHidden() {
            return this.hidden;
        }

        public void setHidden(boolean aHidden) {
            this.hidden = aHidden;
        }

        public boolean getEditing() {
            return this.hidden2;
        }

        public boolean getHighlighted() {
            return this.highlighted;
        }

        public void setHighlighted(boolean aHighlighted) {
            this.highlighted = aHighlighted;
        }

        public void setVisible(boolean aVisible) {
            this.interactive = aVisible;
        }
    }

    protected HashMap<String, Boolean> photoLoadStates;

    /**
     * Always returns a view. Any page type not listed, including inner pages, gets
     * WDPageViewInner.
     */
    public static WDPageView allocPageViewByPageType(Context context, WDPage.PageType pt) {
        WDPageView view = null;
        if (pt == WDPage.PageType.CoverFront) {
            view = new WDPageViewCoverFront(context);
        } else if (pt == WDPage.PageType.CoverFrontBack) {
            view = new WDPageViewCoverFrontBack(context);
        } else if (pt == WDPage.PageType.CoverRear) {
            view = new WDPageViewCoverRear(context);
        } else if (pt == WDPage.PageType.CoverRearBack) {
            view = new WDPageViewCoverRearBack(context);
        } else if (pt == WDPage.PageType.AddPage) {
            view = new WDPageViewAddPage(context);
        }
        else {
            view = new WDPageViewInner(context);
        }

        return view;
    }

    public static WDPageView allocTextOnlyPageView(Context context){
        WDPageView view = null;
        view = new WDPageViewInnerTextOnly(context);
        return view;
    }

    protected WDPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected WDPageView(Context context) {
        this(context, null);
    }

    /**
     * The fields are reset here in order, and the image options are built before any content is
     * bound.
     */
    protected WDPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.showBorder = true;
        this.doubleTapEnabled = true;
        this.enabled = true;
        this.allowZoom = true;
        this.forbidAllTouch = false;
        this.captionEditable = true;
        this.imageViews = new HashMap<String, ImageView>();
        this.deleteButtonViews = new HashMap<String, ImageView>();
        this.graphicSlotViews = new HashMap<String, ImageView>();
        this.captionViews = new HashMap<String, TextView>();
        this.captionView2 = null;
        this.frameViews = new HashMap<String, ImageView>();
        this.overlayViews = new HashMap<String, ImageView>();
        this.backgroundViews = new HashMap<String, ImageView>();
        this.textViews = new HashMap<String, TextView>();
        this.containerViews = new HashMap<String, RelativeLayout>();
        this.captionWrapperViews = new HashMap<String, LinearLayout>();
        this.photoLoadStates = new HashMap<String, Boolean>();
        this.dirtyFlag = false;
        this.focusEnabled = true;
        this.dragMode = false;
        this.captionsVisible = true;
        this.deleteButtonsEnabled = false;
        this.allowPhotoTap = false;
        this.pageEnabled = true;
        this.showSlotBorder = false;
        this.captionWrapped = false;
        this.isLayoutEditMode = false;
        this.layoutChanged = false;
        this.changeLayoutEditMode = false;
        this.drawFocusBorder = false;
        this.captionEditor = new CaptionTextFitter();
        this.boundByPage = false;
        this.fullImageOptions = new DisplayImageOptions.Builder()
        .a(true)
        .c(true)
        .b(true)
        .d(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .displayer(new SimpleBitmapDisplayer()).a();
        this.safeImageOptions = new DisplayImageOptions.Builder()
        .a(true)
        .c(false)
        .b(true)
        .d(true)
        .imageScaleType(ImageScaleType.NONE_SAFE)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .displayer(new SimpleBitmapDisplayer()).a();
        this.localOptions = new DisplayImageOptions.Builder()
        .a(true)
        .c(false)
        .b(true)
        .d(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .displayer(new SimpleBitmapDisplayer()).a();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so placeholders take half the
        // memory.
        this.placeholderOptions = new DisplayImageOptions.Builder()
        .a(com.zalrolix.wrendafr.R.drawable.ic_empty)
        .b(com.zalrolix.wrendafr.R.drawable.ic_error)
        .b(true)
        .c(false)
        .d(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565).a();
        this.captionPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5f);
        this.borderWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f);
        this.borderInset = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5f);
        this.commentsMaxLineCount = 0;
        this.commentsFontSize = 0;
        this.allowEdit = true;
        this.touchView = null;
        this.photoSlots = new ArrayList<PhotoSlot>();
        this.dragHandleDown = false;
        this.drawingHandles = false;
        // -1 means no slot is selected or hovered.
        this.selectedIndex = -1;
        this.hoverIndex = -1;
        this.dragStarted = false;
        this.gestureView = null;
        this.currentSlot = null;
        this.rightEdgeSlot = null;
        this.bottomEdgeSlot = null;
        this.leftEdgeSlot = null;
        this.topEdgeSlot = null;
        this.borderPaint = null;
        this.highlightedTag = null;
        this.changed = false;
        this.longPressed = false;
        this.outerView = null;

        // "window" is the platform's window service name, the same value as
        // Context.WINDOW_SERVICE.
        windowManager = (WindowManager) context.getSystemService("window");
        statusBarHeight = DisplayUtils.getStatusHeight(context);
    }

    @Override
    public void onDone() {
        // Nothing happens without a book listener. The broadcast comes before the menu is
        // re-enabled.
        if (this.photoBookListener != null) {
            PhotoBookManager.getInstance().broadcastBookEdited();
            this.photoBookListener.setMenuEnabled(true);
        }
    }

    private WDPageView outerView = null;

    @Override
    public void onMatrixChanged(String slotTag, Matrix matrix, PhotoEditHelperBase.ImageMeta meta) {
        // With no outerView, all three image callbacks do nothing. When one is set, the change is
        // mirrored onto the outer view's image with the same slot tag.
        if (this.outerView != null) {
            ImageTouchView imageView = (ImageTouchView) this.outerView.imageViews.get(slotTag);

            if (imageView != null) {
                com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper helper = imageView.getMaskHelper();
                if (helper != null) {
                    // The incoming matrix is not applied. The meta is stored in the outer image's
                    // own helper, and the matrix is rebuilt from it, so both views show the same
                    // crop.
                    helper.setMeta(meta);
                    Matrix matrix2 = helper.buildMatrix(helper.getMeta());
                    imageView.applyMatrix(matrix2, false, true);
                }
            }
        }
    }

    @Override
    public void onMatrixAnimationStart(String slotTag, Matrix matrix, PhotoEditHelperBase.ImageMeta meta) {
        if (this.outerView != null) {
            ImageTouchView imageView = (ImageTouchView) this.outerView.imageViews.get(slotTag);

            if (imageView != null) {
                com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper helper = imageView.getMaskHelper();
                if (helper != null) {
                    helper.setMeta(meta);
                    Matrix matrix2 = helper.buildMatrix(helper.getMeta());
                    imageView.animateMatrix(matrix2, false, null, -1, true);
                }
            }
        }
    }

    @Override
    public void onSlotRotated(String slotTag, float degree) {
        if (outerView != null) {
            ImageTouchView imageView = (ImageTouchView) this.outerView.imageViews.get(slotTag);

            if (imageView != null) {
                com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper helper = imageView.getMaskHelper();
                if (helper != null && helper.getMeta() != null) {
                    // The rotation is added on top of the matrix rebuilt from the current meta;
                    // the meta itself is not updated. It turns about the view centre, so a 300x200
                    // view pivots at (150, 100).
                    Matrix matrix = helper.buildMatrix(helper.getMeta());
                    float centerX = imageView.getWidth() / 2f;
                    float centerY = imageView.getHeight() / 2f;
                    Logger.d("test touch ", "rotate center x = " + centerX + " y = " + centerY + " degree = " + degree);
                    matrix.postRotate(degree, centerX, centerY);
                    imageView.applyMatrix(matrix, false, true);
                }
            }
        }
    }

    public void bindPage(WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, WDPageView.ViewFlags aFlags) {
        PhotoBook pModel = null;

        // A page not attached to a book is bound against the book PhotoBookManager reports as
        // current.
        if (aPage.getBook() == null) {
            pModel = PhotoBookManager.getInstance().getCurrentBook();
        }
        else {
            pModel = aPage.getBook();
        }

        this.bindPageModel(pModel, aPage, aWidth, aHeight, aListener, aFlags);
    }

    public void bindPageModel(PhotoBook aPhotoBook, WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, WDPageView.ViewFlags aFlags) {
        this.pageModel = aPhotoBook;
        this.page = aPage;
        // The page is laid out before the listener and flags are set. Content is refreshed only
        // after everything is in place, so the refresh sees the new flags.
        this.layoutPage(aWidth, aHeight);
        this.pageListener = aListener;

        if (aFlags == null) {
            this.viewFlags = new WDPageView.ViewFlags();
        }
        else {
            this.viewFlags = aFlags;
        }

        if (this.viewFlags != null) {
            // These flags are copied once, at bind time. Changing the ViewFlags object later has
            // no effect on this view until it is bound again.
            this.dragMode = this.viewFlags.getLocked();
            this.captionsVisible = this.viewFlags.getHidden();
            this.allowPhotoTap = this.viewFlags.getEditing();
            this.pageEnabled = this.viewFlags.getEnabled();
            this.showSlotBorder = this.captionWrapped = AppPreferences.instance().getBoolean("ShowTextBorder", false);
            // Locked pages always wrap captions. Otherwise wrapping follows the "ShowTextBorder"
            // preference, which defaults to false. The assignment above also gives captionWrapped
            // that preference value, and this line then overrides it.
            this.captionWrapped = this.isPageLocked() ? true : this.showSlotBorder;
        }

        this.refreshContent(false);
    }

    /**
     * Marks the view as page-bound. It always shows captions and allows photo taps.
     */
    public void bindPageWithFlags(WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, boolean lock, boolean disallow) {
        this.boundByPage = true;
        this.bindPageFullLegacy(aPage, aWidth, aHeight, aListener, lock, disallow, true, true);
    }

    @Deprecated
    public void bindPageLegacy(WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, boolean lock, boolean disallow) {
        PhotoBook book = aPage.getBook();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentBook();
        }

        this.bindPageModelLegacy(book, aPage, aWidth, aHeight, aListener, lock, disallow);
    }

    @Deprecated
    public void bindPageModelLegacy(PhotoBook aPhotoBook, WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, boolean lock, boolean isLayoutEdit) {
        // Legacy binding always shows captions and disallows photo taps.
        this.bindPageModelFull(aPhotoBook, aPage, aWidth, aHeight, aListener, lock, isLayoutEdit, true, false);
    }

    @Deprecated
    public void bindPageFullLegacy(WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, boolean lock, boolean isLayoutEdit, boolean captionsVisible, boolean allowPhotoTap) {
        PhotoBook book = aPage.getBook();
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentBook();
        }

        this.bindPageModelFull(book, aPage, aWidth, aHeight, aListener, lock, isLayoutEdit, captionsVisible, allowPhotoTap);
    }

    @Deprecated
    public void bindPageModelFull(PhotoBook aPhotoBook, WDPage aPage, int aWidth, int aHeight, PageViewListener aListener, boolean lock, boolean isLayoutEdit, boolean captionsVisible, boolean allowPhotoTap) {
        this.pageModel = aPhotoBook;
        this.page = aPage;
        this.layoutPage(aWidth, aHeight);
        this.pageListener = aListener;
        this.dragMode = isLayoutEdit;
        this.captionsVisible = captionsVisible;
        this.allowPhotoTap = allowPhotoTap;
        this.showSlotBorder = AppPreferences.instance().getBoolean("ShowTextBorder", false);
        this.captionWrapped = this.isPageLocked() ? true : this.showSlotBorder;
        this.refreshContent(false);
    }

    /**
     * Unlike scaleToSize, this lays the page out again at the new size and redraws its content.
     */
    public void setSizeAndListener(int aWidth, int aHeight, PageViewListener aListener) {
        this.layoutPage(aWidth, aHeight);
        this.pageListener = aListener;
        this.refreshContent(false);
    }

    public void scaleToSize(int aWidth, int aHeight, PageViewListener aListener) {
        // This only changes the view's scale, not its layout or content. pageWidth and pageHeight
        // keep the laid-out size, so later calls still compare against it. A page laid out at
        // 400x600 and asked for 200x300 gets a scale of 0.5 on both axes.
        if (aWidth != this.pageWidth || aHeight != this.pageHeight) {
            float sx = (float) aWidth / (float) this.pageWidth;
            float sy = (float) aHeight / (float) this.pageHeight;
            this.setScaleX(sx);
            this.setScaleY(sy);
        }

        this.pageListener = aListener;
    }

    /**
     * Only swaps the model reference. Nothing is redrawn until refresh() is called.
     */
    public WDPage replacePage(WDPage aPage) {
        this.page = aPage;
        return aPage;
    }

    public void refresh() {
        this.refreshContent(false);
    }

    public WDPage.PageType getPageType() {
        return this.page.getPageType();
    }

    public WDPage getWDPage() {
        return this.page;
    }

    public boolean isInteractive() {
        return this.focusEnabled;
    }

    public boolean isShowThumbnail() {
        return this.isLayoutEditMode;
    }

    public void setShowThumbnail(boolean b) {
        this.isLayoutEditMode = b;
    }

    public int getPageIndex() {
        // Needs a page model from one of the bind methods. It is called on pageModel, not on the
        // page's own book.
        int index = this.pageModel.getPageIndex(this.page);
        return index;
    }

    public TextView getDefaultOneCaptionEditView() {
        // HashMap iteration order is not defined, so with several captions this returns any one of
        // them. It returns null when there are none.
        Iterator<String> i = this.captionViews.keySet().iterator();

        if (i.hasNext()) {
            String key = i.next();
            return this.captionViews.get(key);
        }

        return null;
    }

    /**
     * Returns null when the page has no template or no caption slots. On equal y, the earlier slot
     * wins because the comparison is strict.
     */
    public String getToppestCaptionView() {
        String tag = null;
        LayoutTemplate ps = this.page.getTemplate();
        ArrayList<TextSlot> captionSlots = ps != null ? ps.getCaptionSlots(this.page.getLayoutMode()) : null;
        float minY = 0;
        if (captionSlots == null) {
            return tag;
        }
        Iterator iterator = captionSlots.iterator();

        while (iterator.hasNext()) {
            TextSlot text = (TextSlot) iterator.next();
            // take the first slot, then every slot lying above the current topmost one
            if (text.y < minY && minY > 0 || minY == 0) {
                minY = text.y;
                tag = text.tag;
            }
        }
        return tag;
    }

    public void setCaptionEditable(boolean isEditable) {
        this.captionEditable = isEditable;
    }

    public void saveAndRefresh() {
        // This uses the page's own book, with no fallback to the current book as the bind methods
        // have. The page must belong to a book here. Saving happens before the broadcast, so
        // listeners see the stored state.
        this.page.getBook().updatePage(this.page);
        this.page.getBook().saveToStorage();
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    public void resetImageView(String tag) {
        // Unknown tags are ignored. Only touch views have a mask helper to clear; plain image
        // views are left as they are.
        if (this.imageViews.containsKey(tag)) {
            ImageView view = this.imageViews.get(tag);

            if (view instanceof ImageTouchView) {
                ImageTouchView view2 = (ImageTouchView) view;
                view2.clearMaskHelper();
            }
        }
    }

    /**
     * The extra arguments passed on are fixed to false and null here.
     */
    protected void refreshContent(boolean flag) {
        this.internalRefresh(flag, false, null, null);
    }

}
