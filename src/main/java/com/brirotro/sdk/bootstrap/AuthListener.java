package com.brirotro.sdk.bootstrap;

/**
 * Receives the outcome of each bootstrap step: onSuccess moves on to the step's next,
 * onStepDone ends the chain, onFailure fails it.
 */
public interface AuthListener {

    void onSuccess(AuthCallback step);

    void onFailure(AuthCallback step);

    void onStepDone(AuthCallback step);
}
