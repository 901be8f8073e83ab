/*
 * Builds and serves the list of print sizes offered for the current country, each with labels,
 * physical dimensions, a default flag and a free-print price. sharedController returns one eagerly
 * created instance and fills its list through getSizes on first use, picking one of three country
 * groups. Each entry comes from createSize, or from createSizeDescription when a label is not a
 * whole number. The list is built once and never cleared in this class, so it keeps the entries of
 * the country in effect when it was filled. findSize, getSelectedSize and getFreePrice read that
 * list, while the static helpers classify and trim size keys and getSizeWeight maps a key to a
 * relative weight.
 */
package com.zalrolix.wrenda;

import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

public class SizeController {
    /**
     * Created when the class loads; its list stays empty until sharedController or getSizes fills
     * it.
     */
    private static final SizeController INSTANCE = new SizeController();

    /**
     * Only getSizes writes to it, and it adds entries only while the list is empty, so each entry
     * is added once per process.
     */
    private final List<SizeDescription> sizes = new ArrayList<SizeDescription>();

    private final List<SizeDescription> cachedSizes = new ArrayList<SizeDescription>();

    /**
     * Plain holder with public fields. Both factory methods set the label, size and flag fields,
     * but promoName and freePrice only for the 4x6 key, so other entries keep null and 0.
     */
    public static class SizeDescription {
        public String key;

        /**
         * In getSizes this equals the product of the key's two numbers, e.g. 8x10 gives 80 and
         * 30x40 gives 1200.
         */
        public int sizeIndex;

        /**
         * 85 for the US 4x6 entry, 45 for the 4x6 entry in the European and UK/Ireland groups, 0
         * for every other entry.
         */
        public int freePrice;

        /**
         * getSizes passes 120 for most sizes and lower values (105, 100, 90, 80) for the largest
         * ones.
         */
        public int sortOrder;

        public String promoName;

        /**
         * name with every space removed, e.g. the US 4x6 name "4 × 6" becomes "4×6".
         */
        public String sizeCode;

        public String name;

        /**
         * The two numbers joined by a spaced multiplication sign; the UK and Ireland put height
         * first.
         */
        public String longLabel;

        /**
         * longLabel without the spaces, plus a suffix for easel and wallet keys.
         */
        public String shortLabel;

        /**
         * For easel and wallet keys this is shortLabel with its first space turned into a line
         * break, putting the suffix on a second line; otherwise it equals shortLabel.
         */
        public String wrappedLabel;

        /**
         * A number below 10 gets a space on its outer side, so " 4 × 6 " and "10 × 15" have the
         * same length.
         */
        public String detailLabel;

        /**
         * Same numbers as shortLabel but never given the easel or wallet suffix.
         */
        public String dimensionsLabel;

        /**
         * The US and UK/Ireland groups keep the passed value; the European group divides it by
         * 2.5, so 10 becomes 4.0.
         */
        public float width;

        public float height;

        /**
         * True only for the 4x6 key; getSelectedSize returns the first entry with this set.
         */
        public boolean isDefault;

        /**
         * Both factory methods set this and customizable to true.
         */
        public boolean enabled;

        public boolean customizable;
    }

    private SizeController() {
    }

    /** Get singleton instance */
    public static SizeController sharedController() {
        SizeController controller = INSTANCE;

        // If the country is in none of the groups in getSizes, the list stays empty and the fill
        // is tried again on every call.
        if (controller.sizes.isEmpty()) {
            controller.getSizes();
        }
        return INSTANCE;
    }

    /** Get free price display */
    public int getFreePrice() {
        // Needs a default entry, because getSelectedSize returns null when the list has none, for
        // example while it is still empty.
        return getSelectedSize().freePrice;
    }

    /** Get default selection */
    public SizeDescription getSelectedSize() {
        // Linear scan in list order; each country group adds exactly one 4x6 entry, so that entry
        // is found.
        for (int i = 0; i < sizes.size(); i++) {
            SizeDescription info = sizes.get(i);
            if (info.isDefault) {
                return info;
            }
        }

        return null;
    }

    /**
     * Create a new SizeDescription object.
     *
     * @param sizeKey
     *            The size key/id
     * @param sizeIndex
     *            The index used for server sku.
     * @param widthlabelString
     *            The size string for width
     * @param heightlabelString
     *            The size string for height
     * @param width
     *            The width (float value defined from design assets).
     * @param height
     *            The height (float value defined from design assets).
     * @param sortOrder
     *            The sort order when displaying given sizes.
     */
    public static SizeDescription createSizeDescription(String sizeKey, int sizeIndex, String widthlabelString, String heightlabelString, float width, float height, int sortOrder) {
        // Takes the labels as strings so a value like 7.5 can be shown. The width and height
        // floats decide padding and become the stored dimensions. Padding tests the raw values,
        // before the European division by 2.5.
        SizeDescription sizeDescription = new SizeDescription();
        sizeDescription.key = sizeKey;
        sizeDescription.sizeIndex = sizeIndex;

        // Three country groups decide label order, whether dimensions are divided by 2.5, and the
        // 4x6 free price.
        if (AppStrings.isUS()) {
            sizeDescription.shortLabel = String.format("%s\u00D7%s", widthlabelString, heightlabelString);
            sizeDescription.longLabel = String.format("%s \u00D7 %s", widthlabelString, heightlabelString);
            sizeDescription.name = sizeDescription.longLabel;
            // Example: labels "4" and "6" with width 4 and height 6 give " 4 × 6 "; width 10 and
            // height 15 add no padding.
            sizeDescription.detailLabel = String.format("%s \u00D7 %s", width < 10 ? String.format(" %s", widthlabelString) : String.format("%s", widthlabelString),
                    height < 10 ? String.format("%s ", heightlabelString) : String.format("%s", heightlabelString));
            sizeDescription.dimensionsLabel = String.format("%s\u00D7%s", widthlabelString, heightlabelString);
            sizeDescription.width = width;
            sizeDescription.height = height;
            if (sizeKey.equals("4x6")) {
                sizeDescription.isDefault = true;
                sizeDescription.promoName = "Free4x6";
                sizeDescription.freePrice = 85;
            } else {
                sizeDescription.isDefault = false;
            }
        } else if (AppStrings.isFR() || AppStrings.isDE() || AppStrings.isIT() || AppStrings.isES() || AppStrings.isNL() || AppStrings.isBE() || AppStrings.isPL() || AppStrings.isAT()) {
            sizeDescription.shortLabel = String.format("%s\u00D7%s", widthlabelString, heightlabelString);
            sizeDescription.longLabel = String.format("%s \u00D7 %s", widthlabelString, heightlabelString);
            sizeDescription.name = sizeDescription.longLabel;
            sizeDescription.detailLabel = String.format("%s \u00D7 %s", width < 10 ? String.format(" %s", widthlabelString) : String.format("%s", widthlabelString),
                    height < 10 ? String.format("%s ", heightlabelString) : String.format("%s", heightlabelString));
            sizeDescription.dimensionsLabel = String.format("%s\u00D7%s", widthlabelString, heightlabelString);
            // Dividing by 2.5 turns the European 2x3 width of 4.9335 into 1.9734, the width the US
            // and UK tables pass for 2x3.
            sizeDescription.width = width / 2.5f;
            sizeDescription.height = height / 2.5f;
            if (sizeKey.equals("4x6")) {
                sizeDescription.isDefault = true;
                sizeDescription.promoName = "Free4x6";
                sizeDescription.freePrice = 45;
            } else {
                sizeDescription.isDefault = false;
            }
        } else if (AppStrings.isUK() || AppStrings.isIE()) {
            // Height is listed before width, so the 4x6 key yields "6×4", and the padding below
            // follows the same order.
            sizeDescription.shortLabel = String.format("%s\u00D7%s", heightlabelString, widthlabelString);
            sizeDescription.longLabel = String.format("%s \u00D7 %s", heightlabelString, widthlabelString);
            sizeDescription.name = sizeDescription.longLabel;
            sizeDescription.detailLabel = String.format(
                    "%s \u00D7 %s",
                    height < 10 ? String.format(" %s", heightlabelString) : String.format("%s", heightlabelString),
                    width < 10 ? String.format("%s ", widthlabelString) : String.format("%s", widthlabelString));
            sizeDescription.dimensionsLabel = String.format("%s\u00D7%s", heightlabelString, widthlabelString);
            sizeDescription.width = width;
            sizeDescription.height = height;
            if (sizeKey.equals("4x6")) {
                sizeDescription.isDefault = true;
                sizeDescription.promoName = "Free4x6";
                sizeDescription.freePrice = 45;
            } else {
                sizeDescription.isDefault = false;
            }
        }
        sizeDescription.sortOrder = sortOrder;
        sizeDescription.enabled = true;
        sizeDescription.customizable = true;

        // Easel and wallet keys get a localized suffix. name is built from shortLabel before
        // shortLabel is extended, so for easel keys it carries only the mini-name suffix.
        if (isEaselType(sizeKey)) {
            sizeDescription.name = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
            sizeDescription.shortLabel = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME));
            sizeDescription.longLabel = String.format("%s %s", sizeDescription.longLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
            sizeDescription.detailLabel = String.format("%s %s", sizeDescription.detailLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
            // Splits at the first space, which lies between the size and the suffix because the
            // shortLabel formats add no space of their own.
            sizeDescription.wrappedLabel = sizeDescription.shortLabel.replaceFirst(" ", "\n");
            sizeDescription.sizeIndex = sizeIndex;
        } else if (isWalletType(sizeKey)) {
            sizeDescription.name = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.shortLabel = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.longLabel = String.format("%s %s", sizeDescription.longLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.detailLabel = String.format("%s %s", sizeDescription.detailLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.wrappedLabel = sizeDescription.shortLabel.replaceFirst(" ", "\n");
            sizeDescription.sizeIndex = sizeIndex;
        } else {
            sizeDescription.wrappedLabel = sizeDescription.shortLabel;
        }

        // Derived last so it includes any easel or wallet suffix added to name.
        sizeDescription.sizeCode = sizeDescription.name.replace(" ", "");
        return sizeDescription;
    }

    /**
     * Create a new SizeDescription object.
     *
     * @param sizeKey
     *            The size key/id
     * @param sizeIndex
     *            The index used for server sku.
     * @param width
     *            The width (Integer value shown in UI).
     * @param height
     *            The height (Integer value shown in UI).
     * @param widthInch
     *            The width (float value defined from design assets).
     * @param heightInch
     *            The height (float value defined from design assets).
     * @param sortOrder
     *            The sort order when displaying given sizes.
     */
    private SizeDescription createSize(String sizeKey, int sizeIndex, int width, int height, float widthInch, float heightInch, int sortOrder) {
        // Same rules as createSizeDescription but with whole-number labels. Padding is decided by
        // widthInch and heightInch, not by the displayed integers.
        SizeDescription sizeDescription = new SizeDescription();
        sizeDescription.key = sizeKey;
        sizeDescription.sizeIndex = sizeIndex;

        if (AppStrings.isUS()) {
            sizeDescription.shortLabel = String.format("%d\u00D7%d", width, height);
            sizeDescription.longLabel = String.format("%d \u00D7 %d", width, height);
            sizeDescription.name = sizeDescription.longLabel;
            // For the US 5x7 entry, 5 and 7 give " 5 × 7 "; for 16x20 both values are 10 or more,
            // so no padding is added.
            sizeDescription.detailLabel = String.format("%s \u00D7 %s", widthInch < 10 ? String.format(" %d", width) : String.format("%d", width),
                    heightInch < 10 ? String.format("%d ", height) : String.format("%d", height));
            sizeDescription.dimensionsLabel = String.format("%d\u00D7%d", width, height);
            sizeDescription.width = widthInch;
            sizeDescription.height = heightInch;
            if (sizeKey.equals("4x6")) {
                sizeDescription.isDefault = true;
                sizeDescription.promoName = "Free4x6";
                sizeDescription.freePrice = 85;
            } else {
                sizeDescription.isDefault = false;
            }
        } else if (AppStrings.isFR() || AppStrings.isDE() || AppStrings.isIT() || AppStrings.isES() || AppStrings.isNL() || AppStrings.isBE() || AppStrings.isPL() || AppStrings.isAT()) {
            sizeDescription.shortLabel = String.format("%d\u00D7%d", width, height);
            sizeDescription.longLabel = String.format("%d \u00D7 %d", width, height);
            sizeDescription.name = sizeDescription.longLabel;
            // The European 4x6 entry passes 10 and 15, so it gets no padding, unlike the US 4x6.
            sizeDescription.detailLabel = String.format("%s \u00D7 %s", widthInch < 10 ? String.format(" %d", width) : String.format("%d", width),
                    heightInch < 10 ? String.format("%d ", height) : String.format("%d", height));
            sizeDescription.dimensionsLabel = String.format("%d\u00D7%d", width, height);
            // European 4x6: 10 / 2.5 = 4.0 and 15 / 2.5 = 6.0, matching the dimensions of the US
            // 4x6 entry.
            sizeDescription.width = widthInch / 2.5f;
            sizeDescription.height = heightInch / 2.5f;
            if (sizeKey.equals("4x6")) {
                sizeDescription.isDefault = true;
                sizeDescription.promoName = "Free4x6";
                sizeDescription.freePrice = 45;
            } else {
                sizeDescription.isDefault = false;
            }
        } else if (AppStrings.isUK() || AppStrings.isIE()) {
            sizeDescription.shortLabel = String.format("%d\u00D7%d", height, width);
            sizeDescription.longLabel = String.format("%d \u00D7 %d", height, width);
            sizeDescription.name = sizeDescription.longLabel;
            // Height comes first here, so it takes the leading pad and width the trailing one.
            sizeDescription.detailLabel = String.format("%s \u00D7 %s", heightInch < 10 ? String.format(" %d", height) : String.format("%d", height),
                    widthInch < 10 ? String.format("%d ", width) : String.format("%d", width));
            sizeDescription.dimensionsLabel = String.format("%d\u00D7%d", height, width);
            sizeDescription.width = widthInch;
            sizeDescription.height = heightInch;
            if (sizeKey.equals("4x6")) {
                sizeDescription.isDefault = true;
                sizeDescription.promoName = "Free4x6";
                sizeDescription.freePrice = 45;
            } else {
                sizeDescription.isDefault = false;
            }
        }
        sizeDescription.sortOrder = sortOrder;
        sizeDescription.enabled = true;
        sizeDescription.customizable = true;

        // Suffix handling is the same as in createSizeDescription.
        if (isEaselType(sizeKey)) {
            sizeDescription.name = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
            sizeDescription.shortLabel = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME));
            sizeDescription.longLabel = String.format("%s %s", sizeDescription.longLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
            sizeDescription.detailLabel = String.format("%s %s", sizeDescription.detailLabel, AppStrings.getString(R.string.TXT_EASEL_SIZE_STD_NAME));
            sizeDescription.wrappedLabel = sizeDescription.shortLabel.replaceFirst(" ", "\n");
            sizeDescription.sizeIndex = sizeIndex;
        } else if (isWalletType(sizeKey)) {
            sizeDescription.name = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.shortLabel = String.format("%s %s", sizeDescription.shortLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.longLabel = String.format("%s %s", sizeDescription.longLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.detailLabel = String.format("%s %s", sizeDescription.detailLabel, AppStrings.getString(R.string.TXT_SIZETYPE_WALLET));
            sizeDescription.wrappedLabel = sizeDescription.shortLabel.replaceFirst(" ", "\n");
            sizeDescription.sizeIndex = sizeIndex;
        } else {
            sizeDescription.wrappedLabel = sizeDescription.shortLabel;
        }

        sizeDescription.sizeCode = sizeDescription.name.replace(" ", "");

        return sizeDescription;
    }

    /**
     * Returns the list once filled. Otherwise it adds the current group's entries in the order
     * shown, which is the order findSize and getSelectedSize scan. The same mutable list object is
     * returned on each call.
     */
    public List<SizeDescription> getSizes() {
        if (!sizes.isEmpty()) {
            return sizes;
        }
        if (AppStrings.isUS()) {
            // U.S
            SizeDescription sizeDescription = createSize("4x6", 24, 4, 6, 4.f, 6.f, 120);
            // US group: 11 entries, including 11x14, 16x20, 20x30 and easel_5x5, which the other
            // groups do not have.
            sizes.add(sizeDescription);

            sizeDescription = createSize("5x5", 25, 5, 5, 5.f, 5.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("5x7", 35, 5, 7, 5.f, 7.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("8x10", 80, 8, 10, 8.f, 10.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("11x14", 154, 11, 14, 11.f, 14.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("12x18", 216, 12, 18, 12.f, 18.f, 105);
            sizes.add(sizeDescription);

            sizeDescription = createSize("16x20", 320, 16, 20, 16.f, 20.f, 105);
            sizes.add(sizeDescription);

            sizeDescription = createSize("20x30", 600, 20, 30, 20.f, 30.f, 100);
            sizes.add(sizeDescription);

            sizeDescription = createSize("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120);
            // Key 2x3 makes this a wallet entry, so its labels get the wallet suffix; its
            // dimensions are slightly under 2 by 3.
            sizes.add(sizeDescription);

            sizeDescription = createSize("easel_5x5", 25, 5, 5, 5.25f, 5.25f, 120);
            // easel_ keys trigger the easel suffix. The sizeIndex is the same 25 as the plain 5x5
            // entry, but the stored size is larger at 5.25.
            sizes.add(sizeDescription);

            sizeDescription = createSize("easel_5x7", 35, 5, 7, 5.25f, 7.25f, 120);
            sizes.add(sizeDescription);

        } else if (AppStrings.isFR() || AppStrings.isDE() || AppStrings.isIT() || AppStrings.isES() || AppStrings.isNL() || AppStrings.isBE() || AppStrings.isPL() || AppStrings.isAT()) {
            // France/Europe, cm instead of inches
            SizeDescription sizeDescription = createSize("4x6", 24, 10, 15, 10.f, 15.f, 120);
            // European group: 13 entries under the same keys used elsewhere but with metric
            // labels, e.g. key 4x6 is shown as 10×15 and keeps sizeIndex 24.
            sizes.add(sizeDescription);

            sizeDescription = createSize("5x5", 25, 13, 13, 13.f, 13.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("5x7", 35, 13, 18, 13.f, 18.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("6x8", 48, 15, 20, 15.f, 20.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("8x10", 80, 20, 25, 20.f, 25.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("8x12", 96, 20, 30, 20.f, 30.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("10x15", 150, 25, 38, 25.f, 38.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("12x18", 216, 30, 45, 30.f, 45.f, 105);
            sizes.add(sizeDescription);

            sizeDescription = createSize("24x36", 864, 60, 90, 60.f, 90.f, 90);
            sizes.add(sizeDescription);

            sizeDescription = createSize("30x40", 1200, 76, 100, 76.f, 100.f, 80);
            sizes.add(sizeDescription);

            // Uses createSizeDescription because the 7.5 label is not a whole number.
            sizeDescription = createSizeDescription("2x3", 6, "5", "7.5", 4.9335f, 7.4355f, 120);// 5cm x 7.5cm
            sizes.add(sizeDescription);

            // Europe Easel sizes
            sizeDescription = createSize("easel_6x6", 36, 15, 15, 15.f, 15.f, 120);
            // createSize divides these easel values by 2.5, so 15 gives 6.0, and the easel_5x7
            // values 13 and 18 give 5.2 and 7.2.
            sizes.add(sizeDescription);

            sizeDescription = createSize("easel_5x7", 35, 13, 18, 13.f, 18.f, 120);
            sizes.add(sizeDescription);

        } else if (AppStrings.isUK() || AppStrings.isIE()) {
            // UK & Ireland sizes
            SizeDescription sizeDescription = createSize("4x6", 24, 4, 6, 4.f, 6.f, 120);
            // UK and Ireland group: the same 13 keys as the European group, with whole-inch values
            // and labels printed height first.
            sizes.add(sizeDescription);

            sizeDescription = createSize("5x5", 25, 5, 5, 5.f, 5.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("5x7", 35, 5, 7, 5.f, 7.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("6x8", 48, 6, 8, 6.f, 8.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("8x10", 80, 8, 10, 8.f, 10.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("8x12", 96, 8, 12, 8.f, 12.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("10x15", 150, 10, 15, 10.f, 15.f, 120);
            sizes.add(sizeDescription);

            sizeDescription = createSize("12x18", 216, 12, 18, 12.f, 18.f, 105);
            sizes.add(sizeDescription);

            sizeDescription = createSize("24x36", 864, 24, 36, 24.f, 36.f, 90);
            sizes.add(sizeDescription);

            sizeDescription = createSize("30x40", 1200, 30, 40, 30.f, 40.f, 80);
            sizes.add(sizeDescription);

            sizeDescription = createSize("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120);
            sizes.add(sizeDescription);

            // Easel
            sizeDescription = createSize("easel_6x6", 36, 6, 6, 6.236f, 6.236f, 120);
            // Stored easel dimensions are slightly larger than the nominal size, 6.236 for a 6
            // side.
            sizes.add(sizeDescription);

            sizeDescription = createSize("easel_5x7", 35, 5, 7, 5.236f, 7.236f, 120);
            sizes.add(sizeDescription);
        }

        // Empty when the country is in none of the three groups.
        return sizes;
    }

    /**
     * Case-insensitive match against the three easel keys; unlike isWalletType it needs a non-null
     * key.
     */
    public static boolean isEaselType(String sizeKey) {
        // For new key with keysize like easel_5x5 and easel_5x7
        return sizeKey.equalsIgnoreCase("easel_5x5") || sizeKey.equalsIgnoreCase("easel_5x7") || sizeKey.equalsIgnoreCase("easel_6x6") || sizeKey.equalsIgnoreCase("easel_5x5")
                || sizeKey.equalsIgnoreCase("easel_5x7") || sizeKey.equalsIgnoreCase("easel_6x6");
    }

    /**
     * Only 2x3, compared ignoring case, counts as a wallet key; null gives false.
     */
    public static boolean isWalletType(String sizeKey) {
        if (sizeKey == null) {
            return false;
        }
        // For new key with keysize like 2x3(wallet type)
        return sizeKey.equalsIgnoreCase("2x3");
    }

    /**
     * Easel keys are returned whole because they contain an underscore themselves. Any other key
     * loses everything up to and including its first underscore, e.g. "sku_5x7" gives "5x7". A key
     * with no underscore comes back unchanged, since indexOf returns -1 and substring(0) is the
     * whole string.
     */
    public static String convertFromResponseSizeKey(String responseSizeKey) {
        if (isEaselType(responseSizeKey)) {
            return responseSizeKey;
        }
        int size_keysup = responseSizeKey.indexOf("_");
        return responseSizeKey.substring(size_keysup + 1);
    }

    /**
     * Find size info object by size key.
     *
     * @param sizeKey
     *            The size key.
     * @return The size info object.
     */
    public SizeDescription findSize(String sizeKey) {
        // Case-insensitive key match. Returns null when absent, including before the list is
        // filled, since this method does not call getSizes.
        for (int i = 0; i < sizes.size(); i++) {
            SizeDescription info = sizes.get(i);
            if (info.key.equalsIgnoreCase(sizeKey)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Get the weight of the given photo setting
     */
    public float getSizeWeight(String key) {
        // Keys match exactly and case-sensitively. Unlisted keys such as 2x3 or the easel keys get
        // the default 90. The result is the weight divided by 300, e.g. 8x10 gives 120 / 300 = 0.4
        // and 30x40 gives 600 / 300 = 2.0. key must not be null.
        float weight = 0;
        if (key.equals("4x6") || key.equals("5x5") || key.equals("5x7") || key.equals("6x8")) {
            weight = 90;
        } else if (key.equals("8x10") || key.equals("8x12")) {
            weight = 120;
        } else if (key.equals("10x15")) {
            weight = 200;
        } else if (key.equals("11x14")) {
            weight = 220;
        } else if (key.equals("12x18")) {
            weight = 240;
        } else if (key.equals("16x20")) {
            weight = 320;
        } else if (key.equals("20x30")) {
            weight = 400;
        } else if (key.equals("24x36")) {
            weight = 480;
        } else if (key.equals("30x40")) {
            weight = 600;
        } else {
            weight = 90;// default value
        }
        return weight / 300;
    }

}
