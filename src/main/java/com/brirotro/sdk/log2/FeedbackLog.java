/*
 * Builds one feedback record. It sets log_type to feedback, stores the given type and extra, and
 * then has LogHelper add its common fields. The result is ready for LogUploader.
 */
package com.brirotro.sdk.log2;

import com.brirotro.sdk.logmodel.LogItem;

public class FeedbackLog {

    public static LogItem buildFeedback(String type, String extra) {
        LogItem log = new LogItem();
        log.putContent(LogKeys.LOG_TYPE, LogKeys.FEEDBACK);
        log.putContent(LogKeys.FEEDBACK_TYPE, type);
        log.putContent(LogKeys.FEEDBACK_EXTRA, extra);
        LogHelper.addCommonFields(log);
        return log;
    }
}
