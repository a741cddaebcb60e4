/*
 * Result holder for one QRS calculation; Gson serializes HR as hr, and both constructors start it
 * at -401.
 */
package com.brirotro.sdk.core.qrs;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Objects;

public  class QRSResult {

    public QRSResult(){
        HR=-401;
    }

    /**
     * Builds a result carrying a code with fixed default arrays: five -1 rwl entries, five zero
     * rri entries and an empty ecg array.
     */
    public QRSResult(int code){
        this.code=code;
        HR=-401;
        rMSSD=0;
        snr=0;
        noise=0;
        rwl=new int[]{-1,-1,-1,-1,-1};
        rri=new int[]{0,0,0,0,0};
        ecg=new int[]{};
    }

    @SerializedName("hr")
    public int HR;
    public int rMSSD;
    public double snr;
    public int noise;
    public int code;
    public int[] rwl;
    public int[] rri;

    public int[] ecg;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QRSResult)) return false;
        QRSResult that = (QRSResult) o;
        // snr and noise are left out, so results that differ only in those fields are equal;
        // hashCode leaves them out too, which keeps the two consistent.
        return code == that.code
                && HR == that.HR
                && rMSSD == that.rMSSD
                && Arrays.equals(rwl, that.rwl)
                && Arrays.equals(rri, that.rri)
                && Arrays.equals(ecg, that.ecg);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(code, HR, rMSSD);
        result = 31 * result + Arrays.hashCode(rwl);
        result = 31 * result + Arrays.hashCode(rri);
        result = 31 * result + Arrays.hashCode(ecg);
        return result;
    }

}
