/*
 * Launches the card.io scanner and turns its result into a CreditCardResponse returned as an
 * activity result. showCardio starts the scan through the activity given to the constructor;
 * onActivityResult builds the response with saveCardData and finishes with a "success" extra and,
 * when a card was read, "cardData". The primary-card flag is a static field, so every instance
 * shares the value from the most recent constructor.
 */
package com.ixdevik.blockid.creditCard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.ixdevik.blockid.creditCard.data.CreditCardResponse;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.ArrayList;

public class ScanCreditCard extends Activity {

    /**
     * Either this code or REQUEST_AUTOTEST is accepted as a scan result in onActivityResult; any
     * other code finishes with success false.
     */
    private static final int REQUEST_SCAN = 104;
    private static final int REQUEST_AUTOTEST = 105;
    private static Boolean isNewCard = false;
    private static Boolean isPrimary = isNewCard;
    private Context context;
    private Activity activity;
    private ArrayList<CreditCardResponse> creditCardsArray;
    private View view;

    public ScanCreditCard(Activity activity, Context context, Boolean isPrimary) {
        this.context = context;
        this.activity = activity;
        this.isPrimary = isPrimary;
    }

    public void showCardio() {
        // Asks card.io to scan the expiry date and require it, and also to require CVV and
        // cardholder name, with English text, a green guide frame and the card image returned.
        Intent scanIntent = new Intent(context,
                CardIOActivity.class).putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
                .putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
                .putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, "en")
                .putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.GREEN)
                .putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);

        // The result is delivered to the passed activity's onActivityResult with REQUEST_SCAN.
        activity.startActivityForResult(scanIntent, REQUEST_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only when the intent carries card.io's scan-result extra; a cancelled
        // scan with no data takes the else branch.
        if ((requestCode == REQUEST_SCAN || requestCode == REQUEST_AUTOTEST) && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            CreditCardResponse creditCardResponse = null;
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                creditCardResponse = saveCardData(scanResult);
                data = new Intent();
                data.putExtra("success", true);
                data.putExtra("cardData", creditCardResponse);
                // The result code is RESULT_OK on every path, so callers must read the boolean
                // "success" extra to tell a scan from a failure.
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                data = new Intent();
                data.putExtra("success", false);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("success", false);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    // Builds a CreditCardResponse from the scanned card
    @SuppressWarnings("deprecation")
    public CreditCardResponse saveCardData(CreditCard scanResult) {
        final CardType cardtype = scanResult.getCardType();
        final String cardNumberRedacted = scanResult.getRedactedCardNumber();
        final String cardNumber = scanResult.getFormattedCardNumber();
        CreditCardResponse creditCardResponse;
        // The flag the scanner was constructed with.
        boolean isPrimary = ScanCreditCard.isPrimary;

        cardtype.imageBitmap(context);
        String creditcardInfo = "";
        String creditCardMonth = "";
        String creditCardYear = "";
        String creditcardCVV = "";
        creditcardInfo += "Number: " + cardNumber + "\n";
        // Expiry fields stay empty strings unless card.io marks the expiry valid; String.valueOf
        // adds no zero padding, so month 7 becomes "7", not "07".
        if (scanResult.isExpiryValid()) {
            creditCardMonth = String.valueOf(scanResult.expiryMonth);
            creditCardYear = String.valueOf(scanResult.expiryYear);
            creditcardInfo += "expiry: " + creditCardMonth + "/" + creditCardYear + "\n";
        }
        if (scanResult.cvv != null) {
            creditcardCVV = scanResult.cvv;
            creditcardInfo += "cvv: " + creditcardCVV + "\n";
        }
        // The logo is always passed as an empty string; the redacted number goes in second and the
        // formatted full number third, matching the constructor's order.
        creditCardResponse = new CreditCardResponse("", cardNumberRedacted, cardNumber, creditCardMonth, creditCardYear, creditcardCVV, isPrimary);
        return creditCardResponse;
    }

    public interface CreditCardCommunicator {

        // Called when the card details were scanned successfully.
        public void resultSuccess(CreditCardResponse creditCardResponse);

        // Called when the card scan failed.
        public void resultfailure();
    }
}
