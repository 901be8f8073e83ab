/*
 * Activity that collects ELV bank account details, checks them and starts an ELV checkout through
 * the checkout factory chosen by the payment mode from the intent. On create it binds the six
 * input fields and, when stored details pass validation, keeps them in paymentInfo. The first
 * resume writes those details into the fields and only then attaches the clear-icon listeners and
 * text watchers. The first edit after that wipes every field and the stored agreement id. The pay
 * button is disabled while a submission runs and is re-enabled by each validation failure and by
 * the checkout failure, cancel and error callbacks.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrendafr.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

public class ELVInformationActivity extends PaymentActivity {
	public static String KEY_ACCOUNT_HOLDER_NAME = "elv_account_holder_name";
	public static String KEY_BANK_ACCOUNT_NUMBER = "elv_bank_account_number";
	public static String KEY_BANK_NAME = "elv_bank_name";
	public static String KEY_BANK_LOCATION_ID = "elv_bank_location_id";
	public static String KEY_BANK_LOCATION = "elv_bank_location";
	
	public static String ELV_INFORMATION_TAG ="ELVINFORMATION";

	/**
	 * Holds the form values; filled from stored details in initBraintree and overwritten from the
	 * fields on each submit.
	 */
	private ElvFormData paymentInfo = new ElvFormData();

	/**
	 * Passed to handlePostUpsell once the order is placed.
	 */
	private CheckoutFactory.PaymentMethod paymentMethod2 = CheckoutFactory.PaymentMethod.ELV;
	private EditText accountHolderField = null;
	private EditText accountNumberField = null;
	private EditText confirmAccountNumberField = null;
	private EditText bankNameField = null;
	private EditText bankLocationIdField = null;
	private EditText bankLocationField = null;
	/**
	 * Makes setupCardInputs run its wipe only once, which also stops the wipe's own setText calls
	 * from re-entering it through the watchers.
	 */
	private boolean fieldsCleared = false;
	/**
	 * True while the fields show stored details that passed validation. The first edit clears it.
	 * Its value is also the flag passed to validate on submit.
	 */
	private boolean hasSavedInfo = false;
	/**
	 * Guards onResume so the prefill and the listener setup happen on the first resume only, not
	 * again when the activity returns from the background.
	 */
	private boolean watchersAttached = false;
	/**
	 * Shared by all fields. Each setupClearableField call reloads it, and the listeners read this
	 * field, so every field shows and hit-tests the drawable from the last call.
	 */
	private Drawable clearIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elv_details);
		// read the parameters
		Intent intent = getIntent();
		Bundle intentBundle = intent.getExtras();
		intentBundle.setClassLoader(getClass().getClassLoader());
		if (intent != null) {
			// Each extra is applied only when present; missing ones leave the inherited fields
			// unchanged. The original order id is always assigned, possibly as null.
			Serializable _summary = intentBundle.getSerializable("OrderSummary");
			if (_summary != null) {
				this.orderSummary = (CartSummary) _summary;
			}
			Serializable _cartType = intentBundle.getSerializable("INTENT_PARAM_PRODUCT");
			if (_cartType != null) {
				this.cartType = (CheckoutFactory.UpsellType)_cartType;
			}
			this.originalOrderId = intentBundle.getString("INTENT_PARAM_ORDER_ID");
			Serializable _paymentMode = intentBundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
			if (_paymentMode != null) {
				this.paymentMode = (CheckoutFactory.CheckoutType)_paymentMode;
			}
		}
		initBraintree();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Payment goes through the on-screen pay button, so the parent's submitMenuItem is hidden
		// here.
		boolean isCreated= super.onCreateOptionsMenu(menu);
		if (submitMenuItem != null) {
			submitMenuItem.setVisible(false);
		}
		return isCreated;
	}
	
	private void initBraintree() {
		// --- show action bar
		AppContext.CommonSetActionbarIcon(this);
		this.getSupportActionBar().b(true);
		setTitle(R.string.title_activity_elv);

		this.accountHolderField = (EditText)findViewById(R.id.elv_account_holder_name);
		this.accountNumberField = (EditText)findViewById(R.id.elv_bank_account_number);
		this.confirmAccountNumberField = (EditText)findViewById(R.id.elv_bank_account_number2);
		this.bankNameField = (EditText)findViewById(R.id.elv_bank_name);
		this.bankLocationIdField = (EditText)findViewById(R.id.elv_bank_location_id);
		this.bankLocationField = (EditText)findViewById(R.id.elv_bank_location);

        RelativeLayout submitButton = (RelativeLayout) findViewById(R.id.btnCreditCardPay);
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling first blocks a second tap while validation and the checkout
                    // request run. The failure paths and checkout callbacks turn it back on.
                    findViewById(R.id.btnCreditCardPay).setEnabled(false);
                    showGooglePayButton();
                }
            });
        }

		hasSavedInfo = false;
		// Stored details are loaded only when DeveloperPreference reports ready; otherwise the
		// form starts empty.
		if (DeveloperPreference.isReady()) {
			HashMap<String, String> elvDetail = AccountManager.getELVInforamtions();
			if (elvDetail != null) {
				if (paymentInfo == null) {
					paymentInfo = new ElvFormData();
				}
				paymentInfo.accountHolderName = (String)elvDetail.get("accountHolderName");
				paymentInfo.accountNumber = (String)elvDetail.get("accountNumber");
				paymentInfo.bankName = (String)elvDetail.get("bankName");
				paymentInfo.bankLocationId = (String)elvDetail.get("bankLocationId");
				paymentInfo.bankLocation = (String)elvDetail.get("bankLocation");
				paymentInfo.rechargeAgreementId = (String)elvDetail.get("recharge_agreement_id");
				// validate returns 0 when the details pass and a string resource id otherwise.
				// Here it is called with the saved-details flag set.
				hasSavedInfo = paymentInfo.validate(true) == 0;
				if (hasSavedInfo) {
					InputFilter[] FilterArray = new InputFilter[1];
					// A stored bank location id may be up to 40 characters. setupCardInputs
					// narrows the limit to 8 once the user starts typing new details.
					FilterArray[0] = new InputFilter.LengthFilter(40);
					this.bankLocationIdField.setFilters(FilterArray);
				}
			}
		}
	}


	private void setupClearableField(final EditText field, int eType) {
		field.setInputType(eType);

		clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

		// Starts with no icon; afterTextChanged adds it once the field holds text.
		field.setCompoundDrawables(null, null, null, null);

		field.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Index 2 is the right-hand drawable; when it is absent there is nothing to tap.
				if ((field.getCompoundDrawables()[2]) == null) {
					return false;
				}
				// Only the finger lift is checked, so one tap clears the field once, not on both
				// down and up.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// A tap on the clear icon empties the field
				if (event.getX() > field.getWidth() - field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
					// Example: width 600, right padding 20 and icon width 40 give a hit zone for x
					// above 540. Setting empty text also fires afterTextChanged, which runs the
					// one-time wipe if stored details are shown.
					field.setText("");
					field.setCompoundDrawables(null, null, null, null);
				}
				// Returns false on every path so the EditText still handles the touch itself, such
				// as placing the cursor.
				return false;
			}
		});

		field.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The first change to any field while stored details are shown wipes them all. The
				// flag is cleared only after the call, because setupCardInputs' own setText calls
				// come back into this watcher.
				if (hasSavedInfo) {
					setupCardInputs();
					hasSavedInfo = false;
				}
				final boolean isClear = field.getText().toString().equals("");
				// Shows the clear icon on the right only while the field is non-empty.
				field.setCompoundDrawables(null, null, isClear?null:clearIcon, null);
			}
		});

	}
	
	@Override
	protected void onResume() {
		// An exception during prefill or setup is printed, and super.onResume still runs.
		try
		{
			if (hasSavedInfo && !watchersAttached)
			{
		        // Null or empty stored values leave a field untouched. The stored account number
		        // fills both the number field and its confirmation.
		        if ((paymentInfo.accountHolderName != null) && (!paymentInfo.accountHolderName.isEmpty()) && (accountHolderField != null))
			    {
		        	accountHolderField.setText(paymentInfo.accountHolderName);
			    }
		        if ((paymentInfo.accountNumber != null) && (!paymentInfo.accountNumber.isEmpty()) && (accountNumberField != null))
			    {
		        	accountNumberField.setText(paymentInfo.accountNumber);
			    }
		        if ((paymentInfo.accountNumber != null) && (!paymentInfo.accountNumber.isEmpty()) && (confirmAccountNumberField != null))
			    {
		        	confirmAccountNumberField.setText(paymentInfo.accountNumber);
			    }
		        if ((paymentInfo.bankName != null) && (!paymentInfo.bankName.isEmpty()) && (bankNameField != null))
			    {
		        	bankNameField.setText(paymentInfo.bankName);
			    }
		        if ((paymentInfo.bankLocationId != null) && (!paymentInfo.bankLocationId.isEmpty()) && (bankLocationIdField != null))
			    {
		        	bankLocationIdField.setText(paymentInfo.bankLocationId);
			    }
		        if ((paymentInfo.bankLocation != null) && (!paymentInfo.bankLocation.isEmpty()) && (bankLocationField != null))
			    {
		        	bankLocationField.setText(paymentInfo.bankLocation);
			    }
			}
			// Watchers are attached once, after the prefill, so the prefill's setText calls do not
			// trigger the wipe in afterTextChanged.
			if (!watchersAttached) {
			watchersAttached = true;
			if (accountHolderField != null) {
				setupClearableField(accountHolderField, InputType.TYPE_CLASS_TEXT);
				}
			if (accountNumberField != null) {
				setupClearableField(accountNumberField, InputType.TYPE_CLASS_NUMBER);
				}
			if (confirmAccountNumberField != null) {
				setupClearableField(confirmAccountNumberField, InputType.TYPE_CLASS_NUMBER);
				}
			if (bankNameField != null) {
				setupClearableField(bankNameField, InputType.TYPE_CLASS_TEXT);
				}
			if (bankLocationIdField != null) {
				setupClearableField(bankLocationIdField, InputType.TYPE_CLASS_NUMBER);
				}
			if (bankLocationField != null) {
				setupClearableField(bankLocationField, InputType.TYPE_CLASS_TEXT);
				}
			}
		}
        catch (Exception exp){
        	exp.printStackTrace();
        }
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hides the keyboard of whichever view has focus before the activity leaves the screen.
		DisplayUtils.hideSoftKeyboard(ELVInformationActivity.this, ELVInformationActivity.this.getCurrentFocus());

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		// Reports every item as handled, including ones it ignores.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Any configuration change puts the screen back to portrait; errors are only logged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}
    
	/**
	 * Copies each bound field into paymentInfo and validates it. If the details pass and both
	 * account numbers match, it starts the checkout. Every path returns false.
	 */
	private boolean showGooglePayButton() {

		try {
			if (paymentInfo == null) {
				paymentInfo = new ElvFormData();
			}
			if (accountHolderField != null) {
				paymentInfo.accountHolderName = accountHolderField.getEditableText().toString();
			}
			if (accountNumberField != null) {
				paymentInfo.accountNumber = accountNumberField.getEditableText().toString();
			}
			if (confirmAccountNumberField != null) {
				paymentInfo.confirmAccountNumber = confirmAccountNumberField.getEditableText().toString();
			}
			if (bankNameField != null) {
				paymentInfo.bankName = bankNameField.getEditableText().toString();
			}
			if (bankLocationIdField != null) {
				paymentInfo.bankLocationId = bankLocationIdField.getEditableText().toString();
			}
			if (bankLocationField != null) {
				paymentInfo.bankLocation = bankLocationField.getEditableText().toString();
			}
			// A non-zero code is a string resource id. It picks the field to focus and becomes the
			// toast text; for example, elv_bankName_invalid focuses the bank name field.
			int validateCode = paymentInfo.validate(hasSavedInfo);
			if (validateCode != 0) {
				if (validateCode == R.string.elv_bankAccountNumber_invalid) {
					accountNumberField.requestFocus();
				} else if (validateCode == R.string.elv_accountHolderName_invalid) {
					accountHolderField.requestFocus();
				} else if (validateCode == R.string.elv_bankName_invalid) {
					bankNameField.requestFocus();
				} else if ((validateCode == R.string.elv_bankLocationId_invalid)
						|| (validateCode == R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR)) {
					bankLocationIdField.requestFocus();
				} else if (validateCode == R.string.elv_bankLocation_invalid) {
					bankLocationField.requestFocus();
				} else if (validateCode == R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID) {
					confirmAccountNumberField.requestFocus();
				}
				ToastHelper.makeText(this, getResources().getString(validateCode), Toast.LENGTH_LONG).show();
				this.findViewById(R.id.btnCreditCardPay).setEnabled(true);
				return false;
			}
			// The repeat check ignores letter case, so only entries that still differ after case
			// is ignored are rejected.
			if ((accountNumberField != null) && (confirmAccountNumberField != null)) {
				if (accountNumberField.getEditableText().toString()
						.compareToIgnoreCase(confirmAccountNumberField.getEditableText().toString()) != 0) {
					confirmAccountNumberField.requestFocus();
					ToastHelper
							.makeText(
									this,
									getResources().getString(
											R.string.DLG_TEXT_Bank_Account_Number_NOT_MATCH),
									Toast.LENGTH_LONG).show();
					this.findViewById(R.id.btnCreditCardPay).setEnabled(true);
					return false;
				}
			}
			requestGooglePayment();
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
		return false;
	}

	private void requestGooglePayment() {

		try {
			// The dialog is reused across attempts and cannot be cancelled, so the user waits for
			// a checkout callback.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(R.string.TXT_ELV_CONNECTING);

			progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
			progressDialog.setCancelable(false);
			progressDialog.show();
			isTestCard = false;
			// The factory is picked by paymentMode, which the alternative-checkout callbacks reset
			// to NORMAL. The agreement id is the stored one, or empty after the wipe.
			CheckoutFactory.getCheckoutFactory(this.paymentMode)
					.checkoutWithElv(this, paymentInfo.accountHolderName, paymentInfo.accountNumber, paymentInfo.bankLocation, 
					paymentInfo.bankLocationId, paymentInfo.bankName, paymentInfo.rechargeAgreementId, originalOrderId, 
					UpsellManager.getInstance().isUpsellMode(), cartType);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			// Re-enables the pay button only when starting the request throws; later outcomes
			// arrive through the callbacks.
			this.findViewById(R.id.btnCreditCardPay).setEnabled(true);
		}
	}

	public void onCheckoutFailed() {
		this.findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	public void onCheckoutCancelled() {
		this.findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	public void onOrderLineUpdated(JSONObject orderLineJson) {
	}


	public void onCheckoutError() {
		this.findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void processFailedResult(JSONObject response) {
		// Server-reported failures and network errors both end by re-enabling the pay button after
		// the parent's handling.
		super.processFailedResult(response);
		onCheckoutError();
	}

	@Override
	public void onPaymentNetworkError() {
		super.onPaymentNetworkError();
		onCheckoutFailed();
	}

	public void onOrderPlaced(JSONObject orderLineJson, String orderId) {
		// Hands the placed order to the parent's post-upsell handling, labelled ELV.
		handlePostUpsell(orderLineJson, "ELV", this.paymentMethod2);
	}

	@Override
	public void onDataChanged(Observable observable, Object data) {
		try {
			// Keeps the pay button enabled only while a network is available.
			if (!DisplayUtils.isNetworkAvailable(this)) {
				findViewById(R.id.btnCreditCardPay).setEnabled(false);
			} else {
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
			}
		} catch (Exception ex) {
			PhotobookLogger.sendExceptionToGA(ex);
		}
	}

	// Editing a field discards all saved details once
	private void setupCardInputs() {
        if (!fieldsCleared) {
		    // The flag is set before the setText calls, because each call fires a watcher that
		    // calls back into this method.
		    fieldsCleared = true;
		    accountHolderField.setText("");
		    accountNumberField.setText("");
		    confirmAccountNumberField.setText("");
		    bankNameField.setText("");
		    bankLocationIdField.setText("");
		    InputFilter[] filterArray = new InputFilter[1];
		    // New details get an 8-character limit on the bank location id, replacing the 40 set
		    // for stored details.
		    filterArray[0] = new InputFilter.LengthFilter(8);
		    this.bankLocationIdField.setFilters(filterArray);
		    bankLocationField.setText("");
		    if (paymentInfo != null) {
			    // Emptying the agreement id means the checkout call receives an empty value
			    // instead of the stored one.
			    paymentInfo.rechargeAgreementId = "";
		    }
        }
	}

	public void onAlternativeCheckoutFailed() {
		// Falls back to the normal checkout type, so the next submit uses the normal checkout
		// factory.
		this.paymentMode = CheckoutFactory.CheckoutType.NORMAL;
	}

	public void onAlternativeCheckoutCancelled() {
		this.paymentMode = CheckoutFactory.CheckoutType.NORMAL;
	}
}
