/*
 * Builds the currency list from the currency_list string array and hands it to
 * DefaultCurrencyAdapter, which handles taps and storing the choice; the activity itself keeps no
 * state.
 */
package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.adapter.DefaultCurrencyAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the currencies; a tap stores the choice as "defaultCurrency" (done by the adapter), which
 * Settings shows on its return.
 */
public class DefaultCurrencyActivity extends BiometricActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_currency);
        ScreenToolbar.setUp(this, true).setText(R.string.default_currency);

        // Arrays.asList gives a fixed-size list backed by the array, so the adapter can change
        // items but must not add or remove any.
        List<String> currencyList = Arrays.asList(getResources().getStringArray(R.array.currency_list));
        RecyclerView recyclerView = findViewById(R.id.rv_default_currency);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DefaultCurrencyAdapter(this, currencyList));
    }
}
