package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import com.zalrolix.screens.mydeals.upsell.DealsConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampSummary;

/** The confirmation of a paid self-ink stamp order. */
public abstract class MDSelfInkStampConfirmActivity extends DealsConfirmActivity<InkStampSummary> {
}
