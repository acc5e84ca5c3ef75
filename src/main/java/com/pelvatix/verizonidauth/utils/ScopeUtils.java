package com.pelvatix.verizonidauth.utils;

import android.app.Activity;

import com.google.gson.Gson;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.model.UsersPassportDetail;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;

import org.json.JSONObject;

/**
 * The values a QR login may share, read from the registration record: each is "" (or null for the
 * document details) when the user has not enrolled it.
 */
public class ScopeUtils {

    private static JSONObject getRecord(Activity activity) {
        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(activity, Utils.REGISTRATION_KEY);
        // With no record, every value reads as missing instead of failing.
        return record != null ? record : new JSONObject();
    }

    private static String getText(Activity activity, String key) {
        JSONObject record = getRecord(activity);
        // isNull covers both a missing key and an explicit JSON null, for which optString would
        // give "null".
        return record.isNull(key) ? "" : record.optString(key, "");
    }

    /** The user's name from the primary document. */
    public static String fetchDefaultUserName(Activity activity) {
        return Utils.getUserName(activity);
    }

    public static String getEnrolledEmail(Activity activity) {
        return getText(activity, "userEmail");
    }

    public static String getEnrolledPhoneNumber(Activity activity) {
        return getText(activity, "phoneNumber");
    }

    /** The enrolled licence's number. */
    public static String getEnrolledDL(Activity activity) {
        DriverLicenceFormatedData licence = getDLDetail(activity);
        return licence != null && licence.getDlNumber() != null ? licence.getDlNumber() : "";
    }

    /** The enrolled passport's document number. */
    public static String getEnrolledPassport(Activity activity) {
        UsersPassportDetail passport = getPassportDetail(activity);
        return passport != null && passport.getDocumentNumber() != null ? passport.getDocumentNumber() : "";
    }

    public static DriverLicenceFormatedData getDLDetail(Activity activity) {
        // Gson returns null for "" input, so an unenrolled licence gives null here.
        return new Gson().fromJson(getText(activity, "enrolledDL"), DriverLicenceFormatedData.class);
    }

    public static UsersPassportDetail getPassportDetail(Activity activity) {
        return new Gson().fromJson(getText(activity, "enrolledPassport"), UsersPassportDetail.class);
    }

    /** Identity assurance level "1" to "3" (see Utils.getUserLevelOfAssurance). */
    public static String getUserLevelOfAssurance(Activity activity) {
        return Utils.getUserLevelOfAssurance(activity);
    }

    /**
     * Authenticator assurance level from the factors enrolled besides the PIN (LiveID, voice,
     * fingerprint): "1" with none, "2" with one, "3" with two or more; "" without a PIN.
     */
    public static String getAAL(Activity activity) {
        if (!Utils.isPindEnrolled(activity)) {
            return "";
        }
        int factors = 0;
        if (Utils.isFaceEnrolled(activity)) factors++;
        if (Utils.isVoiceEnrolled(activity)) factors++;
        if (Utils.isthumbEnrolled(activity)) factors++;
        // For example, PIN plus LiveID and voice gives 2 factors + 1 = 3. All three factors would
        // give 4, capped at 3.
        return String.valueOf(Math.min(3, factors + 1));
    }
}
