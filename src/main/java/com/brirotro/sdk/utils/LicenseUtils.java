package com.brirotro.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the SDK's license file (the asset LICENSE_ASSET). Without the file the status is
 * LICENSE_NOT_EXISTS; a file that is there cannot be verified in this build (the vendor's key and
 * format are not part of it), so it is reported LICENSE_INVALID and never SUCCESS.
 */
public class LicenseUtils {
    public static final String LICENSE_ASSET = "brirotro_license.lic";

    public enum LicenseStatus {
        SUCCESS,
        LICENSE_NOT_EXISTS,
        LICENSE_INVALID
    }

    public static class LicenseResult {
        private final LicenseStatus status;

        public LicenseResult(LicenseStatus status) {
            this.status = status;
        }

        public LicenseStatus getStatus() {
            return status;
        }

        public String getAppId() {
            return null;
        }

        public String getAppKey() {
            return null;
        }

        public String getId() {
            return null;
        }
    }

    public static LicenseResult getLicenseResult(Context context) {
        try (InputStream ignored = context.getAssets().open(LICENSE_ASSET)) {
            return new LicenseResult(LicenseStatus.LICENSE_INVALID);
        } catch (IOException e) {
            return new LicenseResult(LicenseStatus.LICENSE_NOT_EXISTS);
        }
    }
}
