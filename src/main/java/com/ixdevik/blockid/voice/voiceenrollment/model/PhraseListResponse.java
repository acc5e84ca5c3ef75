/*
 * Gson fills the one phrase string from the JSON key phrase, and VoicePhraseAdapter shows it as
 * row text.
 */
package com.ixdevik.blockid.voice.voiceenrollment.model;

import com.google.gson.annotations.SerializedName;

public class PhraseListResponse{
    @SerializedName("phrase")
    private String phrase;

    public void setPhrase(String phrase){
        this.phrase = phrase;
    }

    public String getPhrase(){
        return phrase;
    }

}
