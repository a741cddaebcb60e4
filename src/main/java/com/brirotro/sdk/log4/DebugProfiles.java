/*
 * Configuration for SDK debug reporting: a permission flag that also sets whether action reports
 * are saved, plus an optional log directory, a user name and an app version. FileLogger reads the
 * directory and the version when it sets up a device log.
 */
package com.brirotro.sdk.log4;

public class DebugProfiles {
    public boolean sdkPermission;
    /**
     * The shown code sets this only together with sdkPermission, in the constructor and in
     * setSdkPermission, so both start and change as one value.
     */
    public boolean saveActionReport;
    /**
     * May be null. FileLogger passes it to StorageDirUtils.resolveStorageDir together with a fixed
     * relative path.
     */
    public String filePath;
    public String userName;
    /**
     * FileLogger stores this in the record of a newly started log file. A resumed file keeps its
     * existing record.
     */
    public String appVersion;

    public String getFilePath() {
        return filePath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isSaveActionReport() {
        return saveActionReport;
    }

    /**
     * Changing the permission also switches report saving to the same value.
     */
    public void setSdkPermission(boolean permission) {
        this.sdkPermission = permission;
        this.saveActionReport = permission;
    }

    public DebugProfiles(boolean permission) {
        this.sdkPermission = permission;
        this.saveActionReport = permission;
    }


    @Override
    public String toString() {
        return "DebugProfiles [sdkPermission=" + sdkPermission + ", saveActionReport=" + saveActionReport
                + ", filePath=" + filePath + ", userName=" + userName + ", appVersion=" + appVersion + "]";
    }

    public boolean isSdkPermission() {
        return sdkPermission;
    }
}
