/*
 * Shows the account backup screen and leads on to the restore phrase screen. onCreateView inflates
 * the layout, hides the host's action bar and sets the toolbar title through a static
 * MnemonicActivity method. It then binds views and fonts, keeps the arguments and wires the
 * continue button. When online, that button adds a RestorePhraseFragment carrying the same
 * arguments over this one; when offline it shows the network message.
 */
package com.pelvatix.verizonidauth.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.MnemonicActivity;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.Utils;

public class BackupInfoFragment extends BaseFragment {
    private TextView txt_register;
    private TextView txt_restore, textView, textView2, textView3, textView4;
    private Button btn_continue;
    /**
     * Arguments given to this fragment, passed unchanged to RestorePhraseFragment on continue.
     */
    private Bundle args;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds the returned view; the
        // next statement casts the host to MnemonicActivity, which throws ClassCastException under
        // any other activity.
        View view = inflater.inflate(R.layout.fragment_account_backup, container, false);
        ((MnemonicActivity) getActivity()).getSupportActionBar().hide();
        MnemonicActivity.setToolBarTitle("Backup");
        // setView must run before clickListener, because clickListener dereferences btn_continue,
        // which is assigned in setView.
        setView(view);
        args = getArguments();
        clickListener();
        return view;
    }

    private void clickListener() {

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetNetworkUtil.isInternetConnected(getActivity())) {
                    RestorePhraseFragment restore_phrase_fragment = new RestorePhraseFragment();
                    restore_phrase_fragment.setArguments(args);
                    // hide keeps this fragment and its views alive instead of removing them, and
                    // the back-stack entry lets Back undo the whole transaction, dropping the
                    // restore fragment and showing this one again.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .hide(BackupInfoFragment.this)
                            .addToBackStack(BackupInfoFragment.class.getName())
                            .add(R.id.fragment_container, restore_phrase_fragment)
                            .commit();
                } else {
                    InternetNetworkUtil.showInternetMessage(getActivity());
                }
                // Runs after both branches; it opens the network settings only when offline.
                InternetNetworkUtil.openSettings(getActivity());
        }
        });
    }

    private void setView(View view) {
        txt_register = (TextView) view.findViewById(R.id.txt_register);
        txt_restore = (TextView) view.findViewById(R.id.txt_restore);
        textView = (TextView) view.findViewById(R.id.textView1);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        textView3 = (TextView) view.findViewById(R.id.textView3);
        textView4 = (TextView) view.findViewById(R.id.textView4);

        btn_continue = (Button) view.findViewById(R.id.btn_recover_account);

        txt_register.setTypeface(Utils.setAccountText(getContext()));
        txt_restore.setTypeface(Utils.setAccountText(getContext()));
        textView.setTypeface(Utils.setAccountText(getContext()));
        textView3.setTypeface(Utils.setAccountText(getContext()));
        btn_continue.setTypeface(Utils.setAccountText(getContext()));

        // textView2 and textView4 get the title typeface; the other texts and the button use the
        // account text typeface.
        textView2.setTypeface(Utils.setAccountTitleText(getContext()));
        textView4.setTypeface(Utils.setAccountTitleText(getContext()));

        btn_continue.setTypeface(Utils.setAccountText(getContext()));

    }

    @Override
    public String getTitle() {
        return "";
    }
}
