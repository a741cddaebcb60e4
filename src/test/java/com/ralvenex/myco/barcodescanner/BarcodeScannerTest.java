/*
 * Exercises BarcodeScanner against a scanner service faked in Robolectric's package manager. Setup
 * declares the scanner hardware feature, installs the service's package as a system app and gives
 * its service an intent filter for the start, register and unregister actions before building the
 * scanner. Each test reads the service intent the scanner started and, where a reply is needed,
 * answers through the responder recovered from that intent, then idles the main looper so the
 * answer reaches the listener.
 */
package com.ralvenex.myco.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

  private Application app;
  private BarcodeScanner scanner;

  @Before
  public void installScannerService() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature("com.ralvenex.hardware.BARCODE_SCANNER", true);
    PackageInfo pkg = new PackageInfo();
    pkg.packageName = BarcodeScanner.PACKAGE_NAME;
    pkg.applicationInfo = new ApplicationInfo();
    pkg.applicationInfo.packageName = BarcodeScanner.PACKAGE_NAME;
    pkg.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(app.getPackageManager()).installPackage(pkg);
    // The service component lives in the scanner package, so intents addressed to that package
    // resolve to it.
    ComponentName component = new ComponentName(BarcodeScanner.PACKAGE_NAME, BarcodeScanner.PACKAGE_NAME + ".ScannerService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
    IntentFilter filter = new IntentFilter(BarcodeScanner.ACTION_START_SCAN);
    filter.addAction(BarcodeScanner.ACTION_REGISTER_LISTENER);
    filter.addAction(BarcodeScanner.ACTION_UNREGISTER_LISTENER);
    // Each action the tests expect must be in this filter for the package manager to match the
    // started intents to the service.
    shadowOf(app.getPackageManager()).addIntentFilterForService(component, filter);
    scanner = new BarcodeScanner(app);
  }

  /**
   * QR-only settings, shared by each test that needs a ScanSettings.
   */
  private static ScanSettings qrOnly() {
    return new ScanSettings.Builder().addSymbology(Symbology.QR_CODE).build();
  }

  @Test
  public void scanDeliversTheServicesResultToTheListener() {
    AtomicReference<String> read = new AtomicReference<>();
    // scan reports true once it has sent the start request; the result comes later through the
    // listener.
    assertTrue(scanner.scan(qrOnly(), new ScanListener() {
      @Override public void onScanFail(int failReason) {}
      @Override public void onScanSuccess(ScanResult scanResult) { read.set(scanResult.getDataAsString()); }
    }));

    Intent request = shadowOf(app).getNextStartedService();
    assertEquals(BarcodeScanner.ACTION_START_SCAN, request.getAction());
    byte[] raw = "PATIENT-42".getBytes(StandardCharsets.UTF_8);
    // Answers as the service would: the responder recovered from the request intent sends a QR
    // result whose text is PATIENT-42.
    ScanResultReceiver.Responder.fromIntent(request)
        .onScanSuccess(new ScanResult(Symbology.QR_CODE, List.of(raw), "PATIENT-42"));
    // The result is handed over on the main looper, so it must be idled before read holds the
    // text.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("PATIENT-42", read.get());
  }

  @Test
  public void aRegisteredListenerIsUnregisteredOnlyByTheSameInstance() {
    ScanListener listener = new ScanListener() {
      @Override public void onScanFail(int failReason) {}
      @Override public void onScanSuccess(ScanResult scanResult) {}
    };
    ScanListener other = new ScanListener() {
      @Override public void onScanFail(int failReason) {}
      @Override public void onScanSuccess(ScanResult scanResult) {}
    };
    assertTrue(scanner.registerScanListener(qrOnly(), listener));
    assertEquals(BarcodeScanner.ACTION_REGISTER_LISTENER, shadowOf(app).getNextStartedService().getAction());
    // A listener that was never registered is refused; only the instance registered above is
    // accepted.
    assertFalse(scanner.unregisterScanListener(other));
    assertTrue(scanner.unregisterScanListener(listener));
    assertEquals(BarcodeScanner.ACTION_UNREGISTER_LISTENER, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void getConfigurationReturnsTheMatchingSettingsByComponent() {
    AtomicReference<Map<String, ScanSettings>> received = new AtomicReference<>();
    // The component passed here travels in the request intent, where the responder reads it back.
    assertTrue(scanner.getConfiguration(new ComponentName(app, "com.example.Scan"), received::set));

    Intent request = shadowOf(app).getNextStartedService();
    ConfigurationResultReceiver.Responder responder = ConfigurationResultReceiver.Responder.fromIntent(request);
    assertEquals("com.example.Scan", responder.getComponentName().getClassName());
    ScanSettings settings = qrOnly();
    // The reply maps component class names to settings; the listener gets the same map.
    responder.matchingConfigurations(Collections.singletonMap("com.example.Scan", settings));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.singletonMap("com.example.Scan", settings), received.get());
  }

  @Test
  public void triggerStartsTheScannerService() {
    // trigger is static and needs only a context to start the scanner service in its package.
    BarcodeScanner.trigger(app);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BarcodeScanner.ACTION_START_SCANNER_SERVICE, started.getAction());
    assertEquals(BarcodeScanner.PACKAGE_NAME, started.getPackage());
  }
}
