/*
 * Holds the raw ELV form fields and checks them in a fixed order, returning the message resource
 * of the first failure. Saved details loosen the checks: the numbers are only required to be
 * present, since they arrive masked.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.text.TextUtils;

import com.zalrolix.wrendafr.R;

/**
 * The direct debit (ELV) details of the ELV form: account holder, account number (typed twice),
 * bank name, bank code and bank town, and the agreement id of details saved with the account.
 */
public class ElvFormData {

    /** German bank codes (BLZ) have eight digits. */
    private static final int BANK_LOCATION_ID_LENGTH = 8;

    /**
     * The fields are public and may be null; validate treats null the same as empty.
     */
    public String accountHolderName;
    public String accountNumber;
    public String confirmAccountNumber;
    public String bankName;
    public String bankLocationId;
    public String bankLocation;
    public String rechargeAgreementId;

    /**
     * Checks the fields in form order. Saved details show their numbers masked, so for them only
     * presence is checked and the repeated account number is not asked for.
     *
     * @return 0 when the details are complete, else the string resource of the first problem
     */
    public int validate(boolean savedInfo) {
        // The trim makes a whitespace-only value count as empty.
        if (TextUtils.isEmpty(trim(accountHolderName))) {
            return R.string.elv_accountHolderName_invalid;
        }
        // For new details the number must be digits only after trimming. For example, "12 34"
        // fails because of the inner space, while " 1234 " passes.
        if (TextUtils.isEmpty(trim(accountNumber)) || (!savedInfo && !isDigits(accountNumber))) {
            return R.string.elv_bankAccountNumber_invalid;
        }
        // Saved details skip this field entirely; new details need it present, and only presence
        // is checked here.
        if (!savedInfo && TextUtils.isEmpty(trim(confirmAccountNumber))) {
            return R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
        }
        if (TextUtils.isEmpty(trim(bankName))) {
            return R.string.elv_bankName_invalid;
        }
        if (TextUtils.isEmpty(trim(bankLocationId))) {
            return R.string.elv_bankLocationId_invalid;
        }
        // For new details the code must be eight digits after trimming. "1234567" (seven) and
        // "1234567A" both give the length message, and the empty case was already caught one step
        // earlier.
        if (!savedInfo && (!isDigits(bankLocationId) || bankLocationId.trim().length() != BANK_LOCATION_ID_LENGTH)) {
            return R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
        }
        if (TextUtils.isEmpty(trim(bankLocation))) {
            return R.string.elv_bankLocation_invalid;
        }
        // Zero is never a string resource id, so callers test for 0 to mean valid.
        return 0;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Callers pass only values already known to be non-empty, so the trim here never sees null;
     * Character.isDigit also accepts non-ASCII digits.
     */
    private static boolean isDigits(String value) {
        String text = value.trim();
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
