/*
 * Lets an object supply a Runnable through toRunnable().
 */
package com.brirotro.sdk.schedulers;

import io.reactivex.annotations.NonNull;

public interface RunnableSource {

    @NonNull
    Runnable toRunnable();
}
