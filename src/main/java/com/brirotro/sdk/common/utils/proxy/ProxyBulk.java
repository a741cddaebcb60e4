/*
 * Packages a reflective call (target, Method and arguments) so it can be run later with any thrown
 * error swallowed.
 */
package com.brirotro.sdk.common.utils.proxy;

import java.lang.reflect.Method;

public class ProxyBulk {

    public Object object;
    public Method method;
    public Object[] args;

    public ProxyBulk(Object object, Method method, Object[] args) {
        this.object = object;
        this.method = method;
        this.args = args;
    }

    public Object safeInvoke() {
        try {
            return method.invoke(object, args);
        } catch (Throwable throwable) {
            // Failure returns null, the same as a method returning null or void, so callers cannot
            // tell these apart.
            return null;
        }
    }

    public static Object safeInvoke(Object obj) {
        // The cast sits outside the try, so an argument that is not a ProxyBulk throws
        // ClassCastException.
        return ((ProxyBulk) obj).safeInvoke();
    }

}
