package com.pelvatix.verizonidauth.ui;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvatix.verizonidauth.R;

/**
 * Toolbar setup shared by the app-shell screens: the layout's "toolbar" becomes the action bar
 * and its "mToolbar_title" carries the title.
 */
final class ScreenToolbar {

    private ScreenToolbar() {
    }

    /**
     * With withBack, a back arrow acts as the Back key. Returns the title view.
     */
    static TextView setUp(AppCompatActivity activity, boolean withBack) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        // Hides the action bar's own title, so only mToolbar_title shows text.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (withBack) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            // The arrow goes through onBackPressed, so a screen's own Back handling also applies
            // to it.
            toolbar.setNavigationOnClickListener(view -> activity.onBackPressed());
        }
        return activity.findViewById(R.id.mToolbar_title);
    }
}
