/*
 * Shows the enrolled phrase and records the user's voice to a WAV file while a VoiceDialogFragment
 * is open, then hands off to VerificationViaVoiceActivity. Tapping the verify button checks
 * connectivity, shows the dialog and starts the recorder on a worker thread. The dialog's
 * stopVoice(true) then stops the recorder, dismisses the dialog and forwards the intent extras to
 * the next screen, which runs the network verification.
 */
package com.ixdevik.blockid.voice.voiceverification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.network.NetworkUtils;
import com.ixdevik.blockid.voice.voiceenrollment.dialog.VoiceDialogFragment;
import com.ixdevik.blockid.voice.voiceenrollment.waverecorder.WavRecorder;

public class SelectedPhraseVerificationActivity extends AppCompatActivity {
    private static final String TAG = "voice";
    private VoiceDialogFragment dialogFragment;
    private Button btn_voice_verify;
    private WavRecorder wavRecorder = null;
    private TextView txt_enrolled_phrase, mToolbar_title;
    private String voiceEnrollApiKey, enrolledPhrase, colorCode;

    /**
     * Only stopVoice(true) acts. A call with false leaves the recorder running and the dialog
     * open.
     */
    VoiceDialogFragment.VoiceRecordingCommunicator voiceRecordingCommunicator = new VoiceDialogFragment.VoiceRecordingCommunicator() {
        @Override
        public void stopVoice(boolean isDone) {

            if (isDone) {

                wavRecorder.stopRecording();
                dialogFragment.dismiss();

                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to
                // VerificationViaVoiceActivity, so its setResult reaches whoever started this
                // screen for a result. Finishing here takes this screen off the back stack.
                Intent selectedPhrasesListIntent = new Intent(getApplicationContext(), VerificationViaVoiceActivity.class);
                selectedPhrasesListIntent.putExtra("apiKey", voiceEnrollApiKey);
                selectedPhrasesListIntent.putExtra("colorCode", colorCode);
                selectedPhrasesListIntent.putExtra("enrolledPhrase", enrolledPhrase);
                selectedPhrasesListIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                SelectedPhraseVerificationActivity.this.startActivity(selectedPhrasesListIntent);
                SelectedPhraseVerificationActivity.this.finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Stops the recorder when the screen goes away, which covers leaving with back while a
        // recording is still running.
        wavRecorder.stopRecording();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mToolbar_title.setText(getString(R.string.verify_voice));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_phrase_enrolling);
        setApiKeyData();
        Toolbar toolbar = findViewById(R.id.enroll_voice_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        mToolbar_title = findViewById(R.id.mToolbar_title);
        txt_enrolled_phrase = findViewById(R.id.txt_enrolled_phrase);
        btn_voice_verify = findViewById(R.id.btn_voice_verifiy);
        if (enrolledPhrase != null) {
            txt_enrolled_phrase.setText(enrolledPhrase);
        }
        // The recorder is created once per screen, so every tap of the verify button reuses this
        // recorder and this file path.
        wavRecorder = new WavRecorder(VoiceVerificationService.getFilePathName());
        btn_voice_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without connectivity nothing is recorded and no dialog is shown, since the next
                // screen depends on network calls.
                if (!NetworkUtils.isInternetOn(SelectedPhraseVerificationActivity.this)) {
                    Toast.makeText(SelectedPhraseVerificationActivity.this, "No Internet Connection!", Toast.LENGTH_LONG).show();
                } else {

                    dialogFragment = new VoiceDialogFragment(getApplicationContext(), voiceRecordingCommunicator);
                    dialogFragment.show(getSupportFragmentManager(), "dialog");

                    // The recorder is started off the main thread while the dialog is already
                    // showing; a start failure is shown as a toast and leaves the dialog open.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                wavRecorder.startRecording();
                            } catch (final Exception e) {
                                e.printStackTrace();
                                // A recorder that cannot start is reported at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SelectedPhraseVerificationActivity.this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();

                }
            }
        });
    }

    // get the data from activity calling intent
    private void setApiKeyData() {

        // Reads the key and phrase that are later forwarded unchanged to
        // VerificationViaVoiceActivity; any missing extra leaves its field null.
        Intent intent = getIntent();
        if (intent != null) {
            voiceEnrollApiKey = intent.getStringExtra("apiKey");
            enrolledPhrase = intent.getStringExtra("enrolledPhrase");
            if (colorCode != null) {
                colorCode = intent.getStringExtra("colorCode");
            }

        }
    }

}
