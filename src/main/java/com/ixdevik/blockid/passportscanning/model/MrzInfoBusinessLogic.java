/*
 * Turns an MRZInfo read from a passport into a PassportDetail and repairs common OCR mix-ups along
 * the way. Letters found in digit fields (dates, issuing state, personal number) are mapped to
 * digits, and digits found in text fields are mapped back to letters. Name parts come from the
 * identifiers after '<' fillers become spaces. The passport image string is read from shared
 * preferences through the Activity given at construction. If any step throws, the exception is
 * only printed and the PassportDetail is returned with just the fields set before the failure.
 */
package com.ixdevik.blockid.passportscanning.model;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;

import java.io.ByteArrayOutputStream;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * This class will be used to Apply business logic to the data.
 */
public class MrzInfoBusinessLogic {

	private String nationality;
	private String gender;
	private String personalNumber;
	private String expiryDate;
	private String dateOfBirth;
	private String issueState;
	private String firstName, lastName, middleName;
	private Activity activity;

	public MrzInfoBusinessLogic(Activity activity) {
		this.activity=activity;
	}


	public PassportDetail getCorrectMRZInfo(MRZInfo mrzInfo) {
		PassportDetail passportDetail = new PassportDetail();
		try {
			final String secondName = mrzInfo.getSecondaryIdentifier().replace("<", " ");


			// The string stored under PASSPORT_IMAGE is passed through as-is, without decoding.
			String img = SharedPrefsUtils.getStringPreference(activity, "PASSPORT_IMAGE");
			passportDetail.setImageInBase64(img);

			dateOfBirth = getCorrectNumbers(mrzInfo.getDateOfBirth());
			issueState = getCorrectNumbers(mrzInfo.getIssuingState());
			expiryDate = getCorrectNumbers(mrzInfo.getDateOfExpiry());
			gender = getCorrectString(String.valueOf(mrzInfo.getGender()));
			nationality = getCorrectString(mrzInfo.getNationality());
			personalNumber = getCorrectNumbers(mrzInfo.getPersonalNumber());
			// The first name is the text before the first space, so "JOHN PAUL<SMITH" gives
			// "JOHN". With no space, indexOf returns -1 and substring throws, which skips every
			// later field.
			firstName = getFirstName(mrzInfo.getSecondaryIdentifier().replace("<", " "));
			firstName = getCorrectString(firstName);
			lastName = getlastName(mrzInfo.getSecondaryIdentifier().replace("<", " "));
			// A secondary identifier with trailing filler, such as "JOHN<<" becoming "JOHN  ",
			// yields an empty last word. In that case the last word of the primary identifier is
			// used instead.
			if(lastName.equals("")||lastName==null)
				lastName = getlastName(mrzInfo.getPrimaryIdentifier().replace("<", " "));
			lastName = getCorrectString(lastName);
			// The middle name is the text between the first and last space, so "JOHN PAUL SMITH"
			// gives "PAUL". With a single space both indices match and the result is empty.
			middleName = getMiddleName(mrzInfo.getSecondaryIdentifier().replace("<", " "));
			middleName = getCorrectString(middleName);

			passportDetail.setDateOfBirth(dateOfBirth.trim());
			passportDetail.setDateOfExpiry(expiryDate.trim());
			passportDetail.setGender(gender.trim());
			passportDetail.setNationality(nationality.trim());
			passportDetail.setDocumentNumber(mrzInfo.getDocumentNumber().trim());
			passportDetail.setDocumentType(mrzInfo.getDocumentCode());
			passportDetail.setFirstName(firstName.trim());
			passportDetail.setLastName(lastName.trim());
			passportDetail.setMiddleName(middleName.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return passportDetail;
	}

	private byte[] getImageInByteArrayForm() {
		Bitmap mbitmap = null;
		byte[] byteArray = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mbitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byteArray = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteArray;
	}

	private String getFirstName(String name) {
		return name.substring(0, name.indexOf(" "));
	}
	private String getlastName(String name) {
		String lastName = "";
		int nextSpace = name.lastIndexOf(" ");
		lastName = name.substring(nextSpace + 1, name.length());
		return lastName;
	}
	private String getMiddleName(String name) {
		String middleName = "";
		int firstSpace = name.indexOf(" ");
		int nextSpace = name.lastIndexOf(" ");
		middleName = name.substring(firstSpace + 1, nextSpace);
		return middleName;
	}

	/**
	 * Each contains test checks the original input, while the replacements build on one another in
	 * order. For example, "8SO1O1" becomes "850101" (S to 5, O to 0).
	 */
	private String getCorrectNumbers(String stringNumber) {
		String number = stringNumber;
		if (stringNumber.contains("D")) {
			number = number.replace("D", "0");
		}
		if (stringNumber.contains("O")) {
			number = number.replace("O", "0");
		}
		if (stringNumber.contains("Q")) {
			number = number.replace("Q", "0");
		}
		if (stringNumber.contains("U")) {
			number = number.replace("U", "0");
		}
		if (stringNumber.contains("I")) {
			number = number.replace("I", "1");
		}
		if (stringNumber.contains("S")) {
			number = number.replace("S", "5");
		}
		if (stringNumber.contains("Z")) {
			number = number.replace("Z", "2");
		}
		if (stringNumber.contains("Y")) {
			number = number.replace("Y", "7");
		}
		return number;
	}

	/**
	 * This reverses the digit mapping for text fields, so "J0HN" becomes "JOHN". Gender and
	 * nationality also pass through it.
	 */
	private String getCorrectString(String stringData) {
		String text = stringData;

		if (stringData.contains("0")) {
			text = text.replace("0", "O");
		}
		if (stringData.contains("1")) {
			text = text.replace("1", "I");
		}
		if (stringData.contains("5")) {
			text = text.replace("5", "S");
		}
		if (stringData.contains("2")) {
			text = text.replace("2", "Z");
		}
		return text;
	}

}
