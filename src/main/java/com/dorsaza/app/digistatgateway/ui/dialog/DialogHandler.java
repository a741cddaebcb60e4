/*
 * Callback holder whose positive, negative and close hooks do nothing unless overridden.
 */
package com.dorsaza.app.digistatgateway.ui.dialog;

public class DialogHandler {

    public void onPositive() {}

    public void onNegative() {}

    public void onClose() {}
}
