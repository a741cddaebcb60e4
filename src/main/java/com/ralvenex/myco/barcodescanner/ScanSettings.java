/*
 * Holds an unmodifiable list of symbologies, built without duplicates by Builder. It is parcelled
 * as a count followed by each symbology's own parcel form.
 */
package com.ralvenex.myco.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The symbologies requested for a scan or a listener registration.
 */
public final class ScanSettings implements Parcelable {

  private final List<Symbology> mSymbologies;

  private ScanSettings(List<Symbology> symbologies) {
    mSymbologies = Collections.unmodifiableList(symbologies);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    // The count goes first so that createFromParcel knows how many entries to read, and both sides
    // must keep this order.
    dest.writeInt(mSymbologies.size());
    for (Symbology symbology : mSymbologies) {
      symbology.writeToParcel(dest, flags);
    }
  }

  public static final Parcelable.Creator<ScanSettings> CREATOR = new Parcelable.Creator<ScanSettings>() {
    @Override
    public ScanSettings createFromParcel(Parcel in) {
      int n = in.readInt();
      List<Symbology> symbologies = new ArrayList<>(n);
      for (int i = 0; i < n; i++) {
        // An unreadable name comes back as UNKNOWN, so a read list can hold UNKNOWN more than
        // once.
        symbologies.add(Symbology.CREATOR.createFromParcel(in));
      }
      return new ScanSettings(symbologies);
    }

    @Override
    public ScanSettings[] newArray(int size) {
      return new ScanSettings[size];
    }
  };

  public static final class Builder {

    private final List<Symbology> mSymbologies = new ArrayList<>();

    @NonNull
    public Builder addSymbology(@NonNull Symbology symbology) {
      // Repeated symbologies are ignored, and the order in which they were first added is kept.
      if (!mSymbologies.contains(symbology)) {
        mSymbologies.add(symbology);
      }
      return this;
    }

    @NonNull
    public ScanSettings build() {
      // Copies the list so that later addSymbology calls leave the built settings unchanged.
      return new ScanSettings(new ArrayList<>(mSymbologies));
    }
  }
}
