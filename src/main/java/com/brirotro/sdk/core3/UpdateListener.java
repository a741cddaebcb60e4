/*
 * Generic callback that receives the object of type T that reported an update.
 */
package com.brirotro.sdk.core3;

public interface UpdateListener<T>{

    void onUpdated(T sender);
}
