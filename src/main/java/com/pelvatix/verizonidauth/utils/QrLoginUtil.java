/*
 * Collects the values a QR login shares with the site into one JSON object. checkAndGetScopeData
 * reads the requested scope names from QrScope, looks up each requested value through ScopeUtils,
 * and passes it to put, which drops null or empty values. The order of the blocks matters:
 * passport names are written after licence names, so when both documents are enrolled, the same
 * key is overwritten with the passport's value.
 */
package com.pelvatix.verizonidauth.utils;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.pelvatix.verizonidauth.model.UsersPassportDetail;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.model.qrcode.QrScope;

import java.util.List;

/**
 * Builds what a QR login shares with the site: for each scope the session asks for, the user's
 * enrolled value. Scopes with no enrolled value are left out.
 */
public class QrLoginUtil {

    private Activity activity;

    public QrLoginUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Scope name to value, e.g. {"email":"a@b.example","aal":"2"}. Names from the passport take
     * the place of names from the licence, as on the consent screen.
     */
    public JsonObject checkAndGetScopeData() {
        JsonObject scopeData = new JsonObject();
        List<String> scopeList = new QrScope().getStringArrayList(activity);

        if (scopeList.contains("givenName")) {
            put(scopeData, "givenName", ScopeUtils.fetchDefaultUserName(activity));
        }
        if (scopeList.contains("email")) {
            put(scopeData, "email", ScopeUtils.getEnrolledEmail(activity));
        }
        if (scopeList.contains("phone")) {
            put(scopeData, "phone", ScopeUtils.getEnrolledPhoneNumber(activity));
        }
        // getEnrolledDL returns a non-empty number only when getDLDetail found a licence, so
        // licence is not null inside this block.
        String dlNumber = ScopeUtils.getEnrolledDL(activity);
        if (!dlNumber.isEmpty()) {
            DriverLicenceFormatedData licence = ScopeUtils.getDLDetail(activity);
            if (scopeList.contains("firstname")) put(scopeData, "firstname", licence.getDlFirstName());
            if (scopeList.contains("lastname")) put(scopeData, "lastname", licence.getDlLastName());
            if (scopeList.contains("middlename")) put(scopeData, "middlename", licence.getDlMiddleName());
            if (scopeList.contains("address")) put(scopeData, "address", licence.getDlAddress());
            if (scopeList.contains("dl")) put(scopeData, "dl", dlNumber);
        }
        // As with the licence, a non-empty passport number means passport is not null below. The
        // passport supplies no "address", so that key can come only from the licence.
        String passportNumber = ScopeUtils.getEnrolledPassport(activity);
        if (!passportNumber.isEmpty()) {
            UsersPassportDetail passport = ScopeUtils.getPassportDetail(activity);
            if (scopeList.contains("firstname")) put(scopeData, "firstname", passport.getFirstName());
            if (scopeList.contains("lastname")) put(scopeData, "lastname", passport.getLastName());
            if (scopeList.contains("middlename")) put(scopeData, "middlename", passport.getMiddleName());
            if (scopeList.contains("ppt")) put(scopeData, "ppt", passportNumber);
        }
        if (scopeList.contains("aal")) {
            put(scopeData, "aal", ScopeUtils.getUserLevelOfAssurance(activity));
        }
        if (scopeList.contains("ial")) {
            // The "ial" value joins two parts with a dot: for example, getAAL "2" and a trust
            // score of 5 give "2.5".
            put(scopeData, "ial", ScopeUtils.getAAL(activity) + "." + Utils.getUsrTrustSocre(activity));
        }
        return scopeData;
    }

    /**
     * A null or empty value leaves the key out entirely. A later call with the same name replaces
     * the earlier value, which is how passport names win over licence names.
     */
    private static void put(JsonObject scopeData, String name, String value) {
        if (value != null && !value.isEmpty()) {
            scopeData.addProperty(name, value);
        }
    }
}
