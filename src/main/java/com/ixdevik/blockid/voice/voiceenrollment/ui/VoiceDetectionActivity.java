/*
 * Drives voice enrollment and verification for a caller that expects a result: it reads an API key
 * from the launching intent, builds a VoiceDetectionServices with a callback object, then either
 * requests a new profile ID or checks the stored one, and loads the phrase list. The enroll button
 * opens a recording dialog and starts WavRecorder on a background thread. When the dialog reports
 * a stop, recording ends and the service uploads the recording. Service answers return through
 * voiceServiceCommunicator, which updates the counters and, once enrollment is complete, asks for
 * verification. Success hands the stored profile ID and phrase back to the caller through
 * setResult. The one progressDialog is shown before each service call, dismissed in the callbacks,
 * and blocks back navigation while visible.
 */
package com.ixdevik.blockid.voice.voiceenrollment.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.network.NetworkUtils;
import com.ixdevik.blockid.voice.voiceenrollment.adapter.VoicePhraseAdapter;
import com.ixdevik.blockid.voice.voiceenrollment.dialog.VoiceDialogFragment;
import com.ixdevik.blockid.voice.voiceenrollment.model.PhraseListResponse;
import com.ixdevik.blockid.voice.voiceenrollment.model.VeryfiedProfileResponse;
import com.ixdevik.blockid.voice.voiceenrollment.ui.service.VoiceDetectionServices;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Enrollment;
import com.ixdevik.blockid.voice.voiceenrollment.voiceutils.VoiceSharedPreffUtils;
import com.ixdevik.blockid.voice.voiceenrollment.waverecorder.WavRecorder;

import java.util.List;

public class VoiceDetectionActivity extends AppCompatActivity {

    private static final String TAG = "voice";
    // recyclerview declaration
    private RecyclerView.ItemDecoration itemDecoration;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView phrase_recycler_view;
    // activity variable declaration
    private AppCompatButton btn_voice_enroll;
    private AppCompatTextView mToolbar_title, txt_enrolling_status, txt_time_count, txt_remaining_enroll_count;
    private View mainView;
    private VoicePhraseAdapter voicePhraseAdapter;

    //service related field
    private VoiceDetectionServices voiceDetectionServices;

    // progress dialog field
    private ProgressDialog progressDialog;

    // enrollment counters
    private static int currentEnrollmentsCount = 0;
    /**
     * Being static, both counters outlive a single instance, including the one relaunched after a
     * failed verification, and every updateEnrollmentCounter call overwrites them.
     */
    private static int remainingEnrollmentCount = 0;

    //global variable
    private boolean isVoicePhraseSelected = false;

    private Activity activity;

    //wave recorder variable
    private WavRecorder wavRecorder = null;
    private static final String AUDIO_RECORDER_FOLDER = "BlockIdAudio";
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private boolean isVoiceVerified = false;

    //media file type
    private int MEDIA_TYPE_AUDIO_RECORDING = 3;

    // api key variable
    private String voiceEnrollApiKey;

    // color code from intent
    private String colorCode;

    /**
     * Read from shared preferences in onCreate; null means no profile is stored yet, which decides
     * whether a new ID is requested or the existing one is checked.
     */
    private String verificationProfileId;

    // services communicator
    VoiceDetectionServices.VoiceServiceCommunicator voiceServiceCommunicator = new VoiceDetectionServices.VoiceServiceCommunicator() {

        @Override
        public void getPhraseListResponse(List<PhraseListResponse> listResponse) {
            // A fresh adapter is built for each list that arrives, replacing any earlier one, and
            // the spinner is dismissed only after it is attached.
            voicePhraseAdapter = new VoicePhraseAdapter(VoiceDetectionActivity.this, listResponse);
            phrase_recycler_view.setAdapter(voicePhraseAdapter);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        public void getVerifiedProfileResponse(VeryfiedProfileResponse verifiedProfileResponse) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // A null error means the profile lookup succeeded and its status is shown; any error
            // triggers a request for a new profile ID instead.
            if (verifiedProfileResponse.getError() == null) {
                setVoiceProfileStatus(verifiedProfileResponse);

            } else {
                voiceDetectionServices.callServiceForGettingProfileID();
            }
        }

        @Override
        public void updateEnrollmentCounter(Enrollment enrollment) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            remainingEnrollmentCount = enrollment.remainingEnrollments;
            currentEnrollmentsCount = enrollment.enrollmentsCount;

            txt_enrolling_status.setText(String.valueOf(enrollment.enrollmentStatus));
            // Appending "" turns the int into text, because setText with a bare int would treat it
            // as a string resource ID.
            txt_time_count.setText(currentEnrollmentsCount + "");
            txt_remaining_enroll_count.setText(remainingEnrollmentCount + "");

            // Verification starts only when no enrollments remain and at least three were counted.
            // For example, counts 3 and 0 show the spinner and request verification, while counts
            // 2 and 1 only update the three labels.
            if (remainingEnrollmentCount == 0) {
                if (currentEnrollmentsCount >= 3) {
                    if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
                    voiceDetectionServices.calllServiceForVerifiedVoiceRecord();

                }
            }
        }

        @Override
        public void isVoiceHasVerified(boolean isVerified) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (isVerified) {

                // Uses the same preference key that onCreate reads, plus the stored phrase, so the
                // caller gets the profile and phrase that were verified.
                String profileId=VoiceSharedPreffUtils.getStringPreference(activity, "ENROLLED_VOICE_PROFILE_ID");
                String voicePhrase=VoiceSharedPreffUtils.getStringPreference(activity, "ENROLLED_VOICE_PHRASE");
                // Reusing the launching intent means the result carries the original extras along
                // with the three added here.
                Intent intent = getIntent();
                intent.putExtra("isVoiceEnrolled",  isVerified);
                intent.putExtra("enrolledVoiceId",  profileId);
                intent.putExtra("enrolledVoicePhrase",  voicePhrase);
                setResult(RESULT_OK, intent);
                finish();


            } else {
                // A failed verification relaunches this screen with the same extras (the API key)
                // and closes this one. FLAG_ACTIVITY_FORWARD_RESULT passes the caller's pending
                // result on to the new instance, so the original caller still receives the
                // eventual RESULT_OK.
                Intent intent = new Intent(getApplicationContext(), VoiceDetectionActivity.class);
                intent.putExtras(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void voiceRecognitionMessage(String message) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Also reached from the recorder thread when recording cannot start; prefixing ""
            // keeps a null message printable as "null" rather than failing.
            Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void profileNotFound() {
            // The spinner is shown again before the profile ID request because its answer arrives
            // later through one of these callbacks.
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();

            voiceDetectionServices.callServiceForGettingProfileID();
        }
    };

    // dialog fragment communicator
    private VoiceDialogFragment dialogFragment;

    VoiceDialogFragment.VoiceRecordingCommunicator voiceRecordingCommunicator = new VoiceDialogFragment.VoiceRecordingCommunicator() {
        @Override
        public void stopVoice(boolean isStop) {

            // Only a true flag acts. The recorder is stopped before the upload request so it is no
            // longer writing when the service starts its upload.
            if (isStop) {
                wavRecorder.stopRecording();
                dialogFragment.dismiss();
                // call the service
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                voiceDetectionServices.callServiceForUpLoadVoiceRecord();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Stops the recorder whenever the screen is destroyed, so recording never continues after
        // the activity is gone.
        wavRecorder.stopRecording();
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, not just once in onCreate.
        mToolbar_title.setText(getString(R.string.enroll_voice));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_detection);

        activity = this;

        // Must run before VoiceDetectionServices is constructed below, because the API key it
        // reads is passed into that constructor.
        setApiKeyData();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be cancelled, so the user waits for a service callback to dismiss it.
        // With the profile and phrase requests both outstanding, whichever callback arrives first
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // voiceServiceCommunicator is a field initializer, so it already exists when it is handed
        // to the service here.
        voiceDetectionServices = new VoiceDetectionServices(this, voiceServiceCommunicator, voiceEnrollApiKey);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.enroll_voice_toolbar);
        setSupportActionBar(mToolbar);
        // The default action-bar title is hidden because mToolbar_title, set in onResume, shows
        // the screen title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through onBackPressed, so it is ignored while the spinner is
                // showing, just like the system back key.
                onBackPressed();
            }
        });

        mToolbar_title = (AppCompatTextView) findViewById(R.id.mToolbar_title);
        txt_enrolling_status = (AppCompatTextView) findViewById(R.id.txt_enrolling_status);
        txt_time_count = (AppCompatTextView) findViewById(R.id.txt_time_count);
        txt_remaining_enroll_count = (AppCompatTextView) findViewById(R.id.txt_remaining_enroll_count);

        btn_voice_enroll= (AppCompatButton) findViewById(R.id.btn_voice_enroll);

        //initialize the recylerview
        phrase_recycler_view = (RecyclerView) findViewById(R.id.phrase_recycler_view);

        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        phrase_recycler_view.setLayoutManager(mLayoutManager);
        phrase_recycler_view.setItemAnimator(new DefaultItemAnimator());
        itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        phrase_recycler_view.addItemDecoration(itemDecoration);

        //intialize wav recorder
        wavRecorder = new WavRecorder(VoiceDetectionServices.getFilePathName());

        // get the verfication profile id
        this.verificationProfileId = VoiceSharedPreffUtils.getStringPreference(getApplicationContext(), "ENROLLED_VOICE_PROFILE_ID");

        // No stored ID means no profile exists yet, so one is requested; otherwise the stored
        // profile's enrollment status is fetched and shown through getVerifiedProfileResponse.
        if (verificationProfileId == null)
        {
            voiceDetectionServices.callServiceForGettingProfileID();

        }
        else
        {
            voiceDetectionServices.callServiceForProfileVerificationBasedOnProfileID(this.verificationProfileId);
        }

        // load the voice phrases
        voiceDetectionServices.callServiceForVoicePhrase();

        // enroll button click
        btn_voice_enroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offline, only a toast appears and neither the dialog nor the recorder starts.
                if (!NetworkUtils.isInternetOn(VoiceDetectionActivity.this)) {
                    Toast.makeText(VoiceDetectionActivity.this, "No Internet Connection!", Toast.LENGTH_LONG).show();
                } else {
                    // The dialog receives voiceRecordingCommunicator, so its stop action is what
                    // ends recording and starts the upload.
                    dialogFragment = new VoiceDialogFragment(getApplicationContext(), voiceRecordingCommunicator);
                    dialogFragment.show(getSupportFragmentManager(), "dialog");

                    //record media
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Started on a separate thread so the UI thread stays free while
                                // the dialog is showing. The failure path hops back with
                                // runOnUiThread because the toast must be shown from the main
                                // thread.
                                wavRecorder.startRecording();
                            } catch (final Exception ex) {
                                // A recorder that cannot start (no microphone or permission) is
                                // reported at once instead of the user speaking into nothing.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        voiceServiceCommunicator.voiceRecognitionMessage(ex.getMessage());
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

    // show the profile enrollment status

    public void setVoiceProfileStatus(VeryfiedProfileResponse verifiedProfileResponse) {
        // Only "Enrolling" and "enrolled" are handled; any other status leaves the labels and the
        // dialog message unchanged. The message is set statically on VoiceDialogFragment so the
        // next dialog opened shows it.
        if (verifiedProfileResponse.getEnrollmentStatus().equals("Enrolling")) {
            txt_enrolling_status.setText(verifiedProfileResponse.getEnrollmentStatus());
            txt_time_count.setText(String.valueOf(verifiedProfileResponse.getEnrollmentsCount()));
            txt_remaining_enroll_count.setText(String.valueOf(verifiedProfileResponse.getRemainingEnrollmentsCount()));

            VoiceDialogFragment.setDialogMessage("Keep recording choosen phrase to finish phrase enrollment");
        } else if (verifiedProfileResponse.getEnrollmentStatus().equals("enrolled")) {
            VoiceDialogFragment.setDialogMessage("Verify your voice with phrase below");
        }
    }

    // disable backpressed button while progressdialog is showing
    @Override
    public void onBackPressed() {
        // Back is ignored while the spinner is visible, which keeps the user on this screen until
        // the pending service call answers.
        if (!progressDialog.isShowing()) {
            super.onBackPressed();
        }
    }

    // set the api key  data
    private void setApiKeyData() {
        Intent intent = getIntent();

        if (intent != null) {
            // The API key comes from the "apiKey" extra; with a null intent or a missing extra it
            // stays null and is passed to the service that way.
            voiceEnrollApiKey=intent.getStringExtra("apiKey");

            if (colorCode != null) {
                colorCode = intent.getStringExtra("colorCode");
            }
        }
    }
}
