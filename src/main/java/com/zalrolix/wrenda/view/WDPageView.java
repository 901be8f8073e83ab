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
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import android.view.Gravity;
import com.google.common.collect.Sets;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.imageloader.core.ImageDownloader;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.FrameSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.OverlaySlot;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import com.zalrolix.imageloader.core.BitmapDisplayerImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.wrenda.mode.AnchorElement;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import de.hdodenhof.circleimageview.CircleImageView;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.tools.MyTextView;
import android.text.TextPaint;
import android.view.Display;
import com.zalrolix.wrenda.mode.DedicationSlot;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import java.util.Locale;
import org.json.JSONException;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimations;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.zalrolix.imageloader.core.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CoverModeController;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import org.json.JSONObject;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import android.content.DialogInterface;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDDeleteImageView;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.app.Activity;
import androidx.fragment.app.Fragment;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.AppStrings;
import android.view.HapticFeedbackConstants;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.SlotDrawer.HandleFlags;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.PixelFormat;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import androidx.core.graphics.drawable.DrawableCompat;
import android.graphics.drawable.GradientDrawable;
import com.alnoro.wrenda.commonlibrary.tools.ColorDetector;

/**
 * Lays out one page of the photo book as child views, kept in the slot maps below so that later
 * refreshes reuse, move or remove views instead of rebuilding the page.
 *
 * A single page drawn as stacked child views. Per-slot views are kept in maps keyed by slot title,
 * and their stacking is rebuilt by bringViewsToFront.
 *
 * WDPageView is a customized framelayout that represents a WDPage
 *
 * Page view that routes raw touches, taps, long presses and swipes from one EasyTouchListener to
 * the photo views, caption and graphic slots, and the PageActionListener.
 *
 * Page view that lays out photo slots as image views, resizes slots by dragging edge handles and
 * swaps photos between slots with an animation.
 *
 * Page view that hosts the slot image views and draws a floating copy of a photo in its own window
 * while it is dragged between slots. Only one drag image exists at a time: showDragImage creates
 * it and removeDragImage tears it down.
 */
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
    protected PageActionListener photoBookListener;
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
    protected boolean slotRotatable = true;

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

        public void setEditable(boolean aEditable) {
            this.hidden2 = aEditable;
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
        if (outerView != null && slotRotatable) {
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
        this.calculatePageSize(aWidth, aHeight);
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
        this.calculatePageSize(aWidth, aHeight);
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
        this.calculatePageSize(aWidth, aHeight);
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

    /**
     * Unlike replacePage, the view's slots are built again from the new page's template.
     */
    public void setWDPage(WDPage aPage) {
        this.page = aPage;
        this.refreshContent(false);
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
                tag = text.title;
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


	// UI
	protected ImageView backgroundImage;

    interface PageViewCallback {
        public void onReady();
    }

	/**
	 * Rebuilds the page's child views from its template. animated, async, matchResult and oldTemp
	 * are passed on to refreshPhotoSlot. The template, and so the slot lists, can be replaced
	 * while this runs, so both are read again after each replacement.
	 */
	protected void internalRefresh(final boolean animated, final boolean async, TemplateMatcher.MatchResult matchResult, LayoutTemplate oldTemp)
	{
		refreshPage2();
		// A highlighted page shows only the spine caption: all text slot views are removed before
		// it is laid out, so they never stack up.
		if(viewFlags!= null && viewFlags.highlighted)
		{
			PageLayout captionJson = DimensionHelper.getInstance().buildSpineCaption();
			
			if(textViews != null && textViews.size() > 0)
			{
				Set<Map.Entry<String, TextView>> captionEntrySet = textViews.entrySet();
				for(Map.Entry<String, TextView> s : captionEntrySet)
				{
					TextView tv = s.getValue();
					removeView(tv);
				}
				textViews.clear();
			}
			
			layoutCaption(captionJson);
		}
		// These page types, and AddPage, get only the steps above; no slot views are built for
		// them.
		if(page.getPageType() == PageType.CoverFrontBack || page.getPageType() == PageType.CoverRearBack)
		{
			Logger.d("pagination", "internalRefresh--->return 1");
			return;
		}
		if (page.getPageType() == PageType.AddPage) {
			Logger.d("pagination", "internalRefresh--->return 2");
			return;
		}
		LayoutTemplate template = page.getTemplate();
		// Front and rear covers whose template holds no photos keep their captions when the page
		// has no photos.
		boolean tempEmpty = template != null && template.hasNoPhotos() && 
				(page.getPageType() == PageType.CoverFront ||  page.getPageType() == PageType.CoverRear);

		// A page with no photos drops its captions and slot layouts. CP layout modes get their
		// captions ensured first.
		if(!page.hasPhotos() && !tempEmpty)
		{
			if(page.getLayoutMode() == LayoutMode.ModeDefaultCP || page.getLayoutMode() == LayoutMode.ModeEnlargeCP)
				page.ensureCaptionsCP();
				
			if(captionViews != null && captionViews.size() > 0) {
				Set<Map.Entry<String, TextView>> captionEntrySet = captionViews.entrySet();
				for(Map.Entry<String, TextView> s : captionEntrySet)
				{
					TextView tv = s.getValue();
					removeView(tv);
				}
				captionViews.clear();
				if(captionWrapped) {
					Set<Map.Entry<String, LinearLayout>> captionWrapperEntrySet = captionWrapperViews.entrySet();
					for(Map.Entry<String, LinearLayout> s : captionWrapperEntrySet)
					{
						LinearLayout tv = s.getValue();
						removeView(tv);
					}
					captionWrapperViews.clear();
				}
				page.clearCaptions();
			}
			page.clearSlotLayouts();
			page.notifyBookChanged();
		}

		ArrayList<PhotoSlot> photoSlots = null;
		ArrayList<TextSlot> textSlots = null;
		ArrayList<String> zOrderNames = null;
		ArrayList<FrameSlot> frameSlots = null;
		ArrayList<OverlaySlot> overlaySlots = null;
		ArrayList<GraphicSlot> graphicSlots = null;
		
		if(template != null)
		{
			photoSlots = page.getPhotoSlotList();
			// A cover whose template expects photos but has no photo slots gets a replacement
			// template: the first match from the manager, or else the spread template.
			if (!template.hasNoPhotos() && (photoSlots == null || photoSlots.size() <= 0) && (page.getPageType() == PageType.CoverFront ||  page.getPageType() == PageType.CoverRear)) {
				page.clearCaptions();
				page.setLayoutMode( page.getPageType() == PageType.CoverFront ? LayoutMode.ModeEnlarge : LayoutMode.ModeDefault );
				LayoutTemplate tempTemplate  = null;
				
				boolean isSquare = pageModel == null ? false : pageModel.isSquare();
				List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesOfType(isSquare ? 1 : 0, page.getPageType() == PageType.CoverFront ? 1 : 2, 1, LayoutMode.ModeEnlarge);
				tempTemplate  = (templates != null && templates.size() > 0) ? templates.get(0) : LayoutTemplateManager.getInstance().getSpreadTemplate(pageModel.isSquare());
				// Reporting must never stop the refresh, so any failure while building or sending
				// the event is swallowed.
				try {
					if (photoSlots != null && photoSlots.size() > 0) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Cover Losing", 
								"WDPageView-template error!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					} else {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Cover Losing", 
								"WDPageView-template error-photoSlots null!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				page.applyTemplate(tempTemplate);
				page.notifyBookChanged();
				
				// applyTemplate replaces the template and its slots, so both are read again.
				template = page.getTemplate();
				photoSlots = page.getPhotoSlotList();
			}
			
			// On a rear cover that is not a social book, a template whose versioned id starts with
			// "99999" is swapped for the first rear-cover default template whose id does not. If
			// there is none, the fallback template is used.
			if (pageModel != null && !pageModel.isSocialBook() && page.getPageType() == PageType.CoverRear && template.getVersionedId().startsWith("99999")) {
				LayoutTemplate tempTemplate =  null;
				boolean isSquare = pageModel == null ? false :  pageModel.isSquare();
				List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesOfType(isSquare ? 1 : 0, 2, 1, LayoutMode.ModeDefault);
				
				if (templates != null && templates.size() > 0) {
					Iterator<LayoutTemplate> it = templates.iterator();
					while(it.hasNext()) {
						LayoutTemplate temp = it.next();
						if (temp.getVersionedId() != null && !temp.getVersionedId().startsWith("99999")) {
							tempTemplate = temp;
							break;
						}
					}
				}
				
				if(tempTemplate == null) {
					tempTemplate = LayoutTemplateManager.getInstance().getFallbackTemplate();
				}
				try {
					if (photoSlots != null && photoSlots.size() > 0) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Rear Cover Losing", 
								"WDPageView-template error!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					} else {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Rear Cover Losing", 
								"WDPageView-template error-photoSlots null!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(tempTemplate != null) {
					page.setLayoutMode(LayoutMode.ModeDefault);
					page.applyTemplate(tempTemplate);
					page.clearSlotLayouts();
					page.notifyBookChanged();
					
					template = page.getTemplate();
					photoSlots = page.getPhotoSlotList();
				}
			}
			
			zOrderNames = template.getZOrderNames(page.getLayoutMode());
			// A front cover with no photos and no z-order entries is moved to the CP variant of
			// its layout mode, and the z-order is read again in that mode.
			if (template.hasNoPhotos() && page.getPageType() == PageType.CoverFront &&
					(photoSlots == null || photoSlots.size() <= 0) &&
					(zOrderNames == null || zOrderNames.size() <= 0)) {
				if(page.getLayoutMode() == LayoutMode.ModeDefault){
					page.setLayoutMode(LayoutMode.ModeDefaultCP);
					page.notifyBookChanged();
				} else if(page.getLayoutMode() == LayoutMode.ModeEnlarge) {
					page.setLayoutMode(LayoutMode.ModeEnlargeCP);
					page.notifyBookChanged();
				}
				zOrderNames = template.getZOrderNames(page.getLayoutMode());
				try {
					AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
							"Cover Losing", 
							"WDPageView-template error 2!",
							"book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
							, 1L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(zOrderNames != null && photoSlots != null ) {
				ArrayList<PhotoSlot> slotList = photoSlots;
				for(PhotoSlot slot: slotList) {
					WDPhoto photo = page.findPhotoBySlot(slot.title);
					if (photo != null && photo.findSlot() != null) {
						// Layout edit mode shows thumbnails, so the thumbnail URI decides the path
						// type there and the original URI decides it otherwise.
						boolean isFileType = ImageDownloader.ImagePathType.ofUri(isLayoutEditMode ? photo.findSlot().getThumbnail() : photo.findSlot().getUri()) == ImageDownloader.ImagePathType.FILE;
						boolean isDesignPage = getContext() instanceof WDDesignPhotoBookActivity;

						// On the design screen, a local photo whose file no longer exists is
						// removed from its slot. The slot list is read again afterwards because of
						// this.
						if (isFileType && isDesignPage  && photo.findSlot().getPhotoSource() == PhotoSource.Local ) {
							try {
								String filepath = photo.findSlot().getUri().replaceFirst("file://", "");
								if (new File(filepath).exists() == false) {
									removeImage(slot, null, false);
									try {
										AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
												"Cover Losing", 
												"WDPageView-file exist error!",
												"filepath=" + filepath + ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID(), 1L);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								Logger.d(TAG, e.toString());
							}
						}
					}
				}
				template = page.getTemplate();
				photoSlots = page.getPhotoSlotList();
			}
			
			textSlots = template.getCaptionSlots(page.getLayoutMode());
			graphicSlots = template.getPngSlots(page.getLayoutMode());
			frameSlots = template.getLineSlots(page.getLayoutMode());
			overlaySlots = template.getRectSlots(page.getLayoutMode());
			pageRect = template.getTextBounds();
		}
		
		// Removes image views whose slot name is not in the current photo slot list; with no slot
		// list, all are removed.
		Iterator<String> key = imageViews.keySet().iterator();
		while (key.hasNext()) {
			String slotName = key.next();

			// Check if image view has a matching slot
			boolean hasSlot = false;
			if(photoSlots != null)
			{
				for (int i = 0; i < photoSlots.size(); i++) {
					PhotoSlot slot = photoSlots.get(i);
					if (slot.title.equals(slotName)) {
						hasSlot = true;
						break;
					}
				}
			}
			
			if(!hasSlot) {
				ImageView iv = imageViews.get(slotName);
				removeView(iv);
				imageViews.remove(slotName);

				// Remove delete button also
				ImageView deleteButton = deleteButtonViews.remove(slotName);
				if (deleteButton != null) {
					deleteButton.setVisibility(GONE);
				}

				// Remove container view also
				containerViews.remove(slotName);

				// The entry was removed through the map, not the iterator, so the old iterator
				// cannot go on. A fresh one starts over. Entries that were kept are checked again,
				// but they still match, so the loop ends.
				key = imageViews.keySet().iterator();
			}
		}
		
		// Caption views no longer match the template's caption slots: remove them all
		if(captionViews != null && captionViews.size() > 0) {
			// Captions are rebuilt when there are no text slots or when the caption count differs
			// from the slot count.
			if(textSlots == null || textSlots.size() == 0 ||
				(textSlots != null && textSlots.size() > 0 && captionViews.size() != textSlots.size())) {
				Iterator<String> key2 = captionViews.keySet().iterator();
				while( key2.hasNext() ) {
					String slotName2 = key2.next();
					TextView tv = captionViews.get(slotName2);
					removeView(tv);
					if(captionWrapped) {
						LinearLayout wrapper = captionWrapperViews.get(slotName2);
						removeView(wrapper);
					}
				}
				captionViews.clear();
				if(captionWrapped) {
					captionWrapperViews.clear();
				}
			}
		}
		
		if(captionView2 != null) {
			// Hidden only when this view is its direct parent.
			if(captionView2.getParent().equals(this)) {
				captionView2.setVisibility(GONE);
			}
		}
		
		// Remove overlays
		if(overlayViews != null && overlayViews.size() > 0) {
			if(overlaySlots == null || overlaySlots.size() == 0) {
				Iterator<String> key3 = overlayViews.keySet().iterator();
				while( key3.hasNext() ) {
					String slotName3 = key3.next();
					removeView(overlayViews.get(slotName3));
				}
				overlayViews.clear();
			}
		}
		
		// Remove frames
		if(frameViews != null && frameViews.size() > 0) {
			if(frameSlots == null || frameSlots.size() == 0) {
				Iterator<String> key4 = frameViews.keySet().iterator();
				while( key4.hasNext() ) {
					String slotName4 = key4.next();
					removeView(frameViews.get(slotName4));
				}
				frameViews.clear();
			}
		}
		
		// Remove graphics
		if(graphicSlotViews != null && graphicSlotViews.size() > 0) {
			if(graphicSlots == null || graphicSlots.size() == 0) {
				Iterator<String> key5 = graphicSlotViews.keySet().iterator();
				while( key5.hasNext() ) {
					String slotName5 = key5.next();
					removeView(graphicSlotViews.get(slotName5));
				}
				graphicSlotViews.clear();
			} else {
				Set<String> graphicSlotIds = Sets.newHashSet();
				for(GraphicSlot gs : graphicSlots) {
					graphicSlotIds.add(gs.name);
				}
				// Graphic views change only when their ids and the slot ids differ.
				if( !graphicSlotIds.containsAll(graphicSlotViews.keySet()) ||
					!graphicSlotViews.keySet().containsAll(graphicSlotIds) )  {
					// Example: slot ids {a, b} and view ids {b, c} give difference {a} and union
					// {a, b}, so the view for c is removed.
					Set keepIds = Sets.union(graphicSlotIds, Sets.difference(graphicSlotIds, graphicSlotViews.keySet()));
					// Iterates over a copy of the keys because entries are removed from
					// graphicSlotViews inside the loop.
					HashSet<String> set2 = new HashSet<String>(graphicSlotViews.keySet());
					Iterator<String> it = set2.iterator();
					while( it.hasNext() ) {
						String key2 = it.next();
						if( !keepIds.contains(key2) ) {
							removeView( graphicSlotViews.get( key2 ) );
							graphicSlotViews.remove( key2 );
						}
					}
				}
			}
		}
		
		// Reset photo load states
		photoLoadStates.clear();
		if(photoSlots != null) {
			for(PhotoSlot slot : photoSlots) {
				photoLoadStates.put(slot.title, false);
			}
		}

		if(graphicSlots != null) {
			for (GraphicSlot gs : graphicSlots) {
				photoLoadStates.put(gs.name, false);
			}
		}

		if(textSlots != null) {
			for (TextSlot ts : textSlots) {
				if(!TextUtils.isEmpty(ts.commentText)) {
					photoLoadStates.put(ts.title, false);
				}
			}
		}
		
		Logger.d( TAG, "internal refresh: photo load states " + photoLoadStates );
		
		// Z-Order
		if(zOrderNames != null) {

			boolean isRearCover = false;
			if (page.getPageType() == PageType.CoverRear) {
				isRearCover = true;
			}
			boolean isFrontCover = false;
			if (page.getPageType() == PageType.CoverFront) {
				isFrontCover = true;
			}

			// Views are created in z-order, so a later name is added above earlier ones. Each name
			// is matched against overlays, photos, captions, frames and graphics.
			for(String name : zOrderNames) {
				if (template.hasNoPhotos() && isRearCover && (photoSlots == null || photoSlots.size() <= 0)) {
					clearPageBackground();
				}
				// Draw photo slots
				if(photoSlots != null) {
					// Draw overlays so they appear behind photos
					if(overlaySlots != null && overlaySlots.size() > 0) {
						for (OverlaySlot oslot : overlaySlots) {
							if(!oslot.name.equals(name)) continue;

							refreshTextWrap(oslot);
						}
					}
					
					for(PhotoSlot slot: photoSlots) {
						
						if(!slot.title.equals(name)) continue;

						if (isRearCover) {
							clearPageBackground();
							loadProfileImage();
							// On rear covers with a "99999" template, the profile image is loaded
							// and the photo slot itself is not refreshed.
							if (template.getVersionedId().startsWith("99999")) {
								break;
							}
						}

						// Read before refreshPhotoSlot, which may create the view.
						boolean isNew = imageViews.get(slot.title) == null;
						// Refresh photo slot
						refreshPhotoSlot(slot, animated, matchResult, async, oldTemp, false);

						// In mask mode, when a new slot view appears on a regular page, every
						// touch image view is hidden. INVISIBLE keeps its layout space.
						if (isNew && page.getPageType() == PageType.Page) {
							if (page.isMaskMode()) {
								Iterator<?> it = imageViews.entrySet().iterator();
								while (it.hasNext()) {
									@SuppressWarnings("unchecked")
									Map.Entry<String, ImageView> pairs = (Map.Entry<String, ImageView>)it.next();
									if (pairs == null || TextUtils.isEmpty(pairs.getKey())) {
										continue;
									}
									String slotTitle = pairs.getKey();
									ImageView view = pairs.getValue();
									if (view instanceof ImageTouchView) {
										view.setVisibility(INVISIBLE);
									}

								}
							}
						}
						
						// Only the first slot matching this name is drawn.
						break; // next slot
					}
				}

				if(textSlots != null && textSlots.size() > 0) {
					// If the template has no caption slots for this mode, the whole refresh
					// returns here: the foil layer, badge, bringViewsToFront and invalidate are
					// all skipped.
					if(template != null) {
						ArrayList<TextSlot> temp_captionSlots = template.getCaptionSlots(page.getLayoutMode());
						if( temp_captionSlots==null || temp_captionSlots.size()<=0 ) {
							Logger.e( TAG, "temp_captionSlots==null!" );
							return;
						}
					}
					for (TextSlot tslot : textSlots) {
						if(!tslot.title.equals(name)) continue;
						layoutCaptions(tslot);
						break;
					}
				}
				
				// Draw frame slots
				if(frameSlots != null && frameSlots.size() > 0) {
					for (FrameSlot slot : frameSlots) {
						if(!slot.name.equals(name)) continue;
						refreshLine( slot );
					}
				}
				
				// Draw graphic slots
				if (graphicSlots != null && graphicSlots.size() > 0) {

					for (GraphicSlot gslot : graphicSlots) {

						if(!gslot.name.equals(name)){ continue; }

						// Highlighted pages skip graphics that are not selectable.
						if (viewFlags != null && viewFlags.highlighted && !gslot.isSelectable()) {
							continue;
						}

						ImageView view = graphicSlotViews.get(gslot.name);
						LayoutParams params;
						// A graphic with no slot name is placed by its own shape. Otherwise it
						// takes the bounds of the photo slot it names.
						if(TextUtils.isEmpty(gslot.positionRefSlot)){
							params = createShapeLayoutParams(gslot);
						} else {
							params = createElementLayoutParams((RasterArea)page.getPhotoSlot(gslot.positionRefSlot));
						}
						// With wrapped captions, each graphic also gets a wrapper layout under its
						// id, reused across refreshes.
						if(captionWrapped) {
							LinearLayout wrapper = captionWrapperViews.get(gslot.name);
							if(wrapper == null) {
								wrapper = new LinearLayout(getContext());
								wrapper.setContentDescription("m_SentimentWraperView");
								wrapper.setVisibility(VISIBLE);
								addView(wrapper, params);
							} else {
								wrapper.setVisibility(VISIBLE);
								updateViewLayout(wrapper, params);
							}
							wrapper.setGravity(Gravity.LEFT|Gravity.TOP);
							if(showSlotBorder) {
								wrapper.setBackgroundResource(R.drawable.border_text_slot);
							}
							captionWrapperViews.put(gslot.name, wrapper);
						}
						// An existing view is moved to the new bounds and rebound. Only one view
						// per graphic id is handled for each name.
						if (view != null) {
							updateViewLayout(view, params);
							// Refresh graphics
							view.bringToFront();
							Object tag = view.getTag();
							CaptionKey newKey = new CaptionKey(gslot.name, new SizeF(pageWidth, pageHeight), page.getTemplateName(), page.getBook() == null ? -1 : page.getBook().getPageIndex(page));
							bindTemplateImage( view, gslot );
							break;
						}
						view = new ImageView(getContext());
						view.setScaleType(ImageView.ScaleType.FIT_XY);
						addView(view, params);
						graphicSlotViews.put(gslot.name, view);
						bindTemplateImage( view, gslot );
						break;
					}
				}
			}	
			
			// Draw the captions
			if (textSlots != null && textSlots.size() > 0) {
				adjustEmojiCaptionLayout();
				updateCaptionVisibility();
			}
			if (frameSlots != null && frameSlots.size() > 0) {
				updateLineVisibility();
			}
			if(photoSlots != null && photoSlots.size() > 0) {
				// Created once at full page size, then resized on later refreshes.
				if(slotBorderView == null) {
					slotBorderView = new WDSlotBorderView(getContext());
					slotBorderView.setBorderSize(pageWidth, pageHeight);
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					addView(slotBorderView, params);
				} else {
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					updateViewLayout(slotBorderView, params);
				}	
			}
			
		} // if z order
		
		// Foil layer
		if(template != null) {
			// Foil templates add a full-page background view. Its thumbnail is a load state unless
			// the foil stands alone.
			if(template.isFoil()) {
				if(backgroundView == null) {
					backgroundView = new ImageView(getContext());
					backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					addView(backgroundView, params);
				} else {
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					updateViewLayout(backgroundView, params);
				}
				
				if (!template.isFoilAlone()) {
					photoLoadStates.put( "foil_slot", false );
				}
				loadTemplateThumbnail();
			} else {
				if(backgroundView != null && backgroundView.getVisibility() == VISIBLE) {
					backgroundView.setVisibility(GONE);
				}
			}
		}
		
		// Rear cover badge
		BackCoverConfig backCover = DeveloperPreference.getBackCoverPreference();
		// The badge shows only on a rear cover with a snipe configured, not yet clicked, in
		// landscape, on a design screen with the badge enabled. In every other case an existing
		// badge is hidden.
		if(page.isCoverRear() && backCover!= null && !TextUtils.isEmpty(backCover.getSnipe())) {
			
				boolean bClicked = AppPreferences.instance().getBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), false);
				if(bClicked == false) {
					if(PageViewUtils.isScreenLandscape(getContext())) {
						if(getContext() instanceof WDDesignPhotoBookActivity 
								&& ((WDDesignPhotoBookActivity)getContext()).isRearCoverBadgeEnabled()) {

							// A 65 dp square pinned to the top right corner.
							int size = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 65);
							LayoutParams params = new LayoutParams(size, size);
							params.gravity = Gravity.TOP | Gravity.RIGHT;
							if(backgroundImage == null) {
								backgroundImage = new ImageView(getContext());
								addView(backgroundImage, params);
							} else {
								updateViewLayout(backgroundImage, params);
							}
							
				
							ImageLoader.getInstance().display(backCover.getSnipe(), backgroundImage);
							backgroundImage.setVisibility(VISIBLE);
						} else {
							if(backgroundImage != null) {
								backgroundImage.setVisibility(GONE);
							}
						}

					} else {
						if(backgroundImage != null) {
							backgroundImage.setVisibility(GONE);
						}
					}	
				} else {
					if(backgroundImage != null) {
						backgroundImage.setVisibility(GONE);
					}
				}
		} else {
			if(backgroundImage != null) {
				backgroundImage.setVisibility(GONE);
			}
		}
		
		// Runs after all views are added so that views added in this pass do not cover the ones
		// that must stay on top.
		bringViewsToFront();
		
		if(dirtyFlag) enableTouch();

		// Covers whose template has no photos report attachment directly.
		if((page.isCoverFront() || page.isCoverRear()) && template != null && template.hasNoPhotos() && (photoSlots == null || photoSlots.size() <= 0)) {
			if(pageListener != null) {
				pageListener.onPageAttached(this);
			}
		}
		showTemplateId( template);
		invalidate();
	}
    protected TextView titleView = null;

    protected void loadTemplateThumbnail() {

        LayoutTemplate template = page.getTemplate();

        if (null == template) {
            return;
        }

        if (template.isFoil()) {

            if (template.isFoilAlone()) {
                if (null != backgroundView) {
                    backgroundView.setVisibility(View.GONE);
                    return;
                }
            }
            backgroundView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
            // The foil is requested at 1.5 times the view's layout size, so 400x300 gives 600x450.
            int scaleWidth = DisplayUtils.mathRound2Int(params.width * 1.5f);
            int scaleHeight = DisplayUtils.mathRound2Int(params.height * 1.5f);
            NonViewAware imageAware = new NonViewAware(new ImageSize(scaleWidth, scaleHeight),
                    ViewScaleType.fromImageView(backgroundView));
            ImageLoader.getInstance().displayImage("templatethumbnail:\\" + template.getFoilPngPath(), imageAware, placeholderOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                // Failure still marks "foil_slot" loaded, so a missing foil image cannot block
                // page readiness.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    markPhotoLoaded("foil_slot");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                    backgroundView.setImageBitmap(bitmap);
                    markPhotoLoaded("foil_slot");

                }
            });
        }
    }

    private void loadImage(String url, ImageView imageView, ImageLoadingListener listener)
    {
        loadImageCached(url, imageView, listener, false);
    }

    /**
     * With cacheAllowed the image is requested at 1.5 times the shorter screen side (for example
     * 1080 gives 1620) using safeImageOptions, which keep it in memory only. Otherwise it is
     * requested at a fixed 512x512 using fullImageOptions, which also cache it on disk.
     */
    private void loadImageCached(String url, ImageView imageView, ImageLoadingListener listener, boolean cacheAllowed)
    {

        // An empty url loads nothing. The listener still gets onLoadingFailed with a null
        // FailReason, so slot bookkeeping tied to the listener still runs.
        if (TextUtils.isEmpty(url))
        {
            if (listener != null)
            {
                listener.onLoadingFailed(url, imageView, null);
            }
            // report the empty image key for diagnosis
            try {
                MenuItem2 pattern = page.getColorOption();
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null!",
                        "templateid=" + page.getTemplate().getVersionedId() + ", pageIndex=" + getPageIndex() + ", bgType=" + pattern.getType() + ", bgName=" + page.getPatternName() + ", flag=" +
                                String.format("[%b,%b,%b,%b,%b,%b]",
                                page.isNeedsRecolor(), page.hasTemplateAlternate(), page.isPreferNoBorder(), page.getBook().isCoverColorManuallySet(),
                                page.getBook().isPngColorSet(), page.isEdited())
                        + ", " + ServerConfig.getInstallID(), 1l);

                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "BG issues",
                        "generateKey null! - JSON", "pageIndex=" + getPageIndex() + ", json=" + page.getPatternItem() + ", " + ServerConfig.getInstallID(), 1l);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return;
        }

        ViewScaleType scaleType;
        // Without a target view the loader sizes against FIT_INSIDE instead of the view's bounds.
        if (imageView == null) {
            scaleType = ViewScaleType.FIT_INSIDE;
        } else {
            scaleType = ViewScaleType.fromImageView(imageView);
        }

        int size = DisplayUtils.mathRound2Int(PageViewUtils.getScreenShorterSideSize() * 1.5f);

        NonViewAware imageAware;
        if (cacheAllowed) {
            imageAware = new NonViewAware(new ImageSize(size, size), scaleType);
        } else {
            imageAware = new NonViewAware(new ImageSize(512, 512), scaleType);
        }

        ImageLoader.getInstance().displayImage(url, imageAware, (cacheAllowed ? safeImageOptions : fullImageOptions), listener);

    }

    protected void bindTemplateImage(final ImageView imageView, final GraphicSlot slot) {

        final LayoutTemplate template = page.getTemplate();

        // The default path is used unless the page's candidate selection resolves to a path.
        String templateImagePath = slot.pngPath;

        if (slot.hasCandidates() && null != slot) {
            // pick the path matching the page's candidate selection
            GraphicSlot.ResolvedPath resolvedPath = slot.getCandidate(page.getCandidateSelection());
            if (null != resolvedPath) {
                templateImagePath = resolvedPath.getPath();
            }
        }

        // An empty path loads nothing. The slot is marked loaded right away and the page's solid
        // colour is used.
        if (!TextUtils.isEmpty(templateImagePath)) {
            final String str = templateImagePath;

            ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                // A failed template image still marks its slot loaded so the page can report
                // ready.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    markPhotoLoaded(slot.name);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                    imageView.setImageBitmap(bitmap);

                    // Cover pages always react to the loaded image. Inner pages react only in mask
                    // mode; otherwise the bitmap is shown and nothing more happens here.
                    if (WDPage.PageType.CoverFront == page.getPageType() ||
                            WDPage.PageType.CoverRear == page.getPageType()) {

                        if (null != template && template.isFoil()) {
                            for (Map.Entry<String, ImageView> entry : imageViews.entrySet()) {
                                if ((null != entry) && (!TextUtils.isEmpty(entry.getKey()))) {
                                    String slotName = entry.getKey();
                                    ImageView oldImageView = entry.getValue();
                                    if (oldImageView instanceof ImageTouchView) {
                                        oldImageView.setVisibility(VISIBLE);
                                    }
                                }
                            }

                        }

                        // White is set first; applyLoadedImage may then replace it with the page's
                        // solid colour.
                        setCoverPngColor(Color.WHITE);

                        applyLoadedImage(page, page.hasPatternBackground(), page.getPatternImagePath(), page.getSolidColor(), bitmap, slot, imageView);
                        // The tag records what this image was rendered for: path, page size,
                        // template name and page index, or -1 when the page has no book.
                        imageView.setTag(new CaptionKey(str, new SizeF(pageWidth, pageHeight), page.getTemplateName(), page.getBook() != null ? page.getBook().getPageIndex(page) : -1));
                        // Marked here only without a pattern background. With one, only the
                        // solid-colour branch of applyLoadedImage marks the slot.
                        if (!page.hasPatternBackground()) {
                            markPhotoLoaded(slot.name);
                        }
                    }
                    else if (page.getPageType() == WDPage.PageType.Page) {

                        if (page.isMaskMode()) {

                            applyLoadedImage(page, page.hasPatternBackground(), page.getPatternImagePath(), page.getSolidColor(), bitmap, slot, imageView);
                            for (Map.Entry<String, ImageView> entry : imageViews.entrySet()) {
                                if ((null != entry) && (!TextUtils.isEmpty(entry.getKey()))) {
                                    String key = entry.getKey();
                                    ImageView oldImageView = entry.getValue();
                                    if (oldImageView instanceof ImageTouchView) {
                                        oldImageView.setVisibility(VISIBLE);
                                    }
                                }
                            }
                            imageView.setTag(new CaptionKey(str, new SizeF(pageWidth, pageHeight), page.getTemplateName(), page.getBook() != null ? page.getBook().getPageIndex(page) : -1));
                            if (!page.hasPatternBackground()) {
                                markPhotoLoaded(slot.name);
                            }

                        }
                    }
                }

            };
            // Template assets use the same "templatethumbnail:\\" prefix as the foil image in
            // loadTemplateThumbnail.
            loadImageCached("templatethumbnail:\\" + templateImagePath, imageView, imageLoadListener, slot.isCacheable());
        } else {
            markPhotoLoaded(slot.name);

            if(template != null) {
                setCoverPngColor(page.getSolidColor());
            }

        }
    }

    private void applyLoadedImage(WDPage targetPage, boolean patternted,
                                  String imagePath, int color, Bitmap bitmap, GraphicSlot slot, ImageView imageView)
    {
        // A null slot makes this a no-op.
        if (slot!=null)
        {
            // Background-only and solid-only slots, or a page without a pattern, get the solid
            // colour and count as loaded. Only patterned slots go through applyPngOverlay with
            // imagePath.
            if (slot.isBackgroundOnly() || slot.isSolidOnly() || (patternted == false))
            {

                setCoverPngColor(color);
                markPhotoLoaded(slot.name);
            }
            else {
                applyPngOverlay(targetPage, imagePath, bitmap, slot, imageView);
            }
        }
    }

    /**
     * The label is created once and reused. bringToFront keeps it above views added after it.
     */
    protected void showTemplateId(LayoutTemplate template) {
        AppPreferences settings = AppPreferences.instance();
        boolean showTemplateId = settings.getBoolean("showTemplateId", false);
        if (showTemplateId && template != null) {
            if (captionView == null) {
                captionView = new TextView(getContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                lp.topMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                addView(captionView, lp);
            }

            if ( template != null) {
                captionView.setText(template.getVersionedId());
            }
            captionView.setVisibility(VISIBLE);
            captionView.bringToFront();
        }
    }

    protected void loadProfileImage() {

        // The "profile_id" entry is cast to CircleImageView, so nothing else may be stored under
        // that key.
        CircleImageView actualView = (CircleImageView) imageViews.get("profile_id");
        FrameLayout.LayoutParams lp = buildProfileLayoutParams();

        if (null != actualView) {
            updateViewLayout(actualView, lp);
        } else {
            actualView = new CircleImageView(getContext());
            addView(actualView, lp);

            imageViews.put("profile_id", actualView);
        }

        if (page.isShowProfile()) {

            WDPhoto photo = page.findPhotoBySlot("profile_id");
            if (null != photo && null != photo.findSlot()) {
                NonViewAware imageAware = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(actualView));

                String url = photo.findSlot().getUri();
                final CircleImageView imageView = actualView;
                ImageLoader.getInstance().displayImage(url, imageAware,fullImageOptions, new ImageLoadingListener2() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        final Bitmap finalBitmap = loadedImage;
                        // The bitmap is set on the UI thread, and a null bitmap leaves the view
                        // unchanged.
                        PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != finalBitmap) {
                                    imageView.setImageBitmap(finalBitmap);
                                }
                            }
                        });
                    }
                });
            } else {
                // A photo without a resolvable slot shows the blank profile placeholder.
                actualView.setImageResource(com.facebook.R.drawable.com_facebook_profile_picture_blank_square);
            }

        } else {
            // When the profile is hidden the view stays in the layout and only its image is
            // cleared.
            actualView.setImageDrawable(null);
        }
    }

    private void clearPageBackground()
    {
        // Only the rear cover gets the logo view. It is created once and re-laid out on later
        // calls.
        if (page.isCoverRear())
        {

            ImageView imageView = backgroundViews.get("fp_photobook_logo");
            FrameLayout.LayoutParams layoutParams = buildLogoLayoutParams();
            if (imageView != null)
            {
                updateViewLayout(imageView, layoutParams);
            } else
            {
                imageView = new ImageView(getContext());
                addView(imageView, layoutParams);

                backgroundViews.put("fp_photobook_logo", imageView);
            }
            if (page.isShowLogo()) {
                // A light background uses the plain logo drawable; any other background uses the
                // "_w" variant.
                if (page.isLightBackground()) {
                    imageView.setImageResource(com.zalrolix.wrendafr.R.drawable.logo_pashadow);
                } else {
                    imageView.setImageResource(com.zalrolix.wrendafr.R.drawable.logo_pashadow_w);
                }
            }else
            {
                imageView.setImageDrawable(null);
            }
            if ((page.getDedicationSlot() != null) && (page.getDedicationCaption() != null)) {
                layoutCaptions( page.getDedicationSlot());
            }
        }
    }

    // records a loaded slot and notifies the listener once every tracked slot has loaded
    protected void markPhotoLoaded(String slot) {

        // A slot counts as loaded even when its image failed, so one failure never keeps the page
        // from reporting ready.
        this.photoLoadStates.put(slot, true);

        boolean completed = true;

        // Readiness only covers slots already in the map; a slot is tracked once it reports, and
        // every later call while all values are true fires onPageAttached again.
        for(Map.Entry<String, Boolean> entry:photoLoadStates.entrySet()){
            if(!entry.getValue()){
                completed = false;
                break;
            }
        }
        if (completed && pageListener != null) {
            ArrayList<PhotoSlot> slots = page.getTemplate().getPhotoSlots(page.getLayoutMode());
            // A page with no photos and no photo slots is reported only once a view exists for
            // every caption slot, so captions must be built before its last slot reports.
            if (page.getTemplate() != null && page.getTemplate().hasNoPhotos() && (slots == null || (slots != null && slots.size() <= 0))) {
                ArrayList<TextSlot> captionSlots = page.getTemplate().getCaptionSlots(page.getLayoutMode());
                if (captionViews != null && captionSlots != null && captionViews.size() == captionSlots.size()) {
                    Logger.d(TAG, "onPhotoLoadComplete: photo load states " + photoLoadStates);
                    pageListener.onPageAttached(WDPageView.this);
                }
            } else {
                Logger.d(TAG, "onPhotoLoadComplete: photo load states " + photoLoadStates);
                pageListener.onPageAttached(WDPageView.this);
            }

        }
    }

    protected FrameLayout.LayoutParams buildProfileLayoutParams()
    {
        // A square 15% of the page width, centred on the page; pageWidth 1000 gives 150 px with a
        // left margin of 425.
        float radius1 = (float) pageWidth * 0.15f;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(radius1), DisplayUtils.mathRound2Int(radius1));
        layoutParams.leftMargin = DisplayUtils.mathRound2Int(pageWidth/2.0f - radius1/2.0f);
        layoutParams.topMargin =DisplayUtils.mathRound2Int(pageHeight/2.0f - radius1/2.0f);
        return layoutParams;
    }

    protected FrameLayout.LayoutParams buildLogoLayoutParams()
    {
        FrameLayout.LayoutParams layoutParams;
        AnchorElement slot = page.getLogoSlot();
        if (slot != null)
        {
            TextSlot dedicationSlot = page.getDedicationSlot();

            // Slot geometry is stored as page fractions; x 0.4 on a 1000 px page gives a left
            // margin of 400.
            layoutParams = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(slot.width*pageWidth), DisplayUtils.mathRound2Int(slot.height*pageHeight));
            layoutParams.leftMargin = DisplayUtils.mathRound2Int(slot.x * pageWidth);
            layoutParams.topMargin =  DisplayUtils.mathRound2Int(slot.y * pageHeight);

            // without a shown dedication the logo moves halfway up towards the dedication slot
            if (!page.isShowDedication() && (dedicationSlot != null))
            {
                // For example, logo y 0.8 and dedication y 0.6 put the top at 0.7 of the page
                // height.
                layoutParams.topMargin = DisplayUtils.mathRound2Int((dedicationSlot.y + slot.y)/2.0f * pageHeight);
            }
        }else
        {
            // default logo: 15% of the page width, 633x195 aspect, centered near the bottom
            float radius1 = (float)pageWidth * 0.15f;
            // pageWidth 1000 gives 150 x 46 px, with the top edge at 0.9 of the page height minus
            // 23 px.
            float radius2 = 195f * radius1 / 633f;
            layoutParams = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(radius1), DisplayUtils.mathRound2Int(radius2));
            layoutParams.leftMargin = DisplayUtils.mathRound2Int(pageWidth/2.0f - radius1/2.0f);
            layoutParams.topMargin =DisplayUtils.mathRound2Int((float)pageHeight * 0.9f - radius2/2.0f);
        }

        return layoutParams;
    }

    public PhotoSlot findSlotView(final String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            return null;
        }
        // Photo slots take precedence over caption slots that share the same name.
        PhotoSlot slotView = getPhotoSlotBySlotName(slotName);

        if (null != slotView) {
            return slotView;
        }
        TextSlot textSlot = getCaptionSlotBySlotName(slotName);
        if (null != textSlot) {
            return textSlot;
        }
        return null;
    }

    public void refreshSlotPartially(String slotName) {

        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "refreshSlotPartially: slotName is Empty");
            return;
        }

        PhotoSlot slot = this.findSlotView(slotName);
        if (slot == null) {
            return;
        }
        // Refreshing any text slot re-renders every caption slot of the current layout mode plus
        // the dedication, not only the named one.
        if (slot instanceof TextSlot)
        {
            TextSlot aslot = (TextSlot)slot;
            List<TextSlot> slots = page.getTemplate().getCaptionSlots(page.getLayoutMode());
            if ((slots != null) && (!slots.isEmpty())) {
                for (int i = 0; i < slots.size(); i++) {
                    refreshCaption(slots.get(i), true);
                }
            }
            if ((page.getDedicationCaption() != null) && (page.getDedicationSlot() != null))
            {
                refreshCaption(page.getDedicationSlot(), true);
            }

        } else {
            refreshPhotoSlot(slot, false, null, false, null, true);
        }
    }

    public void refreshTemplateImages() {
        if (getWDPage() != null) {
            final LayoutTemplate template = getWDPage().getTemplate();
            if (template != null) {
                List<GraphicSlot> templateImageSlots = template.getPngSlots(page.getLayoutMode());
                if (templateImageSlots != null) {
                    // Each graphic slot of the current layout mode is rebound to the view already
                    // registered under its name.
                    for (GraphicSlot slot : templateImageSlots) {

                        if (slot != null) {
                            bindTemplateImage(graphicSlotViews.get(slot.name), slot);
                        }
                    }
                }
            }
        }

    }

    public void refreshTextFocusBorder(String slotName){

        if (null == captionWrapperViews || captionWrapperViews.size() <= 0) {

            Logger.e(TAG, "refreshTextFocusBorderPartially--->captionWraperViews == null!");
            return;
        }
        for (String string : captionWrapperViews.keySet()) {
            LinearLayout wrapperView = captionWrapperViews.get(string);
            // The named slot, matched case-insensitively, gets the dashed focus border. The others
            // get the plain border only when captionWrapped and showSlotBorder are both set. A
            // null or empty name clears focus from every wrapper.
            if (!TextUtils.isEmpty(slotName) && string.equalsIgnoreCase(slotName)) {
                wrapperView.setBackgroundResource(com.zalrolix.wrendafr.R.drawable.border_dash_text_slot);
            } else if (captionWrapped && showSlotBorder) {
                wrapperView.setBackgroundResource(com.zalrolix.wrendafr.R.drawable.border_text_slot);
            } else {
                wrapperView.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    public void refreshPage() {
        this.applyPageContent(this.page, false);
    }
	protected boolean needsRefresh = false;

////////////////////////////////////////////////////////
	// Page Loading
	////////////////////////////////////////////////////////
	public void applyPageContent(WDPage page, boolean showOld) {
		if (page.isSingleCover()) {
			if (page.isCoverRear()) {
				clearPageBackground();
			}
			if (page.getBook() != null) {

				if (page.hasPatternBackground()) {
					final String patternPath = page.getPatternImagePath();
					loadImage(patternPath, null, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							// if loaded pattern image is not current pattern image
							if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
								Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							setBackgroundColor(page.getSolidColor());
							BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), loadedImage);
							WDPageView.this.setBackground(backgroundImage);
						}
					});

					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						ImageLoadingListener loadingListener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Page state is read when the thumbnail arrives, not when the load
								// starts, so the thumbnail is tinted with whatever background the
								// page has by then.
								applyLoadedImage(page, page.hasPatternBackground(), page.getPatternImagePath(), page.getSolidColor(), loadedImage, slot, thumbnail);
							}
						};

						// Thumbnails are keyed by slot name, and the slot's cached flag is passed
						// through to the loader.
						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), loadingListener, slot.isCacheable());
					}
				} else {
					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								thumbnail.setImageBitmap(loadedImage);
							}
						}, slot.isCacheable());
					}
					setBackgroundColor(page.getSolidColor());
					setCoverPngColor(page.getSolidColor());
				}
			}
		}

		else if (page.getPageType() == WDPage.PageType.Page && this.page.getTemplate().isCover()) {
			if (page.getBook() != null) {

				if (page.hasPatternBackground()) {
					final String patternPath = page.getPatternImagePath();
					// background
					ImageLoadingListener loadingListener = new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							// if loaded pattern image is not current pattern image
							if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
								Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), loadedImage);
							WDPageView.this.setBackground(backgroundImage);

						}

					};

					loadImage(page.getPatternImagePath(), null, loadingListener);

					// With a pattern behind a cover, the cover PNG is tinted white rather than
					// with the solid color.
					setCoverPngColor(Color.WHITE);

					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						ImageLoadingListener listener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Logger.d(TAG, "onLoadingComplete: png image = " + imageUri);
								applyLoadedImage(page, page.hasPatternBackground(), page.getPatternImagePath(), page.getSolidColor(), loadedImage, slot, thumbnail);
							}

						};

						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), listener, slot.isCacheable());
					}
				} else {
					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						ImageLoadingListener listener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								thumbnail.setImageBitmap(loadedImage);
							}

						};

						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), listener, slot.isCacheable());
					}
					setBackgroundColor(page.getSolidColor());
					setCoverPngColor(page.getSolidColor());
				}
			}
		}

		else if (page.isBackCover()) {
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
		}

		else if (page.getBook() != null) {
			if (page.hasPatternBackground()) {
				final String patternPath = page.getPatternImagePath();

				// background
				ImageLoadingListener loadingListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						// if loaded pattern image is not current pattern image
						if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
							Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}

						BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), loadedImage);
						WDPageView.this.setBackground(backgroundImage);
					}

				};

				loadImage(page.getPatternImagePath(), new ImageView(getContext()), loadingListener);
			} else {
				setBackgroundColor(page.getSolidColor());
			}
		}

		if (imageViews == null) {
			return;
		}

		// photo slot views
		for (Map.Entry<String, ImageView> entry : imageViews.entrySet()) {
			if (entry == null || TextUtils.isEmpty(entry.getKey())) {
				continue;
			}

			String slotName = entry.getKey();
			PhotoSlot slot = getPhotoSlotBySlotName(slotName);
			ImageView iv = entry.getValue();

			if (!(iv instanceof ImageTouchView)) {
				continue;
			}

			ImageTouchView itv = (ImageTouchView) iv;
			WDPhoto photo = null;
			// With showOld the photo is looked up on the page currently shown rather than the
			// incoming one, so the slot keeps its old state until the new page is applied.
			if (showOld) {
				photo = this.page.findPhotoBySlot(slotName);
			} else {
				photo = page.findPhotoBySlot(slotName);
			}
			// A slot that already holds a placed photo keeps its image and only gets its
			// delete-button setup.
			if (photo != null && photo.findSlot() != null) {
				getDeleteButtonParams(itv);
				continue;
			}

			// The placeholder icon appears only while captions are visible and the view is not
			// highlighted. Otherwise the slot is left blank.
			if (captionsVisible && (viewFlags == null || (viewFlags != null && !viewFlags.highlighted))) {
				FrameLayout.LayoutParams lp = createElementLayoutParams((RasterArea) slot);

				BitmapDrawable originDrawable = null;
				if (deleteButtonsEnabled) {
					originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
				}
				else {
					// The white icon is used on dark pages, and on light pages when the slot is
					// tappable on the active page, since that case gets the gray background below.
					if (!this.page.isLightBackground()) {
						originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
					} else {
						if (allowPhotoTap && isPageActive()) {
							originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
						}
						else {
							originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
						}
					}
				}

				// The icon is at most half the slot height wide, never wider than its intrinsic
				// width, and keeps its aspect ratio. Integer division truncates: a 96x72 icon in a
				// 120px slot gets 60x45.
				Rect newBounds = new Rect();
				newBounds.right = lp.height / 2;
				newBounds.right = newBounds.right > originDrawable.getIntrinsicWidth() ? originDrawable.getIntrinsicWidth() : newBounds.right;
				newBounds.bottom = newBounds.right * originDrawable.getIntrinsicHeight() / originDrawable.getIntrinsicWidth();
				originDrawable.setBounds(newBounds);

				itv.setImageDrawable(originDrawable);
			} else {
				itv.setImageDrawable(null);
			}

			int padding = PageViewUtils.dipToPixels(2);
			itv.setPadding(padding, padding, padding, padding);

			// Tappable slots on the active page get a gray fill. All others get delete-button
			// setup instead.
			if (allowPhotoTap && isPageActive()) {
				itv.setBackgroundColor(getGrayBg());
			} else {
				getDeleteButtonParams(itv);
			}
		}
	}

	/**
	 * Applies letter tracking to a caption for books of version 1.6 and later.
	 */
	protected void applyCaptionTracking(TextView tv, TextSlot textSlot, WDCaption caption) {

		// Books older than 1.6 keep default letter spacing.
		if (PageViewUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") < 0) {
			return;
		}

		if (tv != null && textSlot != null && caption != null) {

			float tracking = CaptionTextFitter.initCaptionTracking(page, textSlot.title);

			// The fitter's tracking is scaled by the letter spacing of the caption's font.
			tracking *= caption.getFont().getLetterSpacing();

			// Letter spacing is in ems, so dividing by 1000 turns a tracking of 50 into 0.05 em.
			if (tv instanceof MyTextView) {
				((MyTextView) tv).setTracking(tracking / 1000);
			} else {
				tv.setLetterSpacing(tracking / 1000);
			}
		}
	}

	/**
	 * Places a cover or spine caption, creating or reusing its view. It applies the spine title
	 * style and, when highlighted, turns it vertical on the spine.
	 */
	protected void layoutCaption(PageLayout layout) {
		final float spacingShadow = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
		// Grows the caption frame by 2dp on every side so the text shadow is not clipped. At 2px
		// per dp, a margin of 100 becomes 96 and a width of 200 becomes 208.
		FrameLayout.LayoutParams lpCaption = createTemplateLayoutParams(layout);
		lpCaption.leftMargin -= spacingShadow;
		lpCaption.topMargin -= spacingShadow;
		lpCaption.width += spacingShadow * 2;
		lpCaption.height += spacingShadow * 2;

		TextView caption = textViews.get(layout.title);
		LinearLayout captionWrapper = captionWrapperViews.get(layout.title);

		// caption is normal
		if (!this.page.isSocialPage() && layout.socialKind != TextSlot.SocialKind.Comments && layout.socialKind != TextSlot.SocialKind.Date
				&& layout.socialKind != TextSlot.SocialKind.Like && layout.socialKind != TextSlot.SocialKind.Location) {
			if (!(caption instanceof MyTextView)) {
				captionViews.remove(layout.title);
				caption = null;
				if (captionWrapped) {
					captionWrapperViews.remove(layout.title);
					captionWrapper = null;
				}
			}
		}

		else {
			if (caption instanceof MyTextView) {
				captionViews.remove(layout.title);
				caption = null;
				if (captionWrapped) {
					captionWrapperViews.remove(layout.title);
					captionWrapper = null;
				}
			}
		}

		if (caption != null) {
			updateViewLayout(caption, lpCaption);

		} else {
			caption = new TextView(getContext());
			titleView = caption;
			addView(caption, lpCaption);
			textViews.put(layout.title, caption);
		}

		// add text wrapper view
		if (captionWrapped) {
			if (captionWrapper == null) {
				captionWrapper = new LinearLayout(getContext());
				captionWrapper.setContentDescription("m_captionWraperView");
				captionWrapper.setVisibility(View.VISIBLE);
				// The wrapper uses the unpadded template bounds, not the shadow-enlarged caption
				// bounds.
				addView(captionWrapper, createTemplateLayoutParams(layout));

			} else {
				captionWrapper.setVisibility(View.VISIBLE);
				updateViewLayout(captionWrapper, createTemplateLayoutParams(layout));
			}

			captionWrapper.setGravity(Gravity.TOP | Gravity.LEFT);

			if (showSlotBorder) {
				captionWrapper.setBackgroundResource(R.drawable.border_text_slot);
			}

			captionWrapperViews.put(layout.title, captionWrapper);
		}

		caption.setEnabled(captionEditable);
		caption.setBackground(null);

		// Keeps the caption drawn above photo and graphic views added earlier.
		caption.bringToFront();

		PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
		// Without a current book, no text, font or spine rotation is applied to the caption.
		if (book == null) {
			Logger.e(TAG, "book is null");
			return;
		}

		WDCoverSpine coverSpine = book.getCoverSpine();

		if (coverSpine != null) {

			caption.setText(coverSpine.getTitle());
			caption.setTypeface(coverSpine.getFont().getTypeface());
			caption.setTextColor(DisplayUtils.colorWithHexString(coverSpine.getColor()));

			int color = Color.parseColor("#000000");
			caption.setShadowLayer(1.0f, 1.0f, 1.0f, color);
		}

		// Only normal captions are font-fitted. A subtitle that differs from the fitted text,
		// ignoring case, replaces it, but only when both are non-empty.
		if (layout.socialKind == TextSlot.SocialKind.Normal) {

			// compute font size and text
			CaptionTextFitter.FitResult fitResult = computeCaptionFontSize(layout, caption);
			caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);
			String subTitle = null;
			if (coverSpine != null) {
				subTitle = coverSpine.getSubtitle();
			}
			String finalString = fitResult.text;
			if (!TextUtils.isEmpty(finalString) && !TextUtils.isEmpty(subTitle) && !finalString.equalsIgnoreCase(subTitle)) {
				caption.setText(subTitle);
			} else {
				caption.setText(finalString);
			}
		}

		// Rotating 90 degrees about the top-left corner swings the view to the left of its origin.
		// Translating X by the view height brings it back, and the extra amount centers it across
		// the spine. With a page height of 1000, a spine ratio of 0.05 and a caption height of 30,
		// X becomes 30 + 10 plus 2dp.
		if (viewFlags != null && viewFlags.getHighlighted()) {
			caption.setPivotX(0);
			caption.setPivotY(0);
			caption.setRotation(90);
			final float spineWidth = pageHeight * WrendaUtils.getBookSpineRatioDefault(this.page != null ? this.page.isSquare()
					: false);
			// Only the caption gets the extra 2dp nudge on both axes. The wrapper below is placed
			// without it.
			caption.setTranslationY(DisplayUtils.mathRound2Int(pageHeight * layout.y) - spacingShadow + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
			caption.setTranslationX(lpCaption.height + (spineWidth - lpCaption.height) / 2 + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));

			if (captionWrapped) {
				captionWrapper.setPivotX(0);
				captionWrapper.setPivotY(0);
				captionWrapper.setRotation(90);
				FrameLayout.LayoutParams lpCaptionWrapper = createTemplateLayoutParams(layout);
				captionWrapper.setTranslationY(DisplayUtils.mathRound2Int(pageHeight * layout.y) - spacingShadow);
				captionWrapper.setTranslationX(lpCaptionWrapper.height + (spineWidth - lpCaptionWrapper.height) / 2);
			}
		}
	}

	protected void layoutCaptions(TextSlot textSlot) {

		refreshCaption(textSlot, false);

	}
    protected boolean editMode = false;

    /**
     * While the page is being edited its captions are laid out for editing: the default-caption
     * gap is not applied and multi-line captions are fitted as edited text.
     */
    public void setEditing(boolean editing) {
        this.editMode = editing;
    }
    
    interface Callback {
        void call();
    }

    /**
     * Creates or reuses the view for one text slot, then lays it out, styles it and fits its text.
     * Views are cached by slot title, except for the dedication caption.
     */
    protected void refreshCaption(final TextSlot inputSlot, boolean preloadPage) {
        final TextSlot captionSlot = inputSlot;
        TextView captionView;
        boolean isDeidcationView = TextUtils.equals(inputSlot.title, "dedication");
        TextSlot slot = captionSlot;

        // The gap is written to the object returned by copySerializable, not to captionSlot. If
        // that returns null, the original slot is used and no gap is applied.
        if (page.hasOnlyDefaultCaptions() && !editMode) {
            float slotGap = page.getSlotGap();
            if (slotGap > 0) {
                slot = DisplayUtils.copySerializable(captionSlot);
                if (slot != null) {
                    slot.slotGap = slotGap;
                } else {
                    slot = captionSlot;
                }
            }
        }
        // calculate the caption's rect and alignment.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            // Pad screens scale padding with page width. For example, with 7 dip = 14 px,
            // pageWidth 839 gives 14 px and 1678 gives 28 px. The field keeps this value for later
            // calls.
            captionPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7)
                    / 839f * pageWidth;
        }

        FrameLayout.LayoutParams captionParams = createElementLayoutParams(slot);
        // The caption view is grown by captionPadding on every side. For example, with padding 5,
        // a 100x40 slot at (10,10) becomes 110x50 at (5,5).
        captionParams.leftMargin -= captionPadding;
        captionParams.topMargin -= captionPadding;
        captionParams.width += 2 * captionPadding;
        captionParams.height += 2 * captionPadding;
        LinearLayout wrapperView = null;

        // The dedication caption lives in captionView2, never in captionViews.
        TextView currentView = this.captionViews.get(slot.title);
        if (isDeidcationView) {
            currentView = captionView2;
        }
        wrapperView = this.captionWrapperViews.get(slot.title);

        // Flagged and social slots must use a plain TextView, and all other slots a MyTextView. A
        // cached view of the wrong type is dropped, along with its wrapper when captions are
        // wrapped, so it is rebuilt below.
        if (page.isSlotFlagged(slot.title)
                || slot.socialKind == TextSlot.SocialKind.Comments
                || slot.socialKind == TextSlot.SocialKind.Date
                || slot.socialKind == TextSlot.SocialKind.Like
                || slot.socialKind == TextSlot.SocialKind.Location) {
            if (currentView instanceof MyTextView) {
                captionViews.remove(slot.title);
                removeView(currentView);

                if (!captionWrapped)
                    currentView = null;
                else {
                    captionWrapperViews.remove(slot.title);
                    currentView = null;
                    wrapperView = null;
                }
            }
        } else {
            if (!(currentView instanceof MyTextView)) {
                captionViews.remove(slot.title);
                removeView(currentView);
                if (!captionWrapped)
                    currentView = null;
                else {
                    captionWrapperViews.remove(slot.title);
                    currentView = null;
                    wrapperView = null;
                }
            }
        }

        if (currentView != null) {
            if (currentView instanceof MyTextView) {
                ((MyTextView) currentView).setCaptionOffset(captionPadding);
            }
            updateViewLayout(currentView, captionParams);
        } else {
            if (page.isSlotFlagged(slot.title)) {
                currentView = new TextView(getContext());
                // The inner padding subtracts the border width so text stays aligned inside the
                // drawn border. For example, 5 dip minus 1.5 dip leaves 3.5 dip, truncated to
                // whole pixels.
                currentView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding
                        - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding
                        - borderWidth));

            } else if (slot.socialKind == TextSlot.SocialKind.Comments) {
                currentView = new TextView(getContext());
                currentView.setPadding((int) captionPadding, (int) captionPadding, 0, 0);

            } else if (slot.socialKind == TextSlot.SocialKind.Date) {
                currentView = new TextView(getContext());
                currentView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);

            } else if (slot.socialKind == TextSlot.SocialKind.Like
                    || slot.socialKind == TextSlot.SocialKind.Location) {
                currentView = new TextView(getContext());
                currentView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);

            } else {
                currentView = new MyTextView(getContext());
                ((MyTextView) currentView).setCaptionOffset(captionPadding);
            }
            addView(currentView, captionParams);

            if (isDeidcationView) {
                captionView2 = currentView;
            } else {
                captionViews.put(slot.title, currentView);
            }
        }
        captionView = currentView;

        if (page.isCoverRear() && TextUtils.equals(slot.title, "dedication")) {
            captionView.setVisibility(page.isShowDedication() ? View.VISIBLE : View.GONE);
        }

        if (captionWrapped) {
            FrameLayout.LayoutParams wrapperParams = createElementLayoutParams(slot);
            // A hidden slot's wrapper is grown by borderInset on every side.
            if (slot.hidden) {
                wrapperParams.leftMargin -= borderInset;
                wrapperParams.topMargin -= borderInset;
                wrapperParams.width += 2 * borderInset;
                wrapperParams.height += 2 * borderInset;
            }
            if (wrapperView == null) {
                wrapperView = new LinearLayout(getContext());
                wrapperView.setContentDescription("m_captionWraperView");
                wrapperView.setVisibility(View.VISIBLE);
                addView(wrapperView, wrapperParams);
            } else {
                wrapperView.setVisibility(View.VISIBLE);
                updateViewLayout(wrapperView, wrapperParams);
            }
            wrapperView.setGravity(Gravity.TOP | Gravity.LEFT);

            // With slot borders shown, the wrapper goes back to the exact slot rect, overriding
            // the inset applied above.
            if (this.showSlotBorder) {
                FrameLayout.LayoutParams params = createElementLayoutParams(slot);
                updateViewLayout(wrapperView, params);
                wrapperView.setBackgroundResource(com.zalrolix.wrendafr.R.drawable.border_text_slot);
            }
            captionWrapperViews.put(slot.title, wrapperView);
        }

        if (captionView != null) {
            // The caption view is offset by captionPadding and the wrapper is not, so the two
            // receive different pivot arguments.
            rotateAroundPivot(captionView, slot.rotation, captionPadding, captionPadding);
            if (null != wrapperView) {
                rotateAroundPivot(wrapperView, slot.rotation, 0, 0);
            }

            captionView.setEnabled(captionEditable);
            captionView.setBackground(null);
            captionView.bringToFront();
        }
        WDCaption caption = page.findCaptionByName(slot.title);
        if (caption != null) {

            // A null caption string is always filled with the default. An empty one is filled only
            // on a regular, non-social page. Nothing is filled for holiday gifting or when
            // pageModel is null.
            if (pageModel != null && !pageModel.isHolidayGifting() && (caption.getStr() == null
                    || (page.getPageType() == WDPage.PageType.Page && !page.isSocialPage() && caption.getStr().isEmpty()))) {
                try {
                    String defaultCaption = page.getDefaultCaptionText(slot);
                    caption.setStr(defaultCaption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Init caption font
            if (captionView instanceof MyTextView) {
                ((MyTextView) captionView).setText(caption.getStr());
                ((MyTextView) captionView).setCaptionSlot(slot);
                captionView.setTypeface(caption.getFont().getTypeface());
                captionView.setTextColor(DisplayUtils.colorWithHexString(caption.getColor()));
            } else if (captionView != null) {
                if (slot.socialKind != TextSlot.SocialKind.Normal) {
                    captionView.setTypeface(FontManager.getInstance()
                            .findFont("Hind Medium").getTypeface());
                    if (slot.socialKind == TextSlot.SocialKind.Like) {
                        // Like and Location text is shown with a leading space.
                        captionView.setText(String.format("%s%s", " ", caption.getStr()));
                    } else if (slot.socialKind == TextSlot.SocialKind.Location) {
                        captionView.setText(String.format("%s%s", " ", caption.getStr()));
                    } else {
                        captionView.setText(caption.getStr());
                    }
                } else {
                    captionView.setTypeface(caption.getFont().getTypeface());
                    captionView.setText(caption.getStr());
                }
                captionView.setTextColor(DisplayUtils.colorWithHexString(caption.getColor()));
            }
            // The dedication colour is chosen against the background: dark text on a light
            // background, light text otherwise.
            if (TextUtils.equals(slot.title, "dedication") && slot instanceof DedicationSlot) {
                captionView.setTextColor(DisplayUtils.colorWithHexString(page.isLightBackground() ? ((DedicationSlot) slot).getDarkColor() : ((DedicationSlot) slot).getLightColor()));
            }

            // add caption style
            applyCaptionTracking(captionView, slot, caption);

            // Set alignment and gravity. MyTextView.setTextAlign takes its own flags:
            // 1 left, 16 right, 4096 horizontal centre, 65536 top, 256 vertical centre.
            if (page.getPageType() == WDPage.PageType.CoverFront && captionView instanceof MyTextView) {
                // The front cover defaults to top alignment and centres only when CENTER is set
                // explicitly.
                int vAlign = 65536;
                if (caption.getVerticalAlign() == WDCaption.VerticalAlign.CENTER)
                    vAlign = 256;
                ((MyTextView) captionView).setTextAlign(vAlign
                        | (caption.getAlign() == WDCaption.TextAlign.LEFT ? 1
                        : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? 16
                        : 4096)));
            } else {
                boolean bSet = false;

                if (page.isCoverRear() && captionView instanceof MyTextView) {
                    captionView.setSingleLine(true);
                    // The rear cover defaults to vertical centre and moves to top only when TOP is
                    // set.
                    int vAlign = 256;
                    if (caption.getVerticalAlign() != null) {
                        if (caption.getVerticalAlign() == WDCaption.VerticalAlign.TOP) {
                            vAlign = 65536;
                        }
                    }
                    ((MyTextView) captionView).setTextAlign(vAlign
                            | (caption.getAlign() == WDCaption.TextAlign.LEFT ? 1
                            : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? 16
                            : 4096)));
                    bSet = true;
                } else if (page.isSlotFlagged(slot.title)) {
                    int vAlign = Gravity.TOP;
                    if (caption.getVerticalAlign() == WDCaption.VerticalAlign.CENTER)
                        vAlign = Gravity.CENTER_VERTICAL;
                    // Right-aligned flagged captions drop the left padding.
                    if (caption.getAlign() == WDCaption.TextAlign.RIGHT) {
                        captionView.setPadding(0, (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth),
                                (int) (captionPadding - borderWidth));
                    } else {
                        captionView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding
                                - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding -
                                borderWidth));
                    }
                    captionView.setSingleLine(false);

                    captionView.setGravity((caption.getAlign() == WDCaption.TextAlign.LEFT ? Gravity.LEFT
                            : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? Gravity.RIGHT
                            : Gravity.CENTER_HORIZONTAL))
                            | (caption.getVerticalAlign() != null ? vAlign : 0));
                    bSet = true;
                } else if (slot.socialKind == TextSlot.SocialKind.Comments) {
                    captionView.setSingleLine(false);
                    captionView.setGravity(Gravity.TOP | Gravity.LEFT);
                    bSet = true;
                } else if (slot.socialKind == TextSlot.SocialKind.Like || slot.socialKind == TextSlot.SocialKind.Location
                        || slot.socialKind == TextSlot.SocialKind.Date) {
                    captionView.setSingleLine(true);
                    captionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    bSet = true;

                }
                // This cast holds because non-flagged Normal slots always get a MyTextView above.
                if (!bSet) {
                    captionView.setSingleLine(true);
                    ((MyTextView) captionView).setTextAlign(256
                            | (caption.getAlign() == WDCaption.TextAlign.LEFT ? 1
                            : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? 16
                            : 4096)));
                }
            }
        }

        if (slot.socialKind == TextSlot.SocialKind.Normal) {
            if (page.isSlotFlagged(slot.title)) {
                CaptionTextFitter.MultiLineFontParam param = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(pageModel, page, caption, pageWidth, pageHeight, true,
                        editMode);
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param.fontSize);
                captionView.setLineSpacing(param.lineSpace, 1);
                // A longest line wider than the box widens it equally on both sides. For example,
                // lineWidth 220 against maxWidth 200 moves leftMargin by -10 and adds 20 to width.
                if (page.isPage()) {
                    int lineWidth = (int) captionView.getPaint().measureText(
                            param.maxLengthLine);
                    int maxWidth = captionParams.width - captionView.getPaddingLeft()
                            - captionView.getPaddingRight();
                    if (lineWidth > maxWidth) {
                        captionParams.leftMargin -= (lineWidth - maxWidth) / 2;
                        captionParams.width += (lineWidth - maxWidth);
                    }
                }
                captionView.setText(param.stringWithWhiteBlank);
                commentsFontSize = param.fontSize;
                this.commentsMaxLineCount = param.maxLineCount;
            } else {
                final CaptionTextFitter.FitResult param = computeCaptionFontSize(slot, captionView);

                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param.fontSize);

                String grandOriginalText = null;

                if (caption != null)
                    grandOriginalText = caption.getReferContent();
                String oldtext = param.text;

                // When the fitter changed the text and the view is not bound by the page, the
                // caption's reference content is shown instead of the fitted text.
                if (!TextUtils.isEmpty(oldtext) && !TextUtils.isEmpty(grandOriginalText)
                        && !oldtext.equalsIgnoreCase(grandOriginalText) && !boundByPage) {
                    ((MyTextView) captionView).setText(grandOriginalText);
                } else {
                    ((MyTextView) captionView).setText(oldtext);
                }

                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    boolean differentTypefaces = false;
                    // The typeface flag is set only when this caption is the topmost of at least
                    // two and its font style is Niconne.
                    if (page.sortCaptions().size() >= 2) {
                        String str = getToppestCaptionView();
                        String toppestCaptionName = slot.title;
                        WDCaption tempCaptionSlot = page.findCaptionByName(toppestCaptionName);
                        if (tempCaptionSlot != null) {
                            TextStyle textStyle = tempCaptionSlot.getFont();
                            if (toppestCaptionName.equalsIgnoreCase(str) && textStyle.getFontStyle().equalsIgnoreCase("Niconne")) {
                                differentTypefaces = true;
                            }
                        }
                    }

                    if (caption != null) {
                        ((MyTextView) captionView).applyCoverStyle(param.lineSpace,
                                caption.getFont(), differentTypefaces);
                    }
                }

                // 获取文本真实大小
                if (caption != null) {
                    // These values are only logged; they change nothing.
                    Logger.d("WDTextFontSizeCalculator",
                            "refreshCaption--->textSize = "
                                    + new RectF(0, 0,
                                    captionEditor.getCaptionFontWidth(param.fontSize, caption),
                                    captionEditor.getCaptionFontHeight(param.fontSize, caption)));
                    Logger.d(
                            "WDTextFontSizeCalculator",
                            "refreshCaption--->slot = "
                                    + new RectF(0, 0, pageWidth * slot.width, pageHeight
                                    * slot.height));
                }
            }
        } else {
            CaptionTextFitter.MultiLineFontParam param = computeSocialCaptionFontSize(slot, captionView);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param.fontSize);
            captionView.setLineSpacing(param.lineSpace, 1);
            if (slot.socialKind == TextSlot.SocialKind.Comments) {
                commentsFontSize = param.fontSize;
                commentsMaxLineCount = param.maxLineCount;
                // Above 18 lines the count is reduced by one. For example, 19 becomes 18 and 18
                // stays 18, so the 17-line case below is only reached when the fitter itself
                // returned 17.
                if (commentsMaxLineCount > 18) {
                    commentsMaxLineCount--;
                }

                if (commentsMaxLineCount == 17) {
                    if (!isLandscape()) {
                        Display display = windowManager.getDefaultDisplay();
                        if (pageWidth < display.getWidth() / 2) {
                            // In portrait, on a page narrower than half the display, the 17-line
                            // layout gets 10% more line spacing, rounded. For example, lineSpace
                            // 20 becomes 22.
                            captionView.setLineSpacing(Math.round(param.lineSpace * 1.1f), 1);
                        }
                    }
                }

                if (caption != null) {
                    caption.getStr();
                    Rect dstRect = new Rect();
                    ArrayList<Integer> list = caption.getLinebreaks();
                    CaptionTextFitter.MultiLineFontParam linebreakResult = null;
                    // Line breaks already stored on the caption are reused as they are. Otherwise
                    // the fitting parameters are saved first, because computeLinebreaks(true, ...)
                    // recomputes from them.
                    if (list != null && list.size() > 0) {
                        linebreakResult = caption.computeLinebreaks(false, dstRect, false);
                    } else {
                        try {
                            caption.setLinebreakMaxLineCount(commentsMaxLineCount);
                            // Every line-break measurement is stored at five times the on-screen
                            // size, so computeLinebreaks sees one consistent scale. For example,
                            // fontSize 12 px is stored as 60 and a 300 px wide slot as 1500.
                            caption.setLinebreakLineSpace(param.lineSpace * 5);
                            caption.setLinebreakCaptionWidth(slot.width * getPageWidth() * 5);
                            caption.setLinebreakCaptionHeight(slot.height * getPageHeight() * 5);
                            caption.setLinebreakFontSize(5 * this.commentsFontSize);
                            caption.setLinebreakSlotPageRatio(slot.width);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        linebreakResult = caption.computeLinebreaks(true, dstRect, false);
                    }

                    String newText = null;
                    if (linebreakResult != null) {
                        newText = linebreakResult.validText;
                    } else {
                        newText = caption.getStr();
                    }
                    // When the fitted text is shorter than the stored text, it is cut with an
                    // ellipsis. The full text is kept as the original string and the caption is
                    // marked as cut by default.
                    if (!TextUtils.isEmpty(caption.getStr()) && !TextUtils.isEmpty(newText)) {
                        if (caption.getStr().length() > newText.length()) {
                            Logger.d(TAG, "refreshCaption--->social comments: showEllipsize");
                            newText = truncateWithEllipsis(caption.getStr(), newText.length());
                            try {
                                caption.setOriginalStr(caption.getStr());
                                caption.setStr(newText);
                                caption.setTextCutDefault(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String text = caption.addWhiteSpaceWithLineBreaks();
                    // Each U+00A4 left in the stored text becomes a real line break before
                    // display.
                    text = text.replaceAll("\\u00A4", "\n");
                    captionView.setText(text);
                }
            } else if (slot.socialKind == TextSlot.SocialKind.Location) {
                // Returning here also skips the foil load and updateCaptionVisibility at the end
                // of the method.
                if (caption == null) {
                    Logger.e(TAG, "refreshCaption: caption == null");
                    return;
                }
                // A stored ratio within 0.01 of the slot's width ratio counts as unchanged. For
                // example, 0.415 against 0.42 differs by 0.005 and matches. A stored ratio of 0 or
                // below never matches.
                boolean iSameRatio = false;
                float slotRatio = caption.getLinebreakSlotPageRatio();
                if (slotRatio > 0) {
                    float diff = Math.abs(slotRatio - slot.width);
                    if (diff < 0.01f) {
                        iSameRatio = true;
                    }
                }
                // Refit when the width ratio has changed since the last fit, or when the text does
                // not already end in "...". A matching ratio together with an existing ellipsis
                // means the stored text is already fitted.
                if (iSameRatio == false || caption != null && caption.getStr() != null && caption.getStr().endsWith("...") != true) {
                    String text = caption.getStr().trim();
                    CaptionTextFitter.SingleLineResult singleLineResult = CaptionTextFitter.validateSingleLine(text,
                            CaptionTextFitter.initCommentsTextPaint((param.fontSize + 0.5f) * 5f,
                                    CaptionTextFitter.initCaptionTracking(page, slot.title)),
                            (int) (slot.width * pageWidth * 5), (param.lineSpace) * 5);
                    try {
                        caption.setLinebreakSlotPageRatio(slot.width);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (singleLineResult != null && !TextUtils.isEmpty(singleLineResult.text)) {
                        if (singleLineResult.text.equalsIgnoreCase(text) == false) {
                            // The fitted text loses its last four characters and gets "..."
                            // appended. For example, "Central Park, Ne" (16 chars) becomes
                            // "Central Park..." (12 chars plus the dots).
                            String tempStr = singleLineResult.text.substring(0, singleLineResult.text.length() - 4) + "...";
                            if (captionView instanceof MyTextView) {
                                ((MyTextView) captionView).setText(" " + tempStr);
                            }else {
                                captionView.setText(String.format(Locale.getDefault(), " %s", tempStr));
                            }
                            try {
                                // A blank fitted string is never written back, so the caption
                                // keeps its previous text.
                                if (null != tempStr && !tempStr.trim().isEmpty()) {
                                    caption.setStr(tempStr);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // A comment text starts an image load for the caption. Both failure and success mark the
        // slot loaded, so load tracking completes either way.
        if (!TextUtils.isEmpty(slot.commentText)) {
            NonViewAware imageSize = new NonViewAware(new ImageSize(1024, 768), ViewScaleType.FIT_INSIDE);
            final TextSlot textSlot = slot;
            ImageLoader.getInstance().a("templatethumbnail:\\" + slot.commentText, imageSize,
                    placeholderOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String paramString, View paramView) {

                        }

                        @Override
                        public void onLoadingFailed(String url, View view, FailReason failReason) {
                            markPhotoLoaded(textSlot.title);
                        }

                        @Override
                        public void onLoadingComplete(String paramString, View paramView,
                                                      final Bitmap bitmap) {

                            // post runs the paint change on the caption view's UI thread.
                            captionView.post(new Runnable() {
                                @Override
                                public void run() {

                                    TextPaint textPaint;
                                    // MyTextView draws with its own paint, so the foil must go on
                                    // that paint rather than on getPaint().
                                    if (captionView instanceof MyTextView) {
                                        textPaint = ((MyTextView) captionView).getMyPaint();
                                    } else {
                                        textPaint = captionView.getPaint();
                                    }
                                    PageViewUtils.addFoilToPaint(captionView, textPaint, bitmap);

                                    markPhotoLoaded(textSlot.title);
                                }
                            });
                        }
                    });
        }

        // This runs on every path except the Location early return.
        this.updateCaptionVisibility(slot);
    }
    protected boolean redrawNeeded = false;
    protected boolean editingMode = false;
    protected boolean previewMode = false;
    private void rotateAroundPivot(View view, float rotation, float pivotX, float pivotY) {
        // A null view is ignored. The pivot is set before the rotation so it turns about that
        // point.
        if (view == null) return;
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        view.setRotation(rotation);
    }

    /**
     * Returns "" for null or empty input. If maxSize is under 2 or past the string end, the charAt
     * calls throw, lastTwoCh stays null and the result is only "...".
     */
    protected String truncateWithEllipsis(String str, int maxSize) {
        if (TextUtils.isEmpty(str)) return "";

        final String delimiter = "...";
        String lastTwoCh = null;
        try {
            char[] lastTwoChars = new char[2];
            lastTwoChars[0] = str.charAt(maxSize - 2);
            lastTwoChars[1] = str.charAt(maxSize - 1);
            lastTwoCh = String.valueOf(lastTwoChars);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String retStr = new String();
        // With maxSize 10 and a plain string the result is the first 7 chars plus "...", 10 in
        // all. If the last two kept chars form an emoji, 8 chars are kept so the pair is not
        // split, and the result is 11 chars long.
        if (maxSize > delimiter.length() && lastTwoCh != null) {
            // Text ends with emoji, cropping the last two character
            if (!TextUtils.isEmpty(lastTwoCh) && DisplayUtils.isEmojiString(lastTwoCh)) {
                retStr = str.substring(0, maxSize - 2);
            } else {
                retStr = str.substring(0, maxSize - delimiter.length());
            }
        }
        retStr += delimiter;
        return retStr;
    }

    /**
     * Applies updateCaptionVisibility to each caption slot of the page's template in its mode
     * that has a caption view.
     */
    public void updateCaptionVisibility() {
        if (page == null || page.getTemplate() == null) {
            return;
        }
        ArrayList<TextSlot> slots = page.getTemplate().getCaptionSlots(page.getLayoutMode());
        if (slots == null) {
            return;
        }
        for (TextSlot slot : slots) {
            if (captionViews.get(slot.title) != null) {
                updateCaptionVisibility(slot);
            }
        }
    }

    public void updateCaptionVisibility(TextSlot s) {
        // Only social books on social templates are handled. s.title must be a key of
        // captionViews, and other social kinds are left unchanged.
        if(!(pageModel.isSocialBook() && page.getTemplate().isSocialPage())) // not a social book
            return;
        TextView titleView = captionViews.get(s.title);

        if(s.socialKind == TextSlot.SocialKind.Date)
            titleView.setVisibility(pageModel.isSocialDate() ? VISIBLE : GONE);
        else if(s.socialKind == TextSlot.SocialKind.Like)
            titleView.setVisibility(pageModel.isSocialLike() ? VISIBLE : GONE);
        else if(s.socialKind == TextSlot.SocialKind.Location)
            titleView.setVisibility(pageModel.isSocialLocation() ? VISIBLE : GONE);
        else if(s.socialKind == TextSlot.SocialKind.Comments)
            titleView.setVisibility(pageModel.isSocialComments() ? VISIBLE : GONE);
    }

    protected FrameLayout.LayoutParams expandForBorder(FrameLayout.LayoutParams lp) {
        FrameLayout.LayoutParams expandedLp = new FrameLayout.LayoutParams(lp.width, lp.height);
        // Grows the box by captionPadding on every side. With 10 px padding, 100x40 at (10,20)
        // becomes 120x60 at (0,10).
        expandedLp.leftMargin = (int) (lp.leftMargin - captionPadding);
        expandedLp.topMargin = (int) (lp.topMargin - captionPadding);
        expandedLp.width = (int) (lp.width + 2 * captionPadding);
        expandedLp.height = (int) (lp.height + 2 * captionPadding);
        return expandedLp;
    }

    protected void layoutCaptions() {
        if(!(pageModel.isSocialBook() && page.getTemplate().isSocialPage())) // not a social book
            return;

        // Expects all four social captions and their caption views to exist; each is dereferenced
        // with no null check.
        WDCaption likeCaption = page.findCaptionByType(TextSlot.SocialKind.Like);
        WDCaption dateCaption = page.findCaptionByType(TextSlot.SocialKind.Date);
        WDCaption locationCaption = page.findCaptionByType(TextSlot.SocialKind.Location);
        WDCaption commentsCaption = page.findCaptionByType(TextSlot.SocialKind.Comments);

        TextView likeView = captionViews.get(likeCaption.getSlot());
        TextView dateView = captionViews.get(dateCaption.getSlot());
        TextView locationView = captionViews.get(locationCaption.getSlot());
        TextView commentsView = captionViews.get(commentsCaption.getSlot());

        // A caption counts as hidden when its book option is off or its text is empty.
        boolean hideDate = !pageModel.isSocialDate() || (pageModel.isSocialDate() && TextUtils.isEmpty(dateCaption.getStr()));
        boolean hideLike = !pageModel.isSocialLike() || (pageModel.isSocialLike() && TextUtils.isEmpty(likeCaption.getStr()));
        boolean hideLocation = !pageModel.isSocialLocation() || (pageModel.isSocialLocation() && TextUtils.isEmpty(locationCaption.getStr()));
        boolean hideComments = !pageModel.isSocialComments() || (pageModel.isSocialComments() && TextUtils.isEmpty(commentsCaption.getStr()));

        TextSlot dateCaptionShape = page.getCaptionSlot(dateCaption.getSlot());
        TextSlot likeCaptionShape = page.getCaptionSlot(likeCaption.getSlot());
        TextSlot locationCaptionShape = page.getCaptionSlot(locationCaption.getSlot());
        TextSlot commentsCaptionShape = page.getCaptionSlot(commentsCaption.getSlot());

        FrameLayout.LayoutParams dateLp = createElementLayoutParams((RasterArea) dateCaptionShape);
        FrameLayout.LayoutParams likeLp = createElementLayoutParams((RasterArea) likeCaptionShape);
        FrameLayout.LayoutParams locationLp = createElementLayoutParams((RasterArea) locationCaptionShape);
        FrameLayout.LayoutParams commentsLp = createElementLayoutParams((RasterArea) commentsCaptionShape);

        // Create expanded LP for the wrapper
        dateLp = expandForBorder(dateLp);
        likeLp = expandForBorder(likeLp);
        locationLp = expandForBorder(locationLp);
        commentsLp = expandForBorder(commentsLp);

        // Only the first line slot for the layout mode is placed; the line is 1 dp high and |x2 -
        // x1| of the page wide.
        FrameSlot frameShape = (FrameSlot) page.getTemplate().getLineSlots(page.getLayoutMode()).get(0);
        ImageView lineView = frameViews.get(frameShape.name);
        FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams((int)(pageWidth * Math.abs(frameShape.endX-frameShape.startX)),
                                                                       DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f));
        lineLp.leftMargin = (int)(pageWidth * frameShape.startX);
        lineLp.topMargin = (int)(pageHeight * frameShape.startY);
        // In this branch items stack vertically. Every hidden caption pulls all items below it up
        // by its own spacing, so the shifts add up.
        if(page.getTemplate().getOrientation() != 2) {
            // hide the date when not needed
            if(hideDate) {
                float yDiff = (likeCaptionShape.y - dateCaptionShape.y) * pageHeight;  // move the rest of the items up
                likeLp.topMargin -= yDiff;
                locationLp.topMargin -= yDiff;
                commentsLp.topMargin -= yDiff;
                lineLp.topMargin -= yDiff;
            }
            // hide the Like when not needed
            if(hideLike) {
                float yDiff = (locationCaptionShape.y - likeCaptionShape.y) * pageHeight;  // move the rest of the items up
                locationLp.topMargin -= yDiff;
                commentsLp.topMargin -= yDiff;
                lineLp.topMargin -= yDiff;
            }
            // hide the location when not needed
            if(hideLocation) {
                // The location gap is measured down to the line, so the comments and line close up
                // to where the location sat.
                float yDiff = (float) ((frameShape.startY - locationCaptionShape.y) * pageHeight);  // move the rest of the items up
                commentsLp.topMargin -= yDiff;
                lineLp.topMargin -= yDiff;
            }
        } else {
            // hide the date when not needed
            if(hideDate) {
                float xDiff = (likeCaptionShape.x - dateCaptionShape.x) * pageWidth;  // move the rest of the items left
                likeLp.leftMargin -= xDiff;
                locationLp.leftMargin -= xDiff;
            }
            // hide the Like when not needed
            if(hideLike) {
                float xDiff = (locationCaptionShape.x - likeCaptionShape.x) * pageWidth;  // move the rest of the items left
                locationLp.leftMargin -= xDiff;
            }
        }

        // When only the comments remain, they take the date's slot at the top and the other three
        // are hidden.
        if(!hideComments && hideLike && hideLocation && hideDate) {
            commentsLp.topMargin = dateLp.topMargin;
            likeView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
        } else {
            likeView.setVisibility     ( pageModel.isSocialLike()      ? VISIBLE : GONE);
            dateView.setVisibility     ( pageModel.isSocialDate()      ? VISIBLE : GONE);
            locationView.setVisibility ( pageModel.isSocialLocation()  ? VISIBLE : GONE);
        }

        updateViewLayout(likeView, likeLp);
        updateViewLayout(dateView, dateLp);
        updateViewLayout(locationView, locationLp);
        updateViewLayout(commentsView, commentsLp);

        updateViewLayout(lineView, lineLp);
    }

    protected void updateLineVisibility() {
        if(!(pageModel.isSocialBook() && page.getTemplate().isSocialPage())) // not a social book
            return;

        WDCaption likeCaption = page.findCaptionByType(TextSlot.SocialKind.Like);
        WDCaption dateCaption = page.findCaptionByType(TextSlot.SocialKind.Date);
        WDCaption locationCaption = page.findCaptionByType(TextSlot.SocialKind.Location);
        WDCaption commentsCaption = page.findCaptionByType(TextSlot.SocialKind.Comments);

        // the line separates the comments from the other captions
        boolean showLine = true;
        boolean hasLike = pageModel.isSocialLike() && (likeCaption != null) && !TextUtils.isEmpty(likeCaption.getStr());
        boolean hasDate = pageModel.isSocialDate() && (dateCaption != null) && !TextUtils.isEmpty(dateCaption.getStr());
        boolean hasLocation = pageModel.isSocialLocation() && (locationCaption != null) && !TextUtils.isEmpty(locationCaption.getStr());
        boolean hasComments = pageModel.isSocialComments() && (commentsCaption != null) && !TextUtils.isEmpty(commentsCaption.getStr());
        // The line shows only when the comments and at least one of like, date or location are
        // present, because it separates the two groups.
        if((!hasLike && !hasDate && !hasLocation) || (!hasComments && (hasLike || hasDate || hasLocation))) {
            showLine = false;
        }

        // Every frame view gets the same visibility, not only the line placed by layoutCaptions.
        if (frameViews != null && frameViews.size() >0) {
            for (String key : frameViews.keySet()) {
                ImageView line = frameViews.get(key);
                line.setVisibility(showLine ? VISIBLE : GONE);
            }
        }
    }

    public int getSocialCaptionCommentsMaxLineCount() {
        return commentsMaxLineCount;
    }

    public float getSocialCaptionCommentsFontSize() {
        return commentsFontSize;
    }

    // Width and height from the image layout params for this page
    public FrameLayout.LayoutParams getDefaultImageLayoutParam() {
        if (page == null || page.getPhotoSlotList() == null || page.getPhotoSlotList().size() <= 0) {
            return null;
        }
        // Returns on the first entry. HashMap order is unspecified, so any photo slot may be the
        // one used. Null when the page has no photo slots or no image views exist.
        for (Map.Entry<String, ImageView> photoEntry : imageViews.entrySet()) {
            // Any photo slot or image view in the page
            PhotoSlot slot = page.getPhotoSlot(photoEntry.getKey());
            return createElementLayoutParams((RasterArea)slot);
        }
        return null;
    }

    protected FrameLayout.LayoutParams createTemplateLayoutParams(PageLayout t) {
        // Both sides scale from pageHeight, not pageWidth. With pageHeight 800, scale 1.5, width
        // 0.75 and height 0.5: w0 is 1200, w is 600 and h is 600.
        int w0 = (int) (pageHeight * t.ratio);
        int w = DisplayUtils.mathRound2Int(pageHeight * t.width);
        int h = DisplayUtils.mathRound2Int(w0 * t.height);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        return lp;
    }

    protected FrameLayout.LayoutParams createElementLayoutParams(RasterArea s) {
        // the left margin is the x position, top is the y position. w,h are actual px size.
        float w_float = pageWidth * s.width;
        int w = DisplayUtils.mathRound2Int(w_float);
        float left_float = pageWidth * s.x;
        int left = DisplayUtils.mathRound2Int(left_float);
        float w_offset = w_float - w;
        float left_offset = left_float - left;

        // The fractions dropped when rounding left and width are added up; from half a pixel on,
        // the width gains one so the right edge does not fall short. For example, 12.4 kept as 12
        // and 33.4 kept as 33 leave 0.8, so the width becomes 34 and the edge lands at 46 instead
        // of 45.
        if (w_offset + left_offset >= 0.5) {
            w ++;
        }
        float h_float = pageHeight * s.height;
        int h = DisplayUtils.mathRound2Int(h_float);
        float top_float = pageHeight * s.y;
        int top = DisplayUtils.mathRound2Int(top_float);
        float h_offset = h_float - h;
        float top_offset = top_float - top;
        // Same correction for the bottom edge, using the dropped fractions of top and height.
        if (h_offset + top_offset >= 0.5) {
            h ++;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = left;
        lp.topMargin = top;

        // place the dedication halfway between the logo and the dedication slot
        if (!page.isShowLogo() && page.isCoverRear() && s instanceof TextSlot && TextUtils.equals(((TextSlot) s).title, "dedication")) {
            AnchorElement logoSlot = page.getLogoSlot();
            TextSlot dedicationSlot = page.getDedicationSlot();
            if (logoSlot != null
                    && dedicationSlot != null) {
                // For example, logo y 0.8 and dedication y 0.6 on a 1000 px page give a top margin
                // of 700.
                lp.topMargin = DisplayUtils.mathRound2Int((logoSlot.y + dedicationSlot.y)/2.0f * pageHeight);
            }
        } else if (page.isCoverFront() && viewFlags != null && viewFlags.highlighted && s instanceof TextSlot){
            // On a highlighted front cover, text slots are shifted right by WIDTH_RATIO of the
            // page width.
            lp.leftMargin += PhotoBookArrangeAdapter.WIDTH_RATIO * pageWidth;
        }

        return lp;
    }

    protected FrameLayout.LayoutParams createShapeLayoutParams(GraphicSlot s) {
        int w = DisplayUtils.mathRound2Int(pageWidth * s.width);
        int h = DisplayUtils.mathRound2Int(pageHeight * s.height);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = DisplayUtils.mathRound2Int(s.x * pageWidth);
        if (viewFlags != null && viewFlags.highlighted) {
            // Highlighted shapes shift right by a fraction of the page width, with the spine ratio
            // on square pages.
            lp.leftMargin += (page.isSquare() ? PhotoBookArrangeAdapter.WIDTH_RATIO_SPINE : PhotoBookArrangeAdapter.WIDTH_RATIO) * pageWidth;
        }
        lp.topMargin = DisplayUtils.mathRound2Int(s.y * pageHeight);
        return lp;
    }

    protected PhotoSlot findElementByName(String name, LayoutTemplate t) {
        // The first photo slot of the current layout mode whose title matches case-insensitively
        // wins. Null when none match.
        List<? extends PhotoSlot> slots = t.getPhotoSlots(page.getLayoutMode());
        if (slots != null && slots.size() > 0) {
            for (PhotoSlot s : slots) {
                if (name.equalsIgnoreCase(s.title)) {
                    return s;
                }
            }
        }
        return null;
    }

    protected void refreshPage2() {

        ViewGroup.LayoutParams viewLp = getLayoutParams();
        if (viewLp == null) {
            viewLp = new ViewGroup.LayoutParams(pageWidth, pageHeight);
        } else {
            viewLp.width = pageWidth;
            viewLp.height = pageHeight;
        }
        setLayoutParams(viewLp);

        // Set the background color
        if (page.isBackCover()) {
            this.setBackgroundColor(this.getResources().getColor(R.color.clr_insidecover));
            Logger.d("pagination", "internalRefresh--->insidecover");
        } else if (page.hasPatternBackground()) {
            final String patternPath = page.getPatternImagePath();
            SimpleImageLoadingListener onImageLoad = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The load is asynchronous; if the page's pattern changed meanwhile, the stale
                    // bitmap is dropped so it cannot overwrite the newer background.
                    if(!TextUtils.equals(patternPath, page.getPatternImagePath())) {    // pattern changed during loading
                        Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
                        return;
                    }
                    BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), loadedImage);
                    WDPageView.this.setBackground(bgDrawable);
                }
            };
            loadImage(page.getPatternImagePath(), null, onImageLoad);
        } else {
            this.setBackgroundColor(page.getSolidColor());
        }

        // page border
        int index = pageModel.getPageIndex(page);

        if (overlayView == null) {
            overlayView = new ImageView(getContext());
            // The first and last index (the covers) get no border. Other even indices get the
            // right border and odd ones the left.
            if (index != PageViewFactory.instance().getPhotoBookWidth() - 1 && index != 0) {
                if (index % 2 == 0) {
                    overlayView.setBackgroundResource(hasPendingChanges() ? R.drawable.page_border_right_square : R.drawable.page_border_right);
                } else {
                    overlayView.setBackgroundResource(hasPendingChanges() ? R.drawable.page_border_left_square : R.drawable.page_border_left);
                }
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            addView(overlayView, lp);
        } else {
            // On later refreshes only the plain border drawables are chosen, whatever
            // hasPendingChanges returns.
            if (index != 0 && index != PageViewFactory.instance().getPhotoBookWidth() - 1) {
                if (index % 2 == 0) {
                    overlayView.setBackgroundResource(R.drawable.page_border_right);
                } else {
                    overlayView.setBackgroundResource(R.drawable.page_border_left);
                }
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            updateViewLayout(overlayView, lp);
        }

        // no page overlay in highlighted mode
        if (viewFlags != null && viewFlags.getHighlighted()) {
            return;
        }
        // page overlay
        if (null == overlayView2) {
            overlayView2 = new ImageView(getContext());

            if (index == PageViewFactory.instance().getPhotoBookWidth() - 1) {
                DisplayUtils.setBackgroundResource(getContext(), overlayView2, DimensionHelper.getInstance().getDrawableId(getContext(), "page_cover_rear", pageWidth, page.isSquare()));
            } else if (index == 0) {
                DisplayUtils.setBackgroundResource(getContext(), overlayView2, DimensionHelper.getInstance().getDrawableId(getContext(), "page_cover_front", pageWidth, page.isSquare()));
            } else {
                if (index % 2 == 0) {
                    DisplayUtils.setBackgroundResource(getContext(), overlayView2, DimensionHelper.getInstance().getDrawableId(getContext(), "page_front_right", pageWidth, page.isSquare()));
                } else {
                    DisplayUtils.setBackgroundResource(getContext(), overlayView2, DimensionHelper.getInstance().getDrawableId(getContext(), "page_front_left", pageWidth, page.isSquare()));
                }
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            addView(overlayView2, lp);
        } else {
            // Cover overlays are set only when first created and are not refreshed here.
            if (index == 0 || index == PageViewFactory.instance().getPhotoBookWidth() - 1) {
                // do nothing
            } else {
                if (index % 2 == 0) {
                    DisplayUtils.setBackgroundResource(getContext(), overlayView2, DimensionHelper.getInstance().getDrawableId(getContext(), "page_front_right", pageWidth, page.isSquare()));
                } else {
                    DisplayUtils.setBackgroundResource(getContext(), overlayView2, DimensionHelper.getInstance().getDrawableId(getContext(), "page_front_left", pageWidth, page.isSquare()));
                }
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            updateViewLayout(overlayView2, lp);
        }
    }
	protected ImageView pageImageView;
	protected int pageIndex;
    protected PhotoBook photoBook;
	protected HashMap<String, ImageView> deleteViews = new HashMap<>();
	protected HashMap<String, ImageView> warningViews = new HashMap<>();
	protected boolean selectionEnabled = false;

	protected final DisplayImageOptions fullOptions = new DisplayImageOptions.Builder()
			.a(true)
			.c(true)
			.b(true)
			.d(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.a(new SimpleBitmapDisplayer())
			.build();

	/**
	 * Loads the slot image through ImageLoader. retry is false on the first attempt; a failed
	 * Google Photos or Google Drive load refreshes its URL once and reloads with retry set to
	 * true.
	 */
	private void loadPhotoImage(final PhotoSlot slot, final FrameLayout.LayoutParams params, final ImageTouchView imageView, final WDPhoto photo, final NonViewAware size, final String uri, final boolean usePreloadedOptions, final boolean retry) {

		// Local FILE URIs use localOptions; everything else uses fullOptions.
		final DisplayImageOptions options = usePreloadedOptions ? localOptions : fullOptions;
		ImageLoader.getInstance().displayImage(uri, size, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(final String imageUri, View view) {
				// Every path through this load later calls onSlotDeselected, so listeners see one
				// select and one deselect per load.
				if (pageListener != null)
					pageListener.onSlotSelected(WDPageView.this, slot);

				super.onLoadingStarted(imageUri, view);

				// The placeholder is only set while the view is not yet in MATRIX mode, i.e.
				// before a loaded bitmap has been set up.
				if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
					Drawable d = getResources().getDrawable(R.drawable.ic_action_load_photo_green);
					Rect bounds = new Rect();
					// Half the slot height, capped at the icon's own width, keeping its aspect
					// ratio. With height 300 and a 96x96 icon: 150 is capped to 96, bottom = 96 *
					// 96 / 96 = 96.
					bounds.right = params.height / 2;
					bounds.right = bounds.right > d.getIntrinsicWidth() ? d.getIntrinsicWidth() : bounds.right;
					bounds.bottom = bounds.right * d.getIntrinsicHeight() / d.getIntrinsicWidth();
					d.setBounds(bounds);
					imageView.setImageDrawable(d);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				// Only cloud sources whose links can be refreshed get a second attempt, and only
				// once.
				if (photo.findSlot() != null && (photo.findSlot().photoSource == PhotoSource.Picasa || photo.findSlot().photoSource == PhotoSource.GoogleDrive)
						 && !retry) {
					if (photo.findSlot().photoSource == PhotoSource.Picasa) {
						refreshThumbnailUrl(slot, params, imageView, photo, size, uri, usePreloadedOptions, new PageViewCallback() {

							@Override
							public void onReady() {
								if (pageListener != null) {
									pageListener.onSlotDeselected(WDPageView.this, slot);
								}
								markPhotoLoaded(slot.title);
							}
						});
					} else if (photo.findSlot().photoSource == PhotoSource.GoogleDrive) {
						refreshDriveThumbnailUrl(slot, params, imageView, photo, size, uri, usePreloadedOptions, new PageViewCallback() {

							@Override
							public void onReady() {
								if (pageListener != null) {
									pageListener.onSlotDeselected(WDPageView.this, slot);
								}
								markPhotoLoaded(slot.title);
							}
						});
					}
					// The refresh callback deselects and marks the slot loaded, so this path must
					// not do it too.
					return;
				}

				if (pageListener != null) pageListener.onSlotDeselected(WDPageView.this, slot);
				markPhotoLoaded(slot.title);
				super.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
				// Listener callbacks may arrive off the UI thread; view updates and listener calls
				// are posted to it.
				PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty URI or missing bitmap still deselects the slot, but the slot is
						// not marked loaded here.
						if (TextUtils.isEmpty(imageUri) || loadedImage == null) {
							if (pageListener != null) pageListener.onSlotDeselected(WDPageView.this, slot);
							return;
						}

						resetImageTouchView(imageView, loadedImage);
						if (dragMode) updateDeleteButton(slot);

						if (pageListener != null) pageListener.onBitmapReady(loadedImage, WDPageView.this, slot);

						markPhotoLoaded(slot.title);
					}
				});
			}
		});
	}
	/**
	 * Creates or updates the view for one slot, then either shows an add-photo placeholder,
	 * re-fits an already loaded photo (animated if asked), or starts a new load.
	 */
	protected void refreshPhotoSlot(final PhotoSlot slotSrc, boolean animate, TemplateMatcher.MatchResult matchResult, boolean matched, LayoutTemplate matchedTemplate, boolean ignoreLayout) {

		LayoutParams params = createElementLayoutParams(slotSrc);

		// When the layout was matched to a template, the slot takes the geometry of its paired
		// source area; if several pairs match, the last one wins.
		if (matched && matchResult != null && matchResult.getPairs() != null) for (TemplateMatcher.SlotPair candidate: matchResult.getPairs()) if (slotSrc.title.equalsIgnoreCase(candidate.target.title)) {
			params = createElementLayoutParams((RasterArea) findElementByName(candidate.source.title, matchedTemplate));
		}

		final PhotoSlot slot = slotSrc;
		ImageView iview0 = imageViews.get(slot.title);

		// With ignoreLayout no view is created or moved; a slot without an existing view is
		// skipped entirely.
		if (! ignoreLayout) {
			if (iview0 == null) {
				iview0 = new ImageTouchView(getContext());
				final ImageTouchView imageView = (ImageTouchView) iview0;
				imageView.setSlotName(slot.title);
				imageView.setPhotoEditListener(this);
				if (forbidAllTouch) {
					// Lets the parent take all touch events before this view sees them.
					imageView.setParentForceInterceptTouchEvent(true);
				}
				addView(iview0, params);

				imageViews.put(slot.title,  iview0);

				iview0.setTag(slot.title);
				imageView.setWDPage(page);

				if (page.getPageType() == WDPage.PageType.CoverFront
						|| page.getPageType() == WDPage.PageType.CoverRear) {
					// Cover pages share one cover-mode controller bound to the first image view.
					imageView.setChangeCoverModeListener(new CoverModeController(page, getFirstImageTouchView()));
				}


			} else {
				updateViewLayout(iview0, params);
			}
		}

		if (iview0 == null) return;
		final View iview = iview0;
		if (matched) iview0.setVisibility(View.VISIBLE);
		iview0.bringToFront();
		refreshDeleteImage(slot, matched, matchResult, matchedTemplate);
		addLowResolutionWarning(iview0, slot);

		if (!(iview instanceof ImageTouchView)) {
			Logger.e(TAG, "refreshPhotoSlot--->imageView is not ImageTouchView");
			return;
		}

		final ImageTouchView imageView = (ImageTouchView) iview;
		// The first ImageTouchView refreshed becomes touchView; later slots do not replace it.
		if (touchView == null) touchView = imageView;
		touchView.setImageChangeListener(this);
		final WDPhoto photo = page.findPhotoBySlot(slot.title);
		// No photo in this slot: show a placeholder and stop.
		if (photo == null || photo.findSlot() == null) {
			focusEnabled = false;

			// Only page and cover types accept a photo here, so focus is enabled again just for
			// them.
			if (page.getPageType() == WDPage.PageType.Page
					|| page.getPageType() == WDPage.PageType.CoverFront
					|| page.getPageType() == WDPage.PageType.CoverRear) {
				focusEnabled = true;

				if (captionsVisible && (viewFlags == null || !viewFlags.highlighted)) {
					final Drawable d;
					if (deleteButtonsEnabled) {
						d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
					} else {
						if (!page.isLightBackground() || (allowPhotoTap && isPageActive())) {
							d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
						} else {
							d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
						}
					}

					// shrink drawable if necessary
					final Rect bound = new Rect();
					bound.right = params.height / 2;
					bound.right = bound.right > d.getIntrinsicWidth() ? d.getIntrinsicWidth() : bound.right;
					bound.bottom = bound.right * d.getIntrinsicHeight() / d.getIntrinsicWidth();

					d.setBounds(bound);
					imageView.setImageDrawable(d);
				} else {
					imageView.setImageDrawable(null);
				}

				if (allowPhotoTap && isPageActive()) {
					imageView.setBackgroundColor(getGrayBg());
				} else {
					setTransparentBackground(imageView);
				}
			}

			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setGestureEnabled(true);
			imageView.setOnImageTappedListener(this);
			// 2dp padding keeps the placeholder off the slot edges.
			int padding = PageViewUtils.dipToPixels(2);
			imageView.setPadding(padding, padding, padding, padding);

			// Empty slots count as loaded right away so waiting listeners are not held up.
			if (pageListener != null) markPhotoLoaded(slot.title);
			return;
		}

		setTransparentBackground(imageView);
		focusEnabled = false;
		imageView.setPhotoSlot(slot);
		// A mask helper means the photo was already loaded; only the geometry and fit are
		// refreshed, no reload.
		if (imageView.getMaskHelper() != null) { // update page. may add animation
			if (animate) {
				final boolean finalMatched = matched;
				final TemplateMatcher.MatchResult finalMatchResult = matchResult;
				final LayoutTemplate finalMatchedTemplate = matchedTemplate;

				LayoutParams paramsOld = (LayoutParams) iview.getLayoutParams();

				// Animation deltas from the old to the new slot geometry, e.g. width 200 to 300
				// gives scaleX 1.5.
				float margin_left = params.leftMargin - paramsOld.leftMargin;
				float margin_top = params.topMargin - paramsOld.topMargin;
				float scaleX = ((float)params.width) / ((float)paramsOld.width);
				float scaleY = ((float)params.height) / ((float)paramsOld.height);

				ViewAnimations.getInstance().animateTo(iview, margin_left, margin_top, scaleX, scaleY, new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {

					}
					public void onAnimationRepeat(Animation animation) {
						PageEditHelper maskHelper = imageView.getMaskHelper();
						if (maskHelper == null) return;

						LayoutParams params = (LayoutParams) imageView.getLayoutParams();
						WDPhoto photo = imageView.getPhoto();
						maskHelper.setSourceSize(new SizeF(params.width, params.height));
						maskHelper.setCropRect(page.getFaceDetectRect(slot.title, new SizeF(pageWidth, pageHeight), viewFlags != null && viewFlags.highlighted));
						maskHelper.setTargetSize(new SizeF(params.width, params.height));

						// Fit is applied before and after the meta so the crop is computed against
						// the new size either way.
						initPhotoFit(slot, photo, maskHelper);
						if (photo.isUseFaceInfo()) {
							maskHelper.setMeta(photo.getImageMeta());

						} else {
							maskHelper.applyMeta(photo.getImageMeta(), false, false);
						}
						initPhotoFit(slot, photo, maskHelper);

						imageView.setInitialMaskHelper(maskHelper);

						if (dragMode) updateDeleteButton(slot);
						refreshDeleteImage(slot, finalMatched, finalMatchResult, finalMatchedTemplate);
					}
					public void onAnimationEnd(Animation animation) {
						PageEditHelper maskHelper = imageView.getMaskHelper();
						if (maskHelper == null) return;
						// A fresh helper is built for the final geometry so no state from the old
						// size is carried over.
						PageEditHelper maskHelper2 = new PageEditHelper();

						LayoutParams params = (LayoutParams) imageView.getLayoutParams();
						WDPhoto photo = imageView.getPhoto();
						maskHelper2.setPage(page);
						maskHelper2.setSourceSize(new SizeF(params.width, params.height));
						maskHelper2.setCropRect(page.getFaceDetectRect(slot.title, new SizeF(pageWidth, pageHeight), viewFlags != null && viewFlags.highlighted));
						maskHelper2.setTargetSize(new SizeF(params.width, params.height));

						maskHelper2.setImageSource(maskHelper.getImageSource());
						maskHelper2.setPhotoPath(photo.findSlot().getPreview());
						maskHelper2.setFrameSize(new SizeF(photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));

						initPhotoFit(slot, photo, maskHelper2);
						if (photo.isUseFaceInfo()) {
							maskHelper2.setMeta(null);

						} else {
							PhotoEditHelperBase.ImageMeta meta = null;
							maskHelper2.applyMeta(meta, false, false);
						}
						initPhotoFit(slot, photo, maskHelper2);

						PhotoEditHelperBase.ImageMeta meta = photo.getImageMeta();
						if (meta != null) {
							// Only one flip is reapplied; horizontal takes precedence when both
							// are set.
							if (meta.flippedH) {
								maskHelper2.flipHorizontal();
							} else if (meta.flippedV) {
								maskHelper2.flipVertical();
							}
							maskHelper2.setRotation(meta.rotation);
							maskHelper2.setFilterEffect(meta.filterEffect);
							maskHelper2.onReset();
							// The photo stores the meta as re-based on the new geometry.
							photo.setImageMeta(maskHelper2.getRawMeta());
						}

						imageView.animateToHelper(maskHelper2, null);
					}
				});

				// Delete-button and delete-image refresh happen in the animation listener for this
				// path.
				return;

			} // otherwise go through

			refreshImageTouchView(imageView, false);
			if (dragMode) updateDeleteButton(slot);
			refreshDeleteImage(slot, matched, matchResult, matchedTemplate);
			return;
		}

		imageView.setTag(slot.title);
		imageView.setPhoto(photo);
		imageView.setGestureEnabled(true);
		imageView.setOnImageTappedListener(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		NonViewAware size = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(imageView));

		// Layout edit mode loads the smaller thumbnail; otherwise the preview.
		String result = isLayoutEditMode ? photo.findSlot().getThumbnail() : photo.findSlot().getPreview();
		loadPhotoImage(slot, params, imageView, photo, size, result, ImageDownloader.Scheme.ofUri(result) == ImageDownloader.Scheme.FILE, false);
	}


	/**
	 * Runs in the background and refreshes a Google Photos item's URLs through the Photos Library
	 * API, saving them on the cart item. It either reloads with the new URL or posts
	 * pageViewCallback.onReady on the UI thread, never both.
	 */
	private void refreshThumbnailUrl(final PhotoSlot slot, final LayoutParams params, final ImageTouchView view, final WDPhoto photo, final NonViewAware size, final String uri, final boolean usePreloadedOptions, final PageViewCallback pageViewCallback) {

		try {
			PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
				@Override
				public void run() {
					// once set, the reload has been handed over and the callback is not posted
					boolean callbackDone = false;
					try {
						GoogleSignInHelper instance = GoogleSignInHelper.getInstance();
						// The token is checked again after ensureValidToken, so a refresh that
						// failed ends here and the caller still gets onReady.
						if (!instance.isTokenFresh()) {
							instance.ensureValidToken();
						}

						CartItem item = photo.findSlot();
						if (item == null) {
							return;
						}

						instance = GoogleSignInHelper.getInstance();
						if (!instance.isTokenFresh()) {
							return;
						}

						// Any early return below falls through to the finally block, which posts
						// onReady on the UI thread so the slot is still deselected and marked
						// loaded.
						String reqUrl = TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/", item.getPhotoId()).toString();
						JSONObject jsonObject = HttpHelper.get_clouddrive(reqUrl, GoogleSignInHelper.getInstance().getAccessToken(), null);
						if (jsonObject == null) {
							return;
						}

						String baseUrl = jsonObject.getString("baseUrl");
						JSONObject metaInfo = jsonObject.getJSONObject("mediaMetadata");
						String image_w = metaInfo.getString("width");
						String image_h = metaInfo.getString("height");
						// Requests the full original size, e.g. baseUrl plus "=w4032-h3024" when
						// the metadata reports 4032 by 3024.
						String url = TextUtils.concat(baseUrl, "=w", image_w, "-", "h", image_h).toString();

						if (TextUtils.isEmpty(url)) {
							return;
						}

						if (item != null) {
							item.uri = url;
							// Fixed bounding sizes: 800 by 800 for the preview and 256 by 256 for
							// the thumbnail.
							item.preview = TextUtils.concat(baseUrl, "=w" + 800 + "-h" + 800).toString();
							item.thumbnail = TextUtils.concat(baseUrl, "=w" + 256 + "-h" + 256).toString();
							item.save();
						}

						final String newUrl =  isShowThumbnail() ? item.thumbnail : item.preview;
						// The same URL would only fail again, so no retry is made and onReady is
						// posted instead.
						if (TextUtils.equals(uri, newUrl)) { // no retry if same
							return;
						}

						callbackDone = true;
						PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// retry is true, so a second failure on this load ends the slot
								// instead of refreshing the URL again.
								loadPhotoImage(slot, params, view, photo, size, newUrl, usePreloadedOptions, true);
							}
						});

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (! callbackDone) {
							PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (pageViewCallback != null) {
										pageViewCallback.onReady();
									}
								}
							});
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs in the background and asks Google Drive for a new thumbnail link of the item, as the
	 * picker does, saving the thumbnail and preview on the cart item. It either reloads with the
	 * new URL or posts pageViewCallback.onReady on the UI thread, never both.
	 */
	private void refreshDriveThumbnailUrl(final PhotoSlot slot, final LayoutParams params, final ImageTouchView view, final WDPhoto photo, final NonViewAware size, final String uri, final boolean usePreloadedOptions, final PageViewCallback pageViewCallback) {
		PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				boolean callbackDone = false;
				try {
					CartItem item = photo.findSlot();
					GoogleSignInHelper.DriveSession session = GoogleSignInHelper.getInstance().getDriveSession();
					if (item == null || session == null || session.drive == null) {
						return;
					}

					String thumbLink = session.drive.files().get(item.getPhotoId()).setFields("thumbnailLink").execute().getThumbnailLink();
					if (TextUtils.isEmpty(thumbLink)) {
						return;
					}

					// The preview is the larger form of the link, as in the picker: "=s220" becomes
					// "=s640".
					item.thumbnail = thumbLink;
					item.preview = thumbLink.endsWith("=s220") ? thumbLink.substring(0, thumbLink.lastIndexOf("s220")) + "s640" : thumbLink;
					item.save();

					final String newUrl = isShowThumbnail() ? item.thumbnail : item.preview;
					if (TextUtils.equals(uri, newUrl)) { // no retry if same
						return;
					}

					callbackDone = true;
					PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadPhotoImage(slot, params, view, photo, size, newUrl, usePreloadedOptions, true);
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (!callbackDone) {
						PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pageViewCallback != null) {
									pageViewCallback.onReady();
								}
							}
						});
					}
				}
			}
		});
	}

    protected void setTransparentBackground(ImageTouchView imageTouchView) {
        imageTouchView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Pages and covers use different gray backgrounds.
     */
    protected int getGrayBg() {
        int bgColor;
        if (page.isPage()) {
            bgColor = getResources().getColor(R.color.page_gray_bg);
        } else {
            bgColor = getResources().getColor(R.color.cover_gray_bg);
        }
        return bgColor;
    }

    /**
     * Builds a PageEditHelper for a slot and its decoded bitmap. Returns null for a null slot, a
     * slot without a photo, or a null view, bitmap or layout params.
     */
    protected PageEditHelper createSlotEditHelper(PhotoSlot photoSlot, ImageTouchView imageTouchView, Bitmap photoBitmap) {
        if (photoSlot == null) {
            Logger.e(TAG, "getSlotEditHelper: photoSlot == null");
            return null;
        }

        FrameLayout.LayoutParams params = createElementLayoutParams(photoSlot);
        WDPhoto photo = page.findPhotoBySlot(photoSlot.title);
        CartItem item = null;
        if (photo != null) {
            item = pageModel.findByItemId(photo.getPhotoId());
        } else {
            return null;
        }
        if (imageTouchView != null) {
            // The bitmap is set on the view before the null checks below, so the view may show it
            // even when no helper is returned.
            imageTouchView.setImageBitmap(photoBitmap);
        }
        // Face data is copied from the cart item onto the photo before fitting, so the crop can
        // centre on it.
        if (item != null) {
            photo.setFocusPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
            photo.setFaces(item.faces);
            photo.setFace(item.face);
        }

        if (imageTouchView == null || photoSlot == null || photoBitmap == null || params == null || photo == null) {
            return null;
        }

        PageEditHelper pageEditHelper = new PageEditHelper();
        pageEditHelper.setPage(page);
        pageEditHelper.setSourceSize(new SizeF(params.width, params.height));
        // Crop rect comes from the same call as getSlotRect. The highlighted flag changes which
        // rect is returned.
        pageEditHelper.setCropRect(page.getFaceDetectRect(photoSlot.title, new SizeF(pageWidth, pageHeight), (viewFlags != null && viewFlags.highlighted)));
        pageEditHelper.setTargetSize(new SizeF(params.width, params.height));
        pageEditHelper.setImageSource(new PhotoEditHelperBase.ImageSource(photo.findSlot() == null ? "" : photo.findSlot().getItemId(), photoBitmap.getWidth(), photoBitmap.getHeight()));
        pageEditHelper.setPhotoPath(photo.findSlot().getPreview());
        pageEditHelper.setFrameSize(new SizeF(photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));

        // Order matters: fit is initialised, the stored meta applied, then fit initialised again
        // with that meta in place, before onReset.
        initPhotoFit(photoSlot, photo, pageEditHelper);
        pageEditHelper.setMeta(photo.getImageMeta());
        initPhotoFit(photoSlot, photo, pageEditHelper);
        pageEditHelper.onReset();
        // Writes the helper's result back only when it differs, so the photo's meta matches what
        // the helper will show.
        if (!pageEditHelper.isSameMeta(pageEditHelper.getRawMeta(), photo.getImageMeta())) {
            photo.setImageMeta(pageEditHelper.getRawMeta());
        }

        return pageEditHelper;
    }

    /**
     * Shows a freshly loaded bitmap in the slot view. If face detection for the item is still
     * running, this is deferred until it finishes. Nothing happens when the slot has no photo.
     */
    protected void resetImageTouchView(final ImageTouchView view, final Bitmap photoBitmap) {
        view.setScaleType(ImageView.ScaleType.MATRIX);

        final PhotoSlot photoSlot = view.getPhotoSlot();
        final FrameLayout.LayoutParams params = createElementLayoutParams(photoSlot);
        final WDPhoto photo = page.findPhotoBySlot(photoSlot.title);
        if (photo != null) {
            final CartItem item = pageModel.findByFileId(photo.getPhotoId());
            if (WDChangeLayoutActivity.isShowing && item != null) {
                String itemId = null;
                int w = 0, h = 0;
                if (photo.findSlot() != null) {
                    CartItem citem = photo.findSlot();
                    itemId = citem.getItemId();
                    w = citem.getImageWidth();
                    h = citem.getImageHeight();
                }
                // Detection is still in progress and no face is known yet. Applying now would fit
                // without the face, so the bitmap is applied from the broadcast instead.
                if (item.getFace() == null && FaceDetectionManager.getInstance().isDetecting(item.getItemId())) {
                    Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.title + ", not ready! itemId = " + item.getItemId() + ", tempID = " + page.getTemplate().getTemplateId());
                    // handle the face detect result
                    final String itemId1 = itemId;
                    final int w1 = w;
                    final int h1 = h;
                    // One-shot receiver. It unregisters only when a broadcast carries this item's
                    // id. Broadcasts for other items leave it registered and waiting.
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String receivedId = intent.getStringExtra("item_id");
                            Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.title + ", is ready! item_id = " + receivedId + ", tempID = " + page.getTemplate().getTemplateId());
                            if (!TextUtils.isEmpty(receivedId) && receivedId.equals(item.getItemId())) {
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(this);
                                // Forces edit info to be rebuilt now that the face is known, then
                                // applies the bitmap that was held back.
                                page.initEditInfoForced(photoSlot.title, photo, new PhotoEditHelperBase.ImageSource(itemId1, w1, h1), true);
                                applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
                            }
                        }
                    }, new IntentFilter("com.zalrolix.fplib.face_detection_finished"));
                } else if (item.getFace() != null) {
                    PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(itemId, w, h);
                    // A face is already known. Edit info is only forced again when the page says
                    // the image source no longer matches.
                    if (page.checkNeedFaceDetectAgain(photoSlot.title, photo, imageSource)) {
                        page.initEditInfoForced(photoSlot.title, photo, new PhotoEditHelperBase.ImageSource(itemId, w, h), true);
                    }
                    applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
                } else {
                    applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
                }
            } else {
                Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.title + ", OK! itemId = " + (item == null ? "" : item.getItemId()) + ", tempID = " + page.getTemplate().getTemplateId());
                applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
            }
        }
    }

    /**
     * The image source uses the photo id and the decoded bitmap's pixel size, not the original
     * image size.
     */
    protected void applyPhotoBitmap(WDPhoto photo, ImageTouchView view, Bitmap photoBitmap, PhotoSlot photoSlot, FrameLayout.LayoutParams params) {
        view.setImageBitmap(photoBitmap);
        PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(photo.getPhotoId(), photoBitmap.getWidth(), photoBitmap.getHeight());
        applyEditHelper(view, photoSlot, imageSource, params, photo);
    }

    /**
     * Re-syncs a slot view with the page model. When skipUpdate is true, only the view's photo may
     * be swapped; layout and image stay as they are.
     */
    protected void doRefreshImageTouchView(final ImageTouchView view, final PhotoSlot photoSlot, final boolean skipUpdate) {
        PageEditHelper pageEditHelper = view.getMaskHelper();
        if (pageEditHelper == null || photoSlot == null) {
            return;
        }
        pageEditHelper.setPage(page);
        final FrameLayout.LayoutParams params = createElementLayoutParams(photoSlot);
        final WDPhoto photo = view.getPhoto();
        if (photo == null) {
            Logger.e(TAG, "doRefreshImageTouchView--->photo==null! photoSlot = " + photoSlot);
            return;
        }
        WDPhoto dataPhoto = photo;
        WDPhoto slotPhoto = page.findPhotoBySlot(photoSlot.title);
        boolean needUpdate = false;
        // The view can hold a different photo object than the page now has for this slot.
        if (slotPhoto != null && slotPhoto != photo) {
            PhotoEditHelperBase.ImageMeta m1 = photo.getImageMeta();
            PhotoEditHelperBase.ImageMeta m2 = slotPhoto.getImageMeta();
            // Differing metas or differing photo ids (compared case-insensitively) both switch the
            // view to the slot's photo and force a reload.
            if (m1 != null && m2 != null && !pageEditHelper.isSameMeta(m1, m2)) {
                dataPhoto = slotPhoto;
                view.setPhoto(dataPhoto);
                needUpdate = true;
            }
            if (!TextUtils.isEmpty(slotPhoto.getPhotoId()) && !TextUtils.isEmpty(dataPhoto.getPhotoId())
                    && !slotPhoto.getPhotoId().equalsIgnoreCase(dataPhoto.getPhotoId())) {
                needUpdate = true;
                view.setPhoto(slotPhoto);
                dataPhoto = slotPhoto;
            }
        }

        if (!skipUpdate) {
            updateViewLayout(view, params);

            if (isPending() || needUpdate) {  // reload the image instead of checking the ratio
                NonViewAware tagSize = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(view));
                // Layout-edit mode loads the smaller thumbnail; otherwise the preview is loaded.
                // Local photos use localOptions.
                ImageLoader.getInstance().displayImage(isLayoutEditMode ? dataPhoto.findSlot().getThumbnail() : dataPhoto.findSlot().getPreview(), tagSize,
                        dataPhoto.findSlot().getPhotoSource() == PhotoSource.Local ? localOptions : fullImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View targetView, final Bitmap loadedImage) {
                                // The result is reapplied on the UI thread, and the delete button
                                // is refreshed only in drag mode.
                                PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetImageTouchView(view, loadedImage);
                                        if (dragMode) {
                                            updateDeleteButton(photoSlot);
                                        }
                                    }
                                });

                            }
                        });
            } else {
                PhotoEditHelperBase.ImageSource source = pageEditHelper.getImageSource();
                // Aspect ratios of the helper's current source and the item's stored size. For
                // example, 4000x3000 gives 1.333 and 3000x3000 gives 1.0; the difference exceeds
                // 0.01, so the sizes are replaced.
                float s1 = ((float) source.getWidth()) / source.getHeight();
                PhotoEditHelperBase.ImageSource newSource = new PhotoEditHelperBase.ImageSource(dataPhoto.findSlot().getItemId(), dataPhoto.findSlot().getImageWidth(), dataPhoto.findSlot().getImageHeight());
                float s2 = ((float) newSource.getWidth()) / newSource.getHeight();
                // Takes the stored size only when both sources are non-empty and have paths, the
                // paths differ, and the shape really changed.
                if (!source.isEmpty() && !newSource.isEmpty()
                        && Math.abs(s1 - s2) > 0.01f
                        && !(source.getWidth() == newSource.getWidth() && source.getHeight() == newSource.getHeight())
                        && !(TextUtils.isEmpty(source.getPath()) || TextUtils.isEmpty(newSource.getPath()))
                        && !source.getPath().equalsIgnoreCase(newSource.getPath())) {
                    try {
                        // Analytics failures are logged and never stop the refresh.
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Picture smaller",
                                "Picture smaller", "olditemid=" + source.getPath()
                                        + ", itemid=" + newSource.getPath() + ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID(), 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // take the size of the current image
                    source.setWidth(newSource.getWidth());
                    source.setHeight(newSource.getHeight());
                }

                applyEditHelper(view, photoSlot, source, params, dataPhoto);
            }
        }
    }

    /**
     * Builds and installs a new edit helper for the view. On any missing argument or non-positive
     * size, it reports an event and returns, leaving the view's current helper in place.
     */
    protected void applyEditHelper(ImageTouchView view, PhotoSlot photoSlot, PhotoEditHelperBase.ImageSource newSource, FrameLayout.LayoutParams params, WDPhoto dataPhoto) {
        CartItem item = pageModel.findByFileId(dataPhoto.getPhotoId());
        // Face data is copied even when validation below fails.
        if (item != null) {
            dataPhoto.setFocusPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
            dataPhoto.setFaces(item.faces);
            dataPhoto.setFace(item.face);
        }

        if (view == null || photoSlot == null || newSource == null || params == null || dataPhoto == null
                || params.width <= 0 || params.height <= 0 || newSource.getWidth() <= 0 || newSource.getHeight() <= 0) {
            try {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0"
                                , "WDPageView", "account=" + ServerConfig.getInstallID() + ", cartID="
                                + PBCart.getInstance().getCartId() + " itemId= " + (item == null ? null : item.getItemId())
                        , 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        PageEditHelper pageEditHelper = new PageEditHelper();
        pageEditHelper.setPage(page);
        pageEditHelper.setSourceSize(new SizeF(params.width, params.height));
        pageEditHelper.setCropRect(page.getFaceDetectRect(photoSlot.title, new SizeF(pageWidth, pageHeight), (viewFlags != null && viewFlags.highlighted)));
        pageEditHelper.setTargetSize(new SizeF(params.width, params.height));
        pageEditHelper.setImageSource(newSource);
        pageEditHelper.setPhotoPath(dataPhoto.findSlot().getPreview());
        pageEditHelper.setFrameSize(new SizeF(dataPhoto.findSlot().getImageWidth(), dataPhoto.findSlot().getImageHeight()));
        initPhotoFit(photoSlot, dataPhoto, pageEditHelper);
        pageEditHelper.setMeta(dataPhoto.getImageMeta());
        initPhotoFit(photoSlot, dataPhoto, pageEditHelper);
        pageEditHelper.onReset();

        // A front cover that is not the active page gets its customised fit dropped. This applies
        // only when fit was already initialised and the template is auto-fit or absent.
        if (page.getPageType() == WDPage.PageType.CoverFront && !isPageActive() && dataPhoto.getImageMeta() != null && dataPhoto.getImageMeta().fitInit && (page.getTemplate() == null || page.getTemplate().isAutoFit())
                && pageEditHelper.isCustomized()) {
            // reset the fit of the front cover
            dataPhoto.getImageMeta().fitInit = false;
            pageEditHelper.setFitInit(false);
            pageEditHelper.onReset();
        }

        // Stored meta is updated only when the final result differs, after any cover reset above.
        if (!pageEditHelper.isSameMeta(pageEditHelper.getRawMeta(), dataPhoto.getImageMeta())) {
            dataPhoto.setImageMeta(pageEditHelper.getRawMeta());
        }
        // Installed last, so the view only ever receives a fully reset helper.
        view.setInitialMaskHelper(pageEditHelper);
    }

    protected void refreshImageTouchView(final ImageTouchView view, final boolean skipUpdate) {
        final PhotoSlot photoSlot = view.getPhotoSlot();
        if (photoSlot == null) {
            Logger.e(TAG, "refreshImageTouchView--->photoSlot==null!");
            return;
        }

        doRefreshImageTouchView(view, photoSlot, skipUpdate);
    }

    /**
     * Uses the cached slot from photoSlots whose title matches case-insensitively; the first match
     * wins. Does nothing when no cached slot matches.
     */
    protected void refreshImageTouchViewByCache(ImageTouchView view, boolean skipUpdate) {
        PhotoSlot photoSlot = view.getPhotoSlot();
        if (photoSlot == null) {
            Logger.e(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }
        for (PhotoSlot slot : photoSlots) {
            if (slot.title.equalsIgnoreCase(photoSlot.title)) {
                doRefreshImageTouchView(view, slot, skipUpdate);
                break;
            }
        }
    }

    public RectF getSlotRect(String slotName) {
        return page.getFaceDetectRect(slotName, new SizeF(pageWidth, pageHeight), (viewFlags != null && viewFlags.highlighted));
    }

    protected void refreshSlot(PhotoSlot slot) {
        refreshDeleteImage(slot, false, null, null);
    }
	protected boolean viewsReady = false;

	protected void refreshDeleteImage(
		final PhotoSlot slot,
		boolean changeLayout,
		TemplateMatcher.MatchResult matchResult,
		LayoutTemplate oldTemplate)
	{
		// This returns early only when the photo list exists and is empty. A null list falls
		// through to the slot lookup.
		if (page.getPhotos() != null && page.getPhotos().size() <= 0) {
			return;
		}
		WDPhoto photo = page.findPhotoBySlot(slot.title);
		if (photo == null) {
			return;
		}
		ImageView imageView = imageViews.get(slot.title);
		if (imageView == null) {
			return;
		}

		FrameLayout.LayoutParams params = createElementLayoutParams(slot);
		// When the layout changed, the button goes where the slot's matched source slot sat in
		// oldTemplate. If several pairs target this slot, the last one wins.
		if (changeLayout) {
			if (matchResult != null && matchResult.getPairs() != null) {
				for (TemplateMatcher.SlotPair pair : matchResult.getPairs()) {
					if (slot.title.equalsIgnoreCase(pair.target.title)) {
						PhotoSlot oldSlot = findElementByName(pair.source.title, oldTemplate);
						params = createElementLayoutParams(oldSlot);
					}
				}
			}
		}

		if (deleteButtonsEnabled) {
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(params.width, params.height);
			// isCover ends up true only for a front or rear cover that is not the active page. An
			// active cover is treated like a normal page.
			boolean isCover = false;
			if (getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear) {
				isCover = true;
				if ((getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear) && isPageActive()) {
					isCover = false;
				}
			}
			btnParams.leftMargin = params.leftMargin;
			btnParams.topMargin = params.topMargin;
			RelativeLayout deleteButtonRl = containerViews.get(slot.title);
			if (deleteButtonRl != null) {
				updateViewLayout(deleteButtonRl, btnParams);
			} else {
				deleteButtonRl = new WDDeleteImageView(this.getContext());
				addView(deleteButtonRl, btnParams);
				containerViews.put(slot.title, deleteButtonRl);
			}
			// The delete hint text stays visible only when this page has a single image view and
			// is not an inactive cover.
			if (imageViews.keySet().size() > 1 || isCover) {
				TextView deleteInfo = deleteButtonRl.findViewById(R.id.delete_info);
				deleteInfo.setVisibility(View.GONE);
			}
			deleteButtonRl.setVisibility(View.VISIBLE);

			// Inactive cover pages get no delete action
			if (!isCover) {
				deleteButtonRl.setTag(slot);
				deleteButtonRl.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final PhotoSlot temp_slot = (PhotoSlot) view.getTag();
						// allowEdit blocks a second delete while one is in progress.
						// changeLayoutByRemoveImage sets it back to true on each of its return
						// paths.
						if (!allowEdit) {
							Logger.d(TAG, "refreshDeleteImage--->return: " + temp_slot.title);
							return;
						}
						Logger.d(TAG, "refreshDeleteImage--->" + temp_slot.title);
						allowEdit = false;
						removeImageAndRefresh(temp_slot, view);
						changeLayoutByRemoveImage(temp_slot);
					}
				});
			} else {
				View deleteButton = deleteButtonRl.findViewById(R.id.delete_image);
				deleteButton.setVisibility(View.INVISIBLE);
			}
		} else {
			RelativeLayout deleteButtonRl = containerViews.get(slot.title);
			if (deleteButtonRl != null) {
				deleteButtonRl.setVisibility(View.GONE);
			}
		}
	}

	protected void changeLayoutByRemoveImage(final PhotoSlot temp_slot) {
		LayoutTemplate oldTemplate = page.getTemplate();
		// A template with fewer than two photos has nothing to shrink to, so editing is simply
		// re-enabled.
		if (oldTemplate == null || oldTemplate.getPhotoCount() < 2) {
			Logger.e(TAG, "changeLayoutByRemoveImage--->return!");
			allowEdit = true;
			return;
		}
		TemplateMatcher matcher = new TemplateMatcher();
		TemplateMatcher.MatchResult matchResult = matcher.matchForRemove(
			temp_slot.title,
			page,
			pageModel.isSquare());
		LayoutTemplate newTemplate = matchResult.getTemplate();
		if (newTemplate == null) {
			Logger.e(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
			allowEdit = true;
			return;
		}
		Logger.d(TAG, "changeLayoutByRemoveImage--->old template = " + oldTemplate.getVersionedId() + ", new template = " + newTemplate.getVersionedId());
		// Remove the delete buttons of the old template's slots
		List<PhotoSlot> slots = oldTemplate.getPhotoSlots(page.getLayoutMode());
		for (PhotoSlot slot : slots) {
			RelativeLayout captionRl = containerViews.get(slot.title);
			if (captionRl != null) {
				captionRl.setVisibility(View.GONE);
				removeView(captionRl);
				containerViews.remove(slot.title);
			}
		}
		// Apply the match pairs
		matcher.applyRemove();
		applyPageChange(newTemplate);
		page.clearSlotLayouts();

		// Only social books try a per-photo template switch. That happens only when exactly one
		// cart item remains and it is local.
		if(!pageModel.isSocialBook()) {
		} else {
			ArrayList<CartItem> photos = (ArrayList) page.getPhotoItems();
			if (photos == null || photos.size() != 1) {
			} else {
				boolean switchedByRestaurant = false;
				CartItem item = photos.get(0);
				if (item != null && item.isLocalSource()) {
					switchedByRestaurant = page.switchTemplateByPhoto(item, false, page.getLayoutMode());
				}
				// After a switch, caption views and their wrappers are detached and the maps
				// cleared so the switched template starts without stale captions. newTemplate is
				// re-read so the final loop refreshes that template's text slots.
				if (switchedByRestaurant) {
					if (captionViews != null && captionViews.size() > 0) {
						for (String key : captionViews.keySet()) {
							removeView(captionViews.get(key));
							if (captionWrapped) {
								removeView(captionWrapperViews.get(key));
							}
						}
						captionViews.clear();
						if (captionWrapped) {
							captionWrapperViews.clear();
						}
					}
					newTemplate = page.getTemplate();
				}
			}
		}

		// Update the page further
		page.redoFaceDetectForPhotos();
		page.notifyBookChanged();

		PhotoBook photoBook = page.getBook();
		final int pageIndex = getPageIndex();

		gestureView = null;

		gestureView = getM_gesture_imageView();
		internalRefresh(false, false, matchResult, oldTemplate);

		if (photoBook != null) {
			photoBook.setPageAt(page, pageIndex);
		} else {
			Logger.e(TAG, "changeLayoutByRemoveImage--->photoBook==null!");
		}
		refreshPage(false);
		notifyPageSelected();

		for (PhotoSlot slot : newTemplate.getPhotoSlots(page.getLayoutMode())) {
			refreshSlot(slot);
		}
		// Editing is re-enabled only after every refresh above has run.
		allowEdit = true;
	}
	
	protected void removeImage(
		PhotoSlot photoSlot,
		View deleteButton,
		boolean refreshUI)
	{
		if (photoSlot == null) {
			return;
		}
		final PhotoSlot temp_slot = photoSlot;

		ImageTouchView imageView = (ImageTouchView) imageViews.get(temp_slot.title);
		if (imageView != null) {
			// Covers keep their image view in place and only have it cleared. Other pages hide the
			// view and drop it from the layout and the map.
			if (getPageType() != PageType.CoverFront && getPageType() != PageType.CoverRear) {
				imageView.setVisibility(View.GONE);
			}
			// The emptied slot shows a gray background only when photo taps are allowed on the
			// active page. Otherwise it turns transparent.
			if (allowPhotoTap && isPageActive()) {
				int downColor = getGrayBg();
				imageView.setBackgroundColor(downColor);
			} else {
				setTransparentBackground(imageView);
			}
			imageView.setImageBitmap(null);
		}
		if (getPageType() != PageType.CoverFront && getPageType() != PageType.CoverRear) {
			removeView(imageViews.get(temp_slot.title));
			imageViews.remove(temp_slot.title);
		} else {
			// Covers keep their image view and only clear it
			if (imageView != null) {
				imageView.clearImage();
				imageView.resetTransform();
				imageView.invalidate();
			}
		}
		focusEnabled = true;
		if (deleteButton == null) {
			deleteButton = containerViews.get(temp_slot.title);
		}
		if (deleteButton != null) {
			deleteButton.setVisibility(GONE);
		}
		removeView(containerViews.get(temp_slot.title));
		containerViews.remove(temp_slot.title);
		WDPhoto removedPhoto = page.findPhotoBySlot(temp_slot.title);
		page.removePhoto(removedPhoto);
		// The main photo is cleared when its id matches the removed photo's id, ignoring case.
		if (page.getMainPhoto() != null && page.getMainPhoto().getPhotoId().equalsIgnoreCase(removedPhoto.getPhotoId())) {
			page.setMainPhoto(null);
		}
		resetImageView(temp_slot.title);
		if (removedPhoto != null) {
			removedPhoto.clearImageMeta();
		}
		repositionSlotViews();
		if (photoBookListener != null) {
			photoBookListener.onPageDoubleTapped(this, imageView);
		}
		// Re-layout the page once it has no photos left
		if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
			if (!page.hasPhotos()) {
				LayoutMode mode = LayoutMode.ModeEnlarge;
				if (page.getPageType() == PageType.CoverRear) {
					mode = LayoutMode.ModeDefault;
				}
				LayoutTemplate oldTemplate = page.getTemplate();
				// The foil background is hidden while the old template is still known, before the
				// spread template replaces it.
				if (oldTemplate != null && oldTemplate.isFoil()) {
					if (backgroundView != null) {
						backgroundView.setVisibility(GONE);
					}
				}
                page.clearCaptions();
                LayoutTemplate newTemplate = LayoutTemplateManager.getInstance().getSpreadTemplate(this.pageModel.isSquare());
                page.applyTemplate(newTemplate);
				page.setLayoutMode(mode);
				if (PhotoBookManager.getInstance().getCurrentBook().isCoverSpineSet()) {
					PhotoBookManager.getInstance().getCurrentBook().setCoverSpineSet(false);
				}
				// A template tied to a rear cover makes the current book's last page reload its
				// layout.
				if (oldTemplate != null && oldTemplate.hasRearCoverTemplateId()) {
					PhotoBookManager.getInstance().getCurrentBook().getLastPage().reloadTemplateLayout();
				}
				page.notifyBookChanged();
				if (refreshUI) {
					refresh();
					notifyPageSelected();
				} 
			}
		} else if (page.getPageType() == PageType.Page) {
			if (!page.hasPhotos()) {
				boolean square = pageModel != null && pageModel.isSquare();
				LayoutTemplateManager manager = LayoutTemplateManager.getInstance();
				// The first template returned is used; when none are found, the spread template is
				// used instead.
				List<LayoutTemplate> templates = manager.getTemplatesOfType(square ? 1 : 0, 0, 1, page.getLayoutMode());
				LayoutTemplate newTemplate;
				if (templates != null && templates.size() > 0) {
					newTemplate = templates.get(0);
				} else {
					// Fall back to the spread template
					newTemplate = manager.getSpreadTemplate(pageModel.isSquare());
				}
				applyPageChange(newTemplate);
				List<PhotoSlot> slots = newTemplate.getPhotoSlots(page.getLayoutMode());
				if (slots != null && slots.size() > 0) {
					PhotoSlot firstSlot = slots.get(0);
					refreshSlot(firstSlot);
				}
				// Caption and enlarge modes are reset to ModeDefault for an emptied regular page.
				if (page.getLayoutMode() == LayoutMode.ModeDefaultCP
						|| page.getLayoutMode() == LayoutMode.ModeEnlargeCP
						|| page.getLayoutMode() == LayoutMode.ModeEnlarge ) {
					applyPageState(LayoutMode.ModeDefault);
				}
				page.clearSlotLayouts();
				page.notifyBookChanged();
				repositionSlotViews();
				refreshPage(false);
				if (refreshUI) {
					notifyPageSelected();
				}
			}
		} else {
			if (refreshUI) {
				refresh();
				notifyPageSelected();
			}
		}
	}

	public void removeImageAndRefresh(
		PhotoSlot photoSlot,
		View deleteButton) {
		removeImage(photoSlot, deleteButton, true);
		// The edit broadcast goes out only after removal and any re-layout have finished.
		PhotoBookManager.getInstance().broadcastBookEdited();
	}

	// Updates the delete button of every slot, following the template's z-order
	protected void repositionSlotViews()
	{
		LayoutTemplate tmpl = page.getTemplate();
		ArrayList<PhotoSlot> slots_list = page.getPhotoSlotList();
		ArrayList<String> slot_names = tmpl.getZOrderNames(page.getLayoutMode());
		for (int i = 0; i < slot_names.size(); i++)
		{
			if (slots_list != null)
			{
				for (PhotoSlot slot : slots_list)
				{
					if (!slot.title.equals(slot_names.get(i)))
					{
						continue;
					}
					updateDeleteButton(slot);
					break;
				}
			}
		}
	}

	// Re-orders the image views and overlay views so they fall on top of the background
	protected void bringViewsToFront()
	{
		LayoutTemplate tmpl = page.getTemplate();
		if (tmpl == null)
		{
			return;
		}
		ArrayList<String> slot_names = tmpl.getZOrderNames(page.getLayoutMode());
		int count = (slot_names == null) ? 0 : slot_names.size();
		// These counters drop as each z-ordered overlay, image and graphic view is raised. The
		// one-time steps below run only once the relevant counters reach zero. A map entry whose
		// key is not in the z-order names keeps its counter above zero, and that step is then
		// skipped entirely.
		int nOLSize = (overlayViews == null) ? 0 : overlayViews.size();
		int nIVSize = (imageViews == null) ? 0 : imageViews.size();
		int nGSSize = (graphicSlotViews == null) ? 0 : graphicSlotViews.size();
		boolean drawn = false;
		boolean deleteBtnsDrawn = false;
		boolean warningsDrawn = false;
		boolean framesDrawn = false;
		// bringToFront moves a child to the end of the drawing order, so each later call in this
		// method draws above the earlier ones. The backgroundImage call at the very end therefore
		// puts that view on top of everything.
		for (int i = 0; i < count; i++)
		{
			if (overlayViews != null && overlayViews.get(slot_names.get(i)) != null)
			{
				overlayViews.get(slot_names.get(i)).bringToFront();
				nOLSize--;
			}
			if (imageViews != null && imageViews.get(slot_names.get(i)) != null)
			{
				imageViews.get(slot_names.get(i)).bringToFront();
				nIVSize--;
			}
			// The slot border view is raised once, as soon as every overlay and image view is up.
			if ((nOLSize <= 0) && (nIVSize <= 0) && !drawn && slotBorderView != null)
			{
				slotBorderView.bringToFront();
				drawn = true;
			}
			// In mask mode, delete containers are raised at this point, so graphic slots,
			// warnings, frames and captions can draw above them. Outside mask mode they are raised
			// near the end instead.
			if ((!deleteBtnsDrawn) && (nOLSize <= 0) && (nIVSize <= 0) && page.isMaskMode() && deleteButtonsEnabled)
			{
				try
				{
					for (String key : containerViews.keySet())
					{
						containerViews.get(key).bringToFront();
					}
				}
				catch (Exception e) {}
				deleteBtnsDrawn = true;
			}
			if (graphicSlotViews != null && graphicSlotViews.get(slot_names.get(i)) != null)
			{
				graphicSlotViews.get(slot_names.get(i)).bringToFront();
				nGSSize--;
			}
			if ((nOLSize <= 0) && (nIVSize <= 0) && (nGSSize <= 0) && !warningsDrawn)
			{
				try
				{
					// deleteButtonViews holds the low-resolution warning icons created in
					// addLowResolutionWarning. The delete buttons themselves live in
					// containerViews.
					for (String key : deleteButtonViews.keySet())
					{
						deleteButtonViews.get(key).bringToFront();
					}
				}
				catch (Exception e) {}
				warningsDrawn = true;
			}
			if (!framesDrawn && (nOLSize <= 0) && (nIVSize <= 0) && (nGSSize <= 0))
			{
				try
				{
					for (String key : frameViews.keySet())
					{
						frameViews.get(key).bringToFront();
					}
				}
				catch (Exception e) {}
				framesDrawn = true;
			}
			if (captionViews != null && captionViews.get(slot_names.get(i)) != null)
			{
				captionViews.get(slot_names.get(i)).bringToFront();
				if(captionWrapped) {
					captionWrapperViews.get(slot_names.get(i)).bringToFront();
				}
			}
		}
		try {
			for(String key : backgroundViews.keySet()) {
				backgroundViews.get(key).bringToFront();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(slot_names != null) {
				for (int i = 0; i < slot_names.size(); i++) {
					if (captionWrapped && captionWrapperViews.get(slot_names.get(i)) != null) {
						captionWrapperViews.get(slot_names.get(i)).bringToFront();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(captionView2 != null) {
				captionView2.bringToFront();
			}
			if(captionWrapperViews.get("dedication") != null) {
				captionWrapperViews.get("dedication").bringToFront();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (page.getTemplate().isFoil()) {
				if (backgroundView != null) {
					backgroundView.bringToFront();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The spine caption is raised only while the highlighted flag is set.
			if (textViews != null && viewFlags != null && viewFlags.highlighted) {
				PageLayout layout = DimensionHelper.getInstance().buildSpineCaption();
				TextView widget = textViews.get(layout.title);
				widget.bringToFront();
				if (captionWrapped) {
					captionWrapperViews.get(layout.title).bringToFront();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try
		{
			if (overlayView2 != null)
			{
				overlayView2.bringToFront();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if (overlayView != null)
			{
				overlayView.bringToFront();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if ((!page.isMaskMode()) && deleteButtonsEnabled)
		{
			try
			{
				for (String key : containerViews.keySet())
				{
					containerViews.get(key).bringToFront();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Bring background image layer to front
		if (backgroundImage != null && backgroundImage.getVisibility() == VISIBLE)
		{
			backgroundImage.bringToFront();
		}
	}

	/**
	 * Layout params with the size and page margins of the given slot view, as the slot's delete
	 * button and warning views use them.
	 */
	protected FrameLayout.LayoutParams getDeleteButtonParams(ImageView slotView) {
		FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) slotView.getLayoutParams();
		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(slotParams.width, slotParams.height);
		btnParams.leftMargin = slotParams.leftMargin;
		btnParams.topMargin = slotParams.topMargin;
		return btnParams;
	}

	protected void addLowResolutionWarning(ImageView imageView, PhotoSlot slot)
	{
		// Each slot reuses its existing warning view and only moves it, so repeated calls do not
		// stack icons.
		FrameLayout.LayoutParams params = getDeleteButtonParams(imageView);
		ImageView lowResWarning = deleteButtonViews.get(slot.title);
		if (lowResWarning != null) {
			updateViewLayout(lowResWarning, params);
		} else {
			lowResWarning = new ImageView(this.getContext());
			this.addView(lowResWarning, params);
			deleteButtonViews.put(slot.title, lowResWarning);
		}
		lowResWarning.setPadding(
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
		// The warning starts hidden, so something else must make it visible.
		lowResWarning.setVisibility(View.GONE);
		lowResWarning.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		lowResWarning.setImageResource(R.drawable.btn_low_resolution_warn);
		lowResWarning.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
				String title = getContext().getResources().getString(R.string.low_resolution_title);
				String message = getContext().getResources().getString(R.string.low_resolution_message);
				// The dialog is purely informational; OK only dismisses it.
				builder.setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}
    protected boolean optionFlag = true;
    protected boolean editingCaption = false;
    // sizes of 5dp, 1.5dp and 2.5dp, scaled to the page width
    public float scaledDp5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
    public float scaledDp1_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5F);
    public float scaledDp2_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5F);

    interface SimpleCallback {
        void invoke();
    }

    // 30dp square in the bottom right corner of the given view, 4dp inside its edges
    protected FrameLayout.LayoutParams getDeleteButtonLayoutParams(ImageView view) {
        FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0F),
                DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0F));
        // This right-aligns the button inside the slot with a 4dp inset. For example, at density
        // 1, a slot with left 100 and width 300 gives a button left of 100 + 300 - 30 - 4 = 366.
        params.leftMargin = slotParams.leftMargin + slotParams.width - params.width
                - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
        params.topMargin = slotParams.topMargin + slotParams.height - params.height
                - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
        return params;
    }

    /**
     * Badges are matched to slot views by slot title. A badge is shown only for a low-resolution
     * slot that has a view, and it is brought to front to stay above that view.
     */
    protected void updateDeleteButton(PhotoSlot photoSlot) {
        if (isLowResolutionSlot(photoSlot)) {
            ImageView slotView = imageViews.get(photoSlot.title);
            if (slotView == null) {
                return;
            }
            ImageView badgeView = deleteButtonViews.get(photoSlot.title);
            if (badgeView != null) {
                updateViewLayout(badgeView, getDeleteButtonLayoutParams(slotView));
                badgeView.setVisibility(View.VISIBLE);
                badgeView.bringToFront();
            }
        } else {
            ImageView badgeView = deleteButtonViews.get(photoSlot.title);
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    // fits the page into the given view size, keeping the page ratio
    protected void calculatePageSize(int viewWidth, int viewHeight) {
        DimensionHelper.getInstance().applyArrangeScale(pageModel.isSquare(), viewWidth, pageModel.getDimensionVersion());
        float height = viewHeight;
        float width = viewWidth;
        // The ratio is height / width. Within 0.01 of the page ratio, the view size is used as is.
        // Otherwise the limiting side fills the view. For example, a 1000x1000 view with ratio
        // 0.75 gives 1000x750, and with ratio 1.5 gives 667x1000.
        if (Math.abs(height / width - DimensionHelper.getInstance().getPageRatio(pageModel)) > 0.01F) {
            if (height / width > DimensionHelper.getInstance().getPageRatio(pageModel)) {
                this.pageWidth = viewWidth;
                this.pageHeight = DisplayUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(pageModel));
            } else {
                this.pageHeight = viewHeight;
                this.pageWidth = DisplayUtils.mathRound2Int(height / DimensionHelper.getInstance().getPageRatio(pageModel));
            }
        } else {
            this.pageWidth = viewWidth;
            this.pageHeight = viewHeight;
        }
        // These sizes scale linearly with pageWidth and equal the plain dp sizes when pageWidth is
        // 839 px. For example, a 1678 px wide page doubles them.
        scaledDp5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F) / 839.0F * this.pageWidth;
        scaledDp1_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5F) / 839.0F * this.pageWidth;
        scaledDp2_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5F) / 839.0F * this.pageWidth;
    }

    public void setBorderVisible(boolean borderVisible) {
        this.borderVisible = borderVisible;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.allowZoom = touchEnabled;
    }

    public void setBlankFilled(boolean blankFilled) {
        this.blankFilled = blankFilled;
    }

    public void setMaskVisible(boolean maskVisible) {
        this.doubleTapEnabled = maskVisible;
    }

    public void setCaptionEnabled(boolean captionEnabled) {
        this.enabled = captionEnabled;
    }

    /** Whether a tap selects a slot: single taps need it, and so do taps that photo views report. */
    public void setSlotSelectable(boolean selectable) {
        this.showBorder = selectable;
    }

    /** Whether a long press drags a slot's photo (onDrag goes through the same check). */
    public void setSlotDraggable(boolean draggable) {
        this.enabled = draggable;
    }

    /** Whether the photos can be zoomed and panned: touches reach the photo views only then. */
    public void setSlotScalable(boolean scalable) {
        this.allowZoom = scalable;
        for (ImageView imageView : imageViews.values()) {
            if (imageView instanceof ImageTouchView) {
                ((ImageTouchView) imageView).setGestureEnabled(scalable);
            }
        }
    }

    /** Whether a rotation gesture turns a slot's photo. */
    public void setSlotRotatable(boolean rotatable) {
        this.slotRotatable = rotatable;
    }

    /** Whether a double tap opens the slot's menu (or zooms the photo when no tap listener is set). */
    public void setSlotMenuEnabled(boolean menuEnabled) {
        this.doubleTapEnabled = menuEnabled;
    }

    /** Names the slot to highlight: it wins over the cached selection while the page is pending. */
    public void setPageTag(String slotName) {
        this.highlightedTag = slotName;
        invalidate();
    }

    /** Touches are handled here with photo editing on: slots can be selected, edited and dragged. */
    public void enableEditMode() {
        addGestureListener(true);
    }

    /** The page view itself holds the images that photo drags and swaps move about. */
    public void prepareContainers() {
        this.containerLayout = this;
    }

    /** Drops the selected slot, so no focus border is drawn until another slot is picked. */
    public void clearSelection() {
        this.gestureView = null;
        this.highlightedTag = null;
        invalidate();
    }

    public boolean hasPhotoSlots() {
        return page != null && page.getPhotoSlotList() != null && !page.getPhotoSlotList().isEmpty();
    }

    /** Re-syncs every photo view with the page, e.g. after its photo was rotated, flipped or filtered. */
    public void refreshImages() {
        for (ImageView imageView : imageViews.values()) {
            if (imageView instanceof ImageTouchView) {
                refreshImageTouchView((ImageTouchView) imageView, false);
            }
        }
    }

    /** Shows the page again after the photos of its slots changed, with the named slot selected. */
    public void changeLayout(String slotName) {
        refreshContent(false);
        if (!TextUtils.isEmpty(slotName)) {
            setM_gesture_imageView((ImageTouchView) getImageViewByPhotoSlotName(slotName));
        }
    }

    /** Hides the template id label (showTemplateId shows it again). */
    public void hideTags() {
        if (captionView != null) {
            captionView.setVisibility(GONE);
        }
    }

    /**
     * Recolours the captions after a colour change: a cover takes colours read from its photos and
     * background, any other page its own caption colours; either is then redrawn, with its new
     * background.
     */
    public void refreshCaptionColors() {
        if (page == null) {
            return;
        }
        if (page.isCoverFront() || page.isCoverRear()) {
            getProperCaptionColorForCover(this, page);
        } else {
            page.refreshCaptionColors();
            refresh();
        }
    }

    public boolean isForbidAllTouch() {
        return forbidAllTouch;
    }

    public void setForbidAllTouch(boolean forbidAllTouch) {
        this.forbidAllTouch = forbidAllTouch;
    }

    /**
     * When touch is forbidden, every ImageTouchView has its touch disabled and forces its parent
     * to intercept events. Lifting the restriction re-adds the page gesture listener and clears
     * the forced intercept.
     */
    public void applyForbidAllTouch(boolean forbidAllTouch) {
        this.forbidAllTouch = forbidAllTouch;
        if (forbidAllTouch ) {
            allowZoom = false;
            setOnTouchListener(null);

            if (imageViews != null) {
                for (ImageView v : imageViews.values()) {
                    if (v instanceof ImageTouchView) {
                        ImageTouchView itv = (ImageTouchView) v;
                        itv.setParentForceInterceptTouchEvent(true);
                        itv.disableTouch();
                    }
                }
            }
        } else {
            allowZoom = true;
            addGestureListener(true);
            if (imageViews != null) {
                for (ImageView v : imageViews.values()) {
                    if (v instanceof ImageTouchView) {
                        ((ImageTouchView) v).setParentForceInterceptTouchEvent(false);
                    }
                }
            }
        }
    }

    public void enableTouch() {
        dirtyFlag = true;
    }

    /**
     * This removes the touch listeners of both the page and every slot image view.
     */
    public void disableTouch() {
        dirtyFlag = false;
        for (ImageView imageView : imageViews.values()) {
            imageView.setOnTouchListener(null);
        }
        setOnTouchListener(null);
    }

    public void setIsEditingCaption(boolean editing) {
        editingCaption = editing;
    }

    // receives touch events from child views and forwards them to the photo book listener
    @Override
    public boolean onPhotoTouched(View view, boolean onTextBox, boolean onImage) {
        ((ImageTouchView) view).disableTouch();
        if (!showBorder) {
            return true;
        }

        // The mask helper's current meta is copied into the photo before notifying, so the
        // listener sees the latest crop and zoom. Nothing is copied if the photo, helper or meta
        // is missing.
        if (((ImageTouchView) view).getPhoto() != null
                && ((ImageTouchView) view).getMaskHelper() != null
                && ((ImageTouchView) view).getMaskHelper().getRawMeta() != null) {
            ((ImageTouchView) view).getPhoto().setImageMeta(((ImageTouchView) view).getMaskHelper().getRawMeta());
        }

        if (photoBookListener != null) {
            photoBookListener.onPageViewTouched(this, view, onTextBox, onImage);
        }

        // The touch is always reported as consumed.
        return true;
    }

    @Override
    public boolean onPhotoLongPress(View view) {
        ((ImageTouchView) view).disableTouch();

        if (photoBookListener != null) {
            photoBookListener.onPageViewClicked(this, view);
        }

        return true;
    }

    public void setPhotoBookListener(PageActionListener listener) {
        this.photoBookListener = listener;
    }

    public PageActionListener getPhotoBookListener() {
        return photoBookListener;
    }

    public void setPageLoadingListener(PageViewListener listener) {
        this.pageListener = listener;
    }

    public void notifyPageSelected() {
        if (photoBookListener != null) {
            int pageIndex = page.getBook().getPageIndex(page);
            // A page missing from the page list reports the cover page's index instead, unless it
            // is the cover itself or there is no cover. Otherwise the negative index is passed on.
            if (pageIndex < 0 && page != page.getBook().getCoverPage() && page.getBook().getCoverPage() != null) {
                pageIndex = page.getBook().getPageIndex(page.getBook().getCoverPage());
            }
            photoBookListener.onPageIndexChanged(pageIndex);
        }
    }

    protected void switchEnlargeShrink() {
        // Mask-mode pages never toggle enlarge/shrink.
        if (page.isMaskMode()) {
            Logger.e(TAG, "switchBetweenEnlargeShrink: page is mask mode, need not switch");
            return;
        }

        // mark the page to turn enlarge/shrink mode
        page.toggleEnlargeShrink();

        // The slot cache is saved before invalidating so that the focus border redraws from the
        // toggled layout.
        if (drawFocusBorder) {
            savePhotoSlotsToCache();
            invalidate();
        }

        refreshPage(false);

        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    public void applyPageChange(LayoutTemplate template) {
        page.applyTemplate(template);
        savePhotoSlotsToCache();
    }

    protected void applyPageState(WDPage.LayoutMode layoutMode) {
        page.setLayoutMode(layoutMode);

        if (page.getTemplate().isSocialBook()) {
            WDCaption c = page.findCaptionByType(TextSlot.SocialKind.Comments);
            if (c != null) {
                c.clearLinebreaks();
            }
        }
    }

    protected void refreshPage(final boolean updatePage) {
        refreshContent(updatePage);

        // Posting defers the mask update until after the current message, so it runs once
        // refreshContent's changes are in place. This must be called on a thread with a Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // update mask effect!
                updateMaskedPhotos();

                // A content-only update (updatePage true) does not report a page selection.
                if (!updatePage && photoBookListener != null) {
                    photoBookListener.onPageSelected(WDPageView.this);
                }
            }
        });
    }

    public Bitmap getCachedBmpOfView() {
        int width = pageWidth, height = pageHeight;

        if (getMeasuredHeight() <= 0) {
            if (pageWidth <= 0 || pageHeight <= 0) {
                // The fallback is 400dp wide with height = width * page ratio. For example, at
                // density 2 with ratio 0.75 the bitmap is 800x600.
                width = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
                height = DisplayUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(pageModel));
            }
            this.measure(width, height);
            Bitmap cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBitmap);
            this.layout(0, 0, width, height);
            // The new ARGB_8888 bitmap starts fully transparent, so the page color is painted
            // before the children draw over it.
            canvas.drawColor(page.getSolidColor());
            this.draw(canvas);
            return cachedBitmap;
        } else {
            // Layout params can hold MATCH_PARENT or WRAP_CONTENT, both negative. These fall back
            // to the 400dp size below.
            ViewGroup.LayoutParams lp = getLayoutParams();

            width = lp.width;
            height = lp.height;

            if (width <= 0 || height <= 0) {
                width = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
                height = DisplayUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(pageModel));
            }
            Bitmap cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBitmap);
            canvas.drawColor(page.getSolidColor());
            this.draw(canvas);
            return cachedBitmap;
        }

    }

    public void handleTouch(MotionEvent event, boolean isDrag) {

        int childCount = getChildCount();
        boolean hadTouch = false;

        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            if (event.getX() > x0 && event.getX() < x0 + x1
                    && event.getY() > y0 && event.getY() < y0 + y1) {
                if (child instanceof ImageTouchView && !isDrag) {
                    boolean isOnTextBox = hasTextViewAt((int) event.getX(), (int) event.getY());
                    boolean isOnImage = hasImageTouchViewAt((int) event.getX(), (int) event.getY());
                    onPhotoTouched(child, isOnTextBox, isOnImage);
                    hadTouch = true;
                }
            }
        }

        // This runs only when no child consumed a tap. A drag always reaches the listener, even
        // when no image view lies under the point and gestureView is null.
        if (!hadTouch) {
            // Find most possible child from event coordinates
            gestureView = findImageTouchViewAt((int) event.getX(), (int) event.getY());

            if (isDrag) {
                if (photoBookListener != null) {
                    photoBookListener.onPageDragged(this, gestureView);
                }
            } else {
                boolean isOnTextBox = hasTextViewAt((int) event.getX(), (int) event.getY());
                boolean isOnImage = hasImageTouchViewAt((int) event.getX(), (int) event.getY());
                notifyPhotoChanged(gestureView, isOnTextBox, isOnImage);
            }
        }
    }

    public boolean hasTextViewAt(int x, int y) {
        int childCount = getChildCount();
        boolean rvValue = false;
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            // Edges count as inside here. findImageTouchViewAt excludes them, so a point on an
            // edge can be reported as over an image while no view is returned.
            if (x >= x0 && x <= x0 + x1 &&       // touch point x inside the child
                y >= y0 && y <= y0 + y1) {      // touch point y inside the child
                if (child instanceof TextView) {
                    return true;
                }
            }
        }
        return rvValue;
    }

    public boolean hasImageTouchViewAt(int x, int y) {
        int childCount = getChildCount();
        boolean rvValue = false;
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            if (x >= x0 && x <= x0 + x1 &&       // touch point x inside the child
                    y >= y0 && y <= y0 + y1) {      // touch point y inside the child
                if (child instanceof ImageTouchView) {
                    return true;
                }
            }
        }
        return rvValue;
    }

    /**
     * This returns the first match in child order. For a FrameLayout that is the lowest view in
     * drawing order when views overlap.
     */
    public ImageTouchView findImageTouchViewAt(int x, int y) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            if (x > x0 && x < x0 + x1 &&       // touch point x inside the child
                y > y0 && y < y0 + y1) {      // touch point y inside the child
                if (child instanceof ImageTouchView) {
                    return (ImageTouchView) child;
                }
            }
        }
        return null;
    }

    public void refreshIfNeeded() {
        if (!isPending()) {
            updateMaskedPhotos();
        }

        if (dragMode) {
            repositionSlotViews();
        }
    }

    private ImageTouchView getFirstImageTouchView() {
        ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
        if (slots == null || slots.size() <= 0) {
            Logger.e(TAG, "getFirstImageTouchView--->photoSlots = null!");
            return null;
        }
        ImageView view = getImageViewByPhotoSlot(slots.get(0));
        if (view == null) {
            Logger.e(TAG, "getFirstImageTouchView--->imageView = null!");
            return null;
        }

        // Slot views are assumed to be ImageTouchView instances.
        return (ImageTouchView) view;
    }

    // writes the image meta of the mask helpers back to the photos
    public void updateMaskedPhotos() {
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            if (child instanceof ImageTouchView) {
                ImageTouchView imageView = (ImageTouchView) child;

                // Every ImageTouchView has touch turned off while its meta is synced.
                imageView.disableTouch();

                if (imageView.getPhoto() == null) {

                } else {
                    if (imageView.getMaskHelper() == null) {

                    } else {
                        if (imageView.getMaskHelper().getRawMeta() == null) {
                        } else {
                            // The view tag holds the slot name that links the view to the page
                            // photo.
                            String slotName = (String) imageView.getTag();
                            WDPhoto photo = page.findPhotoBySlot(slotName);

                            // On cover pages with a matching slot, both photos are marked
                            // selected. The helper is reset to the stored fitInit meta before its
                            // raw meta is written back.
                            if ((getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear)
                                    && getPhotoSlotBySlotName(slotName) != null) {
                                // for cover, it could do nothing with the mask switch!
                                if (photo != null) {
                                    photo.setSelected(true);
                                }
                                imageView.getPhoto().setSelected(true);
                                if (photo != null) {
                                    photo.setSelected(true);
                                    if (photo.getImageMeta() != null) {
                                        imageView.getMaskHelper().setFitInit(photo.getImageMeta().fitInit);
                                    }
                                }
                            }
                            if (photo != null) {
                                // apply changes
                                photo.setImageMeta(imageView.getMaskHelper().getRawMeta());
                            }
                            // The meta is written to both the page's photo and the view's own
                            // photo.
                            imageView.getPhoto().setImageMeta(imageView.getMaskHelper().getRawMeta());
                        }
                    }
                }
            }
        }
    }

    // tells the photo book listener about the touched photo view
    public void notifyPhotoChanged(ImageTouchView imageTouchView, boolean onTextBox, boolean onImage) {
        // This page is stored as the book's cover page before the listener runs, so
        // notifyPageSelected can resolve its index.
        page.getBook().setCoverPage(page);

        if (photoBookListener != null) {
            photoBookListener.onPageViewTouched(this, imageTouchView, onTextBox, onImage);
        }
    }

    /**
     * Checks whether the photo has fewer pixels than the slot needs at the desired PPI.
     * Dropbox photos are never reported as low resolution.
     */
    public static boolean isLowResolution(final PhotoSource photoSource,
                                          final int photoWidthPx,
                                          final int photoHeightPx,
                                          final float scale,
                                          final boolean rotated,
                                          final PhotoEditHelperBase.ScaleMode scaleMode,
                                          final RectF slotFrame) {
        boolean isLowResolution = false;

        // Both Dropbox sources skip the check entirely. Local photos use the local PPI threshold,
        // and every other source uses the online threshold.
        if (photoSource != PhotoSource.Dropbox && photoSource != PhotoSource.DropboxListAll) {
            float minDesiredPPI = DeveloperPreference.narmailPhotoPPI();
            if (photoSource != PhotoSource.Local) {
                minDesiredPPI = DeveloperPreference.onlinePhotoPPI();
            }

            // The required pixels are slot inches times the PPI times the zoom. For example, 5.75
            // in at 300 PPI and zoom 1.0 needs 1725 px, and zoom 2.0 needs 3450 px.
            float desiredSlotWidthPx = (slotFrame.width() * minDesiredPPI) * scale;
            float desiredSlotHeightPx = (slotFrame.height() * minDesiredPPI) * scale;

            // check
            if (scaleMode == PhotoEditHelperBase.ScaleMode.Fit) {
                if (rotated) {
                    isLowResolution = photoWidthPx < desiredSlotHeightPx;
                } else {
                    isLowResolution = photoHeightPx < desiredSlotHeightPx;
                }
            } else if (scaleMode == PhotoEditHelperBase.ScaleMode.Fill) {
                if (rotated) {
                    isLowResolution = photoHeightPx < desiredSlotWidthPx
                            || photoWidthPx < desiredSlotHeightPx;
                } else {
                    isLowResolution = photoWidthPx < desiredSlotWidthPx
                            || photoHeightPx < desiredSlotHeightPx;
                }
            }
        }

        return isLowResolution;
    }

    public boolean hasLowResolutionPhotoSlot() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        boolean rv = false;

        if (photoSlots == null) {
            Logger.e(TAG, "hasLowResolutionPhotoSlot--->photoSlots==null!");
            return false;
        }

        for (int i=0; i<photoSlots.size(); i++) {
            rv = isLowResolutionSlot(photoSlots.get(i));
            if (rv) break;
        }

        return rv;
    }

    protected boolean shouldCheckResolution() {
        boolean rv = false;

        // A page with no photos is never checked.
        if (!page.hasPhotos()) {
            return false;
        }

        // Each clause excludes one page type only in social books, or for regular pages only with
        // a social template. Every other combination is checked.
        rv = (page.getPageType() != WDPage.PageType.Page || !page.hasSocialTemplate())
                && (page.getPageType() != WDPage.PageType.CoverFront || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.CoverRear || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.CoverFrontBack || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.CoverRearBack || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.AddPage || !pageModel.isSocialBook());

        return rv;
    }

    protected boolean isLowResolutionSlot(PhotoSlot photoSlot) {
        boolean rvValue = false;

        // In a social book the answer does not depend on the slot at all. Every slot gets the same
        // page-level result from shouldCheckResolution.
        if (pageModel != null && pageModel.isSocialBook()) {
            return shouldCheckResolution();
        }

        WDPhoto wdPhoto = page.findPhotoBySlot(photoSlot.title);

        if (wdPhoto == null) {
            return rvValue;
        }

        ImageView slotView = imageViews.get(photoSlot.title);
        if (slotView == null) {
            return rvValue;
        }

        // Slot views are assumed to be ImageTouchView instances.
        PageEditHelper imageMask = ((ImageTouchView)slotView).getMaskHelper();

        PhotoEditHelperBase.ImageMeta imageMeta = null;

        if (imageMask == null) {
            imageMeta = wdPhoto.getImageMeta();
        } else {
            imageMeta = imageMask.getRawMeta();
            if (imageMask.getImageSource() == null) {
                return rvValue;
            }
            if (imageMask.getImageSource() == null) {
                return rvValue;
            }
        }

        if (imageMeta == null) {
            return rvValue;
        }

        CartItem cartItem = wdPhoto.findSlot();

        if (cartItem != null && cartItem.getPhotoSource() == PhotoSource.Dropbox) {
            return rvValue;
        }

        if (cartItem != null && cartItem.getPhotoSource() == PhotoSource.Local) {
            // Local HEIC/HEIF files, matched by the uri suffix in any letter case, are never
            // reported as low resolution.
            if (!TextUtils.isEmpty(cartItem.uri)) {
                if (cartItem.uri.toLowerCase().endsWith("heic") || cartItem.uri.toLowerCase().endsWith("heif")) {
                    return rvValue;
                }
            }
        }

        // Unknown source dimensions (zero or negative) and slots without a mask helper fall
        // through and return false.
        if (cartItem != null && cartItem.getImageWidth() > 0 && cartItem.getImageHeight() > 0) {
            int imageSourceWidth = cartItem.getImageWidth();
            int imageSourceHeight = cartItem.getImageHeight();

            // rotated by about 90 or 270 degrees
            boolean rotated = imageMeta != null &&
                    ((imageMeta.rotation > 89.0f && imageMeta.rotation <= 91.0f)
                            || (imageMeta.rotation > 269.0f && imageMeta.rotation < 271.0f));

            if (imageSourceWidth >= 1 && imageSourceHeight >= 1) {
                if (imageMask != null) {
                    // Get current slot size in print inch
                    float slotWidthInch = photoSlot.width * DimensionHelper.getInstance().getPrintPageWidth(pageModel) * (11.5f / DimensionHelper.getInstance().getPrintPageWidth(pageModel));
                    // The product reduces to relWidth * 11.5 inches and relHeight * 8.5 inches,
                    // because the print page size cancels out. For example, relWidth 0.5 gives a
                    // slot 5.75 in wide whatever the page size.
                    float slotHeightInch = photoSlot.height * DimensionHelper.getInstance().getPrintPageHeight(pageModel) * (8.5f / DimensionHelper.getInstance().getPrintPageHeight(pageModel));

                    PhotoEditHelperBase.ScaleMode scaleMode = imageMask.getScaleMode();

                    rvValue = isLowResolution(cartItem.getPhotoSource(), imageSourceWidth, imageSourceHeight, imageMeta.zoom, rotated, scaleMode, new RectF(0, 0, slotWidthInch, slotHeightInch));
                }
            }
        }
        return rvValue;
    }

    /**
     * The content is refreshed right away so the delete buttons follow the new mode.
     */
    public void setDeletePageMode(boolean deletePageMode) {
        deleteButtonsEnabled = deletePageMode;
        refreshContent(false);
    }

    protected boolean pageDirty = false;

    protected boolean pending = false;



    public void setCaptionsVisible(boolean flag) {
        captionsVisible = flag;
    }


    public void setInteractive(boolean b) {
        allowPhotoTap = b;
    }

    public boolean isEditable() {
        return deleteButtonsEnabled;
    }

    public int getPageWidth() {
        return pageWidth;
    }
    public int getPageHeight() {
        return pageHeight;
    }

    public ImageTouchView getSelected_image_touche_view() {
        return touchView;
    }
    public void pickPhoto(View v) {
        // v must be an ImageTouchView, or this cast throws before the picker opens.
        final ImageTouchView imageView = (ImageTouchView) v;
        // This is stored before the picker opens, so later code sees the view that was tapped.
        this.touchView = imageView;   //update selected_image_touche_view
        SelectPhotoPicker.SelectPhotoListener selectPhotoListener = new SelectPhotoPicker.SelectPhotoListener() {
            @Override
            public void onPhotoSelected(String path, Photo photo, Album album, WDFaceResult wdFaceResult) {
                WDPhoto wdPhoto = new WDPhoto();
                String slot = null;
                if (imageView != null) {
                    slot = (String) imageView.getTag();
                    imageView.clearMaskHelper();
                    imageView.reset();
                    // On a multi-slot front cover, every slot view is dropped from imageViews and
                    // from the layout. touchView and gestureView are cleared so that neither keeps
                    // pointing at a removed view.
                    if (page != null && page.isCoverFront() && page.isMultiSlot()) {
                        List<PhotoSlot> list = page.getPhotoSlotList();
                        if (list != null && !list.isEmpty() && imageViews != null) {
                            for (PhotoSlot photoSlot : list) {
                                ImageView slotView = imageViews.remove(photoSlot.title);
                                if (slotView != null) {
                                    removeView(slotView);
                                }
                            }
                        }
                        touchView = null;
                        gestureView = null;
                    }
                }

                // An empty or missing tag means no slot was tapped. The photo then goes into the
                // next free slot, indexed by the current photo count: with 3 slots and 1 photo it
                // lands in slot index 1. When every slot is filled, no slot is set on the photo.
                if (slot == null || slot.length() == 0) {
                    if (page.getTemplate().getPhotoCount() > page.getPhotos().size()) { // add photo to free slot
                        if (!TextUtils.isEmpty(slot)) {
                            wdPhoto.setSlot(slot);
                        } else {
                            wdPhoto.setSlot(page.getPhotoSlotList().get(page.getPhotos().size()).title);
                        }
                    }
                } else {
                    wdPhoto.setSlot(slot);
                }
                // The order matters here. The photo joins the page and becomes the main photo
                // before the cart item exists. initEditInfoDefault needs that item's id and the
                // photo's pixel size. Listeners are notified last, once the model is complete.
                page.addPhotoToPage(wdPhoto);
                page.setMainPhoto(wdPhoto);
                wdPhoto.setUseFaceInfo(true);
                CartItem item = page.getBook().addPhotoItem(wdPhoto, path, photo);
                FaceDetectionManager.getInstance().recordFaceResult(wdFaceResult,photo);
                page.initEditInfoDefault(wdPhoto.getSlot(),wdPhoto, new PhotoEditHelperBase.ImageSource(item.getItemId(), photo.width, photo.height));
                page.notifyBookChanged();
            }

            @Override
            public ArrayList<String> getSelectedPaths() {
                // This builds the ids of photos already on the page for the picker. Empty ids are
                // skipped and each id is listed once.
                List<CartItem> cartItems = page.getPhotoItems();
                ArrayList<String> list = new ArrayList();
                for(int i=0;i<cartItems.size();i++){
                    CartItem cartItem = cartItems.get(i);
                    cartItem.getPhotoSource();
                    String path = cartItem.getPhotoId();
                    if(!TextUtils.isEmpty(path) && !list.contains(path)){
                        list.add(path);
                    }


                }


                return list;
            }

            @Override
            public SelectPhotoPicker.SelectState checkSelectState(Photo photo) {

                // Cover pages return before the size check, so a photo of any size can be picked
                // for the front or rear cover.
                if(page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear){
                    return SelectPhotoPicker.SelectState.COVER_CAN_SELECT;
                } else if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800L) {
                    SelectPhotoPicker.SelectState selectState = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                    String info = AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_INFO);
                    selectState.setTexts(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_TITLE),info);
                    return selectState;
                }else{
                    return SelectPhotoPicker.SelectState.CAN_SELECT;
                }

            }

            @Override
            public SelectPhotoPicker.SelectState getDefaultSelectState() {
                return SelectPhotoPicker.SelectState.CAN_SELECT;
            }
            @Override
            public String getModeTitle(SelectPhotoPicker.SelectPhotoMode mode, int selectedCount) {
                return null;
            }
            @Override
            public void onPhotoClicked(Photo photo) {

            }

            @Override
            public void onPickerClosed() {

            }

            @Override
            public boolean hasSelectedPhotos() {
                return false;
            }

            @Override
            public void onSourceChanged(Activity activity, PhotoSource newSource) {
            }

            @Override
            public void onFragmentAttached(Fragment f) {
            }

            @Override
            public void onPickerDismissed(Activity activity) {
            }

            @Override
            public void onPickerFinished(Context context) {

                // The page is reported as selected once the picker finishes, whether or not a
                // photo was chosen.
                notifyPageSelected();
            }
        };
        SelectPhotoPicker.show(getContext(), true, null, null, selectPhotoListener);
    }

    public PhotoSlot getCurrentPhotoSlot() {
        WDPage wdPage = getWDPage();
        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        String currentSlotName = wdPage.getMainPhoto().getSlot();

        if (slotList != null && !slotList.isEmpty()) {
            for (PhotoSlot slot : slotList){
                // The slot name is matched against slot titles without regard to case. The method
                // returns null when no slot title matches.
                if (slot.title.compareToIgnoreCase(currentSlotName) == 0) {
                    return slot;
                }
            }
        }

        return null;
    }

    public void enlargeOrShrink(){
        // Mask mode makes this a no-op. Single covers are also never switched.
        if(page.isMaskMode()){
            Logger.e(TAG,"doEnlargeShrink: page is mask mode, need not shrink or enlarge");
            return;
        }

        if(!page.isSingleCover()){
            switchEnlargeShrink();
        }

    }

    public void setGridVisible(boolean visible) {
        page.getBook().getLastPage().setShowLogo(visible);
        refreshPage(false);
    }

    public void setRotationLocked(boolean locked) {
        page.getBook().getLastPage().setShowDedication(locked);
        refreshPage(false);
    }

    public void setSnapEnabled(boolean enabled) {
        page.getBook().getLastPage().setShowProfile(enabled);
        refreshPage(false);
    }

    public WDCaption getCaption() {
        // This returns copy() of the first caption in sorted order, or null when the page has
        // none.
        List<WDCaption> captionList = page.sortCaptions();
        if (captionList != null && captionList.size() > 0) {
            return captionList.get(0).copy();
        }
        return null;

    }

    public void setCaption(WDCaption cap) {
        // Any existing captions are replaced by this single one.
        page.clearCaptions();
        page.addCaption(cap);
        page.notifyBookChanged();
        cap.setPage(page);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Every event asks the parent not to intercept, so gestures that start on the page stay
        // with this view. When forbidAllTouch is set, the parent may take them.
        if(getParent() != null && !forbidAllTouch){
            getParent().requestDisallowInterceptTouchEvent(true);
        }


        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Logger.d("test touch" + this.hashCode(), "onInterceptTouchEvent event = " +event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.d("test touch" + this.hashCode(), "onTouchEvent event = "+event);
        return super.onTouchEvent(event);
    }

    public boolean isPending() {
        return pending;
    }

    public void setM_gesture_imageView(ImageTouchView view){
        gestureView = view;
        // Redrawing only matters when this page is active and draws a focus border.
        if (gestureView != null && isPageActive() && drawFocusBorder) {
            invalidate();
        }
    }

    public ImageTouchView getM_gesture_imageView(){
        // The view is picked lazily: first from photoSlots, otherwise from the page's first slot.
        // It stays null when neither has a slot.
        if(gestureView==null){
            if(photoSlots.size() >0){
                gestureView = (ImageTouchView) getImageViewByPhotoSlot(photoSlots.get(0));
            } else{
                ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
                if (slotList != null && slotList.size() > 0) {
                    gestureView = (ImageTouchView) getImageViewByPhotoSlot(slotList.get(0));
                }
            }
        }
        else{
            // The current view is kept unless the view registered under its photo's slot now holds
            // a different photo; in that case this switches to that view. Any exception during the
            // lookup leaves gestureView unchanged.
            try{
                WDPhoto mainPhoto = gestureView.getPhoto();
                ImageTouchView mainPhotoView = (ImageTouchView) getImageViewByPhotoSlotName(mainPhoto.getSlot());
                WDPhoto selectedPhoto = mainPhotoView.getPhoto();
                boolean isPhotoEqual = mainPhoto.equals(selectedPhoto);
                if(!isPhotoEqual){
                    gestureView = mainPhotoView;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        return gestureView;
    }

    /**
     * Static, so one drag handle position is shared by every page view; 0 means it has not been
     * computed yet.
     */
    protected static int m_dragHandleY = 0;
    protected static int m_dragHandleX = 0;
    protected ImageView maskView;
    protected Bitmap m_dragBM;
    protected TextView hintTextView;
    protected TextView titleTextView;
    protected TextView labelTextView = null;
    protected HashMap<String, ImageView> imageViewsByName = new HashMap<>();
    protected HashMap<String, ImageView> iconViewsByName = new HashMap<>();
    protected boolean layoutChanging = false;
    protected boolean slotDataChanging = false;
    protected boolean showSlotFrames = true;
    protected boolean dragShadowShown = false;
    protected boolean m_dragHandleDown = false;
    /**
     * -1 means no drag start is recorded; the first move of a photo drag fills these in, and
     * cancel or release resets them.
     */
    protected int mDragYDistance = -1;
    protected int mDragXDistance = -1;
    protected boolean flagAx = false;
    ImageTouchView m_gesture_imageView = null;
    PhotoSlot currentPhotoSlot = null;

    interface OnFinishListener {
        void onFinish();
    }

    /**
     * Does nothing while forbidAllTouch is set. Otherwise it replaces any earlier touch listener
     * on this view, and photoEditEnable becomes allowZoom, which gates every forward to the photo
     * views below.
     */
    public void addGestureListener(boolean photoEditEnable) {
        if (this.forbidAllTouch) {
            Logger.e(TAG, "addGestureListener failed, because forbidAllTouch is true "
            );
            return;
        }
        this.allowZoom = photoEditEnable;
        this.setOnTouchListener(new EasyTouchListener(this, photoEditEnable, new EasyTouchListener.EasyTouchCallback() {
            @Override
            public boolean onRawTouch(View v, MotionEvent event) {
                Logger.d("test touch", " onEasyTouch " + event);
                // Returning true here still consumes the event, so nothing under this page gets it
                // while borders are hidden.
                if (!borderVisible)
                    return true;

                if (event == null) {
                    Logger.e(TAG, "onEasyTouch: event == null");
                    return true;
                }
                System.out.println("PageView - onEasyTouch--->>> count = "
                        + event.getPointerCount());

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        // The view's on-screen origin, raw minus local, e.g. raw 500 with local
                        // 120 gives 380.
                        containerY = (int) (event.getRawY() - downY);
                        containerX = (int) (event.getRawX() - downX);
                        m_gesture_imageView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        if (m_gesture_imageView != null) {
                            if (drawingHandles && page.getPageType() == WDPage.PageType.Page) {
                                // Computed once, on the first press while handles are drawn. It
                                // sits 0.19 of the page height in from the template's top-left
                                // corner, e.g. height 1000 and left 40 give x 230.
                                if (m_dragHandleX <= 0 || m_dragHandleY <= 0) {
                                    RectF pageRect = page.getTemplate().getTextBounds();
                                    m_dragHandleX = (int) (pageHeight * 0.19F + pageRect.left);
                                    m_dragHandleY = (int) (pageHeight * 0.19F + pageRect.top);
                                }
                                // A handle press counts only for a single pointer; a second finger
                                // goes to pinch handling instead.
                                m_dragHandleDown = event.getPointerCount() == 1 ? onHandleTouchDown(downX, downY) : false;
                                m_gesture_imageView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                                if (m_dragHandleDown) {
                                    Logger.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
                                    // Returns before the event reaches the photo view, so a handle
                                    // drag never also pans the photo.
                                    if (dragMode) updateSlotVisibility(false);
                                    return true;
                                }
                            }

                            if (!isClickDownOnHandle() && isChangeLayoutEditMode()) {
                                invalidate();
                            }
                            // The down event is forwarded only when zooming is allowed, and the
                            // moves, the release and extra pointers follow the same rule.
                            if (allowZoom) {
                                m_gesture_imageView.setChangeCoverModeListener(new CoverModeController(page, getFirstImageTouchView()));
                                m_gesture_imageView.setGestureEnabled(allowZoom);
                                m_gesture_imageView.enableTouch();
                                m_gesture_imageView.dispatchTouchEvent(event);
                            }
                        } else {
                            System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int scrollLeft, scrollTop;
                        scrollLeft = (int) event.getX();
                        scrollTop = (int) event.getY();
                        if (m_gesture_imageView != null) {
                            // Photo drag: the first move records the start point, and the photo
                            // view is hidden once the finger has moved 5 pixels or more on either
                            // axis. A start at 100 keeps it visible at 104 and hides it at 105.
                            if (flagAx && isPageActive() && event.getPointerCount() == 1) {
                                if (mDragYDistance == -1)
                                    mDragYDistance = scrollLeft;
                                if (mDragXDistance == -1)
                                    mDragXDistance = scrollTop;
                                if (Math.abs(scrollLeft - mDragYDistance) >= 5 || Math.abs(scrollTop - mDragXDistance) >= 5) {
                                    m_gesture_imageView.setVisibility(View.INVISIBLE);
                                }
                                onDragItem(scrollLeft, scrollTop);
                            } else {
                                // A handle drag resizes the layout only with one finger, on a
                                // plain page, while the photo view is not animating.
                                if (m_dragHandleDown && drawingHandles && event.getPointerCount() == 1 && !m_gesture_imageView.isAnimating()
                                        && page.getPageType() == WDPage.PageType.Page) {
                                    dynamicChangeLayout(scrollLeft, scrollTop);
                                } else {
                                    if (allowZoom) {
                                        m_gesture_imageView.dispatchTouchEvent(event);
                                    }
                                }
                            }
                        } else {
                            System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
                        // A cancel always ends a handle press, whatever else is under the finger.
                        m_dragHandleDown = false;
                        if (m_gesture_imageView != null) {
                            // In a photo drag only the start point and the flag are reset, and the
                            // drag image is left alone.
                            if (flagAx && isPageActive()) {
                                mDragXDistance = -1;
                                mDragYDistance = -1;
                                flagAx = false;
                                invalidate();
                            } else {
                                removeDragImage();
                            }

                            if (allowZoom)
                                m_gesture_imageView.dispatchTouchEvent(event);

                        } else {
                            System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                            removeDragImage();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (m_gesture_imageView != null) {
                            if (flagAx && isPageActive()) {
                                // The view under the lift point may be null, and it becomes the
                                // tracked view after the swap.
                                ImageTouchView i = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                                // A failing swap is only logged, so the reset, re-enabling the
                                // menu and the redraw below still run.
                                try {
                                    swapPhoto(m_gesture_imageView, i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mDragXDistance = mDragYDistance = -1;
                                if (dragMode) repositionSlotViews();
                                if (allowZoom) {
                                    m_gesture_imageView.dispatchTouchEvent(event);
                                    m_gesture_imageView.disableTouch();
                                    refreshIfNeeded();
                                } else {
                                    System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                                }
                                Logger.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
                                flagAx = false;
                                if (photoBookListener != null) {
                                    // Menu items are enabled again once the drag is over.
                                    photoBookListener.setMenuEnabled(true);
                                }
                                m_gesture_imageView = i;
                                invalidate();
                            } else {
                                removeDragImage();
                                if (m_dragHandleDown && drawingHandles) {
                                    Logger.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
                                    m_dragHandleDown = false;
                                    // Handle release: slot data is validated before it is
                                    // committed, and views are repositioned only in drag mode.
                                    validateSlotData();
                                    commitSlotData();
                                    if (dragMode) repositionSlotViews();
                                } else {
                                    if (allowZoom) {
                                        // The listener is set before the release is forwarded, so
                                        // the change that the release triggers reports back to
                                        // this page.
                                        m_gesture_imageView.setImageChangeListener(WDPageView.this);
                                        m_gesture_imageView.dispatchTouchEvent(event);
                                        m_gesture_imageView.disableTouch();
                                        refreshIfNeeded();
                                    }
                                }
                            }
                        } else {
                            System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                            removeDragImage();
                        }
                        break;
                    default:
                        // other actions, such as a second pointer going down or up
                        if (m_gesture_imageView == null) {
                            // A second pointer can pick up a photo view when the first press found
                            // none.
                            m_gesture_imageView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        }
                        if (m_gesture_imageView != null && allowZoom) {
                            m_gesture_imageView.setGestureEnabled(allowZoom);
                            m_gesture_imageView.setImageChangeListener(WDPageView.this);
                            m_gesture_imageView.dispatchTouchEvent(event);
                        } else {
                            System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                        }
                        break;
                }
                // Every event is consumed, handled or not.
                return true;
            }

            @Override
            public void onSingleTap(int x, int y) {

                // Single taps need both showBorder and borderVisible.
                if (!showBorder) {
                    Logger.e(TAG, "onSingleTap--->return, singleTapEnable = " + showBorder);
                    return;
                }


                if (!borderVisible) {
                    Logger.e(TAG, "onSingleTap--->return, touchEnable = " + borderVisible);
                    return;
                }

                {
                    String textSlotName = null;
                    boolean handled = false;
                    if (page != null && page.getTemplate() != null) {
                        textSlotName = findCaptionAt(x, y);
                        String str = findGraphicAt(x, y);
                        List<String> slotArray = getWDPage().getTemplate().getZOrderNames(page.getLayoutMode());

                        String photoSlotName = findPhotoAt(x, y);
                        boolean isInPhotoSlot = false;

                        // a tap on the dedication of a rear cover goes to the listener first
                        if (page.isCoverRear()) {
                            if (TextUtils.equals(textSlotName, "dedication") && photoBookListener != null) {
                                // If the listener declines the dedication tap, the tap goes on to
                                // the normal slot search.
                                handled = photoBookListener.onMenuItemClicked(WDPageView.this, null, page.getDedicationSlot());
                            }
                            if (handled) {
                                return;
                            }
                        }

                        // slots are checked from the topmost one down
                        if (slotArray != null) {
                            for (int i = slotArray.size() - 1; i >= 0; i--) {
                                String name = slotArray.get(i);
                                // A photo hit ends the search but still falls through to the photo
                                // handling below.
                                if (TextUtils.equals(photoSlotName, name)) {
                                    handled = true;
                                    isInPhotoSlot = true;
                                    break;
                                } else if (TextUtils.equals(str, name)) {

                                    GraphicSlot graphicSlot = getWDPage().findTextSlotByName(str);
                                    if (graphicSlot != null) {
                                        if (photoBookListener != null) {
                                            // A tapped graphic slot is passed to the long-click
                                            // handler, and only a handled result stops the search.
                                            handled = photoBookListener.onMenuItemLongClicked(WDPageView.this, null, graphicSlot);
                                        }

                                        if (handled) {
                                            break;
                                        }
                                    }
                                } else if (TextUtils.equals(textSlotName, name)) {
                                    TextSlot textSlot = page.getCaptionSlot(textSlotName);
                                    boolean clickedOnUneditableSocialText = false;
                                    // Social captions other than Normal and Comments cannot be
                                    // edited. When a listener is set, its result replaces this
                                    // handled value.
                                    if (textSlot != null && textSlot.socialKind != TextSlot.SocialKind.Normal
                                            && textSlot.socialKind != TextSlot.SocialKind.Comments) {
                                        clickedOnUneditableSocialText = true;
                                    }

                                    if (clickedOnUneditableSocialText) {
                                        handled = true;
                                    }

                                    if (photoBookListener != null) {
                                        handled = photoBookListener.onMenuItemClicked(WDPageView.this, null, textSlot);
                                    }
                                    if (handled) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Only a handled caption or graphic tap ends here; photo taps go on.
                        if (isInPhotoSlot == false && handled) {
                            return;
                        }
                    }

                    m_gesture_imageView = findImageTouchViewAt(x, y);

                    if (m_gesture_imageView == null) {
                        if (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear && page.getPageType() != WDPage.PageType.CoverRearBack && page.getPageType() != WDPage.PageType.CoverFrontBack) {
                            Logger.e(TAG, "onSingleTap--->return, m_gesture_imageView == null");
                        }
                    }


                    if (m_gesture_imageView != null) {
                        m_gesture_imageView.setImageChangeListener(WDPageView.this);
                    }
                    // Single-slot front and rear covers and both cover backs report the change
                    // even when no photo view was hit, so the view passed on may be null.
                    if (page.getPageType() == WDPage.PageType.CoverFront && !page.isMultiSlot()
                            || page.getPageType() == WDPage.PageType.CoverRear && !page.isMultiSlot()
                            || page.getPageType() == WDPage.PageType.CoverFrontBack
                            || page.getPageType() == WDPage.PageType.CoverRearBack) {
                        boolean isTextView = hasTextViewAt(x, y);
                        boolean isTextKeyboard = hasImageTouchViewAt(x, y);
                        notifyPhotoChanged(m_gesture_imageView, isTextView, isTextKeyboard);
                    } else {
                        if (m_gesture_imageView != null) {
                            // This page becomes the book's cover page, and its main photo becomes
                            // the tapped photo.
                            page.getBook().setCoverPage(page);
                            page.setMainPhoto(m_gesture_imageView.getPhoto());
                            String tag = null;
                            if (m_gesture_imageView != null) {
                                tag = (String) m_gesture_imageView.getTag();
                            }
                            // With focus borders on, a tap on an already added photo only caches
                            // the slots and redraws, without a touch callback.
                            if (drawFocusBorder && isPhotoAdded(tag)) {
                                savePhotoSlotsToCache();
                                invalidate();
                            } else {
                                boolean isTextView = hasTextViewAt(x, y);
                                boolean isTextKeyboard = hasImageTouchViewAt(x, y);
                                onPhotoTouched(m_gesture_imageView, isTextView, isTextKeyboard);
                            }
                        } else {
                            System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
                            if (photoBookListener != null) {
                                boolean isTextView = hasTextViewAt(x, y);
                                boolean isTextKeyboard = hasImageTouchViewAt(x, y);
                                // The listener still gets the touch here, with a null view.
                                photoBookListener.onPageViewTouched(WDPageView.this, m_gesture_imageView, isTextView, isTextKeyboard);
                            }
                        }
                    }
                }
            }

            @Override
            public void onDoubleTap(int x, int y) {
                if (!doubleTapEnabled) {
                    Logger.e(TAG, "onDoubleTap--->return, doubleTapEnable = " + doubleTapEnabled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onDoubleTap--->return, touchEnable = " + borderVisible);
                    return;
                }
                m_gesture_imageView = findImageTouchViewAt(x, y);
                // without a photo under the tap, only a page with a social template goes on
                if (m_gesture_imageView == null || m_gesture_imageView.getPhoto() == null) {
                    if (!page.hasSocialTemplate()) {
                        System.out.println("Error!!! WDPageView.onDoubleTap--->>>m_gesture_imageView==null");
                        return;
                    }
                }

                if (page != null && page.hasSocialTemplate()) {
                    m_gesture_imageView = getM_gesture_imageView();
                    if (m_gesture_imageView == null) {
                        Logger.e(TAG, "onDoubleTap: gesture image view is NULL");
                        return;
                    }
                }

                page.getBook().setCoverPage(page);
                page.setMainPhoto(m_gesture_imageView.getPhoto());

                // When an image tap listener is set, a double tap is treated as a long press;
                // otherwise it toggles zoom.
                if (m_gesture_imageView.getOnImageTappedListener() != null) {
                    onPhotoLongPress(m_gesture_imageView);
                } else {
                    m_gesture_imageView.toggleZoom();
                }

                if (drawFocusBorder) {
                    savePhotoSlotsToCache();
                    invalidate();
                }

                // 震动
                m_gesture_imageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            }

            @Override
            public void onLongPress(int x, int y) {

                // Long presses need both enabled and borderVisible; onDrag goes through the same
                // checks.
                if (!enabled) {
                    Logger.e(TAG, "onLongPress_S--->return, longTapEnable = " + enabled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onLongPress_S--->return, touchEnable = " + borderVisible);
                    return;
                }
                m_gesture_imageView = findImageTouchViewAt(x, y);

                if (m_gesture_imageView == null) {
                    System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
                    // On a rear cover, a long press on empty space still reports a page drag, with
                    // a null view.
                    if (page.getPageType() == WDPage.PageType.CoverRear) {
                        if (photoBookListener != null) {
                            photoBookListener.onPageDragged(WDPageView.this, m_gesture_imageView);
                        }
                    }
                    return;
                }
                page.getBook().setCoverPage(page);
                page.setMainPhoto(m_gesture_imageView.getPhoto());

                // In layout-edit mode a long press starts a photo drag on the active page, but not
                // during a handle press or an animation. Otherwise the page itself is dragged.
                if (changeLayoutEditMode) {
                    savePhotoSlotsToCache();
                    invalidate();
                    if (isPageActive() && !m_dragHandleDown && !m_gesture_imageView.isAnimating()) {
                        if (m_gesture_imageView != null && m_gesture_imageView.getPhoto() != null) {
                            flagAx = true;
                            // The snapshot is copied from the drawing cache before the cache is
                            // destroyed, and it becomes the floating drag image.
                            m_gesture_imageView.setDrawingCacheEnabled(true);
                            m_dragBM = Bitmap.createBitmap(m_gesture_imageView.getDrawingCache());
                            m_gesture_imageView.destroyDrawingCache();
                            // The finger's offset inside the photo view comes from the last
                            // ACTION_DOWN, e.g. a down at 300 with the top at 220 gives 80.
                            touchOffsetY = downY - m_gesture_imageView.getTop();
                            touchOffsetX = downX - m_gesture_imageView.getLeft();
                            showDragImage(m_dragBM, downX, downY);

                            // Defaults to 75 when the preference is unset.
                            int opacity = AppPreferences.instance()
                                    .getInt("page_dragging_transparency", 75);
                            if (opacity < 100) {
                                m_gesture_imageView.setVisibility(View.INVISIBLE);
                            }

                            // The view ends up GONE whatever the opacity, until the drag ends.
                            m_gesture_imageView.setVisibility(View.GONE);
                        } else {
                            Logger.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
                        }
                    }
                } else {
                    if (photoBookListener != null) {
                        photoBookListener.onPageDragged(WDPageView.this, m_gesture_imageView);
                    }
                }
            }

            @Override
            public void onDrag(int x, int y) {
                Logger.d(TAG, "onLongPress_L--->longTapEnable = " + enabled);
                // A drag gesture is handled exactly like a long press.
                onLongPress(x, y);

            }

            @Override
            public void onSwipeLeft() {

                // Swipes need both blankFilled and borderVisible. Left deletes the page and right
                // adds one.
                if (!blankFilled) {
                    Logger.e(TAG, "onPageLeftSwipe--->return, swipeEnable = " + blankFilled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onPageLeftSwipe--->return, touchEnable = " + borderVisible);
                    return;
                }

                if (photoBookListener != null) {
                    photoBookListener.onPageDeleted(WDPageView.this);
                }
            }

            @Override
            public void onSwipeRight() {

                if (!blankFilled) {
                    Logger.e(TAG, "onPageRightSwipe--->return, swipeEnable = " + blankFilled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onPageRightSwipe--->return, touchEnable = " + borderVisible);
                    return;
                }

                if (photoBookListener != null) {
                    photoBookListener.onPageAdded(WDPageView.this);
                }
            }
        }));
    }
    
    protected String findCaptionAt(int x, int y)
    {
    	String result = null;
    	// A copy is made so that adding the dedication caption does not alter captionViews.
    	HashMap<String, TextView> tempCaptionViews = new HashMap<String, TextView>(this.captionViews);
    	
    	// The dedication caption is hit-tested only while it is attached directly to this view.
    	if(captionView2 != null && captionView2.getParent().equals(this))
    	{
    		tempCaptionViews.put("dedication", captionView2);
    	}
    	
    	Iterator<Map.Entry<String, TextView>> tempIt;
    	if (tempCaptionViews.size() > 0) {
			tempIt = tempCaptionViews.entrySet().iterator();
			int clickX;
			int clickY;
			while(tempIt.hasNext())
			{
				Map.Entry<String, TextView> item = tempIt.next();
				TextView iv = item.getValue();
				clickX = iv.getLeft();
				clickY = iv.getRight();
				int clickXx = iv.getTop();
				int clickYy = iv.getBottom();
				// The bounds are exclusive, so a point exactly on a view's edge matches nothing.
				// With overlapping views, the match depends on HashMap iteration order.
				if (x > clickX && x < clickY && y > clickXx && y < clickYy) {
					Logger.d("WDPageView", "onClick caption");
					result = item.getKey().toString();
					break;
				}
			}
		}

    	return result;
    }

    protected String findGraphicAt(int x, int y)
    {
    	String result = null;
    	
    	if (graphicSlotViews != null && graphicSlotViews.size() > 0) {
    		Iterator<Map.Entry<String, ImageView>> itGraphic = this.graphicSlotViews.entrySet().iterator();
			int clickX;
			int clickY;
			while(itGraphic.hasNext())
			{
				Map.Entry<String, ImageView> item = itGraphic.next();
				ImageView iv = item.getValue();
				clickX = iv.getLeft();
				clickY = iv.getRight();
				int clickXx = iv.getTop();
				int clickYy = iv.getBottom();
				if (x > clickX && x < clickY && y > clickXx && y < clickYy) {
					Logger.d("WDPageView", "onClick isClickGraphic");
					result = item.getKey();
					break;
				}
			}
		}

    	return result;
    }

    protected String findPhotoAt(int x, int y)
    {
    	String result = null;
    	
    	if (imageViews != null && imageViews.size() > 0) {
    		Iterator<Map.Entry<String, ImageView>> itGraphic = this.imageViews.entrySet().iterator();
			int clickX;
			int clickY;
			while(itGraphic.hasNext())
			{
				Map.Entry<String, ImageView> item = itGraphic.next();
				ImageView iv = item.getValue();
				clickX = iv.getLeft();
				clickY = iv.getRight();
				int clickXx = iv.getTop();
				int clickYy = iv.getBottom();
				if (x > clickX && x < clickY && y > clickXx && y < clickYy) {
					Logger.d("WDPageView", "onClick isClickPhoto");
					result = item.getKey();
					break;
				}
			}
		}

    	return result;
    }

	protected void setCoverBorderVisible(boolean visible) {
		if (overlayView != null) {
			overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
    
	public void showCoverBorder() {
		if (overlayView != null) {
			int backgroundRes = R.drawable.page_border_cover;
			if (page != null && page.isSquare()) {
				backgroundRes = R.drawable.page_border_cover_square;
			}
			overlayView.setBackgroundResource(backgroundRes);
			overlayView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void setSecondaryBorderVisible(boolean visible) {
		if (overlayView2 != null) {
			overlayView2.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public void hideCoverBorder() {
		setCoverBorderVisible(false);
	}

	public boolean isAllPhotosAdded() {
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		List<WDPhoto> photos = page.getPhotos();
		
		// Only the counts are compared, not which slots hold photos. If either list is null, the
		// result is false.
		if ((photos != null) && (photoSlots != null)) {
			return (photos.size() == photoSlots.size());
		}
		
		return false;
	}
	
	public boolean isPhotoAdded(String slot) {
		if (slot == null) {
			return false;
		}
		List<WDPhoto> photos = page.getPhotos();
		for (WDPhoto photo : photos) {
			// Slot names match ignoring case, and photos without a slot are skipped.
			if (photo.getSlot() != null && photo.getSlot().compareToIgnoreCase(slot) == 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isPageEditable() {
		return !page.hasPhotos();
	}

	public boolean isPageActive() {
		return page != null && page.isMultiSlot();
	}
	
	public boolean isChangeLayoutEditMode() {
		return changeLayoutEditMode;
	}
	
	protected void setIsChangeLayoutEditMode(boolean editMode) {
		this.changeLayoutEditMode = editMode;
	}
	
	public boolean isDrawFocusBorder() {
		return drawFocusBorder;
	}
	
	public void setIsDrawFocusBorder(boolean isDraw){
		this.drawFocusBorder = isDraw;
	}

	public PhotoSlot getPhotoSlotBySlotName(String slotName)
	{
		// An empty or null name returns null without searching. Otherwise the first title that
		// matches ignoring case wins.
		if (TextUtils.isEmpty(slotName)) {
			Logger.e(TAG, "getPhotoSlotBySlotName--->slotName==null!");
			return null;
		}

		PhotoSlot slot = null;
		ArrayList<PhotoSlot> slots;
		if ((slots = page.getPhotoSlotList()) != null) {
			for (PhotoSlot item : slots) {
				if (item.title.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}

	public GraphicSlot getGraphicSlotBySlotName(String slotName)
	{
		if (TextUtils.isEmpty(slotName)) {
			Logger.e(TAG, "getGraphicSlotBySlotName--->slotName==null!");
			return null;
		}

		GraphicSlot slot = null;
		ArrayList<GraphicSlot> slots;
		// Unlike the photo-slot lookup, this one tolerates a null page or template.
		if (page != null && page.getTemplate() != null && (slots = page.getTemplate().getPngSlots(page.getLayoutMode())) != null) {
			for (GraphicSlot item : slots) {
				if (item.name.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}
	
	public PhotoSlot getSelectedPhotoSlot() {
		// gestureView is filled lazily. Its tag holds the slot name used for the search.
		if (gestureView == null) {
			gestureView = this.getM_gesture_imageView();
			Logger.e(TAG, "getSelectedPhotoSlot--->slot==null!");
			if (gestureView == null)
			{
				return null;
			}
		}
		PhotoSlot slot = null;
		String slotName = (String) gestureView.getTag();
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		if (slots != null && ! slots.isEmpty()) {
			for (PhotoSlot item : slots) {
				if (item.title.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}
	
	public PhotoSlot getSelectedPhotoSlotCache() {
		if (gestureView == null) {
			gestureView = this.getM_gesture_imageView();
			Logger.e(TAG, "getSelectedPhotoSlot--->slot==null!");
		}
		PhotoSlot slot = null;
		String slotName = (String) gestureView.getTag();
		// This searches the cached photoSlots list, not the page's own slot list.
		for (PhotoSlot item : photoSlots) {
			if (item.title.equalsIgnoreCase(slotName)) {
				slot = item;
				break;
			}
		}
		return slot;
	}
	
	public ImageView getImageViewByPhotoSlot(PhotoSlot slot)
	{
		if (slot==null) {
			Logger.e(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}
		if (imageViews==null) {
			Logger.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}
		// This lookup is case-sensitive on the title, unlike the case-insensitive name searches
		// elsewhere in this class.
		return imageViews.get(slot.title);
	}
	
	public ImageView getImageViewByPhotoSlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			Logger.e(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}
		if (imageViews==null) {
			Logger.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}
		return imageViews.get(slotName);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateSlotBorder();
	}
	private void drawRasterBorders(Canvas canvas)
	{
		// This debug preference is off by default, so nothing is drawn unless it is set.
		boolean isShowRasterArea = AppPreferences.instance().getBoolean("ShowRasterAreaBorder", false);
		// by default, paint border is off
		if (isShowRasterArea == false)
			return;

		ArrayList<RasterArea> rasterAreas = page.getTemplate().getRasterAreas(page.getLayoutMode());
		if (rasterAreas == null)
			return;

		// The paint is created once and reused on every draw.
		if(borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(Color.argb(0xff, 0x43, 0x6e, 0xee));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(2);
		}

		for (RasterArea area : rasterAreas) {
			// Raster areas are fractions of page size. Example with pageWidth 800: x 0.1 and width
			// 0.5 give a rectangle from 80 to 480.
			RectF rect = new RectF(area.x * pageWidth, area.y * pageHeight, (area.x + area.width) * pageWidth, (area.y + area.height) * pageHeight);
			canvas.drawRect(rect, borderPaint);
		}
	}
	private void updateSlotBorder() {
		// 空模板直接不出handle
		if (page != null && page.getTemplate()!= null && page.getTemplate().isEmpty()) {
			if (slotBorderView != null) {
				slotBorderView.setVisibility(View.GONE);
			}
			return;
		}

        // Handles are drawn only with a gesture view, a multi-slot page and drawFocusBorder all
        // present. Otherwise the border view is hidden.
        drawingHandles = (gestureView!=null)
                && isPageActive()
				&& drawFocusBorder;
		
		if (slotBorderView != null)
		{
			slotBorderView.setVisibility(drawingHandles ? View.VISIBLE : View.GONE);
		}
		
		if (!drawingHandles) {
			return;
		}

		PhotoSlot slot = getSelectedPhotoSlotCache();
		// When isPending() is true, the slot named by highlightedTag wins over the cached
		// selection, but only if that name resolves.
		if (isPending()) {
			if (highlightedTag != null && getPhotoSlotBySlotName(highlightedTag) != null) {
				slot = getPhotoSlotBySlotName(highlightedTag);
			}
		}
		if (slot==null) {
			Logger.e(TAG, "draw--->slot==null!");
			return;
		}
		
		// If the selected slot has no photo and isPending() is false, the first slot that has a
		// photo takes over. If none has a photo, gestureView is cleared and the border is bound
		// with a null slot.
		if (!isPhotoAdded(slot.title) && !isPending()) {
			Logger.e(TAG, "draw-->photo is not added! slot = " + slot.title);
			ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
			slot = null;
			if (slots != null && ! slots.isEmpty()) {
				for (PhotoSlot item : slots) {
					if (isPhotoAdded(item.title)) {
						slot = item;
						break;
					}
				}
			}
			if (slot==null) {
				gestureView = null;
				if(slotBorderView != null)
				{
					slotBorderView.bind(page, null, pageWidth, pageHeight,null,null);
				}
				return;
			}
			// The cast assumes that every view in imageViews is an ImageTouchView.
			gestureView = (ImageTouchView) getImageViewByPhotoSlot(slot);
		}

		if (changeLayoutHelper==null) {
			changeLayoutHelper = new HandleFlags();
		}

		// reset the handle flags when another slot is selected
		if (TextUtils.isEmpty(currentSlotTag) || !currentSlotTag.equalsIgnoreCase(slot.title)) {
			changeLayoutHelper.reset();
			currentSlotTag = slot.title;
		}

        ArrayList<GraphicSlot> graphicSlotList = null;
        // Snap flags are computed only for plain pages without a mask. Covers and mask-mode pages
        // pass graphic slots instead. An exception there is swallowed and leaves the list null.
        if((page.getPageType() == WDPage.PageType.Page ) && !page.isMaskMode()){
            checkHandleSnap(slot, changeLayoutHelper);
        }else if((page.getPageType() == WDPage.PageType.CoverFront) || (page.getPageType() == WDPage.PageType.CoverRear)
				|| ((page.getPageType() == WDPage.PageType.Page) && page.isMaskMode())){
            try {
                graphicSlotList = page.getTemplate().getPngSlots(page.getLayoutMode());
            }catch(Exception e){
                e.printStackTrace();
            }
        }

		if (slotBorderView != null)
		{
			slotBorderView.bind(page, slot, pageWidth, pageHeight,changeLayoutHelper,graphicSlotList);
		}

	}

    @Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Runs after super.draw so the raster borders appear above all child views.
		drawRasterBorders(canvas);
	}

    protected void checkHandleSnap(PhotoSlot slot,HandleFlags helper){
		if (slot==null) {
			Logger.e(TAG, "checkHandle--->slot==null!");
			return;
		}
        if(helper == null)
        {
			Logger.e(TAG, "checkHandle--->param==null!");
            return;
        }
         
        // A page dimension under 100 is multiplied by 100, so a width of 5 becomes 500 before the
        // 30 px threshold is applied.
        int pageWidth = (this.pageWidth<100)? ( this.pageWidth*100) : this.pageWidth;
        // Each other slot is tested against the selected one's edges. A flag that is already true
        // is never cleared here; it is cleared only by the reset when a different slot becomes
        // selected.
        int pageHeight = (this.pageHeight<100)? ( this.pageHeight*100) : this.pageHeight;
        int absDistince = 30;
        for (PhotoSlot item : page.getPhotoSlotList()) {
            if(slot.title.equalsIgnoreCase(item.title)){
                continue;
            }
            float distence = 0.0f;
            // show left border
            if(!helper.showLeft){
                // Example with pageWidth 1000: slot.x 0.5 gives a left edge at 500, and an item at
                // x 0.2 with width 0.29 has its right edge at 490. The distance is 10, which is
                // within 30, so showLeft becomes true.
                distence = Math.abs(slot.x * pageWidth - (item.x * pageWidth + item.width * pageWidth));
                if (distence <= absDistince) {
                    helper.showLeft = true;
                }
            }
            // show top border
            if(!helper.showTop){
                distence = Math.abs(slot.y * pageHeight - (item.y * pageHeight + item.height * pageHeight));
                if (distence <= absDistince) {
                    helper.showTop = true;
                }
            }
            //show right border
            if(!helper.showRight){
                distence = Math.abs((slot.x * pageWidth + slot.width * pageWidth) - (item.x * pageWidth));
                if (distence <= absDistince) {
                    helper.showRight = true;
                }
            }

            // show bottom border
            if(!helper.showBottom){
                distence = Math.abs((slot.y * pageHeight + slot.height * pageHeight) - (item.y * pageHeight));
                if (distence <= absDistince) {
                    helper.showBottom = true;
                }
            }
        }
    }
	
	/**
	 * Returns false only when both views exist and their tags differ. A missing view on either
	 * side yields true.
	 */
	protected boolean isClickDownOnHandle() {
		ImageView photoView = getImageViewByPhotoSlotName(currentSlotTag);
		if ( (gestureView!=null) && (photoView!=null) ) {
			if (!((String)gestureView.getTag()).equalsIgnoreCase((String)photoView.getTag())) {
				Logger.e(TAG, "isClickDownOnHandle--->different slot!");
				return false;
			}
		}
		return true;
	}
	protected synchronized boolean onHandleTouchDown(int i, int j) {
		if (!changeLayoutEditMode) {
			return false;
		}
		
		if (photoSlots==null || photoSlots.size()<=0) {
			Logger.e(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
			return false;
		}
		isClickDownOnHandle();
		currentSlot = this.getSelectedPhotoSlot();
		PhotoSlot tempSlotSource = currentSlot;
		
		RectF margin = page.getTemplate().getTextBounds();
		// The 80 px band around the touch x is half-open (i-40 to i+39) because Rect.contains
		// excludes the right and bottom edges. The y argument of 1 only has to fall inside the
		// full-height band, so this relies on pageHeight being greater than 1.
		Rect vertical_mid_rect = new Rect(i-40,0,i+40,pageHeight);
		// In enlarge modes, a touch within 40 px of the page's left or right edge grabs no
		// vertical edge.
		if ((page.getLayoutMode() == WDPage.LayoutMode.ModeEnlarge || page.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP) && (Math.abs(i) <= 40 || Math.abs(i-pageWidth) <= 40) ) {
			tempSlotSource.selected = false;
			tempSlotSource.modified = false; // 放大模式下边缘的中线不起作用
		}else{
			// In default modes, the guard lines are the margins, which are fractions of page size.
			// With margin.left 0.05 and pageWidth 1000, touches near x 50 are ignored.
			if ((page.getLayoutMode() == WDPage.LayoutMode.ModeDefault || page.getLayoutMode() == WDPage.LayoutMode.ModeDefaultCP)
					&& (Math.abs(i - margin.left*pageWidth) <= 40.0f || Math.abs(i-(pageWidth-margin.right*pageWidth)) <= 40.0f)) {
				tempSlotSource.selected = false;
				tempSlotSource.modified = false; // 默认模式下 边缘的中线不起作用
			} else { // normal mode
				// The flags mark which edge the touch grabbed: selected is the right edge,
				// modified the left, locked the top and visible the bottom. Example with i 300 and
				// pageWidth 1000: a slot at x 0.3 has its left edge at 300, which is inside the
				// band, so modified is true.
				tempSlotSource.selected = vertical_mid_rect.contains((int)(tempSlotSource.x*pageWidth+tempSlotSource.width*pageWidth), 1);
				tempSlotSource.modified = vertical_mid_rect.contains((int)(tempSlotSource.x*pageWidth), 1);
			}
		}

		Rect horizontal_mid_rect = new Rect(0,j-40,pageWidth,j+40);
		if ((page.getLayoutMode() == WDPage.LayoutMode.ModeEnlarge || page.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP)  && ( Math.abs(j) <= 40 || Math.abs(j - pageHeight) <= 40)  ) {
			tempSlotSource.locked = false; // 放大模式下边缘的中线不起作用
			tempSlotSource.visible = false;
		}else{	
			if ((page.getLayoutMode() == WDPage.LayoutMode.ModeDefault || page.getLayoutMode() == WDPage.LayoutMode.ModeDefaultCP)
					&& (Math.abs(j - margin.top*pageHeight) <= 40.0f || Math.abs(j-(pageHeight-margin.bottom*pageHeight)) <= 40.0f)) {
				tempSlotSource.locked = false; // 默认模式下边缘的中线不起作用
				tempSlotSource.visible = false;
			} else {
				tempSlotSource.locked = horizontal_mid_rect.contains(1, (int)(tempSlotSource.y*pageHeight));
				tempSlotSource.visible = horizontal_mid_rect.contains(1, (int)(tempSlotSource.y*pageHeight+tempSlotSource.height*pageHeight));
			}
		}
		
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		// This assumes photoSlots lines up index for index with the page's slot list and is at
		// least as long. A shorter cache throws IndexOutOfBoundsException.
		for (int index = 0; slots != null && index < slots.size(); index++) {
			PhotoSlot slot = slots.get(index);
			PhotoSlot photoSlot = photoSlots.get(index);
			if (tempSlotSource.title.equalsIgnoreCase(slot.title)) {
				slot.copyFrom(tempSlotSource);
				photoSlot.copyFrom(tempSlotSource);
			} else {
				// Every other slot's flags are cleared first. They are then set if one of its
				// edges lies within 30 px of the grabbed edge, either touching it as a neighbour
				// or lined up with it, so that these slots move together. The same result is
				// mirrored into the cached slot.
				slot.clearFlags();
				if (tempSlotSource.modified || tempSlotSource.selected) {
					if (tempSlotSource.modified) {
						slot.selected = Math.abs(tempSlotSource.x*pageWidth - (slot.x*pageWidth + slot.width*pageWidth)) <= 30.0f;
					}
					if (tempSlotSource.selected && !slot.selected) {
						slot.selected = Math.abs((tempSlotSource.x*pageWidth+tempSlotSource.width*pageWidth) - (slot.x*pageWidth+slot.width*pageWidth)) <= 30.0f;
					}
					photoSlot.selected = slot.selected;
					if (tempSlotSource.selected) {
						slot.modified = Math.abs(tempSlotSource.x*pageWidth+tempSlotSource.width*pageWidth - slot.x*pageWidth) <= 30.0f ;
					}
					if (tempSlotSource.modified && !slot.modified) {
						slot.modified = Math.abs(tempSlotSource.x*pageWidth - slot.x*pageWidth) <= 30.0f;
					}
					photoSlot.modified = slot.modified;
				}
				if (tempSlotSource.locked || tempSlotSource.visible) {
					if (tempSlotSource.locked) {
						slot.visible = Math.abs(tempSlotSource.y*pageHeight - (slot.y*pageHeight + slot.height*pageHeight)) <= 30.0f ;
					}
					if (tempSlotSource.visible && !slot.visible) {
						slot.visible = Math.abs(tempSlotSource.y*pageHeight+tempSlotSource.height*pageHeight - (slot.y*pageHeight+slot.height*pageHeight)) <= 30.0f;
					}
					photoSlot.visible = slot.visible;
					if (tempSlotSource.visible) {
						slot.locked = Math.abs(tempSlotSource.y*pageHeight+tempSlotSource.height*pageHeight - slot.y*pageHeight) <= 30.0f;
					}
					if (tempSlotSource.locked && !slot.locked) {
						slot.locked = Math.abs(tempSlotSource.y*pageHeight - slot.y*pageHeight) <= 30.0f;
					}
					photoSlot.locked = slot.locked;
				}
			}
		}
		findEdgeSlots();
		// Returns true only if the touch grabbed at least one edge of the selected slot.
		if (tempSlotSource.modified ||
				tempSlotSource.selected ||	
				tempSlotSource.locked ||
				tempSlotSource.visible) {
			return true;
		} else {
			return false;
		}
	}

    protected boolean optionEnabled = true;
    protected boolean isSwapping = false;

    /**
     * Picks the limiting slot for each handle side. Flags come from the cached slots and geometry
     * from the page's committed slots at the same index, so both lists must hold the same slots in
     * the same order and the page list must be at least as long as the cache. Ties keep the first
     * slot found because every comparison is strict.
     */
    protected synchronized void findEdgeSlots() {
        rightEdgeSlot = null;
        bottomEdgeSlot = null;
        leftEdgeSlot = null;
        topEdgeSlot = null;
        ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
        for (int i = 0; i < photoSlots.size(); i++) {
            PhotoSlot slot = slots.get(i);
            PhotoSlot slotC = photoSlots.get(i);

            if (slotC.selected) {
                if (rightEdgeSlot != null) {
                    // Right edge: the selected slot with the largest x.
                    if (rightEdgeSlot.x < slot.x) {
                        rightEdgeSlot = slot;
                    }
                } else {
                    rightEdgeSlot = slot;
                }
            }

            if (slotC.visible) {

                if (bottomEdgeSlot != null) {
                    // Bottom edge: the visible slot with the largest y.
                    if (bottomEdgeSlot.y < slot.y) {
                        bottomEdgeSlot = slot;
                    }
                } else {
                    bottomEdgeSlot = slot;
                }
            }
            if (slotC.modified) {

                if (leftEdgeSlot != null) {
                    // Left edge: the modified slot with the smallest width.
                    if (leftEdgeSlot.width > slot.width) {
                        leftEdgeSlot = slot;
                    }
                } else {
                    leftEdgeSlot = slot;
                }
            }

            if (slotC.locked) {
                if (topEdgeSlot != null) {
                    // Top edge: the locked slot with the smallest height.
                    if (topEdgeSlot.height > slot.height) {
                        topEdgeSlot = slot;
                    }
                } else {
                    topEdgeSlot = slot;
                }
            }
        }
    }

    // Resizes the slots whose handles are dragged to the given point and stores the result in the cached slots.
    protected synchronized void dynamicChangeLayout(int pointX, int pointY) {
        if (currentSlot == null) {
            Logger.e(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
            return;
        }
        if (photoSlots != null && photoSlots.size() > 0) {
            int new_x = pointX - downX;
            int new_y = pointY - downY;
            Logger.d(TAG, "doDynamicChangelayout--->new_x = " + new_x + ", new_y = " + new_y);

            ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
            int dHandleX = m_dragHandleX;
            int dHandleY = m_dragHandleY;
            boolean flag_x = false;
            boolean flag_y = false;
            if (slots != null) {
                for (int i = 0; i < slots.size(); ++i) {
                    PhotoSlot slot = slots.get(i);

                    // Per the side comments below, modified and selected mark left and right
                    // handles, and locked and visible mark top and bottom handles.
                    if (slot.modified || slot.selected) {
                        flag_x = true;
                    }
                    if (slot.locked || slot.visible) {
                        flag_y = true;
                    }
                }
            }
            Logger.d(TAG, "doDynamicChangelayout--->p_x = " + pointX + ", p_y = " + pointY);

            // In enlarge modes the point is held inside the bleed margin plus one handle size. For
            // example, pageWidth 1000, pageRect.left 0.05 and dragHandleX 20 keep pointX within
            // [70, 930].
            if ((page.getLayoutMode() == WDPage.LayoutMode.ModeEnlarge || page.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP)) {
                if (flag_x) { // preventChangeByFullBleed
                    if (pointX < (int) (dHandleX + pageRect.left * pageWidth)) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range < . p_x = " + pointX);
                        pointX = (int) (dHandleX + pageRect.left * pageWidth);
                    }
                    if (pointX > (pageWidth - (int) (dHandleX + pageRect.left * pageWidth))) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range > . p_x = " + pointX);
                        pointX = pageWidth - (int) (dHandleX + pageRect.left * pageWidth);
                    }
                    // Recomputed because the clamp may have moved pointX.
                    new_x = pointX - downX;

                }
                if (flag_y) {
                    if (pointY < (int) (dHandleY + pageRect.top * pageHeight)) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range < . p_y = " + pointY);
                        pointY = (int) (dHandleY + pageRect.top * pageHeight);
                    }
                    if (pointY > (pageHeight - (int) (dHandleY + pageRect.top * pageHeight))) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range > . p_y = " + pointY);
                        pointY = pageHeight - (int) (dHandleY + pageRect.top * pageHeight);
                    }
                    new_y = pointY - downY;
                }
            }

            // Slots with no image view or no handle flag keep their previous cached geometry.
            for (int i = 0; i < slots.size(); i++) { // for all slots, do change layout
                PhotoSlot slot = slots.get(i);
                PhotoSlot slotC = photoSlots.get(i);
                ImageView view = getImageViewByPhotoSlot(slot);
                if (view == null) {
                    Logger.e(TAG, "doDynamicChangelayout--->imageView = null! slot = " + slot.title);
                    continue;
                } else if (!(slot.modified || slot.locked || slot.selected || slot.visible)) {
                    Logger.d(TAG, "doDynamicChangelayout--->no need to move! slot = " + slot.title);
                    continue;
                }
                // Built from the committed slot, not the cache, so the drag offset applies to the
                // layout as it was at touch-down.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(slot.width * pageWidth), DisplayUtils.mathRound2Int(slot.height * pageHeight));
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.leftMargin = DisplayUtils.mathRound2Int(slot.x * pageWidth);
                lp.topMargin = DisplayUtils.mathRound2Int(slot.y * pageHeight);

                if (slot.modified) { // on left
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = " + slot.title);
                    // A width smaller than one handle size is never allowed. For example, a 300 px
                    // slot with dragHandleX 40 dragged by new_x 280 is held at 260, leaving 40 px.
                    // new_x is narrowed in place, so slots later in this loop use the narrowed
                    // offset.
                    if (new_x >= 0) {
                        if (slot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) ((slot.width * pageWidth) - dHandleX);
                        }
                        // A wider slot is also stopped by the narrowest left-handle slot, so a
                        // shared edge cannot collapse that slot either.
                        if (leftEdgeSlot != null && slot.width > leftEdgeSlot.width && leftEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) ((leftEdgeSlot.width * pageWidth) - dHandleX);
                        }
                    } else {
                        if (rightEdgeSlot != null && rightEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) (rightEdgeSlot.width * pageWidth - dHandleX) * -1;
                        }
                    }
                    // Moving the left edge shifts the margin and shrinks the width by the same
                    // amount, so the right edge stays put.
                    lp.leftMargin += new_x;
                    lp.width -= new_x;
                }

                if (slot.selected) { // on right
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnRight: name = " + slot.title);
                    if (new_x >= 0) {
                        if (leftEdgeSlot != null && leftEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) (leftEdgeSlot.width * pageWidth - dHandleX);
                        }
                    } else {
                        if (slot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) ((slot.width * pageWidth) - dHandleX) * -1;
                        }
                        if (rightEdgeSlot != null && slot.width > rightEdgeSlot.width && rightEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) (rightEdgeSlot.width * pageWidth - dHandleX) * -1;
                        }
                    }
                    lp.width += new_x;
                }

                if (slot.locked) { // on top
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnTop: name = " + slot.title);
                    if (new_y >= 0) {
                        if (slot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (slot.height * pageHeight - dHandleY);
                        }
                        if (topEdgeSlot != null && slot.height > topEdgeSlot.height && topEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) ((topEdgeSlot.height * pageHeight) - dHandleY);
                        }
                    } else {
                        if (bottomEdgeSlot != null && bottomEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (bottomEdgeSlot.height * pageHeight - dHandleY) * -1;
                        }
                    }
                    // Same rule for the top edge: the margin moves and the height takes up the
                    // difference.
                    lp.topMargin += new_y;
                    lp.height -= new_y;
                }
                if (slot.visible) { // on bottom
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = " + slot.title);
                    if (new_y >= 0) {
                        if (topEdgeSlot != null && topEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) ((topEdgeSlot.height * pageHeight) - dHandleY);
                        }
                    } else {
                        if (slot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (slot.height * pageHeight - dHandleY) * -1;
                        }
                        if (bottomEdgeSlot != null && slot.height > bottomEdgeSlot.height && bottomEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (bottomEdgeSlot.height * pageHeight - dHandleY) * -1;
                        }
                    }
                    lp.height += new_y;
                }
                // Stored as page fractions. For example, leftMargin 260 on a 1000 px page gives x
                // = 0.26.
                slotC.x = ((float) lp.leftMargin / (float) pageWidth);
                slotC.y = ((float) lp.topMargin / (float) pageHeight);
                slotC.width = ((float) lp.width / (float) pageWidth);
                slotC.height = ((float) lp.height / (float) pageHeight);

                invalidate();
                view.setLayoutParams(lp);
                changed = true;
                // The cast requires every slot view to be an ImageTouchView. Any other view type
                // throws ClassCastException.
                refreshImageTouchViewByCache((ImageTouchView) view, false);
            }
            return;
        }
        Logger.e(TAG, "doDynamicChangelayout--->m_photoSlotsCache==null!");
    }

    /**
     * Removes overlaps in the cache by shrinking only slot_i, never slot_j, for each later slot it
     * intersects. A slot is cut only when its bottom or right edge falls strictly inside the other
     * slot's span.
     */
    protected synchronized void validateSlotData() {
        for (int i = 0; i < photoSlots.size(); i++) {
            PhotoSlot slot_i = photoSlots.get(i);

            RectF r1 = new RectF(slot_i.x * pageWidth, slot_i.y * pageHeight, slot_i.x * pageWidth + slot_i.width * pageWidth, slot_i.y * pageHeight + slot_i.height * pageHeight);
            for (int j = i + 1; j < photoSlots.size(); j++) {
                PhotoSlot slot_j = photoSlots.get(j);

                RectF r2 = new RectF(slot_j.x * pageWidth, slot_j.y * pageHeight, slot_j.x * pageWidth + slot_j.width * pageWidth, slot_j.y * pageHeight + slot_j.height * pageHeight);
                if (RectF.intersects(r1, r2)) {
                    if (r1.bottom > r2.top && (r1.bottom) < r2.bottom) {
                        Logger.e(TAG, "validSlotData - vertical");
                        // Leaves a gap of 1% of page width in pixels. For example, width 1000,
                        // height 1500, r1.bottom 800 and r2.top 780 give (800 - 780 + 10) / 1500 ≈
                        // 0.02 subtracted from the height.
                        slot_i.height -= ((r1.bottom - r2.top + (pageWidth * 0.01f)) / pageHeight);
                    }
                    if (r1.right > r2.left && (r1.right) < r2.right) {
                        Logger.e(TAG, "validSlotData - horizontal");
                        slot_i.width -= ((r1.right - r2.left + (pageWidth * 0.01f)) / pageWidth);
                    }
                }
            }
            // A negative width is rebuilt from the gap to a slot on the same row (y within 0.01)
            // lying to its right. Once the first value is positive, only a smaller one replaces
            // it, so the nearest such slot wins. With no such slot the width stays negative.
            if (slot_i.width < 0) {
                for (int j = 0; j < photoSlots.size(); j++) {
                    PhotoSlot slot_j = photoSlots.get(j);
                    // Slots are matched by title ignoring case, so two slots whose titles differ
                    // only in case skip each other.
                    if (!slot_i.title.equalsIgnoreCase(slot_j.title)) {
                        if (Math.abs(slot_i.y - slot_j.y) <= 0.01f && slot_i.x < slot_j.x) {
                            float new_width = slot_j.x - 0.01f - slot_i.x;
                            if ((new_width < slot_i.width && slot_i.width > 0) || slot_i.width < 0) {
                                slot_i.width = new_width;
                            }
                        }
                    }
                }
            }

            // Same repair for height, using a slot in the same column (x within 0.01) below it.
            if (slot_i.height < 0) {
                for (int j = 0; j < photoSlots.size(); j++) {
                    PhotoSlot slot_j = photoSlots.get(j);
                    if (!slot_i.title.equalsIgnoreCase(slot_j.title)) {
                        if (Math.abs(slot_i.x - slot_j.x) <= 0.01f && slot_i.y < slot_j.y) {
                            float new_height = slot_j.y - 0.01f - slot_i.y;
                            if ((new_height < slot_i.height && slot_i.height > 0) || slot_i.height < 0) {
                                slot_i.height = new_height;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the cache back to the page, giving the page a new PhotoSlot for each title. The menu
     * is enabled only if a drag changed something since the last commit. changed is reset only
     * when a listener is set.
     */
    public synchronized void commitSlotData() {
        for (int i = 0; i < photoSlots.size(); i++) { // write to orignal
            PhotoSlot slotC = photoSlots.get(i);
            PhotoSlot slot = new PhotoSlot();
            slot.copyFrom(slotC);
            page.putSlot(slotC.title, slot);
            page.storeSlot(slotC);
        }
        if (photoBookListener != null) {
            photoBookListener.setMenuEnabled(changed);
            changed = false;
        }
    }

    /**
     * The cache holds new PhotoSlot objects so that dragging edits them and not the page until
     * commitSlotData. If the page has no slot list, the cache stays empty.
     */
    protected void savePhotoSlotsToCache() {
        if (photoSlots.size() > 0) {
            photoSlots.clear();
        }
        ArrayList<PhotoSlot> originalSlots = page.getPhotoSlotList();
        if (originalSlots == null) {
            Logger.e(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
            return;
        }
        for (PhotoSlot slot : originalSlots) {
            PhotoSlot slotC = new PhotoSlot(slot);
            photoSlots.add(slotC);
        }
    }

    protected void updateSlotVisibility(boolean showDashedBorder) {
        for (int i = 0; i < photoSlots.size(); i++) {
            PhotoSlot slot_i = photoSlots.get(i);
            ImageView view = deleteButtonViews.get(slot_i.title);
            if (view != null) {
                // Social books show the button by the resolution check and ignore
                // showDashedBorder.
                if (pageModel != null && pageModel.isSocialBook()){
                    view.setVisibility( shouldCheckResolution() ? VISIBLE : GONE);
                }else {
                    view.setVisibility((showDashedBorder) ? VISIBLE : GONE);
                }
            }
        }
    }

    /**
     * isSwapping is set only when the animation starts, so calls made before that are not blocked.
     * Every other early exit still calls onSwapPhotoFinished so the caller's state is reset.
     */
    protected void swapPhoto(final ImageTouchView from, final ImageTouchView to) {
        if (isSwapping) {
            Logger.e(TAG, "swapPhoto: isSwapping = true");
            return;
        } else if (from == null) {
            onSwapPhotoFinished();

            Logger.e(TAG, "swapPhoto--->from==null!");
            return;
        } else if (to == null) {
            onSwapPhotoFinished();

            Logger.e(TAG, "swapPhoto--->to==null!");
            return;
        }
        // Both view tags must be slot name strings. Any other tag type throws ClassCastException.
        String fromSlotName = (String) from.getTag();
        String toSlotName = (String) to.getTag();
        Logger.d(TAG, "swapPhoto--->" + fromSlotName + " to " + toSlotName);
        if (fromSlotName.equalsIgnoreCase(toSlotName)) {
            Logger.d(TAG, "swapPhoto--->same slot!");
            onSwapPhotoFinished();

            return;
        }
        PageEditHelper from_maskHelper = from.getMaskHelper();
        PageEditHelper to_maskHelper = to.getMaskHelper();
        WDPhoto from_photo = page.findPhotoBySlot(fromSlotName);
        WDPhoto to_photo = page.findPhotoBySlot(toSlotName);
        // A view that will receive no photo drops its mask helper. to will hold from_photo, and
        // from will hold to_photo.
        if (from_photo == null) {
            to.clearMaskHelper();
        }
        if (to_photo == null) {
            from.clearMaskHelper();
        }

        if (from_photo == null) {
            Logger.e(TAG, "swapPhoto--->photo_from==null!");
        } else {
            from_photo.setSlot(toSlotName);
        }
        if (to_photo == null) {
            Logger.e(TAG, "swapPhoto--->photo_to==null!");
        } else {
            to_photo.setSlot(fromSlotName);
        }

        Bitmap bitmap = null;
        if (from.getDrawable() != null) {
            // The drawable must be a BitmapDrawable for this cast.
            bitmap = ((BitmapDrawable) from.getDrawable()).getBitmap();
        }
        // The dragged photo's bitmap is fitted to the target slot on the drag image. The target's
        // bitmap is fitted to the source slot on a temporary view that animates the other way.
        final PageEditHelper from_editHelper = createSlotEditHelper(getPhotoSlotBySlotName(toSlotName), dragImageView, bitmap);
        final ImageTouchView imageView_temp = new ImageTouchView(getContext());
        imageView_temp.setSlotName(toSlotName);
        imageView_temp.setPhotoEditListener(this);

        bitmap = null;
        if (to.getDrawable() != null) {
            bitmap = ((BitmapDrawable) to.getDrawable()).getBitmap();
        }
        final PageEditHelper to_editHelper = createSlotEditHelper(getPhotoSlotBySlotName(fromSlotName), imageView_temp, bitmap);

        List<Animator> animations = new ArrayList<>();
        FrameLayout.LayoutParams ltp_from = createElementLayoutParams((RasterArea) getPhotoSlotBySlotName(fromSlotName));
        FrameLayout.LayoutParams ltp_to = createElementLayoutParams((RasterArea) getPhotoSlotBySlotName(toSlotName));
        if (containerLayout != null) {
            // temp image to image animation
            animations.add(animateSwapImages(to, imageView_temp, ltp_from, ltp_to, to_maskHelper, to_editHelper));
            containerLayout.bringChildToFront(dragImageView);
        }
        // drag image -> target slot animation
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = containerX + ltp_to.leftMargin;
        // Window coordinates include the status bar while the container offsets do not, so its
        // height is taken off when it is shown.
        params.y = containerY - (DisplayUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) + ltp_to.topMargin; // fix offset of part of status bar
        params.width = ltp_to.width;
        params.height = ltp_to.height;

        animations.add(animateDragImageTo(params));
        if (from_maskHelper != null) {
            dragImageView.setScaleType(ImageView.ScaleType.MATRIX);
            dragImageView.setInitialMaskHelper(from_maskHelper);
            Animator fitAnimation = dragImageView.createFitAnimator(from_editHelper, true);
            if (fitAnimation != null) {
                animations.add(fitAnimation);
            }
        } else {
            dragImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        from.setPhoto(to_photo);
        to.setPhoto(from_photo);

        // The target stays hidden until the animation ends so that only the moving images are
        // seen.
        to.setVisibility(View.GONE);
        refresh();
        // The outer view's refresh is posted so it runs after this one. It is skipped while the
        // highlighted flag is set.
        if (viewFlags == null || !viewFlags.highlighted) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (outerView != null)
                        outerView.refresh();
                }
            });
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        // All swap animations run together over 200 ms.
        set.setDuration(200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator arg0) {
                isSwapping = true;
            }

            public void onAnimationRepeat(Animator arg0) {

            }

            public void onAnimationEnd(Animator arg0) {
                isSwapping = false;
                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.VISIBLE);
                onSwapPhotoFinished();
            }

            public void onAnimationCancel(Animator arg0) {
                onSwapPhotoFinished();
            }
        });

        set.start();
    }
    protected boolean allowDrag = true;
    protected HashMap<String, RelativeLayout> captionContainers = new HashMap<>();
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<>();
    protected HashMap<String, Boolean> slotLoadedMap = new HashMap<>();
    protected boolean showPhotoSlots = true;
    protected boolean isDragging = false;
    protected boolean readOnly = false;
    protected boolean showCaptions = true;

    interface OnCompleteCallback {
        void onComplete();
    }

    /**
     * Defaults load only photos, with the cache on. Captions, background and forced reload have
     * setters; graphics and overlays keep their defaults.
     */
    public static class PageLoadOptions {
        private boolean loadPhotos = true;
        private boolean loadCaptions = false;
        private boolean loadGraphics = false;
        private boolean loadBackground = false;
        private boolean loadOverlays = false;
        private boolean forceReload = false;
        private boolean useCache = true;
        private boolean highQuality = false;

        public boolean isLoadPhotos() {
            return loadPhotos;
        }

        public boolean isLoadCaptions() {
            return loadCaptions;
        }

        public void setLoadCaptions(boolean loadCaptions) {
            this.loadCaptions = loadCaptions;
        }

        public boolean isLoadGraphics() {
            return loadGraphics;
        }

        public boolean isLoadBackground() {
            return loadBackground;
        }

        public void setLoadBackground(boolean loadBackground) {
            this.loadBackground = loadBackground;
        }

        public boolean isLoadOverlays() {
            return loadOverlays;
        }

        public boolean isForceReload() {
            return forceReload;
        }

        public void setForceReload(boolean forceReload) {
            this.forceReload = forceReload;
        }

        public void setUseCache(boolean useCache) {
            this.useCache = useCache;
        }
    }

    /**
     * While a swap animation runs, the drag image and the hidden source view are left alone. Once
     * the swap is over, the source slot view is shown again and the floating copy is removed.
     */
    protected void onSwapPhotoFinished() {
        if (this.isSwapping) {
            Logger.e(TAG, "onSwapPhotoFinished: isSwapping = true");
        } else {
            if (this.gestureView != null) {
                this.gestureView.setVisibility(View.VISIBLE);
            }
            removeDragImage();
        }
    }

    /**
     * Moves and resizes the drag image from its current params to the given ones. The caller must
     * start the returned set.
     */
    protected AnimatorSet animateDragImageTo(WindowManager.LayoutParams params) {
        int width = this.dragImageParams.width;
        int height = this.dragImageParams.height;
        int left = this.dragImageParams.leftMargin;
        int top = this.dragImageParams.topMargin;
        ValueAnimator moveAnim = ValueAnimator.ofInt(left, params.x);
        moveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only this listener calls updateViewLayout. The other three listeners just change
                // the shared params, so they rely on this call to apply them.
                WDPageView.this.dragImageParams.leftMargin = ((Integer) animation.getAnimatedValue()).intValue();
                WDPageView.this.containerLayout.updateViewLayout(WDPageView.this.dragImageView, WDPageView.this.dragImageParams);
            }
        });
        ValueAnimator moveAnim2 = ValueAnimator.ofInt(top, params.y);
        moveAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WDPageView.this.dragImageParams.topMargin = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        ValueAnimator sizeAnim = ValueAnimator.ofInt(new int[]{width, params.width});
        sizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WDPageView.this.dragImageParams.width = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        ValueAnimator sizeAnim2 = ValueAnimator.ofInt(new int[]{height, params.height});
        sizeAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WDPageView.this.dragImageParams.height = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(new Animator[]{moveAnim, moveAnim2, sizeAnim, sizeAnim2});
        return animator;
    }

    /**
     * Animates a copy of iv's bitmap from slot 2's rectangle to slot 1's rectangle inside the drag
     * container. iv must hold a BitmapDrawable, or the cast fails. containerLayout must already
     * exist.
     */
    protected AnimatorSet animateSwapImages(ImageTouchView iv, final ImageTouchView iv2, FrameLayout.LayoutParams layoutParams1, FrameLayout.LayoutParams layoutParams2, PageEditHelper info1, PageEditHelper info2) {
        iv2.setImageBitmap(((BitmapDrawable) iv.getDrawable()).getBitmap());
        if (info1 != null) {
            iv2.setInitialMaskHelper(info1);
        } else {
            iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        final FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(layoutParams2.width, layoutParams2.height);
        startParams.leftMargin = this.containerX + layoutParams2.leftMargin;
        // Container coordinates include the status bar. When the bar is shown, its height is taken
        // off so the copy lines up with the slot on screen.
        startParams.topMargin = (DisplayUtils.isStatusBarShown(getContext()) ? -this.statusBarHeight : 0) + (this.containerY + layoutParams2.topMargin);
        final FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(layoutParams1.width, layoutParams1.height);
        endParams.leftMargin = this.containerX + layoutParams1.leftMargin;
        endParams.topMargin = (this.containerY + (DisplayUtils.isStatusBarShown(getContext()) ? -this.statusBarHeight : 0)) + layoutParams1.topMargin;
        // 51 is Gravity.TOP | Gravity.LEFT, so the margins act as absolute x/y.
        endParams.gravity = 51;
        this.containerLayout.addView(iv2);
        ValueAnimator moveAnim1 = ValueAnimator.ofInt(new int[]{startParams.leftMargin, endParams.leftMargin});
        ValueAnimator moveAnim2 = ValueAnimator.ofInt(new int[]{startParams.topMargin, endParams.topMargin});
        ValueAnimator sizeAnim1 = ValueAnimator.ofInt(new int[]{startParams.width, endParams.width});
        ValueAnimator sizeAnim2 = ValueAnimator.ofInt(new int[]{startParams.height, endParams.height});
        moveAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // endParams is the live layout of iv2. The final rectangle is captured in the
                // animator ranges above, before any update changes these fields.
                endParams.leftMargin = ((Integer) animation.getAnimatedValue()).intValue();
                WDPageView.this.containerLayout.updateViewLayout(iv2, endParams);
            }
        });
        moveAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.topMargin = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        sizeAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.width = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        sizeAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.height = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        // The fit animation is optional. When it is null, only the rectangle animates.
        Animator imgAnim = iv2.createFitAnimator(info2, true);
        List<Animator> animators = new ArrayList<>();
        animators.add(moveAnim1);
        animators.add(moveAnim2);
        animators.add(sizeAnim1);
        animators.add(sizeAnim2);
        if (imgAnim != null) {
            animators.add(imgAnim);
        }
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(animators);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                WDPageView.this.containerLayout.removeView(iv2);
            }
        });
        return animator;
    }

    /**
     * Shows the bitmap in a full-screen overlay window so it can follow the finger over other
     * views.
     */
    protected void showDragImage(Bitmap bitmap, int offsetX, int offsetY) {
        int alpha;
        this.dragWindowParams = new WindowManager.LayoutParams();
        // -3 is PixelFormat.TRANSLUCENT, so the window is transparent outside the image.
        this.dragWindowParams.format = -3;
        this.dragWindowParams.gravity = 51;
        // Maps the stored transparency setting to an alpha percentage. Lower settings get a bigger
        // boost: 50 becomes 70, the default 75 becomes 85, and 90 stays 90.
        int transparency = AppPreferences.instance().getInt("page_dragging_transparency", 75);
        if (transparency <= 60) {
            alpha = transparency + 20;
        } else if (transparency <= 75) {
            alpha = transparency + 10;
        } else {
            alpha = transparency;
        }
        // The boosted branches top out at 85, so this cap only applies when the stored setting is
        // above 100.
        if (alpha > 100) {
            alpha = 100;
        }
        this.dragWindowParams.alpha = ((float) alpha) / 100.0f;
        // 24 is FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE. The overlay takes no input, so touch
        // events keep reaching this view while it drags.
        this.dragWindowParams.flags = 24;
        this.dragWindowParams.width = -1;
        this.dragWindowParams.height = -1;
        int viewWidthOffset = 0;
        try {
            // Horizontal offset of the root's first child. If it cannot be read, the offset falls
            // back to 0.
            viewWidthOffset = PageViewUtils.getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dragWindowParams.x = 0;
        this.dragWindowParams.y = this.statusBarHeight;
        this.dragImageParams = new FrameLayout.LayoutParams(this.dragWindowParams.width, this.dragWindowParams.height);
        // The image is drawn captionInsetPx larger than the slot, so it is shifted back by half
        // the inset to stay centred under the finger. onDragItem uses the same formula and the two
        // must stay in step.
        this.dragImageParams.leftMargin = (((offsetX - this.touchOffsetX) + this.containerX) - (captionInsetPx / 2)) + viewWidthOffset;
        this.dragImageParams.topMargin = (((offsetY - this.touchOffsetY) + this.containerY) - (captionInsetPx / 2)) - (DisplayUtils.isStatusBarShown(getContext()) ? this.statusBarHeight : 0);
        this.dragImageParams.gravity = 51;
        if (this.gestureView != null) {
            // gestureView being non-null implies a selected slot here. Slot sizes are page
            // fractions: width 0.4 on a 1000 px page with a 20 px inset gives 420 px.
            PhotoSlot slot = getSelectedPhotoSlot();
            this.dragImageParams.width = DisplayUtils.mathRound2Int(((float) captionInsetPx) + (slot.width * ((float) this.pageWidth)));
            this.dragImageParams.height = DisplayUtils.mathRound2Int(((float) captionInsetPx) + (slot.height * ((float) this.pageHeight)));
        } else {
            // -2 is WRAP_CONTENT. With no selected slot, the bitmap keeps its own size.
            this.dragImageParams.width = -2;
            this.dragImageParams.height = -2;
        }
        this.dragImageView = new ImageTouchView(getContext());
        this.dragImageView.setImageBitmap(bitmap);
        this.dragImageView.setAlpha(this.dragWindowParams.alpha);
        // A new container is made for every drag. removeDragImage is what takes it out of the
        // window manager.
        this.containerLayout = new FrameLayout(getContext());
        this.containerLayout.setAlpha(this.dragWindowParams.alpha);
        this.containerLayout.addView(this.dragImageView, this.dragImageParams);
        this.windowManager.addView(this.containerLayout, this.dragWindowParams);
    }

    protected void removeDragImage() {
        if (this.isSwapping) {
            Logger.e(TAG, "removeDragImage: isSwapping = true");
        } else if (this.dragImageView != null) {
            // Removal is posted, so the window goes away after the current event finishes. The
            // fields are cleared only then, inside the runnable.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!(WDPageView.this.windowManager == null || WDPageView.this.containerLayout == null)) {
                        WDPageView.this.windowManager.removeView(WDPageView.this.containerLayout);
                    }
                    WDPageView.this.dragImageView = null;
                    WDPageView.this.containerLayout = null;
                }
            });
        }
    }

    /**
     * Moves the drag image to follow the finger and highlights the slot under it. The slot being
     * dragged is never highlighted.
     */
    protected void onDragItem(int offsetX, int offsetY) {
        Logger.e(TAG, "onDragItem--->" + offsetX + ", " + offsetY);
        // Drag events can arrive before showDragImage or after removeDragImage has run.
        if (this.dragImageView == null || this.containerLayout == null) {
            Logger.e(TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }
        ImageTouchView touchView = findImageTouchViewAt(offsetX, offsetY);
        if (!(touchView == null || touchView.getTag() == null || touchView.getTag().equals(this.currentSlotTag))) {
            this.highlightedTag = (String) touchView.getTag();
            invalidate();
        }
        int viewWidthOffset = 0;
        try {
            viewWidthOffset = PageViewUtils.getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dragImageParams.leftMargin = (((offsetX - this.touchOffsetX) + this.containerX) - (captionInsetPx / 2)) + viewWidthOffset;
        this.dragImageParams.topMargin = (((offsetY - this.touchOffsetY) + this.containerY) - (captionInsetPx / 2)) - (DisplayUtils.isStatusBarShown(getContext()) ? this.statusBarHeight : 0);
        this.containerLayout.updateViewLayout(this.dragImageView, this.dragImageParams);
    }

    public void enableLayoutEdit() {
        setIsChangeLayoutEditMode(true);
        setIsDrawFocusBorder(true);
        if (this.gestureView == null) {
            this.gestureView = getM_gesture_imageView();
        }
        if (this.gestureView != null) {
            // The slot cache is saved only when a slot view is available to edit.
            savePhotoSlotsToCache();
            invalidate();
        }
    }

    public void disableLayoutEdit() {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(false);
        invalidate();
    }

    public void selectSlotByName(String slotName) {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(true);
        this.gestureView = (ImageTouchView) getImageViewByPhotoSlotName(slotName);
        if (this.gestureView != null) {
            savePhotoSlotsToCache();
            invalidate();
        }
    }

    /**
     * Recolours every graphic slot view. Tintable slots take a per-slot colour when one is set.
     * Keep-original slots lose any filter. All other slots get a MULTIPLY filter with the given
     * colour.
     */
    public void setCoverPngColor(int color) {
        if (this.graphicSlotViews == null || this.graphicSlotViews.size() <= 0) {
            Logger.e(TAG, "setCoverPngColor--->graphicSlotViews==null!");
            return;
        }
        if (getWDPage() == null) {
            Logger.e(TAG, "setCoverPngColor: page is null");
            return;
        }
        for (Map.Entry<String, ImageView> entry : this.graphicSlotViews.entrySet()) {
            GraphicSlot slot = getGraphicSlotBySlotName(entry.getKey());
            if (!(slot == null || entry.getValue() == null)) {
                entry.getValue().setScaleType(ImageView.ScaleType.FIT_XY);
                if (slot.isTintable()) {
                    int colorToUse = color;
                    // On split layouts or raster-coloured slots, only the page's raster colour is
                    // used. A slot with no raster colour is skipped and keeps its current look.
                    if (getWDPage().isSplitPageLayout() || slot.isRasterColored()) {
                        if (TextUtils.isEmpty(getWDPage().getRasterColorForSlot(slot.name))) {
                            continue;
                        }
                        colorToUse = DisplayUtils.colorWithHexString(getWDPage().getRasterColorForSlot(slot.name));
                    } else {
                        // Otherwise the slot's caption colour, when set, overrides the colour
                        // passed in.
                        String colorStr = getWDPage().getCaptionColor(slot.name);
                        if (!TextUtils.isEmpty(colorStr)) {
                            colorToUse = DisplayUtils.colorWithHexString(colorStr);
                        }
                    }
                    Drawable drawable = entry.getValue().getDrawable();
                    if (drawable != null) {
                        Drawable wrappedIcon = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(wrappedIcon, colorToUse);
                        wrappedIcon.invalidateSelf();
                        entry.getValue().setImageDrawable(wrappedIcon);
                    }
                } else if (slot.isKeepOriginalColor()) {
                    entry.getValue().clearColorFilter();
                } else {
                    Drawable drawable2 = entry.getValue().getDrawable();
                    if (drawable2 != null) {
                        // Removes any tint wrapper left by an earlier tintable pass, so only the
                        // colour filter applies.
                        Drawable unwrappedDrawable = DrawableCompat.unwrap(drawable2);
                        unwrappedDrawable.invalidateSelf();
                        entry.getValue().setImageDrawable(unwrappedDrawable);
                    }
                    entry.getValue().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Crops the slot's share of the page-wide pattern image and multiplies it with maskBitmap. The
     * result is the slot's image.
     */
    private void applyPngOverlay(final WDPage page, final String patternPath, final Bitmap maskBitmap, final GraphicSlot slot, final ImageView iv) {
        loadImageCached(patternPath, iv, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                WDPageView.this.markPhotoLoaded(slot.name);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap == null) {
                    WDPageView.this.markPhotoLoaded(slot.name);
                } else if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
                    Logger.e(WDPageView.TAG, "onLoadingComplete: pageview png loaded too late");
                } else {
                    float f;
                    // Negative slot origins are clamped to 0 and the size is cut so the crop ends
                    // at 1.0. For example, x 0.8 with width 0.3 gives 0.2, so a 1000 px pattern is
                    // cropped from 800 for 200 px.
                    if (slot.x < 0.0f) {
                        f = 0.0f;
                    } else {
                        f = slot.x;
                    }
                    float f2;
                    if (slot.y < 0.0f) {
                        f2 = 0.0f;
                    } else {
                        f2 = slot.y;
                    }
                    float finalRatioW = f + slot.width > 1.0f ? 1.0f - f : slot.width;
                    float finalRatioH = f2 + slot.height > 1.0f ? 1.0f - f2 : slot.height;
                    int iStartX = DisplayUtils.mathRound2Int(((float) bitmap.getWidth()) * f);
                    int iStartY = DisplayUtils.mathRound2Int(((float) bitmap.getHeight()) * f2);
                    int iWidth = DisplayUtils.mathRound2Int(((float) bitmap.getWidth()) * finalRatioW);
                    int iHeight = DisplayUtils.mathRound2Int(((float) bitmap.getHeight()) * finalRatioH);
                    // Rounding can push the crop one pixel past the bitmap edge. createBitmap
                    // would reject that.
                    if (iStartX + iWidth > bitmap.getWidth()) {
                        iWidth = bitmap.getWidth() - iStartX;
                    }
                    if (iStartY + iHeight > bitmap.getHeight()) {
                        iHeight = bitmap.getHeight() - iStartY;
                    }
                    if (iStartX >= 0 && iStartY >= 0 && iWidth > 0 && iHeight > 0) {
                        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, iStartX, iStartY, iWidth, iHeight);
                        int iTargetWidth = DisplayUtils.mathRound2Int(((float) WDPageView.this.pageWidth) * finalRatioW);
                        int iTargetHeight = DisplayUtils.mathRound2Int(((float) WDPageView.this.pageHeight) * finalRatioH);
                        if (iTargetWidth > 0 && iTargetHeight > 0) {
                            Bitmap resultBitmap = Bitmap.createBitmap(iTargetWidth, iTargetHeight, Bitmap.Config.ARGB_8888);
                            Canvas cacheCanvas = new Canvas(resultBitmap);
                            // 1 is Paint.ANTI_ALIAS_FLAG.
                            Paint p = new Paint(1);
                            cacheCanvas.drawColor(0);
                            // 31 is Canvas.ALL_SAVE_FLAG. The offscreen layer keeps the MULTIPLY
                            // blend between the pattern and the mask only.
                            int saveCount = cacheCanvas.saveLayer(new RectF(0.0f, 0.0f, (float) iTargetWidth, (float) iTargetHeight), p, 31);
                            cacheCanvas.drawBitmap(bitmap2, null, new RectF(0.0f, 0.0f, (float) iTargetWidth, (float) iTargetHeight), p);
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                            cacheCanvas.drawBitmap(maskBitmap, null, new RectF(0.0f, 0.0f, (float) iTargetWidth, (float) iTargetHeight), p);
                            p.setXfermode(null);
                            cacheCanvas.restoreToCount(saveCount);
                            iv.setImageBitmap(resultBitmap);
                            iv.setScaleType(ImageView.ScaleType.FIT_XY);
                            iv.clearColorFilter();
                            WDPageView.this.markPhotoLoaded(slot.name);
                        }
                    }
                }
            }
        }, slot.isCacheable());
    }

    /**
     * Looks first in the template's caption slots for the current layout mode, and the first name
     * match wins. "dedication" falls back to the page's dedication slot. The page must be set.
     */
    public TextSlot getCaptionSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "getCaptionSlotBySlotName--->slotName = null!");
            return null;
        }
        LayoutTemplate tpl = this.page.getTemplate();
        if (tpl != null) {
            ArrayList<TextSlot> captionSlots = tpl.getCaptionSlots(this.page.getLayoutMode());
            if (captionSlots != null) {
                Iterator<TextSlot> it = captionSlots.iterator();
                while (it.hasNext()) {
                    TextSlot slot = it.next();
                    if (slot.title.equals(slotName)) {
                        return slot;
                    }
                }
            }
        }
        if (TextUtils.equals(slotName, "dedication")) {
            return this.page.getDedicationSlot();
        }
        return null;
    }
    protected ImageView backgroundImageView;
    protected ImageView foregroundImageView;

    /**
     * Returns null when either argument is null, so callers must handle a missing result. It needs
     * windowManager to be set, because the screen size is read without a null check.
     */
    protected CaptionTextFitter.FitResult computeCaptionFontSize(TextSlot slot, TextView editText) {
        if (slot == null || editText == null) {
            Logger.e(TAG, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }

        // captionEditor is one shared instance and its fields are overwritten on every call.
        // Fields not set below, such as forceRefit and baseWidth from the spine path, keep
        // whatever an earlier call left in them.
        if (captionEditor == null) {
            captionEditor = new CaptionTextFitter();
        }

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
         captionEditor.slotKey = slot.title;
         captionEditor.pageSize = new SizeF(pageWidth, pageHeight);
         captionEditor.page = getWDPage();
         captionEditor.textContent = editText.getText() == null ? "" : editText.getText().toString();
         // Auto-fitting is enabled only on the front cover. On other pages the fitter gets the
         // text without fit enabled.
         captionEditor.fitEnabled = page.getPageType() == WDPage.PageType.CoverFront;
         // The bounds are in page pixels. For example, pageWidth 600 with widthRatio 0.5 gives a
         // 300 px wide box.
         captionEditor.bounds = new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height);
         captionEditor.referenceBounds = new RectF(0, 0, screenWidth, screenHeight);
         captionEditor.useScreenSize = false;
         if (viewFlags != null && viewFlags.highlighted && slot instanceof PageLayout) {            
             PageLayout dpl = DimensionHelper.getInstance().buildSpineCaption();
             captionEditor.forceRefit = true;
             // The base width is taken from pageHeight, not pageWidth. With pageHeight 800 and
             // baseHeightRatio 0.05, baseHeight is 40 and the bounds are ratios of those two
             // numbers.
             captionEditor.baseWidth = pageHeight;
             captionEditor.baseHeight = pageHeight*dpl.ratio;
             captionEditor.bounds = new RectF(captionEditor.baseWidth*dpl.x, captionEditor.baseHeight*dpl.y,
                     captionEditor.baseWidth*dpl.x + captionEditor.baseWidth*dpl.width, captionEditor.baseHeight*dpl.y + captionEditor.baseHeight*dpl.height);
             // This path trims with forceRefit on and returns early, so fitCaption is never
             // reached for it.
             return captionEditor.trimToFit();
         }
         return captionEditor.fitCaption();
    }

    protected CaptionTextFitter.MultiLineFontParam computeSocialCaptionFontSize(TextSlot slot, TextView editText) {
        if (slot == null || editText == null) {
            Logger.e(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        }

        if (captionEditor == null) {
            captionEditor = new CaptionTextFitter();
        }

        SizeF screenSizeT = CaptionTextFitter.getScreenBaseLineSize(getContext());
        captionEditor.slotKey = slot.title;
        captionEditor.pageView = this;
        captionEditor.page = getWDPage();
        captionEditor.textContent = editText.getText() == null ? "" : editText.getText().toString();
        captionEditor.fitEnabled = page.getPageType() == WDPage.PageType.CoverFront;
        captionEditor.bounds = new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height);
        captionEditor.referenceBounds = new RectF(0, 0, screenSizeT.getWidth(), screenSizeT.getHeight());
        captionEditor.useScreenSize = false;

        // Comment-kind social slots are fitted in a different mode from the other social kinds,
        // selected by this flag.
        return captionEditor.fitMultiLineText(slot.socialKind == TextSlot.SocialKind.Comments);
    }

    /**
     * static method for setting caption text color for cover page
     */
    public static void getProperCaptionColorForCover(WDPageView view, WDPage wdPage) {
        if (wdPage == null) {
            return;
        }

        LayoutTemplate template = wdPage.getTemplate();
        try {
            List<TextSlot> textSlotList = template.getCaptionSlots(wdPage.getLayoutMode());
            if (textSlotList == null || textSlotList.size() <= 0) {
                return;
            }
            String tmpColor = null;
            // overlap mode
            if (template.isOverlap()) {
                List<PhotoSlot>  photoSlotList = wdPage.getPhotoSlotList();
                if(photoSlotList != null && photoSlotList.size() > 0) {
                    ImageView v = view.getImageViewByPhotoSlot(photoSlotList.get(0));
                    if(v != null) {
                        Bitmap bmp = PageViewUtils.getImageViewBitmap(v);
                        if (bmp != null) {
                            tmpColor = findCaptionColorOnImage(wdPage, photoSlotList.get(0), textSlotList.get(0), bmp);
                        }
                    }
                }
            }

            String selectColor = DisplayUtils.hexStringForColor(Color.WHITE);
            // find proper color from config, baseOnBgColor
            int[] colorConfig = DeveloperPreference.getCatptionColors(DisplayUtils.hexStringForColor(wdPage.getSolidColor()));
            if (colorConfig != null && colorConfig.length > 0) {
                selectColor = DisplayUtils.hexStringForColor(colorConfig[0]);
            }

            // Caches the sampled colour per photoSlotKey, so each linked photo's bitmap is
            // analysed only once even when several captions share it.
            HashMap<String, String> temMap = new HashMap<>();
            for (TextSlot slot : textSlotList) {
                WDCaption caption = wdPage.findCaptionByName(slot.title);
                if (caption != null) {
                    try {
                        // set caption color
                        if (template.isOverlap()) {
                            if (!TextUtils.isEmpty(tmpColor)) {
                                caption.setColor(tmpColor);
                            } else {
                                caption.setColor(selectColor);
                            }
                        } else {
                            if (slot.isPhotoLinked()) {
                                if (!TextUtils.isEmpty(temMap.get(slot.overlapSlotName))) {
                                    caption.setColor(temMap.get(slot.overlapSlotName));
                                } else {
                                    ImageView v = view.getImageViewByPhotoSlot(wdPage.getPhotoSlot(slot.overlapSlotName));
                                    Bitmap bmp = null;
                                    if(v != null) {
                                        bmp = PageViewUtils.getImageViewBitmap(v);
                                    }
                                    String tmptmpColor = findCaptionColorOnImage(wdPage, wdPage.getPhotoSlot(slot.overlapSlotName), slot, bmp);
                                    if (!TextUtils.isEmpty(tmptmpColor)) {
                                        temMap.put(slot.overlapSlotName, tmptmpColor);
                                        caption.setColor(tmptmpColor);
                                    } else {
                                        // A missing bitmap or an empty sample falls back to the
                                        // config or white colour. Because of that, the fallback is
                                        // not cached and is looked up again for the next caption
                                        // on that photo.
                                        caption.setColor(selectColor);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            view.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String findCaptionColorOnImage(WDPage wdPage, PhotoSlot photoSlot, RasterArea captionSlot, Bitmap bmp) {
        String tmpColor = null;
        if (photoSlot != null && captionSlot != null && bmp != null) {
            RectF f = wdPage.findTextArea(bmp.getWidth(), bmp.getHeight(), captionSlot, photoSlot);
            if (f != null) {
                Rect rect = new Rect(DisplayUtils.mathRound2Int(bmp.getWidth() * f.left),
                        DisplayUtils.mathRound2Int(bmp.getHeight() * f.top),
                        DisplayUtils.mathRound2Int(bmp.getWidth() * f.right),
                        DisplayUtils.mathRound2Int(bmp.getHeight() * f.bottom));
                // The region is sampled only when its right and bottom edges fall inside the
                // bitmap. Otherwise the method returns null. For example, a 1000x800 bitmap with
                // area (0.1, 0.5, 0.9, 0.75) gives Rect(100, 400, 900, 600).
                if (rect.bottom <= bmp.getHeight() && rect.right <= bmp.getWidth()) {
                    int c = ColorDetector.TextColorDetector.getTextColorOnImage(bmp, rect);
                    tmpColor = DisplayUtils.hexStringForColor(c);
                }
            }
        }
        return tmpColor;
    }

    /**
     * find raster color for cover page
     */
    public static void getProperRasterColorForCoverPage(WDPageView view, WDPage wdPage) {
        if (wdPage == null) {
            return;
        }

        LayoutTemplate template = wdPage.getTemplate();
        List<GraphicSlot> rasterSlotList = template.getRasterSlots(wdPage.getLayoutMode());
        // bail out if there are no slots
        if (rasterSlotList == null || rasterSlotList.size() <= 0) {
            return;
        }

        String specailColor = null;
        List<PhotoSlot> photoSlotList = wdPage.getPhotoSlotList();
        if (template.isOverlap() && photoSlotList != null && photoSlotList.size() > 0) {
            ImageView v = view.getImageViewByPhotoSlot(photoSlotList.get(0));
            if (v != null) {
                Bitmap bmp = PageViewUtils.getImageViewBitmap(v);
                if (bmp != null) {
                    specailColor = findCaptionColorOnImage(wdPage, photoSlotList.get(0), rasterSlotList.get(0), bmp);
                }
            }
        }
        // Returns unless the overlap sample produced a colour. Without overlap, or without a
        // usable first photo, nothing below runs.
        if (TextUtils.isEmpty(specailColor)) {
            return;
        }

        for (int i = 0; i < rasterSlotList.size(); i++) {
            // set raster color
            GraphicSlot slot = rasterSlotList.get(i);
            if (template.isOverlap()) {
                // Raster colours are stored on the page by slotName as selected caption colours.
                wdPage.setSelectedCaptionColor(slot.name, specailColor);
            } else if (slot.isPhotoLinked()) {
                PhotoSlot photoSlot = wdPage.getPhotoSlot(slot.overlapSlotName);
                ImageView v = view.getImageViewByPhotoSlot(photoSlot);
                if(v != null) {
                    Bitmap bmp = PageViewUtils.getImageViewBitmap(v);
                    String tmptmpColor = findCaptionColorOnImage(wdPage, photoSlot, slot, bmp);
                    if (!TextUtils.isEmpty(tmptmpColor)) {
                        wdPage.setSelectedCaptionColor(slot.name, tmptmpColor);
                    }
                }
            }
        }

        try {
            // overlap mode, set all captions to same color
            if (template.isOverlap() && !TextUtils.isEmpty(specailColor)) {
                List<WDCaption> list = wdPage.sortCaptions();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        WDCaption caption = list.get(i);
                        caption.setColor(specailColor);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The view is refreshed only for read-only pages.
        if(wdPage.isReadOnly()) {
            view.refresh();
        }
    }

    /**
     * method for set up photo fit
     *
     * @param photoSlot photo slot
     * @param photo photo
     * @param photoEditHelper view helper
     */
    public void initPhotoFit(PhotoSlot photoSlot, WDPhoto photo, PageEditHelper photoEditHelper) {
        if (photoSlot == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }

        if (photoEditHelper == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
            return;
        }

        // The fit metadata is applied only when both the photo and its image meta exist. Otherwise
        // the helper keeps its current meta.
        if (photo != null && photo.getImageMeta() != null) {
            photoEditHelper.setMeta(photo.getImageMeta());
        }
    }

    @Deprecated
    protected void setPhotoScaleOption(PageEditHelper photoEditHelper) {
    }

    protected void refreshTextWrap(OverlaySlot item) {
        if (item == null) {
            Logger.e(TAG, "refreshTextWrap: textWrapSlot == null");
            return;
        }
        // One ImageView is created per slotName. Later calls only reposition it, so a changed
        // colorHex is not applied after creation.
        ImageView view = overlayViews.get(item.name);
        // Size and position are rounded from page ratios. For example, pageWidth 600 with
        // widthRatio 0.25 gives 150 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(pageWidth*item.width),
                DisplayUtils.mathRound2Int(pageHeight*item.height));
        params.leftMargin = (DisplayUtils.mathRound2Int(pageWidth*item.x));
        params.topMargin = (DisplayUtils.mathRound2Int(pageHeight*item.y));

        if (view != null) {
            updateViewLayout(view, params);
        } else {
            ImageView v1 = new ImageView(getContext());
            v1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            v1.setBackgroundResource(com.zalrolix.wrendafr.R.drawable.social_border_rectangle);
            GradientDrawable gd = (GradientDrawable) v1.getBackground();
            if (gd != null) {
                // A null colorHex falls back to white. A malformed one makes Color.parseColor
                // throw IllegalArgumentException.
                int color = item.color == null ? Color.WHITE : Color.parseColor(item.color);
                gd.setColor(color);
            }
            addView(v1, params);
            overlayViews.put(item.name, v1);
        }
    }

    /**
     * read slot for line and refresh view
     *
     * @param lineSlot
     */
    protected void refreshLine(FrameSlot lineSlot) {
        if (lineSlot == null) {
            Logger.e(TAG, "refreshLine--->lineSlot==null!");
            return;
        }

        ImageView view = frameViews.get(lineSlot.name);

        // The length comes from the horizontal span only, and the thickness is fixed at 1 dp. For
        // example, 600 * |0.9 - 0.1| = 480 px. The values are truncated here rather than rounded.
        int lineWidth = (int) (pageWidth * Math.abs(lineSlot.endX - lineSlot.startX));
        int lineHeight = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lineWidth,
                lineHeight);
        params.leftMargin = (int) (pageWidth * lineSlot.startX);
        params.topMargin = (int) (pageHeight * lineSlot.startY);

        if (view != null) {
            updateViewLayout(view, params);
            // Re-raises the existing line above any children added since it was created.
            view.bringToFront();
        } else {
            view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_XY);

            // The colour is parsed only when the view is first created.
            view.setBackgroundColor(Color.parseColor(lineSlot.color));
            addView(view, params);
            frameViews.put(lineSlot.name, view);
        }

        // Lines are shown only while the page has at least one photo.
        if (page.getPhotos() != null && !page.getPhotos().isEmpty()) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Only the lookup maps are cleared, and the views stay attached to this layout. containerViews
     * is cleared only when captions are wrapped.
     */
    public void clearCaches() {
        if (captionViews == null) {
            return;
        }

        captionViews.clear();
        if (captionWrapped) {
            containerViews.clear();
        }
    }

    /**
     * Returns false when windowManager is not set.
     */
    protected boolean isLandscape() {
        return windowManager != null ? windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay().getHeight() : false;
    }

    /**
     * enlarges the bottom caption when the top caption holds emoji and both captions have text
     */
    protected void adjustEmojiCaptionLayout() {
        LayoutTemplate template = page.getTemplate();
        ArrayList<TextSlot> captionSlots = template.getCaptionSlots(page.getLayoutMode());
        if (captionSlots == null || captionSlots.size() <= 0) {
            return;
        }

        boolean shouldFixLayout = false;
        TextSlot slotT = template.getTopCaptionSlot(page.getLayoutMode());
        TextSlot slotB = template.getBottomCaptionSlot(page.getLayoutMode());
        // A missing slot or caption throws inside this block and leaves shouldFixLayout false.
        // That guarantees slotB is non-null when it is used below.
        try {
            WDCaption captionT = page.findCaptionByName(slotT.title);
            WDCaption captionB = page.findCaptionByName(slotB.title);
            String textT = captionT.getStr();
            String textB = captionB.getStr();
            if (!TextUtils.isEmpty(textT) && DisplayUtils.isEmojiString(textT) && !TextUtils.isEmpty(textB)) {
                shouldFixLayout = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldFixLayout) {
            TextView viewCaption = captionViews.get(slotB.title);
            FrameLayout.LayoutParams captionParams = createElementLayoutParams((RasterArea) slotB);
            // The bottom caption grows by captionPadding on each side and moves down by 1.25% of
            // the page height. For example, pageHeight 800 shifts it by 10 px.
            captionParams.leftMargin = (int) (captionParams.leftMargin - captionPadding);
            captionParams.topMargin = (int) (captionParams.topMargin - captionPadding + pageHeight * 0.0125f);
            captionParams.width = (int) (captionParams.width + captionPadding * 2);
            captionParams.height = (int) (captionParams.height + captionPadding * 2);
            if (viewCaption != null) {
                updateViewLayout(viewCaption, captionParams);
            }
        }
    }

    private ImageSize getProperImageSize() {
        int maxPhotoSize = 400;
        // True only when viewFlags exists, getBusy() is true and the page has 3 or more photo
        // slots. In that case requests are 250x250 instead of 400x400.
        if (!(viewFlags == null || !viewFlags.getBusy()) && page.getPhotoSlotList() != null && page.getPhotoSlotList().size() >= 3) {
            maxPhotoSize = 250;
        }
        return new ImageSize(maxPhotoSize, maxPhotoSize);
    }

    /**
     * Both front and rear covers count as locked.
     */
    private boolean isPageLocked() {
        if (page != null && page.isCoverFront()) return true;
        if (page != null && page.isCoverRear()) return true;
        return false;
    }

    public void setSyncPageView(WDPageView syncPageView) {
        outerView = syncPageView;
    }

    private boolean hasPendingChanges() {
        return page != null && page.isPendingRefresh();
    }

    public boolean hasSlotsToFill() {
        return page != null && (page.hasCaptions() || page.hasPhotos());
    }
}
