/*
 * Exposes a boolean selected state that implementers can read and set.
 */
package com.brirotro.sdk.device8;

public interface Selectable {

    boolean isSelected();

    void setSelected(boolean selected);
}
