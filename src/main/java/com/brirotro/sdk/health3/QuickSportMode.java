package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * Sport modes offered in the watch's quick menu; the app hands it through to the watch.
 */
public class QuickSportMode implements Serializable {
}
