package com.alnoro.wrenda.commonlibrary.tools.device;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

/** Screen metrics and keyboard under the name some callers use; see {@link DeviceUtils.DeviceInfo}. */
public class DeviceInfo extends DeviceUtils.DeviceInfo {
}
