// Stand-in for Braintree's ThreeDSecure: the lookup always completes; the verification is declined
// (an error) unless BraintreeFragment.approveNextPayment() was called, which yields a verified
// CardNonce.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.ThreeDSecureLookupListener;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.ThreeDSecureInfo;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecureRequest;

import java.util.UUID;

import sdkstubs.MainThread;

public class ThreeDSecure {
    public static void performVerification(BraintreeFragment fragment, final ThreeDSecureRequest request,
                                           final ThreeDSecureLookupListener listener) {
        // The lookup is built locally with a random transaction id; Braintree's
        // performVerification asks its gateway for it.
        final ThreeDSecureLookup lookup = new ThreeDSecureLookup(
                "2".equals(request.getVersionRequested()) ? "2.1.0" : "1.0.2", UUID.randomUUID().toString());
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onLookupComplete(request, lookup);
            }
        });
    }

    public static void continuePerformVerification(BraintreeFragment fragment, ThreeDSecureRequest request,
                                                   ThreeDSecureLookup lookup) {
        if (!BraintreeFragment.takeApproval()) {
            fragment.postDeclined("3D Secure authentication failed");
            return;
        }
        fragment.postNonce(new CardNonce(BraintreeFragment.newNonce(), "0000", "Unknown",
                new ThreeDSecureInfo(lookup.getThreeDSecureVersion(), true)));
    }
}
