/*
 * RecyclerView adapter that lists a LinkedHashMap's entries as key/value rows in the map's
 * insertion order. The constructor copies the keys and values into two lists once, so later
 * changes to the map do not show. Three lowercase name keys get capitalised labels, and all other
 * keys are shown unchanged.
 */
package com.pelvatix.verizonidauth.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ScopeAdapter extends RecyclerView.Adapter<ScopeAdapter.MyViewHolder> {

    private LinkedHashMap<String, String> scopeMap = new LinkedHashMap<>();
    private List<String> scopeKey = null;
    private List<String> scopeValue = null;
    private Activity activity;

    public ScopeAdapter(Activity activity, LinkedHashMap<String, String> scopeMap) {
        this.activity = activity;
        this.scopeMap = scopeMap;
        // Both lists come from the same LinkedHashMap iteration order, so index i in each is the
        // same entry.
        scopeKey = new ArrayList<>(scopeMap.keySet());
        scopeValue = new ArrayList<>(scopeMap.values());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_scope_enrolled_data, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // Only exact lowercase matches are relabelled: "firstname" shows as "FirstName", but
        // "FirstName" or "first_name" are shown unchanged.
        if (scopeKey.get(position).equals("firstname")){
            holder.txt_scope_key.setText("FirstName");
        }else if (scopeKey.get(position).equals("lastname")){
            holder.txt_scope_key.setText("LastName");
        }else if (scopeKey.get(position).equals("middlename")){
            holder.txt_scope_key.setText("MiddleName");
        }
        else {
            holder.txt_scope_key.setText(scopeKey.get(position));
        }
        // A null value shows as empty text.
        holder.txt_scope_value.setText(scopeValue.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at construction by the copied key list.
        return scopeKey.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txt_scope_key;
        TextView txt_scope_value;

        public MyViewHolder(View view) {
            super(view);
            txt_scope_key = (TextView) view.findViewById(R.id.txt_scope_key);
            txt_scope_value = (TextView) view.findViewById(R.id.txt_scope_value);
        }
    }
}
