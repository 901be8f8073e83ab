// Stand-in for card.io's CardIOActivity (the card scanner). This machine has no camera: the scan
// ends cancelled (RESULT_CANCELED, no card) unless a test's own call scanNextCard(card) handed in
// the card that the next scan reads.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CardIOActivity extends Activity {
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
    public static final int RESULT_CARD_INFO = Activity.RESULT_FIRST_USER + 1;

    private static CreditCard nextCard;

    /** Test hook: the card that the next scan reads. */
    public static synchronized void scanNextCard(CreditCard card) {
        nextCard = card;
    }

    private static synchronized CreditCard takeNextCard() {
        CreditCard card = nextCard;
        nextCard = null;
        return card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No request extras, such as the required-field flags, are read and no screen is shown,
        // because the activity finishes within onCreate.
        super.onCreate(savedInstanceState);
        CreditCard card = takeNextCard();
        if (card == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_SCAN_RESULT, card);
            setResult(RESULT_CARD_INFO, data);
        }
        finish();
    }
}
