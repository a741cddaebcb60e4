package com.brirotro.sdk.common.queue;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A message for a Handler: due at when (System.currentTimeMillis clock), carrying a runnable to
 * run or nothing, in which case the handler's Callback or handleMessage gets it.
 */
public class Message implements Delayed {
    public long when;
    public Runnable callback;
    public Handler target;

    public static Message obtain(Handler target) {
        Message message = new Message();
        message.target = target;
        return message;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(when - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }
}
