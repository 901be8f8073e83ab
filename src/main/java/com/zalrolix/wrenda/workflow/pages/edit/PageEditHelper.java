/*
 * Places a photo inside a photo book page frame. It picks a Fit or Fill scale mode and a vertical
 * anchor from the page type, book version, slot count and image aspect ratio, and builds a default
 * placement meta (offset, zoom, rotation, flips) from them. Saved metas are relative: offsets are
 * fractions of the default frame rect and zoom is a multiple of the default zoom; toRelativeMeta
 * and applyMeta convert between that form and the absolute form held in meta. Every default is
 * built from the current page, image source, sizes and isFitInit2(), so setPage and setImageSource
 * must come before any meta is built, applied or reset.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.ImageSource.ImagePathType;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;

import java.math.BigDecimal;

/**
 * Page-specific helper that works on inherited state (imageSource, targetSize, sourceSize,
 * cropRect, frameSize, meta, scaleMode) plus the page stored here.
 */
public class PageEditHelper extends PhotoEditHelperBase {

  /**
   * Set through setPage; while it is null, getScaleMode and getVerticalAnchor treat the photo as
   * sitting on a plain, single-slot, non-enlarged page.
   */
  private WDPage page = null;

  @Override
  public void setImageSource(ImageSource imgSrc) {
    imageSource = imgSrc;
    // A zero width or height is reported to analytics with the install ID, cart ID and image path;
    // any exception thrown while reporting is printed and swallowed, so setting a source never
    // fails.
    if (imageSource != null) {
      if (imageSource.getWidth() == 0 || imageSource.getHeight() == 0) {
        try {
          AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0",
              "PhotoEditHelper", "account=" + ServerConfig.getInstallID() + ", cartID=" + PBCart
                  .getInstance()
                  .getCartId()
                  + " itemId= " + imageSource.getPath(), 1L);

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void setFrameSize(SizeF framesize) {
    this.frameSize = framesize;
  }

  @Override
  public ScaleMode getScaleMode() {
    // imageSource and targetSize are read without a null check, so both must be set first; cover,
    // enlarge and multi-slot flags are all false while page is null.
    return getProperScaleOption(page, this.targetSize.width, this.targetSize.height, imageSource.getWidth(),
        imageSource.getHeight(), page != null && page.isEnlargeMode(),
        page != null
            && (page.getPageType() == PageType.CoverFront
                || page.getPageType() == PageType.CoverRear),
        page != null && page.isMultiSlot(), isFitInit2(), photoPath, frameSize);
  }

  @Override
  public VerticalAnchor getVerticalAnchor() {
    return getAnchor(page, isFitInit2());
  }


  /**
   * Returns VTop for a null page, and VCenter for the "book_cart_v1.0" and "1.1" books whatever
   * the layout. Later books centre only non-enlarged layouts: from version 1.3 the page must also
   * be single-slot. Example: a multi-slot, non-enlarged Page gives VCenter on "1.2" but VTop on
   * "1.3".
   */
  public static PhotoEditHelperBase.VerticalAnchor getAnchor(WDPage m_WDPage, boolean isFitInit) {
    PhotoEditHelperBase.VerticalAnchor verticalAnchor = PhotoEditHelperBase.VerticalAnchor.VTop;
    if (m_WDPage == null) {
      Logger.e("PhotoEditHelper", "getCurrentAnchor--->m_WDPage==null!");
      return verticalAnchor;
    }
    String bookVersionString = PhotoBookManager.getBookVersion(m_WDPage);
    if (bookVersionString.equalsIgnoreCase("book_cart_v1.0")
        || bookVersionString.equalsIgnoreCase("1.1")) {
      return PhotoEditHelperBase.VerticalAnchor.VCenter;
    } else {
      boolean isEnlarge = m_WDPage.isEnlargeMode();
      // An enlarged cover that starts in fit mode is anchored as if it were not enlarged.
      boolean isCoverPage =
          (m_WDPage.getPageType() == PageType.CoverFront
              || m_WDPage.getPageType() == PageType.CoverRear) && isFitInit && isEnlarge;
      if (isCoverPage) {
        isEnlarge = false;
      }
      if (PageViewUtils.compareBookVersion(bookVersionString, "1.3") >= 0) {
        if (((m_WDPage.getPageType() == PageType.CoverFront
            || m_WDPage.getPageType() == PageType.CoverRear) && !isEnlarge
            && !m_WDPage.isMultiSlot())
            || (m_WDPage.getPageType() == PageType.Page && !isEnlarge
                && !m_WDPage.isMultiSlot())) {
          return PhotoEditHelperBase.VerticalAnchor.VCenter;
        } else {
          return verticalAnchor;
        }
      } else {
        if ((m_WDPage.getPageType() == PageType.CoverFront
            || m_WDPage.getPageType() == PageType.CoverRear) && !isEnlarge
            || (m_WDPage.getPageType() == PageType.Page && !isEnlarge)) {
          return PhotoEditHelperBase.VerticalAnchor.VCenter;
        } else {
          return verticalAnchor;
        }
      }
    }
  }

  /**
   * The checks run in a fixed order of precedence: face override, overlap template and mask mode
   * each force Fill, and so does a multi-slot page on book version 1.3 or later. Next, an enlarged
   * cover takes Fit or Fill from isCoverPageFitMode, and any other enlarged page takes Fill. Only
   * then do the aspect ratios decide.
   */
  public static ScaleMode getProperScaleOption(WDPage m_WDPage, float pageWidth,
      float pageHeight, int imageSourceWidth, int imageSourceHeight, boolean isEnlarge,
      boolean isTypeCover, boolean isMultiSlot, boolean isCoverPageFitMode, String photoPath, SizeF frameSize) {
    ScaleMode fitMode = ScaleMode.Fit;
    ScaleMode proper = fitMode;

    if (m_WDPage != null && m_WDPage.isHasFaceOverrideFlag()) {
      proper = ScaleMode.Fill;
      return proper;
    }

    // getTemplate() is dereferenced here, so a non-null page must carry a template.
    if (m_WDPage != null && m_WDPage.getTemplate().isOverlap()) {
      proper = ScaleMode.Fill;
      return proper;
    }

    if (m_WDPage != null && m_WDPage.isMaskMode()) {
      proper = ScaleMode.Fill;
      return proper;
    }

    if (isMultiSlot) {
      String bookVersionString = PhotoBookManager.getBookVersion(m_WDPage);
      if (PageViewUtils.compareBookVersion(bookVersionString, "1.3") >= 0) {
        proper = ScaleMode.Fill;
        return proper;
      }
    }

    if (isTypeCover && isEnlarge) {
      proper = isCoverPageFitMode ? ScaleMode.Fit : ScaleMode.Fill;
    } else {
      RectF frameRect = new RectF(0, 0, pageWidth, pageHeight);
      RectF imageBound = new RectF(0, 0, imageSourceWidth, imageSourceHeight);
      // ir is the image's width/height and fr the frame's; each divides by zero when that height
      // is zero.
      float ir = imageBound.width() / imageBound.height();
      float fr = frameRect.width() / frameRect.height();

      boolean ratioSafe = true;
      // ratioSafe is false for images more elongated than 1.8:1 either way. Example: 4000x2000
      // gives 2.0, so the result is Fit.
      ratioSafe = !(imageBound.width() / imageBound.height() > 1.8f
          || imageBound.width() / imageBound.height() < 1.0f / 1.8f);

      if (isEnlarge) {
        proper = ScaleMode.Fill;
      } else {
        // Within 0.05 of the 1.8 limit (e.g. 1800x1000 gives exactly 1.8), the limit is checked
        // again against the original dimensions: those decoded from a local file, or else the
        // frameSize passed in.
        if (Math.abs(ir - 1.8f) <= 0.05f || Math.abs(1.0f / ir - 1.8f) <= 0.05f) {
          if (!TextUtils.isEmpty(photoPath)) {
            boolean isLocalFile = ImagePathType.ofUri(photoPath) == ImagePathType.FILE;

            if (isLocalFile) {
              SizeF sf = DisplayUtils.decodeBitmapSize(photoPath);
              // Replaces the frameSize argument for the rest of this call only.
              frameSize = sf;
            }

            // A missing or non-positive size keeps the verdict computed from the loaded image.
            if (frameSize != null && frameSize.width > 0 && frameSize.height > 0) {
              float orgRatio = frameSize.width / frameSize.height;
              ratioSafe = !(orgRatio > 1.8f || orgRatio < 1.0f / 1.8f);
            }
          }

        }


        if (ratioSafe) {
          // From book version 1.4 only multi-slot pages Fill. Older books also Fill when the image
          // is relatively wider than the frame. Example: a 3000x2000 image (1.5) in a 1000x1000
          // frame (1.0) Fills on "1.3" but Fits on single-slot "1.4".
          if (PageViewUtils.compareBookVersion(PhotoBookManager.getBookVersion(m_WDPage), "1.4") >= 0) {
            if (isMultiSlot) {
              proper = ScaleMode.Fill;
            } else {
              proper = ScaleMode.Fit;
            }
          } else {
            if (ir > fr || isMultiSlot) {
              proper = ScaleMode.Fill;
            } else {
              proper = ScaleMode.Fit;
            }
          }
        } else {
          proper = ScaleMode.Fit;
        }
      }
    }
    return proper;
  }

  @Override
  public ImageMeta createDefaultMeta() {
    // The frame comes from getCurrentRect, and calcProperRect places the whole image in it by the
    // current scale mode and anchor. The default offset is that rect's top-left corner and the
    // default zoom is the displayed height over the source height.
    RectF frameRect = getCurrentRect();
    RectF imageRect = new RectF(0, 0, imageSource.getWidth(), imageSource.getHeight());
    ImageMeta meta = new ImageMeta();
    meta.frameRect = calcProperRect(frameRect, imageRect, getScaleMode(), getVerticalAnchor());
    meta.offsetX = meta.frameRect.left;
    meta.offsetY = meta.frameRect.top;
    if (imageSource.getHeight() != 0) {
      // Example: a placed rect 500 high for a 2000 px high source gives zoom 0.25.
      meta.zoom = meta.frameRect.height() / imageSource.getHeight();
    } else {
      // A zero-height source gets zoom 1 instead of a division by zero, and is reported like in
      // setImageSource.
      meta.zoom = 1;
      try {
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0",
            "PhotoEditHelper", "account=" + ServerConfig.getInstallID() + ", cartID=" + PBCart
                .getInstance()
                .getCartId() + "itemId = " + imageSource.getPath(), 1L);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    meta.rotation = 0;
    meta.flippedV = meta.flippedH = false;
    meta.filterEffect = ImageMeta.filterNone;
    meta.frameWidth = 0;

    // fitInit is only recorded for cover pages; every other page stores false.
    meta.fitInit =
        (page != null && (page.getPageType() == PageType.CoverFront
            || page.getPageType() == PageType.CoverRear))
                ? isFitInit2()
                : false;

    return meta;
  }

  @Override
  public boolean isCustomized() {
    // Maps the image bounds through the current meta, so meta must be non-null. The image is then
    // compared with the target rect, which is centred in the source when the target is smaller on
    // both axes. If the displayed image is relatively narrower than the frame, the left and right
    // edges are tested; otherwise the top and bottom are. The result is true when either tested
    // edge lies within 5% of the frame edge. Example: frame 1000 wide, image left at 30 and frame
    // left at 0 gives 0.03, so true.
    ImageMeta meta = this.meta;
    RectF fRect = new RectF(0, 0, getTargetSize().width, getTargetSize().height);
    RectF dRect = new RectF(0, 0, imageSource.getWidth(), imageSource.getHeight());
    Matrix imageMatrix = buildMatrix(meta);
    imageMatrix.mapRect(dRect);
    RectF actRect = new RectF(0, 0, getSourceSize().width, getSourceSize().height);
    if (getTargetSize().width < getSourceSize().width && getTargetSize().height < getSourceSize().height) {
      fRect = new RectF((actRect.width() - fRect.width()) / 2,
          (actRect.height() - fRect.height()) / 2,
          (actRect.width() - fRect.width()) / 2 + fRect.width(),
          (actRect.height() - fRect.height()) / 2 + fRect.height());
      Logger.d("PhotoEditHelper", "checkCoverHitPageBorderWhenFitinit--->full screen editor");
    }
    if (dRect.width() / dRect.height() < fRect.width() / fRect.height()) {
      if (Math.abs(fRect.left - dRect.left) / fRect.width() < 0.05f) {
        return true;
      }
      if (Math.abs(fRect.right - dRect.right) / fRect.width() < 0.05f) {
        return true;
      }
    } else {
      if (Math.abs(fRect.top - dRect.top) / fRect.height() < 0.05f) {
        return true;
      }
      if (Math.abs(fRect.bottom - dRect.bottom) / fRect.height() < 0.05f) {
        return true;
      }
    }
    return false;
  }

  private PhotoEditHelperBase.ImageMeta resolveCoverMeta(PhotoEditHelperBase.ImageMeta temp) {
    // temp is only read for its fitInit flag, which is copied into the helper for covers; the
    // result is always a fresh default meta.
    if (page != null && (page.getPageType() == WDPage.PageType.CoverFront
        || page.getPageType() == WDPage.PageType.CoverRear)) {
      if (temp != null) {
        setFitInit(temp.fitInit);
      }
    }
    ImageMeta tmp = createDefaultMeta();
    return tmp;
  }

  @Override
  protected void refreshMeta(boolean confirmMetaChange, boolean fitScaleMode) {
    // Both flags are ignored; the current meta is simply replaced by the default.
    this.meta = createDefaultMeta();
  }

  @Override
  public Matrix buildMatrix(ImageMeta tmpMeta) {
    // Flips come first and are taken about the image's own extent: scaling x by -1 and then
    // shifting by the width maps x=0 to the width and the width to 0, keeping the image in
    // positive coordinates. Zoom follows, then rotation about the origin (meta stores radians),
    // then the offset. So the offset marks where the image's original top-left corner lands.
    Matrix im = new Matrix();
    if (tmpMeta.flippedH) {
      im.postScale(-1, 1);
      im.postTranslate(imageSource.getWidth(), 0);
    }
    if (tmpMeta.flippedV) {
      im.postScale(1, -1);
      im.postTranslate(0, imageSource.getHeight());
    }
    im.postScale(tmpMeta.zoom, tmpMeta.zoom);
    im.postRotate((float) Math.toDegrees(tmpMeta.rotation), 0, 0);
    im.postTranslate(tmpMeta.offsetX, tmpMeta.offsetY);

    return im;
  }

  protected ImageMeta toRelativeMeta(ImageMeta meta) {
    if (meta == null) {
      return null;
    }
    ImageMeta relative = new ImageMeta();
    // The default is rebuilt on every call, so the relative values depend on the current page,
    // source and sizes.
    ImageMeta defaultMeta = createDefaultMeta();

    relative.frameRect = meta.frameRect;
    // Example: default offsetX 50, default frame width 500 and meta offsetX 100 give (100 - 50) /
    // 500 = 0.1; zoom 0.5 over a default zoom of 0.25 gives 2.
    relative.offsetX = (meta.offsetX - defaultMeta.offsetX) / defaultMeta.frameRect.width();
    relative.offsetY = (meta.offsetY - defaultMeta.offsetY) / defaultMeta.frameRect.height();
    relative.zoom = meta.zoom / defaultMeta.zoom;
    relative.rotation = meta.rotation;
    relative.flippedH = meta.flippedH;
    relative.flippedV = meta.flippedV;
    relative.filterEffect = meta.filterEffect;
    relative.frameWidth = meta.frameWidth;
    relative.fitInit = meta.fitInit;
    return relative;
  }

  @Override
  public ImageMeta getRawMeta() {
    return toRelativeMeta(this.meta);
  }

  @Override
  public void applyMeta(ImageMeta m, boolean confirmMetaChange, boolean fitScaleMode) {
    // A null meta resets to the default. Otherwise this inverts toRelativeMeta: relative offsetX
    // 0.1 with a default offset of 50 and frame width 500 gives 50 + 0.1 * 500 = 100.
    ImageMeta temp = m;
    if (temp == null) {
      refreshMeta(confirmMetaChange, fitScaleMode);
      return;
    }

    ImageMeta defaultMeta;
    // For covers, fitInit must be taken from the saved meta before the default meta is built.
    // getScaleMode() and getVerticalAnchor() both read isFitInit2(), so building the default first
    // would measure against the wrong layout.
    if (page != null && (page.getPageType() == WDPage.PageType.CoverFront
        || page.getPageType() == WDPage.PageType.CoverRear)) {
      defaultMeta = resolveCoverMeta(temp);
    } else {
      defaultMeta = createDefaultMeta();
    }

    // frameRect is shared with the default meta, not copied.
    ImageMeta absMeta = new ImageMeta();
    absMeta.frameRect = defaultMeta.frameRect;
    absMeta.offsetX = defaultMeta.offsetX + m.offsetX * defaultMeta.frameRect.width();
    absMeta.offsetY = defaultMeta.offsetY + m.offsetY * defaultMeta.frameRect.height();
    absMeta.zoom = defaultMeta.zoom * m.zoom;
    // The rotation is passed through the base class's normalizeAngle before it is stored.
    absMeta.rotation = normalizeAngle(m.rotation);
    absMeta.flippedH = m.flippedH;
    absMeta.flippedV = m.flippedV;
    absMeta.filterEffect = m.filterEffect;
    absMeta.frameWidth = m.frameWidth;
    absMeta.fitInit = m.fitInit;
    this.meta = absMeta;
  }

  @Override
  public void setMeta(ImageMeta m) {
    // Callers always pass a relative meta here; the stored meta becomes absolute.
    applyMeta(m, true, true);
  }

  @Override
  public void onReset() {
    // Computes where the current meta puts the image, then re-chooses the scale mode before
    // fitting it back into the frame.
    RectF frameRect = getCurrentRect();
    RectF imageRect = new RectF(0, 0, imageSource.getWidth(), imageSource.getHeight());
    Matrix imageMatrix = buildMatrix(meta);
    imageMatrix.mapRect(imageRect);

    setScaleMode(getScaleMode());

    float ratio = 1;
    // In Fit mode, an image smaller than the frame by more than 1 px on both axes is re-placed
    // with calcProperRect, and the zoom ratio is taken from the new rect.
    if (scaleMode == ScaleMode.Fit
        && frameRect.width() > imageRect.width() + 1
        && frameRect.height() > imageRect.height() + 1) {
      VerticalAnchor ap = getVerticalAnchor();

      RectF properRect = calcProperRect(frameRect, imageRect, scaleMode, ap);
      ratio = calcZoomRatio(imageRect, properRect);
      imageRect = properRect;
    } else {
      // In other cases the image is only ever enlarged: a ratio of 1 or less leaves its size
      // alone, and keepInside then closes gaps and pulls stray edges back.
      float zoomRatio = calcZoomRatio(imageRect, frameRect);
      if (zoomRatio > 1) {
        ratio = zoomRatio;
      }
      scaleRect(imageRect, ratio);
      keepInside(imageRect, frameRect);
    }
    imageRect = keepCenterInShrinkMode(imageRect);

    // The offset is set to the corner where the original top-left corner lands after rotation:
    // top-left at 0, top-right at 90°, bottom-right at 180° and bottom-left at 270°. Any other
    // angle leaves the offset and zoom unchanged.
    if (approxEqual(this.meta.rotation, 0)) {
      meta.offsetX = imageRect.left;
      meta.offsetY = imageRect.top;
      meta.zoom *= ratio;
    } else if (approxEqual(this.meta.rotation, (float) Math.PI / 2)) {
      meta.offsetX = imageRect.left + imageRect.width();
      meta.offsetY = imageRect.top;
      meta.zoom *= ratio;
    } else if (approxEqual(this.meta.rotation, (float) Math.PI)) {
      meta.offsetX = imageRect.left + imageRect.width();
      meta.offsetY = imageRect.top + imageRect.height();
      meta.zoom *= ratio;
    } else if (approxEqual(this.meta.rotation, (float) Math.PI * 3 / 2)) {
      meta.offsetX = imageRect.left;
      meta.offsetY = imageRect.top + imageRect.height();
      meta.zoom *= ratio;
    }

  }

  @Override
  protected float calcZoomRatio(RectF imageRect, RectF frameRect) {
    // Fill matches the dimension that makes the image cover the frame; Fit matches the one that
    // makes it fit inside. Example: a 200x100 image in a 400x400 frame gives Fill 400/100 = 4 and
    // Fit 400/200 = 2.
    float imageRatio = imageRect.width() / imageRect.height();
    float frameRatio = frameRect.width() / frameRect.height();
    float ratio;
    if (scaleMode == ScaleMode.Fill) {
      if (imageRatio < frameRatio) {
        ratio = frameRect.width() / imageRect.width();
      } else {
        ratio = frameRect.height() / imageRect.height();
      }
    } else {
      if (imageRatio > frameRatio) {
        ratio = frameRect.width() / imageRect.width();
      } else {
        ratio = frameRect.height() / imageRect.height();
      }
    }
    return ratio;
  }

  @Override
  protected void scaleRect(RectF rect, float ratio) {
    // Scales about the point (width/2, height/2), not about the rect's centre unless the rect sits
    // at the origin. Example: (0,0,100,50) with ratio 2 becomes (-50,-25,150,75).
    Matrix matrix = new Matrix();
    matrix.postTranslate(-rect.width() / 2, -rect.height() / 2);
    matrix.postScale(ratio, ratio);
    matrix.postTranslate(rect.width() / 2, rect.height() / 2);
    matrix.mapRect(rect);
  }

  @Override
  protected void keepInside(RectF imageRect, RectF frameRect) {
    // On an axis where the image is smaller than the frame, an edge that pokes outside is pulled
    // in. Where it is larger, it is pushed until no gap shows inside the frame. Example: frame
    // 0..500, image 600 wide at left 20 shifts by -20.
    if (imageRect.width() < frameRect.width()) {
      if (imageRect.right > frameRect.right) {
        imageRect.offset(frameRect.right - imageRect.right, 0);
      } else if (imageRect.left < frameRect.left) {
        imageRect.offset(frameRect.left - imageRect.left, 0);
      }
    } else {
      if (imageRect.right < frameRect.right) {
        imageRect.offset(frameRect.right - imageRect.right, 0);
      } else if (imageRect.left > frameRect.left) {
        imageRect.offset(frameRect.left - imageRect.left, 0);
      }
    }

    if (imageRect.height() < frameRect.height()) {
      if (imageRect.bottom > frameRect.bottom) {
        imageRect.offset(0, frameRect.bottom - imageRect.bottom);
      } else if (imageRect.top < frameRect.top) {
        imageRect.offset(0, frameRect.top - imageRect.top);
      }
    } else {
      if (imageRect.bottom < frameRect.bottom) {
        imageRect.offset(0, frameRect.bottom - imageRect.bottom);
      } else if (imageRect.top > frameRect.top) {
        imageRect.offset(0, frameRect.top - imageRect.top);
      }
    }
  }

  @Override
  protected RectF getFrameRect() {
    // The target is centred in the source and cropRect acts as insets from each side. Example:
    // source 1200x900, target 1000x800, insets of 10 give (110, 60, 1090, 840).
    float x = (sourceSize.width - targetSize.width) / 2f + cropRect.left;
    float y = (sourceSize.height - targetSize.height) / 2f + cropRect.top;
    float right = (sourceSize.width - targetSize.width) / 2f + targetSize.width - cropRect.right;
    float bottom = (sourceSize.height - targetSize.height) / 2f + targetSize.height - cropRect.bottom;
    return new RectF(x, y, right, bottom);
  }

  @Override
  protected RectF getCurrentRect() {
    return getFrameRect();
  }

  /**
   * Where the photo's content sits in its frame: the target centred in the source, inset by the
   * crop (bleed) rect.
   */
  public RectF getContentRect() {
    return getFrameRect();
  }

  @Override
  public void setFrameName(String currentFrameName) {
    // The meta stored here stays absolute, because loadMeta returns the default with adjusted
    // offsets and no relative conversion.
    ImageMeta newMeta = loadMeta(createDefaultMeta(), false, currentFrameName);
    this.meta = newMeta;
  }

  /**
   * Same Fill repositioning as loadMeta, without face data. Here the centre is measured
   * from the crop rect's own origin.
   */
  @Override
  public ImageMeta getSnapshotMeta() {
    Logger.d("face_detect", "getMetaWithoutFaceDetection");
    ImageMeta tempMeta = createDefaultMeta();
    boolean isTypePage = page != null && (page.getPageType() == PageType.Page);
    boolean isTypeCover =
        page != null && (page.getPageType() == PageType.CoverFront
            || page.getPageType() == PageType.CoverRear);

    ScaleMode aspectOption = getScaleMode();

    // Only Fill layouts are moved, and covers starting in fit mode are left alone; every path
    // returns a relative meta.
    if (aspectOption != ScaleMode.Fit && !(isTypeCover && isFitInit2())) {
      VerticalAnchor verticalAnchor = getVerticalAnchor();
      RectF defaultCropRect =
          calcProperRect(getCurrentRect(),
              new RectF(0, 0, imageSource.getWidth(), imageSource.getHeight()), aspectOption,
              verticalAnchor);
      float tempWidth = defaultCropRect.width();
      float tempHeight = defaultCropRect.height();
      // for crop
      PointF defaultCropCenter = new PointF(0, 0);
      defaultCropCenter.x = defaultCropRect.width() / 2f;
      defaultCropCenter.y = defaultCropRect.height() / 2f;

      // for destination rect modify
      RectF resultRect = new RectF(0, 0, targetSize.width, targetSize.height);
      PointF resultCenter = new PointF(0, 0);
      resultCenter.x = resultRect.width() / 2f;
      resultCenter.y = resultRect.height() / 2f;

      // The shift happens only when the preference is on (true by default) and the placed image is
      // relatively taller than the target. Example: target 1000x1000 and a crop rect 1500 high
      // give offy = 500 - 750 = -250.
      if (AppPreferences.instance().getBoolean("EnableCenterPhotoWithNoFace", true)
          && aspectOption == ScaleMode.Fill
          && defaultCropRect.width() / defaultCropRect.height() < resultRect.width()
              / resultRect.height()) {
        float offy = resultCenter.y - defaultCropCenter.y;
        defaultCropRect.top += offy;
        defaultCropRect.bottom = defaultCropRect.top + tempHeight;
        tempMeta.offsetY = getTop(defaultCropRect);
      }

      return toRelativeMeta(tempMeta);
    } else {
      Logger.e("face_detect",
          "getMetaWithoutFaceDetection return--->aspectOption == ScaleMode.Fit || (isTypeCover && isFitInit2())");
    }
    return toRelativeMeta(tempMeta);
  }

  @Override
  public ImageMeta loadMeta(ImageMeta tempMeta, boolean initJustForLoad, String
      currentFrameName) {

    // Returns an absolute meta: tempMeta with only its offsets changed, from the face rectangle
    // when one is known.
    boolean isTypePage = page != null && (page.getPageType() == PageType.Page);
    boolean isTypeCover =
        page != null && (page.getPageType() == PageType.CoverFront
            || page.getPageType() == PageType.CoverRear);

    ScaleMode aspectOption = getScaleMode();
    if (aspectOption != ScaleMode.Fit && !(isTypeCover && isFitInit2())) {
      VerticalAnchor verticalAnchor = getVerticalAnchor();
      RectF frameRect =
          getCurrentRect();
      RectF defaultCropRect =
          calcProperRect(frameRect,
              new RectF(0, 0, imageSource.getWidth(), imageSource.getHeight()), aspectOption,
              verticalAnchor);
      float tempWidth = defaultCropRect.width();
      float tempHeight = defaultCropRect.height();
      // for crop
      PointF defaultCropCenter = new PointF(0, 0);
      defaultCropCenter.x = defaultCropRect.width() / 2f + defaultCropRect.left;
      defaultCropCenter.y = defaultCropRect.height() / 2f + defaultCropRect.top;

      // for destination rect modify
      RectF resultRect = new RectF(0, 0, targetSize.width, targetSize.height);
      PointF resultCenter = new PointF(0, 0);
      resultCenter.x = resultRect.width() / 2f;
      resultCenter.y = resultRect.height() / 2f;

      if (hasFace() && face != null) {
        // Face coordinates are fractions of the image, scaled onto the placed crop rect to give r
        // and its centre in frame coordinates.
        RectF r =
            new RectF((float) (face.x * defaultCropRect.width() + defaultCropRect.left),
                (float) (face.y * defaultCropRect.height() + defaultCropRect.top),
                (float) (face.x * defaultCropRect.width() + defaultCropRect.left + face.width
                    * defaultCropRect.width()),
                (float) (face.y * defaultCropRect.height() + defaultCropRect.top + face.height
                    * defaultCropRect.height()));
        Logger.d("face_detect", r.toString() + ", itemID = " + currentFrameName + ", tempID = "
            + page.getTemplate().getTemplateId());
        PointF faceCenter = new PointF(0, 0);
        faceCenter.x =
            (float) (face.x * defaultCropRect.width() + defaultCropRect.left + face.width
                * defaultCropRect.width() / 2);
        faceCenter.y =
            (float) (face.y * defaultCropRect.height() + defaultCropRect.top + face.height
                * defaultCropRect.height() / 2);

        if (aspectOption == ScaleMode.Fit) {
          return tempMeta;
        }
        /**
         * Possibility:the option is ScaleMode.Fill
         */
        else if (aspectOption == ScaleMode.Fill) {
          // A face taller than the target is centred vertically, a face above the top is shifted
          // down until its top reaches 0, and any other face is centred.
          if (r.height() > resultRect.height()) {
            float offy = resultCenter.y - faceCenter.y;
            defaultCropRect.top += offy;
            defaultCropRect.bottom = defaultCropRect.top + tempHeight;
          } else if (getTop(r) < resultRect.top) {
            float offy = Math.abs(getTop(r));
            defaultCropRect.top += offy;
            defaultCropRect.bottom = defaultCropRect.top + tempHeight;
          } else {
            float offy = resultCenter.y - faceCenter.y;
            defaultCropRect.top += offy;
            defaultCropRect.bottom = defaultCropRect.top + tempHeight;
          }


          // no gap at top and bottom
          if (getBottom(defaultCropRect) < getBottom(frameRect)) {
            defaultCropRect.top = getBottom(frameRect)
                - getHeight(defaultCropRect);
            defaultCropRect.bottom = defaultCropRect.top + tempHeight;
          }
          if (getTop(defaultCropRect) > getTop(frameRect)) {
            defaultCropRect.top = getTop(frameRect);
            defaultCropRect.bottom = defaultCropRect.top + tempHeight;
          }


          // Both branches centre the face horizontally; the clamps below then remove side gaps in
          // the same way as the vertical ones.
          if (r.width() > resultRect.width()) {
            float offx = resultCenter.x - faceCenter.x;
            defaultCropRect.left += offx;
            defaultCropRect.right = defaultCropRect.left + tempWidth;
          } else {
            float offx = resultCenter.x - faceCenter.x;
            defaultCropRect.left += offx;
            defaultCropRect.right = defaultCropRect.left + tempWidth;
          }

          // no gap at left and right
          if (getRight(defaultCropRect) < getRight(frameRect)) {
            defaultCropRect.left = getRight(frameRect)
                - getWidth(defaultCropRect);
            defaultCropRect.right = defaultCropRect.left + tempWidth;
          }
          if (getLeft(defaultCropRect) > getLeft(frameRect)) {
            defaultCropRect.left = getLeft(frameRect);
            defaultCropRect.right = defaultCropRect.left + tempWidth;
          }

        } else {
          Logger.e("face_detect",
              "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
        }

        tempMeta.offsetX = getLeft(defaultCropRect);
        tempMeta.offsetY = getTop(defaultCropRect);

        return tempMeta;
      } else {
        Logger.e("face_detect", "return--->no face data! itemID = " + currentFrameName + ", tempID = "
            + page.getTemplate().getTemplateId());
        // Unlike getSnapshotMeta, the crop centre here includes the crop rect's own offset.
        if (AppPreferences.instance().getBoolean("EnableCenterPhotoWithNoFace", true)
            && aspectOption == ScaleMode.Fill
            && defaultCropRect.width() / defaultCropRect.height() < resultRect.width()
                / resultRect.height()) {
          float offy = resultCenter.y - defaultCropCenter.y;
          defaultCropRect.top += offy;
          defaultCropRect.bottom = defaultCropRect.top + tempHeight;
          tempMeta.offsetY = getTop(defaultCropRect);
        }
        return tempMeta;
      }

    } else {
      Logger.e("face_detect",
          "return--->aspectOption == ScaleMode.Fit || (isTypeCover && isFitInit2())");
    }
    return tempMeta;
  }

  public boolean isSameMeta(ImageMeta meta1, ImageMeta meta2) {
    boolean isSame = false;
    // A null meta on either side is never treated as the same.
    if (meta1 == null || meta2 == null) {
      return isSame;
    } else {
        BigDecimal b1 = new BigDecimal(meta1.zoom);
        BigDecimal b2 = new BigDecimal(meta2.zoom);
        // Zooms are rounded half-up to two decimals, so 0.254 and 0.249 both become 0.25 and
        // compare equal.
        float meta1Scale = b1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float meta2Scale = b2.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float meta1Angle,meta2Angle;
        // Rotations smaller than 0.001 radians in magnitude count as zero; larger ones must match
        // exactly.
        if (Float.compare(Math.abs(meta1.rotation), 0.001f) >= 0) {
          meta1Angle = meta1.rotation;
        } else {
          meta1Angle = 0f;
        }
        if (Float.compare(Math.abs(meta2.rotation), 0.001f) >= 0) {
          meta2Angle = meta2.rotation;
        } else {
          meta2Angle = 0f;
        }
        // Offsets may differ by less than 0.001; frameRect, frameWidth and fitInit are not
        // compared.
        if (Math.abs(meta1.offsetX - meta2.offsetX) >= 0.001f
            || Math.abs(meta1.offsetY - meta2.offsetY) >= 0.001f
            || Float.compare(meta1Scale, meta2Scale) != 0
            || Float.compare(meta1Angle, meta2Angle) != 0
            || meta1.flippedH != meta2.flippedH
            || meta1.flippedV != meta2.flippedV
            || meta1.filterEffect != meta2.filterEffect) {
          return false;
        } else {
          isSame = true;
        }
      return isSame;
    }
  }

  @Override
  public void setPage(WDPage page) {
    this.page = page;
  }

  // in order to keep center when image scaled less than frame size
  private RectF keepCenterInShrinkMode(RectF tempRect) {
    // Mutates and returns tempRect. Only a cover page starting in fit mode is moved, and only when
    // the image is smaller than the frame on some axis. The image is centred horizontally if it is
    // relatively narrower than the frame, and vertically otherwise. Example: frame 0..1000 wide
    // and an image 600 wide moves its left edge to 200.
    RectF frameRectF = new RectF(0, 0, getTargetSize().width, getTargetSize().height);
    RectF imageRectF = new RectF(0, 0, getSourceSize().width, getSourceSize().height);
    if (getTargetSize().width < getSourceSize().width && getTargetSize().height < getSourceSize().height) {
      frameRectF =
          new RectF((imageRectF.width() - frameRectF.width()) / 2,
              (imageRectF.height() - frameRectF.height()) / 2,
              (imageRectF.width() - frameRectF.width()) / 2 + frameRectF.width(),
              (imageRectF.height() - frameRectF.height()) / 2 + frameRectF.height());
      Logger.d("PhotoEditHelper", "keepCenterInShrinkMode--->full screen editor");
    }
    if (page != null && (page.getPageType() == WDPage.PageType.CoverFront
        || page.getPageType() == WDPage.PageType.CoverRear) && isFitInit2() && (tempRect.width() < frameRectF.width() || tempRect.height() < frameRectF.height())) {
      if (tempRect.width() / tempRect.height()< frameRectF.width() / frameRectF.height()) {
        tempRect.offsetTo((frameRectF.width() - tempRect.width())/2 + frameRectF.left, tempRect.top);
      } else {
        float y = (frameRectF.height() - tempRect.height())/2 + frameRectF.top;
        tempRect.offsetTo(tempRect.left, y);
      }
    }
    return tempRect;
  }

  /** The two angles are the same to within a thousandth of a radian. */
  private static boolean approxEqual(float a, float b) {
    return Math.abs(a - b) < 0.001f;
  }
}
