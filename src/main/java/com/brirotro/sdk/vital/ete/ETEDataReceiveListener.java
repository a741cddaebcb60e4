package com.brirotro.sdk.vital.ete;

/**
 * Receives each new result of the ETE analytics.
 */
public interface ETEDataReceiveListener {
    void onETEResultUpdated(ETEResult result);
}
