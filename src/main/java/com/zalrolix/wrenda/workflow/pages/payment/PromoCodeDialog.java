/*
 * Dialog that either applies a new promo code to the cart or removes the one already set,
 * depending on the hasPromoCode argument. onCreate reads the order summary and that flag from the
 * arguments, and onCreateView builds the matching mode. applyPromoCode is reached from the main
 * button or the keyboard send action; it writes to the cart's promo code object, notifies the
 * listener and closes the dialog.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendafr.R;

public class PromoCodeDialog  extends DialogFragment {

	protected CartSummary orderSummary;
	protected EditText promoCodeField;
	protected TextView descriptionView;
	public PaymentListener listener = null;
	protected boolean hasPromoCode = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing argument bundle or a wrong type is logged. hasPromoCode then stays false, so
		// the dialog opens in enter mode.
		try
		{
			orderSummary = (CartSummary)getArguments().getSerializable("OrderSummary");
			hasPromoCode = getArguments().getBoolean("hasPromoCode");

		}
		catch (Exception ex)
		{
			PhotobookLogger.sendExceptionToGA(ex);
		}

		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
		// Keeps the soft keyboard hidden when the dialog opens; the window changed is the host
		// activity's.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_promo_code, null);

		descriptionView = (TextView)root.findViewById(R.id.editText1);
		promoCodeField = (EditText)root.findViewById(R.id.text_promo_code);
		promoCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's send action applies the code like the button; other actions fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					applyPromoCode();
					return true;
				}
				return false;
			}
		});
		// In remove mode the field is filled with the current code but hidden, and the description
		// names the code that will be removed.
		if (hasPromoCode) {
			promoCodeField.setText(PBCart.getInstance().getPromoCodeObject().getCode());
		}

		if (hasPromoCode) {
			descriptionView.setText(getString(R.string.TXT_REMOVECODE, PBCart.getInstance().getPromoCodeObject().getCode()));
			promoCodeField.setVisibility(View.GONE);
		}
		else {
			descriptionView.setText(AppStrings.getString(R.string.DLG_TXT_PROMO_INVITE_CODE));
			promoCodeField.setVisibility(View.VISIBLE);
		}

		AppCompatButton enterButton = (AppCompatButton)root.findViewById(R.id.btnEnterPromoCode);
        AppCompatButton cancelButton = (AppCompatButton)root.findViewById(R.id.btnCancel);
		if (enterButton != null) {
			// Both modes apply the same tint; only the label changes between apply and remove.
			if (!hasPromoCode) {
                ViewCompat.setBackgroundTintList(enterButton, ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                if (cancelButton != null) {
                    ViewCompat.setBackgroundTintList(cancelButton, ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                }
				enterButton.setText(R.string.apply);
			}
			else {
				ViewCompat.setBackgroundTintList(enterButton, ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                if (cancelButton != null) {
                    ViewCompat.setBackgroundTintList(cancelButton, ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                }
				enterButton.setText(R.string.str_remove);
			}
			enterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyPromoCode();
				}
			});
		}

		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		return root;
	}

	public void applyPromoCode() {
		// Remove mode sets the cart's code to an empty string and notifies the listener the same
		// way as applying.
		if (hasPromoCode) {
			PBCart.getInstance().getPromoCodeObject().setCode("");
			if (listener != null) {
				listener.onToggleChanged(false);
			}
		}
		else {
			String promocode = promoCodeField.getEditableText().toString();
			// Surrounding spaces are dropped, so ' SAVE10 ' becomes 'SAVE10'. Blank input stores
			// nothing and notifies no listener, but the dialog still closes.
			promocode = promocode.trim();
			if (!promocode.isEmpty()) {
				PBCart.getInstance().getPromoCodeObject().setCode(promocode);
				DisplayUtils.hideSoftKeyboard(getContext(), promoCodeField);
				if (listener != null) {
					listener.onToggleChanged(false);
				}
			}
		}
		// Runs on every path, so the dialog closes even when nothing was applied.
		dismiss();
	}

}
