package com.ralvenex.myco.supervision;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Bound service whose binder is one SupervisionMonitorHandler, created in onCreate and returned
 * for every bind.
 */
public class SupervisionMonitorService extends Service {
  private SupervisionMonitorHandler mSupervisionMonitorHandler;
  
  private static final String LOG_TAG = "MonitorService";

  /**
   * Manifest meta-data key naming the client's {@link SupervisionListener} class, e.g.:
   * 
   * <meta-data android:name="com.ralvenex.myco.supervision.SUPERVISION_LISTENER"
   *            android:value="com.ralvenex.example.supervision.SupervisionListener" />
   */
  @VisibleForTesting
  static final String SUPERVISION_LISTENER_KEY = "com.ralvenex.myco.supervision.SUPERVISION_LISTENER";
  
  /**
   * <p>Returns a {@link SupervisionListener} instance provided by the client.</p>
   * 
   * <p>The client provides the name of a {@link SupervisionListener} subclass that is instantiated
   * here.  If client does not declare a {@link SupervisionListener} subclass, null is returned.
   * 
   * @return A {@link SupervisionListener} instance or null if one was not provided by client.
   */
  @Nullable
  @VisibleForTesting
  public SupervisionListener createSupervisionListener() {
    String className = "";
    
    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(
          getPackageName(), PackageManager.GET_META_DATA
      );
      
      if (ai == null || ai.metaData == null)
        return null;
    
      // MUST use fully qualified path name!
      className = ai.metaData.getString(SUPERVISION_LISTENER_KEY);
      
      if (TextUtils.isEmpty(className)) {
        String.format(
            "No %s meta-data defined in manifest. Client will NOT receive supervision callbacks.",
            SUPERVISION_LISTENER_KEY
        );
      
        return null;
      }
  
      Class<?> listener = Class.forName(className);
      Constructor<?> ctor = listener.getConstructor();
      // Class.cast throws ClassCastException when the class is not a SupervisionListener. It is
      // caught below and yields null.
      return SupervisionListener.class.cast(ctor.newInstance());
    }
    catch (PackageManager.NameNotFoundException | ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | ClassCastException | InvocationTargetException ex) {
      Log.e(LOG_TAG, String.format(
          "Failed to instantiate class \"%s\"\n\n%s",
          className,
          ex.getMessage()
      ));
    }
    
    return null;
  }
  
  @VisibleForTesting
  public SupervisionMonitorHandler createSupervisionMonitorHandler() {
    // The listener may be null; the handler receives it as is. This is separate from onCreate so
    // tests can substitute the handler.
    return new SupervisionMonitorHandler(this, createSupervisionListener());
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Every client gets the same handler.
    return mSupervisionMonitorHandler;
  }

  @Override
  public void onCreate() {
    // The base class is set up before the handler is created; onBind relies on the handler set
    // below.
    super.onCreate();

    // Initialize callback handlers.
    mSupervisionMonitorHandler = createSupervisionMonitorHandler();
  }

  @Override
  public void onDestroy() {
    // Drops the handler and its listener before the base class tears down.
    mSupervisionMonitorHandler = null;
    super.onDestroy();
  }
}
