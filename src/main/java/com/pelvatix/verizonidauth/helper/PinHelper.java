package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * PIN row of the identity safe (inside dl_pin). It is on when the stored record holds a PIN;
 * tapping it while off opens PIN enrollment.
 */
public class PinHelper {

    private View view;
    private Activity activity;

    /**
     * isProgressBarVisible is not kept: the host's progress bar is checked at each tap instead,
     * because the flag callers pass is never set back to false.
     */
    public PinHelper(View view, Activity activity, boolean isProgressBarVisible) {
        this.view = view;
        this.activity = activity;
    }

    public void setPinSwitch() {
        ViewGroup rowContainer = view.findViewById(R.id.dl_pin);
        // A host layout without dl_pin gets no PIN row, and nothing fails.
        if (rowContainer == null) {
            return;
        }
        // Repeated calls reuse the row already inflated instead of adding another copy to dl_pin.
        if (rowContainer.findViewById(R.id.switch_identity_row_off) == null) {
            LayoutInflater.from(activity).inflate(R.layout.row_identity_switch, rowContainer, true);
        }
        TextView txtTitle = rowContainer.findViewById(R.id.txt_identity_row_title);
        txtTitle.setText(R.string.pin_row_title);
        txtTitle.setTypeface(Utils.setIdentityRowText(activity));
        View switchOff = rowContainer.findViewById(R.id.switch_identity_row_off);
        View switchOn = rowContainer.findViewById(R.id.switch_identity_row_on);

        // The switches show the record as it is at this call, so call again after enrollment to
        // refresh them. Exactly one of the two is visible.
        boolean isPinEnrolled = Utils.isPindEnrolled(activity);
        switchOn.setVisibility(isPinEnrolled ? View.VISIBLE : View.GONE);
        switchOff.setVisibility(isPinEnrolled ? View.GONE : View.VISIBLE);

        // All three views share one handler, so a tap anywhere on the row acts the same.
        rowContainer.setOnClickListener(v -> clickPin());
        switchOff.setOnClickListener(v -> clickPin());
        switchOn.setOnClickListener(v -> clickPin());
    }

    /**
     * An enrolled PIN is only reported. Taps are ignored while the host shows its progress bar.
     */
    private void clickPin() {
        // The progress bar is looked up in the host activity. A host without one never blocks
        // taps.
        View progressBar = activity.findViewById(R.id.progress_bar_landing);
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (Utils.isPindEnrolled(activity)) {
            Toast.makeText(activity, R.string.pin_already_enrolled, Toast.LENGTH_SHORT).show();
        } else {
            activity.startActivity(new Intent(activity, PinEnrollActivity.class));
        }
    }
}
