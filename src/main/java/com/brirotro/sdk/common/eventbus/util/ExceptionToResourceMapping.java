/*
 * Maps throwables to integer ids registered per exception class. mapThrowable walks the cause
 * chain, and for each throwable mapThrowableFlat tries an exact class match before the most
 * specific registered superclass; the first hit wins, otherwise the result is null.
 */
package com.brirotro.sdk.common.eventbus.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ExceptionToResourceMapping {

    /**
     * 异常和对应 error code 的映射关系
     */
    public final Map<Class<? extends Throwable>, Integer> throwableToMsgIdMap = new HashMap<>();


    public ExceptionToResourceMapping addMapping(Class<? extends Throwable> clazz, int msgId) {
        throwableToMsgIdMap.put(clazz, msgId);
        return this;
    }

    public Integer mapThrowable(final Throwable throwable) {
        // limit how deep the cause chain is followed
        int depthToGo = 20;
        Throwable cur = throwable;
        // Checks at most 20 throwables, and stops early when the chain ends or a cause points back
        // to the first throwable.
        do {
            Integer res = mapThrowableFlat(cur);
            if (res != null) return res;
            cur = cur.getCause();
        } while (--depthToGo > 0 && cur != throwable && cur != null);

        Objects.toString(throwable);
        return null;
    }

    public Integer mapThrowableFlat(Throwable throwable) {
        Class<? extends Throwable> throwableClass = throwable.getClass();
        Integer msgId = throwableToMsgIdMap.get(throwableClass);
        if (msgId != null) {
            return msgId;
        }

        // check superclasses:
        Integer resId = null;
        Class<? extends Throwable> bestMatch = null;
        for (Map.Entry<Class<? extends Throwable>, Integer> mapping : throwableToMsgIdMap.entrySet()) {
            Class<? extends Throwable> candidate = mapping.getKey();
            if (candidate.isAssignableFrom(throwableClass)) {
                // A candidate replaces the current best only if it is a subclass of it, so with
                // mappings for IOException and Exception a FileNotFoundException gets the
                // IOException id whatever the map's iteration order.
                if (bestMatch == null || bestMatch.isAssignableFrom(candidate)) {
                    bestMatch = candidate;
                    resId = mapping.getValue();
                }
            }
        }
        return resId;
    }
}
