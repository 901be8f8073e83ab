/*
 * Models one photo book: its ordered page list, the cart items its photos come from, its colors,
 * cover spine, print choice and order flags. It keeps all of this in a JSON file in internal
 * storage named after the book id. A book comes from one of the new-book constructors, from that
 * local file (loadFromJson), or from server JSON (loadOnlineBook). The server path also fetches
 * templates the device lacks and reports readiness through PhotoBookListener. Builders lay out two
 * front cover entries, the inner pages, an AddPage entry and two rear cover entries; counts and
 * the logical indices of getPageAt, getPageIndex and setPageAt rest on that frame. Most mutators
 * end in saveToStorage, and photo items are also recorded per book in PhotoBookDatabase.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.database.BackupStorage;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrenda.workflow.pages.changelayout.ChangeLayoutManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.GalleryFileChecker;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBook {
	/**
	 * Tag for the error line that refreshSocialBook logs when it is called on a book that is not
	 * social.
	 */
	public static final String LOG_TAG = "p";
	/**
	 * Product code strings in the same form the PrintType constants carry, for example
	 * pb_5x7soft_g, which is the code of SmallSoft.
	 */
	public static final String[] PRODUCT_CODES = new String[] {
			"pb_5x7soft_g",
			"pb_5x7hard_g",
			"pb_8x11hard_g",
			"pb_8x11flat_g",
			"pb_8x11ultraflat_g",
			"pb_5x7hard_m",
			"pb_8x11hard_m",
			"pb_8x11flat_m",
			"pb_8x11hardflat_m",
			"pb_5x7flat_g",
			"pb_5x7flat_m",
			"pb_5x7hard_guv",
			"pb_6x6soft_g",
			"pb_8x8hard_g",
			"pb_12x12hard_g",
			"pb_5x7soft_m",
			"pb_12x12flat_g",
			"pb_12x12ultraflat_g",
			"pb_8x8hard_m",
			"pb_12x12hard_m",
			"pb_12x12flat_m",
			"pb_12x12hardflat_m",
			"pb_6x6soft_guv",
			"pb_8x8hard_guv",
			"pb_12x12hard_guv",
			"pb_6x6soft_muv",
			"pb_8x8hard_muv",
			"pb_12x12hard_muv",
			"pb_8x8flat_g",
			"pb_8x8flat_m",
			"pb_8x8hard_guv"
	};

	/**
	 * Empty marker type; refreshViews takes one as its parameter but reads nothing from it.
	 */
	public interface PhotoBookMarker {

	}

	/**
	 * Printable book products
	 */
	public enum PrintType {
		/**
		 * Each constant carries the product code that fromString matches and getProductCode
		 * returns; the code's suffix is what isSpecialType inspects.
		 */
		SmallSoft("pb_5x7soft_g"),
		SmallHard("pb_5x7hard_g"),
		LargeHard("pb_8x11hard_g"),
		LargeHardFlat("pb_8x11flat_g"),
		LargeHardUltraFlat("pb_8x11ultraflat_g"),
		SmallHardMatte("pb_5x7hard_m"),
		LargeHardMatte("pb_8x11hard_m"),
		LargeHardFlatMatte("pb_8x11flat_m"),
		LargeHardUltraFlatMatte("pb_8x11hardflat_m"),
		SmallSoftUV("pb_5x7soft_guv"),
		SmallHardUV("pb_5x7hard_guv"),
		LargeHardUV("pb_8x11hard_guv"),
		SmallSoftUVMatte("pb_5x7soft_muv"),
		SmallHardUVMatte("pb_5x7hard_muv"),
		LargeHardUVMatte("pb_8x11hard_muv"),
		SmallHardFlat("pb_5x7flat_g"),
		SmallHardFlatMatte("pb_5x7flat_m"),
		/**
		 * Shares its product code with SmallHardUV. fromString returns the first constant in
		 * declaration order whose code matches, so a saved pb_5x7hard_guv reads back as
		 * SmallHardUV; SquareSmallHardGloss and SquareSmallHardUV pair up the same way.
		 */
		SmallHardGloss("pb_5x7hard_guv"),
		SmallSoftMatte("pb_5x7soft_m"),
		SquareSmallSoft("pb_6x6soft_g"),
		SquareSmallHard("pb_8x8hard_g"),
		SquareLargeHard("pb_12x12hard_g"),
		SquareLargeHardFlat("pb_12x12flat_g"),
		SquareLargeHardUltraFlat("pb_12x12ultraflat_g"),
		SquareSmallHardMatte("pb_8x8hard_m"),
		SquareLargeHardMatte("pb_12x12hard_m"),
		SquareLargeHardFlatMatte("pb_12x12flat_m"),
		SquareLargeHardUltraFlatMatte("pb_12x12hardflat_m"),
		SquareSmallSoftUV("pb_6x6soft_guv"),
		SquareSmallHardUV("pb_8x8hard_guv"),
		SquareLargeHardUV("pb_12x12hard_guv"),
		SquareSmallSoftUVMatte("pb_6x6soft_muv"),
		SquareSmallHardUVMatte("pb_8x8hard_muv"),
		SquareLargeHardUVMatte("pb_12x12hard_muv"),
		SquareSmallHardFlat("pb_8x8flat_g"),
		SquareSmallHardFlatMatte("pb_8x8flat_m"),
		SquareSmallHardGloss("pb_8x8hard_guv");

		/**
		 * The code as given to the constructor; the save paths write it and fromString compares
		 * against it.
		 */
		private String productCode;

		PrintType(String str) {
			this.productCode = str;
		}

		public String getProductCode() {
			return productCode;
		}

		/**
		 * Scans the constants in declaration order with a case-insensitive match. A null or
		 * unmatched string gives SmallSoft, so callers never receive null; for example
		 * "PB_8X8HARD_G" yields SquareSmallHard.
		 */
		public static PrintType fromString(String str) {
			if (str != null) {
				PrintType[] plist = PrintType.values();
				for (PrintType v : plist) {
					if (str.equalsIgnoreCase(v.productCode)) {
						return v;
					}
				}
			}
			return SmallSoft;
		}

		/**
		 * True for exactly the Square* constants; loadOnlineBook uses this to switch a downloaded
		 * book to the square shape.
		 */
		public boolean isSquare() {
			return this == SquareSmallSoft
					|| this == SquareSmallHard
					|| this == SquareLargeHard
					|| this == SquareLargeHardFlat
					|| this == SquareLargeHardUltraFlat
					|| this == SquareSmallHardMatte
					|| this == SquareLargeHardMatte
					|| this == SquareLargeHardFlatMatte
					|| this == SquareLargeHardUltraFlatMatte
					|| this == SquareSmallSoftUV
					|| this == SquareSmallHardUV
					|| this == SquareLargeHardUV
					|| this == SquareSmallSoftUVMatte
					|| this == SquareSmallHardUVMatte
					|| this == SquareLargeHardUVMatte
					|| this == SquareSmallHardFlat
					|| this == SquareSmallHardFlatMatte
					|| this == SquareSmallHardGloss;
		}

		/**
		 * A finish other than the plain gloss soft or hard cover: matte, UV or lay-flat.
		 */
		public boolean isSpecialType() {
			// Worked cases: pb_5x7hard_g ends in hard_g and is not special, while pb_8x11flat_g
			// ends in flat_g and pb_5x7hard_guv ends in hard_guv, so both are special.
			return !(productCode.endsWith("soft_g") || productCode.endsWith("hard_g"));
		}

		/**
		 * Soft cover variants, small and square small; isSpineDisabled uses this to drop spine
		 * text.
		 */
		public boolean isSoftCover() {
			return this == SmallSoft
					|| this == SmallSoftUV
					|| this == SmallSoftUVMatte
					|| this == SmallSoftMatte
					|| this == SquareSmallSoft
					|| this == SquareSmallSoftUV
					|| this == SquareSmallSoftUVMatte;
		}

	}

	/**
	 * Called by fetchTemplates when no template needs fetching, or by finishTemplateLoad after the
	 * last template reply; either way it receives this book.
	 */
	public interface PhotoBookListener {

		void onReady(PhotoBook p);
	}

	/**
	 * Called by showLayoutDeletedDialog with the pages whose layouts were reset.
	 */
	public interface PageListListener {

		void onPagesChanged(ArrayList<WDPage> deleted);
	}

	/**
	 * Names the storage file and cache directory and keys the cart entry and the PhotoBookDatabase
	 * rows; changing it detaches the book from all three.
	 */
	private String bookId;
	/**
	 * Defaults to 1.6. Each new CartItem copies it, and when stored data has no dimension version
	 * this value decides between 1.0 and 1.1.
	 */
	private String clientVersion = "1.6";
	private String dimensionVersion = "1.2";
	/**
	 * Set to "-1" by loadFromJson when the stored data lacks the creation version key.
	 */
	private String createdAppVersion = null;	//	app version the book was created with
	/**
	 * Photobook revision
	 */
	private int revision = 0;

	/**
	 * book creation time, in seconds
	 */
	private long createdTime;
	/**
	 * Locale string taken from AppStrings by initLocale, or read back from stored or server data.
	 */
	private String locale;
	private String bookName;
	/**
	 * Page-level background option, a color, pattern or theme. Constructors and loaders set it,
	 * falling back to white; toJSON reads it without a null check, so it must be set before a book
	 * is sent.
	 */
	private MenuItem2 backgroundColor = null;
	/**
	 * Option that updateCaptionColors applies to single cover pages; setBackgroundColor overwrites
	 * it unless pngColorSet is true.
	 */
	private MenuItem2 coverColor;	// pngColor
	/**
	 * if pngColor is set, colorized captions become set too.
	 */
	private boolean pngColorSet = false;

	/**
	 * the cover color is manually set, so the cover keeps its color
	 * when the photobook background color changes.
	 */
	private boolean coverColorManuallySet = false;

	/**
	 * Raw page list. A book with 20 inner pages holds 25 entries: CoverFront at 0, CoverFrontBack
	 * at 1, inner pages at 2 to 21, AddPage at 22, CoverRearBack at 23 and CoverRear at 24.
	 */
	private ArrayList<WDPage> pages = new ArrayList<WDPage>();
	private boolean foilCover;
	/**
	 * Kept apart from the page list and set only through setCoverPage; nothing here reads it
	 * except getCoverPage.
	 */
	private WDPage coverPage;
	private boolean holidayGifting;
	private boolean isSquare = false;

	private boolean socialBook = false;
	private boolean socialComments = true;
	private boolean socialLocation = true;
	private boolean socialDate = true;

	private boolean manuallyRenamed = false;
	private boolean paid;
	private boolean reorder;
	private boolean sendToFriend;
	private boolean copyOrder = false;
	private String reorderId;
	/**
	 * Written to JSON only together with reorderId, as the constant's value string.
	 */
	private ReorderSource reorderFrom;
	private String oldBookId;	// if copyOrder==true, this is the previous bookId
	private String premadeBookId;
	private String reorderBookId;
	private String customName;
	private String previewUrl;

	/**
	 * Persisted with the book and reset to false in every copy, so a copied book uploads its own
	 * cover.
	 */
	private boolean tempCoverUploaded = false;
	/**
	 * Local upsell list; getUpsellings prefers the cart entry's list when that list is non-empty.
	 */
	private ArrayList<String> upsellings = new ArrayList<String>();
	/**
	 * -1 means no index; saveToStorage omits the key at -1 and loaders keep -1 when the key is
	 * absent.
	 */
	private int index = -1;
	/**
	 * Persisted with the book; it is read back from currentPageIndex with optInt, which gives 0
	 * when the key is missing.
	 */
	private int currentPageIndex = -1;
	private boolean postUpsell = false;
	private boolean postUpsellUpgrade = false;

	/**
	 * Public and persisted under kBookSortPhotoByWhat; this class only stores and restores it.
	 */
	public int sortType;

	/**
	 * Both helpers hold a back reference to this book. coverPageFactory resolves inner pages by
	 * inner index for getInnerPageAt, and pageAllocator performs every page creation and
	 * insertion.
	 */
	private PageAllocator coverPageFactory = new PageAllocator(this);
	private PageAdder pageAllocator = new PageAdder(this);

	/**
	 * Cart items backing this book's photos. The add and sort paths also lock on this book, so a
	 * duplicate check and its add happen as one step.
	 */
	private Vector<CartItem> photoItems = new Vector<CartItem>();

	/**
	 * selfService is persisted as is_selfservice. hqBook, premade, pendingOrder and shippingType
	 * are set only through setters and are not written by saveToStorage or toJSON.
	 */
	private boolean selfService = false;
	private String selfServiceMenuId;
	private boolean hqBook = false;
	private boolean premade = false;
	private boolean pendingOrder = false;
	private String shippingType;

	/**
	 * For example, uuid abc gives photobook_abc.json, the file that saveToStorage writes and
	 * loadWithUUID reads.
	 */
	public static final String getPhotoBookFileName(String uuid) {
		return String.format("photobook_%s.json", uuid);
	}

	/**
	 * Yields the app cache path followed by /1.1/ and the uuid; ensureCacheDir creates the
	 * directory on demand.
	 */
	public static final String getPhotoBookCacheDir(String uuid) {
		return PurpleRainApp.getLastInstance().getCachePath()
				+ File.separator + "1.1"
				+ File.separator + uuid;
	}

	/**
	 * Raw JSON of the social source; both save paths include it only when it has at least one key.
	 */
	private JSONObject socialBookSource;
	private boolean socialLike = true;
	/**
	 * Local fallbacks only: getPrintQuantity and getPrintType return the cart entry's values
	 * whenever the cart holds this book.
	 */
	private int printQuantity;
	private PrintType printType;

	/**
	 * While false, setBookName and the constructors copy the book name into the spine title.
	 */
	private boolean coverSpineSet = false;
	/**
	 * Can become null after loadOnlineBook when the data has no spine and the book is neither
	 * social nor reorder; both save paths then skip the spine.
	 */
	private WDCoverSpine coverSpine = new WDCoverSpine();

	/**
	 * Only stamps the creation time. The loaders and copyBookInternal fill in everything else;
	 * until then bookId and backgroundColor are null and the page list is empty.
	 */
	public PhotoBook() {
		resetCreatedTime();
	}

	/**
	 * Creates an empty default book of the given shape, version-stamped, named after today's date,
	 * laid out with the minimum page count, and saved at once.
	 */
	public PhotoBook(String version, boolean isSquare) {
		this.isSquare = isSquare;
		clientVersion = version;
		// The dimension version is the latest one DimensionHelper knows for this shape, so square
		// and non-square books can differ.
		dimensionVersion = DimensionHelper.getInstance().getLatestDimension(isSquare).version;
		createdAppVersion = ServerConfig.getVersionCode();
		revision = 0;

		// A random UUID, so the new book never shares a storage file or cart entry with another
		// book.
		bookId = UUID.randomUUID().toString();

		resetCreatedTime();

		// Set default book name, book creation time
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy",
				Locale.US);
		// The first matching market wins; a market none of these checks matches keeps the US
		// pattern.
		if (AppStrings.isUK())
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
		else if (AppStrings.isFR()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
		} else if (AppStrings.isDE()) {
			dateFormat = new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMANY);
		} else if (AppStrings.isIT()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALY);
		} else if (AppStrings.isCA()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.CANADA);
		} else if (AppStrings.isES()) {
			dateFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy",
					new Locale("es", "ES"));
		} else if (AppStrings.isIE()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("en",
					"IE"));
		} else if (AppStrings.isNL()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("nl",
					"NL"));
		} else if (AppStrings.isPL()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("pl",
					"PL"));
		} else if (AppStrings.isBE()) {
			dateFormat = new SimpleDateFormat("dd MMMM yyyy",
					AppStrings.getCurrentLocale());
		} else if (AppStrings.isAT()) {
			dateFormat = new SimpleDateFormat("dd. MMMM yyyy", new Locale("de",
					"AT"));
		}
		// The book is named after the current date in the chosen pattern.
		bookName = dateFormat.format(new Date());
		// coverSpineSet is still false on a fresh book, so the spine title follows the default
		// name.
		if (!coverSpineSet)
			coverSpine.setTitle(bookName);

		// Create a default photobook:
		// Cover front; Inside front; minimum pages; Add page; Inside rear; Cover rear
		backgroundColor = new ColorBackgroundOption(DisplayUtils.hexStringForColor(Color.WHITE));
		pages.clear();
		// The order of these calls builds the fixed frame that getInnerPageCount,
		// getLastNormalPageIndex and getPageAt count on.
		addPage(PageType.CoverFront, isSquare);
		addPage(PageType.CoverFrontBack, isSquare);
		// DeveloperPreference.pageMinNum decides how many empty inner pages a new book gets.
		for (int i = 0; i < DeveloperPreference.pageMinNum(); i++) {
			addPage(PageType.Page, isSquare);
		}
		addPage(PageType.AddPage, isSquare);
		addPage(PageType.CoverRearBack, isSquare);
		WDPage coverRear = addPage(PageType.CoverRear, isSquare);

		// socialBook is still false in this constructor, so the rear cover of such a book starts
		// with its profile hidden.
		if (!isSocialBook())
			coverRear.setShowProfile(false);

		// Called after the pages exist, because setCoverColor only updates caption colors when the
		// page list is non-empty.
		setCoverColor(backgroundColor);
		// Reloads cart items recorded in the database under the new bookId before the first save.
		loadPhotoItems();
		upsellings.clear();
		// Written at once so loadWithUUID can find the new book.
		saveToStorage();
	}

	/**
	 * Builds a social book from a list of photos: a cover with a photo and the name as title, one
	 * photo per inner page with a layout chosen for the photo's shape, and a rear cover with a
	 * profile photo.
	 */
	public PhotoBook(String name, List<Photo> arr, JSONObject json, Photo coverPhoto, Photo coverBackPhoto) {
		resetCreatedTime();
		clientVersion = "1.6";
		// This constructor has not set isSquare, so the field's false default selects the
		// non-square dimension version and layouts.
		dimensionVersion = DimensionHelper.getInstance().getLatestDimension(isSquare).version;
		createdAppVersion = ServerConfig.getVersionCode();
		revision = 0;
		bookId = UUID.randomUUID().toString();
		bookName = name;
		if (!coverSpineSet)
			coverSpine.setTitle(name);

		// Social books start with every detail option on: likes, comments, location and date.
		socialBook = true;
		socialLike = true;
		socialComments = true;
		socialLocation = true;
		socialDate = true;
		socialBookSource = json;
		backgroundColor = new ColorBackgroundOption(DisplayUtils.hexStringForColor(Color.WHITE));
		setCoverColor(backgroundColor);
		// The cover takes the default template and its first layout mode before addPhotoToPage
		// reads the first photo slot of that mode; coverBackPhoto fills that slot.
		WDPage cover = addPage(PageType.CoverFront, isSquare);
		cover.replaceTemplate(LayoutTemplateManager.getInstance().getDefaultTemplate());
		cover.applyLayoutMode((WDPage.LayoutMode) cover.getTemplate().getModes().get(0));
		addPhotoToPage(cover, coverBackPhoto, cover.getTemplate());
		addCaptions(cover, cover.getTemplate(), name);
		addPage(PageType.CoverFrontBack, isSquare);

		// Candidate layouts for inner pages; the loop below picks among them by orientation.
		ArrayList<LayoutTemplate> layouts = LayoutTemplateManager.getInstance().getTemplatesInRange(isSquare() ? 1 : 0, -1);
		// The page count is the larger of the minimum page count and the photo count. With a
		// minimum of 20 and 7 photos, 20 pages are made and the first 7 get photos.
		int pageCount = DeveloperPreference.pageMinNum() > arr.size() ? DeveloperPreference.pageMinNum() : arr.size();
		for (int i = 0; i < pageCount; i++) {
			WDPage wdPage = addPage(PageType.Page, isSquare);
			if (arr.size() > i) {
				Photo photo = arr.get(i);
				// Fallback when no layout matches the photo's shape.
				LayoutTemplate modifyTemplate = layouts.get(0);
				// pick a template of the photo's shape, preferring the alignment that fits odd or even pages
				if (photo.isSquare || PageEditHelper.isSelectSuqareSize(new RectF(0.0F, 0.0F, photo.width, photo.height))) {
					// Orientation 1 is used for square photos. The loop keeps the last square
					// layout seen but stops early on one aligned for the page side: align 2 for
					// even i, align 1 for odd i. So for i = 0 it keeps scanning until it finds an
					// align 2 layout.
					for (LayoutTemplate layout : layouts) {
						if (layout.getOrientation() == 1) {
							modifyTemplate = layout;
							if (i % 2 == 0 && layout.getHorizontalAlign() == 2
									|| i % 2 == 1 && layout.getHorizontalAlign() == 1) {
								break;
							}
						}
					}
				} else if (photo.width > photo.height) {
					// Landscape photos take the first layout of orientation 2; alignment is not
					// checked for them.
					for (LayoutTemplate layout : layouts) {
						if (layout.getOrientation() == 2) {
							modifyTemplate = layout;
							break;
						}
					}
				} else if (photo.width < photo.height) {
					// Portrait photos use orientation 0 with the same even and odd alignment
					// preference as square photos.
					for (LayoutTemplate layout : layouts) {
						if (layout.getOrientation() == 0) {
							modifyTemplate = layout;
							if (i % 2 == 0 && layout.getHorizontalAlign() == 2
									|| i % 2 == 1 && layout.getHorizontalAlign() == 1) {
								break;
							}
						}
					}
				}
				// The template and its first mode are applied before the photo is added, because
				// addPhotoToPage reads the slot name from the page's current layout mode.
				wdPage.replaceTemplate(modifyTemplate);
				wdPage.applyLayoutMode((WDPage.LayoutMode) modifyTemplate.getModes().get(0));
				WDPhoto addedPhoto = addPhotoToPage(wdPage, photo, wdPage.getTemplate());
				// Looks up the cart item just created, by its item id, so the page can seed photo
				// captions from it.
				CartItem photoItem = findByFileId(addedPhoto.photoId);
				wdPage.initPhotoCaptions(addedPhoto, photoItem);
			}
		}
		// Closes the frame with AddPage and the two rear entries, as the default constructor does.
		addPage(PageType.AddPage, isSquare);
		addPage(PageType.CoverRearBack, isSquare);
		WDPage rear = addPage(PageType.CoverRear, isSquare);
		if (coverPhoto != null) {
			// With no coverPhoto the rear cover gets no profile photo but still takes the fallback
			// template.
			addProfilePhoto(rear, coverPhoto);
		}
		rear.applyTemplate(LayoutTemplateManager.getInstance().getFallbackTemplate());
		// The finished book is written under its new id.
		saveToStorage();
	}

	public void setReorderId(String reorderId) {
		this.reorderId = reorderId;
	}

	public void setReorderFrom(ReorderSource reorderFrom) {
		this.reorderFrom = reorderFrom;
	}

	public boolean isSquare() {
		return isSquare;
	}

	/**
	 * Stored in seconds, so 123456789 ms becomes 123456; the integer division drops the remainder.
	 */
	void resetCreatedTime() {
		createdTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Stamps the app's current locale string onto the book; saving writes it under the locale key.
	 */
	void initLocale() {
		locale = AppStrings.getLocaleString();
	}

	/**
	 * Finishes a newly created book once it is the current one: it takes the app's locale.
	 */
	public void initialize() {
		initLocale();
	}

	/**
	 * A book is valid while it has an id and its pages.
	 */
	public boolean isValid() {
		// A book with no id or no pages fails this check; page-index helpers such as getFirstPage
		// would throw on an empty list.
		return !TextUtils.isEmpty(bookId) && pages != null && !pages.isEmpty();
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * The slot is named profile_id rather than a template slot. A DropboxListAll source is folded
	 * into Dropbox before the cart item is made, so the stored source is Dropbox.
	 */
	private WDPhoto addProfilePhoto(WDPage page, Photo photo) {
		WDPhoto wdPhoto = new WDPhoto();
		wdPhoto.setPage(page);
		wdPhoto.slot = "profile_id";
		if (photo.from == PhotoSource.DropboxListAll) {
			photo.from = PhotoSource.Dropbox;
		}
		wdPhoto.photoId = addPhotoItem(wdPhoto, photo).getItemId();
		page.insertPhoto(wdPhoto);

		return wdPhoto;
	}

	/**
	 * Puts the photo into the first photo slot of the page's current layout mode, so a layout mode
	 * must be applied to the page first.
	 */
	private WDPhoto addPhotoToPage(WDPage page, Photo photo, LayoutTemplate template) {
		WDPhoto wdPhoto = new WDPhoto();
		wdPhoto.setPage(page);
		wdPhoto.slot = template.getPhotoSlots(page.getLayoutMode()).get(0).title;

		if (photo.from == PhotoSource.DropboxListAll) {
			photo.from = PhotoSource.Dropbox;
		}
		wdPhoto.photoId = addPhotoItem(wdPhoto, photo).getItemId();
		page.insertPhoto(wdPhoto);

		return wdPhoto;
	}

	/**
	 * Fills the first caption slot of the page's current mode with the given text; every later
	 * caption slot gets an empty caption. A template without caption slots adds nothing.
	 */
	private void addCaptions(WDPage page, LayoutTemplate template, String str) {
		List list = template.getCaptionSlots(page.getLayoutMode());
		if (list != null && list.size() > 0) {

			TextSlot textslot = (TextSlot) list.get(0);
			if (textslot != null) {
				WDCaption titlecaption = new WDCaption(page);
				try {
					titlecaption.setSlot(textslot.title);
					titlecaption.setStr(str);
					page.appendCaption(titlecaption);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Further slots get empty strings so each caption slot still holds a caption object.
			for (int i = 1; i < list.size(); i++) {
				TextSlot textslot1 = (TextSlot) list.get(i);
				if (textslot1 != null) {
					WDCaption titlecaption = new WDCaption(page);
					try {
						titlecaption.setSlot(textslot1.title);
						titlecaption.setStr("");
						page.appendCaption(titlecaption);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}


	/**
	 * Load a photo book from local file
	 *
	 * @param uuid
	 *            photo book id
	 * @return the book, or null if no data is stored
	 */
	public static PhotoBook loadWithUUID(String uuid) {
		// Reads photobook_<uuid>.json from internal storage. A missing file gives null; otherwise
		// a bare book is filled by loadFromJson.
		String fileName = getPhotoBookFileName(uuid);
		JSONObject bookJsonData = BackupStorage.getJSONFormInternalStorage(
				PurpleRainApp.getLastInstance(), fileName);
		if (bookJsonData != null) {
			PhotoBook book = new PhotoBook();
			book.loadFromJson(bookJsonData);
			return book;
		}
		return null;
	}

	/**
	 * Load a photo book from server data
	 *
	 * @param jsonObject
	 *            the json data format from server
	 * @param premadeBook
	 *            if the photo book is a premade photo book
	 * @param reorder
	 *            if the photo book is a reorder photo book
	 * @return the book, or null if there is no data
	 */
	public static PhotoBook loadWithOnlineJSON(JSONObject jsonObject, boolean premadeBook,
											   boolean reorder, PhotoBookListener listener) {
		// The listener is set before loading. When no template needs fetching, onReady fires
		// during this call, before the book is returned to the caller.
		if(jsonObject != null) {
			PhotoBook book = new PhotoBook();
			book.setListener(listener);
			book.loadOnlineBook(jsonObject, premadeBook, false, reorder);
			return book;
		}
		return null;
	}

	/**
	 * 根据服务器数据，加载已保存在服务器端的socialbooks.
	 */
	public static PhotoBook loadWithOnlineJSONSelf(String bookId, JSONObject jsonObject,
												   PhotoBookListener listener) {
		if(jsonObject != null) {
			PhotoBook book = new PhotoBook();
			// The id is assigned and the book registered with PhotoBookManager before its content
			// is loaded. loadOnlineBook then sets bookId again from the data's photobookID,
			// because this path passes socialBook as true.
			book.bookId = bookId;
			PhotoBookManager.getInstance().cacheBook(book);
			book.setListener(listener);
			book.loadOnlineBook(jsonObject, false, true, false);
			return book;
		}
		return null;
	}

	public boolean isCoverSpineSet() {
		return coverSpineSet;
	}

	public void setCoverSpineSet(boolean coverSpineSet) {
		this.coverSpineSet = coverSpineSet;
	}

	/**
	 * Replaces the spine with a fresh default object, dropping any text, font and color.
	 */
	public void resetCoverSpine() {
		coverSpine = new WDCoverSpine();
	}

	/**
	 * Copies the given spine's values into the existing object, so coverSpine must be non-null
	 * here; after loadOnlineBook left it null, call resetCoverSpine first.
	 */
	public void setCoverSpine(WDCoverSpine coverSpine) {
		this.coverSpine.copyFrom(coverSpine);
	}

	public WDCoverSpine getCoverSpine() {
		return coverSpine;
	}

	/**
	 * Soft cover books carry no spine text; a book without a print type keeps its spine.
	 */
	public boolean isSpineDisabled() {
		// Uses getPrintType, so the cart entry's choice decides when the cart holds this book.
		PrintType type = getPrintType();
		return type != null && type.isSoftCover();
	}

	public String getBookId() {
		return bookId;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setBookVersion(String version) {
		this.clientVersion = version;
	}

	public String getDimensionVersion() {
		return dimensionVersion;
	}

	public int getCurrentPageIndex() {
		return this.currentPageIndex;
	}

	public void setCurrentPageIndex(int pageIndex) {
		this.currentPageIndex = pageIndex;
	}

	/**
	 * Set book cover color menu item
	 *
	 * @param item
	 */
	public void setPngColor(MenuItem2 item) {
		// Marks the cover color as chosen, so later setBackgroundColor calls stop overwriting it.
		this.pngColorSet = true;
		MenuItem2 item2 = item;
		// A cover template with a fixed background color overrides the chosen item; if building
		// that option throws, the chosen item is kept.
		if (getFirstPage() != null && getFirstPage().getTemplate() != null
				&& getFirstPage().getTemplate().hasFixedBgColor()) {
			try {
				item2 = new ColorBackgroundOption(getFirstPage().getTemplate().getFixedBgColor());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Applies the color to both covers' captions and then saves.
		setCoverColor(item2);
		saveToStorage();
	}

	public void setCoverColor(MenuItem2 item) {
		this.coverColor = item;
		Logger.i("ThemePatternColor", "WDPhotoBook setBookCoverBg " + item.getSaveValue());
		// updateCaptionColors reads the first and last pages, which would throw on an empty list
		// during early construction.
		if(pages.size() > 0) {
			updateCaptionColors(true);
		}
	}

	/**
	 * Reset pngColor to set to backgroundColor.
	 */
	public void resetCoverColor() {
		// Only the flags change here and coverColor keeps its value; the next setBackgroundColor
		// passes its color through to the cover again.
		pngColorSet = false;
		coverColorManuallySet = false;
		updateCaptionColors(true) ;
		saveToStorage();
	}

	public void setCoverColorManuallySet(boolean coverColorManuallySet) {
		this.coverColorManuallySet = coverColorManuallySet;
	}

	public boolean isCoverColorManuallySet() {
		return this.coverColorManuallySet;
	}

	public MenuItem2 getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Set page level background color
	 *
	 * @param item
	 */
	public void setBackgroundColor(MenuItem2 item) {
		this.backgroundColor = item;
		if (!pngColorSet) {
			// The cover follows the page background unless a cover color was chosen through
			// setPngColor.
			setCoverColor(item);
		}
		// Reapplies the background to the pages and clears each page's manual background flag.
		// When pngColorSet is true, single cover pages are left out.
		updateCaptionColors(false);
		saveToStorage();
	}

	/**
	 * 返回socialBook背景是否是纯色.
	 *
	 * @return
	 */
	public boolean hasSocialBookCover() {
		// getFirstPage throws on an empty page list, so this must only be called on a book that
		// has pages.
		if (getFirstPage() != null) {
			WDPage coverPage = getFirstPage();
			if (coverPage.getTemplate() != null && coverPage.getTemplate().hasFixedBgColor())
				return true;
		}
		return false;
	}

	/**
	 * Returns the cover template's fixed color, or null when there is none or reading it throws.
	 */
	public String getSocialBookCoverColor() {
		if (hasSocialBookCover()) {
			try {
				return getFirstPage().getTemplate().getFixedBgColor();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public boolean isPngColorSet() {
		return this.pngColorSet;
	}

	public String getBackgroundPatternName() {
		return this.patternNameOf(false);
	}

	/**
	 * With cover true it reads the first page's pattern; otherwise it reads the last page's, so
	 * the background pattern name comes from the rear cover.
	 */
	private String patternNameOf(boolean cover) {
		String result = null;
		if (cover && getFirstPage() != null) {
			result = getFirstPage().getPatternName();
		} else if (!cover && getLastPage() != null) {
			result = getLastPage().getPatternName();
		}
		return result;
	}

	public String getPhotoBookName() {
		return bookName;
	}

	/**
	 * name must be non-null, since its length is read. The spine title and subtitle take the full
	 * name while coverSpineSet is false, even when bookName itself is truncated below.
	 */
	public void setBookName(String name) {
		if (!coverSpineSet && coverSpine != null) {
			coverSpine.setTitle(name);
			coverSpine.setSubtitle(name);
		}
		// 25 characters for plain text, 24 when the name contains an emoji.
		int limit = 25;
		if (DisplayUtils.isEmojiString(name)) {
			limit = 24;
		}
		// A 30-character plain name becomes its first 22 characters plus "...", 25 in all; see
		// truncateName for the emoji case.
		if (name.length() > limit) {
			bookName = truncateName(name, limit);
		} else {
			bookName = name;
		}
	}

	public int getIndex() {
		return this.index;
	}

	public void setManuallyRenamed(boolean renamed) {
		this.manuallyRenamed = renamed;
	}

	public boolean isManuallyRenamed() {
		return this.manuallyRenamed;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	/** The id of the book this one was copied from for a repeat order; empty otherwise. */
	public String getOldBookId() {
		return oldBookId;
	}

	public boolean isPostUpsell() {
		return postUpsell;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public boolean isFoilCover() {
		return foilCover;
	}

	public void setFoilCover(boolean foilCover) {
		this.foilCover = foilCover;
	}

	public boolean isHolidayGifting() {
		return holidayGifting;
	}

	public void setHolidayGifting(boolean holidayGifting) {
		this.holidayGifting = holidayGifting;
	}

	public boolean isReorder() {
		return reorder;
	}

	public void setReorder(boolean reorder) {
		this.reorder = reorder;
	}

	/**
	 * Whether is the photo book to send to friend
	 */
	public boolean isSendToFriend() {
		return sendToFriend;
	}

	public void setSendToFriend(boolean sendToFriend) {
		this.sendToFriend = sendToFriend;
	}

	public void setSelfService(boolean selfService) {
		this.selfService = selfService;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** A book downloaded from the server in full quality (not a personal copy). */
	public void setHqBook(boolean hqBook) {
		this.hqBook = hqBook;
	}

	public void setPremade(boolean premade) {
		this.premade = premade;
	}

	/** Set when the book is put back in the cart from an earlier order, with that order's shipping. */
	public void setPendingOrder(boolean pendingOrder) {
		this.pendingOrder = pendingOrder;
	}

	public void setShippingType(String shippingType) {
		this.shippingType = shippingType;
	}

	/** The product code of the book's print type, or null before one is set. */
	public String getProductId() {
		return printType != null ? printType.getProductCode() : null;
	}

	/** A matte, UV or lay-flat book (see PrintType.isSpecialType). */
	public boolean isSpecialBook() {
		return printType != null && printType.isSpecialType();
	}

	/**
	 * Social layouts are used only in a social book; any other book keeps every page on its
	 * normal layouts, whatever the photo's source.
	 */
	public boolean isForcedNormal(WDPage page, CartItem item) {
		return !socialBook;
	}

	/** The self-service menu option this book is being edited under. */
	public void setSelfServiceMenuId(String selfServiceMenuId) {
		this.selfServiceMenuId = selfServiceMenuId;
	}

	public String getSelfServiceMenuId() {
		return selfServiceMenuId;
	}

	/**
	 * Whether is a self-service photobook.
	 */
	public boolean isSocialPhotoBook() {
		return selfService;
	}

	public String getCustomName() {
		return this.customName;
	}

	public void setCustomName(String custom) {
		this.customName = custom;
	}

	public boolean isSocialBook() {
		return socialBook;
	}

	/**
	 * Whether the social source the book was built from is kept with it.
	 */
	public boolean hasSocialData() {
		return socialBookSource != null && socialBookSource.length() > 0;
	}

	public boolean isPremadeBook() {
		// loadOnlineBook sets premadeBookId to "" for books that are not premade, so only a
		// premade download makes this true.
		return !TextUtils.isEmpty(premadeBookId);
	}

	public void setSocialLike(boolean socialLike) {
		this.socialLike = socialLike;
	}

	public boolean isSocialLike() {
		return socialLike;
	}

	public void setSocialComments(boolean socialComments) {
		this.socialComments = socialComments;
	}

	public boolean isSocialComments() {
		return socialComments;
	}

	public void setSocialLocation(boolean socialLocation) {
		this.socialLocation = socialLocation;
	}

	public boolean isSocialLocation() {
		return socialLocation;
	}

	public void setSocialDate(boolean socialDate) {
		this.socialDate = socialDate;
	}

	public boolean isSocialDate() {
		return socialDate;
	}

	public boolean isTempCoverUploaded() {
		return tempCoverUploaded;
	}

	/**
	 * Setting the flag saves the book, so the upload state survives a restart.
	 */
	public void setTempCoverUploaded(boolean uploaded) {
		tempCoverUploaded = uploaded;
		saveToStorage();
	}

	public PrintType getPrintType() {
		// The cart entry's print type wins whenever the cart holds this book; otherwise the local
		// field is returned, which stays null until a loader or copy sets it.
		if (PBCart.getInstance().containsBookItem(bookId)) {
			PBCart.BookItem item = PBCart.getInstance().getBookItem(bookId);
			if (item != null) {
				return item.getPrintType();
			}
		}
		return printType;
	}

	/**
	 * 此书想要印刷的本数
	 */
	public int getPrintQuantity() {
		// Same precedence as getPrintType: the cart's quantity first, then the local field.
		if (PBCart.getInstance().containsBookItem(bookId)) {
			PBCart.BookItem item = PBCart.getInstance().getBookItem(bookId);
			if (item != null) {
				return item.getQuantity();
			}
		}
		return printQuantity;
	}

	public ArrayList<String> getUpsellings() {
		if (PBCart.getInstance().containsBookItem(bookId)) {
			PBCart.BookItem item = PBCart.getInstance().getBookItem(bookId);
			// An empty cart list falls back to the local list instead of hiding it.
			if (item != null && item.getUpsellings().size() > 0) {
				//always get upsellings from cart
				return item.getUpsellings();
			}
		}
		return upsellings;
	}

	public WDPage getFirstPage() {
		// Index 0 is CoverFront in a built book; this throws on an empty page list.
		return pages.get(0);
	}

	private WDPage getInnerPageAt(int index) {
		// Inner pages are looked up through coverPageFactory by inner index, as rebuildPhotoSlots
		// and toJSON do.
		return coverPageFactory.getPageAt(index);
	}

	public WDPage getLastPage() {
		return pages.get(pages.size() - 1);
	}

	public int getInnerPageCount() {
		// Subtracts the five fixed entries (two front, AddPage, two rear); a 25-entry list has 20
		// inner pages.
		return pages.size() - 5;
	}

	private int getLastNormalPageIndex() {
		// Raw index of the last inner page: pages.size() - 4, which is 21 for a 25-entry list.
		return pages.size() - 4;
	}

	public int getPageCountWithCover() {
		// An odd inner count keeps AddPage as a filler page, so every entry counts; an even count
		// hides it. With 20 inner pages there are 24 logical pages, with 21 there are 26.
		return getInnerPageCount() % 2 == 1 ? pages.size() : pages.size() - 1;
	}

	public int getPageSize() {
		return pages.size();
	}

	public ArrayList<WDPage> getPages() {
		return pages;
	}

	/**
	 * 检查本book中是否存在是否空的普通page
	 * @return
	 */
	public boolean hasBlankPhotoSlots() {
		// A null page list counts as having no blank slots.
		if (pages == null) {
			Logger.e("WDPhotoBook", "isHaveBlankPhotoSlots: pages == null");
			return false;
		}

		// Only books with at least 20 inner pages are checked; smaller books report false.
		if (getInnerPageCount() >= 20) {
			int iRrt = 0;
			// Raw indices 21 down to 2 are the first 20 inner pages; social pages and entries
			// without photo lists are not counted.
			for (int i = 21; i > 1; i--) {
				if (pages.get(i) != null && pages.get(i).getPhotos() != null
						&& pages.get(i).getPhotoSlotList() != null && !pages.get(i).isSocialPage()) {
					int num = pages.get(i).getPhotos().size();
					pages.get(i).getPhotoSlotList().size();
					if (num <= 0) {
						iRrt++;
					}
				} else {
					Logger.e("WDPhotoBook", "isHaveBlankPhotoSlots--->pages.get(i) != null && pages.get(i).getAllPhotos() != null");
				}
			}

			// Four or more empty pages among those 20 is enough; otherwise the covers decide.
			if (iRrt >= 4) {
				return true;
			}
			if (hasBlankCoverSlot()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查book中封面和封底是否存在空的slot.
	 */
	public boolean hasBlankCoverSlot() {
		// Stores the raw index of a blank cover for later use: -1 for none, 0 for the front, the
		// last index for the rear. The rear is checked second, so its index overwrites the
		// front's.
		AppPreferences.instance().putInt("pageindex_blankslot", -1);
		int iRrt = 0;
		//1.封面
		WDPage coverpage1 = pages.get(0);
		if(coverpage1 != null && coverpage1.getPageType() == PageType.CoverFront && coverpage1.isMultiSlot()){
			boolean isdelfront = false;
			if(coverpage1.getPhotos() != null && coverpage1.getPhotoSlotList() != null){
				int num = coverpage1.getPhotos().size();
				int photoslot = coverpage1.getPhotoSlotList().size();
				// A multi-slot cover counts as blank when it has no photos, or when its photo
				// count differs from its slot count; for example 2 photos in 3 slots.
				if(num <=0 || num > 0 && photoslot>0 && num != photoslot){
					isdelfront = true;
					iRrt++;
				}
			}
			if(isdelfront){
				AppPreferences.instance().putInt("pageindex_blankslot", 0);
			}
		}
		//2.封底
		WDPage coverpage2 = pages.get(pages.size()-1);
		if(coverpage2 != null && coverpage2.getPageType() == PageType.CoverRear && coverpage2.isMultiSlot()){
			boolean isdelback = false;
			if(coverpage2.getPhotos() != null && coverpage2.getPhotoSlotList() != null){
				int num = coverpage2.getPhotos().size();
				int photoslot = coverpage2.getPhotoSlotList().size();
				if(num <=0 || num > 0 && photoslot>0 && num != photoslot){
					iRrt++;
					isdelback = true;
				}
			}
			if(isdelback){
				AppPreferences.instance().putInt("pageindex_blankslot", pages.size()-1);
			}
		}

		return iRrt > 0;
	}

	/**
	 * Classifies the empty inner pages of a book by its inner page count; see the worked cases
	 * below.
	 */
	public BlankPageStatus getPaidBlankPageStatus() {
		if (pages == null) {
			Logger.e("WDPhotoBook", "isHaveAdditionalPaidBlankPage: pages == null");
			return BlankPageStatus.TYPE_NONE;
		}

		int iRrt = 0;
		// Walks every inner page from the last to the first and counts those without photos.
		for (int i = getLastNormalPageIndex(); i > 1; i--) {
			if (pages.get(i) != null && !pages.get(i).hasPhotos()) {
				iRrt++;
			}
		}

		// 20 inner pages with 4 or more empty gives the 4MORE status, with 1 to 3 empty the 3LESS
		// status, and with 0 empty NONE. Over 20 inner pages with at least 1 empty gives OVER20;
		// under 20 always gives NONE.
		if (getInnerPageCount() == 20) {
			if (iRrt >= 4) {
				return BlankPageStatus.TYPE_IS20PAGE_4MOREBLANK;
			} else if (iRrt <= 3 && iRrt > 0 ) {
				return BlankPageStatus.TYPE_IS20PAGE_3LESSBLANK;
			}
		} else if (getInnerPageCount() > 20 && iRrt >= 1) {
			return BlankPageStatus.TYPE_OVER20PAGE_1MOREBLANK;
		}
		return BlankPageStatus.TYPE_NONE;
	}

	/**
	 * Removes blank pages while the book has more than 20 inner pages.
	 */
	public void removeAdditionalPaidBlankPage() {
		if (pages == null) {
			Logger.e("WDPhotoBook", "removeAdditionalPaidBlankPage: pages == null");
			return;
		}

		List<WDPage> waitForRemove = new ArrayList<>();
		// Only plain, non-social inner pages with an empty photo list are collected, walking from
		// the back, so the rearmost empty pages come first.
		if (getInnerPageCount() >= 20) {
			for (int i = getLastNormalPageIndex(); i > 1; i--) {
				if (pages.get(i) != null && pages.get(i).getPageType() == PageType.Page && pages.get(i).getPhotos() != null
						&& pages.get(i).getPhotos().size() <= 0 && !pages.get(i).isSocialPage()) {
					waitForRemove.add(pages.get(i));
				}
			}
		}

		if (waitForRemove.size() > 0) {
			// Removal stops once the book is back at 20 inner pages. With 23 inner pages and 5
			// empty ones, the 3 rearmost empty pages go; each removePage call saves the book.
			for (int i = 0; i < waitForRemove.size() && getInnerPageCount() > 20; i++) {
				removePage(waitForRemove.get(i));
			}
		}
	}

	/**
	 * Maps a logical index to a page; out-of-range indices give null. Inner pages keep their raw
	 * index, and the last two logical indices are always the rear pair. With an even inner count
	 * that hides AddPage: with 20 inner pages, logical 23 is CoverRear, 22 is CoverRearBack, and
	 * AddPage at raw 22 is never returned.
	 */
	public WDPage getPageAt(int index) {

		int size = getPageCountWithCover();
		if (index < size && index >= 0) {
			if (index == size - 1) {
				return getLastPage();
			} else if (index == size - 2) {
				return pages.get(pages.size() - 2);
			} else {
				return pages.get(index);
			}
		} else {
			return null;
		}
	}

	public WDPage insertPageAfter(int pageIndex, PageType pageType) {
		// Delegates to pageAllocator with the book's shape.
		return pageAllocator.insertPageAfter(pageIndex, pageType, isSquare);
	}

	/**
	 * Replaces the page at a logical index with a page of the same type and saves. A type mismatch
	 * is reported to analytics and refused, and any exception gives false.
	 */
	public boolean setPageAt(WDPage page, int index) {
		try {
			if (pages != null) {
				// An odd list size means the inner count is even and AddPage is hidden, so a rear
				// cover's logical index sits one below its raw index: with 24 entries, logical 22
				// becomes raw 23.
				if (page.getPageType() == PageType.CoverRear
						&& pages.size() % 2 == 1) {
					index++;
				}
				if (pages.get(index).getPageType() != page.getPageType()) {
					AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
							"Cover_Page mess",
							"WDPhotoBook-replaceWithNewPage",
							"book=" + this.getBookId()	+ "," + " " + ServerConfig.getInstallID(), 1L);
					return false;
				}
				// The replacing page is told which template the old page used before the old page
				// leaves the list.
				page.updateLastTemplate(pages.remove(index).getTemplate());
				pages.add(index, page);
			}
			refresh();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Create WDPage from json data
	 */
	public WDPage allocPage(JSONObject data, PhotoBook book) {
		// Builds a page from its JSON entry through PageAllocator; loadFromJson and loadOnlineBook
		// use it for every stored page.
		return PageAllocator.allocWDPage(data, book);
	}

	public void addPagesAt(PageAdder.PageInsertPosition insertPosition, int from,
						   int count) {
		pageAllocator.addPages(insertPosition, from, count, isSquare);
	}

	public void addPagesWithPhotosAt(PageAdder.PageInsertPosition insertPosition,
									 int insertIndex, int count, ArrayList<String> itemIds) {
		pageAllocator.addPagesWithPhotos(insertPosition, insertIndex, count, itemIds, isSquare);
	}

	/**
	 * Create a page and append to current photobook
	 *
	 * @param pageType page type
	 * @return the new page
	 */
	public WDPage createAndAppendPage(PageType pageType) {
		return pageAllocator.createAndAppendPage(pageType, isSquare);
	}

	/**
	 * Remove a page from current photobook
	 *
	 * @param p
	 */
	public void removePage(WDPage p) {
		// Cover entries and AddPage are part of the frame and are never removed this way.
		if (p.getPageType() != PageType.Page) {
			return;
		}

		// The index is taken before removal, because the page can no longer be found afterwards.
		int removeIndex = getPageIndex(p);
		pages.remove(p);

		/*
		 * Update others page index after removePage
		 */
		refreshPageLayouts(removeIndex, pages.size() - 1);
		refreshPageRange(removeIndex, pages.size() - 1);

		// Update the photo book file
		saveToStorage();
	}

	private WDPage addPage(PageType pageType, boolean isSquare) {
		// Page creation goes through pageAllocator, which takes the book's shape for sizing.
		return pageAllocator.addNewPage(pageType, isSquare);
	}

	public WDPage getCoverPage() {
		return coverPage;
	}

	public void setCoverPage(WDPage coverPage) {
		this.coverPage = coverPage;
	}

	/**
	 * Ties a page that was put into the book (a restored copy, or one edited in place) to this
	 * book: the page and its photos point back at their owners.
	 */
	public void updatePage(WDPage page) {
		page.setBook(this);
		for (WDPhoto photo : page.getPhotos()) {
			photo.setPage(page);
		}
	}

	/**
	 * Inner pages use their raw list index. A copied page that is not in the list falls back to
	 * its source page's index. Cover types always map to fixed logical positions, whatever the
	 * list holds.
	 */
	public int getPageIndex(WDPage page) {
		int index = pages.indexOf(page);
		if (index == -1 && page.getSourcePage() != null) {
			index = pages.indexOf(page.getSourcePage());
		}
		int pageSize = getPageCountWithCover();
		if (page.getPageType() == PageType.CoverRearBack) {
			// The rear pair takes the last two logical indices, so the result depends on whether
			// AddPage is hidden.
			index = pageSize - 2;
		} else if (page.getPageType() == PageType.CoverRear) {
			index = pageSize - 1;
		} else if (page.getPageType() == PageType.CoverFrontBack) {
			index = 1;
		} else if (page.getPageType() == PageType.CoverFront) {
			index = 0;
		}
		return index;
	}

	/**
	 * Printed page numbers count from the first inner page: raw index 2 gives 1, and CoverFront
	 * gives 0. The rear cover gets the logical count minus 2, and the other cover entries give -1.
	 */
	public int getPageNumber(WDPage page) {
		if(page == null) {
			return -1;
		}

		int result = -1;
		int size = getPageCountWithCover();
		switch (page.getPageType()) {
			case CoverFront:
				result = 0;
				break;
			case CoverRear:
				result = size - 2;
				break;
			case AddPage:
				result = getPageIndex(page) - 1;
				break;
			case Page:
				result = getPageIndex(page) - 1;
				break;
			default:
				result = -1;
		}
		return result;
	}

	/**
	 * After pages were added or removed every page may sit on another side: layouts and caption
	 * colours are brought up to date for the whole book, which is then saved.
	 */
	public void updatePageNumbers() {
		// The last logical index, the rear cover's, so the whole book is refreshed.
		int last = getPageCountWithCover() - 1;
		refreshPageLayouts(0, last);
		refreshPageRange(0, last);
		saveToStorage();
	}

	/**
	 * Move a page to the postion with "index"
	 *
	 * @param fromIndex
	 * @param toIndex
	 * @return
	 */
	public boolean movePage(int fromIndex, int toIndex) {
		// fromIndex is read as a logical index through getPageAt, toIndex as a raw index; for
		// inner pages the two agree.
		WDPage page = getPageAt(fromIndex);
		if(page == null) {
			return false;
		}
		try {
			WDPage toPage = pages.get(toIndex);

			// Both ends must be plain inner pages; a cover or AddPage at either end is reported to
			// analytics and refused.
			if (!(toPage.getPageType() == page.getPageType()
					&& page.getPageType() == PageType.Page && toPage
					.getPageType() == PageType.Page)) {
				AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
						"Cover_Page mess",
						"WDPhotoBook-movePage",
						"book=" + this.getBookId() + "," + " " + ServerConfig.getInstallID() , 1L);
				return false;
			}
			// Adjacent swaps carry the page step by step to toIndex; the pages in between shift by
			// one toward the page's old slot.
			if (fromIndex < toIndex) {
				for (int i = fromIndex; i < toIndex; i++) {
					Collections.swap(this.pages, i, i + 1);
				}
			} else if (fromIndex > toIndex) {
				for (int i = fromIndex; i > toIndex; i--) {
					Collections.swap(this.pages, i, i - 1);
				}
			}
			// After the swaps toIndex already holds the moved page, so this set leaves the list
			// unchanged.
			this.pages.set(toIndex, page);
			/*
			 * Update others page index after moving
			 */
			refreshPageLayouts(fromIndex, toIndex);
			refreshPageRange(fromIndex, toIndex);

			// Update the photo book file
			saveToStorage();
		}catch (IndexOutOfBoundsException i){
			i.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 加载photoBook数据.
	 * @param data
	 */
	public void loadFromJson(JSONObject data) {
		// Restores a book from the JSON that saveToStorage wrote. Fields are read first, then
		// pages, colors, spine, print choice, cart items from the database and upsells.
		bookId = data.optString("photobookID");

		if (data.has("isSquare")) {
			isSquare = data.optBoolean("isSquare");
		}
		// bookClientVersion is preferred, then the older bookVersion key, then the default 1.6.
		if (!data.isNull("bookClientVersion")) {
			clientVersion = data.optString("bookClientVersion", "1.6");
		} else if (!data.isNull("bookVersion")) {
			clientVersion = data.optString("bookVersion");
		} else {
			clientVersion = "1.6";
		}

		if (!data.isNull("dimensionVersion")) {
			dimensionVersion = data.optString("dimensionVersion");
		} else {
			// Older data without a dimension version derives one: client version 1.0 compares
			// below 1.1 and gives 1.0, while 1.6 gives 1.1.
			dimensionVersion = PageViewUtils.compareBookVersion(clientVersion,
					"1.1") < 0 ? "1.0" : "1.1";
		}

		if (!data.isNull("client_log_app_version_photobook_created")) {
			createdAppVersion = data.optString("client_log_app_version_photobook_created");
		} else {
			createdAppVersion = "-1";
		}

		revision = data.optInt("revision", 0);

		createdTime = data.optLong("book_created_time", 0);
		// A missing or zero creation time is replaced with the current time.
		if (createdTime == 0) {
			resetCreatedTime();
		}

		locale = data.optString("locale");
		bookName = data.optString("book_name");
		manuallyRenamed = PageViewUtils.optBoolean(data, "isManualRenamed", false);
		paid = data.optBoolean("PAID");
		foilCover = data.optBoolean("is_foilcover");
		reorder = data.optBoolean("is_reorder");
		sendToFriend = data.optBoolean("send_to_friend");
		// Both keys must be present. ReorderSource.valueOf throws IllegalArgumentException for an
		// unknown name, and this method does not catch it.
		if (data.has("reorder_from")
				&& data.has("reorder_id")) {
			reorderId = data.optString("reorder_id");
			reorderFrom = ReorderSource.valueOf(data.optString("reorder_from"));
		}

		socialBook = data.optBoolean("is_social_book");
		copyOrder = data.optBoolean("is_copyorder");

		selfService = data.optBoolean("is_selfservice");
		// A null fallback, so a missing key leaves the menu id null rather than empty.
		selfServiceMenuId = data.optString("self_service_menu_id", null);

		oldBookId = data.optString("photobookIDOld");
		premadeBookId = data.optString("premade_book_id");
		reorderBookId = data.optString("reorder_book_id");
		sortType = data.optInt("kBookSortPhotoByWhat");
		previewUrl = data.optString("book_preview_url");
		tempCoverUploaded = data.optBoolean("is_temp_cover_uploaded");
		currentPageIndex = data.optInt("currentPageIndex");
		// Social detail options are restored only when the block exists; otherwise the field
		// values stand.
		JSONObject bookParams = data.optJSONObject("social_book_detail_options");
		if (bookParams != null) {
			socialLike = bookParams.optBoolean("like");
			socialComments = bookParams.optBoolean("comments");
			socialLocation = bookParams.optBoolean("location");
			socialDate = bookParams.optBoolean("date");
		}

		// An unparsable or missing background falls back to white.
		backgroundColor = MenuItem2.parseString(data.optString("bkgnd_color"));
		if (backgroundColor == null) {
			backgroundColor = new ColorBackgroundOption(DisplayUtils.hexStringForColor(Color.WHITE));
		}

		// A missing cover color falls back to the background, so the cover matches the pages.
		MenuItem2 pngColor = MenuItem2.parseString(data.optString("png_color"));
		if (pngColor == null) {
			pngColor = backgroundColor;
		}
		pngColorSet = data.optBoolean("png_color_set");
		coverColorManuallySet = data.optBoolean("cover_color_manually_set", false);

		// The page list is replaced wholesale in stored order; each page is bound back to this
		// book.
		JSONArray array = data.optJSONArray("PAGES");
		pages.clear();

		boolean hasNoPngColorForInsidePages = false;
		for (int i = 0; array != null && i < array.length(); i++) {
			WDPage page = allocPage(array.optJSONObject(i), this);
			page.setBook(this);
			pages.add(page);

			// The foil flag is derived from the cover template rather than read from the data.
			if (page.getPageType() == PageType.CoverFront) {
				LayoutTemplate template = LayoutTemplateManager.getInstance().getTemplate(page.getTemplateName());
				setFoilCover(template != null && template.isFoil());
			}

			// Once one inner page lacks png_color the flag stays true, marking the whole book as
			// older data.
			if (page.getPageType() == PageType.Page && !hasNoPngColorForInsidePages) {
				// older data has no png_color on inside pages
				hasNoPngColorForInsidePages = !array.optJSONObject(i).has("png_color");
			}
		}

		// Applied after all pages are loaded so the cover captions can be recolored.
		setCoverColor(pngColor);
		if (hasNoPngColorForInsidePages) {
			// In older data the cover follows the background unless the cover color was chosen;
			// inner-page caption colors are then rebuilt from the background.
			if (!pngColorSet && !coverColorManuallySet) {
				setCoverColor(backgroundColor);
			}
			updateCaptionColors(false);
		}

		coverSpineSet = data.optBoolean("is_coverspine_set");
		JSONObject coverSpine = data.optJSONObject("coverSpine");
		if (coverSpine != null) {
			TextStyle coverFont = FontManager.getInstance().findFont(
					coverSpine.optString("face", "Playfair"));
			this.coverSpine.setFont(coverFont);
			this.coverSpine.setTitle(coverSpine.optString("str"));
			this.coverSpine.setSubtitle(coverSpine.optString("refer_str"));
			this.coverSpine.setColor(coverSpine.optString("color"));
		} else {
			// With no stored spine, a fresh one takes the book name as title and subtitle.
			resetCoverSpine();
			this.coverSpine.setTitle(bookName);
			this.coverSpine.setSubtitle(bookName);
		}

		if (data.has("print")) {
			// printType stays null when the key is absent; an unknown code reads back as
			// SmallSoft.
			printType = PrintType.fromString(data.optString("print"));
			printQuantity = data.optInt("printQuantity");
		}
		// Load photo items
		loadPhotoItems();

		upsellings.clear();
		JSONArray array2 = data.optJSONArray("upsellings");
		if(array2 != null) {
			// Entries that fail to read or are empty are skipped.
			for(int i = 0; i < array2.length(); i++) {
				String item = null;
				try {
					item = array2.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(!TextUtils.isEmpty(item)) {
					upsellings.add(item);
				}
			}
		}

		socialBookSource = data.optJSONObject("social_book_source");
		if (data.has("index")) {
			index = data.optInt("index", -1);
		}
		if (data.has("is_post_upsell")) {
			postUpsell = PageViewUtils.optBoolean(data, "is_post_upsell", false);
		}

		if (data.has("is_post_upsell_upgrade")) {
			postUpsellUpgrade = PageViewUtils.optBoolean(data, "is_post_upsell_upgrade", false);
		}

		if (data.has("upgrade")) {
			upgradeInfo = data.optJSONObject("upgrade");
		}

		// Clears the remembered last caption font, color, alignment and size preferences whenever
		// a book is loaded.
		AppPreferences.instance().remove("last_font");
		AppPreferences.instance().remove("last_color");
		AppPreferences.instance().remove("last_align");
		AppPreferences.instance().remove("last_size");
	}

	/**
	 *
	 * @param data				data from online
	 * @param premadeBook		whether the book is from server(from premade list).
	 * @param socialBook		whether the book is from social books list
	 * @param reorder			whether the book is a reordered one
	 */
	private void loadOnlineBook(JSONObject data, boolean premadeBook, boolean socialBook, boolean reorder) {
		// Builds the book from server JSON, where pages arrive as an object keyed COVER, BACK and
		// pN instead of a list. The frame is rebuilt around them, templates are fetched, and the
		// listener is told when the book is ready.
		try {
			// The server id is kept as either the premade id or the reorder id; the other is set
			// to "".
			if (premadeBook) {
				premadeBookId = data.optString("photobookID");
				reorderBookId = "";
			} else {
				premadeBookId = "";
				reorderBookId = data.optString("photobookID");
			}

			// Only self-service loads keep the server id; every other download gets a fresh local
			// UUID.
			if (socialBook) {
				bookId = data.getString("photobookID");
			} else {
				bookId = UUID.randomUUID().toString();
			}

			// Each key of the print object is a product code. The last key wins for type and
			// quantity, while any square code marks the book square.
			if (data.optJSONObject("print") != null) {
				JSONObject printJson = data.optJSONObject("print");
				Iterator<String> iterator = printJson.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					printType = PrintType.fromString(key);
					// The quantity is read under the resolved type's code, so an unknown key
					// resolves to SmallSoft and reads SmallSoft's entry.
					printQuantity = printJson.optInt(printType.getProductCode());

					if (printType != null && printType.isSquare()) {
						isSquare = true;
					}
				}
			}
			// The socialBook parameter decides self-service here; the book's own social flag comes
			// from is_social_book below.
			setSelfService(socialBook);

			if (!data.isNull("bookClientVersion")) {
				clientVersion = data.optString("bookClientVersion", "1.6");
			} else if (!data.isNull("bookVersion")) {
				clientVersion = data.optString("bookVersion");
			} else {
				clientVersion = "1.6";
			}

			if (!data.isNull("dimensionVersion")) {
				dimensionVersion = data.optString("dimensionVersion");
			} else {
				dimensionVersion = PageViewUtils.compareBookVersion(
						clientVersion, "1.1") < 0 ? "1.0" : "1.1";
			}

			revision = data.optInt("revision", 0);

			// A downloaded book counts as created now; no creation time is read from the data.
			resetCreatedTime();
			bookName = data.optString("book_name");
			locale = data.optString("locale");
			foilCover = data.optBoolean("is_foilcover");
			manuallyRenamed = PageViewUtils.optBoolean(data, "isManualRenamed", false);
			this.socialBook = data.optBoolean("is_social_book");
			sendToFriend = data.optBoolean("send_to_friend");
			index = data.optInt("index", -1);

			// Values starting with # are colors, theme_ names are themes, and any other name is a
			// pattern. A missing or unknown value falls back to white.
			String bkgnd_color = data.optString("bkgnd_color");
			if (bkgnd_color == null || bkgnd_color.isEmpty()) {
				backgroundColor = new ColorBackgroundOption(DisplayUtils
						.hexStringForColor(Color.WHITE));
			} else {
				if(bkgnd_color.startsWith("#")){
					backgroundColor = new ColorBackgroundOption(bkgnd_color);
				}else if(bkgnd_color.startsWith("theme_")){
					backgroundColor = DeveloperPreference.getThemeByName(bkgnd_color);
				}else{
					backgroundColor = DeveloperPreference.getPatternByName(bkgnd_color);
				}
				if(backgroundColor == null){
					backgroundColor = new ColorBackgroundOption(DisplayUtils
							.hexStringForColor(Color.WHITE));
				}
			}

			JSONObject pages = data.getJSONObject("PAGES");
			Iterator<String> keys = pages.keys();
			this.pages.clear();
			WDPage page;

			new ColorBackgroundOption(DisplayUtils.hexStringForColor(Color.WHITE));
			MenuItem2 menuItem;

			// The cover is loaded first so it lands at raw index 0.
			JSONObject coverObj = pages.getJSONObject("COVER");
			page = allocPage(coverObj, this);
			page.setTemplateIdOnline(coverObj.optString("template", null));
			LayoutTemplate template = LayoutTemplateManager.getInstance().getTemplate(page.getTemplateName());
			setFoilCover(template != null && template.isFoil());

			// No png_color means the cover follows the background. Otherwise the cover counts as
			// chosen when it differs from the background, or from the theme's own color when the
			// background is a theme.
			String png_Color = coverObj.optString("png_color");
			if (png_Color == null || png_Color.isEmpty()) {
				menuItem = backgroundColor;
				pngColorSet = false;
			} else {
				if (png_Color.startsWith("#")) {
					menuItem = new ColorBackgroundOption(png_Color);
				} else {
					menuItem = DeveloperPreference.getPatternByName(png_Color);
				}
				if (menuItem == null) {
					menuItem = new ColorBackgroundOption(DisplayUtils.hexStringForColor(Color.WHITE));
				}
				if (backgroundColor.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
					pngColorSet = !menuItem.equals(((MenuBackground) backgroundColor).getTheme());
				} else {
					pngColorSet = !menuItem.equals(backgroundColor);
				}
			}
			// A cover color that differs from the background is treated as set by hand, so later
			// background changes leave it alone.
			coverColorManuallySet = pngColorSet;
			page.setBook(this);
			this.pages.add(page);

			// CoverFrontBack is generated rather than read, at raw index 1.
			addPage(PageType.CoverFrontBack, isSquare);

			Vector<String> pages_ = new Vector<String>();
			while (keys.hasNext()) {
				String key = keys.next();
				pages_.add(key);
			}

			// Orders the page keys before they are appended: shorter keys first, then by the
			// number after p, so p2 comes before p10.
			Collections.sort(pages_, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compareKeys((String) o1, (String) o2);
				}

				// shorter keys first, then by page number
				public int compareKeys(String key1, String key2) {
					int result = -1;

					if (key1.length() < key2.length()) {
						result = -1;
					} else if (key1.length() == key2.length()) {
						if (key1.contains("p") && key2.contains("p")) {
							int num_key1 = Integer.valueOf(key1.replace("p",
									""));
							int num_key2 = Integer.valueOf(key2.replace("p",
									""));
							result = num_key1 > num_key2 ? 1 : -1;
						}
					} else {
						result = 1;
					}
					return result;
				}
			});
			boolean hasNoPngColorForInsidePages = false;
			for (int i = 0; i < pages_.size(); i++) {
				String key = (String) pages_.get(i);
				// COVER and BACK are skipped here, since the frame places them.
				if(key.compareToIgnoreCase("COVER") != 0 && key.compareToIgnoreCase("BACK") != 0){
					//exclude COVER and BACK pages from here.
					JSONObject json = pages.getJSONObject(key);
					if (!hasNoPngColorForInsidePages) {
						// One inner page without png_color marks the book as older data.
						hasNoPngColorForInsidePages = !json.has("png_color");
					}
					page = allocPage(json, this);
					page.setBook(this);
					page.setTemplateIdOnline(json.optString("template", null));
					this.pages.add(page);
				}
			}
			// The closing frame is generated; the rear cover then takes its content from BACK.
			addPage(PageType.AddPage, isSquare);
			addPage(PageType.CoverRearBack, isSquare);
			addPage(PageType.CoverRear, isSquare);

			page = getLastPage();
			if (page != null) {
				JSONObject backcover = pages.getJSONObject("BACK");
				page.loadFromJson(backcover);
				page.setBook(this);
				page.setTemplateIdOnline(backcover.optString("template", null));
			}
			// Applied once the last page exists, because updateCaptionColors(true) recolors the
			// first and last pages.
			setCoverColor(menuItem);

			// Older data gets its inner-page caption colors rebuilt from the background.
			if (hasNoPngColorForInsidePages) {
				updateCaptionColors(false);
			}

			coverSpineSet = data.optBoolean("is_coverspine_set");
			JSONObject coverSpineObj = data.optJSONObject("coverSpine");
			if (coverSpineObj != null) {
				TextStyle coverFont = FontManager.getInstance().findFont(
						coverSpineObj.optString("face", "Playfair"));
				coverSpine.setFont(coverFont);
				coverSpine.setTitle(coverSpineObj.optString("str"));
				coverSpine.setSubtitle(coverSpineObj.optString("refer_str"));
				coverSpine.setColor(coverSpineObj.optString("color"));
			} else {
				// Without spine data, social and reorder books derive the spine from the name; any
				// other download keeps no spine object.
				if (socialBook || reorder) {
					coverSpine.setTitle(bookName);
					coverSpine.setSubtitle(bookName);
				} else {
					coverSpine = null;
				}
			}

			// Photos are registered after the pages so their cart items carry this book's final
			// id.
			loadOnlinePhotos(data.optJSONArray("items"), premadeBook);

			upsellings.clear();
			JSONArray array = data.optJSONArray("upsellings");
			if(array != null) {
				for(int i = 0; i < array.length(); i++) {
					String item = array.getString(i);
					if(!TextUtils.isEmpty(item)) {
						upsellings.add(item);
					}
				}
			}

			// social book info.
			JSONObject bookParams = data.optJSONObject("social_book_detail_options");
			if (bookParams != null) {
				socialLike = bookParams.optBoolean("like");
				socialComments = bookParams.optBoolean("comments");
				socialLocation = bookParams.optBoolean("location");
				socialDate = bookParams.optBoolean("date");
			}
			socialBookSource = data.optJSONObject("social_book_source");
			if (data.has("index")) {
				index = data.optInt("index", -1);
			}
			if (data.has("is_post_upsell")) {
				postUpsell = PageViewUtils.optBoolean(data, "is_post_upsell", false);
			}
			if (data.has("is_post_upsell_upgrade")) {
				postUpsellUpgrade = PageViewUtils.optBoolean(data, "is_post_upsell_upgrade", false);
			}
			if (data.has("upgrade")) {
				upgradeInfo = data.optJSONObject("upgrade");
			}
		} catch (JSONException e) {
			PhotobookLogger.sendExceptionToGA(e);
			e.printStackTrace();
		}

		// Developer option that also writes the raw server JSON to a hidden folder on external
		// storage.
		if (AppPreferences.instance().getBoolean("saveOnlineBookToSDcard", false)){
			String sdcard = Environment.getExternalStorageDirectory() + "/.dev/.online_books";
			BackupStorage.saveJSONToFile(sdcard+"/"+bookId+"_"+bookName+".json", data);
		}

		// Runs last so any missing templates are fetched for the pages just built.
		fetchTemplates();
	}

	/**
	 * Turns each server item into a Photo and registers it as a cart item. For premade books,
	 * every missing piece is reported to analytics.
	 */
	private void loadOnlinePhotos(JSONArray items, boolean premadeBook) {
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject json = items.optJSONObject(i);
				if (json != null) {

					Photo photo = new Photo();

					photo.id = json.optString("photo_id");

					String itemSource = json.optString("itemSource");
					// The source string maps onto PhotoSource; anything unrecognised is treated as
					// the app's own server source.
					if ("facebook".equalsIgnoreCase(itemSource)) {
						photo.from = PhotoSource.Facebook;
					} else if ("instagram".equalsIgnoreCase(itemSource)) {
						photo.from = PhotoSource.Instagram;
					} else {
						photo.from = PhotoSource.FreePrints;
					}
					try {
						// Non-numeric sizes are logged and leave width and height as they were.
						photo.width = Integer.valueOf(json.optString("w"));
						photo.height = Integer.valueOf(json.optString("h"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					JSONObject urls = json.optJSONObject("urls");

					if (urls != null) {
						// The ms URL serves as both full path and preview, and the s URL as
						// thumbnail.
						photo.path = urls.optString("ms");
						photo.lowResPath = urls.optString("ms");
						photo.thumbPath = urls.optString("s");

						// report missing image urls
						if(premadeBook) {
							if (TextUtils.isEmpty(photo.path)) {
								AnalyticsTracker.sendEvent(
										PurpleRainApp.getLastInstance(),
										"Premade Book", "downloadBook-error",
										"ms urls == null!", 1L);
							} else if (TextUtils.isEmpty(photo.thumbPath)) {
								AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
										"Premade Book", "downloadBook-error",
										"s urls == null!", 1L);
							}
						}
					}else{
						if(premadeBook)
							AnalyticsTracker.sendEvent(
									PurpleRainApp.getLastInstance(),
									"Premade Book", "downloadBook-error",
									"urls == null!", 1L);
					}

					// The photo date comes from kPhotoCreateDate, then photoCreateTime, and is the
					// current time when both are empty.
					String modifiedDate = json.optString("kPhotoCreateDate");
					if (TextUtils.isEmpty(modifiedDate))
						modifiedDate = json.optString("photoCreateTime");

					if (TextUtils.isEmpty(modifiedDate))
						photo.timestamp = System.currentTimeMillis();
					else {
						try {
							photo.timestamp = PageViewUtils.getFormatDateTimeStamp(modifiedDate);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Like count, caption and trimmed location are kept for social book captions.
					photo.likesCount = json.optInt("kFBYPhotolikeCount");	// social book
					photo.comment = json.optString("kFBYPhotoCaption");		// social book
					String locationName = json.optString("kFBYPhotolocation");
					photo.location = locationName == null ? null : locationName.trim();		// social book

					photo.latestmodifieditemstamp = System.currentTimeMillis();

					// Each parsed photo is registered through addPremadePhotoItem with isPremade
					// true, so it counts as uploaded and takes its upload time and guid from this
					// item's JSON.
					if (json.optString("slot") != null) {
						addPremadePhotoItem(true, null, photo, json);
					} else if(premadeBook) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Premade Book", "downloadBook-error",
								"slot == null!", 1L);
					}
				} else if(premadeBook) {
					AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
							"Premade Book", "downloadBook-error",
							"item == null!", 1L);
				}
			}
		} else if(premadeBook) {
			AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
					"Premade Book", "downloadBook-error",
					"items == null!", 1L);
		}
	}


	/**
	 * Save photobook to local for cache.
	 *
	 */
	public void refresh() {
		// Saves the book; callers use it after page changes that need no other refresh.
		saveToStorage();
	}

	/**
	 * Writes the full local form of the book, every page included, to its internal storage file
	 * and returns the JSON. The result is returned even when the write fails or a put throws;
	 * failures are reported to analytics.
	 */
	public JSONObject saveToStorage() {
		JSONObject data = new JSONObject();

		try {
			data.put("photobookID", bookId);
			data.put("bookClientVersion", clientVersion);
			data.put("dimensionVersion", dimensionVersion);
			data.put("client_log_app_version_photobook_created", createdAppVersion);
			data.put("revision", revision);
			data.put("book_created_time", createdTime);
			data.put("locale", locale);
			data.put("book_name", bookName);

			data.put("photobookID", bookId);
			// A background option of an unrecognised type is not written.
			if (backgroundColor != null) {
				switch (backgroundColor.getBackgroundType()) {
					case COLOR:
						data.put("bkgnd_color", ((ColorBackgroundOption) backgroundColor).getSaveValue());
						break;
					case PATTERN:
						data.put("bkgnd_color", ((PatternOption) backgroundColor).getSaveValue());
						break;
					case THEME:
						data.put("bkgnd_color", ((MenuBackground) backgroundColor).getSaveValue());
						break;
					default:
						break;
				}
			}

			if (coverColor != null) {
				switch (coverColor.getBackgroundType()) {
					case COLOR:
						data.put("png_color", ((ColorBackgroundOption) coverColor).getSaveValue());
						break;
					case PATTERN:
						data.put("png_color", ((PatternOption) coverColor).getSaveValue());
						break;
					case THEME:
						data.put("png_color", ((MenuBackground) coverColor).getSaveValue());
						break;
					default:
						break;
				}
			}
			data.put("png_color_set", pngColorSet);
			data.put("cover_color_manually_set", coverColorManuallySet);
			data.put("PAID", paid);
			data.put("is_foilcover", foilCover);
			data.put("is_reorder", reorder);
			data.put("send_to_friend", sendToFriend);
			// The reorder pair is written only when both values are present, matching what
			// loadFromJson requires.
			if (reorderFrom != null && reorderId != null) {
				data.put("reorder_id", reorderId);
				data.put("reorder_from", reorderFrom.value);
			}
			data.put("is_social_book", socialBook);
			data.put("is_temp_cover_uploaded", tempCoverUploaded);
			data.put("book_preview_url", previewUrl);
			data.put("is_copyorder", copyOrder);
			data.put("is_selfservice", selfService);
			data.put("self_service_menu_id", selfServiceMenuId);

			data.put("currentPageIndex", currentPageIndex);

			if (socialBookSource != null && socialBookSource.length() > 0) {
				data.put("social_book_source", socialBookSource);
			}

			// Save the photo book sort type
			data.put("kBookSortPhotoByWhat", sortType);

			// Social detail options are written only for social books.
			if (socialBook) {
				JSONObject params = new JSONObject();
				params.put("like", socialLike);
				params.put("comments", socialComments);
				params.put("location", socialLocation);
				params.put("date", socialDate);
				data.put("social_book_detail_options", params);
			}
			// Optional ids are omitted when empty, so loaders read them back as empty strings.
			if(!TextUtils.isEmpty(oldBookId)) {
				data.put("photobookIDOld", oldBookId);
			}
			if(!TextUtils.isEmpty(premadeBookId)) {
				data.put("premade_book_id", premadeBookId);
			}
			if(!TextUtils.isEmpty(reorderBookId)) {
				data.put("reorder_book_id", reorderBookId);
			}
			JSONArray pageArray = new JSONArray();
			// Pages are written in raw list order, frame entries included, in their local form.
			for (WDPage p : pages) {
				pageArray.put(p.toJson(true));
			}
			data.put("PAGES", pageArray);

			if (printType != null) {
				data.put("print", printType.getProductCode());
				data.put("printQuantity", printQuantity);
			}
			data.put("isSquare", isSquare);
			data.put("is_coverspine_set", coverSpineSet);
			JSONObject cs = new JSONObject();
			// A null spine is left out; loadFromJson then makes a fresh spine from the name.
			if (coverSpine != null) {
				cs.put("face", coverSpine.getFont().getFontFamily());
				cs.put("str", coverSpine.getTitle());
				cs.put("refer_str", coverSpine.getSubtitle());
				cs.put("color", coverSpine.getColor());
				data.put("coverSpine", cs);
			}

			if(upsellings != null && upsellings.size() > 0) {
				JSONArray array = new JSONArray();
				for(String upsell : upsellings) {
					array.put(upsell);
				}
				data.put("upsellings", array);
			}

			// Upsells, index and post-upsell flags are written only when they differ from their
			// defaults.
			if (index != -1) {
				data.put("index", index);
			}
			if (postUpsell) {
				data.put("is_post_upsell", postUpsell);
			}
			if (postUpsellUpgrade) {
				data.put("is_post_upsell_upgrade", postUpsellUpgrade);
			}
			if (upgradeInfo != null) {
				data.put("upgrade", upgradeInfo);
			}
			// A failed write is reported to analytics but not retried.
			if (!BackupStorage.saveJSONToInternalStorage(
					PurpleRainApp.getLastInstance(), getFileName(), data)) {
				AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
						"Exception", "PhotoBook", "Save failed",
						1L);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
					"Book Save Error", "save",
					"book = " + bookId + ", account = " + ServerConfig.getInstallID() + ", "
							+ PageViewUtils.getExceptionLocationInfo(e),
					1L);
		}
		return data;
	}

	public JSONObject toOnlineJSON() throws JSONException {
		// Server form without the caption width pass.
		return toJSON(false);
	}

	/**
	 * Json data used to send to server.
	 *
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSON(boolean joinToCart) throws JSONException {
		// Before a book joins the cart, social captions are laid out for the device width.
		if (joinToCart) {
			applyScreenWidthCaptions();
		}
		JSONObject data = new JSONObject();

		data.put("photobookID", bookId);

		// Reads backgroundColor without a null check, so it must be set before this call.
		switch (backgroundColor.getBackgroundType()) {
			case COLOR:
				data.put("bkgnd_color", ((ColorBackgroundOption) backgroundColor).getSaveValue());
				break;
			case PATTERN:
				data.put("bkgnd_color", ((PatternOption) backgroundColor).getSaveValue());
				break;
			case THEME:
				data.put("bkgnd_color", ((MenuBackground) backgroundColor).getSaveValue());
				break;
			default:
				break;
		}

		if(coverColor != null) {
			switch (coverColor.getBackgroundType()) {
				case COLOR:
					data.put("png_color", ((ColorBackgroundOption) coverColor).getSaveValue());
					break;
				case PATTERN:
					data.put("png_color", ((PatternOption) coverColor).getSaveValue());
					break;
				case THEME:
					data.put("png_color", ((MenuBackground) coverColor).getSaveValue());
					break;
				default:
					break;
			}
		}

		data.put("book_name", bookName);
		data.put("isManualRenamed", manuallyRenamed);
		data.put("bookClientVersion", clientVersion);
		data.put("client_log_app_version_photobook_created", createdAppVersion);
		data.put("dimensionVersion", dimensionVersion);
		data.put("revision", revision);
		data.put("book_created_time", createdTime);
		data.put("locale", locale);

		data.put("is_reorder", reorder);
		data.put("send_to_friend", sendToFriend);
		if (reorderFrom != null && reorderId != null) {
			data.put("reorder_id", reorderId);
			data.put("reorder_from", reorderFrom.value);
		}

		data.put("is_foilcover", foilCover);
		data.put("is_copyorder", copyOrder);
		// The previous book id is sent only for copy orders.
		if(copyOrder && !TextUtils.isEmpty(oldBookId)) {
			data.put("photobookIDOld", oldBookId);
		}


		data.put("is_coverspine_set", coverSpineSet);
		JSONObject cs = new JSONObject();
		if(coverSpine != null) {
			cs.put("face", coverSpine.getFont().getFontFamily());
			cs.put("str", coverSpine.getTitle());
			cs.put("refer_str", coverSpine.getSubtitle());
			cs.put("color", coverSpine.getColor());
			data.put("coverSpine", cs);
		}

		data.put("is_selfservice", selfService);
		data.put("is_social_book", socialBook);

		if(socialBook) {
			JSONObject params = new JSONObject();
			params.put("like", socialLike);
			params.put("comments", socialComments);
			params.put("location", socialLocation);
			params.put("date", socialDate);
			data.put("social_book_detail_options", params);
		}

		if (socialBookSource != null && socialBookSource.length() > 0) {
			data.put("social_book_source", socialBookSource);
		}

		if(!TextUtils.isEmpty(premadeBookId)) {
			data.put("premade_book_id", premadeBookId);
		}

		if(!TextUtils.isEmpty(reorderBookId)) {
			data.put("reorder_book_id", reorderBookId);
		}

		data.put("is_temp_cover_uploaded", tempCoverUploaded);
		data.put("kBookSortPhotoByWhat", sortType);

		// Save pages
		{
			// Pages are sent as an object: COVER, then p1, p2 and so on for inner pages, then
			// BACK.
			JSONObject json = new JSONObject();
			json.put("COVER", getFirstPage().toJson(false));
			{
				// Inner indices run from 0 to pages.size() - 5, and entry i is keyed p(i+1); any
				// entry of type AddPage is skipped.
				for (int i = 0; i < getLastNormalPageIndex(); i++) {
					if (getInnerPageAt(i).getPageType() != PageType.AddPage) {
						json.put(String.format(Locale.US, "p%d", i + 1), getInnerPageAt(i).toJson(false));
					}
				}
			}
			json.put("BACK", getLastPage().toJson(false));

			data.put("PAGES", json);
		}
		// The holiday gifting flag is sent only when set.
		if (holidayGifting) {
			data.put("is_from_holiday_gifting_pcu", holidayGifting);
		}
		return data;
	}

	/**
	 * Sorts the book's cart items by creation time, oldest first, holding the book's lock.
	 */
	public void sortPhotoItems() {
		synchronized (this) {
			if (photoItems != null && photoItems.size() > 0) {
				Collections.sort(photoItems, new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareItems((CartItem) o1, (CartItem) o2);
					}

					// order by creation time
					public int compareItems(CartItem item1, CartItem item2) {
						if (item1.createdTime - item2.createdTime > 0) {
							return 1;
						} else if (item1.createdTime - item2.createdTime < 0) {
							return -1;
						}
						return 0;
					}
				});
			}
		}
	}

	/**
	 * Gives each cart item, in list order, the first photo slot of one inner page. It appends
	 * pages when there are more items than inner pages, then saves.
	 */
	public void rebuildPhotoSlots() {
		int existingPageCount = getInnerPageCount();
		// Update the photo book photos to the pages
		for (int i = 0; i < photoItems.size(); i++) {
			WDPage page;
			// Item i goes to inner page i; once existing pages run out, new pages are appended.
			if (i < existingPageCount) {
				page = getInnerPageAt(i);
			} else {
				page = createAndAppendPage(PageType.Page);
			}
			WDPhoto wd_photo = new WDPhoto();
			wd_photo.setPage(page);
			LayoutTemplate pageTemplate = page.getTemplate();
			// A page without a template leaves the slot name null.
			if (pageTemplate != null) {
				wd_photo.slot = pageTemplate.getPhotoSlots(page.getLayoutMode()).get(0).title;
			}

			final CartItem photoItem = photoItems.get(i);
			wd_photo.photoId = photoItem.getItemId();
			wd_photo.setUseFaceInfo(true);

			page.addPhotoToPage(wd_photo);
			// Edit info is seeded from the item's id and image size.
			page.initEditInfoDefault(wd_photo.slot, wd_photo,
					new PhotoEditHelperBase.ImageSource(photoItem.getItemId(), photoItem.getImageWidth(), photoItem.getImageHeight()));
		}

		/*
		 * Save updates to device
		 */
		saveToStorage();
	}

	/**
	 * Gathers the cart items the pages actually show, in page order; an item used on several pages
	 * appears once.
	 */
	public List<CartItem> collectPhotoItems() {
		List<CartItem> list = new ArrayList<CartItem>();
		for (int i = 0; i < pages.size(); i++) {
			WDPage page = pages.get(i);
			List<CartItem> itemList = page.getPhotoItems();
			for (int j = 0; itemList != null && j < itemList.size(); j++) {
				CartItem item = itemList.get(j);
				if (item != null && !list.contains(item)) {
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * A new list holding the same item objects, so reordering it leaves the book's list alone.
	 */
	public List<CartItem> copyPhotoItems() {
		List<CartItem> result = new ArrayList<CartItem>();
		result.addAll(photoItems);
		return result;
	}

	/**
	 * True only when every item shown in the book is uploaded. The scan stops at the first null or
	 * pending item, an empty book gives true, and any exception gives false.
	 */
	public boolean allPhotoItemsSet() {
		boolean allPhotoSet = false;
		synchronized (this) {
			try {
				List<CartItem> list = collectPhotoItems();
				/*
				 * 只要有一个找不到就跳出
				 */
				int i = 0;
				while (i < list.size() && list.get(i) != null
						&& list.get(i).isUploaded()) {
					i++;
				}
				if (i == list.size()) {
					allPhotoSet = true;
				}
			} catch (Exception e) {
				PhotobookLogger.error(e.toString());
			}
		}
		return allPhotoSet;
	}

	/**
	 * Every item's upload state is reset; items are persisted to file and database only when
	 * needResetState is true.
	 */
	public void saveCartItems(boolean needResetState) {
		for (CartItem item : photoItems) {
			item.resetUploadState();
			if (needResetState) {
				if(item.save()) {
					PhotoBookDatabase.getInstance().saveItem(bookId, item);
				} else {
					PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
				}
			}
		}
	}

	/**
	 * Registers a photo as a cart item by source and returns it. Local photos return early without
	 * an album name; all other sources get the album name and photo id.
	 */
	public CartItem addPhotoItem(WDPhoto item, String albumName, Photo photo) {
		CartItem cartItem = null;

		if (photo.from == PhotoSource.Local) {
			cartItem = addPhotoItem(item, photo);
			cartItem.setPhotoId(photo.id);
			return cartItem;
		}
		// Photos from the app's own server use addFreePrintsPhotoItem, which keys items by item id
		// rather than photo id.
		if (photo.from == PhotoSource.FreePrints) {
			cartItem = addFreePrintsPhotoItem(item, photo);
		} else if (photo.from == PhotoSource.Dropbox || photo.from == PhotoSource.DropboxListAll) {
			if (photo.from == PhotoSource.DropboxListAll) {
				photo.from = PhotoSource.Dropbox;
			}
			cartItem = addPhotoItem(item, photo);
		} else {
			cartItem = addPhotoItem(item, photo);
		}

		cartItem.setAlbumName(albumName);
		cartItem.setPhotoId(photo.id);

		return cartItem;
	}

	/**
	 * Convenience form that links no WDPhoto.
	 */
	public CartItem addPhotoItem(String foldername, Photo photo) {
		return addPhotoItem(null, foldername, photo);
	}

	/**
	 * 往书中添加Photo
	 *
	 * @param isPremade
	 *            是否是准备好的照片
	 * @param item
	 * @param photo
	 * @param json
	 * @return
	 */
	public CartItem addPremadePhotoItem(boolean isPremade, WDPhoto item, Photo photo, JSONObject json) {
		// Builds or reuses the cart item for a photo and links the optional WDPhoto to it. With
		// isPremade the item counts as uploaded and takes its upload time and guid from json.
		String path;		// path for relative picture
		String pathFallback = null;
		String preview;
		String thumbnail;

		if (photo.from == PhotoSource.Dropbox) {
			path = photo.path;
		} else {
			path = photo.path;
		}

		// Only remote sources other than Dropbox get a fallback URI.
		if (photo.from != PhotoSource.Local && photo.from != PhotoSource.Dropbox && photo.from != PhotoSource.DropboxListAll) {
			pathFallback = photo.pathFallBack;
		}

		// Local photos use their file path for preview and thumbnail; remote ones use their
		// separate URLs.
		if (photo.from == PhotoSource.Local) {
			preview = photo.path;
		} else {
			preview = photo.lowResPath;
		}

		if (photo.from == PhotoSource.Local) {
			thumbnail = photo.path;
		} else {
			thumbnail = photo.thumbPath;
		}

		// The lookup matches the item's photoId field, not its item id.
		CartItem cartItem = findByItemId(photo.id);

		if (cartItem == null) {
			cartItem = new CartItem(clientVersion, bookId);
			// Premade items keep the server photo id as item id; others derive one from the photo.
			cartItem.setItemId(isPremade ? photo.id : CartItem.getItemIDByPhoto(photo));

			// Fall back to a hash of the path when no id could be made
			final String itemId = cartItem.getItemId();
			// An empty id falls back to a hash of the path, and the case is reported to analytics.
			if (itemId == null || TextUtils.isEmpty(itemId)) {
				cartItem.setItemId(FileHashUtil.getStringHash(path));
				try {
					if (TextUtils.isEmpty(itemId)) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id",
								"WDPhotoBook - addPhoto",
								"account=" + ServerConfig.getInstallID() + ", cartID=" + PBCart.getInstance().getCartCode() + path,
								1L);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			cartItem.uri = path;
			cartItem.fallbackUri = pathFallback;
			cartItem.photoId = photo.id;
			cartItem.photoSource = photo.from;
			cartItem.preview = preview;
			cartItem.thumbnail = thumbnail;
			cartItem.imageWidth = photo.width;
			cartItem.imageHeight = photo.height;
			cartItem.createdTime = photo.timestamp;
			cartItem.fileSize = photo.size;
			cartItem.md5 = photo.checkSum;
			cartItem.latestModifiedStamp = photo.latestmodifieditemstamp;
			cartItem.clientOrientation = photo.orientation;
			cartItem.orientation = photo.tag_orientation;
			// Premade items skip upload, since the server already holds them.
			if (isPremade) {
				cartItem.uploadCompleted = true;
				cartItem.uploadTime = json.optString("itemUploadTime");
				cartItem.guid = json.optString("guid");
			}

			// The duplicate check and the add happen under the book's lock. A duplicate item id
			// leaves the list and storage unchanged, but the new object is still returned.
			synchronized (this) {
				//prevent photoItem double add
				if (!containsItem(photoItems, cartItem.getItemId())) {
					photoItems.add(cartItem);
					if(cartItem.save()) {
						PhotoBookDatabase.getInstance().saveItem(bookId, cartItem);
					} else {
						PhotobookLogger.error("can't create cart item cache file with carititem:" + cartItem.uri);
					}
				}
			}
		}

		// Some photo comments begin with line breaks; strip them
		String comment = photo.comment;
		// Leading line breaks are removed one at a time, so "\n\nHi" becomes "Hi".
		while (!TextUtils.isEmpty(comment) && comment.startsWith("\n")) {
			comment = comment.replaceFirst("\n", "");
		}

		// Comment, likes and location are refreshed even when an existing item was reused.
		cartItem.comment = comment;
		cartItem.likesCount = photo.likesCount;
		cartItem.location = photo.location;

		if (item != null) {
			item.setPhotoId(cartItem.getItemId());
		}
		// Face detection is requested on every call, including reuse.
		FaceDetectionManager.getInstance().detectFaces(photo);
		return cartItem;
	}

	/**
	 * Non-premade form: no upload state or server fields are applied.
	 */
	public CartItem addPhotoItem(WDPhoto item, Photo photo) {
		return addPremadePhotoItem(false, item, photo, null);
	}

	public CartItem addFreePrintsPhotoItem(WDPhoto item, Photo photo) {
		// Photos from the app's own server are matched by item id, which equals the server photo
		// id.
		CartItem cartItem = findByFileId(photo.id);

		if (cartItem == null) {
			cartItem = new CartItem(clientVersion, bookId);
			cartItem.setItemId(photo.id);

			// Fall back to a hash of the path when there is no id
			final String itemId = cartItem.getItemId();
			if (itemId == null || TextUtils.isEmpty(itemId)) {
				// An empty id falls back to a hash of the path, as in addPremadePhotoItem.
				cartItem.setItemId(FileHashUtil.getStringHash(photo.path));
				try {
					if (TextUtils.isEmpty(photo.id)) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id",
								"WDPhotoBook - addFreePrintsPhoto",
								"account=" + ServerConfig.getInstallID() + ", cartID=" + PBCart.getInstance().getCartCode() + photo.path,
								1L);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cartItem.uri = photo.path;
			cartItem.photoSource = PhotoSource.FreePrints;

			cartItem.preview = photo.lowResPath;
			cartItem.thumbnail = photo.thumbPath;
			cartItem.imageWidth = photo.width;
			cartItem.imageHeight = photo.height;
			cartItem.createdTime = photo.timestamp;
			cartItem.fileSize = photo.size;
			cartItem.md5 = photo.checkSum;
			// Same locked duplicate check as addPremadePhotoItem.
			synchronized (this) {
				//prevent photoItem double add
				if (!containsItem(photoItems, cartItem.getItemId())) {
					photoItems.add(cartItem);
					if (cartItem.save()) {
						PhotoBookDatabase.getInstance().saveItem(bookId, cartItem);
					} else {
						PhotobookLogger.error("can't create cart item cache file with carititem:" + cartItem.uri);
					}
				}
			}
		}

		if (item != null) {
			item.setPhotoId(cartItem.getItemId());
		}
		FaceDetectionManager.getInstance().detectFaces(photo);
		return cartItem;
	}

	/**
	 * Item ids compare case-insensitively; a null list or an empty id counts as absent, so such
	 * items are never treated as duplicates.
	 */
	private static boolean containsItem(List<CartItem> list, String itemId) {
		if (list != null && !TextUtils.isEmpty(itemId)) {
			for (CartItem item : list) {
				if (item.getItemId().equalsIgnoreCase(itemId)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Load CartItem from cache
	 *
	 * @return
	 */
	private boolean loadPhotoItems() {
		// Rebuilds the item list from the database rows for this book id. Each row's first two
		// columns name the item's storage file; items that fail to load or repeat an id are
		// skipped.
		this.photoItems.clear();

		Cursor cursor = PhotoBookDatabase.getInstance().queryItems("book_uuid = ? ", new String[]{bookId}, null);

		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String filename = CartItem.getPhotoItemFileName(cursor.getString(0), cursor.getString(1));

					CartItem item = new CartItem(this.clientVersion, bookId);
					if (item.loadFromInternalStorage(filename)
							&& !containsItem(photoItems, item.getItemId())) {
						this.photoItems.add(item);
					}
				}
			}
		} finally {
			// The cursor is closed even when loading an item throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Get the photo item with specific photo id
	 *
	 * @param photoId
	 *            photo ID
	 * @return
	 */
	public CartItem findByItemId(String photoId) {
		// Matches the photoId field against the source photo id; the first match wins.
		for (int i = 0; i < photoItems.size(); i++) {
			CartItem item = null;
			try {
				item = photoItems.get(i);
			} catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
			if (item != null && item.photoId != null
					&& item.photoId.equals(photoId)) {
				return photoItems.get(i);
			}
		}
		return null;
	}

	/**
	 * Get the photo item with specific id
	 *
	 * @param fileId
	 *            CartItem ID
	 * @return
	 */
	public CartItem findByFileId(String fileId) {
		// Matches the item id instead; the first match wins.
		for (int i = 0; i < photoItems.size(); i++) {
			CartItem item = null;
			try {
				item = photoItems.get(i);
			} catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
			if (item != null && item.itemId != null
					&& item.itemId.equals(fileId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * remove CartItem by specific id
	 *
	 * @param fileId
	 *            CartItem ID
	 */
	public void removeByFileId(String fileId) {
		// Removes only the first item with that id, from the list alone; files and database rows
		// stay.
		if (photoItems == null) {
			return;
		}
		for (int i = 0; i < photoItems.size(); i++) {
			CartItem item = null;
			try {
				item = photoItems.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (item != null && item.itemId != null
					&& item.itemId.equals(fileId)) {
				photoItems.remove(item);
				return;
			}
		}
	}

	/**
	 * Remove a CartItem from current photobook and from every slot using it.
	 *
	 * @param item
	 * @return index of the first page the item was removed from, or -1
	 */
	public int removePhotoItem(CartItem item) {
		// Clears the item from every page slot that shows it, then drops it from the list and
		// saves.
		int firstRemovePageIndex = -1;
		for (int i = 0; i < pages.size(); i++) {
			WDPage page = pages.get(i);
			List<WDPhoto> pageItems = page.getPhotos();
			for (int j = 0; j < pageItems.size(); j++) {
				String id = pageItems.get(j).getPhotoId();
				if (id != null && id.equals(item.getItemId())) {
					page.removePhoto(pageItems.get(j));
					// A cover left with no photos also loses its slot layouts.
					if ((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
							&& !page.hasPhotos()) {
						page.clearSlotLayouts();
					}
					if (firstRemovePageIndex == -1) {
						firstRemovePageIndex = i;
					}
				}
			}
		}
		photoItems.remove(item);
		refresh();
		return firstRemovePageIndex;
	}

	/**
	 * Redraws each attached page view except the inside cover entries: the page, each caption slot
	 * and, on the rear cover, each photo slot.
	 */
	public void refreshViews(PhotoBookMarker marker) {
		for (WDPage page : pages) {
			WDPageView pageView = page.getPageView();
			if (pageView != null && pageView.getPageType() != PageType.CoverFrontBack
					&& pageView.getPageType() != PageType.CoverRearBack) {
				// refresh one page view
				pageView.refreshPage();
				// refresh with its captions
				for (WDCaption cap : page.getOrderedCaptions()) {
					pageView.refreshSlotPartially(cap.getSlot());
				}
				// refresh with its slots
				if (page.getPageType() == PageType.CoverRear && page.getPhotoSlotList() != null
						&& !page.getPhotoSlotList().isEmpty()) {
					for (PhotoSlot slot : page.getPhotoSlotList()) {
						pageView.refreshSlotPartially(slot.title);
					}
				}
			}
		}
	}

	/**
	 * Shows the page limit message, filled with pageMaxNum for cover or inner pages.
	 */
	public static void showMaximumWarningDialog(Context context, boolean coverPage) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				context);
		dialog.setMessage(String.format(Locale.US, AppStrings.getString(R.string.MAXIMUN_PAGE_MSG),
				Integer.valueOf(DeveloperPreference.pageMaxNum(coverPage))));
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}

				});
		dialog.create().show();
	}

	/**
	 * Non-cancelable dialog. On OK, pages with deleted or failed templates are reset to their
	 * templates and the failed ids cleared; the book is saved and the listener told. Outside
	 * laydown mode the design screen is reopened on top.
	 */
	public static void showLayoutDeletedDialog(final Context context,
											   final ArrayList<PhotoBook> books, final ArrayList<WDPage> pages,
											   final PageListListener listener, final boolean isLaydown) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				context);
		dialog.setMessage(AppStrings.getString(R.string.TEMPLATE_DELETED_MSG));
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						ArrayList<WDPage> page = pages;
						// In laydown mode the given pages belong to the current book and are reset
						// directly.
						if (isLaydown) {
							if (page != null && !page.isEmpty()) {
								for (WDPage p : page) {
									if (p != null) {
										p.resetToTemplate();
									}
								}
							}
							PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
							book.failedTemplateIds.clear();
							book.refresh();
						} else {
							// Otherwise the first book in the list becomes current and its own
							// deleted pages are found, with foil-only filtering for deleted
							// templates.
							if (books != null && books.size() > 0) {
								PhotoBook book = books.get(0);
								PhotoBookManager.getInstance().setCurrentBook(book);
								page = book.getDeletedPages(isLaydown);
								if (page != null && page.size() > 0) {
									for (WDPage p : page) {
										if (p != null) {
											p.resetToTemplate();
										}
									}
								}
								book.failedTemplateIds.clear();
								// A spine left null by loadOnlineBook is recreated before saving.
								if (book.getCoverSpine() == null) {
									book.resetCoverSpine();
								}
								book.refresh();
							}
						}
						if (listener != null) {
							listener.onPagesChanged(page);
						}
						if (!isLaydown) {
							Intent i = new Intent(context, WDDesignPhotoBookActivity.class);
							i.putExtra("isBackCausedByLayoutDeleted", true);
							// CLEAR_TOP brings back the existing design screen instead of stacking
							// a new one.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(i);
						}
					}

				});
		dialog.setCancelable(false);
		dialog.create().show();
	}

	/**
	 * Copy the `this` book to a new one with new bookId.
	 *
	 * @return the Copied Book.
	 */
	public PhotoBook copyBook(boolean addRetry) {
		// Makes a reorder copy under a new id that remembers the old id, keeps upload state, and
		// rewrites each item id to reference the upload under the old book. Page photos are then
		// remapped to the new ids.
		String oldBookId = this.bookId;
		// forReorder keeps the items' upload state, so uploaded photos are not sent again.
		PhotoBook photoBook = copyBookInternal(false, true);
		photoBook.oldBookId = oldBookId;
		photoBook.copyOrder = true;

		// map each old item id to its id in the copy
		HashMap<String, String> map = new HashMap<String, String>();
		for (CartItem item : photoBook.photoItems) {
			String old = item.getItemId();

			String newValue;
			// With addRetry, a local gallery file that has changed since upload is marked for
			// upload again.
			if(addRetry && item.photoSource == PhotoSource.Local
					&& GalleryFileChecker.isLocalGalleryFileUpdated(item)) {
				item.uploadCompleted = false;
				item.retryCount = 0;
				item.uploadTime = null;
			}

			if (!item.getItemId().startsWith("FREEPRINTS")) {
				// uploaded items get the form FREEPRINTS:[old photoBook Id]:[item id].jpg
				if(item.isUploaded()) {
					// An uploaded item abc in book B1 becomes the prefixed form,
					// prefix:B1:abc.jpg, pointing at the copy already on the server.
					item.itemId = "FREEPRINTS:" + photoBook.oldBookId
							+ ":" + item.itemId + ".jpg";
					newValue = item.itemId;
				} else {
					newValue = old;
				}
				if(item.save()) {
					PhotoBookDatabase.getInstance().saveItem(photoBook.bookId, item);
				} else {
					PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
				}
			} else if (!item.isUploaded()) {
				// already in FREEPRINTS form but not uploaded: strip back to the plain id
				String[] itemValues = item.itemId.split(":");
				// An item already in prefixed form but not uploaded goes back to its plain id: the
				// last colon part without .jpg, so prefix:B1:abc.jpg becomes abc.
				newValue = itemValues[itemValues.length - 1].replace(".jpg", "");
				item.itemId = newValue;
				if(item.save()) {
					PhotoBookDatabase.getInstance().saveItem(photoBook.bookId, item);
				} else {
					PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
				}
			} else {
				newValue = old;
			}
			map.put(old, newValue);
		}

		/*
		 * 重新配置图片ID
		 */
		for (WDPage page: photoBook.pages) {
			// Every photo on every page is repointed through the old-to-new map.
			for (WDPhoto wd_photo : page.getPhotos()) {
				wd_photo.photoId = map.get(wd_photo.photoId);
			}
		}

		// Saved after remapping, so the stored copy has the new ids.
		photoBook.saveToStorage();
		return photoBook;
	}

	public PhotoBook copyBookAsNew() {
		// Copy under a new id whose items must be uploaded again.
		return duplicateBook(false);
	}

	/**
	 * With sameBookId the copy keeps this id and is not saved, leaving this book's storage
	 * untouched.
	 */
	public PhotoBook duplicateBook(boolean sameBookId) {
		return copyBookInternal(sameBookId, false);
	}

	/**
	 * Copies fields, cart items and pages into a new book. Print type, quantity and upsells are
	 * taken through the getters, so cart values win.
	 */
	private PhotoBook copyBookInternal(boolean sameBookId, boolean forReorder) {
		PhotoBook photoBook = new PhotoBook();
		if (!sameBookId) {
			photoBook.bookId = UUID.randomUUID().toString();
		} else {
			photoBook.bookId = bookId;
		}
		/*
		 * Copy relative information
		 */
		photoBook.isSquare = isSquare;
		photoBook.clientVersion = clientVersion;
		photoBook.createdTime = createdTime;
		photoBook.locale = locale;
		photoBook.dimensionVersion = dimensionVersion;
		photoBook.revision = revision;
		photoBook.backgroundColor = backgroundColor;
		photoBook.setCoverColor(coverColor);
		photoBook.bookName = bookName;
		photoBook.paid = paid;
		photoBook.socialBook = socialBook;
		photoBook.socialLike = socialLike;
		photoBook.socialComments = socialComments;
		photoBook.socialLocation = socialLocation;
		photoBook.socialDate = socialDate;
		photoBook.foilCover = foilCover;
		photoBook.reorder = reorder;
		photoBook.sendToFriend = sendToFriend;
		photoBook.reorderId = reorderId;
		photoBook.reorderFrom = reorderFrom;
		photoBook.oldBookId = oldBookId;
		photoBook.tempCoverUploaded = false;	// 不进行复制
		photoBook.previewUrl = previewUrl;
		photoBook.printType = this.getPrintType();
		// The background object is shared with the source; the spine is copied.
		if (this.getCoverSpine() != null) {
			photoBook.setCoverSpine(this.getCoverSpine());
		} else {
			photoBook.coverSpine = null;
		}
		photoBook.coverSpineSet = coverSpineSet;
		photoBook.pngColorSet = pngColorSet;
		photoBook.coverColorManuallySet = coverColorManuallySet;
		photoBook.printQuantity = this.getPrintQuantity();
		photoBook.upsellings = new ArrayList<String>(this.getUpsellings());
		photoBook.index = index;
		photoBook.postUpsell = postUpsell;
		photoBook.postUpsellUpgrade = postUpsellUpgrade;
		// Either flat-upgrade upsell brings the other, so the copy offers both.
		if(photoBook.upsellings.contains("upgrade_sh2sf")|| photoBook.upsellings.contains("upgrade_lh2lf")){
			if(!photoBook.upsellings.contains("upgrade_sh2sf")){
				photoBook.upsellings.add("upgrade_sh2sf");
			}
			if(!photoBook.upsellings.contains("upgrade_lh2lf")){
				photoBook.upsellings.add("upgrade_lh2lf");
			}
		}
		/*
		 * Copy cart item
		 */

		for (CartItem item : photoItems) {
			// Each item is copied, then rebound to the new book id and version.
			CartItem cartItem = DisplayUtils.copySerializable(item);
			if (cartItem != null && !containsItem(photoBook.photoItems, cartItem.getItemId())) {
				cartItem.setPhotobookId(photoBook.bookId);
				cartItem.photobookVersion = photoBook.clientVersion;
				// Items keep their upload state for a same-id copy, a reorder, or a self-service
				// book; any other copy uploads them again.
				if (!sameBookId && !forReorder && !selfService) {
					cartItem.resetUploadState();	// needs re-upload
				}
				photoBook.photoItems.add(cartItem);
				// Item files and rows are written only for a new id; a same-id copy would write
				// over this book's own rows.
				if (!sameBookId) {
					if(cartItem.save()) {
						PhotoBookDatabase.getInstance().saveItem(photoBook.bookId, cartItem);
					} else {
						PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
					}
				}
			}
		}

		/*
		 * Copy pages
		 */
		for (int i = 0; i < pages.size(); i++) {
			// Pages are copied and rebound to the new book.
			WDPage page = pages.get(i).copyPage();
			page.setBook(photoBook);
			photoBook.pages.add(page);
		}

		/*
		 * Update storage
		 */
		if (!sameBookId) {
			// A same-id copy is not saved, since its file name is this book's.
			photoBook.saveToStorage();
		}

		return photoBook;
	}


	/**
	 * Collects pages to reset. A deleted template counts in laydown mode, otherwise only a foil
	 * one. A missing template, or one whose online id failed to fetch, always counts and is
	 * reported.
	 */
	public ArrayList<WDPage> getLayoutDeletedPages(boolean isLaydown) {
		ArrayList<WDPage> resultArray = new ArrayList<WDPage>();

		for (int i = 0; i < pages.size(); i++) {
			WDPage page = pages.get(i);
			LayoutTemplate template = page.getTemplate();
			if (template != null && template.isDeleted()) {
				if (isLaydown) {
					resultArray.add(page);
				} else if (template.isFoil()) {
					resultArray.add(page);
				}
			} else if (template == null || failedTemplateIds.contains(page.getTemplateIdOnline())) {
				try {
					AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Template outOfDate", "WDPage-template error!",
							"template="+page.getTemplateName()+", book="+this.getBookId()	+ ", " + ServerConfig.getInstallID() , 1L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultArray.add(page);
			}
		}

		return resultArray;
	}

	public ArrayList<WDPage> getDeletedPages(boolean isLaydown) {
		return getLayoutDeletedPages(isLaydown);
	}

	/**
	 * Raw index of the last AddPage entry, or 0 when none exists.
	 */
	public int getAddPageIndex() {
		int result = 0;
		for (int i = pages.size() - 1; i >= 0; i--) {
			WDPage p = pages.get(i);
			if (p.getPageType() == PageType.AddPage) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Applies the book background to every page except single covers and pages with a background
	 * set by hand.
	 */
	public void refreshPageBackgrounds() {
		for (WDPage page : pages) {
			if (page.isSingleCover() || page.isBgManuallySet()) {
				continue;
			}
			page.setColorOption(backgroundColor);
			page.refreshCaptionColors();
		}
	}

	/**
	 * Update the pages' caption colors after a color change.
	 *
	 * @param photoBookColorManuallySet true to update only the cover pages, false to update the other pages.
	 */
	public void updateCaptionColors(boolean photoBookColorManuallySet) {
		// true covers only the first and last pages. Otherwise a chosen cover color leaves single
		// covers out, and without one every page is included.
		ArrayList<WDPage> ary_pages = new ArrayList<WDPage>();
		if (photoBookColorManuallySet) {
			ary_pages.add(getFirstPage()); //封面
			ary_pages.add(getLastPage()); //封底
		} else if (pngColorSet) {
			for (WDPage page : pages) {
				//exclude single cover pages.
				if (page.isSingleCover()) {
					continue;
				}
				ary_pages.add(page);
			}
		} else {
			ary_pages = pages;
		}
		if (ary_pages == null || ary_pages.isEmpty()) {
			Logger.e("WDPhotoBook",
					"updateCaptionColorByBackgroundColorAndPattern--->ary_pages==null!");
			return;
		}
		for (int i = 0; i < ary_pages.size(); i++) {
			WDPage page = ary_pages.get(i);
			// Single covers take the cover color. Other pages take the background and lose any
			// manual background flag.
			if (page.isSingleCover()) {
				page.setColorOption(coverColor);	// cover always uses the cover color
			} else {
				page.setBgManuallySet(false);
				page.setColorOption(backgroundColor);
			}
			// Captions are recolored for pages without a template. Pages on a social template are
			// skipped; single covers are also skipped when their template overlaps or disables the
			// background menu.
			if (page.getTemplate() == null
					|| (
							!page.getTemplate().isSocialBook()
							&&
							(
									!page.isSingleCover()
								||
									(
									!page.getTemplate().isOverlap()
									&& !page.getTemplate().isBgMenuDisabled()
									)
							)
					)
			) {
				page.refreshCaptionColors();
			}
		}
	}

	public String getFileName() {
		// The storage file name follows bookId, so a copy with a new id writes a separate file.
		String fileName = getPhotoBookFileName(bookId);
		return fileName;
	}

	/**
	 * Writes the bitmap as a JPEG in the book's cache directory. An empty result is reported, and
	 * any file left at that path is deleted.
	 */
	public void saveCoverThumbnail(Bitmap bitmap, String fileName) {
		String coverPath = DisplayUtils.convertBitmapToJpgFile(bitmap,
				getCoverFilePath(fileName));
		if (TextUtils.isEmpty(coverPath)) {
			try {
				AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing",
						"WDPhotoBook-saveCoverThumbnail error!",
						"book="+this.getBookId() + ", " +  ServerConfig.getInstallID() , 1L);
				File file = new File(getCoverFilePath(fileName));
				if (file.exists()) {
					// Delete the empty file
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the JPEG file for the name when it exists, otherwise null.
	 */
	public File getPhotoFile(String fileName) {
		File f = new File(getCoverFilePath(fileName));
		if (f.exists()) {
			return f;
		}
		return null;
	}

	/**
	 * For name cover this gives the book's cache directory followed by /cover.jpg; building the
	 * path also creates the directory.
	 */
	public String getCoverFilePath(String filename) {
		return ensureCacheDir() + File.separator + filename + ".jpg";
	}

	/**
	 * Creates the cache directory when it is missing and returns its path.
	 */
	private String ensureCacheDir() {
		String cacheDir = getPhotoBookCacheDir(bookId);
		File file = new File(cacheDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		return cacheDir;
	}

	public boolean isFitinitMissing() {
		WDPage page = getFirstPage();
		if(page == null) {
			Logger.e("WDPhotoBook", "isFitinitMissing--->page == null!");
			return false;
		}
		// True only when the first page is the front cover and carries the cover photo flag.
		boolean result = page.getPageType() == PageType.CoverFront
				&& page.isCoverPhotoFlag();
		return result;
	}

	public String getPremadeBookId(){
		return premadeBookId;
	}

	public String getReorderBookId() {
		return reorderBookId;
	}

	/**
	 * Sets the dedication flag on every inner page; frame pages keep theirs.
	 */
	public void setPhotoPagesFlag(boolean flag) {
		for(WDPage p : pages) {
			if(p.getPageType() == PageType.Page) {
				p.setShowDedication(flag);
			}
		}
	}

	/**
	 * Progress of the most recent template reply: 0 not started, 1 data received, 2 a template
	 * finished; nothing in this class reads it.
	 */
	private int fetchState = 0;	//0 not started, 1 start, 2 finish.
	/**
	 * True while template requests are outstanding; it is cleared only on the path with nothing to
	 * fetch.
	 */
	private boolean fetchingTemplates = false;
	private PhotoBookListener listener;
	/**
	 * Online ids whose fetch failed; getLayoutDeletedPages reports their pages, and
	 * showLayoutDeletedDialog clears the list.
	 */
	private List<String> failedTemplateIds = new ArrayList<String>();

	/**
	 * Requests the templates of frame and inner pages whose names the manager cannot resolve. Each
	 * reply is tracked in ids2version, and the listener is told once all have finished.
	 */
	private void fetchTemplates() {
		final ArrayList<WDPage> invalidPages = new ArrayList<WDPage>();
		ArrayList<String> templateIds = new ArrayList<String>();
		/*
		 * fetch state of each template id.
		 */
		final HashMap<String, Integer> ids2version = new HashMap<String, Integer>();

		// A failure while scanning is ignored, so the book still opens with what was found.
		try {
			for (WDPage page : pages) {
				// Only CoverFront, CoverRear and Page entries that name a template the manager
				// could not resolve are fetched. One request goes out per distinct template
				// name, even when several pages share it. finishTemplateLoad runs once, when the
				// last reply completes the map.
				if ((page.getPageType() != PageType.CoverFront && page.getPageType() != PageType.CoverRear
						&& page.getPageType() != PageType.Page)
						|| TextUtils.isEmpty(page.getTemplateName()) || page.getTemplate() != null) {
					continue;
				}
				invalidPages.add(page);
				if (!templateIds.contains(page.getTemplateName())) {
					templateIds.add(page.getTemplateName());
				}
				// 0 marks a name as pending; onTemplateFetched sets it to 2 when its reply is
				// done.
				ids2version.put(page.getTemplateName(), 0);
			}
		} catch (Exception e) {
			// Ignore the exception, always proceed to show the book.
		}

		// With nothing to fetch, the listener is called at once.
		if (templateIds.size() > 0) {
			fetchingTemplates = true;
			fetchState = 0;

			for(String templateId : templateIds) {
				// One request per distinct name. Each reply, success or failure, ends in
				// onTemplateFetched for that name.
				WrendaApiClient.getsInstance().fetchTemplate(templateId, new WrendaApiClient.JsonCallback() {
					@Override
					public void onSuccess(JSONObject data) {
						fetchState = 1;
						JSONObject obj = (JSONObject)data.opt("data");
						if(obj!=null){
							List<String> pngurls= new ArrayList<String>();
							// The template JSON URL and every image URL are downloaded together
							// before the name counts as done.
							String jsonUrl = (String) obj.opt("template");
							if (!TextUtils.isEmpty(jsonUrl)) {
								pngurls.add(jsonUrl);
							}
							JSONArray pngurl= obj.optJSONArray("images");
							if (pngurl != null ) {
								for(int j=0;j<pngurl.length();j++){
									pngurls.add(pngurl.optString(j));
								}
							}
							LayoutTemplateManager.getInstance().downloadFiles(pngurls, new LayoutTemplateManager.UpdateCallback() {
								@Override
								public void onSuccess() {
									onTemplateFetched(1, ids2version, templateId);
								}

								@Override
								public void onFailure() {
									Logger.e("WDPhotoBook", "fetchTemplateJsonAndPng--->jsonUrl==null || pngUrl==null");
									// On any failure, all pages without a template, not only those
									// using this name, are moved to a fallback template.
									removeFailed(invalidPages);
									onTemplateFetched(2, ids2version, templateId);
								}
							});
						}else {
							Logger.e("WDPhotoBook", "fetchTemplateJsonAndPng--->jsonData==null");
							removeFailed(invalidPages);
							onTemplateFetched(2, ids2version, templateId);
						}
					}

					@Override
					public void onError(JSONObject data) {
						Logger.e("WDPhotoBook", "bookFetchTemplate--->jsonData==null");
						removeFailed(invalidPages);
						onTemplateFetched(2, ids2version, templateId);
					}
				});
			}
		} else {
			// Nothing to fetch, so the book is ready now.
			fetchingTemplates = false;

			if (listener != null) {
				listener.onReady(this);
			}
		}

	}

	/**
	 * Each page whose fallback template resolves is replaced through setPageAt, which saves
	 * the book every time.
	 */
	private void removeFailed(ArrayList<WDPage> pages) {
		// For each page the manager picks a fallback template for the book's shape. The page is
		// rebuilt on it and put back at its logical index; pages with no fallback stay as they
		// are.
		if (pages != null && pages.size() > 0) {
			for (WDPage page : pages) {
				LayoutTemplate template = LayoutTemplateManager.getInstance().getTemplateForPage(page, isSquare);
				if (page != null && template != null) {
					int pageIndex = getPageIndex(page);
					setPageAt(ChangeLayoutManager.instance().applyTemplate(template.getVersionedId(), page,
							null), pageIndex);
				}
			}
		}
	}

	/**
	 * Records a failed name, marks the name done, and finishes loading once no name is pending.
	 */
	private void onTemplateFetched(int state, HashMap<String, Integer> ids2version, String templateId) {
		if (state == 2) {
			if (!failedTemplateIds.contains(templateId)) {
				failedTemplateIds.add(templateId);
			}
		}
		fetchState = 2;

		// Success and failure both mark the name done with 2, so one failure does not stall
		// loading.
		ids2version.put(templateId, 2);
		if (allTemplatesFetched(ids2version)) {
			finishTemplateLoad();
		}
	}

	/**
	 * True when no entry is still 0; an empty map counts as finished.
	 */
	private boolean allTemplatesFetched(HashMap<String, Integer> hashMap) {
		for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
			if (entry.getValue().intValue() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies templates that can now be found by id or prefix to pages still lacking one, then
	 * saves. The listener is called even if this throws.
	 */
	private void finishTemplateLoad() {
		try {
			for (WDPage page : pages) {
				if ((page.getPageType() != PageType.CoverFront && page.getPageType() != PageType.CoverRear
						&& page.getPageType() != PageType.Page)
						|| TextUtils.isEmpty(page.getTemplateName()) || page.getTemplate() != null) {
					continue;
				}
				LayoutTemplate template = LayoutTemplateManager.getInstance().getTemplateByIdOrPrefix(page.getTemplateName());
				if (template != null) {
					page.applyTemplate(template);
				}
			}

			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (listener != null) {
				listener.onReady(this);
			}
		}
	}

	public void setListener(PhotoBookListener listener) {
		this.listener = listener;
	}

	/**
	 * In a social book, swaps each inner page in the range to its mirrored template when the
	 * alignment no longer suits the page side. The bounds may be given in either order.
	 */
	protected void refreshPageLayouts(int start, int end) {
		try {
			// Only social books have side-aligned templates to swap.
			if (!isSocialBook()) {
				return;
			}
			int startInt = Math.min(start, end);
			int endInt = Math.max(start, end);
			WDPage page;

			for (int i = startInt; i <= endInt; i++) {
				page = getPageAt(i);
				if (page.getPageType() == PageType.Page) {
					LayoutTemplate template = page.getTemplate();
					// if the template's alignment does not fit the page side, use the mirrored template
					if (template.isSocialBook()
							&& (template.getHorizontalAlign() == 1 && getPageIndex(page) % 2 == 0
							|| template.getHorizontalAlign() == 2 && getPageIndex(page) % 2 == 1)) {
						// Align 1 on an even index or align 2 on an odd one is swapped for the
						// template's parent; for example, an inner page moved from raw index 3 to
						// raw index 4 with align 1 gets its parent.
						final LayoutTemplate reverse = template.resolveParent();
						if (reverse != null) {
							page.replaceTemplate(reverse);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recolors captions on each page in the logical range, given in either order; indices with no
	 * page are skipped.
	 */
	private void refreshPageRange(int newFrom, int newTo) {
		int from = Math.min(newFrom, newTo);
		int to = Math.max(newFrom, newTo);
		WDPage page;
		for (int i = from; i <= to; i++) {
			page = getPageAt(i);
			if (page != null) {
				page.refreshCaptionColors();
			}
		}
	}

	public boolean canShowPhoto(WDPage sourcePage, CartItem photoItem) {
		// A photo may show when all social options are off, or when it has nothing to show for the
		// options that are on.
		return isDefaultCaptionMode() || checkPhotoCaption(sourcePage, photoItem);
	}


	public boolean isDefaultCaptionMode() {
		// True only when date, likes, location and comments are all off.
		return !isSocialDate() && !isSocialLike() && !isSocialLocation() && !isSocialComments();
	}

	private boolean checkPhotoCaption(WDPage sourcePage, CartItem photoItem) {
		boolean canShow = false;
		// Only an Instagram item on an inner page of a social book can pass.
		if (sourcePage != null && (sourcePage.getPageType() == PageType.Page || !isSocialBook()) && isSocialBook()
				&& photoItem != null && photoItem.getPhotoSource().isInstagram()) {
			// With the date option on, the check always fails.
			boolean noDate = !isSocialDate();
			boolean likeOk = !isSocialLike() || photoItem.likesCount == 0;
			boolean locationOk = !isSocialLocation() || TextUtils.isEmpty(photoItem.location);

			boolean hasNote = false;
			try {
				HashMap<String, ArrayList<WDCaption>> notes = sourcePage.getSocialCaptionCache();
				if (notes != null) {
					ArrayList<WDCaption> captions = notes.get(photoItem.getItemId());
					if (captions != null) {
						final TextSlot textslot = sourcePage.getSocialTemplateByPhoto(photoItem).findCaptionSlot(
								sourcePage.getLayoutMode(),
								sourcePage.getSocialTemplateByPhoto(photoItem)
										.getPhotoSlots(WDPage.LayoutMode.ModeEnlargeCP).get(0).title,
								TextSlot.SocialKind.Comments);
						for (WDCaption caption : captions) {
							if ((textslot == null || caption.getSlot().equals(textslot.title)) && !TextUtils.isEmpty(caption.getStr())) {
								hasNote = true;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Comments pass when the option is off, or when the item has no comment and no
			// non-empty cached caption sits in its comment slot.
			boolean commentOk = !isSocialComments() || TextUtils.isEmpty(photoItem.comment) && !hasNote;

			if (noDate && likeOk && locationOk && commentOk) {
				canShow = true;
			}
		}
		return canShow;
	}

	public void refreshSocialBook() {
		// Updates a social book's pages for the current options, then saves. A non-social book
		// only logs an error.
		if (!isSocialBook()) {
			Logger.e(LOG_TAG, "refreshAllPagesOfSocialBook--->not a social book!");
			return;
		}
		for (int i = 0; i < pages.size(); i++) {
			WDPage page = pages.get(i);
			// A single-slot inner page switches template to match its first photo.
			if (page.getPageType() == PageType.Page && !page.isMultiSlot()) {
				ArrayList<CartItem> photoItems = (ArrayList<CartItem>) page.getPhotoItems();
				if (photoItems != null && photoItems.size() > 0) {
					page.switchTemplateByPhoto(photoItems.get(0), false, page.getLayoutMode());
				}
			} else if (page.getPageType() == PageType.CoverRear) {
				// The rear cover's profile visibility is recomputed.
				page.setShowProfile(page.shouldShowProfile());
			}
		}

		saveToStorage();
	}

	/**
	 * Apply screen width size change to socialBook captions.
	 */
	@SuppressWarnings("deprecation")
	private void applyScreenWidthCaptions() {
		// A width that cannot be read counts as 0, and the pass is skipped.
		int width = 0;
		try {
			width = ((WindowManager) PurpleRainApp.getLastInstance()
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getWidth();
		} catch (Exception e) {
			e.printStackTrace();
			width = 0;
		}
		if (width <= 0) return;

		final float widthF = width;
		final float ratio = getPageRatio();
		try {
			// Captions of social pages are laid out from the screen width and a base unit of width
			// times the page ratio; 1080 px at ratio 0.75 gives 810.
			final float baseUnitF = widthF * ratio;
			for (int i = 0; i < pages.size(); i++) {
				final WDPage page = pages.get(i);
				if (page.isSocialPage()) {
					for (WDCaption caption : page.getOrderedCaptions()) {
						CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(
								this, page, caption, widthF, baseUnitF, true, false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to DimensionHelper for this book; the caption pass and getPageSizeInfo use it.
	 */
	public float getPageRatio() {
		return DimensionHelper.getInstance().getPageRatio(this);
	}

	public SizeF getPageSizeInfo() {
		SizeF screenSizeF = PageViewUtils.getScreenSize();
		// Screen width by width times ratio: 1080 px at ratio 1.0 gives 1080 by 1080.
		return new SizeF(screenSizeF.width, screenSizeF.width * getPageRatio());
	}


	/**
	 * 字符串的截取
	 */
	private String truncateName(String string, int Limit) {
		// An empty name gives "". If the two characters ending at Limit form an emoji they are
		// dropped together. With Limit 25, characters 23 and 24 form an emoji: the first 23
		// characters are kept, then "..." (26 characters). Otherwise the first 22 are kept, then
		// "..." (25 characters).
		if (!TextUtils.isEmpty(string)) {
			String subStr = null;
			int emojiPreIdx = Limit - 2;
			try {
				// A name shorter than Limit would throw here; the error is logged and the plain
				// cut is used.
				subStr = String.valueOf(new char[] { string.charAt(emojiPreIdx), string.charAt(Limit - 1) });
			} catch (Exception e) {
				e.printStackTrace();
			}

			String result = new String();
			if (!TextUtils.isEmpty(subStr) && DisplayUtils.isEmojiString(subStr)) {
				result = string.substring(0, emojiPreIdx);
			} else {
				result = string.substring(0, Limit - 3);
			}
			return result + "...";
		}
		return "";
	}

	/**
	 * Clear photo flags on the cover pages
	 */
	public void clearPhotoFlags() {
		// Clears the photo flag on every photo of both covers, then saves.
		for (int i=0; i<pages.size(); i++) {
			WDPage page = pages.get(i);
			if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
				ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) page.getPhotos();
				for (WDPhoto photo : photos) {
					if (photo != null && photo.getImageMeta() != null && photo.getImageMeta().photoFlag) {
						photo.getImageMeta().photoFlag = false;
					}
				}
			}
		}
		saveToStorage();
	}

	public int getExtraPageCount() {
		return 0;
	}

	/**
	 * States from getPaidBlankPageStatus: exactly 20 inner pages with 4 or more empty, exactly 20
	 * with 1 to 3 empty, more than 20 with at least 1 empty, or none of these.
	 */
	public enum BlankPageStatus {
		TYPE_NONE,
		TYPE_IS20PAGE_4MOREBLANK,
		TYPE_IS20PAGE_3LESSBLANK,
		TYPE_OVER20PAGE_1MOREBLANK
	}

	/**
	 * Each value string equals the constant's name, so what the save paths write reads back
	 * through valueOf in loadFromJson.
	 */
	public enum ReorderSource {
		OrderSummary("OrderSummary"),
		MyOrders("MyOrders");

		public String value;

		ReorderSource(String value) {
			this.value = value;
		}
	}

	/**
	 * Raw upgrade JSON, read when present and written back unchanged by both save paths.
	 */
	private JSONObject upgradeInfo;

}
