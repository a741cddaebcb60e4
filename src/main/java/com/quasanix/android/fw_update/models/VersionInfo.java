/*
 * Gson model of one firmware version with its disclaimer and release note. It is compared by
 * value, so equal entries match in lists and in hash-based collections.
 */
package com.quasanix.android.fw_update.models;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {

    @SerializedName("version")
    private String version;
    @SerializedName("disclaimer")
    private String disclaimer;

    @SerializedName("release_note")
    private String relaseNote;

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getRelaseNote() {
        return relaseNote;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31 and treats null as 0. Two
        // objects that equals treats as equal therefore always get the same hash.
        int result = getVersion() != null ? getVersion().hashCode() : 0;
        result = 31 * result + (getDisclaimer() != null ? getDisclaimer().hashCode() : 0);
        result = 31 * result + (getRelaseNote() != null ? getRelaseNote().hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass instead of using instanceof means an instance of a subclass is never
        // equal to a plain VersionInfo.
        if (obj == null || getClass() != obj.getClass()) return false;

        VersionInfo that = (VersionInfo) obj;

        // Each pair of fields matches when both are null or both are equal strings. The first
        // mismatch returns false.
        if (getVersion() != null ? !getVersion().equals(that.getVersion()) : that.getVersion() != null)
            return false;
        if (getDisclaimer() != null ? !getDisclaimer().equals(that.getDisclaimer()) : that.getDisclaimer() != null)
            return false;
        return getRelaseNote() != null ? getRelaseNote().equals(that.getRelaseNote()) : that.getRelaseNote() == null;
    }
}
