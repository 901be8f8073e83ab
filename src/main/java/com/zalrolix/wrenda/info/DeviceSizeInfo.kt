/*
 * Pairs a device-type label with a mutable Android Size value.
 */
package com.zalrolix.wrenda.info

import android.util.Size

data class DeviceSizeInfo(var deviceType: String, var size: Size)
