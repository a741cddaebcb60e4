package com.ralvenex.myco.supervision;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The binder that the supervisor calls; hands each call to the client's listener, if any.
 */
public class SupervisionMonitorHandler extends ISupervisee.Stub {

  @Nullable
  private final SupervisionListener mListener;

  public SupervisionMonitorHandler(@NonNull SupervisionMonitorService service,
      @Nullable SupervisionListener listener) {
    mListener = listener;
  }

  @Override
  public void onSupervisionStarted() {
    if (mListener != null) {
      mListener.onSupervisionStarted();
    }
  }
}
