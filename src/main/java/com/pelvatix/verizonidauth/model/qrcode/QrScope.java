package com.pelvatix.verizonidauth.model.qrcode;

import android.app.Activity;

import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The scopes a QR login session asks for: the comma-separated "scopes" of the session reply that
 * LandingActivity stored under "QrCodeResponse".
 */
public class QrScope {

    /** The requested scope names in order, e.g. [firstname, email, aal]; empty when none. */
    public List<String> getStringArrayList(Activity activity) {
        List<String> scopeList = new ArrayList<>();
        QrCodeResponse qrCodeResponse = SharedPrefsUtils.getQrCodeResponseData(activity, "QrCodeResponse");
        // Returns an empty list, never null, when no response or no scopes are stored.
        if (qrCodeResponse == null || qrCodeResponse.getScopes() == null) {
            return scopeList;
        }
        // Blank entries and surrounding spaces are dropped. " firstname, ,email" gives [firstname,
        // email].
        for (String scope : qrCodeResponse.getScopes().split(",")) {
            if (!scope.trim().isEmpty()) {
                scopeList.add(scope.trim());
            }
        }
        return scopeList;
    }
}
