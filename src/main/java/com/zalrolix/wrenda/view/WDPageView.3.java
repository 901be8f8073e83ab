package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.BitmapDisplayerImpl;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.imageloader.core.ImageSize2;
import com.zalrolix.imageloader.core.ViewSizeFactory;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.AnchorElement;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDPageView extends FrameLayout implements
        ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {

    protected static final String TAG;

    // view showing the foil image of the template
    protected ImageView backgroundView;

    protected com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener photoBookListener;

    protected PageViewListener pageListener;

    protected RectF pageRect;

    // label showing the template id when the "showTemplateId" preference is on
    protected TextView captionView;

    protected PhotoBook pageModel;

    protected WDPage page;

    protected int pageWidth;

    protected int pageHeight;

    protected TextView titleView;

    protected boolean enabled = true;

    protected boolean allowZoom = true;

    // slot name => photo view
    protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();

    // graphic slot name => ImageView
    protected HashMap<String, ImageView> graphicSlotViews = new HashMap<String, ImageView>();

    // caption slot name => TextView
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();

    protected TextView captionView2 = null;

    protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();

    // caption slot name => layout wrapping the caption, used to draw its border
    protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<String, LinearLayout>();

    // slot name => whether its image has finished loading
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();

    protected boolean showSlotBorder = false;
    protected boolean captionWrapped = false;

    /**
     * Full-quality options: memory and disk cache, power-of-two sampling, ARGB_8888.
     */
    protected final DisplayImageOptions fullImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new BitmapDisplayerImpl())
            .build();

    /**
     * Same as fullImageOptions, but memory cache only and NONE_SAFE scaling.
     */
    protected final DisplayImageOptions safeImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(false).considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new BitmapDisplayerImpl())
            .build();

    /**
     * Low-memory RGB_565 options with empty and error drawables, used for the foil thumbnail.
     */
    protected DisplayImageOptions placeholderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(com.zalrolix.wrendafr.R.drawable.ic_empty)
            .showImageOnFail(com.zalrolix.wrendafr.R.drawable.ic_error)
            .considerExifParams(true)
            .cacheOnDisk(false)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    protected int commentsMaxLineCount = 0;

    protected boolean allowEdit = true;

    protected ImageTouchView touchView = null;

    protected boolean dragHandleDown = false;

    interface PageViewCallback {
        void onReady();
    }

    public interface PageViewListener {

        public void onSlotSelected(WDPageView view, PhotoSlot modelView);

        public void onSlotDeselected(WDPageView view, PhotoSlot modelView);

        public void onPageAttached(WDPageView view);

        public void onBitmapReady(Bitmap photo, WDPageView view, PhotoSlot modelView);
    }

    public static class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;

        private boolean locked = false;
        private boolean hidden = false;
        private boolean hidden2 = false;
        private boolean highlighted = false;
        private boolean interactive = true;
        private boolean dirty = false;

        /**
         * getBusy reports the selected flag, setVisible sets the interactive flag, and getEditing
         * reports hidden2. Each accessor reads or writes exactly the field shown in its body.
         */
        public boolean getEnabled () {
            return enabled;
        }

        public boolean getBusy () {
            return selected;
        }

        public void setSelected (boolean selected) {
            this.selected = selected;
        }

        public boolean getLocked () {
            return locked;
        }

        public void setHidden (boolean hidden) {
            this.hidden = hidden;
        }

        public boolean getHidden () {
            return hidden;
        }

        public void setVisible (boolean visible) {
            this.interactive = visible;
        }

        public boolean getEditing () {
            return hidden2;
        }

        public boolean getHighlighted () {
            return highlighted;
        }

        public void setHighlighted (boolean highlighted) {
            this.highlighted = highlighted;
        }
    }

    // tag set on a template image view to identify what it was rendered for
    private static class CaptionKey {
        String key = null;
        SizeF size = new SizeF(0, 0);

        private String label;
        private int index;

        public CaptionKey(String key,SizeF size,String label,int index){
            this.key = key;
            this.size = size;
            this.label =label;
            this.index=index;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEquals = false;
            if (null == o) {
                return false;
            }
            if (!(o instanceof CaptionKey)) {
                return false;
            }
            CaptionKey p = (CaptionKey)o;
            if (null == p.size) return false;
            if (null == size) return false;

            isEquals = p.key.equals(key) && (p.size.width == size.width) && (p.size.height == size.height)
                    && TextUtils.equals(p.label, label) && (p.index == index);

            return isEquals;
        }
    }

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
            ImageSize2 imageSize2 = new ImageSize2(new ImageSize(scaleWidth, scaleHeight),
                    ViewSizeFactory.fromImageView(backgroundView));
            ImageLoader.getInstance().displayImage("templatethumbnail:\\" + template.getFoilPngPath(), imageSize2, placeholderOptions, new ImageLoadingListener() {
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
                MenuBar.MenuItem2 pattern = page.getColorOption();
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

        ViewSizeFactory factory;
        // Without a target view the loader sizes against FIT_INSIDE instead of the view's bounds.
        if (imageView == null) {
            factory = ViewSizeFactory.FIT_INSIDE;
        } else {
            factory = ViewSizeFactory.fromImageView(imageView);
        }

        int size = DisplayUtils.mathRound2Int(PageViewUtils.getScreenShorterSideSize() * 1.5f);

        ImageSize2 imageSize2;
        if (cacheAllowed) {
            imageSize2 = new ImageSize2(new ImageSize(size, size), factory);
        } else {
            imageSize2 = new ImageSize2(new ImageSize(512, 512), factory);
        }

        ImageLoader.getInstance().displayImage(url, imageSize2, (cacheAllowed ? safeImageOptions : fullImageOptions), listener);

    }

    protected void bindTemplateImage(final ImageView imageView, final GraphicSlot slot) {

        final LayoutTemplate template = page.getTemplate();

        // The default path is used unless the page's candidate selection resolves to a path.
        String templateImagePath = slot.defaultPath;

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

                    markPhotoLoaded(slot.slotName);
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
                            markPhotoLoaded(slot.slotName);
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
                                markPhotoLoaded(slot.slotName);
                            }

                        }
                    }
                }

            };
            // Template assets use the same "templatethumbnail:\\" prefix as the foil image in
            // loadTemplateThumbnail.
            loadImageCached("templatethumbnail:\\" + templateImagePath, imageView, imageLoadListener, slot.isCacheable());
        } else {
            markPhotoLoaded(slot.slotName);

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
                markPhotoLoaded(slot.slotName);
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
                ImageSize2 imageSize2 = new ImageSize2(getProperImageSize(), ViewSizeFactory.fromImageView(actualView));

                String url = photo.findSlot().getUrl();
                final CircleImageView imageView = actualView;
                ImageLoader.getInstance().displayImage(url, imageSize2,fullImageOptions, new ImageLoadingListener2() {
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
            ArrayList<PhotoSlot> textSlots = page.getTemplate().getTextSlots(page.getLayoutMode());
            // A page with no photos and no text slots is reported only once a view exists for
            // every caption slot, so captions must be built before its last slot reports.
            if (page.getTemplate() != null && page.getTemplate().hasNoPhotos() && (textSlots == null || (textSlots != null && textSlots.size() <= 0))) {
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
            refreshSlotContent(slot, false, null, false, null, true);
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
                            bindTemplateImage(graphicSlotViews.get(slot.slotName), slot);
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
}
