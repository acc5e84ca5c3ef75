/*
 * Mutable in-memory record of one card: full and redacted number, expiry month and year as
 * strings, the CVV, a logo string and a primary flag. Nothing is validated, parsed or formatted;
 * each value is kept exactly as given to the constructor or a setter.
 */
package com.pelvatix.verizonidauth.model;

public class CCardModel {

    private String cardNumber, expiryMonth, expiryYear, cvv, cardNumberRedacted, logo;
    private boolean isPrimary;

    //constructor to initialize
    public CCardModel(String logo, String cardNumberRedacted, String cardNumber, String expiryMonth, String expiryYear, String cvv, Boolean isPrimary) {
        // The constructor's argument order (logo, redacted number, full number, month, year, cvv,
        // primary) differs from the field declaration order, so callers must follow the signature,
        // not the field list.
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        // The flag arrives as a boxed Boolean and is unboxed here, so passing null throws
        // NullPointerException.
        this.isPrimary = isPrimary;
        this.cardNumberRedacted = cardNumberRedacted;
        this.logo = logo;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumberRedacted() {
        return cardNumberRedacted;
    }

    public void setCardNumberRedacted(String cardNumberRedacted) {
        this.cardNumberRedacted = cardNumberRedacted;
    }
    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
