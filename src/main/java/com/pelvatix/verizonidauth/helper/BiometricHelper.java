package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.ixdevik.blockid.fingerprintdialog.BiometricDialog;
import com.ixdevik.blockid.fingerprintdialog.BiometricUtility;
import com.ixdevik.blockid.fingerprintdialog.IBiometricResponseListener;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.BiometricActivity;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * Fingerprint row of the identity safe (inside dl_finger). The row is on when the device has a
 * usable fingerprint. Tapping it then shows the fingerprint prompt, whose outcome reaches the host
 * BiometricActivity (authenticationSuccessful / authenticationCancel) on the UI thread; the host
 * builds a new helper and calls setSwitch. With no fingerprint set up, the tap hands over to
 * BiometricUtility, which opens the fingerprint enrollment or the screen-lock settings.
 */
public class BiometricHelper {

    /**
     * Shown as a toast before the prompt whenever it is not empty.
     */
    public String fingerMsg = "";
    public boolean isLogin = false;

    private View view;
    private Context context;
    private Activity activity;
    private View switchOff, switchOn;

    /**
     * isProgressBarVisible is not kept: the host's progress bar is checked at each tap instead,
     * because the flag callers pass is never set back to false.
     */
    public BiometricHelper(View view, Context context, Activity activity, FragmentManager fragmentManager, boolean isProgressBarVisible) {
        this.view = view;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Binds the row and shows the current state. Does nothing when the given view holds no
     * fingerprint row (the identity safe is not showing).
     */
    public void setView() {
        ViewGroup rowContainer = view.findViewById(R.id.dl_finger);
        if (rowContainer == null) {
            return;
        }
        // The row is inflated only once, so calling setView again reuses its views instead of
        // adding a second row.
        if (rowContainer.findViewById(R.id.switch_identity_row_off) == null) {
            LayoutInflater.from(activity).inflate(R.layout.row_identity_switch, rowContainer, true);
        }
        TextView txtTitle = rowContainer.findViewById(R.id.txt_identity_row_title);
        txtTitle.setText(R.string.fingerprint_row_title);
        txtTitle.setTypeface(Utils.setIdentityRowText(context));
        switchOff = rowContainer.findViewById(R.id.switch_identity_row_off);
        switchOn = rowContainer.findViewById(R.id.switch_identity_row_on);
        // The initial state comes only from whether a fingerprint is enrolled, not from the last
        // prompt outcome.
        setSwitch(Utils.isthumbEnrolled(activity));

        // The row and both switch states start the same flow, so a tap anywhere on the row counts.
        rowContainer.setOnClickListener(v -> clickFinger());
        switchOff.setOnClickListener(v -> clickFinger());
        switchOn.setOnClickListener(v -> clickFinger());
    }

    /**
     * Shows the row as on or off.
     */
    public void setSwitch(boolean isOn) {
        // Calls made before setView has bound the row do nothing.
        if (switchOff == null || switchOn == null) {
            return;
        }
        switchOn.setVisibility(isOn ? View.VISIBLE : View.GONE);
        switchOff.setVisibility(isOn ? View.GONE : View.VISIBLE);
    }

    private void clickFinger() {
        // Taps are ignored while the host shows its progress bar, as on the other rows.
        View progressBar = activity.findViewById(R.id.progress_bar_landing);
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (Utils.isthumbEnrolled(activity)) {
            if (fingerMsg != null && !fingerMsg.isEmpty()) {
                Toast.makeText(context, fingerMsg, Toast.LENGTH_SHORT).show();
            }
            // A new dialog is built on every tap, but all of them report to the same listener.
            new BiometricDialog(activity, biometricResponseListener).showFingerprintDialog();
        } else {
            // The same listener receives any outcome from the settings hand-over.
            new BiometricUtility(activity, biometricResponseListener).showFingerprintDialog();
        }
    }

    /**
     * The prompt calls back on the main thread, so each outcome goes straight to the host.
     */
    private final IBiometricResponseListener biometricResponseListener = new IBiometricResponseListener() {
        @Override
        public void onAuthError(int errorCode, String errString) {
            // In BiometricActivity the host decides the row state after an error. Anywhere else
            // the row simply turns off.
            if (activity instanceof BiometricActivity) {
                ((BiometricActivity) activity).authenticationCancel();
            } else {
                setSwitch(false);
            }
        }

        @Override
        public void onAuthSuccess() {
            // In BiometricActivity the host builds a new helper and sets the row. Anywhere else
            // the row turns on here.
            if (activity instanceof BiometricActivity) {
                ((BiometricActivity) activity).authenticationSuccessful();
            } else {
                setSwitch(true);
            }
        }

        @Override
        public void onAuthFailed() {
            // An unrecognised finger keeps the prompt open for another try.
        }
    };
}
