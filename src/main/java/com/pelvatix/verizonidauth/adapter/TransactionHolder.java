/*
 * Abstract RecyclerView view holder that looks up the four text views of a transaction row once,
 * so the adapter can set their text on each bind. The context field is filled in by the adapter.
 * The package-private constructor means only code in this package, such as RecyclerView_Adapter,
 * can subclass it.
 */
package com.pelvatix.verizonidauth.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.R;

public abstract class TransactionHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView subTitle;
    public TextView status;
    public TextView timeAgo;
    public Context context;


    /**
     * These ids must exist in the inflated layout; otherwise the fields stay null and setText
     * fails when a row is bound.
     */
    TransactionHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.cardTitle);
        subTitle = (TextView) itemView.findViewById(R.id.cardSubTitle);
        status = (TextView) itemView.findViewById(R.id.cardStatus);
        timeAgo = (TextView) itemView.findViewById(R.id.cardTime);
    }
}
