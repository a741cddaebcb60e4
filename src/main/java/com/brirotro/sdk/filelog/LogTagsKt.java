/*
 * Provides the caller tag placed in every FileLogger line. Both methods return an empty string.
 */
package com.brirotro.sdk.filelog;

import org.jetbrains.annotations.NotNull;

public final class LogTagsKt {
    @NotNull
    public static String getCallerTag() {
        return getDefaultTag();
    }
    
    @NotNull
  public static String getDefaultTag() {
      return "";
    }
}
