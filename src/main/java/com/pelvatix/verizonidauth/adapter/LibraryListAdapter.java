/*
 * RecyclerView adapter that shows library names; tapping a row opens LicenseDescActivity with that
 * library's description and name as extras. Names and descriptions are kept in two parallel lists.
 * The description list must therefore have an entry at every index of the name list.
 */
package com.pelvatix.verizonidauth.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.LicenseDescActivity;

import java.util.ArrayList;
import java.util.List;

public class LibraryListAdapter extends RecyclerView.Adapter<LibraryListAdapter.MyViewHolder>{

    private List<String> libsList = new ArrayList<>();
    List<String> libDescList = new ArrayList<>();
    Context mContext;

    /**
     * Both lists are stored as given, and index i in each refers to the same library.
     */
    public LibraryListAdapter(Context context, List<String> libsList, List<String> libDescList) {
        this.libsList = libsList;
        this.libDescList = libDescList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_library_name, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.mTxtLibName.setText(libsList.get(position));

        holder.mLayoutLibName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's context must be an Activity, because the platform refuses to start
                // an activity from a plain context without FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(mContext, LicenseDescActivity.class);
                // Despite its key name, "position" carries the description text, while "title"
                // carries the library name.
                intent.putExtra("position", libDescList.get(position));
                intent.putExtra("title", libsList.get(position));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The name list sets the row count. If there are fewer descriptions than names, tapping a
        // row past the end of the description list throws IndexOutOfBoundsException.
        return libsList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTxtLibName;
        RelativeLayout mLayoutLibName;

        public MyViewHolder(View view) {
            super(view);
            mTxtLibName = (TextView) view.findViewById(R.id.tv_lib_name);
            mLayoutLibName = (RelativeLayout) view.findViewById(R.id.layout_lib_name);
        }
    }
}
