package com.ixdevik.blockid.passportscanning.model;

/**
 * A utility class that wraps access to the user's Passport information.
 */
public enum PP_DataHolder {
    
    /**
     * The single enum constant holds one shared passport data string for the whole process.
     */
    INSTANCE;
    
    /**
     * Returns if there is Passport information
     */
    public static boolean hasData() {
        // True only once setData has been called with a non-null string.
        return INSTANCE.mData != null;
    }

    /**
     * Allows setting Passport information
     * @param identityString - the Passport data string
     */
    public static void setData(String identityString) {
        INSTANCE.mData = identityString;
    } 

    /**
     * Returns Passport data, in String format
     * @return - string formatted data
     */   
    public static String getData() {
        return INSTANCE.mData;
    } 
    
    private String mData;
}
