package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.ColorDetector;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.FrameSlot;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.OverlaySlot;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
    protected static final String TAG = WDPageView.class.getSimpleName();
    protected boolean enabled = true;
    protected boolean allowZoom = true;
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected TextView captionView2 = null;
    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, ImageView> overlayViews = new HashMap<>();
    protected HashMap<String, TextView> textViews = new HashMap<>();
    protected HashMap<String, LinearLayout> containerViews = new HashMap<>();
    protected boolean captionWrapped = false;
    protected boolean changeLayoutEditMode = false;
    protected boolean drawFocusBorder = false;
    protected CaptionTextFitter captionEditor = new CaptionTextFitter();
    protected WDPage page;
    protected int pageWidth;
    protected int pageHeight;
    /**
     * 5 dp converted to pixels once, when the view is constructed.
     */
    public float captionPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
    /**
     * Static, so the value is shared by every WDPageView instance.
     */
    protected static int dragHandleX = 0;
    protected PhotoBook pageModel;
    protected ImageTouchView touchView = null;
    protected ViewFlags viewFlags;
    private WDPageView outerView = null;
    protected ImageView backgroundImageView;
    protected ImageView foregroundImageView;

    protected com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.SlotDrawer.HandleFlags changeLayoutHelper;
    protected WindowManager windowManager;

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
         captionEditor.slotKey = slot.captionName;
         captionEditor.pageSize = new SizeF(pageWidth, pageHeight);
         captionEditor.page = getWDPage();
         captionEditor.textContent = editText.getText() == null ? "" : editText.getText().toString();
         // Auto-fitting is enabled only on the front cover. On other pages the fitter gets the
         // text without fit enabled.
         captionEditor.fitEnabled = page.getPageType() == WDPage.PageType.CoverFront;
         // The bounds are in page pixels. For example, pageWidth 600 with widthRatio 0.5 gives a
         // 300 px wide box.
         captionEditor.bounds = new RectF(0, 0, pageWidth * slot.widthRatio, pageHeight * slot.heightRatio);
         captionEditor.referenceBounds = new RectF(0, 0, screenWidth, screenHeight);
         captionEditor.useScreenSize = false;
         if (viewFlags != null && viewFlags.highlighted && slot instanceof PageLayout) {            
             PageLayout dpl = DimensionHelper.getInstance().buildSpineCaption();
             captionEditor.forceRefit = true;
             // The base width is taken from pageHeight, not pageWidth. With pageHeight 800 and
             // baseHeightRatio 0.05, baseHeight is 40 and the bounds are ratios of those two
             // numbers.
             captionEditor.baseWidth = pageHeight;
             captionEditor.baseHeight = pageHeight*dpl.baseHeightRatio;
             captionEditor.bounds = new RectF(captionEditor.baseWidth*dpl.leftRatio, captionEditor.baseHeight*dpl.topRatio,
                     captionEditor.baseWidth*dpl.leftRatio + captionEditor.baseWidth*dpl.widthRatio, captionEditor.baseHeight*dpl.topRatio + captionEditor.baseHeight*dpl.heightRatio);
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
        captionEditor.slotKey = slot.captionName;
        captionEditor.pageView = this;
        captionEditor.page = getWDPage();
        captionEditor.textContent = editText.getText() == null ? "" : editText.getText().toString();
        captionEditor.fitEnabled = page.getPageType() == WDPage.PageType.CoverFront;
        captionEditor.bounds = new RectF(0, 0, pageWidth * slot.widthRatio, pageHeight * slot.heightRatio);
        captionEditor.referenceBounds = new RectF(0, 0, screenSizeT.getWidth(), screenSizeT.getHeight());
        captionEditor.useScreenSize = false;

        // Comment-kind social slots are fitted in a different mode from the other social kinds,
        // selected by this flag.
        return captionEditor.fitMultiLineText(slot.socialKind == TextSlot.SocialKind.Comments);
    }

    /**
     * Two keys are equal when key, both size dimensions, label (null-safe) and index all match. A
     * null size on either side makes them unequal.
     */
    private static class CaptionKey {
        String key = null;
        SizeF size = new SizeF(0, 0);
        private String label;
        private int index;

        public CaptionKey(String key, SizeF size, String label, int index) {
            this.key = key;
            this.size = size;
            this.label = label;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof CaptionKey)) {
                return false;
            }
            CaptionKey val = (CaptionKey)o;

            if (val.size == null) {
                return false;
            }
            if (size == null) {
                return false;
            }
            return (val.key.equals(key) && val.size.width == size.width && val.size.height == size.height && TextUtils.equals(val.label, label) && val.index == index);
        }
    }

    interface PageViewCallback {
        public void onReady();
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
                WDCaption caption = wdPage.findCaptionByName(slot.captionName);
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
                                if (!TextUtils.isEmpty(temMap.get(slot.photoSlotKey))) {
                                    caption.setColor(temMap.get(slot.photoSlotKey));
                                } else {
                                    ImageView v = view.getImageViewByPhotoSlot(wdPage.getPhotoSlot(slot.photoSlotKey));
                                    Bitmap bmp = null;
                                    if(v != null) {
                                        bmp = PageViewUtils.getImageViewBitmap(v);
                                    }
                                    String tmptmpColor = findCaptionColorOnImage(wdPage, wdPage.getPhotoSlot(slot.photoSlotKey), slot, bmp);
                                    if (!TextUtils.isEmpty(tmptmpColor)) {
                                        temMap.put(slot.photoSlotKey, tmptmpColor);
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
                wdPage.setSelectedCaptionColor(slot.slotName, DisplayUtils.colorWithHexString(specailColor));
            } else if (slot.isPhotoLinked()) {
                PhotoSlot photoSlot = wdPage.getPhotoSlot(slot.photoSlotKey);
                ImageView v = view.getImageViewByPhotoSlot(photoSlot);
                if(v != null) {
                    Bitmap bmp = PageViewUtils.getImageViewBitmap(v);
                    String tmptmpColor = findCaptionColorOnImage(wdPage, photoSlot, slot, bmp);
                    if (!TextUtils.isEmpty(tmptmpColor)) {
                        wdPage.setSelectedCaptionColor(slot.slotName, DisplayUtils.colorWithHexString(tmptmpColor));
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
            photoEditHelper.setMeta(photo.getImageMeta().fitMeta);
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
        ImageView view = overlayViews.get(item.slotName);
        // Size and position are rounded from page ratios. For example, pageWidth 600 with
        // widthRatio 0.25 gives 150 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(pageWidth*item.widthRatio),
                DisplayUtils.mathRound2Int(pageHeight*item.heightRatio));
        params.leftMargin = (DisplayUtils.mathRound2Int(pageWidth*item.leftRatio));
        params.topMargin = (DisplayUtils.mathRound2Int(pageHeight*item.topRatio));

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
                int color = item.colorHex == null ? Color.WHITE : Color.parseColor(item.colorHex);
                gd.setColor(color);
            }
            addView(v1, params);
            overlayViews.put(item.slotName, v1);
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

        ImageView view = frameViews.get(lineSlot.slotName);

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
            view.setBackgroundColor(Color.parseColor(lineSlot.colorHex));
            addView(view, params);
            frameViews.put(lineSlot.slotName, view);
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
            WDCaption captionT = page.findCaptionByName(slotT.captionName);
            WDCaption captionB = page.findCaptionByName(slotB.captionName);
            String textT = captionT.getStr();
            String textB = captionB.getStr();
            if (!TextUtils.isEmpty(textT) && DisplayUtils.isEmojiString(textT) && !TextUtils.isEmpty(textB)) {
                shouldFixLayout = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldFixLayout) {
            TextView viewCaption = captionViews.get(slotB.captionName);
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
        return page != null && page.hasPendingChanges();
    }

    public boolean hasSlotsToFill() {
        return page != null && (page.hasCaptions() || page.hasPhotos());
    }

    /**
     * getBusy reports the selected flag, getEditing reports hidden2, and setVisible writes
     * interactive.
     */
    public static class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;
        private boolean locked = false;

        public boolean getEnabled() {return enabled;}
        public boolean getBusy() {return selected;}
        public void setSelected(boolean selected) {this.selected = selected;}
        public boolean getLocked() {return locked;}
        private boolean hidden = false;
        public void setHidden(boolean hidden) { this.hidden = hidden; }
        public boolean getHidden() {return hidden;}
        private boolean hidden2 = false;

        public boolean getEditing() {return hidden2;}

        private boolean highlighted = false;
        public boolean getHighlighted() {return highlighted;}

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        private boolean interactive = true;
        public void setVisible(boolean visible) {this.interactive = visible;}

        private boolean dirty = false;
    }

    public interface PageViewListener {
        void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);
        void onPageAttached(WDPageView pageView);
        void onSlotSelected(WDPageView pageView, PhotoSlot slot);
        void onSlotDeselected(WDPageView pageView, PhotoSlot slot);
    }
}
