/*
 * Enum of barcode types that is parcelled as its constant name and read back with valueOf.
 */
package com.ralvenex.myco.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The barcode types a scan may ask for and a result reports. Travels in a parcel as its name.
 */
public enum Symbology implements Parcelable {
  UNKNOWN,
  AZTEC,
  CODABAR,
  CODE_39,
  CODE_93,
  CODE_128,
  DATA_MATRIX,
  EAN_8,
  EAN_13,
  GS1_DATABAR,
  INTERLEAVED_2_OF_5,
  MAXICODE,
  PDF417,
  QR_CODE,
  UPC_A,
  UPC_E;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    // Writing the name, not the ordinal, keeps parcels readable if the constants are reordered.
    dest.writeString(name());
  }

  public static final Parcelable.Creator<Symbology> CREATOR = new Parcelable.Creator<Symbology>() {
    @Override
    public Symbology createFromParcel(Parcel in) {
      try {
        return Symbology.valueOf(in.readString());
      } catch (RuntimeException e) {
        // A null name or an unknown name makes valueOf throw a RuntimeException, and that name
        // maps to UNKNOWN instead of failing the read.
        return UNKNOWN;
      }
    }

    @Override
    public Symbology[] newArray(int size) {
      return new Symbology[size];
    }
  };
}
