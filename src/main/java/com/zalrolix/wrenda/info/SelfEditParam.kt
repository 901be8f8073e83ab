/*
 * Flattens the parameters of a self-service edit into a Parcel and rebuilds them from one.
 * writeToParcel and CREATOR.createFromParcel handle the same seven fields in the same order, so
 * both must change together.
 */
package com.zalrolix.wrenda.info

import android.os.Parcel
import android.os.Parcelable
import com.zalrolix.wrenda.mode.WDOrder

class SelfEditParam(
    var selfServiceMenuInfo: SelfServiceMenuInfo,
    var book: WDOrder.PurchasedBook,
    val books: Array<WDOrder.PurchasedBook>,
    var orderId: String,
    var addressId: String?,
    var isAlbumReady: Boolean,
    var isFirstCallApi: Boolean,
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SelfEditParam> {
        override fun createFromParcel(parcel: Parcel): SelfEditParam {
            // Reads mirror writeToParcel in order, so one mismatch shifts every later read.
            return SelfEditParam(
                parcel.readSerializable() as SelfServiceMenuInfo,
                parcel.readParcelable<WDOrder.PurchasedBook>(SelfEditParam::class.java.classLoader) as WDOrder.PurchasedBook,
                Array(parcel.readInt()) {
                    parcel.readParcelable<WDOrder.PurchasedBook>(SelfEditParam::class.java.classLoader) as WDOrder.PurchasedBook
                },
                parcel.readString() as String,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SelfEditParam?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(selfServiceMenuInfo)
        parcel.writeParcelable(book, flags)
        parcel.writeInt(books.size)
        books.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeString(orderId)
        parcel.writeString(addressId)
        parcel.writeInt(if (isAlbumReady) 1 else 0)
        parcel.writeInt(if (isFirstCallApi) 1 else 0)
    }
}
