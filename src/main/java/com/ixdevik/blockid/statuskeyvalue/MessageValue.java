/*
 * Status codes stored as strings rather than ints, so callers must compare them with equals.
 */
package com.ixdevik.blockid.statuskeyvalue;

public class MessageValue {

    public static final String TRYAGAIN = "10";
    public static final String EXCEPTION = "20";
    public static final String ERROR = "30";
    public static final String LOGIN_FAILED = "40";
    public static final String SUCCESS = "200";
}
