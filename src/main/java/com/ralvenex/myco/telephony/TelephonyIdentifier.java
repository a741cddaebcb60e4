package com.ralvenex.myco.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Objects of this type provide a telephony identifier of the device together with its type.
 */
public final class TelephonyIdentifier implements Parcelable {

    /**
     * Retention annotation declaring that the annotated int represents a telephony identifier
     * type.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        /**
         * These values travel as raw ints in the parcel, so both sides must agree on them.
         * Changing one breaks exchange with peers that keep the old value.
         */
        int SIP_ENDPOINT_ID = 1;
        int CELLULAR_NUMBER = 2;
        int CELLULAR_ICCID = 3;
        int DECT_IPEI = 4;
        int DECT_PUN = 5;
        int SERIAL_NUMBER = 6;
        int WIFI_MAC_ADDRESS = 7;
        int BLUETOOTH_MAC_ADDRESS = 8;
    }

    public static final Creator<TelephonyIdentifier> CREATOR = new Creator<TelephonyIdentifier>() {

        @Override
        public TelephonyIdentifier createFromParcel(Parcel in) {
            return new TelephonyIdentifier(in);
        }

        @Override
        public TelephonyIdentifier[] newArray(int size) {
            return new TelephonyIdentifier[size];
        }
    };

    /**
     * Extra key to identify an instance of TelephonyIdentifier.
     */
    private static final String EXTRA_TELEPHONY_IDENTIFIER =
            "com.ralvenex.myco.telephony.TelephonyIdentifier";

    /**
     * Extra key to identify a telephony identifier's type.
     */
    private static final String EXTRA_TELEPHONY_TYPE = "com.ralvenex.myco.telephony.TelephonyType";

    private final String mIdentifier;
    @Type
    private final int mTelephonyType;

    /*
     * C'tor used by CREATOR.
     */
    private TelephonyIdentifier(Parcel in) {
        // Must read in the order writeToParcel writes: the type int first, then the identifier
        // string. The type is not checked here, so a parcel can yield a value outside 1..8.
        mTelephonyType = in.readInt();
        mIdentifier = in.readString();
    }

    private TelephonyIdentifier(@Type int type, String identifier) {
        mIdentifier = identifier;
        mTelephonyType = type;
    }

    /**
     * Convenience method to create a telephony identifier.
     *
     * @param type       Identifier type
     * @param identifier Identifier
     *
     * @return A telephony identifier, null if the type is unknown
     */
    public static TelephonyIdentifier create(@Type int type, String identifier) {

        // @Type is source-only and not enforced at runtime, so unlisted values are refused here.
        // For example, create(9, "x") returns null. The identifier itself may be null.
        switch (type) {
        case TelephonyIdentifier.Type.SIP_ENDPOINT_ID:
        case TelephonyIdentifier.Type.CELLULAR_NUMBER:
        case TelephonyIdentifier.Type.CELLULAR_ICCID:
        case TelephonyIdentifier.Type.DECT_IPEI:
        case TelephonyIdentifier.Type.DECT_PUN:
        case TelephonyIdentifier.Type.SERIAL_NUMBER:
        case TelephonyIdentifier.Type.WIFI_MAC_ADDRESS:
        case TelephonyIdentifier.Type.BLUETOOTH_MAC_ADDRESS:
            return new TelephonyIdentifier(type, identifier);
        default:
            return null;
        }

    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Getter for the identifier.
     *
     * @return The identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Getter for the telephony type.
     *
     * @return The telephony type
     */
    @Type
    public int getTelephonyType() {
        return mTelephonyType;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mTelephonyType);
        out.writeString(mIdentifier);
    }

}
