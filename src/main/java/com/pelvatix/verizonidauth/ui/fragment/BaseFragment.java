package com.pelvatix.verizonidauth.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments; each one names its screen through getTitle.
 */
public class BaseFragment extends Fragment {

    /**
     * Returns an empty title unless a subclass overrides it.
     */
    public String getTitle() {
        return "";
    }
}
