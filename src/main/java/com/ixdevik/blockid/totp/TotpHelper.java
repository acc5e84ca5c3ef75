/*
 * Produces a six-digit HMAC-SHA1 passcode from a string key and the TOTPUtils current interval,
 * left-padding the number with zeros because generateTOTP returns an int.
 */
package com.ixdevik.blockid.totp;

import android.os.Build;

import org.apache.commons.codec.binary.Base32;

public class TotpHelper {

    private static final int PASS_CODE_LENGTH = 6;
    private static final int WINDOW = 30;
    private static final String CRYPTO = "HmacSHA1";

    public static String generateTotp(String pinnedKey) {
        int otpresult = 0;
        Base32 base32 = new Base32();
        // The Base32 encode here and the decode below restore the original bytes, so the HMAC key
        // is pinnedKey's default-charset bytes.
        String base32Key = base32.encodeAsString(pinnedKey.getBytes());
        TOTPUtils totpUtils = new TOTPUtils();
        String GENERATED_SECRET_KEY = TOTPUtils.generateSecret();
        final long currentInterval = TOTPUtils.getCurrentInterval();
        otpresult = TOTP.generateTOTP(base32.decode(base32Key), currentInterval, PASS_CODE_LENGTH, CRYPTO);
        String resultOTp = String.valueOf(otpresult);
        String offSet = "";

        int OTP_COUNT = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            OTP_COUNT = (int) resultOTp.chars().count();
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            OTP_COUNT = resultOTp.length();
        }

        // pad with leading zeros up to the pass code length
        if (OTP_COUNT < PASS_CODE_LENGTH) {
            // For example, a result of 4321 has 4 characters, so 2 zeros are prepended to give
            // 004321.
            int outSet = PASS_CODE_LENGTH - OTP_COUNT;
            offSet = "";
            for (int i = 0; i < outSet; i++) {
                offSet = "0" + offSet;
            }
            resultOTp = offSet + resultOTp;
        }
        return resultOTp;
    }

}
