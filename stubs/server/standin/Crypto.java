/*
 * Stand-in for the company server's side of the app's key agreement: a P-256 key pair of the
 * server's own and the same ECDH -> PBKDF2 -> AES-CBC token format that the app's EcdsaWrapper
 * uses, so the server can read what the app encrypts for it and answer in kind.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** One P-256 key pair and the app's token format: Base64(salt[20] || iv[16] || AES-CBC ciphertext). */
public final class Crypto {

    private static final int SALT_LENGTH = 20;
    private static final int IV_LENGTH = 16;
    private static final int ITERATIONS = 65556;
    private static final int KEY_BITS = 256;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;

    /** Generates a fresh secp256r1 key pair. */
    public Crypto() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"), random);
            keyPair = kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("P-256 key generation failed", e);
        }
    }

    /** The public key as Base64 (no line breaks) of its X.509 SubjectPublicKeyInfo DER. */
    public String publicKeyB64() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** Encrypts for the holder of appPublicKeyB64's private key. */
    public String encrypt(String plain, String appPublicKeyB64) {
        return encryptWithPassword(plain, sharedSecret(appPublicKeyB64));
    }

    /** Decrypts a token the holder of appPublicKeyB64's private key made for this key pair. */
    public String decrypt(String token, String appPublicKeyB64) {
        return decryptWithPassword(token, sharedSecret(appPublicKeyB64));
    }

    /** ECDH X coordinate with the peer key, as the Base64 string the app uses as password. */
    public String sharedSecret(String peerPublicKeyB64) {
        try {
            PublicKey peer = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(decodeB64(peerPublicKeyB64)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(peer, true);
            return Base64.getEncoder().encodeToString(agreement.generateSecret());
        } catch (Exception e) {
            throw new IllegalArgumentException("not a usable P-256 public key", e);
        }
    }

    /** PBKDF2WithHmacSHA1(password, random salt) -> AES-256-CBC with a random IV. */
    public static String encryptWithPassword(String plain, String password) {
        try {
            SecureRandom sr = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            sr.nextBytes(salt);
            byte[] iv = new byte[IV_LENGTH];
            sr.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(password, salt), new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[salt.length + iv.length + ct.length];
            System.arraycopy(salt, 0, out, 0, salt.length);
            System.arraycopy(iv, 0, out, salt.length, iv.length);
            System.arraycopy(ct, 0, out, salt.length + iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /** Reverse of encryptWithPassword; throws when the token was not made with this password. */
    public static String decryptWithPassword(String token, String password) {
        try {
            byte[] all = decodeB64(token);
            if (all.length < SALT_LENGTH + IV_LENGTH + IV_LENGTH) {
                throw new IllegalArgumentException("token too short");
            }
            byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            byte[] ct = Arrays.copyOfRange(all, SALT_LENGTH + IV_LENGTH, all.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(password, salt), new IvParameterSpec(iv));
            return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("token does not decrypt", e);
        }
    }

    private static SecretKeySpec aesKey(String password, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS))
                .getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] decodeB64(String s) {
        return Base64.getDecoder().decode(s.trim());
    }
}
