/*
 * Replaces the content of fragment_container with a home, identity safe or credit card fragment.
 * The home and identity safe setters build a new fragment and copy the launching intent's extras
 * into its arguments when there are any. They then commit a replace transaction on the given
 * activity, which must be a FragmentActivity or the cast throws ClassCastException.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.fragment.CreditCardFragment;
import com.pelvatix.verizonidauth.ui.fragment.HomeFragment;
import com.pelvatix.verizonidauth.ui.fragment.IdentitySafeFragment;

public class FragmentHelper extends Activity {

    public void setHomeView(Activity fragmentActivity, Intent intent) {
        Fragment fragment;
        fragment = new HomeFragment();
        if (intent.getExtras() != null) {
            fragment.setArguments(intent.getExtras());
        }
        FragmentTransaction ft = ((FragmentActivity) fragmentActivity).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // commit() schedules the replacement rather than running it at once, and throws
        // IllegalStateException if the activity has already saved its state.
        ft.commit();
    }

    public void setIdentitySafeView(Activity fragmentActivity, Intent intent) {
        Fragment fragment;
        fragment = new IdentitySafeFragment();
        if (intent.getExtras() != null) {
            fragment.setArguments(intent.getExtras());
        }
        FragmentTransaction ft = ((FragmentActivity) fragmentActivity).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    public void setIdentitySafeView(Activity fragmentActivity, Intent intent, Boolean healthcard) {
        Fragment fragment;
        fragment = new IdentitySafeFragment();
        if (intent.getExtras() != null) {
            fragment.setArguments(intent.getExtras());
        }
        FragmentTransaction ft = ((FragmentActivity) fragmentActivity).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    public void setRequestView(Activity fragmentActivity, Intent intent) {
    }


    /**
     * Unlike the home and identity safe setters, this one does not pass the intent's extras to
     * CreditCardFragment.
     */
    public void setCreditCardListView(Activity fragmentActivity, Intent intent) {
        Fragment fragment;
        fragment = new CreditCardFragment();
        FragmentTransaction ft = ((FragmentActivity) fragmentActivity).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }
}
