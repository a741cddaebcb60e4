package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * A message shown by the watch: type (1, 2 or 3), sender name and number, and the text.
 */
public class NewMessageDetail implements Serializable {

    public int type;
    public String name;
    public String number;
    public String content;
}
