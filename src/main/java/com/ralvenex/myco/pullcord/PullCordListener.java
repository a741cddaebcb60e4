package com.ralvenex.myco.pullcord;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Receives pull-cord attach and detach events. A client subclasses it (with a public no-arg
 * constructor) and names the subclass in the manifest meta-data read by
 * {@link PullCord#createPullCordListener(Context)}.
 */
public class PullCordListener {

  public void onAttached(@NonNull Context context) {
  }

  public void onDetached(@NonNull Context context) {
  }
}
