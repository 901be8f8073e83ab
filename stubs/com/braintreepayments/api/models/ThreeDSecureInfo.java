// Stand-in for Braintree's ThreeDSecureInfo: the 3D Secure outcome of a card nonce.
package com.braintreepayments.api.models;

public class ThreeDSecureInfo {
    private final String threeDSecureVersion;
    private final boolean liabilityShifted;

    public ThreeDSecureInfo(String threeDSecureVersion, boolean liabilityShifted) {
        this.threeDSecureVersion = threeDSecureVersion;
        this.liabilityShifted = liabilityShifted;
    }

    public String getThreeDSecureVersion() {
        return threeDSecureVersion;
    }

    public boolean isLiabilityShifted() {
        return liabilityShifted;
    }

    /**
     * Mirrors isLiabilityShifted here; Braintree's ThreeDSecureInfo keeps a separate flag for
     * whether a shift was possible.
     */
    public boolean isLiabilityShiftPossible() {
        return liabilityShifted;
    }
}
