/*
 * Lazily created process-wide holder for one licence-data JSON string. Each save replaces it, and
 * a read returns null until the first save.
 */
package com.ixdevik.blockid.drivinglicencescanning.absraction;

public class DLDataSingleTon {
    private String dlDataInJsonString;
    private static DLDataSingleTon INSTANCE;

    private DLDataSingleTon() {
    }

    public static DLDataSingleTon getInstance() {
        if (null == INSTANCE)
            INSTANCE = new DLDataSingleTon();
        return INSTANCE;
    }

    public void saveDlData(String dlDataInJsonString){
        this.dlDataInJsonString = dlDataInJsonString;
    }

    public String getDLData(){
        return this.dlDataInJsonString;
    }

}
