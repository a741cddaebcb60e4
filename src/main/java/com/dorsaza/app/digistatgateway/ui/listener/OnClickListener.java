/*
 * Item callback with a plain click and a press that returns a boolean.
 */
package com.dorsaza.app.digistatgateway.ui.listener;

public interface OnClickListener<T> {
    void onClick(T item);
    boolean onPress(T item);
}
