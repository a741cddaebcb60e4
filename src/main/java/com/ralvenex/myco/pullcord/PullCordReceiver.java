/*
 * Receives the pull-cord attach and detach broadcasts and forwards each one to the client's
 * PullCordListener, which PullCord.createPullCordListener builds from the app's manifest
 * meta-data. The listener is created once per receiver object and reused afterwards. Each callback
 * is posted to the main looper.
 */
package com.ralvenex.myco.pullcord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class PullCordReceiver extends BroadcastReceiver {
  private static final String ACTION_PULLCORD_ATTACHED = "com.ralvenex.myco.pullcord.action.ATTACHED";
  private static final String ACTION_PULLCORD_DETACHED = "com.ralvenex.myco.pullcord.action.DETACHED";
  
  private PullCordListener mPullCordListener;
  
  private PullCordListener getListener(@NonNull Context client) {
    // Creation is retried on later broadcasts while no listener has been built, for example while
    // the meta-data entry is missing.
    if (mPullCordListener == null)
      mPullCordListener = PullCord.createPullCordListener(client);
    
    return mPullCordListener;
  }
  
  private void notifyListener(@NonNull Context context, boolean attached) {
    PullCordListener listener = getListener(context);
    if (listener != null) {
      // If no listener exists, the event is dropped. Exceptions thrown by the listener are caught
      // inside the posted task.
      new Handler(Looper.getMainLooper()).post(() -> {
        try {
          if (attached)
            listener.onAttached(context);
          else
            listener.onDetached(context);
        } catch(Exception ex) {
        }
      });
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent != null ? intent.getAction() : null;
    
    // Calling equals on the constants makes a null action, or an action for a null intent, match
    // neither case, so nothing is notified.
    boolean attachedAction = ACTION_PULLCORD_ATTACHED.equals(action);
    boolean detachedAction = ACTION_PULLCORD_DETACHED.equals(action);
    
    if (attachedAction)
      notifyListener(context, true);
    else if (detachedAction)
      notifyListener(context, false);
  }
}
