/*
 * RecyclerView adapter for entries stored as Gson JsonObjects, each of which needs "andTimestamp",
 * "body", "status" and "entityType". The constructor sorts the caller's list newest first by
 * timestamp string. Each bind fills a TransactionHolder with the entity type, the body, an
 * Accepted/Rejected status and a relative age such as "2 hours ago". A null list gives zero rows.
 */
package com.pelvatix.verizonidauth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RecyclerView_Adapter extends RecyclerView.Adapter<TransactionHolder> {

    private ArrayList<JsonObject> arrayList;
    private Context context;

    /**
     * Sorts and then reverses the given list in place, so the caller's list order changes as well.
     */
    public RecyclerView_Adapter(Context context, ArrayList<JsonObject> arrayList) {
        this.context = context;
        if (arrayList != null) {
            ArrayList<JsonObject> shortedJSONArray =  new ArrayList<>();

            Collections.sort( arrayList, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    // Timestamps are compared as strings, so the order matches numeric order only
                    // while every value has the same number of digits; for example "999" sorts
                    // after "1000". A missing key makes getAsString throw.
                    String valA = a.get("andTimestamp").getAsString();
                    String valB = b.get("andTimestamp").getAsString();

                    return valA.compareTo(valB);
                }
            });


            // An ascending sort followed by a reverse puts the newest entries first.
            Collections.reverse(arrayList);

            this.arrayList = arrayList;
        }
    }


    @Override
    public int getItemCount() {
        // Guards against null because the constructor leaves arrayList null when it is given null.
        return arrayList != null ? arrayList.size() : 0;
    }


    @Override
    public void onBindViewHolder(TransactionHolder holder, int position) {
        final JsonObject transactionObj = arrayList.get(position);
        holder.context = context;

        String offerDescMessage = transactionObj.get("body").getAsString();
        // A true status shows "Accepted"; false shows "Rejected".
        String notificationStatus = (transactionObj.get("status").getAsBoolean() == true) ? "Accepted" : "Rejected";
        String notificationTimeInMillis = transactionObj.get("andTimestamp").getAsString();


        Date dateFromJSONObj = Utils.getTime(notificationTimeInMillis);
        String timeAgoString = getDateDiff(dateFromJSONObj);
        String personName = transactionObj.get("entityType").getAsString();

        holder.title.setText(personName);
        holder.subTitle.setText(offerDescMessage);
        holder.status.setText(notificationStatus);
        holder.timeAgo.setText(timeAgoString);
    }

    /**
     * Picks the largest whole unit. Example: a difference of 7,500,000 ms gives 0 days and 2
     * hours, so the result is "2 hours ago". A difference under one second, or a date in the
     * future, returns an empty string.
     */
    private String getDateDiff(Date date) {
        String timeAgo = "";
        Date startTimeDate = date;

        Calendar cal = Calendar.getInstance();
        Date endTimeDate = cal.getTime();
        DecimalFormat df = new DecimalFormat("###,###");
        long diffInMilli = endTimeDate.getTime() - startTimeDate.getTime();

        // 1000*60*60*24 = 86,400,000 fits in an int, and the long difference is divided by it, so
        // the result is whole days rounded down.
        long days = diffInMilli / (1000 * 60 * 60 * 24);
        int returnDays = (int) days;

        long hrs = diffInMilli / (1000 * 60 * 60);
        int returnHrs = (int) hrs;

        long mins = diffInMilli / (1000 * 60);
        int returnMins = (int) mins;

        long secs = diffInMilli / (1000);
        int returnSecs = (int) secs;

        if (returnDays > 0) {
            timeAgo = returnDays + " days ago";
        } else if (returnHrs > 0) {
            timeAgo = df.format(returnHrs) + " hours ago";
        } else if (returnMins > 0) {
            timeAgo = df.format(returnMins) + " minutes ago";
        } else if (returnSecs > 0) {
            timeAgo = df.format(returnSecs) + " seconds ago";
        }

        return timeAgo;
    }


    @Override
    public TransactionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_tansaction_row, parent, false);

        // TransactionHolder is abstract, so an anonymous subclass is created; its toString only
        // defers to the parent.
        TransactionHolder holder = new TransactionHolder(view) {
            @Override
            public String toString() {
                return super.toString();
            }
        };
        return holder;
    }
}
