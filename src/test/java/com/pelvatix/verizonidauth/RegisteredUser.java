package com.pelvatix.verizonidauth;

import android.content.Context;

import com.ixdevik.blockid.wallet.Wallet;
import com.ixdevik.blockid.wallet.data.WalletResponse;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Leaves the device as registration, backup and PIN enrolment leave it: the server key that
 * Splash fetched, the wallet and did that EULAPopUp stores (behind the licence: the test sets the
 * base module flag a granted licence sets), the backup flag, and the registration record.
 */
public final class RegisteredUser {

    public final String did;
    public final WalletResponse wallet;

    private RegisteredUser(String did, WalletResponse wallet) {
        this.did = did;
        this.wallet = wallet;
    }

    /** Registers a user; pin null leaves the PIN not enrolled. */
    public static RegisteredUser register(StandInServer server, String pin) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefsUtils.setStringPreference(context, "publicKey", server.crypto().publicKeyB64());
        SharedPrefsUtils.setBooleanPreference(context, "ispublicKey", true);
        // This flag lets the wallet step run as it would after a granted licence, without a
        // licence check.
        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_enable_base_sdk", true);

        WalletResponse wallet = new Wallet(context).genrateWallet();
        // The wallet address carries a "0x" prefix. The did is the rest, which
        // RegistrationFlowTest expects to be 40 characters.
        String did = wallet.getAddress().replace("0x", "");
        SharedPrefsUtils.setArrayPreference(context, "mnemonics_keys", wallet.getMnemonic().toArray(new String[0]));
        SharedPrefsUtils.setStringPreference(context, "wallet_public_key", wallet.getPublicKey());
        SharedPrefsUtils.setStringPreference(context, "wallet_private_key", wallet.getPrivateKey());
        SharedPrefsUtils.setStringPreference(context, "did", did);
        SharedPrefsUtils.setBooleanPreference(context, "is_registration_complete", true);
        SharedPrefsUtils.setBooleanPreference(context, "account_backup", true);

        JSONObject record = new JSONObject();
        record.put("did", did);
        record.put("is_registration_complete", true);
        // The PIN itself is stored. Without this key, Settings shows the PIN as not enrolled.
        if (pin != null) {
            record.put("pinEnrolled", pin);
        }
        // This is the record that KeyChainService later reads back under
        // "qrCodeRegistrationBase64String".
        Utils.saveRawBase64String(context, Utils.getEncryptedStringFromWalletPrivateKey(record.toString(), context), true);
        return new RegisteredUser(did, wallet);
    }
}
