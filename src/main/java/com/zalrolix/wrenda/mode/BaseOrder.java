/*
 * Holds one order's fields, which subclasses such as FPOrder fill, and derives display decisions
 * from them. Ship objects are built one per shipment by Ship.loadFromJson, which turns the text
 * state into a ShipState. The numeric order state code is mapped to OrderState by
 * convertOrderStateType. Queries such as isActionHidden, isEditable and getShipStatus combine
 * orderState, the show-button flags and the ships array. BaseOrder, Ship and ShipStatus travel
 * between Android components as Parcelables, so each read constructor must consume fields in
 * exactly the order its writeToParcel writes them.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrendafr.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseOrder implements Parcelable
{
    /**
     * Declaration order matters: isActionHidden and isEditable use compareTo against printing, so
     * auto_sending and printing count as early states and every later constant as past printing.
     * Inserting or reordering constants changes those results.
     */
    public enum OrderState {
        auto_sending, printing, shipped, canceled, on_hold, error
    }

    /**
     * Raw server state code; 16 is the code convertOrderStateType maps to auto_sending, which
     * matches the default orderState.
     */
    protected int stateCode = 16;

    /**
     * One shipment attempt of the order, built by loadFromJson from one element of the order's
     * ship array.
     */
    public static class Ship implements Parcelable
    {
        /**
         * Lateness category parsed from the ship's state text; error covers any text that
         * convertShipStateType does not recognise.
         */
        public enum ShipState {
            shipped_not_late, shipped_late, shipped_very_late, shipped_dormant, error
        }

        public String attempt;
        public String productTypeId;
        public String trackingNo;
        public boolean shipped;
        public boolean delivered;
        public String shippedDate;
        public String deliveredDate;
        public long shippedTimestamp;   // shipped_ts
        public long deliveredTimestamp; // delivered_ts
        public String stateName;        // state
        public ShipState shipState;
        public String reprintWarningTitle;
        public String reprintWarningMessage;
        public String cannotReprintReason;
        /**
         * Starts as an empty array so it is not null when no tracking_no_list is given;
         * loadFromJson replaces it only for a non-empty list.
         */
        public String[] trackingNumbers = new String[0];

        /**
         * Defaults to shipped_not_late until loadFromJson or the parcel constructor sets the real
         * state.
         */
        public Ship() {
            shipState = Ship.ShipState.shipped_not_late;
        }

        public ShipState getShipState() {
            return shipState;
        }

        /**
         * Reads fields in the same order writeToParcel writes them. trackingNumbers comes fourth,
         * between trackingNo and shipped, in both methods, so a field added to one must go at the
         * same position in the other.
         */
        protected Ship(Parcel in) {
            attempt = in.readString();
            productTypeId = in.readString();
            trackingNo = in.readString();
            trackingNumbers = in.createStringArray();
            shipped = in.readByte() != 0;
            delivered = in.readByte() != 0;
            shippedDate = in.readString();
            deliveredDate = in.readString();
            shippedTimestamp = in.readLong();
            deliveredTimestamp = in.readLong();
            stateName = in.readString();
            reprintWarningTitle = in.readString();
            reprintWarningMessage = in.readString();
            cannotReprintReason = in.readString();
            // The enum is carried as a Serializable, so the value read back is the same constant
            // that was written.
            shipState = (ShipState) in.readSerializable();
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(attempt);
            dest.writeString(productTypeId);
            dest.writeString(trackingNo);
            dest.writeStringArray(trackingNumbers);
            dest.writeByte((byte) (shipped ? 1 : 0));
            dest.writeByte((byte) (delivered ? 1 : 0));
            dest.writeString(shippedDate);
            dest.writeString(deliveredDate);
            dest.writeLong(shippedTimestamp);
            dest.writeLong(deliveredTimestamp);
            dest.writeString(stateName);
            dest.writeString(reprintWarningTitle);
            dest.writeString(reprintWarningMessage);
            dest.writeString(cannotReprintReason);
            dest.writeSerializable(shipState);
        }

        public static final Creator<Ship> CREATOR = new Creator<Ship>() {
            @Override public Ship createFromParcel(Parcel in) {
                return new Ship(in);
            }

            @Override public Ship[] newArray(int size) {
                return new Ship[size];
            }
        };

        /**
         * Missing string keys become empty strings and missing numeric keys become zero, following
         * org.json's opt methods, so a sparse object still yields a usable Ship.
         */
        public static Ship loadFromJson(JSONObject json) {
            Ship ship = new Ship();
            ship.attempt = json.optString("attempt");
            ship.deliveredDate = json.optString("delivered");
            // The JSON value is multiplied by 1000 before it is stored, e.g. 1500 becomes 1500000.
            // A missing shipped_ts stays 0, which isShippedRecently treats as having no ship time.
            ship.deliveredTimestamp = json.optLong("delivered_ts") * 1000;
            ship.shippedDate = json.optString("shipped");
            ship.shippedTimestamp = json.optLong("shipped_ts") * 1000;
            ship.delivered = PageViewUtils.optBoolean(json, "is_delivered", false);
            ship.shipped = PageViewUtils.optBoolean(json, "is_shipped", false);
            ship.productTypeId = json.optString("product_type_id");
            ship.trackingNo = json.optString("tracking_no");

            ship.reprintWarningTitle = json.optString("reprint_warning_title");
            ship.reprintWarningMessage = json.optString("reprint_warning_message");
            ship.cannotReprintReason = json.optString("can_not_reprint_reason");

            // A missing or empty list leaves the default empty array in place; otherwise each
            // element is copied as text by index.
            JSONArray trackingNumberList = json.optJSONArray("tracking_no_list");
            if (trackingNumberList != null && trackingNumberList.length() > 0) {
                ship.trackingNumbers = new String[trackingNumberList.length()];
                for (int i = 0; i < trackingNumberList.length(); i++) {
                    ship.trackingNumbers[i] = trackingNumberList.optString(i);
                }
            }

            ship.stateName = json.optString("state");
            // The raw text is kept in stateName and also converted, so an unrecognised label still
            // shows up as the error state.
            ship.shipState = convertShipStateType(ship.stateName);

            return ship;
        }

        /**
         * Matches exact, case-sensitive labels: for example "Late" gives shipped_late, while
         * "late" falls through to error.
         */
        public static ShipState convertShipStateType(String state) {
            switch (state) {
                case "Not Late":
                    return Ship.ShipState.shipped_not_late;
                case "Late":
                    return Ship.ShipState.shipped_late;
                case "Very Late":
                    return Ship.ShipState.shipped_very_late;
                case "Dormant":
                    return Ship.ShipState.shipped_dormant;
            }
            return Ship.ShipState.error;
        }
    }

    /**
     * Title and subtitle pair produced by getShipStatus for display; either may be null when
     * getShipStatus sets nothing or clears the subtitle.
     */
    public static class ShipStatus implements Parcelable
    {
        public String title;
        public String subtitle;

        public ShipStatus() {

        }

        protected ShipStatus(Parcel in) {
            title = in.readString();
            subtitle = in.readString();
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(subtitle);
        }

        public static final Creator<ShipStatus> CREATOR = new Creator<ShipStatus>() {
            @Override public ShipStatus createFromParcel(Parcel in) {
                return new ShipStatus(in);
            }

            @Override public ShipStatus[] newArray(int size) {
                return new ShipStatus[size];
            }
        };
    }

    protected String orderId;
    protected String dateOrdered;
    protected String statusText;
    protected boolean ipsDone;
    protected boolean printableReady;
    protected boolean albumReady;
    protected boolean cancellable;
    protected boolean addressChangeable;
    protected long timestamp;
    protected String addressId;
    protected boolean photosRemoved;
    protected boolean contentBlocked;
    protected boolean showChangeAddressButton;
    protected boolean showCancelButton;
    protected boolean showReorderButton;
    /**
     * Null when no ship array was loaded, and the methods below check for that before indexing.
     * Entries can be null where FPOrder.loadFromJson met a ship element that was not an object.
     */
    protected Ship[] ships;
    /**
     * Derived from stateCode by convertOrderStateType when loaded. Both are kept and parceled
     * separately, so changing one does not update the other.
     */
    public OrderState orderState = OrderState.auto_sending;
    protected String reference;
    protected String notes;
    protected String summary;
    protected int itemCount = 0;
    protected boolean hasWarning;
    protected boolean pending;

    public boolean isCanceled()
    {
        return orderState == OrderState.canceled;
    }

    public boolean getAddressChangeable() {
        return addressChangeable;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDateOrdered() {
        return dateOrdered;
    }

    public String getReference() {
        return reference;
    }

    public String getNotes() {
        return notes;
    }

    public String getSummary() {
        return summary;
    }

    public int getItemCount() { return itemCount; }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long l) {
        timestamp = l;
    }

    public String getAddressId() {
        return addressId;
    }

    public int getStateCode()
    {
        return stateCode;
    }

    public Ship[] getShips() {
        return ships;
    }

    public boolean getPrintableReady() { return printableReady; }

    public boolean getAlbumReady() { return albumReady; }

    public boolean getCancellable() {
        return cancellable;
    }

    public boolean getPhotosRemoved() {
        return photosRemoved;
    }

    public boolean getContentBlocked() {
        return contentBlocked;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    /**
     * Returns true as soon as any ship is dormant, and false when ships is null. Every element is
     * dereferenced, so this version expects no null slots.
     */
    public boolean hasDormantShip()
    {
        if (ships != null)
        {
            for (int i = 0; i < ships.length; i++)
            {
                if (ships[i].shipState == Ship.ShipState.shipped_dormant)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the first ship's shipped flag; no ships yields false.
     */
    public boolean isFirstShipped()
    {
        if (ships != null && ships.length >= 1)
        {
            return ships[0].shipped;
        }
        return false;
    }

    /**
     * Requires a shipped first ship with a positive shipped timestamp. It then compares the
     * PageViewUtils.calTimeInterval result between that timestamp and this order's timestamp
     * against 60. timestamp is set only through setTimestamp or a parcel, so otherwise it stays 0.
     */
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
     * A canceled order returns showCancelButton directly. auto_sending and printing (compareTo
     * printing <= 0) are hidden when showCancelButton is set. shipped, on_hold and error are
     * hidden unless some ship is dormant, so a shipped order whose ships are all Late returns
     * true. hasDormantShip is called virtually, so a subclass override is used.
     */
    public boolean isActionHidden() {
        if (orderState.equals(OrderState.canceled)) {
            return showCancelButton;
        } else {
            if (orderState.compareTo(OrderState.printing) <= 0) {
                if (showCancelButton) {
                    Logger.d("BaseOrder", "is not show cancel");
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!hasDormantShip()) {
                    Logger.d("BaseOrder", "is not dormant");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public boolean getHasWarning() { return hasWarning; }

    /**
     * canceled and shipped are never editable. on_hold and error, which sort after printing,
     * always are. auto_sending and printing are editable only when showChangeAddressButton is set.
     */
    public boolean isEditable() {
        if (orderState == OrderState.canceled) {
            return false;
        } else if (orderState == OrderState.shipped) {
            return false;
        } else if (orderState.compareTo(OrderState.printing) > 0 || showChangeAddressButton) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getShowReorderButton() {
        return showReorderButton;
    }

    /**
     * The ship argument does not affect the result, which is the showReorderButton flag.
     */
    public boolean isReorderable(int ship) { return getShowReorderButton(); }

    /**
     * Maps server codes 16, 6, 8, 9 and 13 to auto_sending, shipped, printing, canceled and
     * on_hold. Any other code becomes error, including the 0 that optInt gives for a missing
     * state.
     */
    public static OrderState convertOrderStateType(int orderStateCode)
    {
        OrderState type;
        switch (orderStateCode)
        {
            case 16:
            {
                type = OrderState.auto_sending;
                break;
            }
            case 6:
            {
                type = OrderState.shipped;
                break;
            }
            case 8:
            {
                type = OrderState.printing;
                break;
            }
            case 9:
            {
                type = OrderState.canceled;
                break;
            }
            case 13:
            {
                type = OrderState.on_hold;
                break;
            }
            default:
                type = OrderState.error;
                break;
        }
        return type;
    }

    /**
     * Picks the ship whose attempt text equals the given number (attempt 2 matches "2") and falls
     * back to the first ship. It then fills title and subtitle from that ship's shipped and
     * delivered flags and dates. With no ships both stay null. The order state is applied last, so
     * it overrides whatever the ship chose.
     */
    public BaseOrder.ShipStatus getShipStatus(int attempt)
    {
        BaseOrder.ShipStatus time = new BaseOrder.ShipStatus();;
        if (getShips() != null && getShips().length > 0) {
            BaseOrder.Ship ship = null;
            for(BaseOrder.Ship s : getShips()) {
                if (String.valueOf(attempt).equals(s.attempt)) {
                    ship = s;
                    break;
                }
            }
            if (ship == null) ship = getShips()[0];

            // The three branches cover every shipped/delivered combination. Neither flag means the
            // order is still printing and shows the expected arrival. Shipped only gives the ship
            // date and arrival date. Delivered gives the ship date and delivery date, whatever
            // shipped says.
            if (!ship.shipped && !ship.delivered) {
                time.title = AppStrings.getString(R.string.TXT_PRINTING);
                time.subtitle = AppStrings.getString(R.string.TXT_ARRIVE_BY) + " " + ship.deliveredDate;
            } else if (ship.shipped && !ship.delivered) {
                // Shipped date
                if (Ship.ShipState.shipped_dormant == ship.shipState) {
                    // Dormant: ship date and delivery date
                    time.title = AppStrings.getString(R.string.TXT_SHIP_ON) + " " + ship.shippedDate;
                    time.subtitle = AppStrings.getString(R.string.TXT_DELIVERED_ON) + " " + ship.deliveredDate;
                } else {
                    // Ship date and expected arrival date
                    time.title = AppStrings.getString(R.string.TXT_SHIP_ON) + " " + ship.shippedDate;
                    time.subtitle = AppStrings.getString(R.string.TXT_ARRIVE_BY) + " " + ship.deliveredDate;
                }
            } else if (ship.delivered) {
                // Shipped date - Delivered date
                time.title = AppStrings.getString(R.string.TXT_SHIP_ON) + " " + ship.shippedDate;
                time.subtitle = AppStrings.getString(R.string.TXT_DELIVERED_ON) + " " + ship.deliveredDate;
            } else if (!TextUtils.isEmpty(ship.shippedDate)) {
                TextUtils.isEmpty(ship.deliveredDate);
            }
        }

        // An on-hold or canceled order shows only its state.
        if (getOrderState() == OrderState.on_hold) {
            time.title = AppStrings.getString(R.string.TXT_ON_HOLD);
            time.subtitle = null;
        } else if (getOrderState() == OrderState.canceled) {
            time.title = AppStrings.getString(R.string.TXT_ORDER_STATE_CANCLLED);
            time.subtitle = null;
        }

        return time;
    }

    public BaseOrder() {
        orderState = OrderState.auto_sending;
    }

    /**
     * orderState is first set to the default and then replaced by the serialized value read
     * further down. The read order must mirror writeToParcel exactly, and FPOrder reads its own
     * fields after these.
     */
    protected BaseOrder(Parcel in) {
        orderState = OrderState.auto_sending;
        orderId = in.readString();
        dateOrdered = in.readString();
        statusText = in.readString();
        ipsDone = in.readByte() != 0;
        printableReady = in.readByte() != 0;
        albumReady = in.readByte() != 0;
        cancellable = in.readByte() != 0;
        addressChangeable = in.readByte() != 0;
        timestamp = in.readLong();
        addressId = in.readString();
        photosRemoved = in.readByte() != 0;
        contentBlocked = in.readByte() != 0;
        showChangeAddressButton = in.readByte() != 0;
        showCancelButton = in.readByte() != 0;
        showReorderButton = in.readByte() != 0;
        stateCode = in.readInt();
        ships = in.createTypedArray(Ship.CREATOR);
        orderState = (OrderState) in.readSerializable();
        hasWarning = in.readByte() != 0;
        pending = in.readByte() != 0;
        reference = in.readString();
        notes = in.readString();
        summary = in.readString();
        itemCount = in.readInt();
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them. ships is written as a
     * typed array of Ship parcels, which createTypedArray rebuilds with Ship.CREATOR.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(dateOrdered);
        dest.writeString(statusText);
        dest.writeByte((byte) (ipsDone ? 1 : 0));
        dest.writeByte((byte) (printableReady ? 1 : 0));
        dest.writeByte((byte) (albumReady ? 1 : 0));
        dest.writeByte((byte) (cancellable ? 1 : 0));
        dest.writeByte((byte) (addressChangeable ? 1 : 0));
        dest.writeLong(timestamp);
        dest.writeString(addressId);
        dest.writeByte((byte) (photosRemoved ? 1 : 0));
        dest.writeByte((byte) (contentBlocked ? 1 : 0));
        dest.writeByte((byte) (showChangeAddressButton ? 1 : 0));
        dest.writeByte((byte) (showCancelButton ? 1 : 0));
        dest.writeByte((byte) (showReorderButton ? 1 : 0));
        dest.writeInt(stateCode);
        dest.writeTypedArray(ships, flags);
        dest.writeSerializable(orderState);
        dest.writeByte((byte) (hasWarning ? 1 : 0));
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeString(reference);
        dest.writeString(notes);
        dest.writeString(summary);
        dest.writeInt(itemCount);
    }

    /**
     * Rebuilds a plain BaseOrder; a subclass instance needs its own CREATOR, such as
     * FPOrder.CREATOR, to keep its extra fields.
     */
    public static final Creator<BaseOrder> CREATOR = new Creator<BaseOrder>() {
        @Override public BaseOrder createFromParcel(Parcel in) {
            return new BaseOrder(in);
        }

        @Override public BaseOrder[] newArray(int size) {
            return new BaseOrder[size];
        }
    };
}
