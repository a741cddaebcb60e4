package com.brirotro.sdk.logcallback;

import com.brirotro.sdk.logclient.LogException;

/**
 * Stand-in for the cloud log service client: the outcome of one asynchronous request.
 */
public interface RequestCallback<R, S> {
    void onSuccess(R request, S result);

    void onFailure(R request, LogException error);
}
