/*
 * Shows a list of phrases in a RecyclerView, one text row per PhraseListResponse, and lets the
 * user pick one by tapping its text. The tapped position goes into selectedPosition, and the
 * chosen phrase string is saved to shared preferences under the key SELECTED_PHRASE. A full rebind
 * then paints the picked row grey and every other row white.
 */
package com.ixdevik.blockid.voice.voiceenrollment.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.voice.voiceenrollment.model.PhraseListResponse;
import com.ixdevik.blockid.voice.voiceenrollment.voiceutils.VoiceSharedPreffUtils;

import java.util.List;

public class VoicePhraseAdapter extends RecyclerView.Adapter<VoicePhraseAdapter.Holder> {
    private List<PhraseListResponse> phraseList;
    /**
     * NO_POSITION is -1, which matches no bound position, so every row starts white until the
     * first tap.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean isPhraseSelected =false;
    private Activity activity;
    private String phrase;

    /**
     * The list is held, not copied, and must not be null, since getItemCount calls size on it.
     */
    public VoicePhraseAdapter(Activity activity, List<PhraseListResponse> phraseList) {
        this.activity = activity;
        this.phraseList = phraseList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View phraseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_voice_phrases, parent, false);
        return new Holder(phraseView);
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        phrase = phraseList.get(position).getPhrase();
        holder.txt_phrase.setText(phrase);
        if (selectedPosition == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#D2D2D2"));
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // Only the text view takes the tap, so a touch on the row outside the text selects
        // nothing.
        holder.txt_phrase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                PhraseListResponse phraseResponse = phraseList.get(selectedPosition);
                VoiceSharedPreffUtils.setStringPreference(activity, "SELECTED_PHRASE", phraseResponse.getPhrase());
                // This rebinds every visible row. For example, tapping row 2 while row 0 was
                // picked sets selectedPosition to 2, which turns row 2 grey and row 0 back to
                // white.
                notifyDataSetChanged();
                isPhraseSelected = true;
            }
        });
        isPhraseSelected = false;
    }

    @Override
    public int getItemCount() {
        return phraseList.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        public TextView txt_phrase;

        public Holder(View phraseView) {
            super(phraseView);
            txt_phrase = phraseView.findViewById(R.id.txt_voice_phrase);

        }
    }
}
