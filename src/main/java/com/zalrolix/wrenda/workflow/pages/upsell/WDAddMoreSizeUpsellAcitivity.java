/*
 * Swaps the inherited button for the add-another-size one and sends the user to the size page for
 * the cart's first book.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;

import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrendafr.R;

import java.util.List;

/**
 * The holiday gifting offer's "add another size" page: the ordered book in another size. Its
 * button opens the size page in its add-more-size mode (as the basket's "Add another size" does),
 * which adds the sizes picked to the cart, a new order after the gifting offer reset it.
 */
public class WDAddMoreSizeUpsellAcitivity extends WDPhotoBookPCUActivity {

	@Override
	protected CharSequence buttonText(UpsellConfig.UpsellItem offerItem) {
		return getText(R.string.TXT_TITLE_ADDMORESIZE);
	}

	@Override
	protected void takeOffer() {
		List<String> bookIds = PBCart.getInstance().getBookItemIds();
		// With no books in the cart there is nothing to resize, so the button does nothing.
		if (bookIds.isEmpty()) {
			return;
		}
		Intent i = new Intent(this, WDChooseYourPhotoBookAcitivity.class);
		i.putExtra("from", WDShoppingBasketActivity.TAG);
		// Only the first book in the cart is offered in another size.
		i.putExtra("bookID", bookIds.get(0));
		// With the no-history flag, the size page is not kept on the back stack once the user
		// leaves it.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
	}
}
