package com.zalrolix.wrenda.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.mode.WDOrder;

/**
 * What a self-service edit of a purchased book needs: the chosen menu option, the book and the
 * other books of its order, the order, whether its album is ready, and whether the edit's first
 * request is still to be made. Handed between screens as a Parcelable.
 */
public class SelfEditParam implements Parcelable {

    private SelfServiceMenuInfo selfServiceMenuInfo;
    private WDOrder.PurchasedBook book;
    private WDOrder.PurchasedBook[] books;
    private String orderId;
    private String orderTag;
    private boolean albumReady;
    private boolean firstCallApi;

    public SelfEditParam(SelfServiceMenuInfo selfServiceMenuInfo, WDOrder.PurchasedBook book,
                         WDOrder.PurchasedBook[] books, String orderId, String orderTag,
                         boolean albumReady, boolean firstCallApi) {
        this.selfServiceMenuInfo = selfServiceMenuInfo;
        this.book = book;
        this.books = books;
        this.orderId = orderId;
        this.orderTag = orderTag;
        this.albumReady = albumReady;
        this.firstCallApi = firstCallApi;
    }

    protected SelfEditParam(Parcel in) {
        selfServiceMenuInfo = (SelfServiceMenuInfo) in.readSerializable();
        book = in.readParcelable(WDOrder.PurchasedBook.class.getClassLoader());
        books = in.createTypedArray(WDOrder.PurchasedBook.CREATOR);
        orderId = in.readString();
        orderTag = in.readString();
        albumReady = in.readByte() != 0;
        firstCallApi = in.readByte() != 0;
    }

    public static final Creator<SelfEditParam> CREATOR = new Creator<SelfEditParam>() {
        @Override
        public SelfEditParam createFromParcel(Parcel in) {
            return new SelfEditParam(in);
        }

        @Override
        public SelfEditParam[] newArray(int size) {
            return new SelfEditParam[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(selfServiceMenuInfo);
        dest.writeParcelable(book, flags);
        dest.writeTypedArray(books, flags);
        dest.writeString(orderId);
        dest.writeString(orderTag);
        dest.writeByte((byte) (albumReady ? 1 : 0));
        dest.writeByte((byte) (firstCallApi ? 1 : 0));
    }

    public SelfServiceMenuInfo getSelfServiceMenuInfo() {
        return selfServiceMenuInfo;
    }

    public void setSelfServiceMenuInfo(SelfServiceMenuInfo selfServiceMenuInfo) {
        this.selfServiceMenuInfo = selfServiceMenuInfo;
    }

    public WDOrder.PurchasedBook getBook() {
        return book;
    }

    public WDOrder.PurchasedBook[] getBooks() {
        return books;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAlbumReady() {
        return albumReady;
    }

    public void setAlbumReady(boolean albumReady) {
        this.albumReady = albumReady;
    }

    /** True until the edit's first request has been made. */
    public boolean isFirstCallApi() {
        return firstCallApi;
    }

    public void setFirstCallApi(boolean firstCallApi) {
        this.firstCallApi = firstCallApi;
    }
}
