package com.brirotro.sdk.bootstrap;

/**
 * One step of the bootstrap chain. start runs the step; the step reports to the listener, which
 * then starts next.
 */
public interface AuthCallback {

    AuthCallback getNext();

    void setNext(AuthCallback next);

    void start(AuthListener listener);
}
