package com.ixdevik.blockid.drivinglicencescanning.absraction;

public enum DL_DataHolder {
    INSTANCE;

    private String mObjectList;

    public static boolean hasData() {
        // Only checks for non-null, so an empty string still counts as data.
        return INSTANCE.mObjectList != null;
    }


    public static void setData( String objectList) {
        INSTANCE.mObjectList = objectList;
    }

    /**
     * Read-once: returning the data clears it, so hasData() is false afterwards until setData is
     * called again.
     */
    public static String getData() {
        String objectList = INSTANCE.mObjectList;
        INSTANCE.mObjectList=null;
        return objectList;
    }
}
