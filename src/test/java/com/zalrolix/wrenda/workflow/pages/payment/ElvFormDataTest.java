/*
 * Checks ElvFormData.validate on the bank code. For new details (false), seven digits give the
 * length error resource and eight digits give 0. For saved details (true), a masked and longer
 * code also gives 0.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import static org.junit.Assert.assertEquals;

import com.zalrolix.wrendafr.R;

import org.junit.Test;

public class ElvFormDataTest {

    /**
     * Every other field is filled and the account numbers match, so only the bank code decides the
     * result.
     */
    private static ElvFormData details(String bankCode) {
        ElvFormData data = new ElvFormData();
        data.accountHolderName = "Anna Weber";
        data.accountNumber = "1234567890";
        data.confirmAccountNumber = "1234567890";
        data.bankName = "Sparkasse";
        data.bankLocationId = bankCode;
        data.bankLocation = "Berlin";
        return data;
    }

    @Test
    public void aNewBankCodeNeedsEightDigitsWhileSavedDetailsPass() {
        assertEquals(R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR, details("1002005").validate(false));
        assertEquals(0, details("10020050").validate(false));
        // Saved details come back masked and longer; only their presence counts.
        assertEquals(0, details("••••••••0050").validate(true));
    }
}
