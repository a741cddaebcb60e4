/*
 * Click callback that reports only a position index.
 */
package com.dorsaza.app.digistatgateway.ui.listener;

public interface OnClickIdListener {
    void onClick(int position);
}
