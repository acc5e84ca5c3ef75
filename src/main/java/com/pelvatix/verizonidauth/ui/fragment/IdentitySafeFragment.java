/*
 * Builds the identity-safe screen, where each kind of enrollment (PIN, phone, email, face, voice,
 * fingerprint, passport, driving licence, card) is shown as a row run by its own helper. On every
 * resume the fragment builds fresh helpers over the inflated root view and refreshes the user's
 * name, image, level of assurance and trust score. The helpers report back through the
 * communicator fields, and those callbacks run the same refresh methods. Removing a passport
 * either re-encrypts and saves the registration JSON and fills the profile from the licence, or
 * uploads the JSON to the server. A connectivity receiver is registered in onResume and
 * unregistered in onPause, so these two calls must stay paired.
 */
package com.pelvatix.verizonidauth.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.creditCard.ScanCreditCard;
import com.ixdevik.blockid.mellisa.VerifyWithMelissa;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.BiometricHelper;
import com.pelvatix.verizonidauth.helper.CreditCardHelper;
import com.pelvatix.verizonidauth.helper.DrivingLicenceHelper;
import com.pelvatix.verizonidauth.helper.EnrollEmailHelper;
import com.pelvatix.verizonidauth.helper.FaceHelper;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.helper.PassportHelper;
import com.pelvatix.verizonidauth.helper.PhoneEnrollHelper;
import com.pelvatix.verizonidauth.helper.PinHelper;
import com.pelvatix.verizonidauth.helper.Screenshot;
import com.pelvatix.verizonidauth.helper.VoiceHelper;
import com.pelvatix.verizonidauth.helper.toggleButton.LabeledSwitch;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.service.PassportAndDLPriority;
import com.pelvatix.verizonidauth.ui.IdentityVerificationActivity;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment controls all the actions related to switch button
 */
public class IdentitySafeFragment extends Fragment implements VerifyWithMelissa.MellissaApiCommunicator

{
    /**
     * Belongs to the host activity's layout, not to this fragment's view. Its visibility is copied
     * into isProgressBarVisible, which every helper receives.
     */
    View mProgressBar;
    private TextView txt_username, txt_useremail, txt_id_verification, txt_biometric_heading, txt_digital_assets;
    private TextView mTxtTrustScore, txt_levelofassurance, txt_enroll_passport;
    private LabeledSwitch mSwitch_btn_enroll_passport_number, mSwitch_btn_creditcard;
    private Context context;
    private Bundle args;
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    private ProgressDialog progressDialog;
    private Button btn_identity_Safe, btn_home, btn_request;
    private ConstraintLayout dl_identity_verification, mLayoutRoot, mLayoutDl, mLayoutPP, mLayoutPhone, mLayoutEmail, mLayoutFace,
            mLayoutVoice, mLayoutFingerPrint, mLayoutPin, mLayoutDigitalAssets, mLayoutLOA;
    private LabeledSwitch switch_btn_pp;
    private ScanCreditCard scanCreditCard;
    private View view_enroll_credit_card;
    private Typeface face;
    /**
     * Written only by networkChangeReceiver on each connectivity broadcast.
     */
    private boolean isConnectedToNet;
    private TextView txtCC;
    /**
     * Root view inflated in onCreateView. Every view lookup and helper uses it, so no setter here
     * may run before onCreateView.
     */
    View v = null;
    /**
     * Snapshot of the landing progress bar's visibility, taken at view creation and again on each
     * pause. Helpers built on the next resume receive this value rather than the bar's live state.
     */
    boolean isProgressBarVisible;
    private String didIdInStringFormat;

    private Activity activity;
    private RuntimePermissionUtils runtimePermissionUtils = null;
    private JSONObject storedRegistrationJSON = null;
    /**
     * Shared between the passport-removal callback, which stores the encrypted registration string
     * here, and the upload observer, which saves this same field once the server answers 200.
     */
    private String encodedJSON = "";
    boolean isDLSCannerd;
    String datapath = "";

    /**
     * Callbacks from PassportHelper. Enrollment only refreshes the profile; removal may also
     * rewrite the stored registration data before refreshing.
     */
    private PassportHelper.PassportServiceCommunicator passportServiceCommunicator = new PassportHelper.PassportServiceCommunicator()

    {
        @Override
        public void isPassportEnrolled()

        {
            AppLogger.LogD("TAG!!!", "ISFragment pp enrolled");
            setUserDefaultName();
            setUserImage();
            setLevelOfAssurance();
            setTrustScore();


        }

        @Override
        public void isPassportEnrollRemoved(boolean isPPDetailsEditedScanned)

        {
            // The false case is a real removal rather than an edit or rescan. Only then is the
            // face-match flag cleared and the registration data rewritten.
            if (!isPPDetailsEditedScanned) {
                // below block of code is changing isPassportAndDLImageMatchedtoEnrolledFace flag to false
                JSONObject registrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
                try {
                    // The flag is cleared in two places, the registration JSON and the shared
                    // preferences, so the saved or uploaded JSON and the local preference agree.
                    registrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace", false);
                    SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With a licence still enrolled, the JSON is re-encrypted and saved locally, and
                // the licence becomes the source of the profile. Without one, the encrypted JSON
                // goes to the server instead.
                if (Utils.checkIfDLEnrolled(context)) {
                    // having DL, so encrypting the userRegisteredJson with the wallet private key
                    String privateKeyEncodedJsonStr = Utils.getEncryptedStringFromWalletPrivateKey(registrationJSON.toString(), context);
                    // saving the user info JSON part
                    Utils.saveRawBase64String(activity, privateKeyEncodedJsonStr, true);
                    // updating the user details on the UI from the DL data
                    PassportAndDLPriority dlPriority = new PassportAndDLPriority(context, activity, communicator);
                    dlPriority.setDataFromDL();
                    // updating the setPassportPrimaryDocument flag to false bcz DL is updated as PP is removed
                    SharedPrefsUtils.setBooleanPreference(activity, "isPassportChosenAsPrimaryDocument", false);
                } else {
                    // no DL, so sending the updated registration data to the server
                    encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(registrationJSON.toString(), context);
                    // Saving locally happens only after a successful response, inside
                    // updateUserEnrolledData's observer.
                    updateUserEnrolledData(encodedJSON);
                }


            }

            // Runs on both removal paths, including edit or rescan, so the header always matches
            // the current enrollment state.
            setTrustScore();
            setUserDefaultName();
            setUserImage();
            setLevelOfAssurance();
        }
    };
    /**
     * Callbacks from DrivingLicenceHelper. On a real removal with a passport enrolled, the
     * passport is made primary and fills the profile. With no passport on that path, this callback
     * refreshes nothing.
     */
    private DrivingLicenceHelper.DLServiceCommunicator dlServiceCommunicator = new DrivingLicenceHelper.DLServiceCommunicator() {
        @Override
        public void isDLEnrollRemoved(boolean isDLDetailsEditedScanned) {
            AppLogger.LogD(IdentitySafeFragment.class.getSimpleName(), "DL Removed");
            if (!isDLDetailsEditedScanned) {
                if (Utils.isPassportEnrolled(context)) {
                    PassportAndDLPriority passportAndDLPriority = new PassportAndDLPriority(context, activity, communicator);
                    passportAndDLPriority.setDataFromPassport();
                    SharedPrefsUtils.setBooleanPreference(activity, "isPassportChosenAsPrimaryDocument", true);
                }
            } else {
                setUserDefaultName();
                setUserImage();
                setLevelOfAssurance();
                setTrustScore();
            }
        }

        // Only the trust score is recomputed here; name, image and assurance level are left as
        // they were.
        @Override
        public void hidePRogress() {
            // this hidePRogress is invoked from DLHelper
            setTrustScore();
        }
    };
    /**
     * Registered for connectivity changes in onResume. Losing the connection hides the landing
     * progress bar and shows both a snackbar and a toast.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkHelper.isInternetConnectionAvailable(context)) {
                isConnectedToNet = true;
            } else {
                isConnectedToNet = false;
                NetworkHelper.showSnack(false, context);
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(context, R.string.chk_internet_connection, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_identity_safe, container, false);
        // Passes getActivity() and getContext() so the fields are set before any view is used.
        LoadGenaral(getActivity(), getContext());
        return v;
    }

    /**
     * Caches context and activity, looks up the views that later setters reuse, loads the heading
     * font and creates the progress dialog used by the upload.
     */
    private void LoadGenaral(Activity activity, Context context)
    {
        this.context = context;
        this.activity = activity;

        txt_biometric_heading = v.findViewById(R.id.txt_biometric_heading);
        txt_digital_assets = v.findViewById(R.id.txt_digital_assets);
        txt_useremail = v.findViewById(R.id.txt_user_email);
        // The email line shows the stored "did" value. Clicking it copies that same text (see
        // setUserEmail).
        txt_useremail.setText(SharedPrefsUtils.getStringPreference(getContext(), "did"));
        txt_levelofassurance = v.findViewById(R.id.txt_level_of_assurance);
        txt_levelofassurance.setText(Utils.getLevelOfAssurance(getContext()));
        mTxtTrustScore = v.findViewById(R.id.txt_trust_score);
        txt_id_verification = v.findViewById(R.id.txt_id_verification);
        txt_id_verification.setTypeface(Utils.setIdentityRowText(context));
        dl_identity_verification = v.findViewById(R.id.dl_identity_verification);
        // Loaded once per view and applied to the section headings in setHeadings.
        face = Typeface.createFromAsset(activity.getAssets(), "font/NHaasGroteskTXStd-75Bd.ttf");
        progressDialog = new ProgressDialog(activity);
        mLayoutDigitalAssets = v.findViewById(R.id.layout_digital_assets);
        mLayoutDl = v.findViewById(R.id.dl_row1);
        mLayoutPP = v.findViewById(R.id.dl_row2);
        mLayoutPhone = v.findViewById(R.id.dl_phone);
        mLayoutEmail = v.findViewById(R.id.dl_email);
        mLayoutFace = v.findViewById(R.id.dl_face);
        mLayoutVoice = v.findViewById(R.id.dl_voice);
        mLayoutFingerPrint = v.findViewById(R.id.dl_finger);
        mLayoutPin = v.findViewById(R.id.dl_pin);
        mLayoutLOA = v.findViewById(R.id.layout_loa);
        mLayoutRoot = v.findViewById(R.id.linearLayout5);
        // Looked up through the activity, so the host activity's layout must contain this id;
        // otherwise the visibility check below fails.
        mProgressBar = getActivity().findViewById(R.id.progress_bar_landing);
        // isProgressBarVisible follows the bar: it is read here and when the fragment pauses, so
        // the helpers built on the next resume see the bar as the user left it.
        isProgressBarVisible = mProgressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        context = getContext();
        activity = getActivity();
        setView();

        IntentFilter networkConnectionChangeFilter = new IntentFilter();
        networkConnectionChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onPause.
        context.registerReceiver(networkChangeReceiver, networkConnectionChangeFilter);


        Utils.isPassportEnrolled(context);
        Utils.checkIfDLEnrolled(context);


        mTxtTrustScore = v.findViewById(R.id.txt_trust_score);

        txt_levelofassurance.setText(Utils.getLevelOfAssurance(getContext()));

        // Records whether the front of the licence has been scanned, read from shared preferences
        // with false as the default.
        isDLSCannerd = SharedPrefsUtils.getBooleanPreference(context, "prefs_is_dl_front_scanned", false);
        SharedPrefsUtils.getBooleanPreference(context, "prefs_is_pp_front_scanned", false);
        SharedPrefsUtils.getBooleanPreference(context, "prefs_is_pp_enrolled_first", false);

        setTrustScore();

    }

    /**
     * Waits 300 ms on a Handler tied to the calling thread's looper, then builds a licence
     * enrollment from the full licence JSON stored by the scanning module. This happens only when
     * that string is non-empty and no licence is enrolled yet.
     */
    public void callDLHelper()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                String DATA = "";
                try {
                    DATA = com.ixdevik.blockid.drivinglicencescanning.imagecroper.SharedPrefsUtils.getStringPreference(activity, "DL_FULL_DATA");

                    if (!DATA.equals("") && DATA != null) {
                        boolean isDlEnrolled = Utils.checkIfDLEnrolled(context);
                        if (!isDlEnrolled) {
                            Log.e("TAG " + LandingActivity.class.getSimpleName(), "DL DATA IS ==> ");
                            // Gson maps the stored JSON onto DriverLicenceFormatedData. The raw
                            // string is also passed to formatDLData next to the parsed object.
                            DriverLicenceFormatedData driverLicenceFormatedData = new Gson().fromJson(DATA, DriverLicenceFormatedData.class);
                            Log.e("TAG " + LandingActivity.class.getSimpleName(), "DL DATA IS 1==> ");
                            // Unlike setEnrollDL, this helper is passed the activity as its
                            // context and true for the progress flag.
                            DrivingLicenceHelper drivingLicenceHelper = new DrivingLicenceHelper(v, activity, activity, dlServiceCommunicator, true);
                            Log.e("TAG " + LandingActivity.class.getSimpleName(), "DL DATA IS 2==> ");
                            drivingLicenceHelper.formatDLData(driverLicenceFormatedData, DATA, true);
                            Log.e("TAG " + LandingActivity.class.getSimpleName(), "DL DATA IS 3==> ");
                        }
                    }
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                }
            }
        }, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must follow a matching onResume registration.
        context.unregisterReceiver(networkChangeReceiver);
        isProgressBarVisible = mProgressBar.getVisibility() == View.VISIBLE;
    }


    /**
     * Builds the switches first, then fills in the header fields. setLevelOfAssurance also updates
     * the trust score.
     */
    private void setView()
    {
        setHeadings();
        setSwitchButton();
        setUserDefaultName();
        setUserEmail();
        setLevelOfAssurance();
        setUserImage();

    }

    private void setHeadings()
    {
        //Biometric typeface
        txt_biometric_heading.setTypeface(face);

        //Driving Licence typeface
        txt_digital_assets.setTypeface(face);
    }

    /**
     * Finds the name view again on every call, then sets it from the stored user name.
     */
    private void setUserName()
    {
        txt_username = v.findViewById(R.id.txt_user_name);
        txt_username.setText(Utils.getUserName(activity));
    }

    private void setUserDefaultName()
    {
        setUserName();

    }

    /**
     * The copy confirmation dialog appears only when the clipboard helper reports success.
     */
    private void setUserEmail()
    {
        txt_useremail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (copyToClipBoard()) {
                    showCopyDialogBox();
                }
            }
        });

    }

    private void showCopyDialogBox()
    {
        // Not cancelable, so only the Ok button, whose handler is empty, closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle("Distributed Identifier");
        builder.setMessage("Your verifiable Distributed Identifier is copied successfully");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }

    private boolean copyToClipBoard()
    {
        // Keeps the copied value in didIdInStringFormat as well as sending it to the clipboard.
        didIdInStringFormat = txt_useremail.getText().toString();
        return Screenshot.copyToClipboard(context, didIdInStringFormat);
    }

    /**
     * Refreshes the trust score and assurance text, then attaches the verification click handler
     * to both the row text and the row layout. Both views therefore behave the same way.
     */
    private void setLevelOfAssurance()
    {
        setTrustScore();

        txt_levelofassurance.setText(Utils.getLevelOfAssurance(context));


        txt_id_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (InternetNetworkUtil.isInternetConnected(activity)) {
                    identityVerification();
                } else {
                    InternetNetworkUtil.showInternetMessage(activity);
                }
                // Runs after either branch, whether or not the device is online.
                InternetNetworkUtil.openSettings(activity);
            }
        });

        dl_identity_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (InternetNetworkUtil.isInternetConnected(activity)) {
                    identityVerification();
                } else {
                    InternetNetworkUtil.showInternetMessage(activity);
                }
                InternetNetworkUtil.openSettings(activity);
            }
        });

    }

    private void setUserImage()
    {
        // A failure while loading the image is caught, so callers that refresh several fields in
        // sequence still reach the later steps.
        try {
            CircularImageView imageView = (CircularImageView) v.findViewById(R.id.users_image);
            Utils.getUserImage(activity, imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new helper for each row on every call. This runs on each resume, and again from
     * callbacks such as permission or voice enrollment.
     */
    private void setSwitchButton()
    {
        setPin();
        setEnrollPhoneNumber();
        setEnrollEmail();
        setEnrollFace();
        setEnrollVoice();
        setEnrollFingerPrint();
        setEnrollPassport();
        setEnrollDL();
        setCreditCard();
    }

    private void setEnrollPassport()
    {
        // Each call builds a new PassportHelper bound to the same root view, then has it set up
        // the passport switch.
        PassportHelper passportHelper = new PassportHelper(v, context, activity, passportServiceCommunicator, isProgressBarVisible);
        passportHelper.setPassportSwitch();

    }

    private void setEnrollDL()
    {
        DrivingLicenceHelper drivingLicenceHelper = new DrivingLicenceHelper(v, context, activity, dlServiceCommunicator, isProgressBarVisible);
        drivingLicenceHelper.setDLSwitch();
    }

    private void setPin()
    {
        PinHelper pinHelper = new PinHelper(v, activity, isProgressBarVisible);
        pinHelper.setPinSwitch();
    }

    private void setCreditCard()
    {
        // The card helper always receives false for the progress flag, unlike the other helpers.
        CreditCardHelper creditCardHelper = new CreditCardHelper(v, context, activity, false);
        creditCardHelper.setCRSwitch();
        args = getArguments();
        // Bundle.getBoolean returns false for a missing key. Arguments without "isCardPresent"
        // therefore remove the card switch, while no arguments at all leave the switch as
        // setCRSwitch made it.
        if (args != null) {
            boolean isCardPresent = args.getBoolean("isCardPresent");
            if (!isCardPresent) {
                creditCardHelper.removeCardSwitch();
            }
        }

    }

    /**
     * Only the constructor is called; no method is invoked on the helper afterwards. The same
     * holds for the email, face and voice setters below.
     */
    private void setEnrollPhoneNumber()
    {
        PhoneEnrollHelper phoneEnrollHelper = new PhoneEnrollHelper(v, context, activity, isProgressBarVisible);
    }

    private void setEnrollEmail()
    {
        EnrollEmailHelper enrollEmailHelper = new EnrollEmailHelper(v, context, activity, isProgressBarVisible);
    }

    private void setEnrollFace()
    {
        FaceHelper faceHelper = new FaceHelper(v, context, activity, faceServiceCommunicator, isProgressBarVisible);
    }

    private void setEnrollVoice()
    {
        VoiceHelper voiceHelper = new VoiceHelper(v, context, activity, voiceStatusCommunicator, isProgressBarVisible);
    }

    private void setEnrollFingerPrint()
    {
        // setView is called before fingerMsg and isLogin are assigned, so it runs with whatever
        // values those fields held at construction.
        BiometricHelper biometricHelper = new BiometricHelper(v, context, activity, getFragmentManager(), isProgressBarVisible);
        biometricHelper.setView();
        biometricHelper.fingerMsg = "Enroll Finger";
        biometricHelper.isLogin = false;
    }

    /**
     * Starts the verification activity. The click handlers call this only when the device is
     * online.
     */
    private void identityVerification()
    {
        startActivity(new Intent(activity, IdentityVerificationActivity.class));
    }

    /**
     * Shows the progress dialog, sends the encrypted data under the stored "did" key, and observes
     * the LiveData response. The activity is cast to LifecycleOwner, so the host activity must
     * implement it.
     */
    private void updateUserEnrolledData(String encodedData)
    {
        progressDialog.show();
        String keyId = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, keyId, encodedData);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject responseBody) {
                // Hidden first, so the dialog goes away on success and on error alike.
                progressDialog.hide();


                //Calling communicator to refresh the view and saving the encoded data.
                if (responseBody.get("code").getAsString().equals("200")) {

                    communicator.refreshUserDetails();
                    Utils.saveRawBase64String(activity, encodedJSON, true);
                    Toast.makeText(context, activity.getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();
                } else {
                    // On failure the server's message is read, but nothing is shown to the user.
                    String message = responseBody.get("message").getAsString();
                    AppLogger.LogD("", "");
                }

            }
        });
    }

    /**
     * On enrollment, the voice row is rebuilt with a fresh helper. Removal does nothing here.
     */
    private VoiceHelper.VoiceStatusCommunicator voiceStatusCommunicator = new VoiceHelper.VoiceStatusCommunicator() {
        @Override
        public void isEnrolled() {
            setEnrollVoice();
        }

        @Override
        public void isRemoved() {

        }
    };

    /**
     * Enrollment, removal and hideProgress all run the same four refresh steps.
     */
    private FaceHelper.FaceServiceCommunicator faceServiceCommunicator = new FaceHelper.FaceServiceCommunicator() {
        @Override
        public void isFaceEnrolled() {
            AppLogger.LogD(IdentitySafeFragment.class.getSimpleName(), "Face Enrolled");
            setUserDefaultName();
            setUserImage();
            setLevelOfAssurance();
            setTrustScore();
        }

        @Override
        public void isFaceEnrollRemoved() {
            setUserDefaultName();
            setUserImage();
            setLevelOfAssurance();
            setTrustScore();

        }

        @Override
        public void hideProgress() {
            setUserDefaultName();
            setUserImage();
            setLevelOfAssurance();
            setTrustScore();
        }
    };
    /**
     * When camera permission is granted, the passport helper is rebuilt so its switch is set up
     * again with the permission in place.
     */
    private RuntimePermissionUtils.PermissionCommunicator permissionCommunicator = new RuntimePermissionUtils.PermissionCommunicator() {
        @Override
        public void isCameraPermissionAllowed(boolean isGranted) {
            if (isGranted) {
                PassportHelper passportHelper = new PassportHelper(v, context, activity, passportServiceCommunicator, isProgressBarVisible);
                passportHelper.setPassportSwitch();
            }
        }

        @Override
        public void isAudioPermissionAllowed(boolean isGranted) {

        }
    };
    /**
     * Shared by PassportAndDLPriority and by the upload observer. refreshUserDetails reloads name,
     * image, assurance and trust score.
     */
    private PassportAndDLPriority.DLandPPComparisonCommunicator communicator = new PassportAndDLPriority.DLandPPComparisonCommunicator() {
        @Override
        public void refreshUserDetails() {
            setUserDefaultName();
            setUserImage();
            setLevelOfAssurance();
            setTrustScore();
        }

        @Override
        public void hideProgress() {

        }
    };

    /**
     * Closes the progress dialog for every response. For a non-null body, String.valueOf turns the
     * "ss" member into its JSON text, or "null" when the member is absent.
     */
    @Override
    public void getMallissaApiResponse(JsonObject responseBody)
    {
        progressDialog.cancel();
        if (responseBody != null) {
            String stringToParse = String.valueOf(responseBody.get("ss"));
        }
    }

    /**
     * Shows the integer score from Utils with a fixed prefix. A score of 40, for example, displays
     * as "Trust Score: 40".
     */
    public void setTrustScore()
    {
        Log.e("TAG ", IdentitySafeFragment.class.getSimpleName() + " setTrustScore");
        mTxtTrustScore.setText("Trust Score: " + Integer.toString(Utils.getUsrTrustSocre(context)));
    }
}
