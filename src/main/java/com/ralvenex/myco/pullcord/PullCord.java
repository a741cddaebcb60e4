package com.ralvenex.myco.pullcord;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>Allows an app to register for pull-cord attach/detach notifications which are delivered 
 * via the client's {@link PullCordListener} implementation.</p>
 *
 * <p>Following is a simple example that illustrates the use of this class.</p>
 * <pre class="prettyprint">
 * PullCord.getInstance(context, new PullCord.PullCordReceiver() {
 *    public void onReceivePullCord(PullCord instance) {
 *       // Get current status of pull-cord.
 *       boolean attached = instance.getStatus() == PullCord.PullCordStatus.ATTACHED;
 *    }
 * });
 * </pre>
 */
public final class PullCord
{
  /**
   * Indicates the current status of the pull-cord.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface PullCordStatus {
    /**
     * The pull-cord is attached.
     */
    int ATTACHED = 1;
    /**
     * The pull-cord is detached.
     */
    int DETACHED = 0;
    /**
     * The state of the pull-cord is unknown.
     * 
     * <p>Returned by {@link #getStatus()} when the pull-cord feature is present but the
     * service is not bound.
     */
    int UNKNOWN = -1;
    /**
     * The device does not report the pull-cord hardware feature.
     */
    int NOT_PRESENT = -2;
    /**
     * The pull-cord status is unavailable.
     */
    int UNAVAILABLE = -3;
  }

  /**
   * Interface definition for a callback to be invoked when a {@link PullCord} instance is available.
   */
  public interface PullCordReceiver {
    /**
     * Invoked when a {@link PullCord} instance is available.
     *
     * @param instance The {@link PullCord} instance
     */
    void onReceivePullCord(@NonNull PullCord instance);
  }
  
  static final String LOG_TAG = "PullCord";
  
  /**
   * When the device lacks this system feature, isAvailable is false: nothing binds and getStatus
   * returns NOT_PRESENT.
   */
  static private final String PULLCORD_HARDWARE_FEATURE    = "com.ralvenex.hardware.PULLCORD";
  
  /**
   * Package and class form an explicit component, so the bind targets this exact service.
   */
  static private final String PULLCORD_PACKAGE = "com.ralvenex.myco.extensions";
  static private final String PULLCORD_SERVICE_CLASS       = "com.ralvenex.myco.extensions.service.PullCordService";
  
  /**
   * Manifest meta-data key read by createPullCordListener.
   */
  private static final String PULLCORD_LISTENER_KEY = "com.ralvenex.myco.pullcord.PULLCORD_LISTENER";
  
  @NonNull private final Context mContext;
  /**
   * Written under the PullCord.class lock by the connection callbacks. Null until
   * onServiceConnected and again after a disconnect.
   */
  private IPullCord mPullCordService = null;
  private boolean mBound = false;
  /**
   * Receivers are added on the caller's thread and drained on the main thread, hence a concurrent
   * queue.
   */
  private final Queue<PullCordReceiver> mPullCordReceivers = new ConcurrentLinkedQueue<>();
  
  /** There can be only one instance at any one time */
  private static WeakReference<PullCord> sCachedInstance = null;
  
  /**
   * Delivers the shared PullCord instance to {@code receiver}, binding to the
   * {@code PullCordService} when a new instance is created.
   * @param context The context to use.
   * @param receiver A valid {@link PullCordReceiver} to receive an instance of this class.
   */
  public static synchronized void getInstance(@NonNull Context context, @NonNull PullCordReceiver receiver) {
    // Static synchronized, so the cache check and the mPullCordService read share the
    // PullCord.class lock with the connection callbacks and release().
    boolean deliverInstance = false;
    PullCord pullCord = sCachedInstance != null ? sCachedInstance.get() : null;
    if (pullCord == null) {
      pullCord = new PullCord(context);
      // If service was not bound successfully fall through and deliver the instance
      // to the receiver.
      deliverInstance = !pullCord.bind();
      // Cached even when binding failed. Being weak, the cache lets a new instance be created and
      // bound once clients drop every strong reference.
      sCachedInstance = new WeakReference<>(pullCord);
    }
    else {
      // Don't deliver an uninitialized instance.  Otherwise, defer further
      // processing until service connection is established.
      if (pullCord.mPullCordService != null || !pullCord.mBound)
        deliverInstance = true;
    }

    // Queued before any delivery so the drain picks it up. If bound but not yet connected, it
    // waits here until onServiceConnected.
    pullCord.mPullCordReceivers.add(receiver);
    
    if (deliverInstance)
      pullCord.deliverInstance();
  }
  
  /**
   * Creates an instance of the PullCordListener class provided by
   * <code>client</code>.  Clients define the listener class name in a
   * manifest entry as follows:
   * 
   * <pre>
   * {@code
   * <application 
   *       android:icon="@mipmap/ic_launcher" 
   *       android:roundIcon="@mipmap/ic_launcher_round" 
   *       android:label="@string/app_name" 
   *       android:theme="@style/Theme.AppCompat" 
   *       android:name="com.ralvenex.example.PullCordApplicationClient">
   *       
   *  <meta-data android:name="com.ralvenex.myco.pullcord.PULLCORD_LISTENER"
   *             android:value="com.ralvenex.example.PullCordListener" />
   *             
   *       ...
   *       
   * }
   * </pre>
   * 
   * @param client The client context.
   * @return An instance of PullCordListener or null if client did not
   * provide a proper PullCordListener declaration.
   */
  @Nullable
  public static PullCordListener createPullCordListener(@NonNull Context client) {
    // Starts empty so the catch block has a value when getApplicationInfo throws before the name
    // is read.
    String className = "";
    
    try {
      ApplicationInfo ai = client.getPackageManager().getApplicationInfo(
          client.getPackageName(), PackageManager.GET_META_DATA
      );
      
      // An app with no meta-data at all has declared no listener.
      if (ai == null || ai.metaData == null)
        return null;
    
      // MUST use fully qualified path name!
      className = ai.metaData.getString(PULLCORD_LISTENER_KEY);
      
      // A missing key (null) and an empty value are both treated as "no listener".
      if (TextUtils.isEmpty(className)) {
        String.format(
            "No %s meta-data defined in manifest. Client will NOT receive pull-cord callbacks.",
            PULLCORD_LISTENER_KEY
        );
      
        return null;
      }
  
      // The class must have a public no-argument constructor; getConstructor finds only public
      // ones.
      Class<?> listener = Class.forName(className);
      Constructor<?> ctor = listener.getConstructor();
      // A class that is not a PullCordListener throws ClassCastException here, which is caught and
      // yields null.
      return (PullCordListener)ctor.newInstance();
    }
    catch (PackageManager.NameNotFoundException | ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | ClassCastException | InvocationTargetException ex) {
      Log.e(LOG_TAG, String.format(
          "Failed to instantiate class \"%s\"\n\n%s",
          className,
          ex.getMessage()
      ));
    }
    
    // Every listed failure ends as null.
    return null;
  }
  
  private PullCord(@NonNull Context context) {
    // The application context keeps the statically cached instance from holding on to an Activity.
    mContext = context.getApplicationContext();
  }
  
  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      synchronized (PullCord.class) {
        // Either the local object or a proxy, depending on whether the service runs in this
        // process.
        mPullCordService = IPullCord.Stub.asInterface(service);
      }
      
      // Flushes receivers that queued while the connection was pending.
      deliverInstance();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      synchronized(PullCord.class) {
        // mBound stays true, so getStatus reports UNAVAILABLE rather than UNKNOWN until the
        // service reconnects.
        mPullCordService = null;
      }
    }
    
    @Override
    public void onBindingDied(ComponentName name) {
      // Unbinds and clears the cache, so the next getInstance creates and binds a fresh instance.
      release();
    }
  };
  
  /**
   * Returns false without attempting a bind when the hardware feature is absent.
   */
  private boolean bind() {
    if (!isAvailable())
      return false;
    
    boolean bound = false;
    
    // The action is the interface name; the explicit component below picks the service.
    Intent i = new Intent(IPullCord.class.getName());
    i.setClassName(PULLCORD_PACKAGE, PULLCORD_SERVICE_CLASS);

    try {
      // BIND_AUTO_CREATE starts the service if it is not running. mBound records only a successful
      // bind.
      bound = mContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
      mBound = bound;
    } catch (SecurityException se) {
      // Not allowed to bind; treated as not bound.
    }
    
    if (!bound)
      mContext.unbindService(mServiceConnection);
    
    return bound;
  }
  
  /**
   * Runs on the main thread. poll removes each receiver, so each is called at most once per
   * queueing. An exception from one receiver does not stop the rest.
   */
  private void deliverInstance() {
    new Handler(Looper.getMainLooper()).post(() -> {
      for (;;) {
        PullCordReceiver receiver = mPullCordReceivers.poll();
        if (receiver == null)
          break;
      
        try {
          receiver.onReceivePullCord(PullCord.this);
        }
        catch (Exception ex) {
        }
      }
    });
  }

  /**
   * Checked in order: feature absent gives NOT_PRESENT, not bound gives UNKNOWN, bound but not
   * connected gives UNAVAILABLE, and a failed remote call gives UNAVAILABLE. When connected, this
   * makes a synchronous IPC call.
   */
  public int getStatus() {
    // Read once so a concurrent disconnect cannot null it between the check and the call.
    IPullCord service = mPullCordService;
    if (!isAvailable())
      return PullCordStatus.NOT_PRESENT;
    else if (!mBound)
      return PullCordStatus.UNKNOWN;
    else if (service != null) {
      try {
        return service.isAttached() ?
            PullCordStatus.ATTACHED :
            PullCordStatus.DETACHED;
      } catch (RemoteException ex) {
        return PullCordStatus.UNAVAILABLE;
      }
    }
    
    return PullCordStatus.UNAVAILABLE;
  }
  
  public boolean isAvailable() {
    // Queries PackageManager on every call; nothing is cached.
    return mContext.getPackageManager().hasSystemFeature(PULLCORD_HARDWARE_FEATURE);
  }
  
  /**
   * Enables the client's {@link PullCordListener} subclass instance to receive pull-cord callbacks.
   * @return true if successful; false otherwise.
   */
  public boolean registerListener() {
    // The listener is created only to prove the manifest declaration resolves. The instance is
    // discarded, and the enabled receiver component creates its own when broadcasts arrive.
    if (!isAvailable())
      return false;

    PullCordListener listener = PullCord.createPullCordListener(mContext);
    if (listener != null) {
      ComponentName r = new ComponentName(mContext, com.ralvenex.myco.pullcord.PullCordReceiver.class);
      PackageManager pm = mContext.getPackageManager();
      // The enabled state persists in PackageManager across restarts until unregisterListener
      // disables it. DONT_KILL_APP keeps the process running through the change.
      pm.setComponentEnabledSetting(
          r,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
      );
    
      return true;
    }
    
    return false;
  }
  
  /**
   * The calling application must release its copy of the {@link PullCord} object.
   * After the call to release, the original {@code PullCord} handle should be discarded 
   * and no further interactions with its ref are made.  If the client needs an instance,
   * another call to getInstance should be made.
   */
  public void release() {
    // Same lock as getInstance, so a concurrent getInstance cannot hand out this instance while it
    // is being torn down.
    synchronized(PullCord.class) {
      if (mBound) {
        mContext.unbindService(mServiceConnection);
        // With mBound false as well, getStatus now returns UNKNOWN.
        mPullCordService = null;
        mBound = false;
      }
    
      // Clearing forces the next getInstance to build a new instance even if this object is still
      // strongly referenced.
      sCachedInstance.clear();
    }
  }
  
  /**
   * Disables the client's {@link PullCordListener} subclass instance from receiving pull-cord callbacks.
   */
  public void unregisterListener() {
    // Only an enabled component is switched to disabled; otherwise nothing is changed.
    ComponentName r = new ComponentName(mContext, com.ralvenex.myco.pullcord.PullCordReceiver.class);

    PackageManager pm = mContext.getPackageManager();
    
    // Is the client currently receiving pull-cord callbacks?
    if (pm.getComponentEnabledSetting(r) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
      pm.setComponentEnabledSetting(
          r,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP
      );
  }  
}
