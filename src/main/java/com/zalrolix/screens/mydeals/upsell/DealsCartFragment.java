/*
 * Inflates the page, wires the quantity and address buttons, and redraws everything through
 * refresh. The subclass supplies the cart and the address model, and decides what the address and
 * checkout buttons do. onResume updates the address before redrawing, so an address chosen on
 * another screen shows on return.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.base.AddressModel;
import com.zalrolix.wrendafr.R;

import java.util.Locale;

/**
 * The cart page of a deals product: the design chosen, its quantity and price, the shipping
 * address, and the buttons that change the address and go to checkout (the app's subclass says
 * where those lead).
 */
public abstract class DealsCartFragment extends Fragment {
    /**
     * Taken once in onCreateView. It reads the cart live, so refresh never needs a new one.
     */
    protected DealsCart.CartInfo cartInfo;
    private View root;

    /** The cart this page shows. */
    protected abstract DealsCart cart();

    protected abstract void selectShippingAddress();

    protected abstract AddressModel getAddressModel();

    protected abstract void onCheckoutClicked();

    protected abstract void updateShippingAddress();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.md_deals_cart_fragment, container, false);
        cartInfo = cart().getCartInfo();
        root.findViewById(R.id.md_cart_minus).setOnClickListener(v -> changeQuantity(-1));
        root.findViewById(R.id.md_cart_plus).setOnClickListener(v -> changeQuantity(1));
        root.findViewById(R.id.md_cart_address).setOnClickListener(v -> selectShippingAddress());
        ((Button) root.findViewById(R.id.md_cart_checkout)).setOnClickListener(v -> onCheckoutClicked());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateShippingAddress();
        refresh();
    }

    /**
     * The cart clamps the quantity to at least 1, so pressing minus at 1 leaves 1.
     */
    private void changeQuantity(int delta) {
        cart().setQuantity(cart().getQuantity() + delta);
        refresh();
    }

    /** Shows the cart's design, quantity, total and address as they are now. */
    protected void refresh() {
        // Nothing can be drawn before onCreateView has inflated the page.
        if (root == null) {
            return;
        }
        // An unselected design shows as empty text. The total below uses two decimals in US
        // format, so 7.5 shows as "7.50".
        DealsTemplate item = cartInfo.getItem();
        ((TextView) root.findViewById(R.id.md_cart_item)).setText(item == null ? "" : item.name);
        ((TextView) root.findViewById(R.id.md_cart_quantity)).setText(String.valueOf(cartInfo.getQuantity()));
        ((TextView) root.findViewById(R.id.md_cart_total)).setText(
                String.format(Locale.US, "%.2f", cartInfo.getPrices().getTotal()));
        AddressModel address = getAddressModel();
        TextView addressView = (TextView) root.findViewById(R.id.md_cart_address);
        // With no address the field shows a prompt. Otherwise it shows the name on one line and
        // each address line below it.
        if (address == null) {
            addressView.setText(R.string.md_cart_add_address);
        } else {
            StringBuilder text = new StringBuilder(address.getFirstName() + " " + address.getLastName());
            for (String line : address.getAddressLines()) {
                text.append('\n').append(line);
            }
            addressView.setText(text.toString());
        }
        // Checkout is enabled only when there is both a design and an address.
        root.findViewById(R.id.md_cart_checkout).setEnabled(item != null && address != null);
    }
}
