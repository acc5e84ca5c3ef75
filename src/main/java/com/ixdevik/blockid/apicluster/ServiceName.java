/*
 * Relative endpoint path segments. They are compile-time constants, so ServiceInteractor can use
 * them inside @POST annotations.
 */
package com.ixdevik.blockid.apicluster;

public class ServiceName {

    public static final String getServerPublicKey = "publicKey";

    public static final String getPhoneNumber = "isValidPhoneNumber";

    public static final String initiatePhoneNumber = "initiatePhoneNumber";

    public static final String sendPhoneNumber = "sendPhoneNumber";

    /**
     * ServiceInteractor joins this with "/" and a path parameter, so it never appears alone.
     */
    public static final String emailValidate = "emailvalidate";

    public static final String qrCodeLoginUser = "login";

    public static final String qrCodeRegisterUser = "registerUser";

    public static final String registerUser = "registerDid";

    public static final String registerDidObject = "registerDidObject";

    public static final String operations = "operations";

    public static final String identificationProfiles = "identificationProfiles";

    public static final String verificationProfiles = "verificationProfiles";

    public static final String restoreUser = "restoreUser";

    public static final String verificationPhrases = "verificationPhrases";

    public static final String androidVersion = "androidVersion";

    public static final String cloudOtpSession = "cloudOtpSession";

    /**
     * Unlike the others this ends in a slash, so appending a segment to it yields a two-level
     * path.
     */
    public static final String USER_KEY_API = "user/";
}
