/*
 * Reuses the hard cover upgrade page and only rewires its buy button. The button text comes from
 * the first offer item, and a click runs takeOffer, which subclasses override.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrendafr.R;

/**
 * The "more books" offer after an order: another copy of the ordered book at the offer's price.
 * The book page of the hard cover upgrade, with the offer's own button, which puts a copy of each
 * ordered book (in its size) into the upsell cart instead of upgrading the books.
 */
public class WDPhotoBookPCUActivity extends WDSmallHardUpsellActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an offer item the page has closed already.
		if (upsellData == null || upsellData.getItems() == null || upsellData.getItems().isEmpty()) {
			return;
		}
		TextView buy = (TextView) findViewById(R.id.button_personalize);
		// Only the first item's button text is used, even when the offer has several items.
		buy.setText(buttonText(upsellData.getItems().get(0)));
		buy.setOnClickListener(v -> takeOffer());
	}

	/** The offer's own button text, else the upgrade page's. */
	protected CharSequence buttonText(UpsellConfig.UpsellItem offerItem) {
		return TextUtils.isEmpty(offerItem.getButton()) ? getText(R.string.TXT_HC_SMALLHARDUPGRADE) : offerItem.getButton();
	}

	/** A copy of each ordered book, one of it in the book's size, goes to the upsell cart. */
	protected void takeOffer() {
		for (PBCart.BookItem bi : PBCart.getInstance().getBookItems()) {
			PhotoBook copy = PhotoBookManager.getInstance().copyBook(bi.getBookId(), false);
			// A book that cannot be copied is skipped; the rest still go to the upsell cart.
			if (copy != null) {
				UpsellManager.getInstance().updateBookItem(copy.getBookId(), bi.getPrintType(), 1);
			}
		}
		// The choice is sent before the cart opens, whether or not any copy succeeded.
		UpsellManager.getInstance().sendChoice("VIEWINSTORE");
		goToUpsellShoppingCart();
	}
}
