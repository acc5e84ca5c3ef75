package com.ixdevik.blockid.wallet;

import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.licensing.LicenseMangement;
import com.ixdevik.blockid.wallet.data.WalletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;
import org.bitcoinj.wallet.DeterministicSeed;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.WalletFile;
import org.web3j.protocol.ObjectMapperFactory;
import org.web3j.utils.Numeric;

/**
 * Derives an Ethereum key pair from a BIP-39 mnemonic along an HD path, by default
 * m/44'/60'/0'/0/0.
 */
public class Wallet {
    /***
     * Wallet Generation class
     */
    private String hdpath ="m/44'/60'/0'/0/0";
    private String password;

    /**
     * Default constructor
     * @param context App Context
     */
    public Wallet(Context context) {
        // Without a base SDK license, only a toast is shown and the password stays unset. The
        // generate and import methods expect it to be set.
        if (!LicenseMangement.isEnableBaseSdk()) {
            Toast.makeText(context, R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
        else {
            this.password = generatePassword();
        }
    }

    /**
     * Constructor with HD Path
     * @param hdpath Wallet HD path
     */
    public Wallet(String hdpath) {
        if (!LicenseMangement.isEnableBaseSdk()) {
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
        else {
            // Same license rule as above; the HD path is replaced only when the license is valid.
            this.hdpath = hdpath;
            this.password = generatePassword();
        }
    }

    /**
     * Generates new wallet
     * @return returns WalletResponse
     */
    public WalletResponse genrateWallet() {

        // The path must start with m or M and have at least one segment after it. "m/44'" splits
        // into ["m","44'"] and is accepted; "m" alone gives length 1 and returns null.
        if (hdpath.startsWith("m") || hdpath.startsWith("M")) {

            //Split HD path
            String pathArray[] = hdpath.split("/");
            if (pathArray.length <= 1)
                return null;
            // A password shorter than 8 characters makes both generate and import return null.
            if (password.length() < 8) {
                return null;
            }
            SecureRandom secureRandom = new SecureRandom();
            long creationtimeSeconds = System.currentTimeMillis() / 1000L;
            // 128 bits of entropy gives a 12-word mnemonic. The empty passphrase makes the seed
            // depend on the words alone.
            DeterministicSeed ds = new DeterministicSeed(secureRandom, 128, "", creationtimeSeconds);
            return createEthWallet(ds, pathArray, password);
        } else {
            return null;
        }

    }

    /**
     * Import existing Wallet
     * @param mnemonicCodes Mnemonic Code
     * @return returns WalletResponse
     */
    public WalletResponse importWallet(List<String> mnemonicCodes) {

        if (hdpath.startsWith("m") || hdpath.startsWith("M")) {
            //Split HD path
            String pathArray[] = hdpath.split("/");
            if (pathArray.length <= 1)
                return null;
            if (password.length() < 8) {
                return null;
            }
            long creationTimeSeconds = System.currentTimeMillis() / 1000L;
            // Uses the same empty passphrase as generation, so the same words import to the same
            // keys.
            DeterministicSeed ds = new DeterministicSeed(mnemonicCodes, null, "", creationTimeSeconds);
            return createEthWallet(ds, pathArray, password);
        } else {
            return null;
        }

    }

    /**
     * Generates random password
     * @return String password
     */
    private String generatePassword(){
        byte[] passwordBytes = new byte[32];
        new SecureRandom().nextBytes(passwordBytes);
        return new String(passwordBytes);
    }

    /**
     * Internal Method which creates Ethereum wallet and returns WalletResponse
     * @param mnemonicCodes Mnemonic Code
     * @param derivationPaths Wallet HD path
     * @param password wallet Password
     * @return WalletResponse
     */
    private WalletResponse createEthWallet(DeterministicSeed mnemonicCodes, String[] derivationPaths, String password) {

        WalletFile _wallet;
        ObjectMapper mapper;
        byte[] seed = mnemonicCodes.getSeedBytes();
        List<String> mnemonicWords = mnemonicCodes.getMnemonicCode();

        try {
            // Round-trip check: encrypts a key built from the mnemonic entropy, decrypts it, and
            // turns it back into words. The results are discarded. A mistyped word or a wrong
            // checksum means the words are no valid mnemonic, so no wallet is made; the other
            // exceptions are only logged, so derivation below continues regardless.
            ECKeyPair ecKeyPair = ECKeyPair.create(MnemonicCode.INSTANCE.toEntropy(mnemonicWords));
            _wallet = org.web3j.crypto.Wallet.createLight(password, ecKeyPair);
            mapper = ObjectMapperFactory.getObjectMapper();
            WalletFile recoveryWallet = mapper.readValue(mapper.writeValueAsString(_wallet), WalletFile.class);
            ECKeyPair recoveryKey = org.web3j.crypto.Wallet.decrypt(
                    password,
                    recoveryWallet);
            byte[] recoverySeed = Numeric.hexStringToByteArray(recoveryKey.getPrivateKey().toString(16));
            MnemonicCode.INSTANCE.toMnemonic(recoverySeed);
        } catch (MnemonicException.MnemonicLengthException e) {
            e.printStackTrace();
        } catch (MnemonicException.MnemonicWordException e) {
            e.printStackTrace();
            return null;
        } catch (MnemonicException.MnemonicChecksumException e) {
            e.printStackTrace();
            return null;
        } catch (CipherException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The master key needs the seed bytes, so a seed without them yields no wallet.
        if (seed == null) {
            return null;
        }


        DeterministicKey dKey = HDKeyDerivation.createMasterPrivateKey(seed);
        // Derive the child key for each path segment; a trailing ' marks a hardened index
        for (int i = 1; i < derivationPaths.length; i++) {
            ChildNumber cN = null;
            // "44'" becomes ChildNumber(44, true) and "0" becomes ChildNumber(0, false). Segment 0
            // ("m") is skipped, and a non-numeric segment throws NumberFormatException, which is
            // not caught here.
            if (derivationPaths[i].endsWith("'")) {
                int number = Integer.parseInt(derivationPaths[i].substring(
                        0, derivationPaths[i].length() - 1));
                cN = new ChildNumber(number, true);

            } else {
                int number = Integer.parseInt(derivationPaths[i]);
                cN = new ChildNumber(number, false);
            }
            dKey = HDKeyDerivation.deriveChildKey(dKey, cN);
        }

        // Only the key at the end of the path becomes the wallet key.
        ECKeyPair keyPair = ECKeyPair.create(dKey.getPrivKeyBytes());
        WalletResponse walletResponse = null;
        try {
            WalletFile walletFile = org.web3j.crypto.Wallet.createLight(password, keyPair);

            mapper = ObjectMapperFactory.getObjectMapper();
            String walletObj = mapper.writeValueAsString(walletFile);

            // Keys are hex without a 0x prefix or leading zeros; only the address gets 0x. On
            // encryption or JSON failure the method returns null.
            walletResponse = new WalletResponse(keyPair.getPrivateKey().toString(16), keyPair.getPublicKey().toString(16), mnemonicWords, dKey.getPathAsString(), "0x" + walletFile.getAddress(), walletObj);
        } catch (CipherException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


        return walletResponse;
    }


}
