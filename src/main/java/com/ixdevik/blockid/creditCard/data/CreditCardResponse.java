/*
 * Serializable value object for one scanned card, carried between screens as the "cardData" intent
 * extra; expiry and CVV are strings that may be empty when the scan did not supply them.
 */
package com.ixdevik.blockid.creditCard.data;

import java.io.Serializable;

public class CreditCardResponse implements Serializable {
    private String cardNumber;
    private String cardNumberRedacted;
    private String expiryMonth;
    private String expiryYear;
    private String cvv;
    private String logo;
    /**
     * Whether this card is the primary one; set from the scanner's shared static flag when built
     * by ScanCreditCard.
     */
    private boolean isPrimary;

    /**
     * Arguments come in a different order from the fields: logo, redacted number, full number,
     * month, year, CVV, flag; a null isPrimary throws NullPointerException when unboxed into the
     * primitive field.
     */
    public CreditCardResponse(String logo, String cardNumberRedacted, String cardNumber,
                              String expiryMonth, String expiryYear, String cvv, Boolean isPrimary) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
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

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }


}
