/*
 * Keeps an app EC key pair on secp256r1 in shared preferences as Base64 strings, and encrypts or
 * decrypts text with AES-CBC keys derived by PBKDF2 from a password string. On the server-key and
 * QR paths that password is the Base64 ECDH secret of the app private key and a peer public key.
 * It is derived on first use and cached in preferences, so later calls reuse it. The wallet paths
 * use the stored wallet private key string as the password directly. Construction must come first,
 * because it creates the key pair that every derivation reads.
 */
package com.ixdevik.blockid.ecdsawapper;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;

public class EcdsaWrapper {

    /**
     * Preference names for the stored key pair and cached secrets; renaming one makes earlier
     * stored values unreachable, and a changed private-key name makes the constructor generate a
     * new pair.
     */
    private static final String APP_PRIVATE_KEY = "appPrivateKey";
    private static final String APP_PUBLIC_KEY = "appPublicKey";
    private static final String APP_SHARED_SECRET_KEY = "appShareSecretKey";
    private static final String QR_CODE_SHARED_SECRET_KEY = "qrCodeShareSecretKey";
    private static final String APP_WALLET_SHARED_SECRET_KEY = "allWalletShareSecret=Key";

    private static String walletPublicKey;
    private static String walletPrivateKey;

    public static void setWalletPublicKey(String walletPublicKeyValue){
        walletPublicKey = walletPublicKeyValue;
    }

    public static void setWalletPrivateKey(String walletPrivateKeyValue){
        walletPrivateKey = walletPrivateKeyValue;
    }

    public EcdsaWrapper(Context context) {
        // Generate KeyPair

        String privateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);

        // Only a missing private key triggers generation, so one pair is created and then reused
        // by every later instance while the preference holds it.
        if(privateKey == null) {
            generateKey(context);
        }



    }

    private void generateKey(Context context) {
        try {
            // getEncoded gives the public key in X.509 form and the private key in PKCS#8 form,
            // which is what reversePublicKey and reversePrivateKey parse back.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair keyPair = kpg.generateKeyPair();

            storeKeyInKeyStore(context, keyPair);

        } catch (Exception e) {
            // On failure nothing is stored; construction still completes, and the next
            // construction tries again because the private key is still missing.
            e.printStackTrace();
        }
    }

    /**
     * Derives the ECDH secret from the app's private key and the server's public key, as
     * encryptData does, since the server reads what it encrypts with the app public key the
     * request carries; both cache it under the shared app secret key.
     */
    public String encryptDataFromAppPublicKey(String password, Context context) {

        // The peer key is stored in Base64 X.509 form, but it is only used when the cached secret
        // has to be derived.
        String publicKey = SharedPrefsUtils.getStringPreference(context, "publicKey");
        String appSharedSecret = SharedPrefsUtils.getStringPreference(context, APP_SHARED_SECRET_KEY);

        // Derivation runs only when the cached secret is null or empty, so after the first success
        // a changed "publicKey" preference has no effect while that cache entry remains.
        if(appSharedSecret == null || appSharedSecret.equals("")){
            String appPrivateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);
            PublicKey reversedPublicKey = reversePublicKey(publicKey);
            PrivateKey reversedPrivateKey = reversePrivateKey(appPrivateKey);
            // ECDH on P-256 yields 32 secret bytes, which become a 44-character Base64 string used
            // as the PBKDF2 password.
            String sharedSecret = generateSharedSecret(reversedPrivateKey, reversedPublicKey);

            SharedPrefsUtils.setStringPreference(context, APP_SHARED_SECRET_KEY, sharedSecret);
            appSharedSecret = sharedSecret;
        }

        return encryptString(password, appSharedSecret);
    }

    /**
     * Uses the server public key saved under "publicKey"; the app-key variants derive the same
     * secret, so they share its cache.
     */
    public String encryptData(String password, Context context) {


        String publicKey = SharedPrefsUtils.getStringPreference(context, "publicKey");
        String appSharedSecret = SharedPrefsUtils.getStringPreference(context, APP_SHARED_SECRET_KEY);

        // The check and derivation match encryptDataFromAppPublicKey step for step, so whichever
        // method runs first fills the cache for both.
        if(appSharedSecret == null || appSharedSecret.equals("")){
            String appPrivateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);
            PublicKey reversedPublicKey = reversePublicKey(publicKey);
            PrivateKey reversedPrivateKey = reversePrivateKey(appPrivateKey);
            String sharedSecret = generateSharedSecret(reversedPrivateKey, reversedPublicKey);

            SharedPrefsUtils.setStringPreference(context, APP_SHARED_SECRET_KEY, sharedSecret);
            appSharedSecret = sharedSecret;
        }

        return encryptString(password, appSharedSecret);
    }

    /**
     * The QR secret is derived from the publicKey argument on every call, since each QR session
     * has its own key, and stored under the QR secret key.
     */
    public String encryptDataForQrCode(String password, Context context, String publicKey) {

        // generate new sharedSecret.
        String appPrivateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);
        // The argument must be a Base64 X.509 EC public key on the same curve as the app key for
        // the agreement to succeed.
        PublicKey reversedPublicKey = reversePublicKey(publicKey);
        PrivateKey reversedPrivateKey = reversePrivateKey(appPrivateKey);
        String appSharedSecret = generateSharedSecret(reversedPrivateKey, reversedPublicKey);

        // The QR entry is overwritten on every call, so decryptDataForQrCode then uses the secret
        // from the most recent QR encryption.
        SharedPrefsUtils.setStringPreference(context, QR_CODE_SHARED_SECRET_KEY, appSharedSecret);

        return encryptString(password, appSharedSecret);

    }

    public String decryptDataForQrCode(String data, Context context, String publicKey) {
        String sharedSecretKeyForApp = SharedPrefsUtils.getStringPreference(context, QR_CODE_SHARED_SECRET_KEY);

        // The publicKey argument is used only when no QR secret is cached; otherwise the stored
        // secret decrypts, so which QR key applies depends on the order of earlier calls.
        if(sharedSecretKeyForApp == null){
            // generate new sharedSecret.
            String appPrivateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);
            PublicKey reversedPublicKey = reversePublicKey(publicKey);
            PrivateKey reversedPrivateKey = reversePrivateKey(appPrivateKey);
            String sharedSecret = generateSharedSecret(reversedPrivateKey, reversedPublicKey);

            SharedPrefsUtils.setStringPreference(context, QR_CODE_SHARED_SECRET_KEY, sharedSecret);
            sharedSecretKeyForApp = sharedSecret;
        }


        return decryptString(data, sharedSecretKeyForApp);
    }

    public String decryptData(String data, Context context) {

        String publicKey = SharedPrefsUtils.getStringPreference(context, "publicKey");
        String sharedSecretKeyForApp = SharedPrefsUtils.getStringPreference(context, APP_SHARED_SECRET_KEY);

        // Here only a null cached value starts a derivation; a stored empty string is passed on as
        // the key unchanged.
        if(sharedSecretKeyForApp == null){
            String appPrivateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);
            PublicKey reversedPublicKey = reversePublicKey(publicKey);
            PrivateKey reversedPrivateKey = reversePrivateKey(appPrivateKey);
            String sharedSecret = generateSharedSecret(reversedPrivateKey, reversedPublicKey);

            SharedPrefsUtils.setStringPreference(context, APP_SHARED_SECRET_KEY, sharedSecret);
            sharedSecretKeyForApp = sharedSecret;
        }


        return decryptString(data, sharedSecretKeyForApp);
    }

    public String decryptDataUsingAppPublicKey(String data, Context context) {

        String publicKey = SharedPrefsUtils.getStringPreference(context, "publicKey");
        String sharedSecretKeyForApp = SharedPrefsUtils.getStringPreference(context, APP_SHARED_SECRET_KEY);

        // Same steps as decryptData, reading and writing the same app secret entry.
        if(sharedSecretKeyForApp == null){
            String appPrivateKey = SharedPrefsUtils.getStringPreference(context, APP_PRIVATE_KEY);
            PublicKey reversedPublicKey = reversePublicKey(publicKey);
            PrivateKey reversedPrivateKey = reversePrivateKey(appPrivateKey);
            String sharedSecret = generateSharedSecret(reversedPrivateKey, reversedPublicKey);

            SharedPrefsUtils.setStringPreference(context, APP_SHARED_SECRET_KEY, sharedSecret);
            sharedSecretKeyForApp = sharedSecret;
        }


        return decryptString(data, sharedSecretKeyForApp);
    }

    public String encryptDataUsingWallet(String password, Context context){
        // This local, read from preferences, hides the static walletPrivateKey field, so
        // setWalletPrivateKey does not change the key used here.
        String walletPrivateKey = SharedPrefsUtils.getStringPreference(context, "wallet_private_key");
        String walletSharedSecret = SharedPrefsUtils.getStringPreference(context, APP_WALLET_SHARED_SECRET_KEY);

        // The wallet copy is written only when none exists, while the encryption below always uses
        // the current "wallet_private_key" value, not that copy.
        if(walletSharedSecret == null || walletSharedSecret.equals("")){
            SharedPrefsUtils.setStringPreference(context, APP_WALLET_SHARED_SECRET_KEY, walletPrivateKey);
        }

        // The wallet key string itself is the PBKDF2 password; no ECDH step happens on this path.
        return encryptString(password, walletPrivateKey);

    }

    public String decryptDataUsingWallet(String password, Context context) {
        String walletPrivateKey = SharedPrefsUtils.getStringPreference(context, "wallet_private_key");
        String walletSharedKey = SharedPrefsUtils.getStringPreference(context, APP_WALLET_SHARED_SECRET_KEY);

        // Only null triggers the copy here, and decryption uses the current preference value
        // either way.
        if(walletSharedKey == null ){
            SharedPrefsUtils.setStringPreference(context, APP_WALLET_SHARED_SECRET_KEY, walletPrivateKey);
        }

        return decryptString(password, walletPrivateKey);

    }


    private void storeKeyInKeyStore(Context context, KeyPair key) {
        // NO_WRAP keeps each encoded key on a single line with no newline characters.
        String pubKey = encodeBase64(key.getPublic().getEncoded());
        String pKey = encodeBase64(key.getPrivate().getEncoded());
        SharedPrefsUtils.setStringPreference(context, APP_PUBLIC_KEY, pubKey);
        SharedPrefsUtils.setStringPreference(context, APP_PRIVATE_KEY, pKey);
    }

    private String encodeBase64(byte[] key) {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }


    /**
     * Exceptions from encrypt are caught and logged here, and the initial empty string is returned
     * in place of a ciphertext.
     */
    private String encryptString(String password, String appSharedSecret) {
        String encryptString = "";
        try {
            encryptString = encrypt(password, appSharedSecret);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            Log.i("messgae", e.getMessage());
        }
        return encryptString;
    }

    /**
     * The first argument is the Base64 ciphertext; exceptions from decrypt are caught and logged
     * the same way as in encryptString.
     */
    private String decryptString(String password, String appSharedSecret) {
        String decryptString = "";
        try {
            decryptString = decrypt(password, appSharedSecret);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            Log.i("messgae", e.getMessage());
        }
        return decryptString;
    }

    private String generateSharedSecretWallet(PrivateKey privKey, PublicKey pubKey) {
        try {
            // Wraps both keys as BouncyCastle key objects and asks for ECDH from the "BC" provider
            // by name. On a caught failure it returns an empty string, whereas
            // generateSharedSecret returns null.
            JCEECPrivateKey jcePrivateKey = new JCEECPrivateKey((ECPrivateKey) privKey);
            JCEECPublicKey jcePubQ = new JCEECPublicKey((ECPublicKey) pubKey);

            KeyPair keyPair = new KeyPair(jcePubQ, jcePrivateKey);
            KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH", "BC");
            keyAgree.init(jcePrivateKey);
            keyAgree.doPhase(keyPair.getPublic(), true);

            byte[] sharedSecret = keyAgree.generateSecret();

            return Base64.encodeToString(sharedSecret, Base64.NO_WRAP);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns null if any step fails, for example when either key could not be parsed and is null.
     * Storing null removes the cached secret, and encryptString and decryptString fail on it and
     * return "", so nothing is ever encrypted with an empty password.
     */
    private String generateSharedSecret(PrivateKey privKey, PublicKey pubKey) {

        String base64String = null;
        try {
            // Two-party ECDH needs this order: init with the own private key, then one doPhase on
            // the peer public key marked as the last phase, then generateSecret.
            KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH");
            keyAgree.init(privKey);
            keyAgree.doPhase(pubKey, true);

            byte[] sharedSecret = keyAgree.generateSecret();
            base64String = Base64.encodeToString(sharedSecret, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return base64String;
    }

    /**
     * The stored value is Base64; it returns null if parsing fails.
     */
    private PublicKey reversePublicKey(String publicKeyString) {

        // Decoding uses NO_WRAP, matching encodeBase64, so stored keys round-trip byte for byte.
        byte[] publicKeyByteArray = decodeBase64(publicKeyString);

        PublicKey pub = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                    publicKeyByteArray);
            pub = keyFactory
                    .generatePublic(x509EncodedKeySpec);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return pub;
    }

    private PrivateKey reversePrivateKeyWallet(String privateKeyString) {
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("ECDH");

            byte[] privateKeyByteArray = decodeBase64(privateKeyString);

            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                    privateKeyByteArray);

            privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return privateKey;
    }


    private PrivateKey reversePrivateKey(String privateKeyString) {

        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");

            // Decoding sits inside the try here, so a failure to decode the Base64 text or to
            // parse the PKCS#8 bytes both give null.
            byte[] privateKeyByteArray = decodeBase64(privateKeyString);

            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                    privateKeyByteArray);

            privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return privateKey;
    }

    // Output layout: 20-byte salt, IV, ciphertext; Base64 encoded.
    private String encrypt(String value, String key) throws Exception {
        // A fresh random salt on each call makes the same value and key produce different output
        // every time; decrypt reads the salt back from the first 20 bytes.
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[20];
        sr.nextBytes(salt);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with HMAC-SHA1, 65556 iterations and a 256-bit length gives an AES-256 key.
        // decrypt must use the same count and length, or it derives a different key.
        KeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 65556, 256);
        SecretKey tmp = factory.generateSecret(spec);
        SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Initialising without an IV makes the provider choose a random one, which getParameters
        // then exposes so it can be written into the output.
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        AlgorithmParameters params = cipher.getParameters();

        byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
        byte[] ciphertextPasswordBytes = cipher.doFinal(value.getBytes("UTF-8"));
        // For "hello", the 5 bytes pad to one 16-byte block, so the output is 20 + 16 + 16 = 52
        // bytes, or 72 Base64 characters.
        byte[] finalOutput = new byte[salt.length + iv.length + ciphertextPasswordBytes.length];
        System.arraycopy(salt, 0, finalOutput, 0, salt.length);
        System.arraycopy(iv, 0, finalOutput, salt.length, iv.length);
        System.arraycopy(ciphertextPasswordBytes, 0, finalOutput, salt.length + iv.length, ciphertextPasswordBytes.length);

        return Base64.encodeToString(finalOutput, Base64.NO_WRAP);
    }

    private String decrypt(String encrypted, String key) throws Exception {

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

        ByteBuffer wrapped = ByteBuffer.wrap(Base64.decode(encrypted, Base64.NO_WRAP));

        byte[] salt = new byte[20];
        wrapped.get(salt, 0, salt.length);

        // The AES block size is 16, which matches the IV length that encrypt writes after the
        // salt.
        byte[] ivBytes = new byte[c.getBlockSize()];
        wrapped.get(ivBytes, 0, ivBytes.length);

        // Whatever follows the 36 header bytes is ciphertext: 16 bytes in the 52-byte example.
        // Input shorter than 36 decoded bytes makes the get calls throw BufferUnderflowException.
        byte[] ciphertextPasswordBytes = new byte[wrapped.capacity() - salt.length - ivBytes.length];
        wrapped.get(ciphertextPasswordBytes);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The salt is read from the message, so with the same password string this rebuilds the
        // exact key that encrypt used.
        KeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 65556, 256);

        SecretKey tmp = factory.generateSecret(spec);
        SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        // CBC decryption needs the stored IV passed in explicitly, unlike encryption, where the
        // provider generated it.
        c.init(Cipher.DECRYPT_MODE, secret, ivSpec);

        byte[] decrypted = null;

        try {
            decrypted = c.doFinal(ciphertextPasswordBytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return new String(decrypted);
    }

    private byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    public JsonObject registerDidObject(Context context,String data) {

        JsonObject object = new JsonObject();
        // The body carries the caller's data, the app public key in Base64 X.509 form, and a fixed
        // "vertical" value of "3".
        object.addProperty("data",data);

        String appPublicKey = SharedPrefsUtils.getStringPreference(context, APP_PUBLIC_KEY);
        object.addProperty("publicKey", appPublicKey);
        object.addProperty("vertical","3");

        return object;
    }

    public JsonObject setObjectForAPI(Context context, String data) {
        // Builds the same three properties as registerDidObject; I_GlobalECDSA sends request
        // bodies through this method.
        JsonObject object = new JsonObject();
        object.addProperty("data",data);

        String appPublicKey = SharedPrefsUtils.getStringPreference(context, APP_PUBLIC_KEY);
        object.addProperty("publicKey", appPublicKey);
        object.addProperty("vertical","3");

        return object;
    }
}
