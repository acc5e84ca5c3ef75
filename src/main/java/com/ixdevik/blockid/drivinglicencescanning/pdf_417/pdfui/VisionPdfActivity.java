/*
 * Launches a ZXing scan as soon as the screen is created and handles the returned barcode text. If
 * the scan is cancelled or returns nothing, the activity finishes. Otherwise parseData checks that
 * the text has the layout of an ANSI licence barcode. Valid data is decoded by DriverLicense,
 * copied into CustomDriverLicenceData and serialised with Gson. That JSON is stored in both
 * DL_DataHolder and shared preferences, and the app then moves to the landing screen. Invalid data
 * instead shows a blocking dialog whose only button leads to the same landing screen.
 */
package com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.drivinglicencescanning.absraction.DL_DataHolder;
import com.ixdevik.blockid.drivinglicencescanning.decoder.CustomDriverLicenceData;
import com.ixdevik.blockid.drivinglicencescanning.imagecroper.SharedPrefsUtils;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.BarcodeReader;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.decoder.DriverLicense;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VisionPdfActivity extends AppCompatActivity {

    /**
     * onActivityResult accepts this request code alongside IntentIntegrator.REQUEST_CODE.
     */
    public final int CUSTOMIZED_REQUEST_CODE = 0x0000FFFF;
    private static final String DL_DATA_STRING = "dlDataInString";
    private static final String TAG = VisionPdfActivity.class.getSimpleName();
    private BarcodeReader barcodeReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        scanBarcode();
    }

    public void scanBarcode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scan result arrives later through onActivityResult.
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handled here; any other goes to the superclass.
        if (requestCode == CUSTOMIZED_REQUEST_CODE || requestCode == IntentIntegrator.REQUEST_CODE) {
            if (requestCode == CUSTOMIZED_REQUEST_CODE) {
                Toast.makeText(this, "REQUEST_CODE = " + requestCode, Toast.LENGTH_LONG).show();
            }
            IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
            // Null contents means the scan was cancelled or read nothing, so the activity closes
            // without any result.
            if (scanResult.getContents() == null) {
                finish();
            } else {
                parseData(scanResult.getContents());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void parseData(String pdf417BarcodeData) {
        try {
            // Anything thrown in the body below lands in the catch. The stack trace is printed,
            // and the activity is neither finished nor redirected.
            if (checkPDF417BarcodeValidity(pdf417BarcodeData)) {
                DriverLicense driverLicense = new DriverLicense(this, pdf417BarcodeData);

                String DriverLicenseNumber = driverLicense.getDriverLicenseNumber();
                String FirstName = driverLicense.getFirstName();
                String LastName = driverLicense.getLastName();
                String Address = driverLicense.getAddress();
                String City = driverLicense.getCity();
                String Country = driverLicense.getCountry();
                String Sex = driverLicense.getSex();
                String State = driverLicense.getState();
                String ZipCode = driverLicense.getZipCode();
                String DOB = driverLicense.getDOB();
                // Dates come from the raw data hash, not from the getters. Each one is copied only
                // when it is non-empty, so a missing date leaves that field untouched in the
                // object.
                String dob = driverLicense.getDataHash().get("DOB");
                String licenseExpirationDate = driverLicense.getLicenseExpirationDate();
                String expirationDate = driverLicense.getDataHash().get("LicenseExpirationDate");
                String licenseIssuedDate = driverLicense.getLicenseIssuedDate();
                String issuedDate = driverLicense.getDataHash().get("LicenseIssuedDate");
                String dlNumber = driverLicense.getDriverLicenseNumber();
                String address = driverLicense.getAddress();

                String imageString = driverLicense.getFaceImageInByte();

                String dlJsonString = driverLicense.toJson();
                CustomDriverLicenceData customDriverLicenceData = new CustomDriverLicenceData();

                customDriverLicenceData.setDlImageBytes(imageString);
                customDriverLicenceData.setDlNumber(DriverLicenseNumber);
                customDriverLicenceData.setDlFirstName(FirstName);
                // The middle name comes straight from the hash under the key MiddleName, because
                // it has no getter.
                customDriverLicenceData.setDlMiddleName(driverLicense.getDataHash().get("MiddleName"));
                customDriverLicenceData.setDlLastName(LastName);
                customDriverLicenceData.setDlCity(City);
                customDriverLicenceData.setDlCountry(Country);
                customDriverLicenceData.setDlSex(Sex);
                customDriverLicenceData.setDlState(State);
                customDriverLicenceData.setDlPinCode(ZipCode);
                if (dob != null && !dob.isEmpty())
                    customDriverLicenceData.setDlDateOfBirth(dob);

                if (expirationDate != null && !expirationDate.isEmpty())
                    customDriverLicenceData.setDlDateOfExpiry(expirationDate);

                if (issuedDate != null && !issuedDate.isEmpty())
                    customDriverLicenceData.setDlDateOfIssue(issuedDate);

                customDriverLicenceData.setDlAddress(address);
                customDriverLicenceData.setDlNumber(dlNumber);
                Gson gson = new Gson();
                String json = gson.toJson(customDriverLicenceData);

                // The same JSON goes into the in-memory holder and into preferences under
                // DL_FULL_DATA, so later screens can read it from either place.
                DL_DataHolder.setData(json);
                SharedPrefsUtils.setStringPreference(this, "DL_FULL_DATA", json);

                // The landing activity is found by name at runtime. If that class is absent,
                // Class.forName throws, the catch below handles it, and the screen stays open.
                Intent intent = new Intent(this, Class.forName("com.pelvatix.verizonidauth.ui.LandingActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The frgToLoad extra names the fragment that the landing screen should show.
                intent.putExtra("frgToLoad", "IdentitySafeFragment");
                startActivity(intent);
                finish();

            } else {
                showDLInvalidDialog(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String formatDate(final Calendar calendar) {
        // The format is a two-digit year, month and day with no separators, always six characters.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
        return dateFormat.format(calendar.getTime());
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * All three checks must pass, in order. The text must start with "@". The first occurrence of
     * "ANSI " must be at index 4. The first occurrence of "DL" must be at index 21. Because
     * indexOf finds the first match, a "DL" earlier in the text fails the check even if another
     * "DL" sits at index 21.
     */
    private boolean checkPDF417BarcodeValidity(String pdf417BarcodeData) {
        boolean isPDF417Barcode = false;
        if (!pdf417BarcodeData.startsWith("@")) {
            Log.e(TAG, "checkPDF417BarcodeValidity: '@' not found");
            return isPDF417Barcode;
        }
        if (!pdf417BarcodeData.contains("ANSI ")
                || !(pdf417BarcodeData.indexOf("ANSI ") == 4)) {
            Log.e(TAG, "checkPDF417BarcodeValidity: 'ANSI ' not found");
            return isPDF417Barcode;
        }
        if (!pdf417BarcodeData.contains("DL")
                || !(pdf417BarcodeData.indexOf("DL") == 21)) {
            Log.e(TAG, "checkPDF417BarcodeValidity: 'DL ' not found");
            return isPDF417Barcode;
        }
        return true;
    }

    public void showDLInvalidDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Invalid Document");
        builder.setMessage("Unable to check validity of the document as a drivers license.");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The dialog cannot be cancelled, so the user must press Ok, which is the only way out of
        // it.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The Ok button leads to the same landing screen and fragment as a successful
                // scan, but no licence JSON is stored first. A failure to look up the class is
                // caught and printed.
                try {
                    Intent intent = new Intent(VisionPdfActivity.this, Class.forName("com.pelvatix.verizonidauth.ui.LandingActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("frgToLoad", "IdentitySafeFragment");
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }
}
