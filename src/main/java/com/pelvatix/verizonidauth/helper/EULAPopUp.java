/*
 * Shows a licence agreement in a dialog and, once the user ticks the confirmation box and taps
 * agree while online, sets up the SDK licence and creates a wallet. createpopup builds the dialog
 * and registers a connectivity receiver that keeps isConnectedToNet current. The agree button
 * calls checkLicense, which shows a progress dialog and sets the licence one second later, then
 * runThreadToChkTrustScore polls a preference each second until the licence flag is true.
 * createWallet then generates the wallet on a worker thread, stores its mnemonic and keys, and
 * hands back to the main thread, where saveUserDid persists the identifier and opens the mnemonic
 * screen.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.gson.Gson;
import com.ixdevik.blockid.api.registeruser.RegisterUserRestService;
import com.ixdevik.blockid.licensing.BlockIdSafeSDK;
import com.ixdevik.blockid.licensing.InvalidLicenseKeyException;
import com.ixdevik.blockid.network.NoConnectionException;
import com.ixdevik.blockid.wallet.Wallet;
import com.ixdevik.blockid.wallet.data.WalletResponse;
import com.pelvatix.verizonidauth.CustomUrlBuilder;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.VerizonApp;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.ui.BiometricActivity;
import com.pelvatix.verizonidauth.ui.MnemonicActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class EULAPopUp extends BiometricActivity {

    private CheckBox cb_confirm;
    /**
     * Tint table for the checkbox: the checked state and the empty catch-all state, matched in
     * order against the entries of colors below.
     */
    final int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
    };
    /**
     * Both entries are the same colour, so the tint does not change between ticked and unticked.
     */
    final int[] colors = new int[]{
            R.color.black_color,
            R.color.black_color
    };
    /**
     * Starts false and is set only by the receiver, so the agree button only shows the offline
     * snackbar until a connectivity broadcast has arrived.
     */
    private boolean isConnectedToNet;
    /**
     * Updates isConnectedToNet on every connectivity broadcast and shows the offline snackbar
     * whenever the new state is disconnected.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isConnectedToNet = NetworkHelper.isInternetConnectionAvailable(VerizonApp.getContext());
            if (!isConnectedToNet)
                NetworkHelper.showSnack(false, VerizonApp.getContext());

        }
    };
    private Button btn_agree;
    Context context;
    private Intent mNemonicIntent;
    Activity activity;
    private ProgressDialog dialog;
    private String did;

    /**
     * Needs the caller's activity and context, which are kept in fields because later steps
     * (polling, wallet creation, saving) use them after this method returns.
     */
    public void createpopup(Activity activity, String raw, Context context) {
        this.context = context;
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View layoutView = activity.getLayoutInflater().inflate(R.layout.eula_popup, null);
        WebView wv = (WebView) layoutView.findViewById(R.id.web);
        cb_confirm = (CheckBox) layoutView.findViewById(R.id.cb_confirm);
        btn_agree = (Button) layoutView.findViewById(R.id.btn_agree);
        cb_confirm.setTypeface(Utils.setAccountTitleText(activity));
        // Agree stays disabled and grey until the checkbox listener enables it.
        btn_agree.setEnabled(false);
        btn_agree.setBackground(ContextCompat.getDrawable(activity, R.color.color_grey));

        // Built up front so the wallet thread can attach extras to it before saveUserDid starts
        // it.
        mNemonicIntent = getNemonicIntent(activity);

        WebSettings webSettings = wv.getSettings();
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setAllowFileAccess(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);


        // The pattern is the Java literal for the four characters backslash, r, backslash, n, so
        // text holding those escaped sequences, such as A\r\nB, becomes A<br/>B inside a minimal
        // HTML page.
        String rawData = "<html><body>" + raw.replace("\\r\\n","<br/>") + "<br/></body></html>";
        // Swaps one anchor whose quotes are backslash-escaped for the same anchor with plain
        // quotes, so the href parses as a link.
        rawData= rawData.replace("<a href=\\\"https://www.portal.example\\\">www.portal.example</a>", "<a href=\"https://www.portal.example\">www.portal.example</a>");
        wv.loadData(rawData, "text/html", "utf-8");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links open in an external viewer via ACTION_VIEW and return true; any other
                // URL returns false so the WebView handles it itself.
                if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the caller's activity; the only unregister is in the agree handler, after
        // the licence and polling steps have started.
        activity.registerReceiver(networkChangeReceiver, filter);

        cb_confirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches reapply the same tint; only the enabled state and background
                // colour differ.
                if (isChecked) {
                    btn_agree.setEnabled(true);
                    CompoundButtonCompat.setButtonTintList(cb_confirm, new ColorStateList(states, colors));
                    btn_agree.setBackground(ContextCompat.getDrawable(activity, R.color.black_color));
                } else {
                    btn_agree.setEnabled(false);
                    CompoundButtonCompat.setButtonTintList(cb_confirm, new ColorStateList(states, colors));
                    btn_agree.setBackground(ContextCompat.getDrawable(activity, R.color.color_grey));
                }
            }
        });

        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps return early and leave the receiver registered, so a later
                // connectivity change can re-enable the flow.
                if (!isConnectedToNet) {
                    NetworkHelper.showSnack(false, activity.getApplicationContext());
                    return;
                } else {
                    // Order matters: checkLicense creates the progress dialog field that
                    // saveUserDid later dismisses, and the polling started next waits for the
                    // licence flag.
                    checkLicense();
                    runThreadToChkTrustScore();
                    activity.unregisterReceiver(networkChangeReceiver);
                }
            }
        });
        builder.setView(layoutView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Called from the click handler, so the Handler binds to the main looper and each check runs
     * on the UI thread.
     */
    public void runThreadToChkTrustScore() {
        Log.e("TAG", "TS Done11");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read afresh on every tick; while it is false the runnable re-posts itself every
                // 1000 ms with no limit, and once it is true createWallet runs once.
                boolean is_license_generated = SharedPrefsUtils.getBooleanPreference(context, "prefs_is_license_key_generated", false);
                Log.e("TAG", "Call 11");
                if (is_license_generated) {
                    createWallet(activity);
                    Log.e("TAG", "Call 11111");
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private Intent getNemonicIntent(Activity activity) {
        return new Intent(activity, MnemonicActivity.class);
    }

    /**
     * Spinner is non-cancelable and shown immediately; the caller keeps the returned instance so
     * it can dismiss it later.
     */
    private ProgressDialog showProgressDialog(String message, Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private void checkLicense() {
        dialog = showProgressDialog("Please Wait...", activity);
        final BlockIdSafeSDK blockIdSafeSDK = new BlockIdSafeSDK();
        try {
            // The builder result is serialised to JSON with Gson and passed as the first argument
            // of the licence call.
            final CustomUrlBuilder customUrlBuilder = new CustomUrlBuilder.UrlBuilder().setHttpType("https")
                    .setUrlBody("auth.example/api/v1/rest/")
                    .setHeader("auth.example")
                    .setLicenceKey("")
                    .setUrlPort(null)
                    .build();

            Gson gson = new Gson();
            String jsonInString = gson.toJson(customUrlBuilder);
            Handler handler = new Handler();
            final String finalJsonInString = jsonInString;
            // Runs one second later on the handler's thread, after checkLicense has already
            // returned.
            handler.postDelayed(new Runnable() {
                public void run() {
                    blockIdSafeSDK.setLicenseKey(finalJsonInString, context, "YOUR_LICENSE_KEY"); //Pass app licence key here
                }
            }, 1000);

        } catch (InvalidLicenseKeyException e) {
            String msg = e.getMessage();
        } catch (NoConnectionException e) {
            String msg = e.getMessage();
        } finally {
            System.out.println("entered into finally");
        }
    }

    /**
     * Called on the main thread by the polling runnable, so the Handler below binds to the main
     * looper and saveUserDid runs there rather than on the worker.
     */
    public void createWallet(Activity activity) {
        final Wallet wallet = new Wallet(activity.getApplicationContext());
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                saveUserDid(activity);
            }
        };
        // Wallet generation and preference writes run off the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                WalletResponse walletResponse = wallet.genrateWallet();
                String address = walletResponse.getAddress();
                // Removes every occurrence of 0x, not just a prefix: 0xab12 becomes ab12; an
                // address without 0x, or null, is kept as is.
                if (address != null && address.contains("0x")) {
                    did = address.replace("0x", "");
                } else
                    did = address;

                ArrayList<String> arrayList = walletResponse.getMnemonic();
                // Preferences store the mnemonic as a string array, so the list is copied into one
                // of matching size.
                String[] array = arrayList.toArray(new String[arrayList.size()]);

                SharedPrefsUtils.setArrayPreference(activity.getApplicationContext(), "mnemonics_keys", array);
                String walletaddress = walletResponse.getPublicKey();
                String walletKey = walletResponse.getPrivateKey();
                SharedPrefsUtils.setStringPreference(activity.getApplicationContext(), "wallet_public_key", walletaddress);
                SharedPrefsUtils.setStringPreference(activity.getApplicationContext(), "wallet_private_key", walletKey);

                // Normally created in createpopup; rebuilt here if absent so the extras below
                // always have a target.
                if (mNemonicIntent == null) {
                    mNemonicIntent = getNemonicIntent(activity);
                }
                mNemonicIntent.putExtra("mnemonics", walletResponse.getMnemonic());
                mNemonicIntent.putExtra("walletaddress", walletResponse.getAddress());
                Utils.createAndSaveTransactionWithType(activity.getApplicationContext(), "userRegistration",
                        true, "Transactions");
                // Sent only after did, the keys and the intent extras are set, so saveUserDid sees
                // the finished values.
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * Marks registration complete both in plain preferences and in the encrypted base64 JSON
     * record.
     */
    private void saveUserDid(Activity activity) {
        SharedPrefsUtils.setStringPreference(activity, "did", did);
        SharedPrefsUtils.setBooleanPreference(activity, "is_registration_complete", true);
        // Merges into any stored registration JSON, or starts an empty object when none is found.
        JSONObject jsonObject = KeyChainService.retrieveJSONDataFromBase64(activity.getApplicationContext(), "qrCodeRegistrationBase64String");
        if (jsonObject == null) jsonObject = new JSONObject();
        try {
            jsonObject.put("did", did);
            jsonObject.put("is_registration_complete", true);
            String json_string = jsonObject.toString();

            // The merged JSON is encrypted first, and the encrypted string is then saved as the
            // raw base64 record.
            json_string = Utils.getEncryptedString(json_string, activity.getApplicationContext());
            Utils.saveRawBase64String(activity, json_string, true);
            new RegisterUserRestService(activity, null).getRegisterUserDataResponse(did);

            // This is the progress dialog field set in checkLicense, not the agreement dialog,
            // which is a local variable in createpopup.
            if (dialog.isShowing())
                dialog.dismiss();
            // The mnemonic screen receives the mnemonic and address extras set on the wallet
            // thread; finishing the hosting activity removes it from the back stack.
            activity.startActivity(mNemonicIntent);
            activity.finish();
        } catch (Exception ex) {

        }
    }
}
