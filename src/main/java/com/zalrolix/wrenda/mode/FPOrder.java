/*
 * Extends the order model with items, reprints, album and vendor details, and fills the fields
 * from one order JSON object in loadFromJson. That method maps the numeric state through
 * BaseOrder.convertOrderStateType, builds the ships array with Ship.loadFromJson and builds the
 * item list with Item.loadFromJson. Item and Reprint are nested Parcelables. The order's parcel
 * form appends its own fields after BaseOrder's, so reading and writing must keep the same
 * sequence. Several state queries are overridden, and hasDormantShip here tolerates the null ship
 * slots that loadFromJson can leave.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.tools.PageViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPOrder extends BaseOrder
{
    /**
     * Set only by loadFromJson. isPa and detailUrl are not written to the parcel, so a copy
     * rebuilt from a parcel has false and null here.
     */
    public boolean isPa;
    public String detailUrl;
    /**
     * Initialised empty so callers can iterate after loadFromJson without a null check; the parcel
     * constructor replaces the list.
     */
    public ArrayList<Item> items = new ArrayList<>();
    /**
     * loadFromJson leaves this list empty; the parcel constructor restores whatever list was
     * written.
     */
    public ArrayList<Reprint> reprints = new ArrayList<>();
    public String albumId;
    public boolean designatedVendor;
    public boolean designatedProduct;
    public boolean reprinted;
    public String previewUrl;

    public FPOrder()
    {

    }

    /**
     * Reads BaseOrder's fields first through super, then this class's fields in the order
     * writeToParcel appends them, with items and reprints last.
     */
    protected FPOrder(Parcel in)
    {
        super(in);
        albumId = in.readString();
        designatedVendor = in.readByte() != 0;
        designatedProduct = in.readByte() != 0;
        reprinted = in.readByte() != 0;
        previewUrl = in.readString();
        items = in.createTypedArrayList(Item.CREATOR);
        reprints = in.createTypedArrayList(Reprint.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(albumId);
        dest.writeByte((byte) (designatedVendor ? 1 : 0));
        dest.writeByte((byte) (designatedProduct ? 1 : 0));
        dest.writeByte((byte) (reprinted ? 1 : 0));
        dest.writeString(previewUrl);
        dest.writeTypedList(items);
        dest.writeTypedList(reprints);
    }

    /**
     * Lets an FPOrder parcel be rebuilt as an FPOrder that reads the extra fields;
     * BaseOrder.CREATOR would stop after the base fields.
     */
    public static final Creator<FPOrder> CREATOR = new Creator<FPOrder>() {
        @Override public FPOrder createFromParcel(Parcel in) {
            return new FPOrder(in);
        }

        @Override public FPOrder[] newArray(int size) {
            return new FPOrder[size];
        }
    };

    /**
     * Most booleans go through PageViewUtils.optBoolean with false as the default. Strings use
     * optString, so missing keys become empty strings.
     */
    public static FPOrder loadFromJson(JSONObject orderJson)
    {
        FPOrder order = new FPOrder();
        order.orderId = orderJson.optString("id");
        order.dateOrdered = orderJson.optString("date_ordered");
        order.statusText = orderJson.optString("status");
        order.ipsDone = PageViewUtils.optBoolean(orderJson, "is_ips_done", false);
        order.isPa = PageViewUtils.optBoolean(orderJson, "is_pa", false);
        order.cancellable = PageViewUtils.optBoolean(orderJson, "can_cancel", false);
        order.addressChangeable = PageViewUtils.optBoolean(orderJson, "can_change_address", false);
        order.printableReady = orderJson.optBoolean("is_printable_ready");
        order.albumReady = orderJson.optBoolean("is_album_ready");
        // isNull is true for both a missing key and JSON null, so either case stores an empty
        // string rather than the text "null".
        order.albumId = orderJson.isNull("album_id") ? "" : orderJson.optString("album_id", "");
        order.addressId = orderJson.optString("address_id");
        order.photosRemoved = PageViewUtils.optBoolean(orderJson, "is_photos_removed", false);
        order.contentBlocked = PageViewUtils.optBoolean(orderJson, "content_block", false);
        order.showChangeAddressButton = PageViewUtils.optBoolean(orderJson, "show_change_address_button", false);
        order.showCancelButton = PageViewUtils.optBoolean(orderJson, "show_cancel_button", false);
        order.showReorderButton = PageViewUtils.optBoolean(orderJson, "show_reorder_button", false);
        // A missing state reads as 0, which convertOrderStateType turns into error; stateCode
        // keeps the raw number alongside the mapped orderState.
        order.stateCode = orderJson.optInt("state");
        order.orderState = BaseOrder.convertOrderStateType(order.getStateCode());
        order.designatedVendor = PageViewUtils.optBoolean(orderJson, "is_designated_vendor", false);
        order.designatedProduct = PageViewUtils.optBoolean(orderJson, "is_designated_product", false);
        order.reprinted = PageViewUtils.optBoolean(orderJson, "is_reprinted", false);
        order.previewUrl = orderJson.optString("preview_url");
        order.detailUrl = orderJson.optString("url");

        if (orderJson.optJSONArray("ship") != null) {
            JSONArray shipelementArray = orderJson.optJSONArray("ship");
            if (shipelementArray != null) {
                // The array is sized to the JSON length. An element that is not an object leaves a
                // null slot at its index instead of shifting later ships, so ship positions match
                // JSON positions.
                order.ships = new Ship[shipelementArray.length()];
                for (int j = 0; j < shipelementArray.length(); j++) {
                    JSONObject shipObject = shipelementArray.optJSONObject(j);
                    if (shipObject != null) {
                        Ship ship = Ship.loadFromJson(shipObject);
                        order.ships[j] = ship;
                    }
                }
            }
        }

        // Non-object entries in items are skipped, so the list can be shorter than the JSON array.
        if (!orderJson.isNull("items"))
        {
            JSONArray itemsArray = orderJson.optJSONArray("items");

            for (int i = 0; i < itemsArray.length(); i ++)
            {
                JSONObject itemObject = itemsArray.optJSONObject(i);
                if (itemObject != null)
                {
                    Item item = Item.loadFromJson(itemObject);
                    order.items.add(item);
                }
            }
        }

        return order;
    }

    /**
     * One ordered item parsed from an element of the items array; missing numeric keys read as 0
     * and missing strings as empty strings.
     */
    public static class Item implements Parcelable
    {
        public int attemptNumber;
        public String itemId;
        public String itemTitle;
        public int productTypeId;
        public int productTypeId2;
        public int itemQuantity;
        public int itemStateCode;

        public Item()
        {

        }

        /**
         * Reads the seven fields in the same order writeToParcel writes them.
         */
        protected Item(Parcel in) {
            attemptNumber = in.readInt();
            itemId = in.readString();
            itemTitle = in.readString();
            productTypeId = in.readInt();
            productTypeId2 = in.readInt();
            itemQuantity = in.readInt();
            itemStateCode = in.readInt();
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(attemptNumber);
            dest.writeString(itemId);
            dest.writeString(itemTitle);
            dest.writeInt(productTypeId);
            dest.writeInt(productTypeId2);
            dest.writeInt(itemQuantity);
            dest.writeInt(itemStateCode);
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        public static Item loadFromJson(JSONObject itemObject)
        {
            Item item = new Item();
            item.attemptNumber = itemObject.optInt("attempt");
            item.itemId = itemObject.optString("id");
            item.itemTitle = itemObject.optString("title");
            item.productTypeId = itemObject.optInt("product_type_id");
            item.productTypeId2 = itemObject.optInt("product_type_id_2");
            item.itemQuantity = itemObject.optInt("quantity");
            item.itemStateCode = itemObject.optInt("state");

            return item;
        }
    }

    /**
     * Reprint record that moves between components as a Parcelable; FPOrder.loadFromJson does not
     * create any.
     */
    public static class Reprint implements Parcelable
    {
        public int reprintId;
        public String title;
        public String description;
        public int quantity;
        public String createdDate;
        public String shipDate;
        public int status;
        public int version;
        public String note;

        public Reprint()
        {

        }

        /**
         * Reads the nine fields in writeToParcel's order. Ints and strings interleave, so swapping
         * two reads misaligns every later field.
         */
        protected Reprint(Parcel in) {
            reprintId = in.readInt();
            title = in.readString();
            description = in.readString();
            quantity = in.readInt();
            createdDate = in.readString();
            shipDate = in.readString();
            status = in.readInt();
            version = in.readInt();
            note = in.readString();
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(reprintId);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeInt(quantity);
            dest.writeString(createdDate);
            dest.writeString(shipDate);
            dest.writeInt(status);
            dest.writeInt(version);
            dest.writeString(note);
        }

        public final static Parcelable.Creator<Reprint> CREATOR = new Creator<Reprint>() {
            @Override public Reprint createFromParcel(Parcel in) {
                return new Reprint(in);
            }

            @Override public Reprint[] newArray(int size) {
                return new Reprint[size];
            }
        };
    }

    /**
     * Same test as BaseOrder: true only for the canceled state, whatever showCancelButton says.
     */
    @Override
    public boolean isCanceled()
    {
        return orderState == OrderState.canceled;
    }

    /**
     * Unlike the base version, skips null slots, which loadFromJson leaves for ship entries that
     * are not JSON objects; any dormant ship makes the result true.
     */
    @Override
    public boolean hasDormantShip()
    {
        if (ships != null)
        {
            for (int i = 0; i < ships.length; i++)
            {
                if (ships[i] != null && ships[i].shipState == Ship.ShipState.shipped_dormant)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads only ships[0].shipped; an empty or missing ships array gives false.
     */
    @Override
    public boolean isFirstShipped()
    {
        if (ships != null && ships.length >= 1)
        {
            return ships[0].shipped;
        }
        return false;
    }

    /**
     * Same rule as BaseOrder: the first ship must be shipped with a positive timestamp, and its
     * PageViewUtils.calTimeInterval result against this order's timestamp must be at most 60.
     */
    @Override
    public boolean isShippedRecently()
    {
        if (!isFirstShipped())
        {
            return false;
        }
        if (ships[0].shippedTimestamp <= 0)
        {
            return false;
        }
        return PageViewUtils.calTimeInterval(ships[0].shippedTimestamp, this.timestamp) <= 60;
    }

    /**
     * Same decision table as BaseOrder under an FPOrder log tag, and the dormant check uses the
     * null-tolerant hasDormantShip above. For example, a printing order with showCancelButton
     * false returns false, and an on_hold order with no dormant ship returns true.
     */
    @Override
    public boolean isActionHidden() {
        if (orderState.equals(OrderState.canceled)) {
            return showCancelButton;
        } else {
            if (orderState.compareTo(OrderState.printing) <= 0) {
                if (showCancelButton) {
                    Logger.d("FPOrder", "is not show cancel");
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!hasDormantShip()) {
                    Logger.d("FPOrder", "is not dormant");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Ignores the ship index and returns the order-level reorder flag.
     */
    @Override
    public boolean isReorderable(int ship) { return getShowReorderButton(); }

    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override public int describeContents() {
        return 0;
    }
}
