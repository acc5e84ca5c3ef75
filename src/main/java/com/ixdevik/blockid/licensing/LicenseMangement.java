package com.ixdevik.blockid.licensing;

import android.content.Context;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks which SDK modules the license enables, as static flags and as boolean shared preferences
 * written together. setModuleAvability is the writer: the license check passes it the server's
 * module map, and each known key sets one flag and one preference key. Most getters read the
 * preference with a default of false, so their answers survive a process restart and stay false
 * until a valid license reply has been stored. isEnableQRcode, isEnableCreditcard and
 * isEnableBiometric read the static fields instead.
 */
public class LicenseMangement {
    /**
     * Qr Code enable and disable here
     */
    protected static boolean ENABLE_QR_CODE = true;
    /**
     * Social Connect enable and disable from here
     **/
    protected static boolean ENABLE_CONNECTSOCIAL_ACC;
    /**
     * Credit card enable and disable from here
     */
    protected static boolean ENABLE_CREDITCARD;
    /**
     * Passport Scanning enable and disable from here
     **/
    protected static boolean ENABLE_PASSPORT;
    /**
     * Driving License Scanning enable and disable from here
     **/
    protected static boolean ENABLE_DRIVING_LICENSE;
    /**
     * Biometric enable and disable from here
     **/
    protected static boolean ENABLE_BIOMETRIC;
    /**
     * Email enable and disable from here
     **/
    protected static boolean ENABLE_EMAIL;
    /**
     * Face ENROLL enable and disable from here
     **/
    protected static boolean ENABLE_FACE_ENROLL;
    /**
     * Mellisa Verification enable and disable from here
     **/
    protected static boolean ENABLE_MELLISA_VERIFICATION;
    /**
     * Phone Number enable and disable from here
     **/
    protected static boolean ENABLE_PHONENUMBER;
    /**
     * Voice ENROLL enable and disable from here
     **/
    protected static boolean ENABLE_VOICE_ENROLL;
    /**
     * Base sdk feature enable and disable from here
     **/
    protected static boolean ENABLE_BASE_SDK;
    /**
     * Healthcard NUM enable and disable from here
     **/
    protected static boolean ENABLE_HEALTHCARD_ENROLL;

    /**
     * SSN enable and disable from here
     **/
    protected static boolean ENABLE_SSN;

    /**
     * IOT ENROLL enable and disable from here
     **/
    protected static boolean ENABLE_IOT_ENROLL;

    /**
     * Returns the static field, which starts true and which setModuleAvability does not assign.
     */
    public static boolean isEnableQRcode() {
        return ENABLE_QR_CODE;
    }

    /**
     * Reads the preference written for OK10; before any valid license reply has been stored the
     * default false is returned.
     */
    public static boolean isEnableConnectsocialAcc() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_connectionsocial", false);
    }

    /**
     * Reads the static field, which setModuleAvability does not assign, so within this class it
     * keeps the default false.
     */
    public static boolean isEnableCreditcard() {
        return ENABLE_CREDITCARD;
    }

    public static boolean isEnableDrivingLicense() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_driving_license", false);
    }

    public static boolean isEnablePassport() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_passport", false);
    }

    /**
     * Like isEnableCreditcard, this reads a static field that no key in setModuleAvability sets,
     * so it is false by default.
     */
    public static boolean isEnableBiometric() {
        return ENABLE_BIOMETRIC;
    }

    public static boolean isEnableEmail() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_email", false);
    }

    public static boolean isEnableFaceEnroll() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_face_enroll", false);
    }

    /**
     * The key is spelled prefs_is_enroll_ rather than prefs_is_enable_; it matches the OK5 writer,
     * so renaming only one side would make this always false.
     */
    public static boolean isEnableMellisaVerification() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enroll_mellisa_verification", false);
    }

    public static boolean isEnablePhonenumber() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_phone_number", false);
    }

    /**
     * The key has a capital V, and preference keys are case-sensitive, so it must stay identical
     * to the one written for OK4.
     */
    public static boolean isEnableVoiceEnroll() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_Voice_enroll", false);
    }

    public static boolean isEnableBaseSdk() {
        return SharedPrefsUtils.getBooleanPreference(AppBlockIdSDK.getSDKInstance(),
            "prefs_is_enable_base_sdk", false);
    }

    /**
     * OK0 - base sdk
     * OK1 - passport
     * OK2 - driving license
     * OK3 - face enroll
     * OK4 - voice enroll
     * OK5 - mellisa-verification
     * OK6 - phone number
     * OK7 - email
     * OK8 - ssn
     * OK9 - healthcard
     * OK10 - social-connect
     * OK11 - iot enroll
     */
    protected static void setModuleAvability(HashMap<String, String> modulesHashMapVal,
                                             Context context) {
        // Entries are handled one at a time and independently: a module whose key is absent keeps
        // its earlier flag and preference, and keys outside OK0 to OK11 are ignored. For example
        // {"OK1": "valid", "OK7": "expired"} enables passport, disables email and leaves the rest
        // untouched.
        for (Map.Entry<String, String> entry : modulesHashMapVal.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            // A switch on a String compares whole keys with equals, so "OK1" and "OK10" reach
            // separate cases.
            switch (key) {
                // OK0 controls the base SDK, read back by isEnableBaseSdk.
                case "OK0":
                    // Only the exact, case-sensitive value "valid" enables a module; anything
                    // else, such as "Valid" or "invalid", disables it.
                    if (val.equals("valid")) {
                        ENABLE_BASE_SDK = true;
                        // The field and the preference are kept in step; the getter for this
                        // module reads only the preference.
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_base_sdk", true);
                    } else {
                        ENABLE_BASE_SDK = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_base_sdk", false);
                    }
                    break;
                // OK1 controls passport scanning, read back by isEnablePassport.
                case "OK1":
                    if (val.equals("valid")) {
                        ENABLE_PASSPORT = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_passport", true);
                    } else {
                        ENABLE_PASSPORT = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_passport", false);
                    }
                    break;
                // OK2 controls driving license scanning, read back by isEnableDrivingLicense.
                case "OK2":
                    if (val.equals("valid")) {
                        ENABLE_DRIVING_LICENSE = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_driving_license", true);
                    } else {
                        ENABLE_DRIVING_LICENSE = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_driving_license", false);
                    }
                    break;
                // OK3 controls face enrollment, read back by isEnableFaceEnroll.
                case "OK3":
                    if (val.equals("valid")) {
                        ENABLE_FACE_ENROLL = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_face_enroll", true);
                    } else {
                        ENABLE_FACE_ENROLL = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_face_enroll", false);
                    }
                    break;
                // OK4 controls voice enrollment; the key here must match the spelling in
                // isEnableVoiceEnroll.
                case "OK4":
                    if (val.equals("valid")) {
                        ENABLE_VOICE_ENROLL = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_Voice_enroll", true);
                    } else {
                        ENABLE_VOICE_ENROLL = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_Voice_enroll", false);
                    }
                    break;
                // OK5 controls the verification read by isEnableMellisaVerification, under the
                // prefs_is_enroll_ key.
                case "OK5":
                    if (val.equals("valid")) {
                        ENABLE_MELLISA_VERIFICATION = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enroll_mellisa_verification", true);
                    } else {
                        ENABLE_MELLISA_VERIFICATION = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enroll_mellisa_verification", false);
                    }
                    break;
                // OK6 controls the phone number module, read back by isEnablePhonenumber.
                case "OK6":
                    if (val.equals("valid")) {
                        ENABLE_PHONENUMBER = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_phone_number", true);
                    } else {
                        ENABLE_PHONENUMBER = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_phone_number", false);
                    }
                    break;
                // OK7 controls email, read back by isEnableEmail.
                case "OK7":
                    if (val.equals("valid")) {
                        ENABLE_EMAIL = true;
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_enable_email",
                            true);
                    } else {
                        ENABLE_EMAIL = false;
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_enable_email",
                            false);
                    }
                    break;
                // OK8 stores the SSN flag; no getter in this class reads prefs_is_enable_ssn.
                case "OK8":
                    if (val.equals("valid")) {
                        ENABLE_SSN = true;
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_enable_ssn",
                            true);
                    } else {
                        ENABLE_SSN = false;
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_enable_ssn",
                            false);
                    }
                    break;
                // OK9 stores the health card flag; no getter in this class reads its preference.
                case "OK9":
                    if (val.equals("valid")) {
                        ENABLE_HEALTHCARD_ENROLL = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_healthcard_enroll", true);
                    } else {
                        ENABLE_HEALTHCARD_ENROLL = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_healthcard_enroll", false);
                    }
                    break;
                // OK10 controls social connect, under the connectionsocial key that
                // isEnableConnectsocialAcc reads.
                case "OK10":
                    if (val.equals("valid")) {
                        ENABLE_CONNECTSOCIAL_ACC = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_connectionsocial", true);
                    } else {
                        ENABLE_CONNECTSOCIAL_ACC = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_connectionsocial", false);
                    }
                    break;
                // OK11 stores the IoT enrollment flag; no getter in this class reads its
                // preference.
                case "OK11":
                    if (val.equals("valid")) {
                        ENABLE_IOT_ENROLL = true;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_iot_enroll", true);
                    } else {
                        ENABLE_IOT_ENROLL = false;
                        SharedPrefsUtils.setBooleanPreference(context,
                            "prefs_is_enable_iot_enroll", false);
                    }
                    break;

            }
        }
    }
}
