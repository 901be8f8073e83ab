/*
 * Groups the square and rectangle variants of the send-to-friend layout for Gson mapping.
 */
package com.zalrolix.wrenda.info

import com.google.gson.annotations.SerializedName

data class SendFriendInfo(
    @SerializedName("square")
    val square: SendFriendBookInfo,
    @SerializedName("rectangle")
    val rectangle: SendFriendBookInfo
)
