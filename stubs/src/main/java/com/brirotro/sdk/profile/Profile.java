/*
 * Stand-in for the firmware profile of the Linktop health-monitor SDK (vendor SDK, served by no
 * registry): the version of the connected monitor. No monitor reports one here, so it stays 0.0
 * until the SDK side sets it.
 */
package com.brirotro.sdk.profile;

public class Profile {

    private static Profile instance;
    private Version version = new Version(0, 0);

    public static synchronized Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public static class Version {

        private final int major;
        private final int minor;

        public Version(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }
    }
}
