/*
 * Holds two observable values the dynamic page's views follow: the quantity, starting at 1 like a
 * new DynamicItem, and whether it may be edited, starting enabled. DynamicFragment sets qtyCount
 * whenever its quantity view reports a change.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The state of a dynamic product page the views follow: the quantity and whether it may change. */
public class PcuViewModel extends ViewModel {
    public final MutableLiveData<Boolean> qtyEnabled = new MutableLiveData<>(true);
    public final MutableLiveData<Integer> qtyCount = new MutableLiveData<>(1);

    /**
     * The getters return the same objects as the public fields.
     */
    public MutableLiveData<Boolean> getQtyEnabled() {
        return qtyEnabled;
    }

    public MutableLiveData<Integer> getQtyCount() {
        return qtyCount;
    }
}
