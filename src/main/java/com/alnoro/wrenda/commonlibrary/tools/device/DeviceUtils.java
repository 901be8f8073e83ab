package com.alnoro.wrenda.commonlibrary.tools.device;

/** Storage helpers under the name some callers use; see {@link Storage}. */
public class DeviceUtils extends Storage {
}
