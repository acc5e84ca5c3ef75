package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.adapter.LibraryListAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the open-source libraries the app uses; a tap opens LicenseDescActivity with that
 * library's licence text (done by the adapter).
 */
public class LibraryListActivity extends BiometricActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_list);
        ScreenToolbar.setUp(this, true).setText(R.string.licenses);

        // The two arrays are in the same order, one licence text for each library name.
        List<String> libsList = Arrays.asList(getResources().getStringArray(R.array.library_names));
        // A fixed-size list with the same length and order as library_names.
        List<String> libDescList = Arrays.asList(getResources().getStringArray(R.array.library_licenses));
        RecyclerView recyclerView = findViewById(R.id.rv_library_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter pairs names and texts by position, so a new library needs an entry at the
        // same index in both arrays.
        recyclerView.setAdapter(new LibraryListAdapter(this, libsList, libDescList));
    }
}
