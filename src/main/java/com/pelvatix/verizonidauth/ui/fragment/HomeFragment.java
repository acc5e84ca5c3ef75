/*
 * Shows a time-based passcode generated from the "did" preference, regenerates it whenever the
 * counter steps, and draws a countdown in seconds as text and on a progress bar. onCreateView
 * binds the views and listeners, loads the counter and clock from the OTP provider, and writes the
 * first code. onStart then runs a countdown task that calls back every 100 ms, and onStop stops
 * it. Swiping up on the passcode sends a cloud OTP request for the same "did" and slides the
 * layout out, then back in when the response code is "200" or "40". The copy button puts the
 * current code on the clipboard and briefly swaps itself for a "copied" label.
 */
package com.pelvatix.verizonidauth.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.cloudotp.CloudOtpSessionRestService;
import com.ixdevik.blockid.totp.OtpSource;
import com.ixdevik.blockid.totp.TotpClock;
import com.ixdevik.blockid.totp.TotpCountdownTask;
import com.ixdevik.blockid.totp.TotpCounter;
import com.ixdevik.blockid.totp.TotpHelper;
import com.ixdevik.blockid.totp.Utilities;
import com.ixdevik.blockid.totp.testability.DependencyInjector;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.OnSwipeTouchListener;
import com.pelvatix.verizonidauth.helper.QRCodeHelper;
import com.pelvatix.verizonidauth.helper.Screenshot;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

public class HomeFragment extends BaseFragment {
    Context mContext;
    private Button btn_scan_to_login, btn_copy_passcode;
    private TextView txt_timer, txt_passcode, txt_passcode_copied;
    /**
     * Whole seconds until the next counter value, written by the countdown callback and read when
     * the timer text and progress bar are built.
     */
    private int secondsRemaining = 0;
    /**
     * Value pushed to the progress bar; it starts at 30 and is recomputed as 31 minus the seconds
     * remaining.
     */
    private int progressBarValue = 30;
    private ProgressBar otp_timer;
    private double mTotpCountdownPhase;
    /**
     * Last generated passcode, kept so the copy button copies exactly what is on screen.
     */
    private String totpString = "";
    private OtpSource mOtpProvider;
    private TotpClock mTotpClock;
    private TotpCounter mTotpCounter;
    private TotpCountdownTask mTotpCountdownTask;
    /**
     * Milliseconds between countdown callbacks from the countdown task.
     */
    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 100;
    private Animation animZoomIn, animZoomOut;
    /**
     * Created with the thread that builds the fragment, so setProgressView can post progress
     * updates back to it from a worker thread.
     */
    private Handler handler = new Handler();
    private CloudOtpSessionRestService cloudOtpSessionRestService = null;
    /**
     * Created only on a swipe up by a registered user; the cloud OTP response callback sends
     * TASK_COMPLETE through it to slide the layout back.
     */
    private Handler slideHandler;
    private RelativeLayout mCLayout;
    private ImageView img_barcode;
    private static final int TASK_COMPLETE = 1001;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // setView must run before setPin, which writes into txt_passcode, and setTotpValues must
        // run before onStart builds the countdown task from the counter and clock.
        View view = inflater.inflate(R.layout.fragment_home_new, container, false);
        mContext = getActivity();
        setView(view);
        setTotpValues();
        setPin();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateCodesAndStartTotpCountdownTask();
    }

    @Override
    public void onStop() {
        // Stops the repeating countdown callbacks while the fragment is not visible; onStart
        // builds a new task.
        stopTotpCountdownTask();
        super.onStop();
    }

    private void setView(View view) {
        txt_passcode = (TextView) view.findViewById(R.id.txt_passcode);
        txt_passcode_copied = (TextView) view.findViewById(R.id.txt_passcode_copied);
        txt_timer = (TextView) view.findViewById(R.id.txt_timer);
        btn_copy_passcode = (Button) view.findViewById(R.id.btn_copy_passcode);
        btn_scan_to_login = (Button) view.findViewById(R.id.btn_scan_to_login);
        otp_timer = (ProgressBar) view.findViewById(R.id.otp_timer);
        img_barcode = (ImageView) view.findViewById(R.id.img_barcode);
        txt_passcode.setTypeface(Utils.setAccountText(getContext()));
        btn_copy_passcode.setTypeface(Utils.setAccountText(getContext()));
        btn_scan_to_login.setTypeface(Utils.setAccountText(getContext()));
        mCLayout = view.findViewById(R.id.constraintLayout);
        txt_timer.setTypeface(Utils.setTextView(getContext()));
        copyPassCode();
        setTxtOtpListener();

        btn_scan_to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The scan only starts when a connection is reported; otherwise a no-connection
                // message is shown.
                if (InternetNetworkUtil.isInternetConnected(getActivity()))
                    new QRCodeHelper(v, getActivity(), getContext()).setQRScan();
                else
                    InternetNetworkUtil.showInternetMessage(getActivity());

                InternetNetworkUtil.openSettings(getActivity());

            }
        });

        img_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (InternetNetworkUtil.isInternetConnected(getActivity()))
                    new QRCodeHelper(v, getActivity(), getContext()).setQRScan();
                else
                    InternetNetworkUtil.showInternetMessage(getActivity());

                InternetNetworkUtil.openSettings(getActivity());

            }
        });
    }

    private void setTxtOtpListener() {
        txt_passcode.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {

            @Override
            public void onSwipeTop() {
                // Refreshes the timer display and sends the cloud OTP request before the slide-out
                // animation starts.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdownIndicators();
                        callCloudApi();
                    }
                });
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                mCLayout.startAnimation(animation);
                if (Utils.isRegistrationComplete(getActivity())) {
                    // The handler is built on the main looper, so the slide-back animation runs on
                    // the UI thread whenever the response callback sends its message.
                    slideHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            // Both branches play the same slide_in_top animation, so any message
                            // brings the layout back; TASK_COMPLETE only skips the default
                            // handling.
                            if (msg.what == TASK_COMPLETE) {
                                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
                                mCLayout.startAnimation(animation);
                            } else {
                                super.handleMessage(msg);
                                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
                                mCLayout.startAnimation(animation);
                            }
                        }
                    };
                } else {
                    Toast.makeText(getContext(), "Please complete your registration by scanning QR code first", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
            }
        });
    }

    private void copyPassCode() {
        btn_copy_passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying is only allowed after registration; otherwise the user is told to scan
                // the QR code first.
                if (Utils.isRegistrationComplete(getActivity())) {
                    copytoClipBoard();
                } else {
                    Toast.makeText(getContext(), "Please complete your registration by scanning QR code first", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setProgressView() {
        // The progress value is set on the UI thread through handler, because a worker thread
        // cannot touch the view.
        new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        otp_timer.setProgress(progressBarValue);
                    }
                });
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void callCloudApi() {
        String did = SharedPrefsUtils.getStringPreference(getContext(), "did");
        cloudOtpSessionRestService = new CloudOtpSessionRestService(getActivity());
        // The response is observed for the activity's lifecycle; the code field is read as a
        // string.
        cloudOtpSessionRestService.getCloudOtpDataResponse(did).observe(getActivity(), new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject response) {
                String code = response.get("code").getAsString();
                // "200" slides the layout back and shows a thank-you toast, "40" only slides it
                // back, and any other code leaves the layout slid out.
                if (code.equals("200")) {
                    slideHandler.sendEmptyMessage(TASK_COMPLETE);
                    Toast.makeText(getContext(), R.string.thank_cloud_otp, Toast.LENGTH_SHORT).show();
                } else if (code.equals("40")) {
                    slideHandler.sendEmptyMessage(TASK_COMPLETE);
                }
            }
        });
    }

    private void copytoClipBoard() {
        // copy to clipboard passcode displayed on txt_passcode textview
        Screenshot.copyToClipboard(getContext(), totpString);
        // Timeline: at 0 ms the label appears and zooms in, at 1000 ms it zooms out, and at 2000
        // ms the label is hidden and the copy button comes back.
        animZoomIn = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
        animZoomOut = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out);
        txt_passcode_copied.setVisibility(View.VISIBLE);
        btn_copy_passcode.setVisibility(View.INVISIBLE);
        txt_passcode_copied.startAnimation(animZoomIn);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_passcode_copied.startAnimation(animZoomOut);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_passcode_copied.setVisibility(View.INVISIBLE);
                btn_copy_passcode.setVisibility(View.VISIBLE);
            }
        }, 2000);

    }

    private void stopTotpCountdownTask() {
        // Safe to call repeatedly: once the task is stopped the field is cleared, so later calls
        // do nothing.
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    private void updateCodesAndStartTotpCountdownTask() {
        // Stops any task still running so that restarting never leaves two tasks updating the same
        // views.
        stopTotpCountdownTask();

        mTotpCountdownTask = new TotpCountdownTask(mTotpCounter, mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
        mTotpCountdownTask.setListener(
                new TotpCountdownTask.Listener() {
                    @Override
                    public void onTotpCountdown(long millisRemaining) {
                        // Both callbacks return early when the host activity is finishing, so no
                        // views are updated during teardown.
                        if (getActivity().isFinishing()) {
                            // Activity is finishing -- there's no point updating any UI.
                            return;
                        }
                        setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
                    }

                    @Override
                    public void onTotpCounterValueChanged() {
                        if (getActivity().isFinishing()) {
                            // Activity is finishing -- there's no point updating any UI.
                            return;
                        }
                        refreshVerificationCodes();
                    }
                });

        mTotpCountdownTask.startAndNotifyListener();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private int refreshCount = 0;


    private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
        // Milliseconds are cut to whole seconds by integer division, e.g. 12,345 ms gives 12
        // seconds.
        secondsRemaining = (int) millisRemaining;
        secondsRemaining = secondsRemaining / 1000;
        // Phase is the fraction of the time step still left; with a 30-second step, 12,345 ms
        // gives about 0.41.
        double phase = ((double) millisRemaining) / Utilities.secondsToMillis(
                mTotpCounter.getTimeStep());
        setTotpCountdownPhase(phase);
    }

    private void refreshVerificationCodes() {
        // A new counter value means a full step remains, so the phase is reset to 1 before the new
        // code is generated.
        setTotpCountdownPhase(1);
        refreshCount = refreshCount + 1;
        setPin();
    }

    private void setTotpCountdownPhase(double phase) {
        mTotpCountdownPhase = phase;
        updateCountdownIndicators();
    }

    private void updateCountdownIndicators() {
        // Worked example: 12 seconds remaining gives 31 - 12 = 19 on the progress bar.
        progressBarValue = 31 - secondsRemaining;
        String text = "";
        // "seconds" is used above 1, so 1 and 0 both read as "second".
        if (secondsRemaining > 1) {
            text = String.valueOf(secondsRemaining) + " seconds";
        } else {
            text = String.valueOf(secondsRemaining) + " second";
        }
        String txt_timer_text = getResources().getString(R.string.timer_text);
        // The timer_text resource holds a "{timer}" placeholder, which is replaced by the seconds
        // text.
        txt_timer_text = txt_timer_text.replace("{timer}", text);
        txt_timer.setText(txt_timer_text);
        setProgressView();

    }

    @Override
    public String getTitle() {
        return "";
    }

    private void setTotpValues() {
        // setup provider
        mOtpProvider = DependencyInjector.getOtpProvider(LandingActivity.class.getPackage().getName());
        mTotpCounter = mOtpProvider.getTotpCounter();
        mTotpClock = mOtpProvider.getTotpClock();
    }

    private void setPin() {
        // The code is computed from the device id stored under "did" and cached in totpString
        // before it is displayed, so the copy button copies the same value.
        totpString = String.valueOf(TotpHelper.generateTotp(
                SharedPrefsUtils.getStringPreference(
                        getActivity().getApplicationContext(),
                        "did")));
        txt_passcode.setText(totpString);
    }

}
