/*
 * Holds one decoded barcode as its symbology, its raw data as a list of byte chunks and a string
 * form, and carries them through a Parcel. writeToParcel and the Parcel constructor must handle
 * the three parts in the same order, or reading back fails or mixes them up.
 */
package com.ralvenex.myco.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ScanResult implements Parcelable {

  private final Symbology mSymbology;
  private final List<byte[]> mData;
  private final String mDataAsString;

  private ScanResult(Parcel in) {
    mSymbology = Symbology.CREATOR.createFromParcel(in);
    mData = new ArrayList<>();
    in.readList(mData, byte[].class.getClassLoader());
    mDataAsString = in.readString();
  }

  public ScanResult(
      @NonNull Symbology symbology,
      @NonNull List<byte[]> raw,
      @NonNull String string) {
    mSymbology = symbology;
    mData = raw;
    mDataAsString = string;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public List<byte[]> getAllData() {
    return mData;
  }

  public byte[] getData() {
    // Returns the first chunk, or a new empty array when there are no chunks, so callers get a
    // non-null array either way.
    return mData.isEmpty() ? new byte[0] : mData.get(0);
  }

  @NonNull
  public String getDataAsString() {
    return mDataAsString;
  }

  @NonNull
  public Symbology getSymbology() {
    return mSymbology;
  }

  @Override
  @NonNull
  public String toString() {
    StringBuilder s = new StringBuilder();

    s.append('(')
        .append(mSymbology.toString())
        .append(')');
    // The chunk count appears only when there is more than one; with two chunks and the string ABC
    // the text is the symbology in parentheses, then [2], then : ABC.
    if (mData.size() > 1) {
      s.append(' ').append('[').append(mData.size()).append(']');
    }
    if (mDataAsString != null) {
      s.append(" : ").append(mDataAsString);
    }
    return s.toString();
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    mSymbology.writeToParcel(dest, flags);
    dest.writeList(mData);
    dest.writeString(mDataAsString);
  }

  public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
    @Override
    public ScanResult createFromParcel(Parcel in) {
      return new ScanResult(in);
    }

    @Override
    public ScanResult[] newArray(int size) {
      return new ScanResult[size];
    }
  };
}
