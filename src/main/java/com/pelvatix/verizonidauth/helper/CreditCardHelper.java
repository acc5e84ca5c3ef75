/*
 * Enrolls, lists, sets as primary and removes credit cards for a user from an identity screen. A
 * toggle and a row open either a card scanner (when no card is enrolled) or the card list
 * activity. A scan result, makePrimary and removeCard each rebuild the card list, Base64-encode it
 * into "creditCardData" of the stored registration JSON, encrypt it and pass it to
 * updateUserEnrolledData. That method observes the REST response and, only on code "200", applies
 * the change to local keychain storage, saves the sent registration and refreshes the
 * "isCreditCardEnrolled" preference. The starting call must set cardAction, the recorded positions
 * and the card fields before the request, because the response observer reads them later.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.creditCard.ScanCreditCard;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.toggleButton.LabeledSwitch;
import com.pelvatix.verizonidauth.helper.toggleButton.OnToggledListener;
import com.pelvatix.verizonidauth.model.CCardModel;
import com.pelvatix.verizonidauth.ui.CreditCardActivity;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds per-screen state that links a starting action to the later response callback, so one
 * instance should serve one screen at a time.
 */
public class CreditCardHelper {
    private ProgressDialog progressDialog;
    private View view_enroll_credit_card;

    //credit card
    private ScanCreditCard scanCreditCard;
    private boolean isPrimary;
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    private String redactedCardNumber;
    private String creditCardNumber;
    private String expiryMonth;
    private String expiryYear;
    private String cvv;
    private String logoString;
    private JSONObject storedRegistrationJSON;
    /**
     * Static, so it is shared by every instance; it is reloaded from KeyChainService in
     * setCRClickListener, getNumberOfCards, makePrimary, removeCard and after a successful update,
     * and saveCardData reads its size to decide whether a new card may be primary.
     */
    static ArrayList<CCardModel> creditCardsArray;
    private View v;
    private Context context;
    private Activity activity;
    private LabeledSwitch mSwitch_btn_creditcard;
    private TextView txtCC;
    public Boolean isListPage = false;
    /**
     * Recorded by removeCard before the request and used by the success handler to delete the same
     * index from local storage.
     */
    private int removeCardPosition = 0;
    /**
     * Recorded by makePrimary and used by the success handler to mark exactly that index as
     * primary in local storage.
     */
    private int primaryCardPosition = 0;
    private Boolean isDriverLicenseEnrolled;
    private Boolean isPassportEnrolled;
    /**
     * Selects the success branch: "" adds the scanned card, "delete" removes the card at
     * removeCardPosition, and "primary" moves the primary flag to primaryCardPosition.
     */
    public String cardAction = "";
    /**
     * Decides whether a tap opens the card list (true) or the scanner (false); it is only changed
     * in setCRClickListener.
     */
    private Boolean isCreditCardEnrolled = false;


    /**
     * The progress dialog cannot be cancelled, so it stays up until the response observer hides
     * it.
     */
    public CreditCardHelper(View v, Context context, Activity activity, Boolean isListPage) {
        this.v = v;
        this.context = context;
        this.activity = activity;
        this.isListPage = isListPage;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
    }

    /**
     * Returns the fields from the last saveCardData call; before any scan the strings are null and
     * isPrimary is false.
     */
    public CCardModel getCardDetails() {
        return new CCardModel(logoString, redactedCardNumber, creditCardNumber, expiryMonth, expiryYear, cvv, isPrimary);
    }

    /**
     * Works only after setCRSwitch, because that is where the switch field is assigned.
     */
    public void removeCardSwitch() {
        mSwitch_btn_creditcard.setOn(false);
    }

    /**
     * Binds the switch, the enroll row and the label from v and then wires their listeners, so
     * call it before removeCardSwitch or any tap.
     */
    public void setCRSwitch() {
        mSwitch_btn_creditcard = v.findViewById(R.id.switch_btn_credit_card);
        view_enroll_credit_card = v.findViewById(R.id.dl_creditcard);
        txtCC = v.findViewById(R.id.txtCC);
        txtCC.setTypeface(Utils.setIdentityRowText(activity));
        setCRClickListener();
    }

    //credit card
    private void setCRClickListener() {
        // The preference is the starting value, but any card found in keychain storage forces it
        // to true and also writes true back to the preference; an empty list leaves the preference
        // as it was.
        isCreditCardEnrolled = SharedPrefsUtils.getBooleanPreference(activity, "isCreditCardEnrolled", false);
        creditCardsArray = KeyChainService.loadCreditCards(activity);
        if (creditCardsArray.size() > 0) {
            isCreditCardEnrolled = true;
            SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", true);
        }

        // The toggle and the row do the same thing: with a connection they route by the enrolled
        // flag, without one they show the connection message.
        mSwitch_btn_creditcard.setOn(isCreditCardEnrolled);
        mSwitch_btn_creditcard.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
                if (InternetNetworkUtil.isInternetConnected(activity))
                    creditCard(isCreditCardEnrolled);
                else
                    InternetNetworkUtil.showInternetMessage(activity);
                InternetNetworkUtil.openSettings(activity);
            }
        });
        view_enroll_credit_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetNetworkUtil.isInternetConnected(activity))
                    creditCard(isCreditCardEnrolled);
                else
                    InternetNetworkUtil.showInternetMessage(activity);
                InternetNetworkUtil.openSettings(activity);
            }
        });
    }

    /**
     * An enrolled user always sees the card list; otherwise scanning needs a completed
     * registration, and a toast is shown instead when it is missing.
     */
    private void creditCard(Boolean isEnrolled) {
        isDriverLicenseEnrolled = Utils.checkIfDLEnrolled(context);
        isPassportEnrolled = Utils.isPassportEnrolled(context);
        if (isEnrolled) {
            showCCardList();
        } else {
            if (Utils.isRegistrationComplete(context))
                scanCCard();
            else
                Toast.makeText(context, "Please complete your registration by scanning QR code first", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAlertForCardio(String title, Boolean isOn) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(activity);
        a_builder.setTitle(title);
        a_builder.setIcon(R.drawable.logo);
        a_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSwitch_btn_creditcard.setOn(isOn);
            }
        });
        AlertDialog alert = a_builder.create();
        alert.show();
    }

    /**
     * Starts the scanner; its result comes back through the activity's result callback, which has
     * to pass the Intent to showCardResult.
     */
    public void scanCCard() {
        //scan image
        scanCreditCard = new ScanCreditCard(activity, context, true);
        scanCreditCard.showCardio();
    }


    private void showCCardList() {
        Intent mIntent = new Intent(activity, CreditCardActivity.class);
        // Request code 105 is what the hosting activity sees in its result callback for the card
        // list screen.
        activity.startActivityForResult(mIntent,105);
    }

    //set Credit Card Scanning result
    private CreditCardHelperInterface creditCommunicator;

    /**
     * The communicator is stored first because saveCardData reports failures through it; if the
     * Intent is null or has no scan-result extra, nothing happens and no callback is made.
     */
    public void showCardResult(@Nullable Intent data,CreditCardHelperInterface creditCommunicator) {
        this.creditCommunicator = creditCommunicator;
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard cc = data.getParcelableExtra("io.card.payment.scanResult");
            saveCardData(cc, context, activity, true, true);
        }
    }
    /**
     * Linear search on the card number string; returns the first match, or null when the list is
     * empty or has no match.
     */
    private CCardModel findCardUsingIterator(String cardNumber, List<CCardModel> cCardModelList) {
        for (CCardModel cCardModel : cCardModelList) {
            if (cCardModel.getCardNumber().equals(cardNumber)) {
                return cCardModel;
            }
        }
        return null;
    }

    /**
     * The new card is primary only when no cards are stored yet. For example, with an empty
     * creditCardsArray the first scan gets isPrimary true, and with one stored card the next scan
     * gets isPrimary false.
     */
    private void saveCardData(CreditCard cc, Context context, Activity activity, Boolean isRestAPICalled, Boolean isPrimary) {
        CardType cardType = cc.getCardType();
        redactedCardNumber = cc.getRedactedCardNumber();
        creditCardNumber = cc.getFormattedCardNumber();
        expiryMonth = "";
        expiryYear = "";
        // A card's security code is never kept or sent, so the field stays empty.
        cvv = "";
        this.isPrimary = isPrimary;
        if (creditCardsArray.size() > 0) {
            this.isPrimary = false;
            isRestAPICalled = false;
        }
        // The card type's logo bitmap is stored as a Base64 string inside the card model, so the
        // list can show it without the scanner.
        Bitmap image = cardType.imageBitmap(context);
        logoString = Utils.encodeBase64Bitmap(image);
        String scanOutput = "Number: " + cc.getFormattedCardNumber() + "\n";
        // Expiry is filled only when the scanner reports it as valid; otherwise both parts stay
        // empty strings.
        if (cc.isExpiryValid()) {
            expiryMonth = String.valueOf(cc.expiryMonth);
            expiryYear = String.valueOf(cc.expiryYear);
            scanOutput += "expiry: " + expiryMonth + "/" + expiryYear + "\n";
        }
        List<CCardModel> list = KeyChainService.loadCreditCards(context);
        // A card whose number already exists in keychain storage is rejected with "Card already
        // exists." and no request is sent.
        CCardModel cCardModel = findCardUsingIterator(creditCardNumber, list);
        if (cCardModel == null) {
            try {
                // The full stored list plus the new card replaces "creditCardData" in the
                // registration JSON, which is then encrypted with the wallet key; storage is not
                // changed until the success handler runs.
                storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");

                List<CCardModel> cardList = KeyChainService.loadCreditCards(context);

                CCardModel cardObj = new CCardModel(logoString, redactedCardNumber, creditCardNumber, expiryMonth, expiryYear, cvv, this.isPrimary);
                cardList.add(cardObj);
                Gson gson = new Gson();
                String jsonCardList = gson.toJson(cardList);
                String encodedCardList = Utils.encodeStringBase64(jsonCardList);

                storedRegistrationJSON.put("creditCardData", encodedCardList);
                String jweEncryptedMessage = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(),context);
                updateUserEnrolledData(jweEncryptedMessage);
            } catch (Exception e) {
                Toast.makeText(context, "Credit card scanning failed.", Toast.LENGTH_LONG).show();
                creditCommunicator.resultFailure("Credit card scanning failed.");
            }
        } else {
            Toast.makeText(context, "Card already exists.", Toast.LENGTH_LONG).show();
            creditCommunicator.resultFailure("Card already exists.");
        }
    }

    /**
     * Reloads from storage on every call, so the count reflects saved cards even if another
     * instance changed them.
     */
    public int getNumberOfCards() {
        creditCardsArray = KeyChainService.loadCreditCards(activity);
        return creditCardsArray.size();
    }

    private void showUpdateHelperDialog(String msg) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(activity);
        a_builder.setTitle(msg);
        a_builder.setIcon(R.drawable.logo);
        a_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        a_builder.setCancelable(false);
        AlertDialog alert = a_builder.create();
        alert.show();
    }

    /**
     * Makes the card at index the only primary in the list that is sent. Every card is cleared
     * first and then the chosen one is set, so exactly one card ends up primary. Local storage
     * changes only after a 200 response, using primaryCardPosition. An out-of-range index throws,
     * and the exception message is reported through resultFailure.
     */
    public void makePrimary(int index, CreditCardHelperInterface creditCommunicator) {
        this.creditCommunicator = creditCommunicator;
        try {
            creditCardsArray = KeyChainService.loadCreditCards(activity);
            CCardModel cardModel = creditCardsArray.get(index);
            cardAction = "primary";
            // Example: for [A primary, B, C] and index 2, the list sent becomes [A false, B false,
            // C true], and primaryCardPosition becomes 2.
            if (!cardModel.isPrimary()) {
                for (int i = 0; i < creditCardsArray.size(); i++) {
                    CCardModel cardModel1 = creditCardsArray.get(i);
                    cardModel1.setPrimary(false);
                    creditCardsArray.set(i, cardModel1);
                }
                cardModel.setPrimary(true);
                creditCardsArray.set(index, cardModel);
                primaryCardPosition = index;

                // The registration JSON is read fresh from storage, and its card list is replaced
                // by the changed in-memory list before encryption.
                storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");

                /*Setting the list of credit card details to JSON*/
                storedRegistrationJSON.put("creditCardData", Utils.encodeStringBase64(new Gson().toJson(creditCardsArray)));

                String jweEncryptedMessage = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
                updateUserEnrolledData(jweEncryptedMessage);
            } else {
                creditCommunicator.resultFailure("Card is already primary");
            }
        } catch (Exception e) {
            e.printStackTrace();
            creditCommunicator.resultFailure(e.getMessage());
        }
    }

    /**
     * Removes the card at position from the list that is sent. Local card storage and the stored
     * registration change only after a 200 response, using removeCardPosition.
     */
    public void removeCard(int position, CreditCardHelperInterface creditCommunicator) {
        this.creditCommunicator = creditCommunicator;
        try {
            // Stored before the removal so the success handler can delete the same index from
            // keychain storage.
            removeCardPosition = position;

            creditCardsArray = KeyChainService.loadCreditCards(activity);
            // This is the index overload of remove, so an index outside the list throws and the
            // message goes to resultFailure.
            creditCardsArray.remove(position);

            // The enrolled preference is written here from the list being sent, and it is written
            // again from storage after a successful response.
            if (creditCardsArray.size() == 0) {
                SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", false);
                AppLogger.LogD("CCC", "C3");
            } else {
                SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", true);
            }

            storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");

            /*Setting the list of credit card details to JSON*/
            storedRegistrationJSON.put("creditCardData", Utils.encodeStringBase64(new Gson().toJson(creditCardsArray)));

            // Must be set before updateUserEnrolledData, because the response observer branches on
            // it.
            cardAction = "delete";

            String jweEncryptedMessage = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
            updateUserEnrolledData(jweEncryptedMessage);
        } catch (Exception e) {
            e.printStackTrace();
            creditCommunicator.resultFailure(e.getMessage());
        }
    }

    /**
     * Each call shows the dialog, builds a new service with the stored "did" and the encrypted
     * payload, and observes its LiveData with the activity as lifecycle owner, so the activity
     * must implement LifecycleOwner.
     */
    private void updateUserEnrolledData(String enrolledData) {
        this.progressDialog.show();
        String key_did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, key_did, enrolledData);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject updateUserDataResponse) {
                progressDialog.hide();
                // The response code is compared as the string "200"; any other code goes to the
                // failure branch.
                if (updateUserDataResponse.get("code").getAsString().equals("200")) {
                    if (cardAction == "delete" || cardAction == "primary") {
                        if (cardAction == "delete") {
                            // The local card is removed at the index recorded by removeCard, and a
                            // "removeCreditCard" transaction is logged.
                            KeyChainService.remove("creditCards", removeCardPosition, context, activity);
                            Utils.createAndSaveTransactionWithType(context, "removeCreditCard", true, "Transactions");
                        } else {
                            // For primary, the card at the position makePrimary recorded becomes
                            // the only primary in storage, in the same order as for a delete.
                            ArrayList<CCardModel> storedCards = KeyChainService.loadCreditCards(context);
                            for (int i = 0; i < storedCards.size(); i++) {
                                storedCards.get(i).setPrimary(i == primaryCardPosition);
                                KeyChainService.replaceCreditCard(storedCards.get(i), "creditCards", context, i, activity);
                            }
                            Utils.createAndSaveTransactionWithType(activity, "primaryCreditCard", true, "Transactions");
                        }
                        String successMessage;
                        if (cardAction == "delete") {
                            successMessage = "Card Deleted";
                        } else if (cardAction == "primary") {
                            successMessage = "Card is set to primary";
                        } else {
                            CCardModel cardModel = new CCardModel(logoString, redactedCardNumber, creditCardNumber, expiryMonth, expiryYear, cvv, isPrimary);
                            KeyChainService.saveCreditCard(cardModel, "creditCardData", context, activity);
                            KeyChainService.saveCreditCard(cardModel, "creditCards", context, activity);
                            successMessage = "Card Saved";
                        }
                        // Saves the registration that was just sent.
                        String jsonStringEncoded = Utils.encodeStringBase64(storedRegistrationJSON.toString());
                        Utils.saveRawBase64String(activity, jsonStringEncoded, true);
                        // The enrolled flag is recomputed from storage after the change, so
                        // deleting the last card sets it to false.
                        creditCardsArray = KeyChainService.loadCreditCards(activity);
                        if (creditCardsArray.size() == 0) {
                            SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", false);
                        } else {
                            SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", true);
                        }
                        creditCommunicator.resultSuccess(successMessage);
                    }
                    // An empty action means the request came from saveCardData, so the scanned
                    // card fields are saved to "creditCards" and the sent registration is stored.
                    if(cardAction == ""){
                        CCardModel cardModel = new CCardModel(logoString, redactedCardNumber, creditCardNumber, expiryMonth, expiryYear, cvv, isPrimary);
                        KeyChainService.saveCreditCard(cardModel, "creditCards", context, activity);

                        String jsonStringEncoded = Utils.encodeStringBase64(storedRegistrationJSON.toString());
                        Utils.saveRawBase64String(activity, jsonStringEncoded, true);
                        creditCardsArray = KeyChainService.loadCreditCards(activity);
                        if (creditCardsArray.size() == 0) {
                            SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", false);
                        } else {
                            SharedPrefsUtils.setBooleanPreference(activity, "isCreditCardEnrolled", true);
                        }
                        creditCommunicator.resultSuccess("Card Saved");
                    }
                } else {
                    // When the response has no "message", a toast is posted on the UI thread and
                    // resultFailure receives the empty string.
                    String failureMessage = "";
                    try {
                        failureMessage = updateUserDataResponse.get("message").getAsString();
                        AppLogger.LogD("", "");
                    } catch (Exception e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Something went wrong, Please try again!", Toast.LENGTH_LONG).show();
                            }
                        });
                        e.getMessage();
                    }
                    creditCommunicator.resultFailure(failureMessage);
                }
            }
        });
    }


    /**
     * Implemented by callers of showCardResult, makePrimary and removeCard; exactly one of its
     * methods is called for each finished request or early rejection.
     */
    public interface CreditCardHelperInterface{
        public void resultSuccess(String message);
        public void resultFailure(String message);
    }
}
