// Stand-in for PayPal One Touch's Request: a PayPal approval request.
package com.paypal.android.sdk.onetouch.core;

import java.util.UUID;

public abstract class Request {
    private final String clientMetadataId = UUID.randomUUID().toString();

    public String getClientMetadataId() {
        return clientMetadataId;
    }

    /** The approval page of this request (on this machine: a stand-in scheme, no PayPal host). */
    public abstract String getApprovalUrl();
}
