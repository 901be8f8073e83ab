/*
 * Base class for photo-in-frame editing that keeps an ImageMeta (offset, zoom, rotation in
 * radians, flips, filter, frame thickness) and changes it through rotate, scale, translate, flip
 * and filter calls. Many methods here return null, false or do nothing (getFrameRect, buildMatrix,
 * createDefaultMeta and others), so rotation, face-rect mapping and getScaledImageRect only work
 * once a subclass supplies a frame rect and a matrix. Static helpers fit a photo rect to a frame's
 * aspect ratio and make gray, sepia or unfiltered copies of a BitmapDrawable. updateFaceRects maps
 * normalized face boxes from a WDPhoto into view space for drawing.
 */
package com.zalrolix.wrenda.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeController;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditHelperBase {
	public enum ScaleMode {
		Fit, Fill
	}

	public enum VerticalAnchor {
		VTop, VCenter
	}

	/**
	 * Pixel size of the image plus its path; isEmpty is true only when both width and height are
	 * 0, so 0x100 counts as non-empty.
	 */
	public static class ImageSource {
		private int width = 0;
		private int height = 0;
		private String path = new String();

		public ImageSource(String path, int width, int height) {
			this.setPath(path);
			this.setWidth(width);
			this.setHeight(height);
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isEmpty() {
			return width == 0 && height == 0;
		}
	}

	/**
	 * Edit state of one photo; written to and read from a Parcel field by field, so writeToParcel
	 * and the Parcel constructor must keep the same order and types.
	 */
	public static class ImageMeta implements Parcelable {
		public static int filterNone = 0;
		public static int filterGray = 1;
		public static int filterSepia = 2;

		public RectF frameRect;

		public float offsetX;
		public float offsetY;
		public float zoom;
		public float rotation; // rotation in radians
		public boolean flippedV;
		public boolean flippedH;
		public float frameWidth; // frame thickness
		public int filterEffect;
		public boolean fitInit;
		/** Marks a cover photo's edit for the cover pass; PhotoBook.clearPhotoFlags resets it. */
		public boolean photoFlag;

		public ImageMeta() {
			offsetX = 0;
			offsetY = 0;
			zoom = 1;
			rotation = 0;
			flippedV = false;
			flippedH = false;
			frameWidth = 0;
			filterEffect = filterNone;
			fitInit = false;
		}

		/**
		 * Zoom is rounded half-up to two decimals before comparing with 1, so 0.996 counts as
		 * 1.00, and a rotation under 0.001 rad in magnitude counts as zero. With true the offsets
		 * are ignored; with false both offsets must also be under 0.001.
		 */
		public boolean isDefault(boolean checkwithFrameWidth) {
			BigDecimal bigDecimal;
			float validZoom = 1.0f;
			float validRotation = 0.0f;
			bigDecimal = new BigDecimal(zoom);
			float v1 = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			if (Float.compare(Math.abs(rotation), 0.001f) >= 0) {
				validRotation = rotation;
			}

			if (checkwithFrameWidth) {
				return (Float.compare(v1, validZoom) == 0
						&& Float.compare(validRotation, 0) == 0 && !flippedH && !flippedV
						&& filterEffect == filterNone && !fitInit);
			} else {
				return (Math.abs((offsetX)) < 0.001f
						&& Math.abs((offsetY)) < 0.001f
						&& Float.compare(v1, validZoom) == 0
						&& Float.compare(validRotation, 0) == 0 && !flippedH
						&& !flippedV && filterEffect == filterNone && !fitInit);
			}
		}

		@Override
		public String toString() {
			return "offsetX:" + offsetX + " offsetY:" + offsetY + " zoom:"
					+ zoom + " rotate:" + rotation + " flippedH:" + flippedH
					+ " flippedV:" + flippedV + " filterEffect:" + filterEffect
					+ " frameW:" + frameWidth + " fit_init:" + fitInit;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(this.frameRect, 0);
			dest.writeFloat(this.offsetX);
			dest.writeFloat(this.offsetY);
			dest.writeFloat(this.zoom);
			dest.writeFloat(this.rotation);
			dest.writeByte(this.flippedH ? (byte) 1 : (byte) 0);
			dest.writeByte(this.flippedV ? (byte) 1 : (byte) 0);
			dest.writeFloat(this.frameWidth);
			dest.writeInt(this.filterEffect);
			dest.writeByte(this.fitInit ? (byte) 1 : (byte) 0);
		}

		private ImageMeta(Parcel in) {
			this.frameRect = in.readParcelable(RectF.class.getClassLoader());
			this.offsetX = in.readFloat();
			this.offsetY = in.readFloat();
			this.zoom = in.readFloat();
			this.rotation = in.readFloat();
			this.flippedH = in.readByte() != 0;
			this.flippedV = in.readByte() != 0;
			this.frameWidth = in.readFloat();
			this.filterEffect = in.readInt();
			this.fitInit = in.readByte() != 0;
		}

		public static final Parcelable.Creator<ImageMeta> CREATOR = new Parcelable.Creator<ImageMeta>() {
			public ImageMeta createFromParcel(Parcel source) {
				return new ImageMeta(source);
			}

			public ImageMeta[] newArray(int size) {
				return new ImageMeta[size];
			}
		};
	}

	protected ImageSource imageSource;
	protected SizeF targetSize;
	protected RectF cropRect;
	protected ImageMeta meta = new ImageMeta();
	protected ScaleMode scaleMode;
	protected SizeF sourceSize;

	/**
	 * These rect accessors return 0 for a null rect instead of throwing, so callers can pass a
	 * rect that isn't set yet.
	 */
	protected float getLeft(RectF rect) {
		if (rect == null) {
			return 0.0f;
		}
		return rect.left;
	}

	protected float getTop(RectF rect) {
		if (rect == null) {
			return 0.0f;
		}
		return rect.top;
	}

	protected float getRight(RectF rect) {
		if (rect == null) {
			return 0.0f;
		}
		return rect.right;
	}

	protected float getBottom(RectF rect) {
		if (rect == null) {
			return 0.0f;
		}
		return rect.bottom;
	}

	protected float getWidth(RectF rect) {
		if (rect == null) {
			return 0.0f;
		}
		return rect.width();
	}

	protected float getHeight(RectF rect) {
		if (rect == null) {
			return 0.0f;
		}
		return rect.height();
	}

	public SizeF getSourceSize() {
		return this.sourceSize;
	}

	public void setSourceSize(SizeF sourceSize) {
		this.sourceSize = sourceSize;
	}

	public void setCropRect(RectF rect) {
		this.cropRect = rect;
	}

	protected String photoPath;
	protected PointF touchPoint = new PointF(-1, -1);
	protected WDPage page = null;
	protected String frameName;
	protected SizeF frameSize;
	protected WDFace face;

	public SizeF getTargetSize() {
		return targetSize;
	}

	public void setTargetSize(SizeF targetSize) {
		this.targetSize = targetSize;
	}

	public void setScaleMode(ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
	}

	public ImageSource getImageSource() {
		return this.imageSource;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public void setPage(WDPage page) {
		this.page = page;
	}

	/**
	 * The base getFrameRect returns null, so rotateLeft, rotateRight, setRotation and
	 * isOutOfBounds need a subclass that overrides it.
	 */
	protected RectF getCurrentRect() {
		return this.getFrameRect();
	}

	protected ScaleMode getScaleMode() {
		return null;
	}

	protected VerticalAnchor getVerticalAnchor() {
		return null;
	}

	protected RectF getFrameRect() {
		return null;
	}

	protected void refreshMeta(boolean flag, boolean hasFilter) {
		meta = createDefaultMeta();
	}

	public void onReset() {

	}
	/**
	 * Uses epsilon (0.01), so angles within about half a degree are treated as equal.
	 */
	protected boolean isNearlyEqual(float value1, float value2) {
		return (Math.abs((value1 - value2)) < PhotoEditHelperBase.epsilon);
	}
	/**
	 * Normalize the rotation angle into range of [0, Pi * 2]
	 * 
	 * @param rotation angle in radians
	 * @return normalized rotation
	 */
	public float normalizeAngle(float rotation) {
		// Result lies in [0, 2π): -π/2 becomes 3π/2 (about 4.712), and a value within 0.01 of 2π
		// snaps to 0.
		float result = rotation;
		while (result < 0.0f) {
			result += Math.PI * 2;
		}

		while (result > Math.PI * 2) {
			result -= Math.PI * 2;
		}

		if (isNearlyEqual(result, (float)(Math.PI * 2))) {
			result = 0.0f;
		}

		return result;
	}

	/**
	 * Square means the width/height ratio lies within squareTolerance of 1, i.e. [0.9, 1.1];
	 * 110x100 gives 1.1 and counts. A zero height gives an infinite or NaN ratio, which fails the
	 * test.
	 */
	public static boolean isSelectSuqareSize(RectF srcRect) {
		float value = srcRect.width() / srcRect.height();
		float min = 1 - PhotoEditHelperBase.squareTolerance;
		float max = 1 + PhotoEditHelperBase.squareTolerance;
		
		return value >= min && value <= max;
	}

	/**
	 * Fit shrinks the photo rect to the frame's ratio: a 400x200 photo in a square frame is inset
	 * 100 on each side to 200x200. Fill grows it instead, because the inset amount turns negative:
	 * 200x400 (ratio 0.5) in a square frame is inset by -100 horizontally to 400x400. Either way
	 * the result stays centered on the photo rect unless VTop shifts it so its top matches
	 * photoRect.top.
	 */
	public static RectF calcProperRect(RectF photoRect,
                                       RectF frameRect, ScaleMode scaleMode, VerticalAnchor verticalAnchor) {
		RectF rect = new RectF(photoRect);
		float photoRatio = photoRect.width() / photoRect.height();
		float frameRatio = frameRect.width() / frameRect.height();

		switch (scaleMode) {
		case Fit: {
			if (photoRatio > frameRatio) {
				rect.inset(
						(photoRect.width() - photoRect.height() * frameRatio)
								/ 2,
						0);
			} else {
				rect.inset(
						0,
						(photoRect.height() - photoRect.width() / frameRatio)
								/ 2);
			}
			break;
		}

		case Fill: {
			if (photoRatio < frameRatio) {
				rect.inset(
						(photoRect.width() - photoRect.height() * frameRatio)
								/ 2,
						0);
			} else {
				rect.inset(
						0,
						(photoRect.height() - photoRect.width() / frameRatio)
								/ 2);
			}
			break;
		}

		default: {
			Logger.e("calcProperRect", "Invalid option");
		}
		}

		switch (verticalAnchor) {
		case VTop: {
			rect.offset(0, photoRect.top - rect.top);
			break;
		}

		case VCenter: {
			break;
		}

		default: {
			Logger.e("calcProperRect", "Invalid anchor");
		}
		}

		return rect;
	}

	public static float getPhotoFrameThickness(String frameName) {
		return SizeController.sharedController().getSizeWeight(frameName);
	}

	protected static float epsilon = 1e-2f;
	private static float squareTolerance = 0.1f;

	public static int defaultFilter = -1;

	/**
	 * Rotates the stored offset -90 degrees about the current rect's center so the photo turns in
	 * place, then subtracts π/2 from the rotation and normalizes it, so four calls return to the
	 * start.
	 */
	public void rotateLeft() {
		RectF rect = this.getCurrentRect();
		PointF rectCenter = new PointF(rect.centerX(), rect.centerY());
		Matrix m = new Matrix();
		m.postTranslate(-rectCenter.x, -rectCenter.y);
		m.postRotate(-90);
		m.postTranslate(rectCenter.x, rectCenter.y);
		float[] points = { meta.offsetX, meta.offsetY };
		m.mapPoints(points);
		meta.offsetX = points[0];
		meta.offsetY = points[1];
		
		meta.rotation = this.normalizeAngle((float) (meta.rotation - Math.PI / 2));
	}

	public void rotateRight() {
		RectF rect = this.getCurrentRect();
		PointF rectCenter = new PointF(rect.centerX(), rect.centerY());
		Matrix m = new Matrix();
		m.postTranslate(-rectCenter.x, -rectCenter.y);
		m.postRotate(90);
		m.postTranslate(rectCenter.x, rectCenter.y);

		float[] points = { meta.offsetX, meta.offsetY };
		m.mapPoints(points);
		meta.offsetX = points[0];
		meta.offsetY = points[1];
		meta.rotation = this.normalizeAngle((float) (meta.rotation + Math.PI / 2));
	}

	/**
	 * Only multiples of π/2 move the offset: π/2 maps to -270 degrees, π to -180, 3π/2 to -90. Any
	 * other angle leaves the offset alone but still stores the normalized rotation, while 0
	 * returns early without changing meta.rotation at all.
	 */
	public void setRotation(float rotation) {
		RectF rect = this.getCurrentRect();
		PointF rectCenter = new PointF(rect.centerX(), rect.centerY());

		if (isNearlyEqual(rotation, 0)) { // rotate 0
			return;
		} else {
			float degree;
			if (isNearlyEqual(rotation, (float)(Math.PI / 2))) { // rotate 90
				degree = -270;
			} else if (isNearlyEqual(rotation, (float)Math.PI)) { // rotate
				// 180
				degree = -180;
			} else if (isNearlyEqual(rotation, (float)(Math.PI * 1.5))) { // rotate
				// 270
				degree = -90;
			} else {
				degree = 0;
			}

			Matrix m = new Matrix();
			m.postTranslate(-rectCenter.x, -rectCenter.y);
			m.postRotate(degree);
			m.postTranslate(rectCenter.x, rectCenter.y);

			float[] points = { meta.offsetX, meta.offsetY };
			m.mapPoints(points);
			meta.offsetX = points[0];
			meta.offsetY = points[1];
			meta.rotation = this.normalizeAngle(rotation);
		}
	}

	public void translateMeta(float dx, float dy) {
		meta.offsetX += dx;
		meta.offsetY += dy;
	}

	/**
	 * Scales the offset about the anchor and multiplies zoom: offset (100,0), anchor (50,0) and
	 * factor 2 give offset (150,0) and a doubled zoom.
	 */
	public void scaleAround(PointF anchor, float factor) {
		Matrix m = new Matrix();
		m.postTranslate(-anchor.x, -anchor.y);
		m.postScale(factor, factor);
		m.postTranslate(anchor.x, anchor.y);

		float[] points = { meta.offsetX, meta.offsetY };
		m.mapPoints(points);
		meta.offsetX = points[0];
		meta.offsetY = points[1];
		meta.zoom *= factor;
	}

	/**
	 * true takes the thickness for frameName from SizeController; false sets it to 0. Either way
	 * the stored value is returned.
	 */
	public float applyFrameThickness(boolean noOutline) {
		if (noOutline) {
			meta.frameWidth = getPhotoFrameThickness(frameName);
		} else {
			meta.frameWidth = 0.0f;
		}
		this.getBounds();
		return meta.frameWidth;
	}

	public void applyMeta(ImageMeta meta, boolean notifyFrameLayer, boolean updateOffset) {
	}

	public void setImageSource(ImageSource imageSource) {
	}

	public ImageMeta getMeta() {
		return meta;
	}

	public RectF getBounds() {
		return this.getCurrentRect();
	}

	public ImageMeta createDefaultMeta() {
		return null;
	}

	public ImageMeta loadMeta(ImageMeta meta, boolean resetMeta, String path) {
		return null;
	}

	public void setMeta(ImageMeta meta) {
	}

	public ImageMeta getRawMeta() {
		return null;
	}

	public boolean isCustomized() {
		return false;
	}

	public ImageMeta getSnapshotMeta() {
		return null;
	}

	public void setFrameName(String frameName) {
	}

	public void flipVertical() {
		meta.flippedV = !meta.flippedV;
	}

	public void flipHorizontal() {
		meta.flippedH = !meta.flippedH;
	}

	public void setFilterEffect(int filterEffect) {
		meta.filterEffect = filterEffect;
	}

	public void setFitInit(boolean fit_init) {
		meta.fitInit = fit_init;
		Logger.d("PhotoEditHelper", "doEnlargeShrink--->fitinit = "
				+ fit_init);
	}

	public boolean isFitInit2() {
		return meta.fitInit;
	}

	public void setFrameSize(SizeF frameSize) {
	}

	/**
	 * Returns the factor that brings in to the frame along one axis, with in_dim holding the frame
	 * side and frame_dim the side of in. Example: in 200x100, frame 100x100. Fit compares widths,
	 * 100/200 = 0.5. Fill compares heights, 100/100 = 1. Any scaleMode other than Fill, including
	 * null, takes the Fit branch.
	 */
	protected float calcZoomRatio(RectF in, RectF frame) {
		float in_ratio = in.width() / in.height();
		float frame_ratio = frame.width() / frame.height();

		float in_dim = 0;
		float frame_dim = 0;

		if (this.scaleMode == ScaleMode.Fill) {
			if (in_ratio < frame_ratio) {
				in_dim = frame.width();
				frame_dim = in.width();
			} else {
				in_dim = frame.height();
				frame_dim = in.height();
			}
		} else {
			if (in_ratio > frame_ratio) {
				in_dim = frame.width();
				frame_dim = in.width();
			} else {
				in_dim = frame.height();
				frame_dim = in.height();
			}
		}

		return in_dim / frame_dim;
	}

	/**
	 * Scales about the point (width/2, height/2) in absolute coordinates, which is the center only
	 * when the rect starts at the origin: (0,0,100,50) with factor 2 becomes (-50,-25,150,75).
	 */
	protected void scaleRect(RectF rect, float factor) {
		Matrix m = new Matrix();
		m.postTranslate(-rect.width() / 2, -rect.height() / 2);
		m.postScale(factor, factor);
		m.postTranslate(rect.width() / 2, rect.height() / 2);
		m.mapRect(rect);
	}

	/**
	 * On each axis a photo smaller than the frame is pulled back inside it, while one at least as
	 * large is shifted so it still covers the frame with no gap. Example: frame 0..100, photo
	 * 10..210 is wider and its left edge leaves a gap, so it moves by -10 to 0..200.
	 */
	protected void keepInside(RectF photoRect, RectF frame) {
		if (photoRect.width() < frame.width()) {
			if (photoRect.right > frame.right) {
				photoRect.offset(frame.right - photoRect.right, 0);
			} else if (photoRect.left < frame.left) {
				photoRect.offset(frame.left - photoRect.left, 0);
			}
		} else {
			if (photoRect.right < frame.right) {
				photoRect.offset(frame.right - photoRect.right, 0);
			} else if (photoRect.left > frame.left) {
				photoRect.offset(frame.left - photoRect.left, 0);
			}
		}

		if (photoRect.height() < frame.height()) {
			if (photoRect.bottom > frame.bottom) {
				photoRect.offset(0, frame.bottom - photoRect.bottom);
			} else if (photoRect.top < frame.top) {
				photoRect.offset(0, frame.top - photoRect.top);
			}
		} else {
			if (photoRect.bottom < frame.bottom) {
				photoRect.offset(0, frame.bottom - photoRect.bottom);
			} else if (photoRect.top > frame.top) {
				photoRect.offset(0, frame.top - photoRect.top);
			}
		}
	}

	public Matrix buildMatrix(ImageMeta meta) {
		return null;
	}

	/**
	 * createScaledBitmap at the same size gives a separate bitmap, so the saturation-0 color
	 * filter set on the new drawable leaves the source drawable's filter alone.
	 */
	public static BitmapDrawable grayBitmap(Resources res, BitmapDrawable bdp) {
		Bitmap bdpBitmap = bdp.getBitmap();
		BitmapDrawable grayBitmapDrawable = new BitmapDrawable(res,
				Bitmap.createScaledBitmap(bdpBitmap, bdpBitmap.getWidth(),
						bdpBitmap.getHeight(), true));
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		grayBitmapDrawable
				.setColorFilter(new ColorMatrixColorFilter(matrix));
		return grayBitmapDrawable;
	}

	public static BitmapDrawable sepiaBitmap(Resources res, BitmapDrawable bdp) {
		Bitmap sepia = toSephia(bdp);
		BitmapDrawable sepiaBitmapDrawable = new BitmapDrawable(res,
				Bitmap.createScaledBitmap(sepia, sepia.getWidth(),
						sepia.getHeight(), true));
		return sepiaBitmapDrawable;
	}

	private static float lerp(float a, float b, float c) {
		return (a * (1 - c)) + (b * c);
	}

	/**
	 * With c = 1, lerp returns its second argument, so each channel is just the weighted sum of r,
	 * g and b; white (255,255,255) becomes about (255,226,176). Sums are capped at 255, and
	 * Color.rgb makes each output pixel fully opaque, dropping the source alpha.
	 */
	public static Bitmap toSephia(BitmapDrawable bdp) {
		Bitmap originalBitmap = bdp.getBitmap();
		int h = originalBitmap.getHeight();
		int w = originalBitmap.getWidth();
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int[] oldPixels = new int[w * h];
		int[] newPixels = new int[w * h];
		originalBitmap.getPixels(oldPixels, 0, w, 0, 0, w, h);

		int pixel;
		int r, g, b;
		int tr, tg, tb;

		int index = 0;
		for (int i = 0; i < oldPixels.length; i++) {
			pixel = oldPixels[i];
			r = Color.red(pixel);
			g = Color.green(pixel);
			b = Color.blue(pixel);
			tr = (int) lerp(r, (int) (r * .291 + g * .569 + b * .140), 1.0f);
			tg = (int) lerp(g, (int) (r * .258 + g * .508 + b * .124), 1.0f);
			tb = (int) lerp(b, (int) (r * .201 + g * .395 + b * .097), 1.0f);
			if (tr > 255)
				tr = 255;
			if (tb > 255)
				tb = 255;
			if (tg > 255)
				tg = 255;
			newPixels[index] = Color.rgb(tr, tg, tb);
			index++;
		}

		newBitmap.setPixels(newPixels, 0, w, 0, 0, w, h);
		return newBitmap;
	}

	/**
	 * Same-size copy with any color filter cleared, used to show the image without the gray
	 * effect.
	 */
	public static BitmapDrawable colorBitmap(Resources res, BitmapDrawable bdp) {
		Bitmap bdpBitmap = bdp.getBitmap();
		BitmapDrawable colorBitmapDrawable = new BitmapDrawable(res,
				Bitmap.createScaledBitmap(bdpBitmap, bdpBitmap.getWidth(),
						bdpBitmap.getHeight(), true));
		colorBitmapDrawable.setColorFilter(null);
		return colorBitmapDrawable;
	}

	public void setTouchPoint(PointF point) {
		touchPoint = point;
	}

	public void setFace(WDFace face) {
		this.face = face;
	}

	public boolean hasFace() {
		return face != null;
	}

	private List<RectF> faceRects = null;
	private RectF highlightRect = null;

	/**
	 * Face coordinates are fractions of the image size: face.x 0.25 with width 0.5 on a 400-wide
	 * image spans 100..300 before buildMatrix maps it to view space. buildMatrix must return a
	 * non-null matrix, which the base class does not.
	 */
	public void updateFaceRects(WDPhoto photo) { // recalculate faces rects
		if (photo == null) {
			return;
		} else if (this.getImageSource() == null) {
			return;
		}

		Matrix matrix = this.buildMatrix(this.getMeta());
		// Both results are cleared first, so a photo without faces leaves no boxes from an earlier
		// call.
		faceRects = null;
		highlightRect = null;

		if (photo.getFocusPoint() != null && photo.hasFace()) {
			if (photo.getFaces() != null && photo.getFaces().size() > 0) {
				faceRects = new ArrayList<RectF>();

				for (WDFace face : photo.getFaces()) {
					RectF item = new RectF();
					float x = (float) face.x
							* (float) this.getImageSource().getWidth();
					float y = (float) face.y
							* (float) this.getImageSource().getHeight();
					float right = (float) (face.x
							* this.getImageSource().getWidth() + face.width
							* this.getImageSource().getWidth());
					float bottom = (float) (face.y
							* this.getImageSource().getHeight() + face.height
							* this.getImageSource().getHeight());

					item.set(x, y, right, bottom);

					matrix.mapRect(item);

					faceRects.add(item);
				}
			}

			// The selected face also replaces this helper's face field, and its box grows by 1 dp
			// plus 1 pixel on each side, clamped to the image bounds, before mapping.
			if (photo.getFace() != null) {
				face = photo.getFace();

				float x = (float) face.x
						* (float) this.getImageSource().getWidth()
						- DisplayUtils.dipToPixels(
								PurpleRainApp.getLastInstance(), 1) - 1;
				float y = (float) face.y
						* (float) this.getImageSource().getHeight()
						- DisplayUtils.dipToPixels(
								PurpleRainApp.getLastInstance(), 1) - 1;
				float right = (float) (face.x
						* this.getImageSource().getWidth() + face.width
						* this.getImageSource().getWidth()
						+ DisplayUtils.dipToPixels(
								PurpleRainApp.getLastInstance(), 1) + 1.0);
				float bottom = (float) (face.y
						* this.getImageSource().getHeight() + face.height
						* this.getImageSource().getHeight()
						+ DisplayUtils.dipToPixels(
								PurpleRainApp.getLastInstance(), 1) + 1.0);

				x = Math.max(x, 0);
				y = Math.max(y, 0);

				right = Math.min(right, this.getImageSource().getWidth());
				bottom = Math.min(bottom, this.getImageSource().getHeight());

				highlightRect = new RectF();
				highlightRect.set(x, y, right, bottom);

				matrix.mapRect(highlightRect);
			}
		} else {
			// Without a focus point and faces, faceRects ends as an empty list and highlightRect
			// stays null.
			faceRects = new ArrayList<RectF>();

			PointF point = photo.getFocusPoint();
			int width = this.getImageSource().getWidth();
			int height = this.getImageSource().getHeight();

			if (point.x == -1 || point.y == -1) {
				RectF rect = new RectF(0, 0, width * 0.1f, height * 0.1f);
				matrix.mapRect(rect);
			} else if (point.x == -2 || point.y == -2) {
				RectF rect = new RectF(0, 0, width * 0.1f, height * 0.1f);
				matrix.mapRect(rect);
			}
		}
	}

	public List<RectF> getFaceRects() {
		return faceRects;
	}

	public RectF getHighlightRect() {
		return this.highlightRect;
	}

	/**
	 * Full image bounds mapped through the current meta's matrix, so this needs imageSource set
	 * and a subclass buildMatrix.
	 */
	public RectF getScaledImageRect() {
		RectF current = new RectF(0, 0, imageSource.getWidth(),
				imageSource.getHeight());
		Matrix matrix = this.buildMatrix(this.getMeta());
		matrix.mapRect(current);

		return current;
	}

	/**
	 * intersect turns boundRect into the overlap, so the result is true unless drawRect fully
	 * covers the current rect: with current (0,0,100,100), drawRect (-10,-10,110,110) gives false,
	 * while (10,0,110,100) gives true.
	 */
	public boolean isOutOfBounds(RectF drawRect) {
		RectF currentRect = this.getCurrentRect();

		RectF boundRect = new RectF(drawRect.left, drawRect.top,
				drawRect.right, drawRect.bottom);

		return !boundRect.intersect(currentRect) || !boundRect.equals(currentRect);
	}

	/**
	 * True when the box reaches past the target area or misses it: with a 100x100 target, a box
	 * spanning 90..110 clips to 90..100, differs from the original, and returns true.
	 */
	public boolean isOutsideTarget(RectF runtimeBbox) {
		RectF trim = new RectF(0, 0, this.getTargetSize().width,
				this.getTargetSize().height);
		RectF bbox = new RectF(runtimeBbox.left, runtimeBbox.top,
				runtimeBbox.right, runtimeBbox.bottom);

		return !bbox.intersect(trim) || !bbox.equals(runtimeBbox);
	}
}
