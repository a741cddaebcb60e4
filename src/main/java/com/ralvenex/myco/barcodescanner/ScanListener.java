package com.ralvenex.myco.barcodescanner;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

/**
 * Interface for listening to scan start/stop and receive scan outcome for the requested barcode
 * scan
 */
public interface ScanListener {

  /**
   * Only used for source checks and not kept at runtime. The values must stay contiguous from
   * ERROR to CANCEL, because ScanResultReceiver replaces anything outside that range with ERROR,
   * so a new reason also needs that range check widened.
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface FailReason {
    /**
     * Scan failed because of an error
     */
    int ERROR = 0;
    /**
     * Scan timed out
     */
    int TIMEOUT = 1;
    /**
     * Scanner is busy
     */
    int BUSY = 2;
    /**
     * Scan was cancelled
     */
    int CANCEL = 3;
  }

  /**
   * Scan started for the given request.
   *
   * @param requestId the unique ID for submitted request
   */
  default void onScanStart(@NonNull UUID requestId) {};

  /**
   * Scan stopped for the given request. The result of the scan is delivered in other callback.
   *
   * @param requestId the unique ID for submitted request
   */
  default void onScanStop(@NonNull UUID requestId) {}

  /**
   * Scan failed
   *
   * @param failReason one of the possible fail reason for scan failure
   */
  void onScanFail(@FailReason int failReason);

  /**
   * Scan returned a result.
   *
   * @param scanResult the raw data built for the decoded barcode
   */
  void onScanSuccess(@NonNull ScanResult scanResult);
}
