/*
 * Holds the URLs and keys that the REST layer uses. Some are fixed strings; the others are built
 * from AppBlockIdSDK when this class is first initialized.
 */
package com.ixdevik.blockid.apicluster;

import com.ixdevik.blockid.AppBlockIdSDK;

public class BaseUrlUtil {

    /**
     * The forward reference works because BASE_DEMO_DOMAIN is a constant folded at compile time,
     * so this yields the full URL rather than "null".
     */
    public static final String QRCODE_BASE_URL = "https://" + BaseUrlUtil.BASE_DEMO_DOMAIN + "/";//base url for getting qr code response

    public static final String BASE_DEMO_DOMAIN = "sandbox.service.example/api";//demo tenant base url

    /**
     * These values are read from AppBlockIdSDK once, when this class initializes; later changes
     * there do not reach them.
     */
    public static final String API_USER = AppBlockIdSDK.mApiUser;

    public static final String BASE_API_DOMAIN = AppBlockIdSDK.mTanentID + API_USER;

    public static final String BASE_URL = AppBlockIdSDK.getBaseUrlForApplication();

    public static final String EMAIL_URL = "https://" + BASE_API_DOMAIN + "/";

    public static final String VOICE_PHRASE_URL = "https://westus.api.cognitive.microsoft.com/spid/v1.0/";

    public static final String LICENSE_URL = "https://licensing.service.example/api/";

    public static final String LICENSE_KEY = "ABCD-1234-XYZ";

}
