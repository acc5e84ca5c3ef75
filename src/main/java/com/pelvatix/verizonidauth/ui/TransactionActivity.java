/*
 * Lists the stored transaction log in a vertical RecyclerView. onCreate sets up the toolbar with a
 * back arrow and the list's layout manager; onResume reads the saved JSON array and gives the list
 * a new adapter each time, so entries saved while the screen was in the background show on return.
 */
package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.adapter.RecyclerView_Adapter;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import java.util.ArrayList;

/**
 * Requests tab: the transaction log that Utils.createAndSaveTransactionWithType keeps, newest
 * first (the adapter sorts it).
 */
public class TransactionActivity extends BiometricActivity {

    private static final String TRANSACTIONS_KEY = "transactions";

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        ScreenToolbar.setUp(this, true).setText(R.string.requests_title);

        recyclerView = findViewById(R.id.rv_transaction);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt from storage on every resume, not updated in place.
        recyclerView.setAdapter(new RecyclerView_Adapter(this, loadTransactions()));
    }

    /**
     * The log is stored as one JSON array of {body, status, andTimestamp, entityType}.
     */
    private ArrayList<JsonObject> loadTransactions() {
        ArrayList<JsonObject> transactions = new ArrayList<>();
        String stored = SharedPrefsUtils.getStringPreference(this, TRANSACTIONS_KEY);
        // With nothing stored yet, the list is simply empty.
        if (stored != null) {
            JsonArray array = new Gson().fromJson(stored, JsonArray.class);
            for (JsonElement element : array) {
                // Each array element is taken as a JSON object.
                transactions.add(element.getAsJsonObject());
            }
        }
        return transactions;
    }
}
