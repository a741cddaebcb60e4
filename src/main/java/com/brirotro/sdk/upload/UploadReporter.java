/*
 * Declares a single callback that reports a count for a project, subject and device.
 */
package com.brirotro.sdk.upload;

public interface UploadReporter {
    void report(String projectId, String subjectId, String deviceId, long count);
}
