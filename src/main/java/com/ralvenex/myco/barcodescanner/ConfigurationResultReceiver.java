/*
 * Carries a map of per-component ScanSettings, keyed by component class name, across a
 * ResultReceiver. The Responder side flattens the map into a Bundle under indexed key pairs and
 * sends the entry count as the result code. The receiving side runs on the main looper, rebuilds
 * the map from that count and hands it to the ConfigurationReceiver. A result code of zero or less
 * means no configurations, and both sides must number entries from zero with the same two
 * prefixes.
 */
package com.ralvenex.myco.barcodescanner;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callback to deliver the scan settings configured per component
 */
class ConfigurationResultReceiver extends ResultReceiver {

  /**
   * Entry n is stored under this prefix plus n for its class name and the settings prefix plus n
   * for its settings, so two entries use COMPONENT.0, SETTINGS.0, COMPONENT.1 and SETTINGS.1.
   */
  private static final String EXTRA_COMPONENT_PREFIX = "COMPONENT.";
  private static final String EXTRA_SETTINGS_PREFIX = "SETTINGS.";

  private final ConfigurationReceiver mConfigurationReceiver;

  public ConfigurationResultReceiver(@NonNull ConfigurationReceiver configurationReceiver) {
    super(new Handler(Looper.getMainLooper()));
    mConfigurationReceiver = configurationReceiver;
  }


  private Map<String, ScanSettings> loadSettings(int nComponent, Bundle data) {
    Map<String, ScanSettings> matchingConfigs = new HashMap<>();

    // The Bundle needs a class loader that can resolve ScanSettings before the settings can be
    // unparcelled.
    data.setClassLoader(ScanSettings.class.getClassLoader());

    for (int n=0; n < nComponent; ++n) {
      String componentClassName = data.getString(EXTRA_COMPONENT_PREFIX+n);
      ScanSettings scanSettings = Build.VERSION.SDK_INT>=33 ?
          data.getParcelable(EXTRA_SETTINGS_PREFIX + n, ScanSettings.class)
          : data.getParcelable(EXTRA_SETTINGS_PREFIX + n);

      // An index whose name or settings is missing is skipped instead of failing the whole load,
      // so the map can hold fewer entries than the count.
      if (componentClassName != null && scanSettings != null) {
        matchingConfigs.put(componentClassName, scanSettings);
      }
    }
    return Collections.unmodifiableMap(matchingConfigs);
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle data) {
    try {
      // The result code is the entry count written by Responder.matchingConfigurations; any
      // exception from loading or from the callback is swallowed, so the callback may then not
      // run.
      if (resultCode > 0) {
        mConfigurationReceiver.onConfigurationReceived(loadSettings(resultCode, data));
      } else {
        mConfigurationReceiver.onConfigurationReceived(Collections.emptyMap());
      }
    } catch (Exception e) {}
  }

  public static final class Responder {

    @NonNull
    private final ResultReceiver mResultReceiver;

    @NonNull
    private final String mPackageName;

    @Nullable
    private final String mClassName;

    private Responder(@NonNull  ResultReceiver receiver, @NonNull String packageName, @Nullable String className) {
      mResultReceiver = receiver;
      mPackageName = packageName;
      mClassName = className;
    }

    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Responder fromIntent(@NonNull Intent intent) {
      // Returns null unless the intent has this action and carries both a result receiver and a
      // package name; the class name is optional and only affects getComponentName.
      if ("com.ralvenex.myco.barcodescanner.ACTION_GET_CONFIGURATION".equals(intent.getAction())) {
        ResultReceiver receiver = BarcodeScanner.getConfigurationResultReceiverFromIntent(intent);
        String packageName = BarcodeScanner.getPackageNameFromIntent(intent);
        if (receiver != null && packageName != null) {
          return new Responder(receiver, packageName, BarcodeScanner.getComponentClassFromIntent(intent));
        }
      }
      return null;
    }

    @Nullable
    public ComponentName getComponentName() {
      return mClassName != null ?
          ComponentName.createRelative(mPackageName, mClassName) : null;
    }

    @NonNull
    public String getPackageName() {
      return mPackageName;
    }

    public void matchingConfigurations(@NonNull Map<String,ScanSettings> matching) {
      Bundle data = new Bundle();
      // A mutable holder is needed because the lambda can only capture effectively final locals;
      // after the loop it holds the entry count sent as the result code.
      AtomicInteger count = new AtomicInteger(0);
      matching.forEach((className,scanSettings) -> {
        int n = count.getAndIncrement();
        data.putString(EXTRA_COMPONENT_PREFIX + n, className);
        data.putParcelable(EXTRA_SETTINGS_PREFIX + n, scanSettings);
      });
      mResultReceiver.send(count.get(), data);
    }

    public void noMatchingConfiguration() {
      matchingConfigurations(Collections.emptyMap());
    }
  }
}
