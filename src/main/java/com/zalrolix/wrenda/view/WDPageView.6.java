package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.c.b.c;
import com.zalrolix.c.b.g;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.AnchorElement;
import com.zalrolix.wrenda.mode.FrameSlot;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener{
    protected static final String TAG = WDPageView.class.getSimpleName();
    protected boolean enabled = true;
    // view mapping, name -> view, within the composite view
    protected HashMap<String, ImageView> imageViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected TextView captionView2 = null;
    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, ImageView> overlayViews = new HashMap<>();
    protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<>();
    protected boolean redrawNeeded = false;
    public float captionPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(),5.0f);
    protected int commentsMaxLineCount = 0;
    protected float commentsFontSize = 0;
    protected PhotoBook pageModel;
    protected WDPage page;
    protected boolean allowEdit = true;
    protected ImageView overlayView;
    protected ImageView overlayView2;

    protected int pageWidth,pageHeight;

    protected TextView titleView;
    protected ViewFlags viewFlags;

    protected ImageTouchView touchView = null;
    protected boolean editingMode = false;
    protected boolean previewMode = false;

    public static class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;
        private boolean locked = false;
        private boolean hidden = false;
        private boolean hidden2 = false;
        private boolean highlighted = false;
        private boolean interactive = true;
        private boolean dirty = false;
        public boolean getEnabled() {
            return enabled;
        }
        public boolean getBusy() {
            return selected;
        }
        public void setSelected(boolean b) {
            selected = b;
        }
        public boolean getLocked() {
            return locked;
        }
        public boolean getHidden() {
            return hidden;
        }
        public void setHidden(boolean d) {
            hidden = d;
        }
        public boolean getEditing() {
            return hidden2;
        }
        public boolean getHighlighted() {
            return highlighted;
        }
        public void setHighlighted(boolean f) {
            highlighted = f;
        }
        public void setVisible(boolean g) {
            interactive = g;
        }
    }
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

    public void updateCaptionVisibility(TextSlot s) {
        // Only social books on social templates are handled. s.title must be a key of
        // captionViews, and other social kinds are left unchanged.
        if(!(pageModel.isSocialBook() && page.getTemplate().isSocialTemplate())) // not a social book
            return;
        TextView titleView = captionViews.get(s.title);

        if(s.socialKind == TextSlot.SocialKind.Date)
            titleView.setVisibility(pageModel.isSocialDate() ? VISIBLE : GONE);
        else if(s.socialKind == TextSlot.SocialKind.Like)
            titleView.setVisibility(pageModel.isPostUpsell() ? VISIBLE : GONE);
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
        if(!(pageModel.isSocialBook() && page.getTemplate().isSocialTemplate())) // not a social book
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
        boolean hideLike = !pageModel.isPostUpsell() || (pageModel.isPostUpsell() && TextUtils.isEmpty(likeCaption.getStr()));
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
        FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams((int)(pageWidth * Math.abs(frameShape.x2-frameShape.x1)),
                                                                       DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f));
        lineLp.leftMargin = (int)(pageWidth * frameShape.x1);
        lineLp.topMargin = (int)(pageHeight * frameShape.y1);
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
                float yDiff = (float) ((frameShape.y1 - locationCaptionShape.y) * pageHeight);  // move the rest of the items up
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
            likeView.setVisibility     ( pageModel.isPostUpsell()      ? VISIBLE : GONE);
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
        if(!(pageModel.isSocialBook() && page.getTemplate().isSocialTemplate())) // not a social book
            return;

        WDCaption likeCaption = page.findCaptionByType(TextSlot.SocialKind.Like);
        WDCaption dateCaption = page.findCaptionByType(TextSlot.SocialKind.Date);
        WDCaption locationCaption = page.findCaptionByType(TextSlot.SocialKind.Location);
        WDCaption commentsCaption = page.findCaptionByType(TextSlot.SocialKind.Comments);

        // the line separates the comments from the other captions
        boolean showLine = true;
        boolean hasLike = pageModel.isPostUpsell() && (likeCaption != null) && !TextUtils.isEmpty(likeCaption.getStr());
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
        int w0 = (int) (pageHeight * t.scale);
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
        // The first text slot of the current layout mode whose title matches case-insensitively
        // wins. Null when none match.
        List<? extends PhotoSlot> _tmps = (List<? extends PhotoSlot>) t.getTextSlots(page.getLayoutMode());
        if (_tmps != null && _tmps.size() > 0) {
            for (PhotoSlot s : _tmps) {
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
            g onImageLoad = new g() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, c failReason) {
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

    interface PageViewCallback {
        void onReady();
    }
}
