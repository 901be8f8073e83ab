package com.zalrolix.wrenda.workflow.pages.payment;

import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;

import org.json.JSONObject;

/**
 * The screen a checkout submitter reports to: the progress while the order is sent, the server's
 * answer (paid, or a redirect the page resolves), an error answer and a request that got none.
 */
public interface PaymentPage {

    /** The order (card, ELV, nonce) is being sent. */
    void showPaymentProgress();

    /** A local payment (iDEAL, Bancontact, P24, Sofort) is being prepared with the bank. */
    void showBankConnectingProgress();

    /** The server accepted the request; the response tells whether it is paid or needs a step. */
    void processSucceededResult(JSONObject response, CheckoutFactory.PaymentMethod method);

    /** The server answered with an error body. */
    void processFailedResult(JSONObject response);

    /** The request produced no answer. */
    void onPaymentNetworkError();
}
