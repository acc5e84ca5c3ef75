package com.pelvatix.verizonidauth.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;


import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.restoreuserdata.RestoreUserDataFactory;
import com.ixdevik.blockid.api.restoreuserdata.RestoreUserDataRestService;
import com.ixdevik.blockid.licensing.BlockIdSafeSDK;
import com.ixdevik.blockid.licensing.LicenseMangement;
import com.ixdevik.blockid.wallet.Wallet;
import com.ixdevik.blockid.wallet.data.WalletResponse;
import com.pelvatix.verizonidauth.CustomUrlBuilder;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.bitcoinj.crypto.MnemonicCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Restores an account from its 12 recovery words: rebuilds the wallet from them, fetches the
 * record stored on the server for that did (restoreUser), saves keys and record as registration
 * does, and goes on to login, or to PIN enrollment when the record holds no PIN.
 */
public class RestoreAccountActivity extends BiometricActivity {

    private EditText etRestorePhrase;
    private ProgressDialog progressDialog;
    private WalletResponse walletResponse;
    private String did;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_account);
        ScreenToolbar.setUp(this, true).setText(R.string.restore_account_title);

        progressDialog = new ProgressDialog(this);
        // Not cancellable, so Restore cannot be tapped again while an import or request is
        // running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");

        etRestorePhrase = findViewById(R.id.et_restore_phrase);
        Button btnRestore = findViewById(R.id.btn_restore_account);
        btnRestore.setOnClickListener(view -> restoreClicked());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Work already started keeps running after the dialog is dismissed.
        progressDialog.dismiss();
    }

    /**
     * The words may be separated by any whitespace; they must be 12 valid recovery words.
     */
    private void restoreClicked() {
        // Trimmed and lower-cased so that mixed case and leading or trailing spaces still match
        // the lower-case word list.
        String phrase = etRestorePhrase.getText().toString().trim().toLowerCase();
        // An empty field must count as 0 words, because "".split returns one empty string.
        List<String> words = phrase.isEmpty() ? new ArrayList<>() : Arrays.asList(phrase.split("\\s+"));
        if (words.size() != 12) {
            Toast.makeText(getApplicationContext(), R.string.restore_enter_12_words, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // check throws when a word is not in the BIP-39 English list or when the checksum (4
            // bits for 12 words) does not match.
            MnemonicCode.INSTANCE.check(words);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.restore_invalid_phrase, Toast.LENGTH_LONG).show();
            return;
        }
        // Checked after the local checks, so a mistyped phrase is reported even when offline.
        if (!InternetNetworkUtil.isInternetConnected(this)) {
            InternetNetworkUtil.showInternetMessage(this);
            return;
        }
        progressDialog.show();
        // When the base SDK is already enabled, the licence step is skipped.
        if (LicenseMangement.isEnableBaseSdk()) {
            importWallet(words);
        } else {
            checkLicense(words);
        }
    }

    /**
     * Same licence request as registration (EULAPopUp); the wallet is built once the SDK reports
     * the request done. Without a granted licence the Wallet refuses, and nothing is restored.
     */
    private void checkLicense(List<String> words) {
        final CustomUrlBuilder customUrlBuilder = new CustomUrlBuilder.UrlBuilder().setHttpType("https")
                .setUrlBody("auth.example/api/v1/rest/")
                .setHeader("auth.example")
                .setLicenceKey("")
                .setUrlPort(null)
                .build();
        BlockIdSafeSDK.setLicenseKey(new Gson().toJson(customUrlBuilder), getApplicationContext(), "YOUR_LICENSE_KEY");
        Handler handler = new Handler(Looper.getMainLooper());
        // Polls every 1000 ms for as long as the flag stays false and the activity is not
        // finishing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops polling for a closed screen, so no import starts after it.
                if (isFinishing()) {
                    return;
                }
                if (SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "prefs_is_license_key_generated", false)) {
                    importWallet(words);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Key derivation is slow, so it runs on a worker thread; the result comes back on the main
     * thread.
     */
    private void importWallet(List<String> words) {
        final Wallet wallet = new Wallet(getApplicationContext());
        Handler handler = new Handler(Looper.getMainLooper());
        // Only importWallet runs on the worker thread. The Wallet is created on the main thread.
        new Thread(() -> {
            WalletResponse response = null;
            try {
                response = wallet.importWallet(words);
            } catch (Exception e) {
                // Any exception becomes a null response, which is reported as restore_failed.
                e.getMessage();
            }
            final WalletResponse result = response;
            // Goes back to the main thread, because the next steps show toasts and call
            // LiveData.observe, which must run there.
            handler.post(() -> onWalletImported(result));
        }).start();
    }

    private void onWalletImported(WalletResponse response) {
        if (response == null || response.getAddress() == null) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), R.string.restore_failed, Toast.LENGTH_LONG).show();
            return;
        }
        walletResponse = response;
        String address = response.getAddress();
        // The did is the address without "0x", e.g. 0xAbC1 gives AbC1. replace removes every
        // occurrence, not only a leading one.
        did = address.contains("0x") ? address.replace("0x", "") : address;
        getStoredUserData();
    }

    /**
     * Asks the server for the record stored under this did. The reply's "nameValuePairs" is the
     * record in the form it was uploaded.
     */
    private void getStoredUserData() {
        // Built straight from the factory, not through ViewModelProviders, so that a second try
        // (another phrase, or after a failure) sends a new request instead of reusing the first.
        RestoreUserDataRestService restoreUserDataRestService = new RestoreUserDataFactory(this, did)
                .create(RestoreUserDataRestService.class);
        restoreUserDataRestService.getRestoreUserDataResponse().observe(this, jsonObject -> {
            // The service fills one object in steps: "code" 200 first, the record after it. A
            // later failure overwrites the code, and a non-200 reply carries only statusMessage.
            boolean isSuccess = jsonObject.has("code") && jsonObject.get("code").getAsString().equals("200");
            // A 200 without the record is an intermediate step. The dialog stays up and the
            // observer waits for the next change.
            if (isSuccess && !jsonObject.has("nameValuePairs")) {
                return;
            }
            progressDialog.dismiss();
            if (isSuccess) {
                // getAsString throws for a JSON object or array, so the record must arrive as a
                // string value.
                saveRestoredAccount(jsonObject.get("nameValuePairs").getAsString());
            } else {
                Toast.makeText(getApplicationContext(), R.string.restore_no_account, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stores the did and wallet keys under the same names registration uses, marks the phrase as
     * backed up (the user has just typed it), then saves the record.
     */
    private void saveRestoredAccount(String storedRecord) {
        ArrayList<String> mnemonics = new ArrayList<>(walletResponse.getMnemonic());
        // MnemonicActivity reads this key back with Gson as a string array, so both sides must
        // agree on the format.
        SharedPrefsUtils.setArrayPreference(getApplicationContext(), "mnemonics_keys", mnemonics.toArray(new String[0]));
        SharedPrefsUtils.setStringPreference(getApplicationContext(), "wallet_public_key", walletResponse.getPublicKey());
        SharedPrefsUtils.setStringPreference(getApplicationContext(), "wallet_private_key", walletResponse.getPrivateKey());
        SharedPrefsUtils.setStringPreference(getApplicationContext(), "did", did);
        SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "is_registration_complete", true);
        SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "account_backup", true);
        // Must come before the PIN check below, because isPindEnrolled reads the stored record.
        Utils.saveRawBase64String(this, storedRecord, true);

        Intent intent;
        if (Utils.isPindEnrolled(getApplicationContext())) {
            intent = new Intent(RestoreAccountActivity.this, LoginActivity.class);
        } else {
            intent = new Intent(RestoreAccountActivity.this, PinEnrollActivity.class);
        }
        startActivity(intent);
        // finishAffinity removes this screen and any earlier ones from the task.
        finishAffinity();
    }
}
