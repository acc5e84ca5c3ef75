package com.pelvatix.verizonidauth.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.LoginActivity;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.ArrayList;

/**
 * Shows the 12 recovery words and asks the user to confirm they are written down. Confirming
 * stores "account_backup", then goes on as the splash screen would with a backup: login when a
 * PIN is enrolled, PIN enrollment otherwise, or back to Settings when opened from there.
 */
public class RestorePhraseFragment extends BaseFragment {

    private TextView txtPhraseWords;
    private CheckBox cbPhraseConfirm;
    private Button btnPhraseConfirm;
    private boolean isFromSettingPage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_phrase, container, false);
        txtPhraseWords = view.findViewById(R.id.txt_phrase_words);
        cbPhraseConfirm = view.findViewById(R.id.cb_phrase_confirm);
        btnPhraseConfirm = view.findViewById(R.id.btn_phrase_confirm);

        // Without arguments there are no words, and isFromSettingPage stays false, so the
        // confirmation flow is shown.
        ArrayList<String> mnemonics = null;
        Bundle args = getArguments();
        if (args != null) {
            mnemonics = args.getStringArrayList("mnemonics");
            isFromSettingPage = args.getBoolean("isFromSettingPage", false);
        }
        txtPhraseWords.setText(formatWords(mnemonics));

        // From Settings the phrase is only shown again, so no confirmation is asked for.
        if (isFromSettingPage) {
            cbPhraseConfirm.setVisibility(View.GONE);
            btnPhraseConfirm.setText(R.string.btn_phrase_done);
        } else {
            // The button stays disabled until the box is ticked, and it is disabled again if the
            // box is cleared.
            btnPhraseConfirm.setEnabled(false);
            cbPhraseConfirm.setOnCheckedChangeListener((buttonView, isChecked) -> btnPhraseConfirm.setEnabled(isChecked));
        }
        btnPhraseConfirm.setOnClickListener(v -> confirmBackup());
        return view;
    }

    /**
     * Numbers the words one a line, "1. word".
     */
    private String formatWords(ArrayList<String> mnemonics) {
        // For example, ["apple","river"] gives "1. apple\n2. river" with no trailing newline; null
        // or an empty list gives "".
        StringBuilder builder = new StringBuilder();
        if (mnemonics != null) {
            for (int i = 0; i < mnemonics.size(); i++) {
                builder.append(i + 1).append(". ").append(mnemonics.get(i));
                if (i < mnemonics.size() - 1) {
                    builder.append('\n');
                }
            }
        }
        return builder.toString();
    }

    private void confirmBackup() {
        // This is stored before either exit, so closing the Settings view also marks the backup as
        // done.
        SharedPrefsUtils.setBooleanPreference(getContext(), "account_backup", true);
        if (isFromSettingPage) {
            getActivity().finish();
            return;
        }
        Intent intent;
        // The phrase screen is finished after the next screen starts, which keeps it off the back
        // stack.
        if (Utils.isPindEnrolled(getContext())) {
            intent = new Intent(getActivity(), LoginActivity.class);
        } else {
            intent = new Intent(getActivity(), PinEnrollActivity.class);
        }
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public String getTitle() {
        return "";
    }
}
