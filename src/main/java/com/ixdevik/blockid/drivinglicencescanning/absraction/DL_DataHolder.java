/*
 * Single enum instance that passes one string between callers. getData hands the string back and
 * clears it, so a second read returns null.
 */
package com.ixdevik.blockid.drivinglicencescanning.absraction;

public enum DL_DataHolder {
    INSTANCE;

    private String mData;

    public static boolean hasData() {
        return INSTANCE.mData != null;
    }


    public static void setData( String data) {
        INSTANCE.mData = data;
    }

    public static String getData() {
        String data = INSTANCE.mData;
        INSTANCE.mData=null;
        return data;
    }
}
