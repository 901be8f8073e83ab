package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import com.zalrolix.screens.mydeals.upsell.DealsConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;

/** The confirmation of a paid holiday card order. */
public abstract class MDHolidayCardConfirmActivity extends DealsConfirmActivity<MDHolidayCardSummary> {
}
