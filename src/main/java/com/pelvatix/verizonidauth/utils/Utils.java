package com.pelvatix.verizonidauth.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.fingerprintdialog.BiometricUtils;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.model.UsersPassportDetail;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide helpers: encryption of the registration record, the stored record and what it says is
 * enrolled, the transaction log, device checks, version checks, fonts and small dialogs.
 */
public class Utils {

    /** Preference key of the registration record ("keychain"), read by KeyChainService. */
    public static final String REGISTRATION_KEY = "qrCodeRegistrationBase64String";
    /**
     * Preference key of the transaction log: a JSON array of {body, status, andTimestamp,
     * entityType} records, oldest first, as RecyclerView_Adapter reads them.
     */
    public static final String TRANSACTIONS_KEY = "transactions";

    /**
     * Asset paths; Typeface.createFromAsset throws when the file is not in the assets.
     */
    private static final String TEXT_FONT = "font/NHaasGroteskTXStd-75Bd.ttf";
    private static final String DISPLAY_FONT = "font/NHaasGroteskDSStd-75Bd.ttf";

    /** What each transaction type shows in the history. */
    private static final Map<String, String> TRANSACTION_BODIES = new HashMap<>();

    static {
        TRANSACTION_BODIES.put("userRegistration", "User registered");
        TRANSACTION_BODIES.put("enrollPIN", "PIN enrolled");
        TRANSACTION_BODIES.put("enrollPhoneNumber", "Phone number enrolled");
        TRANSACTION_BODIES.put("enrollEmail", "Email enrolled");
        TRANSACTION_BODIES.put("facialRecognition", "LiveID enrolled");
        TRANSACTION_BODIES.put("removefacialRecognition", "LiveID removed");
        TRANSACTION_BODIES.put("enrollDL", "Driver's license enrolled");
        TRANSACTION_BODIES.put("enrollPassport", "Passport enrolled");
        TRANSACTION_BODIES.put("voiceRecognition", "Voice enrolled");
        TRANSACTION_BODIES.put("primaryCreditCard", "Primary credit card set");
        TRANSACTION_BODIES.put("removeCreditCard", "Credit card removed");
        TRANSACTION_BODIES.put("identityVerificationApply", "Identity verification");
        TRANSACTION_BODIES.put("loginWithFace", "Login with LiveID");
        TRANSACTION_BODIES.put("loginWithVoice", "Login with voice");
        TRANSACTION_BODIES.put("loginWithFinger", "Login with fingerprint");
        TRANSACTION_BODIES.put("loginWithPIN", "Login with PIN");
    }

    // ---------------------------------------------------------------- encryption

    /** Encrypts with the secret shared with the server (ECDH with the server's public key). */
    public static String getEncryptedString(String plainText, Context context) {
        // Uses the server key stored under "publicKey"; a stored key that does not parse gives "".
        return new EcdsaWrapper(context).encryptData(plainText, context);
    }

    /** Encrypts with the wallet private key; only this wallet can read it back. */
    public static String getEncryptedStringFromWalletPrivateKey(String plainText, Context context) {
        return new EcdsaWrapper(context).encryptDataUsingWallet(plainText, context);
    }

    /** Decrypts what getEncryptedStringFromWalletPrivateKey made; "" when it cannot. */
    public static String getDecryptedStringFromWalletPrivateKey(String encrypted, Context context) {
        return new EcdsaWrapper(context).decryptDataUsingWallet(encrypted, context);
    }

    /** Base64 (no line breaks) of the UTF-8 text. */
    public static String encodeStringBase64(String plainText) {
        // NO_WRAP keeps the text on one line; DEFAULT would break it every 76 characters.
        return Base64.encodeToString(plainText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Base64 of the picture as PNG (card logos keep their transparency). */
    public static String encodeBase64Bitmap(Bitmap image) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /** The picture in the Base64 text; null when it holds none. */
    public static Bitmap decodeBase64Bitmap(String input) {
        // DEFAULT decoding also accepts wrapped text; text that is not Base64 makes Base64.decode
        // throw IllegalArgumentException.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    // ---------------------------------------------------------------- registration record

    /**
     * Stores the registration record in whatever form the caller made it (wallet-encrypted,
     * server-encrypted or plain Base64); KeyChainService.retrieveJSONDataFromBase64 reads any of
     * them. isSyncedWithServer tells whether the server already holds it; the record is stored
     * either way.
     */
    public static void saveRawBase64String(Context context, String rawString, boolean isSyncedWithServer) {
        SharedPrefsUtils.setStringPreference(context, REGISTRATION_KEY, rawString);
    }

    /** The stored record, or an empty one when nothing is stored. */
    private static JSONObject getRecord(Context context) {
        // An empty record makes every getter below return its "not enrolled" default, so none of
        // them needs a null check.
        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(context, REGISTRATION_KEY);
        return record != null ? record : new JSONObject();
    }

    private static boolean hasText(JSONObject record, String key) {
        // optString turns a JSON null into the text "null", so isNull is checked as well; absent,
        // "" and null all count as not set.
        return !record.optString(key, "").isEmpty() && !record.isNull(key);
    }

    public static boolean isRegistrationComplete(Context context) {
        // Either the preference flag or the flag in the record is enough.
        return SharedPrefsUtils.getBooleanPreference(context, "is_registration_complete", false)
                || getRecord(context).optBoolean("is_registration_complete", false);
    }

    public static boolean isPindEnrolled(Context context) {
        return hasText(getRecord(context), "pinEnrolled");
    }

    /** The enrolled PIN, "" when none is enrolled. */
    public static String returnPinEnrolled(Context context) {
        JSONObject record = getRecord(context);
        return hasText(record, "pinEnrolled") ? record.optString("pinEnrolled") : "";
    }

    public static Boolean isPhoneEnrolled(Context context) {
        return hasText(getRecord(context), "phoneNumber");
    }

    public static boolean isEmailEnrolled(Context context) {
        return hasText(getRecord(context), "userEmail");
    }

    /** A LiveID is enrolled while the record holds its image. */
    public static boolean isFaceEnrolled(Context context) {
        // Only faceimage_path is checked; facerecogimagepath, which getEnrolledFaceImagePath
        // returns, is a separate key.
        return hasText(getRecord(context), "faceimage_path");
    }

    public static boolean isVoiceEnrolled(Context context) {
        JSONObject voiceData = getRecord(context).optJSONObject("voicedata");
        return voiceData != null && hasText(voiceData, "ENROLLED_VOICE_ID");
    }

    public static boolean checkIfDLEnrolled(Context context) {
        return hasText(getRecord(context), "enrolledDL");
    }

    public static boolean isPassportEnrolled(Context context) {
        return hasText(getRecord(context), "enrolledPassport");
    }

    /** The fingerprint factor is there when the device has an enrolled fingerprint. */
    public static boolean isthumbEnrolled(Context context) {
        // Read from the device, not from the record.
        return BiometricUtils.isFingerprintAvailable(context);
    }

    public static boolean isPassportChosenAsPrimaryDocument(Context context) {
        return getRecord(context).optBoolean("isPassportChosenAsPrimaryDocument", false);
    }

    public static boolean isPassportAndDLImageMatchedtoEnrolledFace(Context context) {
        return getRecord(context).optBoolean("isPassportAndDLImageMatchedtoEnrolledFace", false);
    }

    /** The enrolled licence as its Gson JSON (DriverLicenceFormatedData), "" when none. */
    public static String getEnrolledDL(Context context) {
        return getRecord(context).optString("enrolledDL", "");
    }

    /** The enrolled passport as its Gson JSON (UsersPassportDetail), "" when none. */
    public static String getEnrolledPassport(Context context) {
        return getRecord(context).optString("enrolledPassport", "");
    }

    /** The Uri text of the enrolled LiveID picture, null when none. */
    public static String getEnrolledFaceImagePath(Context context) {
        JSONObject record = getRecord(context);
        return hasText(record, "facerecogimagepath") ? record.optString("facerecogimagepath") : null;
    }

    /** The Base64 face picture of the enrolled passport, null when none. */
    public static String getEnrolledPassportImagePath(Context context) {
        JSONObject record = getRecord(context);
        return hasText(record, "passport_faceimage_path") ? record.optString("passport_faceimage_path") : null;
    }

    /**
     * The name on the primary document (the passport when it is chosen as primary, else the
     * licence, else the passport); "" when no document is enrolled.
     */
    public static String getUserName(Context context) {
        JSONObject record = getRecord(context);
        Gson gson = new Gson();
        UsersPassportDetail passport = null;
        DriverLicenceFormatedData licence = null;
        // Gson returns null for "", so a missing document ends up null; text that does not parse
        // throws, is caught, and counts as not enrolled too.
        try {
            passport = gson.fromJson(record.optString("enrolledPassport", ""), UsersPassportDetail.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            licence = gson.fromJson(record.optString("enrolledDL", ""), DriverLicenceFormatedData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With both documents, the passport wins only when it is chosen as primary; with one, that
        // one is used.
        if (passport != null && (licence == null || record.optBoolean("isPassportChosenAsPrimaryDocument", false))) {
            return joinName(passport.getFirstName(), passport.getLastName());
        }
        if (licence != null) {
            return joinName(licence.getDlFirstName(), licence.getDlLastName());
        }
        return "";
    }

    /** "First Last" with commas read as spaces; a missing part is left out. */
    private static String joinName(String firstName, String lastName) {
        // Example: ("X,Y", null) gives "X,Y " and then "X Y".
        String name = (firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "");
        return name.replace(",", " ").trim().replaceAll("\\s+", " ");
    }

    /** Shows the profile picture (Base64 under profileImageName); the view keeps its own when none. */
    public static void getUserImage(Activity activity, CircularImageView imageView) {
        JSONObject record = getRecord(activity);
        if (hasText(record, "profileImageName")) {
            Bitmap bitmap = ImageEncodeAndDecode.decodeBase64(record.optString("profileImageName"));
            // The view keeps its current picture when the Base64 text does not decode to an image.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Identity assurance level: "3" after a passed identity verification, "2" with an enrolled
     * licence or passport, else "1".
     */
    public static String getUserLevelOfAssurance(Context context) {
        // Level 3 comes from a preference, not from the record, so it holds even when no document
        // is enrolled.
        if (SharedPrefsUtils.getBooleanPreference(context, "isIdentityVerificationCompleted", false)) {
            return "3";
        }
        JSONObject record = getRecord(context);
        if (hasText(record, "enrolledDL") || hasText(record, "enrolledPassport")) {
            return "2";
        }
        return "1";
    }

    /** The level of assurance as the Identity Safe shows it. */
    public static String getLevelOfAssurance(Context context) {
        return "Level of Assurance: " + getUserLevelOfAssurance(context);
    }

    /**
     * Trust score out of 100 from what is enrolled: PIN, phone, e-mail, fingerprint and voice 10
     * each, LiveID, licence and passport 15 each, identity verification 5.
     */
    public static int getUsrTrustSocre(Context context) {
        // The weights add up to the maximum: 5 × 10 + 3 × 15 + 5 = 100.
        JSONObject record = getRecord(context);
        JSONObject voiceData = record.optJSONObject("voicedata");
        int score = 0;
        if (hasText(record, "pinEnrolled")) score += 10;
        if (hasText(record, "phoneNumber")) score += 10;
        if (hasText(record, "userEmail")) score += 10;
        // The fingerprint counts from device state, so the score can change without any change to
        // the record.
        if (isthumbEnrolled(context)) score += 10;
        if (voiceData != null && hasText(voiceData, "ENROLLED_VOICE_ID")) score += 10;
        if (hasText(record, "faceimage_path")) score += 15;
        if (hasText(record, "enrolledDL")) score += 15;
        if (hasText(record, "enrolledPassport")) score += 15;
        if (SharedPrefsUtils.getBooleanPreference(context, "isIdentityVerificationCompleted", false)) score += 5;
        return score;
    }

    /**
     * True when the passport and the licence carry the same name (case and spacing ignored) and
     * the same date of birth (passport YYMMDD, licence MMDDCCYY or CCYYMMDD).
     */
    public static boolean isDlAndPPNameAndDobSame(Context context, UsersPassportDetail passport, DriverLicenceFormatedData licence) {
        if (passport == null || licence == null) {
            return false;
        }
        String passportName;
        String licenceName;
        try {
            passportName = normaliseName(passport.getFullNameForComparing());
            licenceName = normaliseName(licence.getDlFullNameForComparing());
        } catch (NullPointerException e) {
            // a document without a first or last name
            return false;
        }
        // An empty name never matches, even when both documents have none.
        if (passportName.isEmpty() || !passportName.equals(licenceName)) {
            return false;
        }
        String passportDob = passportDobAsYYMMDD(passport.getDateOfBirth());
        String licenceDob = licenceDobAsYYMMDD(licence.getDlDateOfBirth());
        return passportDob != null && passportDob.equals(licenceDob);
    }

    private static String normaliseName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ").toUpperCase();
    }

    private static String passportDobAsYYMMDD(String dob) {
        // Example: "85-03-14" gives "850314"; anything other than six digits gives null, and null
        // never matches.
        String digits = dob == null ? "" : dob.replaceAll("\\D", "");
        return digits.length() == 6 ? digits : null;
    }

    private static String licenceDobAsYYMMDD(String dob) {
        String digits = dob == null ? "" : dob.replaceAll("\\D", "");
        if (digits.length() != 8) {
            return null;
        }
        // A first pair above 12 cannot be a month, so it is read as a century. "19850314"
        // (CCYYMMDD) and "03141985" (MMDDCCYY) both give "850314".
        if (Integer.parseInt(digits.substring(0, 2)) > 12) {
            // CCYYMMDD
            return digits.substring(2, 8);
        }
        // MMDDCCYY
        return digits.substring(6, 8) + digits.substring(0, 2) + digits.substring(2, 4);
    }

    // ---------------------------------------------------------------- transactions

    /**
     * Appends {body, status, andTimestamp (ms), entityType} to the transaction log; entityType is
     * "Transactions" or "Notification" as the caller says.
     */
    public static synchronized void createAndSaveTransactionWithType(Context context, String type, boolean success, String entityType) {
        JsonArray transactions = new JsonArray();
        String stored = SharedPrefsUtils.getStringPreference(context, TRANSACTIONS_KEY);
        // With no stored log a new array is started; a stored log that is not valid JSON makes
        // Gson throw.
        if (stored != null) {
            transactions = new Gson().fromJson(stored, JsonArray.class);
        }
        String body = TRANSACTION_BODIES.get(type);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("body", body != null ? body : type);
        transaction.addProperty("status", success);
        // Stored as text; getTime parses it back.
        transaction.addProperty("andTimestamp", String.valueOf(System.currentTimeMillis()));
        transaction.addProperty("entityType", entityType);
        transactions.add(transaction);
        SharedPrefsUtils.setStringPreference(context, TRANSACTIONS_KEY, transactions.toString());
    }

    /** The moment given in milliseconds as text. */
    public static Date getTime(String timeInMillis) {
        // Throws NumberFormatException when the text is not a whole number.
        return new Date(Long.parseLong(timeInMillis));
    }

    // ---------------------------------------------------------------- device checks

    /** True when an su binary is on the device or the build is signed with test keys. */
    public static boolean isPhoneRooted(Context context) {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, so it is checked first.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** True when the device has a screen lock (PIN, pattern or password). */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // KeyguardManager.isDeviceSecure needs API 23.
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    /** True when the device has biometric hardware. */
    public static boolean isHardwareSupported(Context context) {
        return BiometricUtils.isHardwareSupported(context);
    }

    /** True when a fingerprint is enrolled and can be used. */
    public static boolean checkTouchEnable(Context context) {
        return BiometricUtils.isFingerprintAvailable(context);
    }

    // ---------------------------------------------------------------- versions

    /** The installed app's versionName, "" when it cannot be read. */
    public static String checkDeviceAppVersion(Context context) {
        String version = getCurrentAppVersion(context);
        // Callers of this method get "" where getCurrentAppVersion gives null.
        return version != null ? version : "";
    }

    /** The installed app's versionName, null when it cannot be read. */
    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True when latestVersion (e.g. "1.2.0") is newer than installedVersion. */
    public static boolean compareAppVersionNames(String installedVersion, String latestVersion) {
        // Arguments are swapped on purpose: the latest version comes first. "1.10.0" is newer than
        // "1.9.2" because the parts compare as numbers, not as text.
        return compareVersions(latestVersion, installedVersion) > 0;
    }

    /**
     * True when the server's androidVersion is newer than the device: a whole number is an API
     * level and is compared with Build.VERSION.SDK_INT, a dotted one with deviceOsVersion.
     */
    public static boolean isOsUpdateAvailable(String deviceOsVersion, String latestAndroidVersion) {
        if (latestAndroidVersion == null) {
            return false;
        }
        String latest = latestAndroidVersion.trim();
        // "33" is compared with SDK_INT; "13.0.1" is compared with deviceOsVersion.
        if (latest.matches("\\d+")) {
            return Integer.parseInt(latest) > Build.VERSION.SDK_INT;
        }
        return compareVersions(latest, deviceOsVersion) > 0;
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    private static int compareVersions(String first, String second) {
        if (first == null || second == null) {
            // A missing version compares as equal, so no update is reported.
            return 0;
        }
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        // "1.2" and "1.2.0" compare equal because the missing third part counts as 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        // Cuts the part at its first non-digit: "3-beta" gives 3, "rc1" gives 0. A part too large
        // for a long makes parseLong throw.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    // ---------------------------------------------------------------- fonts

    public static Typeface setAccountText(Context context) {
        return Typeface.createFromAsset(context.getAssets(), TEXT_FONT);
    }

    public static Typeface setAccountTitleText(Context context) {
        return Typeface.createFromAsset(context.getAssets(), DISPLAY_FONT);
    }

    public static Typeface setButtonText(Context context) {
        return Typeface.createFromAsset(context.getAssets(), DISPLAY_FONT);
    }

    public static Typeface setIdentityRowText(Context context) {
        return Typeface.createFromAsset(context.getAssets(), TEXT_FONT);
    }

    public static Typeface setTextView(Context context) {
        return Typeface.createFromAsset(context.getAssets(), TEXT_FONT);
    }

    // ---------------------------------------------------------------- window, keyboard, messages

    /** Colours the status bar black. */
    public static void setStatusBarGradiant(Activity activity) {
        // setStatusBarColor has no effect unless the window draws the system bar backgrounds.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.BLACK);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // hideSoftInputFromWindow needs a window token; with no focused view, the decor view
        // supplies one.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void connectionTimeoutException(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void dlPPNameAndDobNotMatchedFailedAlert(Context context) {
        showAlert(context, "Documents do not match",
                "The name and date of birth on your driver's license and passport do not match.");
    }

    public static void showDLFrontBackDataDoesNotMatch(Activity activity) {
        showAlert(activity, "Driver's license not accepted",
                "The front and the back of the driver's license do not match. Please scan again.");
    }

    private static void showAlert(Context context, String title, String message) {
        // AlertDialog needs an Activity context; with the application context, show() fails
        // because there is no window token.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
