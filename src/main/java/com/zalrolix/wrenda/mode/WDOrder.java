/*
 * Models a purchased order with its books and shipments, filled either from a server JSON object
 * by loadFromJson or from a Parcel through CREATOR, and written back with writeToParcel. The
 * nested PurchasedBook follows the same two paths for each book entry. Parcel reads in the
 * constructors must follow exactly the order and types of the matching writeToParcel calls,
 * because Parcel data carries no field names. The status queries combine orderState, the
 * show-button flags and the ships array to decide whether shipping happened recently and whether
 * order actions are hidden.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.zalrolix.wrenda.tools.PageViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDOrder extends BaseOrder {
    /**
     * Starts as an empty array so getBooks returns non-null for a JSON order without a usable
     * books array; setBooks and the parcel path can still replace it with null.
     */
    protected PurchasedBook[] books;

    public WDOrder() {
        this.books = new PurchasedBook[0];
    }

    /**
     * Fields other than bookName and cover are set only by loadFromJson and the Parcel
     * constructor; the two setters are the only way to change a book afterwards.
     */
    public static class PurchasedBook implements Parcelable {
        public static final Creator<PurchasedBook> CREATOR = new Creator<PurchasedBook>() {
            @Override
            public PurchasedBook createFromParcel(Parcel source) {
                return new PurchasedBook(source);
            }

            @Override
            public PurchasedBook[] newArray(int size) {
                return new PurchasedBook[size];
            }
        };
        private String id;
        private int attempt;
        private int pages;
        private String bookName;
        private String cover;
        private boolean canEdit;
        private String size;
        /**
         * Carried through the parcel but never filled by loadFromJson, so a book built from JSON
         * parcels a null here.
         */
        private String extraInfo;
        private boolean square = false;
        private String dimensionVersion = null;

        public PurchasedBook() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; booleans travel as a single
         * byte, any nonzero value meaning true.
         */
        protected PurchasedBook(Parcel in) {
            this.id = in.readString();
            this.attempt = in.readInt();
            this.pages = in.readInt();
            this.bookName = in.readString();
            this.cover = in.readString();
            this.canEdit = in.readByte() != (byte) 0;
            this.size = in.readString();
            this.extraInfo = in.readString();
            this.square = in.readByte() != (byte) 0;
            this.dimensionVersion = in.readString();
        }

        public boolean isEditable() {
            return this.canEdit;
        }

        public int getPages() {
            return this.pages;
        }

        public String getId() {
            return this.id;
        }

        public String getBookName() {
            return this.bookName;
        }

        public void setBookName(String bookName) {
            this.bookName = bookName;
        }

        public String getCover() {
            return this.cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getSize() {
            return this.size;
        }

        public boolean isSquare() {
            return this.square;
        }

        public String getDimensionVersion() {
            return this.dimensionVersion;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getAttempt() {
            return this.attempt;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeInt(this.attempt);
            dest.writeInt(this.pages);
            dest.writeString(this.bookName);
            dest.writeString(this.cover);
            dest.writeByte(this.canEdit ? (byte) 1 : (byte) 0);
            dest.writeString(this.size);
            dest.writeString(this.extraInfo);
            dest.writeByte(this.square ? (byte) 1 : (byte) 0);
            dest.writeString(this.dimensionVersion);
        }

        /**
         * Missing string keys become empty strings through optString and missing numbers become 0,
         * so dimensionVersion ends up as "" rather than its null default when the key is absent.
         */
        public static PurchasedBook loadFromJson(JSONObject jo) {
            PurchasedBook book = new PurchasedBook();
            book.id = jo.optString("id");
            book.attempt = jo.optInt("attempt");
            book.pages = jo.optInt("pages");
            book.bookName = jo.optString("book_name");
            book.cover = jo.optString("cover");
            book.canEdit = PageViewUtils.optBoolean(jo, "can_edit", false);
            book.size = jo.optString("size");
            // A missing book_shape falls back to "rectangle", and the comparison is
            // case-sensitive, so only an exact "square" sets square; "Square" gives false.
            book.square = TextUtils.equals(jo.optString("book_shape", "rectangle"), "square");
            book.dimensionVersion = jo.optString("dimension_version");
            return book;
        }
    }

    /**
     * Must mirror writeToParcel field for field: the inherited order fields come first, then the
     * typed book and ship arrays, the serialized OrderState, and the gift-related values at the
     * end.
     */
    protected WDOrder(Parcel in) {
        boolean showAddGiftMessage;
        boolean canAddGiftMessage = true;
        this.books = new PurchasedBook[0];
        this.orderId = in.readString();
        this.dateOrdered = in.readString();
        this.statusText = in.readString();
        this.ipsDone = in.readByte() != (byte) 0;
        this.printableReady = in.readByte() != (byte) 0;
        this.albumReady = in.readByte() != (byte) 0;
        this.cancellable = in.readByte() != (byte) 0;
        this.addressChangeable = in.readByte() != (byte) 0;
        this.timestamp = in.readLong();
        this.addressId = in.readString();
        this.photosRemoved = in.readByte() != (byte) 0;
        this.contentBlocked = in.readByte() != (byte) 0;
        this.showChangeAddressButton = in.readByte() != (byte) 0;
        this.showCancelButton = in.readByte() != (byte) 0;
        this.showReorderButton = in.readByte() != (byte) 0;
        this.stateCode = in.readInt();
        this.books = in.createTypedArray(PurchasedBook.CREATOR);
        this.ships = in.createTypedArray(Ship.CREATOR);
        this.orderState = (OrderState) in.readSerializable();
        // The first of the two trailing flag bytes holds hasWarning and the second holds pending,
        // matching the write order.
        if (in.readByte() != (byte) 0) {
            showAddGiftMessage = true;
        } else {
            showAddGiftMessage = false;
        }
        this.hasWarning = showAddGiftMessage;
        if (in.readByte() == (byte) 0) {
            canAddGiftMessage = false;
        }
        this.pending = canAddGiftMessage;
        this.reference = in.readString();
        this.notes = in.readString();
        this.summary = in.readString();
        this.itemCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderId);
        dest.writeString(this.dateOrdered);
        dest.writeString(this.statusText);
        dest.writeByte(this.ipsDone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.printableReady ? (byte) 1 : (byte) 0);
        dest.writeByte(this.albumReady ? (byte) 1 : (byte) 0);
        dest.writeByte(this.cancellable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.addressChangeable ? (byte) 1 : (byte) 0);
        dest.writeLong(this.timestamp);
        dest.writeString(this.addressId);
        dest.writeByte(this.photosRemoved ? (byte) 1 : (byte) 0);
        dest.writeByte(this.contentBlocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showChangeAddressButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showCancelButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showReorderButton ? (byte) 1 : (byte) 0);
        dest.writeInt(this.stateCode);
        // Each typed array is written with a length prefix, so a null books or ships array comes
        // back as null rather than empty, and null entries come back as null.
        dest.writeTypedArray(this.books, flags);
        dest.writeTypedArray(this.ships, flags);
        // OrderState goes through Java serialization, which is why the reader uses
        // readSerializable and casts the result back.
        dest.writeSerializable(this.orderState);
        dest.writeByte(this.hasWarning ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pending ? (byte) 1 : (byte) 0);
        dest.writeString(this.reference);
        dest.writeString(this.notes);
        dest.writeString(this.summary);
        dest.writeInt(this.itemCount);
    }

    public static final Creator<WDOrder> CREATOR = new Creator<WDOrder>() {
        @Override
        public WDOrder createFromParcel(Parcel source) {
            return new WDOrder(source);
        }

        @Override
        public WDOrder[] newArray(int size) {
            return new WDOrder[size];
        }
    };

    @Override
    public boolean isCanceled() {
        return this.orderState == OrderState.canceled;
    }

    public PurchasedBook[] getBooks() {
        return this.books;
    }

    public void setBooks(PurchasedBook[] books) {
        this.books = books;
    }

    /**
     * Scans ships until the first one in state shipped_dormant; a null ships array counts as
     * having no dormant shipment.
     */
    @Override
    public boolean hasDormantShip() {
        boolean isDormant = false;
        if (this.ships == null) {
            return false;
        }
        for (int i = 0; i < this.ships.length; i++) {
            if (this.ships[i].shipState == Ship.ShipState.shipped_dormant) {
                isDormant = true;
                break;
            }
        }
        return isDormant;
    }

    /**
     * Only the first ship is considered; a null or empty ships array means not shipped.
     */
    @Override
    public boolean isFirstShipped() {
        if (this.ships == null || this.ships.length < 1) {
            return false;
        }
        return this.ships[0].shipped;
    }

    /**
     * True only when the first ship is marked shipped, has a positive shippedTimestamp, and
     * PageViewUtils.calTimeInterval between that timestamp and the order's timestamp is at most
     * 60; a zero or negative shippedTimestamp counts as not recent.
     */
    @Override
    public boolean isShippedRecently() {
        if (!isFirstShipped()) {
            return false;
        }
        if (this.ships[0].shippedTimestamp <= 0) {
            return false;
        }
        long wt = this.ships[0].shippedTimestamp;
        long t = this.timestamp;
        return PageViewUtils.calTimeInterval(wt, t) <= 60;
    }

    /**
     * The checks run in order and the first match decides: a canceled order returns
     * showCancelButton as is; a state at or before printing in OrderState declaration order hides
     * actions when showCancelButton is set; a later state hides them when no ship is dormant. A
     * state after printing with one shipped_dormant ship reaches the final false.
     */
    @Override
    public boolean isActionHidden() {
        if (this.orderState.equals(OrderState.canceled)) {
            return this.showCancelButton;
        }
        if (this.orderState.compareTo(OrderState.printing) <= 0 && this.showCancelButton) {
            Logger.d(WDOrder.class.getSimpleName(), "is not show cancel");
            return true;
        }
        if (this.orderState.compareTo(OrderState.printing) > 0 && !hasDormantShip()) {
            Logger.d(WDOrder.class.getSimpleName(), "is not dormant");
            return true;
        }
        return false;
    }

    /**
     * Boolean keys default to false when absent, and the state number is read before orderState
     * because orderState is derived from it through BaseOrder.convertOrderStateType. Gift keys
     * land in the inherited fields as they stand: show_add_gift_message_button in hasWarning,
     * can_add_gift_message in pending, gift_recipient in reference, gift_message in notes,
     * gift_from in summary, gift_message_max_limit in itemCount.
     */
    public static WDOrder loadFromJson(JSONObject jo) {
        WDOrder o = new WDOrder();
        o.orderId = jo.optString("id");
        o.dateOrdered = jo.optString("date_ordered");
        o.statusText = jo.optString("status");
        o.ipsDone = PageViewUtils.optBoolean(jo, "is_ips_done", false);
        o.cancellable = PageViewUtils.optBoolean(jo, "can_cancel", false);
        o.addressChangeable = PageViewUtils.optBoolean(jo, "can_change_address", false);
        // These two use the plain org.json optBoolean, which also yields false when the key is
        // missing.
        o.printableReady = jo.optBoolean("is_printable_ready");
        o.albumReady = jo.optBoolean("is_album_ready");
        o.addressId = jo.optString("address_id");
        o.photosRemoved = PageViewUtils.optBoolean(jo, "is_photos_removed", false);
        o.contentBlocked = PageViewUtils.optBoolean(jo, "content_block", false);
        o.showChangeAddressButton = PageViewUtils.optBoolean(jo, "show_change_address_button", false);
        o.showCancelButton = PageViewUtils.optBoolean(jo, "show_cancel_button", false);
        o.showReorderButton = PageViewUtils.optBoolean(jo, "show_reorder_button", false);
        o.stateCode = jo.optInt("state");
        o.orderState = BaseOrder.convertOrderStateType(o.getStateCode());
        o.hasWarning = JsonHelper.optBoolean(jo, "show_add_gift_message_button", false);
        o.pending = JsonHelper.optBoolean(jo, "can_add_gift_message", false);
        o.reference = jo.optString("gift_recipient");
        o.notes = jo.optString("gift_message");
        o.summary = jo.optString("gift_from");
        o.itemCount = jo.optInt("gift_message_max_limit");
        // A books value that is not an array leaves the empty default in place; array slots that
        // are not JSON objects stay null, so a three-element array holding one string yields one
        // null entry among three books.
        if (jo.opt("books") != null) {
            JSONArray ja = jo.optJSONArray("books");
            if (ja != null) {
                o.books = new PurchasedBook[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject _jo = ja.optJSONObject(i);
                    if (_jo != null) {
                        PurchasedBook book = PurchasedBook.loadFromJson(_jo);
                        o.books[i] = book;
                    }
                }
            }
        }
        // Without a ship array the inherited ships field is left untouched; as with books, entries
        // that are not objects stay null.
        if (jo.optJSONArray("ship") != null) {
            JSONArray ja = jo.optJSONArray("ship");
            if (ja != null) {
                o.ships = new Ship[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject _jo = ja.optJSONObject(i);
                    if (_jo != null) {
                        Ship ship = Ship.loadFromJson(_jo);
                        o.ships[i] = ship;
                    }
                }
            }
        }
        return o;
    }
}
