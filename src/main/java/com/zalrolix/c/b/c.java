package com.zalrolix.c.b;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Why a load failed, as the short-named listeners receive it.
 */
public class c extends FailReason {
    public c(FailReason reason) {
        super(reason == null ? FailType.UNKNOWN : reason.getType(), reason == null ? null : reason.getCause());
    }
}
