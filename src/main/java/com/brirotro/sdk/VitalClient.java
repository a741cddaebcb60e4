/*
 * Singleton entry point of the SDK: init sets up crash reporting, logging, license credentials,
 * key-value storage, database, uploader, location tracking and device modules in a fixed order,
 * then marks the client ready. execute, startOTA and the watch methods then route device work to
 * DeviceHub, CommandExecutor and the mDeviceHub inherited from DefaultVitalBleManager. Settings
 * live in a nested Builder that stores values both in fields and in an extras map. The
 * client-level setters delegate to the Builder that init keeps, so they need init to have run.
 * destroy clears the ready flag so that init can run again.
 */
package com.brirotro.sdk;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.brirotro.sdk.api.DeviceManager;
import com.brirotro.sdk.base.DefaultVitalBleManager;
import com.brirotro.sdk.base.connect.ConnectResumeStrategy;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.cache3.ViatomChannelCache;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.exception.BrirotroCrashHandler;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.device7.CommandExecutor;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.location.LocationTracker;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.open.config.ClockSyncConfig;
import com.brirotro.sdk.open.config.LocationGrantConfig;
import com.brirotro.sdk.open.config.NetworkGrantConfig;
import com.brirotro.sdk.repository.device.UploaderStrategy;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.startup.StartupModule;
import com.brirotro.sdk.utils.LicenseUtils;
import com.brirotro.sdk.utils.NetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Client for vital SDK.
 * It should be init before use by {@link VitalClient#init(Context)} or {@link VitalClient#init(Context, Builder)}.
 */
public final class VitalClient extends DefaultVitalBleManager {

  /**
   * Singleton
   */
  public static final VitalClient getInstance() {
    // Holder idiom: the JVM creates INSTANCE once, when SingletonHolder is first touched, so the
    // first getInstance call builds the client.
    return SingletonHolder.INSTANCE;
  }

  /**
   * Null until init stores its argument; getBuilder and every client-level setter that delegates
   * to it depend on that.
   */
  public Builder builder;
  /**
   * Set true only as the last step of init and back to false in destroy; volatile, so threads
   * calling execute read the latest value.
   */
  private volatile boolean isInitial = false;

  private VitalClient() {
    super();
  }

  /**
   * Init sdk with a default {@link Builder}.
   *
   * @param context
   */
  @Override
  public void init(@NonNull Context context) {
    // A fresh Builder carries the defaults: Formal environment, profile id ExampleCo, automatic
    // sampling and clock sync on, and storage, upload and network and location grants off.
    this.init(context, new Builder());
  }

  /**
   * Init sdk, calls after the first one are ignored.
   *
   * @param context To init sdk,the context is necessary.
   * @param builder Params to customize sdk
   */
  public void init(@NonNull Context context, @NonNull Builder builder) {
    Objects.requireNonNull(context);
    Objects.requireNonNull(builder);
    // Repeat calls return here, so a second Builder passed after a successful init is ignored.
    if (isInitial) {
      return;
    }
    // From here on only the application context is kept, so an Activity passed in is not retained.
    context = context.getApplicationContext();
    // Crash handling is set up before any other module and tagged with the same version strings
    // that getVersion, getVersionCode and the log lines below use; keep them in step when changing
    // one.
    BrirotroCrashHandler.getInstance().init(context);
    BrirotroCrashHandler.getInstance().putExtra("sdkVersionName", "3.1.0");
    BrirotroCrashHandler.getInstance().putExtra("sdkVersionCode", "2394");
    BrirotroCrashHandler.getInstance().putExtra("sdkCommonName", "1.3.1");
    BrirotroCrashHandler.getInstance().putExtra("sdkCommonCode", "481");
    VitalLog.init(context);
    // The builder must be stored before checkLicense, which writes license credentials through
    // setAppId, setAppKey and setId, and all of these go through getBuilder().
    this.builder = builder;
    this.checkLicense(context);
    // Superclass init runs after the license check; initModules and initExtras below read the
    // inherited mContext rather than this local context.
    super.init(context);
    LogUtils.v("-----------start initialize ExampleCo SDK-----------");
    LogUtils.v("sdkVersionName = 3.1.0");
    LogUtils.v("sdkVersionCode = 2394");
    LogUtils.v("sdkCommonName = 1.3.1");
    LogUtils.v("sdkCommonCode = 481");
    // Logs the environment from the extras map, which setEnvironment keeps in step with the
    // environment field.
    LogUtils.v("environment: " + builder.getExtra(Builder.Key.environment));
    // Key-value storage lives in an mmkv directory under the app's files directory.
    VivaLINKMMKV.initialize(context, context.getFilesDir().getAbsolutePath() + "/mmkv");
    this.initModules(context, builder);
    this.initExtras();
    // An Application set on the builder wins. Otherwise the application context is used when it is
    // an Application, and an exception on that path is only logged, while one from the builder
    // path propagates.
    if (null != builder.application) {
      this.initApplication(builder.application);
    } else if (context instanceof Application) {
      try {
        this.initApplication((Application) context);
      } catch (Exception e) {
        LogUtils.e(e);
      }
    }
    StartupModule.getInstance().init(context);
    initAOJ(context);
    ViatomChannelCache.getInstance().refreshIfExpired();
    LogUtils.v("-----------end initialize ExampleCo SDK-----------");
    // If any earlier step throws, the flag stays false and the next init call runs the whole
    // sequence again.
    isInitial = true;
  }

  @Override
  public void startOTA(Device device, File otaFile, OTAListener listener) {
    // Defaults forceUpdate to true.
    this.startOTA(device, otaFile, listener, true);
  }

  @Override
  public void startOTA(
      Device device, File otaFile, OTAListener listener, boolean forceUpdate) {
    // Checks run in order: null, missing, then not a regular file (for example a directory). The
    // first failure is reported and mDeviceHub is not called.
    if (otaFile == null) {
      this.publishOTAError(device, 3200, "ota file can not be null", listener);
    } else if (!otaFile.exists()) {
      this.publishOTAError(device, 3200, "file not exists", listener);
    } else if (!otaFile.isFile()) {
      this.publishOTAError(device, 3200, "must be a file", listener);
    } else {
      mDeviceHub.startOTA(device, otaFile, listener, forceUpdate);
    }

  }

  public void cancelOTA() {
  }

  private void publishOTAError(Device device, int code, String msg, OTAListener listener) {
    // With no listener, the error becomes a RuntimeException thrown to the caller of startOTA;
    // with one, onError receives 3200 and the message.
    if (listener == null) {
      throw new RuntimeException(msg);
    } else {
      listener.onError(device, 3200, msg);
    }
  }

  /**
   * Sets the inherited isLicenseFileExists flag from the license lookup: false only when no
   * license exists, and true for every other status.
   */
  private void checkLicense(Context context) {
    LicenseUtils.LicenseResult licenseResult = LicenseUtils.getLicenseResult(context);
    if (licenseResult.getStatus() == LicenseUtils.LicenseStatus.LICENSE_NOT_EXISTS) {
      isLicenseFileExists = false;
    } else if (licenseResult.getStatus() == LicenseUtils.LicenseStatus.SUCCESS) {
      isLicenseFileExists = true;
      // Credentials are copied only when the status is SUCCESS and all three values are non-empty,
      // via the client setters that delegate to the stored Builder; otherwise the Builder's appId,
      // appKey and id stay as they were.
      if (!StringUtils.isEmpty(licenseResult.getAppId()) &&
          !StringUtils.isEmpty(licenseResult.getAppKey()) &&
          !StringUtils.isEmpty(licenseResult.getId())) {
        setAppId(licenseResult.getAppId())
            .setAppKey(licenseResult.getAppKey())
            .setId(licenseResult.getId());
      }
    } else {
      isLicenseFileExists = true;
    }
  }

  private DeviceHub getBleManager() {
    return mDeviceHub;
  }

  /**
   * Builds a message naming the invalid argument. For example, a null device with a null request
   * gives "device = null, request = null", while a device with an id and a non-null request gives
   * an empty string.
   */
  private String getDescription(Device device, CommandRequest request) {
    String description = "";
    if (device == null) {
      description += "device = null";
    } else if (StringUtils.isEmpty(device.getId())) {
      description += "device.id = empty";
    }
    if (request == null) {
      return description + ", " + "request = null";
    }
    return description;
  }

  /**
   * 执行命令
   *
   * @param device 待执行的设备
   * @param request 执行的请求
   * @param callback 执行回调
   */
  public void execute(
      @NonNull Device device,
      @NonNull CommandRequest request,
      @NonNull Callback callback) {
    // callback is checked first so that the later failures can be reported through it; a null
    // device or request throws instead of calling back.
    Objects.requireNonNull(callback, "callback can not be null");
    Objects.requireNonNull(device, "device can not be null");
    Objects.requireNonNull(request, "request can not be null");
    // An empty device id fails without onStart, while the not-initialized and not-ready cases call
    // onStart before onError; all three report 3200.
    if (StringUtils.isEmpty(device.getId())) {
      callback.onError(3200, "device id can not be empty");
    } else if (!isInitial) {
      callback.onStart();
      callback.onError(3200, "you should call init(Context) method first");
    } else if (!DeviceHub.getInstance().isDeviceReady(device)) {
      callback.onStart();
      callback.onError(3200, "device should be ready first!");
    } else {
      CommandExecutor.getInstance().execute(
          device,
          request,
          callback);
    }
  }

  public void initProfile(Device device, Profile profile) {
    // Hands the profile to DeviceMaster as an event; no init check is made here.
    DeviceMaster.postProfileEvent(device, profile);
  }

  /**
   * SDK initialize params,it is unnecessary to pass in.
   */
  public static final class Builder {
    /**
     * These default config objects are static, so every Builder that does not replace them refers
     * to the same instances, and a change made to one is seen by all.
     */
    private static final ConnectResumeStrategy DEFAULT_STRATEGY = new ConnectResumeStrategy();
    private static final UploaderStrategy DEFAULT_UPLOAD_STRATEGY = new UploaderStrategy();
    private static final LocationGrantConfig DEFAULT_LOCATION_CONFIG = new LocationGrantConfig();
    private static final NetworkGrantConfig DEFAULT_NETWORK_CONFIG = new NetworkGrantConfig();
    private static final ClockSyncConfig DEFAULT_CLOCK_SYNC_CONFIG = new ClockSyncConfig();
    public ConnectResumeStrategy resumeStrategy = DEFAULT_STRATEGY;
    public UploaderStrategy uploadStrategy = DEFAULT_UPLOAD_STRATEGY;
    public LocationGrantConfig locationGrantConfig = DEFAULT_LOCATION_CONFIG;
    public NetworkGrantConfig networkGrantConfig = DEFAULT_NETWORK_CONFIG;
    public ClockSyncConfig clockSyncConfig = DEFAULT_CLOCK_SYNC_CONFIG;

    public String appId;
    public String appKey;
    public String id;
    public Environment environment = Environment.Formal;
    public BluetoothConnectListener listener;

    public Application application;

    /**
     * Defaults: clock sync on connect and automatic sampling are on; DB saving, cloud upload, RTS
     * upload and the network and location grants are off.
     */
    private boolean allowForceClockSyncOnceConnected = true;
    private boolean allowSaveDataToDB = false;
    private boolean allowUploadDataToCloud = false;
    private boolean allowUploadRTSDataToCloud = false;
    private boolean grantNetworkInfo = false;//监听网络是否连接
    private boolean grantLocationInfo = false;//监听经纬度
    private boolean autoStartSampling = true;//自动采样

    private Map<String, Object> extras = new HashMap<>();

    {
      // The instance initializer runs after the field initializers above it, so environment
      // already holds Formal when it is copied into extras.
      extras.put(Key.profileId, "ExampleCo");
      extras.put(Key.environment, this.environment);
    }

    /**
     * Unchecked cast: a wrong type argument is not caught here but fails with ClassCastException
     * where the caller uses the value; a missing key gives null.
     */
    public <T> T getExtra(String key) {
      Object data = extras.get(key);
      return null == data ? null : (T) data;
    }

    public Builder setApplication(Application application) {
      Objects.requireNonNull(application);
      this.application = application;
      return this;
    }

    /**
     * Set environment,it will be {@link Environment#Formal} by default.
     *
     * @param environment
     * @return
     */
    public Builder setEnvironment(Environment environment) {
      Objects.requireNonNull(environment);
      // Both extras and the field are updated so that init's log line and readers of environment
      // agree.
      putExtra(Key.environment, environment);
      this.environment = environment;
      return this;
    }

    @Deprecated
    public Builder setAnimalHrAlgo(boolean enableAnimalQRSAlgo) {
      return this;
    }

    @Deprecated
    public boolean isEnableAnimalQRSAlgo() {
      return false;
    }

    public boolean isAutoStartSampling() {
      return autoStartSampling;
    }

    public Builder setAutoStartSampling(boolean autoStartSampling) {
      this.autoStartSampling = autoStartSampling;
      return this;
    }

    /**
     * @param clockSyncConfig {@link ClockSyncConfig} to control device clock sync once connected
     */
    @Deprecated
    public Builder setClockSyncConfig(ClockSyncConfig clockSyncConfig) {
      Objects.requireNonNull(clockSyncConfig);
      this.clockSyncConfig = clockSyncConfig;
      // Copies the config's flag through the boolean setter, so whichever of setClockSyncConfig or
      // allowForceClockSyncOnceConnected is called last decides the flag; the config object itself
      // is still kept.
      allowForceClockSyncOnceConnected(clockSyncConfig.isAllowClockSyncOnceConnected());
      return this;
    }

    /**
     * @param locationGrantConfig {@link LocationGrantConfig} to control whether to allow the SDK to get GPS info
     */
    @Deprecated
    public Builder setLocationGrantConfig(LocationGrantConfig locationGrantConfig) {
      Objects.requireNonNull(locationGrantConfig);
      this.locationGrantConfig = locationGrantConfig;
      // Only the flag is copied. initModules passes the locationGrantConfig object itself to
      // LocationTracker, so grantLocationInfo alone does not change what LocationTracker receives.
      grantLocationInfo(locationGrantConfig.allow);
      return this;
    }

    /**
     * @param networkGrantConfig whether to allow the SDK to judge network status
     */
    @Deprecated
    public Builder setNetworkGrantConfig(NetworkGrantConfig networkGrantConfig) {
      Objects.requireNonNull(networkGrantConfig);
      this.networkGrantConfig = networkGrantConfig;
      // Same pattern: the flag follows the config, while NetworkUtils in initModules receives
      // networkGrantConfig itself.
      grantNetworkInfo(networkGrantConfig.allow);
      return this;
    }

    public Builder allowForceClockSyncOnceConnected(boolean allowForceClockSyncOnceConnected) {
      this.allowForceClockSyncOnceConnected = allowForceClockSyncOnceConnected;
      return this;
    }

    public Builder allowSaveDataToDB(boolean allowSaveDataToDB) {
      this.allowSaveDataToDB = allowSaveDataToDB;
      return this;
    }

    public Builder allowUploadDataToCloud(boolean allowUploadDataToCloud) {
      this.allowUploadDataToCloud = allowUploadDataToCloud;
      return this;
    }

    public Builder allowUploadRTSDataToCloud(boolean allowUploadRTSDataToCloud) {
      this.allowUploadRTSDataToCloud = allowUploadRTSDataToCloud;
      return this;
    }

    /**
     * To customize upload data to cloud strategy.
     *
     * @param uploadStrategy {@link UploaderStrategy} to control whether to save/upload data
     */
    @Deprecated
    public Builder setUploadStrategy(UploaderStrategy uploadStrategy) {
      Objects.requireNonNull(uploadStrategy);
      this.uploadStrategy = uploadStrategy;
      // Sets both booleans from the strategy; a later allowUploadDataToCloud or allowSaveDataToDB
      // call overrides them.
      allowUploadDataToCloud(uploadStrategy.upload);
      allowSaveDataToDB(uploadStrategy.save);
      return this;
    }

    public boolean isAllowForceClockSyncOnceConnected() {
      return allowForceClockSyncOnceConnected;
    }

    public boolean isAllowSaveDataToDB() {
      return allowSaveDataToDB;
    }

    public boolean isAllowUploadDataToCloud() {
      return allowUploadDataToCloud;
    }

    public boolean isAllowUploadRTSDataToCloud() {
      return allowUploadRTSDataToCloud;
    }

    public Builder setProfileId(String profileId) {
      // putExtra rejects null, so a null profile id throws NullPointerException.
      putExtra(Key.profileId, profileId);
      return this;
    }

    public boolean isGrantNetworkInfo() {
      return grantNetworkInfo;
    }

    public boolean isGrantLocationInfo() {
      return grantLocationInfo;
    }

    public Builder grantLocationInfo(boolean grantLocation) {
      this.grantLocationInfo = grantLocation;
      return this;
    }

    public Builder grantNetworkInfo(boolean grantNetworkInfo) {
      this.grantNetworkInfo = grantNetworkInfo;
      return this;
    }

    /**
     * Unlike setAppKey, nothing is checked first: a null argument is stored in the field, and then
     * putExtra throws NullPointerException; setId follows the same order.
     */
    public Builder setAppId(String appId) {
      this.appId = appId;
      putExtra(Key.appId, appId);
      return this;
    }

    public Builder setAppKey(String appKey) {
      // Null is rejected before any state changes, so a failed call leaves both the field and
      // extras untouched.
      Objects.requireNonNull(appKey);
      this.putExtra(Key.appKey, appKey);
      this.appKey = appKey;
      return this;
    }

    public Builder setId(String id) {
      this.id = id;
      this.putExtra(Key.id, id);
      return this;
    }

    /**
     * Set a custom device connect status listener
     */
    public Builder setConnectResumeListener(BluetoothConnectListener listener) {
      Objects.requireNonNull(listener);
      this.listener = listener;
      return this;
    }

    public Builder setConnectResumeStrategy(ConnectResumeStrategy connectResumeStrategy) {
      Objects.requireNonNull(connectResumeStrategy);
      this.resumeStrategy = connectResumeStrategy;
      return this;
    }

    /**
     * Null values throw, null keys are accepted by HashMap, and a value under an existing key is
     * overwritten.
     */
    public Builder putExtra(String key, Object value) {
      Objects.requireNonNull(value);
      extras.put(key, value);
      return this;
    }

    /**
     * Extras key strings; appId and appKey are stored under strings that differ from the constant
     * names.
     */
    public interface Key {
      String environment = "environment";
      String baseUrl = "baseUrl";
      String profileId = "profileId";
      String subjectId = "subjectId";
      String projectId = "projectId";
      String appId = "tokenRequestId";
      String appKey = "tokenRequestKey";
      String id = "id";
    }
  }

  public Builder getBuilder() {
    return this.builder;
  }

  public String getPackageName() {
    String packageName;
    // Returns N/A while the inherited mContext is null instead of throwing.
    if (mContext == null) {
      packageName = "N/A";
    } else {
      packageName = mContext.getPackageName();
    }
    return packageName;
  }

  public String getVersion() {
    return "3.1.0";
  }

  public int getVersionCode() {
    return 2394;
  }

  /**
   * Each of these three methods delegates to the inherited mDeviceHub: startWatch reconnects with
   * the given options and stopWatch disposes the device.
   */
  public List<Device> getWatchDevices() {
    return mDeviceHub.getKnownDevices();
  }

  public void startWatch(Device device, BleConnectOptions params) {
    mDeviceHub.reconnect(device, params);
  }

  public void stopWatch(Device device) {
    mDeviceHub.disposeDevice(device);
  }

  public void openLog() {
    LogUtils.openLog();
  }

  public void closeLog() {
    LogUtils.closeLog();
  }

  public VitalClient setDataToCloudEnable(boolean dataToCloudEnable) {
    // One flag drives both local saving and cloud upload. Like the other client-level setters,
    // this needs init to have stored a Builder, because getBuilder() is dereferenced directly.
    getBuilder().allowSaveDataToDB(dataToCloudEnable);
    getBuilder().allowUploadDataToCloud(dataToCloudEnable);
    return this;
  }

  public VitalClient putExtra(String key, Object value) {
    getBuilder().putExtra(key, value);
    return this;
  }

  public VitalClient setAppKey(String appKey) {
    getBuilder().setAppKey(appKey);
    return this;
  }

  /**
   * Private; reached only from checkLicense's credential chain.
   */
  private VitalClient setId(String id) {
    getBuilder().setId(id);
    return this;
  }

  public VitalClient setAppId(String appId) {
    getBuilder().setAppId(appId);
    return this;
  }

  public VitalClient setProfileId(String profileId) {
    getBuilder().setProfileId(profileId);
    return this;
  }

  /**
   * Deprecated alias that makes the same LogUtils call as allowWriteToFile.
   */
  @Deprecated
  public void alloWriteToFile(boolean writeToFile) {
    LogUtils.allowWriteToFile(writeToFile);
  }

  public void allowWriteToFile(boolean writeToFile) {
    LogUtils.allowWriteToFile(writeToFile);
  }

  @Override
  public void destroy() {
    // Only an initialized client tears down. Clearing the flag afterwards lets a later init run
    // its full sequence, and builder keeps its old value until then.
    if (isInitial) {
      LogUtils.d("VitalClient#destroy()");
      super.destroy();
      isInitial = false;
    }
  }

  private void initAOJ(Context context) {
    // The DeviceManager is initialized before its receiver is registered, both with the
    // application context from init.
    DeviceManager.getInstance().init(context);
    DeviceManager.getInstance().registerReceiver(context);
    LogUtils.v("AOJ SDK Version:" + DeviceManager.getInstance().getSdkVersion());
  }

  private void initModules(@NonNull Context context, @NonNull Builder builder) {
    // The database starts first with the FLAG_USE_ROOM option, then RtsUploader, which receives
    // the whole Builder, then the network and location grant configs.
    DatabaseManager.getInstance().init(context, "FLAG_USE_ROOM");
    RtsUploader.getInstance().init(context, builder);
    NetworkUtils.initGrantConfig(builder.networkGrantConfig);
    // LocationTracker gets the inherited mContext, not the context parameter.
    LocationTracker.getInstance().startTracking(mContext, builder.locationGrantConfig);
  }

  private void initExtras() {
    // Loads the engineering client by name and reflectively calls its static getInstance, then
    // init(Context). Any Throwable, including ClassNotFoundException when the class is absent, is
    // swallowed so init continues.
    try {
      final Class<?> engineerClientClass =
          Class.forName("com.brirotro.sdk.engineer.EngineeringClient");
      Object engineerClient = engineerClientClass.getDeclaredMethod("getInstance").invoke(null);
      engineerClientClass.getDeclaredMethod("init", Context.class).invoke(engineerClient,
          mContext);
    } catch (Throwable ignore) {
    }
  }

  /**
   * Formal is the value Builder starts with.
   */
  public enum Environment {
    Formal,
    Test,
    CUSTOM;
  }

  /**
   * The class is public but its constructor and INSTANCE are private, so outside code reaches the
   * instance only through getInstance.
   */
  public static class SingletonHolder {

    private static final VitalClient INSTANCE = new VitalClient();

    private SingletonHolder() {
    }
  }
}
