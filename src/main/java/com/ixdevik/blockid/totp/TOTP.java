package com.ixdevik.blockid.totp;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TOTP {

    /**
     * Powers of ten indexed by digit count, so digits must be 0 to 8 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER
            = {1,10,100,1000,10000,100000,1000000,10000000,100000000 };

    private TOTP()
    {}

    /**
     * This method uses the JCE to provide the crypto algorithm.
     * HMAC computes a Hashed Message Authentication Code with the
     * crypto hash algorithm as a parameter.
     *
     * @param crypto: the crypto algorithm (HmacSHA1, HmacSHA256,
     *                             HmacSHA512)
     * @param keyBytes: the bytes to use for the HMAC key
     * @param text:   the message or text to be authenticated.
     */
    private static byte[] hmacSha(String crypto, byte[] keyBytes,
                                  byte[] text){
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey =
                    new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            // Wraps the checked exception so callers see an unchecked failure, for example an
            // unknown algorithm name.
            throw new UndeclaredThrowableException(gse);
        }
    }

    /**
     * This method generates an TOTP value for the given
     * set of parameters.
     *
     * @param key: the shared secret bytes
     * @param time: a value that reflects a time
     * @param digits: number of digits to return
     * @param crypto: the crypto function to use
     * @return: the numeric code, reduced to the given number of digits
     */
    public static int generateTOTP(byte[] key, long time, int digits,
                            String crypto) {

        int codeDigits = digits;

        // Using the counter
        // First 8 bytes are for the movingFactor
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // The counter is written as 8 big-endian bytes, the order ByteBuffer uses by default.
        buffer.putLong(time);
        byte[] msg = buffer.array();

        byte[] hash = hmacSha(crypto, key, msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // Masking the top byte with 0x7f keeps the 31-bit value non-negative, so the modulo never
        // gives a negative code.
        int binary =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);

        // With digits 6, a value of 1234567890 gives 567890; leading zeros are lost because the
        // result is an int.
        int otp = binary % DIGITS_POWER[codeDigits];

        return otp;
    }
}
