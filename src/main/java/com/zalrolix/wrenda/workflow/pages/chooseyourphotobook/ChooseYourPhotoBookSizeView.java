/*
 * Builds one item of a photo book size chooser, in one of five layouts picked by the key of the
 * map handed to newInstance. Layout 1 stacks tappable product images, each over a live preview of
 * the book's first page placed by scaling reference rectangles. Layouts 2 and 5 show a page
 * indicator with a badge. Layouts 3 and 4 show a card with price, description and either a radio
 * image or a quantity counter. The stored layoutType gates every later public call, and the
 * optional promo overlay config can replace badges, backgrounds and price art.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.common.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.FoilChecker;
import com.zalrolix.wrenda.utilities.networking.NetworkManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.changelayout.SelectLayoutViewGroup;
import com.zalrolix.wrendafr.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChooseYourPhotoBookSizeView extends LinearLayout {
    public static final String logTag = "ChooseYourPhotoBookSizeView";
    /**
     * Size of the reference drawable whose coordinate space the rect arrays below use; the
     * portrait standard and square sizes hold the same values.
     */
    private static final PointF standardOriginalSize = new PointF(935.0f, 875.0f);
    private static final PointF squareOriginalSize = new PointF(935.0f, 875.0f);
    /**
     * One rect per print type, in the same order as printTypes and the image resources, marking
     * where each book sits inside the reference drawable; setupViewPagerItems turns them into
     * margins and sizes.
     */
    private static final RectF[] standardRects = {new RectF(228.0f, 259.0f, 719.0f, 616.0f), new RectF(220.0f, 256.0f, 723.0f, 631.0f), new RectF(144.0f, 210.0f, 832.0f, 718.0f)};
    private static final RectF[] squareRects = {new RectF(289.0f, 347.0f, 658.0f, 716.0f), new RectF(217.0f, 243.0f, 709.0f, 733.0f), new RectF(136.0f, 112.0f, 799.0f, 778.0f)};
    private static final PointF standardOriginalSizeLandscape = new PointF(375.0f, 230.0f);
    private static final PointF squareOriginalSizeLandscape = new PointF(375.0f, 230.0f);
    private static final RectF[] standardLandscapeRects = {new RectF(88.0f, 47.0f, 283.0f, 191.0f), new RectF(74.0f, 25.0f, 297.0f, 192.0f), new RectF(57.0f, 12.0f, 332.0f, 218.0f)};
    private static final RectF[] squareLandscapeRects = {new RectF(131.0f, 87.0f, 243.0f, 197.0f), new RectF(112.0f, 59.0f, 259.0f, 204.0f), new RectF(86.0f, 14.0f, 288.0f, 216.0f)};
    private ImageView[] itemImageViews;
    private FrameLayout[] itemFrames;
    private Context context;
    private int layoutType;
    private int pageIndex;
    private String productCode;
    /**
     * Default standard order; newInstance always overwrites it with the square or standard set,
     * and index i lines up with resIds[i] and the rect at index i.
     */
    private PhotoBook.PrintType[] printTypes = {PhotoBook.PrintType.SmallSoft, PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard};

    private ViewPagerListener viewPagerListener;
    private PhotoBook.PrintType printType;
    private ImageView selectedIndicator;
    private CirclePageIndicator pageIndicator;

    private ContentItemListener contentItemListener;
    private TextView descriptionText;
    private TextView quantityText;
    private boolean isSquare = false;

    private ImageView freeUpgradeBadge;
    private boolean isLandscape;

    /**
     * Set only by setupIndicatorItem (layouts 2 and 5); updateBestValueBadge does nothing while it
     * is null.
     */
    private BookSizeInfo sizeOption;

    /**
     * Static values shared by every instance, which the layout 1 scale math reads; they must be
     * set before newInstance builds a layout 1 item, since zero widths or heights make the
     * divisions yield infinity or NaN.
     */
    public static class PrintSizeMetrics {
        public static float portraitWidth;
        public static float portraitHeight;
        public static float landscapeWidth;
        public static float landscapeHeight;
        public static float imageWidth;
        public static float imageHeight;
    }

    /**
     * Picks the reference drawable size for the current orientation and shape; square takes
     * precedence over the landscape check only in choosing which pair is used.
     */
    public static PointF getsOriginalDrawable(boolean isLandscape, boolean isSquare) {
        if (isSquare) {
            return isLandscape ? squareOriginalSizeLandscape : squareOriginalSize;
        } else {
            return isLandscape ? standardOriginalSizeLandscape : standardOriginalSize;
        }
    }

    /**
     * Same orientation and shape choice as getsOriginalDrawable, so the returned rects always
     * belong to the size returned there.
     */
    public static RectF[] getsOriginalDrawableRects(boolean isLandscape, boolean isSquare) {
        if (isSquare) {
            return isLandscape ? squareLandscapeRects : squareRects;
        } else {
            return isLandscape ? standardLandscapeRects : standardRects;
        }
    }

    /**
     * These constructors leave layoutType at 0, so no content is inflated and the layout-gated
     * getters and setters return defaults or ignore their arguments; newInstance is the path that
     * fills the view.
     */
    public ChooseYourPhotoBookSizeView(Context context) {
        super(context);
    }

    public ChooseYourPhotoBookSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChooseYourPhotoBookSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static ChooseYourPhotoBookSizeView newInstance(Context context, HashMap<Integer, Object> sizeInfo, String productCode, int pageIndex, boolean isSquare) {
        ChooseYourPhotoBookSizeView view = new ChooseYourPhotoBookSizeView(context);
        view.productCode = productCode;
        view.pageIndex = pageIndex;
        // Configuration orientation 2 is ORIENTATION_LANDSCAPE; the flag is captured once, so a
        // later rotation needs a new instance.
        view.isLandscape = context.getResources().getConfiguration().orientation == 2;
        view.isSquare = isSquare;
        // The print type order here must match the order of the rect arrays and any resource ids
        // passed for layout 1.
        if (isSquare) {
            view.printTypes = new PhotoBook.PrintType[]{PhotoBook.PrintType.SquareSmallSoft, PhotoBook.PrintType.SquareSmallHard, PhotoBook.PrintType.SquareLargeHard};
        } else {
            view.printTypes = new PhotoBook.PrintType[]{PhotoBook.PrintType.SmallSoft, PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard};
        }
        if (sizeInfo != null && sizeInfo.size() > 0) {
            // Only the first key the HashMap iterator yields is used; with several keys, which one
            // wins depends on hash order, and a key outside 1 to 5 leaves layoutType at 0 and the
            // view empty.
            switch (sizeInfo.keySet().iterator().next()) {
                case 1:
                    // layoutType is assigned before each setup call because the setup methods and
                    // getPriceText branch on it.
                    view.layoutType = 1;
                    view.setupViewPagerItems(context, (int[]) sizeInfo.get(Integer.valueOf(1)));
                    break;
                case 2:
                    view.layoutType = 2;
                    view.setupIndicatorItem(context, (BookSizeInfo) sizeInfo.get(Integer.valueOf(2)));
                    break;
                case 3:
                    view.layoutType = 3;
                    view.setupContentItem(context, (BookSizeInfo) sizeInfo.get(Integer.valueOf(3)));
                    break;
                case 4:
                    view.layoutType = 4;
                    view.setupContentItem(context, (BookSizeInfo) sizeInfo.get(Integer.valueOf(4)));
                    break;
                case 5:
                    view.layoutType = 5;
                    view.setupIndicatorItem(context, (BookSizeInfo) sizeInfo.get(Integer.valueOf(5)));
                    break;
            }
        }
        return view;
    }

    /**
     * A null or empty product code falls back to the book currently being edited rather than a
     * cart entry.
     */
    private PhotoBook findProduct(String productCode) {
        if (productCode != null && !"".equals(productCode)) {
            return PBCart.getInstance().getPhotoBook(productCode);
        }
        return PhotoBookManager.getInstance().getCurrentBook();
    }

    /**
     * resIds should hold at most three ids, one per rect and print type; any exception, including
     * an index past the rect array, is caught at the end and leaves the items built so far in
     * place.
     */
    private void setupViewPagerItems(Context context, int[] resIds) {
        try {
            this.context = context;
            FrameLayout.LayoutParams params;
            SelectLayoutViewGroup bookView;
            LinearLayout.LayoutParams layoutParams;
            FrameLayout framelayout;
            LayoutInflater inflater = LayoutInflater.from(context);
            View viewPagerItems = inflater.inflate(R.layout.item_choose_your_photo_book, this, true);
            this.itemImageViews = new ImageView[resIds.length];
            this.itemFrames = new FrameLayout[resIds.length];
            LinearLayout viewPagerContainer = (LinearLayout) viewPagerItems.findViewById(R.id.viewpager_item);
            viewPagerContainer.setVisibility(View.VISIBLE);

            PointF originalSize = getsOriginalDrawable(isLandscape, isSquare);
            final RectF[] originalRects = getsOriginalDrawableRects(isLandscape, isSquare);

            float scale, scaleY, imageScaleX, imageScaleY;
            // scale and scaleY map the reference size to the rendered image size, while
            // imageScaleX and imageScaleY map the reference drawable onto it. For example, with
            // portraitWidth 935 and imageWidth 467.5, scale is 0.5 and imageScaleX is 1.
            if (!isLandscape) {
                scaleY = PrintSizeMetrics.imageHeight / PrintSizeMetrics.portraitHeight;
                scale = PrintSizeMetrics.imageWidth / PrintSizeMetrics.portraitWidth;
                imageScaleX = PrintSizeMetrics.portraitWidth / originalSize.x;
                imageScaleY = PrintSizeMetrics.portraitHeight / originalSize.y;
            } else {
                scaleY = PrintSizeMetrics.imageHeight / PrintSizeMetrics.landscapeHeight;
                scale = PrintSizeMetrics.imageWidth / PrintSizeMetrics.landscapeWidth;
                imageScaleX = PrintSizeMetrics.landscapeWidth / originalSize.x;
                imageScaleY = PrintSizeMetrics.landscapeHeight / originalSize.y;
            }

            // Declared outside the loop, so a value set for one item carries into the following
            // ones.
            float extraHeight = 0F;
            for (int i = 0; i < resIds.length; ++i) {
                framelayout = new FrameLayout(this.context);
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);

                // With scale 0.5 and imageScaleX 1, the first standard rect (228 to 719 wide)
                // gives 0.5 × 491 = 245.5, truncated to 245 px in the layout params.
                final float viewWidth = scale * imageScaleX * originalRects[i].width();
                // Height follows the product's page ratio instead of the rect height, so the
                // preview keeps the book's true proportions.
                final float viewHeight = DimensionHelper.getInstance().getPageRatio(findProduct(this.productCode)) * viewWidth;

                bookView = new SelectLayoutViewGroup(this.context);
                params = new FrameLayout.LayoutParams((int) viewWidth, (int) viewHeight);
                params.gravity = Gravity.BOTTOM;
                // The box is bottom-anchored, so the rect's left edge becomes a left margin and
                // its distance from the drawable bottom becomes a bottom margin; for rect 0 with
                // scaleY 0.5 and imageScaleY 1 that is 0.5 × (875 − 616) = 129 px.
                params.leftMargin = (int) (scale * imageScaleX * originalRects[i].left);
                params.bottomMargin = (int) (scaleY * imageScaleY * (originalSize.y - originalRects[i].bottom));
                // Only the first page index gets a rendered, non-editable page preview; other
                // pages show just the product image over an empty group.
                if (pageIndex == 0) {
                    try {
                        PhotoBook photoBook = findProduct(this.productCode);
                        WDPageView.ViewFlags flags = new WDPageView.ViewFlags();
                        flags.setEditable(false);
                        // Dimensions are rounded up so the page view is not a pixel smaller than
                        // the truncated frame size.
                        WDPageView pageView1 = photoBook.getFirstPage().createPageView(this.context, (int) Math.ceil(viewWidth), (int) Math.ceil(viewHeight), null, flags);
                        pageView1.setSlotSelectable(false);
                        pageView1.refresh();
                        bookView.addView(pageView1);
                    } catch (Exception ex) {
                        Log.e(logTag + "_Error", ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                final ImageView imageView = new ImageView(this.context);
                float extraWidth = 0F;
                Matrix matrix = new Matrix();
                // For later pages in landscape the image is scaled with portrait metrics instead;
                // since scale and scaleY live outside the loop, the following items' margins and
                // sizes also use these portrait values.
                if (pageIndex > 0 && isLandscape) {
                    scaleY = PrintSizeMetrics.imageHeight / PrintSizeMetrics.portraitHeight;
                    scale = PrintSizeMetrics.imageWidth / PrintSizeMetrics.portraitWidth;
                    // The image is then moved up by the amount that its scaled portrait height
                    // exceeds imageHeight.
                    extraHeight = scale * PrintSizeMetrics.portraitHeight - PrintSizeMetrics.imageHeight;
                }
                matrix.postScale(scale, scale);
                matrix.postTranslate(extraWidth, -extraHeight);
                imageView.setImageMatrix(matrix);
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageResource(resIds[i]);

                // Copied into a final local so each click listener reports the print type of its
                // own row.
                final int index = i;
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPagerListener != null) {
                            viewPagerListener.onPrintTypeSelected(printTypes[index]);
                        }
                    }
                });

                // The book group is added first so the product image draws over it and is the view
                // that receives taps.
                framelayout.addView(bookView, params);
                framelayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                viewPagerContainer.addView(framelayout, layoutParams);

                this.itemImageViews[i] = imageView;
                this.itemFrames[i] = bookView;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the indicator section and sets a badge. The order is: free small hardcover gets the
     * layout's own image; a small hardcover that was the last order gets the last-purchase burst;
     * any other small hardcover gets the most-popular burst; an advertised large hardcover gets a
     * remote image.
     */
    private void setupIndicatorItem(Context context, BookSizeInfo sizeInfo) {
        this.context = context;
        sizeOption = sizeInfo;
        LayoutInflater inflater = LayoutInflater.from(context);
        View indicatorItems = inflater.inflate(R.layout.item_choose_your_photo_book, this, true);
        FrameLayout indicator_item = (FrameLayout) indicatorItems.findViewById(R.id.indicator_item);
        this.pageIndicator = (CirclePageIndicator) indicatorItems.findViewById(R.id.indicator);
        indicator_item.setVisibility(View.VISIBLE);
        String priceText = this.getPriceText(sizeInfo);
        freeUpgradeBadge = (ImageView) indicatorItems.findViewById(R.id.free_upgrade_1);
        boolean disabled = sizeInfo.type == PhotoBook.PrintType.SmallHard || sizeInfo.type == PhotoBook.PrintType.SquareSmallHard;
        // Freeness is detected by looking for the localized FREE string inside the formatted price
        // text.
        boolean isFree = priceText.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE));

        if (disabled && isFree) {
            freeUpgradeBadge.setVisibility(View.VISIBLE);
        } else if ((sizeInfo.type == PhotoBook.PrintType.SmallHard && AccountManager.isLastOrderSmallHard(PhotoBook.PrintType.SmallHard)) || (sizeInfo.type == PhotoBook.PrintType.SquareSmallHard && AccountManager.isLastOrderSmallHard(PhotoBook.PrintType.SquareSmallHard))){
            freeUpgradeBadge.setVisibility(View.VISIBLE);
            freeUpgradeBadge.setImageResource(R.drawable.burst_your_last_purchase);
        } else if (disabled) {
            freeUpgradeBadge.setVisibility(View.VISIBLE);
            freeUpgradeBadge.setImageResource(R.drawable.burst_most_popular);
        } else if (sizeInfo.type == PhotoBook.PrintType.LargeHard || sizeInfo.type == PhotoBook.PrintType.SquareLargeHard) {
            if (Price.getPrintBookAdvertise(sizeInfo.type)) {
                freeUpgradeBadge.setVisibility(View.VISIBLE);
                boolean isBookMonthFree = Price.isBookMonthFree(productCode);
                // Layout 5 always uses the 10-off image path, whatever the monthly free-book
                // state.
                isBookMonthFree = layoutType == 5 ? false : isBookMonthFree;
                String path = (isBookMonthFree ? DeveloperPreference.getHardCoverUpgrade_Only10() : DeveloperPreference.getHardCoverUpgrade_10Off());
                loadThumbnail(freeUpgradeBadge, path);
            }
        }
        // Promo art may replace the badge chosen above, but only outside layout 5 and when
        // select-book pricing is off.
        if (layoutType != 5 && !Price.getUseSelectBookPrice()) {
            loadBadgeImage(freeUpgradeBadge, sizeInfo);
        }
    }

    /**
     * Fills the content card for layouts 3 and 4: badge and background, price with colour,
     * description or free-book notice, strikethrough old price, then either quantity controls
     * (layout 4) or radio state (layout 3).
     */
    private void setupContentItem(Context context, BookSizeInfo sizeInfo) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentItems = inflater.inflate(R.layout.item_choose_your_photo_book, this, true);
        RelativeLayout content_item = (RelativeLayout) contentItems.findViewById(R.id.content_item);
        final ImageView image_confetti = (ImageView) contentItems.findViewById(R.id.image_confetti);

        final ImageView free_upgrade_image = (ImageView) contentItems.findViewById(R.id.free_upgrade);
        ImageView selected = (ImageView)contentItems.findViewById(R.id.selected);
        LinearLayout desclayout = (LinearLayout)contentItems.findViewById(R.id.desclayout);
        LinearLayout countlayout= (LinearLayout)contentItems.findViewById(R.id.countlayout);
        final LinearLayout freeUpdateLayout= (LinearLayout)contentItems.findViewById(R.id.freeupdatelayout);
        // Looked up on this view rather than the inflated result; both reach the same tree because
        // the layout was inflated into this.
        TextView freeUpgradePriceText = (TextView)findViewById(R.id.bookdiscount);
        final TextView txt_free_upgrade = (TextView) contentItems.findViewById(R.id.txt_free_upgrade);
        this.selectedIndicator = selected;
        this.printType = sizeInfo.type;
        content_item.setVisibility(View.VISIBLE);
        TextView booktype = (TextView) this.findViewById(R.id.booktype);
        if (booktype != null && sizeInfo.title != null) {
            booktype.setText(sizeInfo.title);
        }
        TextView booksize = (TextView) this.findViewById(R.id.booksize);
        if (booksize != null && sizeInfo.size != null) {
            booksize.setText(sizeInfo.size);
        }

        TextView bookprice = (TextView) this.findViewById(R.id.bookprice);
        String priceText = getPriceText(sizeInfo);
        boolean disabled = sizeInfo.type == PhotoBook.PrintType.SmallHard || sizeInfo.type == PhotoBook.PrintType.SquareSmallHard;
        boolean isFree = priceText.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE));
        // The badge and background choices below follow the same order as in setupIndicatorItem,
        // and all of them, including the price text, are skipped when the layout lacks a bookprice
        // view.
        if (bookprice != null) {
            if (disabled && isFree) {
                content_item.setBackgroundColor(ContextCompat.getColor(this.context, R.color.free_upgrade_background));
            } else if ((sizeInfo.type == PhotoBook.PrintType.SmallHard && AccountManager.isLastOrderSmallHard(PhotoBook.PrintType.SmallHard)) || (sizeInfo.type == PhotoBook.PrintType.SquareSmallHard && AccountManager.isLastOrderSmallHard(PhotoBook.PrintType.SquareSmallHard))){
                free_upgrade_image.setImageResource(R.drawable.burst_your_last_purchase);
                content_item.setBackgroundColor(ContextCompat.getColor(this.context, R.color.clr_white_smoke));
            }else if (disabled) {
                free_upgrade_image.setImageResource(R.drawable.burst_most_popular);
                content_item.setBackgroundColor(ContextCompat.getColor(this.context, R.color.clr_white_smoke));
            } else if (sizeInfo.type == PhotoBook.PrintType.LargeHard || sizeInfo.type == PhotoBook.PrintType.SquareLargeHard) {
                if (Price.getPrintBookAdvertise(sizeInfo.type)) {
                    boolean isBookMonthFree = Price.isBookMonthFree(this.productCode);
                    // Layout 4 always uses the 10-off image path.
                    isBookMonthFree = layoutType == 4 ? false : isBookMonthFree;
                    String path = (isBookMonthFree ? DeveloperPreference.getHardCoverUpgrade_Only10() : DeveloperPreference.getHardCoverUpgrade_10Off());
                    loadThumbnail(free_upgrade_image, path);
                    content_item.setBackgroundColor(ContextCompat.getColor(this.context, R.color.selectbooksize_hardcoverupgrade_color));
                }
            }

            // Outside layout 4 and without select-book pricing, promo badge art and background
            // colour may override the colours set above.
            if (layoutType != 4 && !Price.getUseSelectBookPrice()) {
                loadBadgeImage(free_upgrade_image, sizeInfo);
                applyBackgroundColor(content_item, sizeInfo);
            }
            loadPriceImage(image_confetti, sizeInfo);

            bookprice.setText(priceText);
            // The red colour is used unless both experiment checks report the baseline variation;
            // only then does FREE text get the normal colour.
            if (priceText.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE))) {
                if (!AccountManager.isActiveVariationBaseline("free_text_experiment_v2")) {
                    bookprice.setTextColor(getResources().getColor(R.color.clrRed));
                } else if (!AccountManager.isActiveVariationBaseline("free_text_experiment")) {
                    bookprice.setTextColor(getResources().getColor(R.color.clrRed));
                } else {
                    bookprice.setTextColor(getResources().getColor(R.color.select_book_text));
                }
            } else {
                bookprice.setTextColor(getResources().getColor(R.color.select_book_text));
            }
        }
        descriptionText = (TextView) this.findViewById(R.id.bookDesc);
        if (descriptionText != null && sizeInfo.description != null) {
            // A free small hardcover shows the free-upgrade strip; on portrait screens commas are
            // removed from its text, while other orientations remove only a comma followed by
            // CRLF.
            if (disabled && isFree) {
                descriptionText.setText(sizeInfo.description);
                freeUpdateLayout.setVisibility(VISIBLE);
                txt_free_upgrade.setVisibility(VISIBLE);
                if (!TextUtils.isEmpty(sizeInfo.freeUpgrade)) {
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        txt_free_upgrade.setText(sizeInfo.freeUpgrade.replace(",", ""));
                    } else {
                        txt_free_upgrade.setText(sizeInfo.freeUpgrade.replace(",\r\n", ""));
                    }
                }
            } else {
                if (PhotoBookManager.getInstance().getCurrentBook() == null) {
                    descriptionText.setText(sizeInfo.description);
                } else {
                    // free book already in the cart: show a notice instead of the description
                    if (Price.isFreeBook(printType)) {
                        int freeBooksNum = AccountManager.getFreeCount();
                        int cartSize = PBCart.getInstance().getBookItems().size();
                        if (freeBooksNum > 0 && freeBooksNum <= cartSize) {
                            descriptionText.setText(R.string.TXT_FREE_BOOK_ALREADY_IN_CART);
                        } else {
                            descriptionText.setText(sizeInfo.description);
                        }
                    } else {
                        descriptionText.setText(sizeInfo.description);
                    }
                }
            }
        }
        TextView noSpineSupport = (TextView) this.findViewById(R.id.noSpineSupport);
        if (noSpineSupport != null) {
            noSpineSupport.setVisibility(View.GONE);
        }
        // Depends on the layout providing bookDesc; the description area is hidden when nothing
        // was written into it.
        if (TextUtils.isEmpty(descriptionText.getText().toString())) {
            desclayout.setVisibility(View.GONE);
        }

        // A tolerance of 0.001 ignores float rounding, so a price of 19.99 against an original of
        // 29.99 shows the crossed-out old price, while equal values do not.
        if (Math.abs(sizeInfo.price - sizeInfo.originalPrice) > 0.001F) {
            if (freeUpgradePriceText != null) {
                freeUpgradePriceText.setVisibility(View.VISIBLE);
                final String oldPrice = sizeInfo.getOriginalPriceText();
                SpannableString spanString = new SpannableString(oldPrice);
                spanString.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                freeUpgradePriceText.setText(spanString);

            }
        }
        // Quantity mode hides the description, radio, badge and free-upgrade strip and shows the
        // counter; the old-price view stays visible with select-book pricing, and otherwise only
        // for advertised large hardcovers.
        if (layoutType == 4) {
            desclayout.setVisibility(View.GONE);
            countlayout.setVisibility(View.VISIBLE);
            selected.setVisibility(View.GONE);
            free_upgrade_image.setVisibility(View.GONE);
            if (Price.getUseSelectBookPrice()) {
                freeUpgradePriceText.setVisibility(VISIBLE);
            } else {
                freeUpgradePriceText.setVisibility((sizeInfo.type == PhotoBook.PrintType.LargeHard || sizeInfo.type == PhotoBook.PrintType.SquareLargeHard)
                        && Price.getPrintBookAdvertise(sizeInfo.type) ? View.VISIBLE : View.GONE);
            }
            txt_free_upgrade.setVisibility(View.GONE);
            freeUpdateLayout.setVisibility(View.GONE);
            quantityText = (TextView) this.findViewById(R.id.bookCount);
            if (quantityText != null) {
                // A foil-cover book on a print type that does not support foil gets a
                // disabled-looking counter background, but the counter still takes taps.
                if (DeveloperPreference.notSupportFoil(printType)) {
                    PhotoBook photoBook = PhotoBookManager.getInstance().getBookById(this.productCode);
                    if (photoBook == null) {
                        photoBook = PhotoBookManager.getInstance().getCurrentBook();
                    }
                    if (null != photoBook && photoBook.isFoilCover()) {
                        quantityText.setBackgroundResource(R.drawable.holidaycard_fontcolor_box_disable);
                    }
                }
                // Every counter starts at 0; setQuantity changes it later and getQuantity parses
                // it back.
                quantityText.setText(String.format(Locale.getDefault(), "%d", 0));
                final ChooseYourPhotoBookSizeView thisView = this;
                quantityText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For print types without foil support, the foil alert can consume the
                        // tap, and then the quantity listener is not told.
                        if (DeveloperPreference.notSupportFoil(printType)) {
                            PhotoBook photoBook = findProduct(productCode);
                            if (FoilChecker.showFoilAlertDlg((Activity) context, printType, photoBook.getBookId(),
                                false, null, null)) {
                                return;
                            }
                        }
                        // setContentItemListener must be called before the user can tap, because
                        // the listener is used without a null check; the value passed is whatever
                        // number the counter shows.
                        contentItemListener.onQuantityChanged(thisView, printType, Integer.parseInt(((TextView) v).getText().toString()));
                    }
                });
            }
        } else {
            // In layout 3 the radio image may be switched to its disabled form here for foil
            // covers.
            disableUnsupportedRadio();
        }
        // Runs after the layout 4 visibility changes so the red price matches whether the
        // crossed-out old price ended up visible.
        if (Math.abs(sizeInfo.price - sizeInfo.originalPrice) > 0.001F) {
            if (freeUpgradePriceText != null) {
                if (freeUpgradePriceText.getVisibility() == View.VISIBLE) {
                    bookprice.setTextColor(getResources().getColor(R.color.clrRed));
                }
            }
        }

    }

    /**
     * Layout 4 without select-book pricing shows "only" plus the regional price of the non-free
     * amount; every other case uses the size info's own price text.
     */
    private String getPriceText(BookSizeInfo sizeInfo) {
        String priceText;
        if (layoutType == 4 && !Price.getUseSelectBookPrice()) {
            String mPrice = AppStrings.getRegionPrice(sizeInfo.noFreePrice);
            priceText = String.format("%s %s", PurpleRainApp.getLastInstance().getString(R.string.only), mPrice);
        } else {
            priceText = sizeInfo.getPriceText();
        }
        return priceText;
    }

    /**
     * Loads a promo burst image for the size family only when a price promo is available, a config
     * exists and shouldUsePricePo returns false; soft, small hard and large hard types each read
     * their own URL, and an empty URL leaves the image unchanged.
     */
    private void loadBadgeImage(final ImageView view, BookSizeInfo sizeOption) {
        if (Price.hasAvailablePricePO()) {
            PromoOverlayManager.SelectBookConfig config = PromoOverlayManager.getInstance().getSelectBookConfig();
            if (config == null) {
                return;
            }
            if (shouldUsePricePo(sizeOption)) {
                return;
            }
            if (sizeOption.type == PhotoBook.PrintType.SmallSoft || sizeOption.type == PhotoBook.PrintType.SquareSmallSoft) {
                String url = config.burst57Url;
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().loadImage(url, view, (ImageLoader.ImageLoadListener) null);
                }
            } else if (sizeOption.type == PhotoBook.PrintType.SmallHard || sizeOption.type == PhotoBook.PrintType.SquareSmallHard) {
                String url = config.burst68Url;
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().loadImage(url, view, (ImageLoader.ImageLoadListener) null);
                }
            } else if (sizeOption.type == PhotoBook.PrintType.LargeHard || sizeOption.type == PhotoBook.PrintType.SquareLargeHard) {
                String url = config.burst811Url;
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().loadImage(url, view, (ImageLoader.ImageLoadListener) null);
                }
            }
        }
    }

    /**
     * Uses the same gating as loadBadgeImage; a colour string that fails to parse is logged and
     * the earlier background stays.
     */
    private void applyBackgroundColor(RelativeLayout view, BookSizeInfo sizeOption) {
        if (Price.hasAvailablePricePO()) {
            PromoOverlayManager.SelectBookConfig config = PromoOverlayManager.getInstance().getSelectBookConfig();
            if (config == null) {
                return;
            }
            if (shouldUsePricePo(sizeOption)) {
                return;
            }
            if (sizeOption.type == PhotoBook.PrintType.SmallSoft || sizeOption.type == PhotoBook.PrintType.SquareSmallSoft) {
                String color = config.color57;
                if (!TextUtils.isEmpty(color)) {
                    try {
                        int backgroundColor = DisplayUtils.colorWithHexString(color);
                        view.setBackgroundColor(backgroundColor);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } else if (sizeOption.type == PhotoBook.PrintType.SmallHard || sizeOption.type == PhotoBook.PrintType.SquareSmallHard) {
                String color = config.color68;
                if (!TextUtils.isEmpty(color)) {
                    try {
                        int backgroundColor = DisplayUtils.colorWithHexString(color);
                        view.setBackgroundColor(backgroundColor);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } else if (sizeOption.type == PhotoBook.PrintType.LargeHard || sizeOption.type == PhotoBook.PrintType.SquareLargeHard) {
                String color = config.color811;
                if (!TextUtils.isEmpty(color)) {
                    try {
                        int backgroundColor = DisplayUtils.colorWithHexString(color);
                        view.setBackgroundColor(backgroundColor);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The price art stays invisible unless a remote image loads, and fitImageToView makes it
     * visible after the load; layout 4 with select-book pricing, no promo and no config all leave
     * it hidden.
     */
    private void loadPriceImage(final ImageView view, BookSizeInfo sizeOption) {
        if (sizeOption == null) {
            return;
        }

        if (layoutType == 4 && Price.getUseSelectBookPrice()) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        if (Price.hasAvailablePricePO()) {
            PromoOverlayManager.SelectBookConfig config = PromoOverlayManager.getInstance().getSelectBookConfig();
            if (config == null) {
                view.setVisibility(View.INVISIBLE);
                return;
            }
            view.setVisibility(View.INVISIBLE);
            // The view is already hidden here, so returning early keeps it invisible.
            if (shouldUsePricePo(sizeOption)) {
                return;
            }
            String url = null;
            if (sizeOption.type == PhotoBook.PrintType.SmallSoft || sizeOption.type == PhotoBook.PrintType.SquareSmallSoft) {
                // Landscape screens use the horizontal art and portrait screens the vertical art
                // for each size family.
                if (isLandscape) {
                    url = config.horizontal57Url;
                } else {
                    url = config.vertical57Url;
                }
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().loadImage(url, view, new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String uri, View loadedView, Bitmap bitmap) {
                            fitImageToView(view, bitmap);
                        }
                    });
                }
            } else if (sizeOption.type == PhotoBook.PrintType.SmallHard || sizeOption.type == PhotoBook.PrintType.SquareSmallHard) {
                if (isLandscape) {
                    url = config.horizontal68Url;
                } else {
                    url = config.vertical68Url;
                }
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().loadImage(url, view, new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String uri, View loadedView, Bitmap bitmap) {
                            fitImageToView(view, bitmap);
                        }
                    });
                }
            } else if (sizeOption.type == PhotoBook.PrintType.LargeHard || sizeOption.type == PhotoBook.PrintType.SquareLargeHard) {
                if (isLandscape) {
                    url = config.horizontal811Url;
                } else {
                    url = config.vertical811Url;
                }
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().loadImage(url, view, new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String uri, View loadedView, Bitmap bitmap) {
                            fitImageToView(view, bitmap);
                        }
                    });
                }
            }
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Defers sizing until the view has been laid out so its measured size is real, then scales the
     * drawable so its width fills the view at the same ratio; for example, a 300 px wide drawable
     * in a 600 px view is scaled by 2 and stays top-aligned.
     */
    private void fitImageToView(final ImageView view, final Bitmap bitmap) {
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view != null) {
                        Handler handler = new Handler();
                        // The 300 ms delay runs on the looper of the thread that made the Handler,
                        // which here is the thread calling onGlobalLayout.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int viewWidth = view.getMeasuredWidth();
                                int viewHeight = view.getMeasuredHeight();
                                Drawable drawable = view.getDrawable();
                                if (drawable != null) {
                                    int drawableWidth = drawable.getIntrinsicWidth();
                                    int drawableHeight = drawable.getIntrinsicHeight();
                                    float scale = viewWidth / (float) drawableWidth;
                                    // scale to the view's width and center horizontally
                                    Matrix matrix = new Matrix();
                                    matrix.setScale(scale, scale);
                                    matrix.postTranslate((viewWidth - scale * drawableWidth) / 2, 0);
                                    view.setScaleType(ImageView.ScaleType.MATRIX);
                                    view.setImageMatrix(matrix);
                                }
                                view.setVisibility(View.VISIBLE);
                            }
                        }, 300);
                    }
                    // The listener removes itself after its first call, so each load schedules one
                    // resize at most.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Returns true only for layout 3 with a radio view, a print type without foil support and a
     * foil-cover book (found by product id, or else the current book); in that case it also shows
     * the disabled radio image.
     */
    private boolean disableUnsupportedRadio() {

        if(DeveloperPreference.notSupportFoil(this.printType)) {
            PhotoBook photoBook = PhotoBookManager.getInstance().getBookById(this.productCode);
            if (photoBook == null) {
                photoBook = PhotoBookManager.getInstance().getCurrentBook();
            }
            if (photoBook != null) {
                //disable self radio button
                if (photoBook.isFoilCover() && layoutType == 3) {
                    if (selectedIndicator != null) {
                        selectedIndicator.setImageResource(R.drawable.ic_toggle_radio_button_disable);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setCheckedState(boolean checked) {
            if (layoutType == 3 && selectedIndicator != null) {
                // A disabled radio keeps its disabled image whatever checked state is requested.
                if (disableUnsupportedRadio()) {
                    return;
                }
                selectedIndicator.setImageResource(checked ? R.drawable.ic_checkbox_marked_blue : R.drawable.ic_toggle_radio_button_off);
            }
    }

    /**
     * Only affects returning users with an indicator item. Deselecting hides the badge, while
     * selecting shows most-popular for small hardcovers or best-value for large hardcovers; the
     * large hardcover case logs a tracking event on every selection, and soft types are left
     * unchanged.
     */
    public void updateBestValueBadge(boolean selected) {
        if (!AccountManager.isReturningUser()) {
            return;
        }
        if (sizeOption != null && freeUpgradeBadge != null) {
            if (!selected) {
                freeUpgradeBadge.setVisibility(View.GONE);
            } else {
                boolean disabled = sizeOption.type == PhotoBook.PrintType.SmallHard || sizeOption.type == PhotoBook.PrintType.SquareSmallHard;

                if (disabled) {
                    freeUpgradeBadge.setVisibility(View.VISIBLE);
                    freeUpgradeBadge.setImageResource(R.drawable.burst_most_popular);
                } else if (sizeOption.type == PhotoBook.PrintType.LargeHard || sizeOption.type == PhotoBook.PrintType.SquareLargeHard) {
                    freeUpgradeBadge.setVisibility(View.VISIBLE);
                    freeUpgradeBadge.setImageResource(R.drawable.burst_bestvalue);
                    NetworkManager.getsInstance().trackMarketResult("best_value", null, null);
                }
            }
        }
    }

    /**
     * Returns the attached indicator for layouts 2 and 5 so the caller can use it, and null for
     * other layouts or when the layout has no indicator.
     */
    public CirclePageIndicator bindViewPager(ViewPager viewPager) {
        if (layoutType == 2 || layoutType == 5) {
            if (this.pageIndicator != null) {
                this.pageIndicator.setViewPagerWithoutListener(viewPager);
                return this.pageIndicator;
            }
        }
        return null;
    }

    /**
     * Null outside layouts 3 and 4, which are the only layouts that set printType.
     */
    public PhotoBook.PrintType getPrintType() {
        if (layoutType == 3 || layoutType == 4) {
            return this.printType;
        }
        return null;
    }

    /**
     * Ignored unless this is a layout 1 item, since only those items have image rows that call the
     * listener.
     */
    public void setViewPagerListener(ViewPagerListener listener) {
        if (layoutType == 1) {
            this.viewPagerListener = listener;
        }
    }

    /**
     * Ignored unless this is a layout 4 item; that item's counter calls the listener on tap
     * without a null check.
     */
    public void setContentItemListener(ContentItemListener listener) {
        if (layoutType == 4) {
            this.contentItemListener = listener;
        }
    }

    /**
     * Parses the counter text, which this class only ever fills with integers; other layouts
     * report 0.
     */
    public int getQuantity() {
        if (layoutType == 4 && this.quantityText != null) {
            return Integer.parseInt(this.quantityText.getText().toString());
        }
        return 0;
    }

    public void setQuantity(int quantity) {
        if (layoutType == 4 && this.quantityText != null) {
            this.quantityText.setText(String.valueOf(quantity));
        }
    }

    public interface ViewPagerListener {
        void onPrintTypeSelected(PhotoBook.PrintType printType);
    }

    public interface ContentItemListener {
        void onQuantityChanged(View view, PhotoBook.PrintType printType, int quantity);
    }

    /**
     * Does nothing for an empty URL or missing view; the listener methods only pass through to the
     * base listener.
     */
    private void loadThumbnail(final ImageView view, final String url) {
        if (!TextUtils.isEmpty(url) && view != null) {
            com.zalrolix.imageloader.core.ImageLoader.getInstance().displayImage(url, view, PurpleRainApp.getThumbnailDisplayOptions(false), new ImageLoadingListener2() {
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
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        }
    }

    /**
     * Starts as true and turns false only when the size appears in the promo's supported sizes and
     * either the cart has no first book, the first book is this product, or the product uses an
     * extra price table entry. For example, an empty cart with a listed size gives false, which
     * lets the promo art load.
     */
    private boolean shouldUsePricePo(BookSizeInfo sizeOption) {
        boolean usePricePo = true;
        PhotoBook firstBook = PBCart.getInstance().getFirstPhotoBook();
        if (firstBook == null || firstBook.getBookId().equals(this.productCode)) {
            if (isPriceListed(sizeOption)) {
                usePricePo = false;
            }
        } else if (Price.useExtraPriceTableEntry(this.productCode)) {
            if (isPriceListed(sizeOption)) {
                usePricePo = false;
            }
        }
        return usePricePo;
    }

    private boolean isPriceListed(BookSizeInfo sizeOption) {
        // A missing supported-size list counts every size as listed; otherwise the print type's
        // product code must appear in it.
        List<String> supportedSizes = PromoOverlayManager.getInstance().getSupportSizes();
        if (supportedSizes == null) {
            return true;
        }
        String productCode = sizeOption.type.getProductCode();
        return supportedSizes.contains(productCode);
    }
}
