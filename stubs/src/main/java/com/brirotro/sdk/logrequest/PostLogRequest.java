package com.brirotro.sdk.logrequest;

import com.brirotro.sdk.logmodel.LogGroup;

/**
 * Stand-in for the cloud log service client: one group of log items bound for a project's log
 * store.
 */
public class PostLogRequest {
    public final String project;
    public final String logStore;
    public final LogGroup logGroup;

    public PostLogRequest(String project, String logStore, LogGroup logGroup) {
        this.project = project;
        this.logStore = logStore;
        this.logGroup = logGroup;
    }
}
