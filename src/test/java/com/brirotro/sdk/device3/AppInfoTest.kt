/*
 * Confirms that AppInfo reads the version name and the version code from the package information
 * Robolectric builds for the test application, returning the code as a string.
 */
package com.brirotro.sdk.device3

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInfoTest {
    @Test
    fun versionShownOnTheAboutScreenComesFromTheManifest() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("1.0", AppInfo.getVersionName(ctx))
        assertEquals("1", AppInfo.getVersionCodeString(ctx))
    }
}
