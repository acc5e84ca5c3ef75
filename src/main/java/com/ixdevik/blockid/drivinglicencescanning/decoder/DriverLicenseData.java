/*
 * Builds a CustomDriverLicenceData from the fields DriverLicense decodes out of the barcode text,
 * then serialises it with Gson. All decoding happens once in the constructor, so toJson only
 * serialises the stored object.
 */
package com.ixdevik.blockid.drivinglicencescanning.decoder;

import android.app.Activity;

import com.google.gson.Gson;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.decoder.DriverLicense;

/**
 * The licence decoded from its PDF417 text, as the JSON of CustomDriverLicenceData that
 * DL_DataHolder hands to the app.
 */
public class DriverLicenseData {

    private final CustomDriverLicenceData mData = new CustomDriverLicenceData();

    public DriverLicenseData(Activity activity, String barcodeText) {
        DriverLicense driverLicense = new DriverLicense(activity, barcodeText);
        // This is the Base64 picture of the licence front stored under DL_IMAGE, not something
        // read from the barcode.
        mData.setDlImageBytes(driverLicense.getFaceImageInByte());
        mData.setDlNumber(driverLicense.getDriverLicenseNumber());
        mData.setDlFirstName(driverLicense.getFirstName());
        // DriverLicense has no middle-name getter, so the value is read from its data map; it is
        // null when the barcode has no DAD element.
        mData.setDlMiddleName(driverLicense.getDataHash().get("MiddleName"));
        mData.setDlLastName(driverLicense.getLastName());
        mData.setDlAddress(driverLicense.getAddress());
        mData.setDlCity(driverLicense.getCity());
        mData.setDlState(driverLicense.getState());
        mData.setDlPinCode(driverLicense.getZipCode());
        mData.setDlCountry(driverLicense.getCountry());
        mData.setDlSex(driverLicense.getSex());
        mData.setDlDateOfBirth(driverLicense.getDOB());
        mData.setDlDateOfExpiry(driverLicense.getLicenseExpirationDate());
        mData.setDlDateOfIssue(driverLicense.getLicenseIssuedDate());
    }

    public String toJson() {
        return new Gson().toJson(mData);
    }
}
