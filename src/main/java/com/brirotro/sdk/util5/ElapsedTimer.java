package com.brirotro.sdk.util5;

/**
 * Elapsed values are negative when the start lies after the reference time.
 */
public interface ElapsedTimer {
   /**
    * Milliseconds elapsed from the start time until now.
    */
   long getElapsedMillis();

   void setStartMillis(long startMillis);

   /**
    * Milliseconds elapsed from the start time until the given time.
    */
   long getElapsedMillisAt(long timeMillis);

   void reset(long startMillis);
}
