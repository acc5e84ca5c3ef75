package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.fragment.BackupInfoFragment;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Recovery phrase backup. Hosts BackupInfoFragment, which moves on to RestorePhraseFragment in
 * the same container; both get the 12 words in the "mnemonics" argument.
 */
public class MnemonicActivity extends BiometricActivity {

    /**
     * Static so the hosted fragments can set the title through setToolBarTitle.
     */
    private static TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mnemonic);
        // setUp returns the title view, which is kept for setToolBarTitle.
        toolbarTitle = ScreenToolbar.setUp(this, false);

        // After a recreation the fragment manager restores whichever fragment was showing,
        // possibly RestorePhraseFragment. A new BackupInfoFragment is added only on first
        // creation.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putStringArrayList("mnemonics", getMnemonics());
            // Passed on as given, and null when the starter sent no address.
            args.putString("walletaddress", getIntent().getStringExtra("walletaddress"));
            args.putBoolean("isFromSettingPage", getIntent().getBooleanExtra("isFromSettingPage", false));
            BackupInfoFragment backupInfoFragment = new BackupInfoFragment();
            backupInfoFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, backupInfoFragment)
                    .commit();
        }
    }

    /**
     * Registration passes the new wallet's words in the "mnemonics" extra. The splash screen and
     * Settings pass none, so the words stored at wallet creation ("mnemonics_keys") are used.
     */
    private ArrayList<String> getMnemonics() {
        ArrayList<String> mnemonics = getIntent().getStringArrayListExtra("mnemonics");
        if (mnemonics == null) {
            String stored = SharedPrefsUtils.getStringPreference(this, "mnemonics_keys");
            mnemonics = new ArrayList<>();
            if (stored != null) {
                // The stored value is a JSON array of strings. A missing preference gives an empty
                // list, never null.
                mnemonics.addAll(Arrays.asList(new Gson().fromJson(stored, String[].class)));
            }
        }
        return mnemonics;
    }

    /**
     * Does nothing when no instance holds a title view.
     */
    public static void setToolBarTitle(String title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have set its own title view; only this one's is cleared.
        if (toolbarTitle != null && toolbarTitle.getContext() == this) {
            toolbarTitle = null;
        }
    }
}
