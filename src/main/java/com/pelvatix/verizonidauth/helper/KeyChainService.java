package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.pelvatix.verizonidauth.model.CCardModel;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's "keychain": the user's registration record and the stored credit cards, kept in the
 * shared preference store.
 * The record (key "qrCodeRegistrationBase64String") is saved by Utils.saveRawBase64String in one of
 * three forms: wallet-key encrypted, server-key encrypted, or plain Base64 of the JSON.
 * The cards are a Gson JSON list of CCardModel under their own key ("creditCards").
 */
public class KeyChainService {

    /**
     * Only loadCreditCards is fixed to this key. Save, replace and remove take the key from the
     * caller, so they may write a different list.
     */
    private static final String CREDIT_CARDS_KEY = "creditCards";

    /**
     * Returns the JSON record stored under the key, whichever form it was saved in (tried in the
     * order wallet-encrypted, server-encrypted, plain Base64), or null when nothing is stored or
     * no form reads as JSON.
     */
    public static JSONObject retrieveJSONDataFromBase64(Context context, String key) {
        String stored = SharedPrefsUtils.getStringPreference(context, key);
        // An empty string counts as nothing stored, not as an empty record.
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        EcdsaWrapper ecdsaWrapper = new EcdsaWrapper(context);

        JSONObject jsonObject = null;
        // Any exception, or text that is not a JSON object, falls through to the next form.
        try {
            jsonObject = toJSON(ecdsaWrapper.decryptDataUsingWallet(stored, context));
        } catch (Exception e) {
            // not wallet encrypted
        }
        if (jsonObject == null) {
            try {
                jsonObject = toJSON(ecdsaWrapper.decryptData(stored, context));
            } catch (Exception e) {
                // not server-key encrypted
            }
        }
        if (jsonObject == null) {
            try {
                jsonObject = toJSON(new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // not Base64 of a JSON text
            }
        }
        return jsonObject;
    }

    /** The text as a JSON object, or null when it is not one. */
    private static JSONObject toJSON(String text) {
        // A text that does not start with "{", such as a JSON array, binary decrypted bytes or
        // null, is rejected without parsing.
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The stored cards in the order they were added; empty when none are stored.
     */
    public static ArrayList<CCardModel> loadCreditCards(Context context) {
        return loadCards(context, CREDIT_CARDS_KEY);
    }

    /**
     * Adds the card at the end of the list stored under the key.
     */
    public static void saveCreditCard(CCardModel cardModel, String key, Context context, Activity activity) {
        // Each change rereads the whole list and then rewrites it.
        ArrayList<CCardModel> cards = loadCards(context, key);
        cards.add(cardModel);
        saveCards(context, key, cards);
    }

    /**
     * Puts the card in place of the one at index in the list stored under the key.
     */
    public static void replaceCreditCard(CCardModel cardModel, String key, Context context, int index, Activity activity) {
        ArrayList<CCardModel> cards = loadCards(context, key);
        // An index outside the list throws IndexOutOfBoundsException, and nothing is saved.
        cards.set(index, cardModel);
        saveCards(context, key, cards);
    }

    /**
     * Removes the card at index from the list stored under the key; an index with no card removes
     * nothing.
     */
    public static void remove(String key, int index, Context context, Activity activity) {
        ArrayList<CCardModel> cards = loadCards(context, key);
        if (index >= 0 && index < cards.size()) {
            // remove(int) removes by position, not by object.
            cards.remove(index);
            saveCards(context, key, cards);
        }
    }

    private static ArrayList<CCardModel> loadCards(Context context, String key) {
        String json = SharedPrefsUtils.getStringPreference(context, key);
        // A missing key gives an empty list. An empty string makes Gson return null, which is
        // handled below.
        if (json == null) {
            return new ArrayList<>();
        }
        // Malformed JSON throws JsonSyntaxException out of every caller.
        ArrayList<CCardModel> cards = new Gson().fromJson(json, new TypeToken<ArrayList<CCardModel>>() {
        }.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    private static void saveCards(Context context, String key, ArrayList<CCardModel> cards) {
        SharedPrefsUtils.setStringPreference(context, key, new Gson().toJson(cards));
    }
}
