/*
 * Reformats an EditText's text after each edit with a CardNumberFormatter and the current country
 * code. Under the isNL condition it also resets a single length filter from the formatter's
 * maximum for the current text. Any exception thrown during this is sent to PhotobookLogger rather
 * than passed on.
 */
package com.zalrolix.wrenda.helper;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CardNumberFormatter;

public class AddressTextWatcher implements TextWatcher {
	protected EditText editText;
	protected CardNumberFormatter addressValidator;
	
	public AddressTextWatcher(EditText editText, CardNumberFormatter validator) {
		this.editText = editText;
		this.addressValidator = validator;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
		try{
			if (TextUtils.isEmpty(s.toString()))
				return;
	
			if (AppStrings.isNL()) {
				// The watcher detaches itself around each change it makes, so its own edits do not
				// trigger afterTextChanged again; setFilters replaces any filters already on the
				// field.
				editText.removeTextChangedListener(this);
				
				int length = addressValidator.getMaxLength(s.toString(), AppStrings.getCountryCode());			
				InputFilter[] filerArray = new InputFilter[1];
	            filerArray[0] = new InputFilter.LengthFilter(length);
	            editText.setFilters(filerArray);
				
				editText.addTextChangedListener(this);
			}
	
			String formattedString = addressValidator.format(s.toString(), AppStrings.getCountryCode());
	
			// Text is replaced only when formatting changes it, so text that is already formatted
			// is not rewritten.
			if (!formattedString.equals(s.toString())) {
				editText.removeTextChangedListener(this);
	
				s.clear();
				s.append(formattedString);
	
				editText.addTextChangedListener(this);
			}
			
		}catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
		}
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
}
