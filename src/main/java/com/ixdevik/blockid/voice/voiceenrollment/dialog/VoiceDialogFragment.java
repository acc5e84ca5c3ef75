package com.ixdevik.blockid.voice.voiceenrollment.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdevik.blockid.R;

/**
 * Built with constructor arguments instead of a Bundle. A system-recreated instance (rotation,
 * process restore) is made through the no-argument constructor, lacks the communicator, and closes
 * itself: the recording it stood for ended with the screen that started it.
 */
@SuppressLint("ValidFragment")
public class VoiceDialogFragment extends DialogFragment {

    /**
     * Static, so the message is shared by every instance and outlives any single dialog.
     */
    private static String dialogMessage;
    private TextView dialogTitle, dialogSubTitle;
    private RelativeLayout mainLayout;
    private boolean isStopVoice = false;
    private VoiceRecordingCommunicator voiceRecordingCommunicator;
    private static final String TAG = "dialog";

    public VoiceDialogFragment() {
    }

    @SuppressLint("ValidFragment")
    public VoiceDialogFragment(Context context, VoiceRecordingCommunicator voiceRecordingCommunicator) {

        // Self-assignment; the field keeps its false default.
        isStopVoice = isStopVoice;
        this.voiceRecordingCommunicator = voiceRecordingCommunicator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (voiceRecordingCommunicator == null) {
            dismissAllowingStateLoss();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.custom_progress_dialog, container, false);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        // The background must be an AnimationDrawable, or the cast on the next line throws
        // ClassCastException.
        mainLayout.setBackgroundResource(R.drawable.my_progress_one);

        ((AnimationDrawable) mainLayout.getBackground()).start();
        setDialogView(rootView);
        return rootView;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal, including a back press or outside tap, tells the listener to stop
        // recording. A dialog torn down with a screen that has saved its state (rotation) is not
        // dismissed by the user; that screen stops its recording as it is destroyed.
        if (!isStateSaved()) {
            voiceRecordingCommunicator.stopVoice(true);
        }
        Log.d(TAG, "----dismiss");

    }

    /**
     * Commits allowing state loss so showing after onSaveInstanceState does not crash; the dialog
     * may then be dropped on restore.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d(TAG, "Exception", e);
        }
    }

    /**
     * Implemented by the recording screen to halt capture when the dialog goes away.
     */
    public interface VoiceRecordingCommunicator{
        public void stopVoice(boolean isStopVoice);
    }

    public static void setDialogMessage(String dialogMessage) {
        VoiceDialogFragment.dialogMessage = dialogMessage;
    }


    /**
     * Only binds the two labels; neither gets text here.
     */
    public void setDialogView(View rootView){
        dialogTitle = (TextView) rootView.findViewById(R.id.tv_progressmsg);
        dialogSubTitle = (TextView) rootView.findViewById(R.id.tv_action_label);

    }
}
