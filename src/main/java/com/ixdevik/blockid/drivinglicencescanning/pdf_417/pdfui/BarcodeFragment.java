/*
 * Turns a scanned licence barcode into a result for the host activity. The layout holds a child
 * BarcodeReader fragment, and onCreateView registers this fragment as its listener. When a scan
 * succeeds, the reader beeps, the raw text is shown in a toast and a dialog, and the text is
 * converted to JSON by DriverLicenseData. That JSON is placed in DL_DataHolder, and the activity
 * then finishes with RESULT_OK. Scan errors are only logged, and a denied camera permission only
 * shows a toast.
 */
package com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.drivinglicencescanning.absraction.DL_DataHolder;
import com.ixdevik.blockid.drivinglicencescanning.decoder.DriverLicenseData;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.BarcodeReader;

/**
 * Barcode scanning fragment uses BarcodeReader inside.
 */
public class BarcodeFragment extends Fragment
        implements BarcodeReader.BarcodeReaderListener {

    private static final String TAG = BarcodeFragment.class.getSimpleName();
    private static final String DL_DATA_STRING = "dlDataInString";

    private BarcodeReader barcodeReader;

    public BarcodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_barcode, container, false);
        // The layout fragment_barcode must contain a BarcodeReader with id barcode_fragment, or
        // the cast or the setListener call below fails. onScanned relies on this field having been
        // set here.
        barcodeReader = (BarcodeReader) getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
        barcodeReader.setListener(this);

        return view;
    }

    /**
     * Called when a barcode is successfully scanned
     */
    @Override
    public void onScanned(final String barcode) {
        // playing barcode reader beep sound
        Log.e(TAG, "onScanned");

        barcodeReader.playBeep();
        // Posting to the UI thread keeps the toast, the dialog and finish on the main thread,
        // whichever thread the reader calls back on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Barcode: " + barcode, Toast.LENGTH_SHORT).show();
                AlertDialogBox.showDialogBox(getActivity(), "DL Data", barcode, "OK");

                // The decoded JSON is what the caller receives. It travels through DL_DataHolder,
                // not through the intent.
                final String dlJsonString = new DriverLicenseData(getActivity(), barcode).toJson();

                Bundle bundle = new Bundle();
                Intent intent = getActivity().getIntent();
                // The extra holds only its key as a marker, so the receiver must read the actual
                // data from DL_DataHolder.
                bundle.putString(DL_DATA_STRING, DL_DATA_STRING);
                DL_DataHolder.setData(dlJsonString);
                intent.putExtras(bundle);

                // The result reuses the intent that launched the activity, now carrying the marker
                // bundle.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    /**
     * Called when there's an error scanning barcode
     */
    @Override
    public void onScanError(String errorMessage) {
        Log.e(TAG, "onScanError: " + errorMessage);
    }

    @Override
    public void onCameraPermissionDenied() {
        Toast.makeText(getActivity(), "Camera permission denied!", Toast.LENGTH_LONG).show();
    }

}
