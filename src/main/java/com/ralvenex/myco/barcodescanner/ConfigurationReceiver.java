package com.ralvenex.myco.barcodescanner;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Receives the scan settings configured per component class name (empty when nothing matches).
 */
public interface ConfigurationReceiver {

  void onConfigurationReceived(@NonNull Map<String, ScanSettings> configurations);
}
