package com.ixdevik.blockid.drivinglicencescanning.pdf_417.decoder;

import android.app.Activity;

import com.google.gson.Gson;
import com.ixdevik.blockid.drivinglicencescanning.imagecroper.SharedPrefsUtils;

import java.util.HashMap;

/**
 * Decodes the AAMVA text of a driver licence PDF417 barcode into its fields. The face image is
 * the licence front captured by OcrCaptureActivity (pref "DL_IMAGE", Base64).
 */
public class DriverLicense {

    /** Pref under which OcrCaptureActivity keeps the Base64 picture of the licence front. */
    public static final String DL_IMAGE = "DL_IMAGE";

    private final HashMap<String, String> mDataHash = new HashMap<>();
    private final String mFaceImage;

    public DriverLicense(Activity activity, String barcodeText) {
        HashMap<String, String> elements = readElements(barcodeText);
        // DAC holds the first name on its own.
        String firstName = elements.get("DAC");
        // Older versions carry first and middle names together in DCT.
        if (firstName == null && elements.get("DCT") != null) {
            // Only the part before the first space or comma is kept; for example, "JOHN,PAUL"
            // gives "JOHN".
            firstName = elements.get("DCT").split("[ ,]")[0];
        }
        put("FirstName", firstName);
        put("MiddleName", elements.get("DAD"));
        put("LastName", elements.get("DCS"));
        put("DriverLicenseNumber", elements.get("DAQ"));
        put("DOB", elements.get("DBB"));
        put("LicenseExpirationDate", elements.get("DBA"));
        put("LicenseIssuedDate", elements.get("DBD"));
        put("Address", elements.get("DAG"));
        put("City", elements.get("DAI"));
        put("State", elements.get("DAJ"));
        String zip = elements.get("DAK");
        // The barcode pads the ZIP code to 9 or 11 characters; the first five are the ZIP.
        put("ZipCode", zip != null && zip.length() > 5 ? zip.substring(0, 5) : zip);
        put("Country", elements.get("DCG"));
        String sex = elements.get("DBC");
        // The barcode codes sex as 1 for male and 2 for female. Any other code is kept unchanged.
        put("Sex", "1".equals(sex) ? "M" : "2".equals(sex) ? "F" : sex);
        // Null when no front picture was stored.
        mFaceImage = SharedPrefsUtils.getStringPreference(activity, DL_IMAGE);
    }

    /**
     * Element id (3 letters) to value, read from the "DL" subfile that follows the header and the
     * subfile directory (10 characters an entry; the entry count is at index 19).
     */
    private static HashMap<String, String> readElements(String text) {
        HashMap<String, String> elements = new HashMap<>();
        // Example: "02" at index 19 means two directory entries, so the DL search starts at 21 +
        // 10 * 2 = 41. Text shorter than 21 characters, or a count that is not numeric, throws
        // here.
        int entries = Integer.parseInt(text.substring(19, 21).trim());
        // Starting the search after the directory skips the "DL" inside the directory entry
        // itself.
        int subfile = text.indexOf("DL", 21 + 10 * entries);
        // Elements end at CR, LF or the record separator 0x1E. A run of these counts as one break.
        for (String line : text.substring(subfile + 2).split("[\r\n\u001e]+")) {
            // Lines of three characters or fewer are skipped. For a repeated id the first value
            // wins.
            if (line.length() > 3 && !elements.containsKey(line.substring(0, 3))) {
                elements.put(line.substring(0, 3), line.substring(3).trim());
            }
        }
        return elements;
    }

    private void put(String name, String value) {
        // Absent elements are left out, so the getters return null rather than an empty string.
        if (value != null) {
            mDataHash.put(name, value);
        }
    }

    /**
     * Returns the map itself, so changes made by the caller show in the getters and in toJson.
     */
    public HashMap<String, String> getDataHash() {
        return mDataHash;
    }

    public String getFirstName() {
        return mDataHash.get("FirstName");
    }

    public String getLastName() {
        return mDataHash.get("LastName");
    }

    public String getDriverLicenseNumber() {
        return mDataHash.get("DriverLicenseNumber");
    }

    public String getDOB() {
        return mDataHash.get("DOB");
    }

    public String getLicenseExpirationDate() {
        return mDataHash.get("LicenseExpirationDate");
    }

    public String getLicenseIssuedDate() {
        return mDataHash.get("LicenseIssuedDate");
    }

    public String getAddress() {
        return mDataHash.get("Address");
    }

    public String getCity() {
        return mDataHash.get("City");
    }

    public String getState() {
        return mDataHash.get("State");
    }

    public String getZipCode() {
        return mDataHash.get("ZipCode");
    }

    public String getCountry() {
        return mDataHash.get("Country");
    }

    public String getSex() {
        return mDataHash.get("Sex");
    }

    public String getFaceImageInByte() {
        return mFaceImage;
    }

    public String toJson() {
        return new Gson().toJson(mDataHash);
    }
}
