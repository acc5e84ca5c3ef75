/*
 * RecyclerView adapter that lists currency strings and highlights the one saved under the
 * "defaultCurrency" preference. Each bind reads that preference, so the highlight follows storage
 * rather than adapter state. A tap saves the row's currency and calls notifyDataSetChanged, which
 * rebinds every row so the previous choice loses its highlight.
 */
package com.pelvatix.verizonidauth.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class DefaultCurrencyAdapter extends RecyclerView.Adapter<DefaultCurrencyAdapter.MyViewHolder> {

    private List<String> currencyList = new ArrayList<>();
    private Activity activity;
    private int selectedPosition = -1;
    private boolean isPhraseSelected = false;

    public DefaultCurrencyAdapter(Activity activity, List<String> currencyList) {
        this.activity = activity;
        // The caller's list is kept by reference, so later changes to it show only after a notify
        // call.
        this.currencyList = currencyList;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_default_currency, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.txt_currency.setText(currencyList.get(position));
        // Read on every bind, so there is one preference lookup per row bound.
        String currency = SharedPrefsUtils.getStringPreference(activity, "defaultCurrency");
        // The null check comes first because no currency may have been saved yet; in that case no
        // row is highlighted.
        if(currency!=null && currency.equals(currencyList.get(position))) {
            holder.rl_currency_layout.setBackgroundColor(Color.parseColor("#D2D2D2"));
            holder.img_currency_image.setVisibility(View.VISIBLE);
            isPhraseSelected = true;
        }
        else{
            holder.img_currency_image.setVisibility(View.GONE);
            holder.rl_currency_layout.setBackgroundColor(Color.parseColor("#ffffff"));
            isPhraseSelected = false;
        }

        holder.rl_currency_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time, which matches the row as long as the
                // list is not changed between binds.
                selectedPosition = position;
                SharedPrefsUtils.setStringPreference(activity, "defaultCurrency", currencyList.get(selectedPosition));
                // Highlights the tapped row at once; notifyDataSetChanged then redraws every row
                // from the saved preference, which clears the old highlight.
                holder.img_currency_image.setVisibility(View.VISIBLE);
                holder.rl_currency_layout.setBackgroundColor(Color.parseColor("#D2D2D2"));
                notifyDataSetChanged();
                isPhraseSelected = true;
            }
        });


    }

    @Override
    public int getItemCount() {
        return currencyList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txt_currency;
        RelativeLayout rl_currency_layout;
        ImageView img_currency_image;

        public MyViewHolder(View view) {
            super(view);

            rl_currency_layout = (RelativeLayout) view.findViewById(R.id.rl_currency_layout);
            txt_currency = (TextView) view.findViewById(R.id.txt_currency);
            img_currency_image = (ImageView) view.findViewById(R.id.img_currency_image);

        }
    }
}
