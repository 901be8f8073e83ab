/*
 * Shows the address screen, building its views in code and switching between two pages in one
 * activity: a list of the account's addresses as radio buttons, and an entry form. onCreate picks
 * the page from intent extras and registers the screen with ShippingAddressManager, which
 * onDestroy undoes. The manager supplies addresses, user data, the state check and saving, and its
 * callback hears every outcome. Choosing an address or saving one closes the screen, and back
 * reports a cancel.
 */
package com.freeprints.shippingaddress.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.freeprints.shippingaddress.ShippingAddressCallback;
import com.freeprints.shippingaddress.ShippingAddressListener;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.ShippingAddressUtils;
import com.freeprints.shippingaddress.data.repository.SaveAddressCallback;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.zalrolix.wrendafr.R;

import java.util.List;

/**
 * The address screen: the account's address book to choose from (with a new address to add), or
 * the form to enter or edit one. It answers to the callback the {@link ShippingAddressManager}
 * opened it with: an address saved, chosen or edited, or the screen left (with the address saved
 * meanwhile, if any).
 */
public class ShippingAddressActivity extends Activity {

    /**
     * EXTRA_MODE takes MODE_LIST (the default) or MODE_ENTRY. EXTRA_ADDRESS_ID pre-selects a list
     * row or names the address to edit. EXTRA_IS_CHECKOUT turns the save button into a continue
     * button.
     */
    public static final String EXTRA_MODE = "shipping_address_mode";
    public static final String EXTRA_ADDRESS_ID = "shipping_address_id";
    public static final String EXTRA_IS_CHECKOUT = "shipping_address_is_checkout";

    public static final int MODE_LIST = 0;
    public static final int MODE_ENTRY = 1;

    private int mode;
    private boolean isCheckout;
    /**
     * Null while the form is for a new address.
     */
    private ShippingAddress editedAddress;
    /**
     * Set only when a save succeeds. Back passes it to onAddressCancelled, so it is null if
     * nothing was saved.
     */
    private ShippingAddress savedAddress;

    private EditText firstNameField, lastNameField, address1Field, address2Field, cityField, stateField, zipField, phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first and released in onDestroy, so the manager knows this screen for its
        // whole life.
        ShippingAddressManager.getInstance().onScreenOpened(this);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_LIST);
        isCheckout = getIntent().getBooleanExtra(EXTRA_IS_CHECKOUT, false);
        String addressId = getIntent().getStringExtra(EXTRA_ADDRESS_ID);
        if (mode == MODE_LIST && !ShippingAddressManager.getInstance().hasAddress(ShippingAddressManager.getInstance().getEmail())) {
            // An empty book opens the form directly.
            mode = MODE_ENTRY;
        }
        if (mode == MODE_ENTRY) {
            // When this yields null, the form opens as a new address.
            editedAddress = ShippingAddressManager.getInstance().getAddressById(addressId);
            showEntry();
        } else {
            showList(addressId);
        }
    }

    @Override
    protected void onDestroy() {
        ShippingAddressManager.getInstance().onScreenClosed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The listener hears onCancel before the callback hears onAddressCancelled, and either may
        // be missing.
        ShippingAddressCallback callback = ShippingAddressManager.getInstance().getCallback();
        ShippingAddressListener listener = callback != null ? callback.getListener() : null;
        if (listener != null) {
            listener.onCancel();
        }
        if (callback != null) {
            callback.onAddressCancelled(savedAddress);
        }
        super.onBackPressed();
    }

    /**
     * Replaces the whole content view each time, so moving from list to form drops the list's
     * views. The 16 dp padding becomes 32 px at density 2.0.
     */
    private LinearLayout newPage(int titleRes) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        setTitle(titleRes);
        TextView title = new TextView(this);
        title.setText(titleRes);
        title.setTextSize(20);
        content.addView(title);
        return content;
    }

    private void showList(String selectedId) {
        LinearLayout content = newPage(R.string.shipping_address_choose_title);
        final ShippingAddressManager manager = ShippingAddressManager.getInstance();
        final List<ShippingAddress> addresses = manager.getAddresses(manager.getEmail());
        // Without an id from the intent, the account's current address is the one pre-checked.
        if (TextUtils.isEmpty(selectedId)) {
            ShippingAddress current = manager.getAddressByEmail(manager.getEmail());
            selectedId = current != null ? current.id : null;
        }
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < addresses.size(); i++) {
            final ShippingAddress address = addresses.get(i);
            RadioButton row = new RadioButton(this);
            // RadioGroup tracks its checked button by view id, so each row needs a unique one.
            row.setId(View.generateViewId());
            row.setText(address.toString());
            // An address without an id is never pre-checked.
            row.setChecked(address.id != null && address.id.equals(selectedId));
            // A tap, even on the row already checked, chooses that address and closes the screen.
            row.setOnClickListener(v -> onAddressChosen(address));
            group.addView(row);
        }
        content.addView(group);

        Button add = new Button(this);
        add.setText(R.string.shipping_address_add_new);
        add.setOnClickListener(v -> {
            // Clearing editedAddress makes the form a new address, pre-filled only with the user's
            // name.
            editedAddress = null;
            mode = MODE_ENTRY;
            showEntry();
        });
        content.addView(add);

        ShippingAddressCallback callback = manager.getCallback();
        final ShippingAddressListener listener = callback != null ? callback.getListener() : null;
        // Edit and continue appear only when the callback has a listener. They leave the screen
        // open, and continue calls onContinue before onConfirm.
        if (listener != null) {
            Button edit = new Button(this);
            edit.setText(R.string.shipping_address_edit);
            edit.setOnClickListener(v -> listener.onEdit());
            content.addView(edit);
            Button next = new Button(this);
            next.setText(R.string.shipping_address_continue);
            next.setOnClickListener(v -> {
                listener.onContinue();
                listener.onConfirm();
            });
            content.addView(next);
        }
    }

    private void onAddressChosen(ShippingAddress address) {
        // The manager records the choice before the callback hears it, and finish() comes last.
        ShippingAddressManager.getInstance().chooseAddress(address);
        ShippingAddressCallback callback = ShippingAddressManager.getInstance().getCallback();
        if (callback != null) {
            callback.onAddressSelected(address);
        }
        finish();
    }

    private void showEntry() {
        LinearLayout content = newPage(editedAddress != null ? R.string.shipping_address_edit_title : R.string.shipping_address_new_title);
        ShippingAddressUtils.UserInfo user = ShippingAddressManager.getInstance().getUserInfo();
        firstNameField = addField(content, R.string.shipping_address_first_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameField = addField(content, R.string.shipping_address_last_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        address1Field = addField(content, R.string.shipping_address_line1, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        address2Field = addField(content, R.string.shipping_address_line2, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        cityField = addField(content, R.string.shipping_address_city, InputType.TYPE_CLASS_TEXT);
        stateField = addField(content, R.string.shipping_address_state, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        zipField = addField(content, R.string.shipping_address_zip, InputType.TYPE_CLASS_TEXT);
        phoneField = addField(content, R.string.shipping_address_phone, InputType.TYPE_CLASS_PHONE);
        // An edited address fills every field. A new one gets only the user's first and last name,
        // and the e-mail is never a field.
        if (editedAddress != null) {
            firstNameField.setText(editedAddress.firstName);
            lastNameField.setText(editedAddress.lastName);
            address1Field.setText(editedAddress.address1);
            address2Field.setText(editedAddress.address2);
            cityField.setText(editedAddress.city);
            stateField.setText(editedAddress.state);
            zipField.setText(editedAddress.zip);
            phoneField.setText(editedAddress.phone);
        } else if (user != null) {
            firstNameField.setText(user.firstName);
            lastNameField.setText(user.lastName);
        }
        Button save = new Button(this);
        // A fixed id, unlike the generated ids of the list rows.
        save.setId(R.id.shipping_address_save);
        save.setText(isCheckout ? R.string.shipping_address_continue : R.string.shipping_address_save);
        save.setOnClickListener(v -> saveEntry());
        content.addView(save);
    }

    private EditText addField(LinearLayout content, int hintRes, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hintRes);
        // The given type is ORed with TYPE_CLASS_TEXT. For TYPE_CLASS_PHONE (3) with
        // TYPE_CLASS_TEXT (1) the result stays 3, a phone field.
        field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        field.setSingleLine(true);
        content.addView(field);
        return field;
    }

    private static String text(EditText field) {
        // Every value read is trimmed, so a field of spaces becomes an empty string.
        return field.getText().toString().trim();
    }

    private void saveEntry() {
        final ShippingAddress address = new ShippingAddress();
        // The edited address's id carries over, and a new address has a null id.
        address.id = editedAddress != null ? editedAddress.id : null;
        address.email = ShippingAddressManager.getInstance().getEmail();
        address.firstName = text(firstNameField);
        address.lastName = text(lastNameField);
        address.address1 = text(address1Field);
        address.address2 = text(address2Field);
        address.city = text(cityField);
        // Upper-cased before the check, so "il" is looked up and saved as "IL".
        address.state = text(stateField).toUpperCase();
        address.zip = text(zipField);
        address.phone = text(phoneField);
        Country appCountry = AppContext.getCountryInfo();
        // An edited address keeps its country. A new one takes the app's country code, or null,
        // which makes isUS fall back to CountryUtils.
        address.country = editedAddress != null ? editedAddress.country : (appCountry != null ? appCountry.getCountryCode() : null);
        // Both checks stop with a toast and leave the form filled for correction. Completeness is
        // checked before the state lookup.
        if (!address.isValid()) {
            Toast.makeText(this, R.string.shipping_address_incomplete, Toast.LENGTH_LONG).show();
            return;
        }
        // Only US addresses are checked against the known states.
        if (address.isUS() && !ShippingAddressManager.getInstance().isKnownState(address.state)) {
            Toast.makeText(this, R.string.shipping_address_unknown_state, Toast.LENGTH_LONG).show();
            return;
        }
        // Fixed at the time of the tap, for use in the callback.
        final boolean isEdit = editedAddress != null;
        ShippingAddressManager.getInstance().saveAddress(address, new SaveAddressCallback() {
            @Override
            public void onSaveSuccess(ShippingAddress currentAddress, boolean hasOldAddress, boolean isCartChanged, boolean freePromoIsRemoved, boolean alternateCartIsRemoved) {
                // The four flags are not used here. onAddressUpdated runs only for an edit and
                // comes before onAddressSaved, which runs for every save; then the screen closes.
                savedAddress = currentAddress;
                ShippingAddressCallback callback = ShippingAddressManager.getInstance().getCallback();
                if (callback != null) {
                    if (isEdit) {
                        callback.onAddressUpdated(currentAddress);
                    }
                    callback.onAddressSaved(currentAddress);
                }
                finish();
            }

            @Override
            public void onSaveError(String errorMessage) {
                // The screen stays open so the user can retry.
                Toast.makeText(ShippingAddressActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
