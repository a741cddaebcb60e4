/*
 * Runs a callback on a weak reference's referent only while that referent is still alive,
 * returning true when the callback ran.
 */
package com.brirotro.sdk.util5;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class WeakReferencesKt {
   public static final <T> boolean invokeIfAlive(@NotNull WeakReference<T> reference, @NotNull Function1<? super T, Unit> callback) {
      // Reading get() once into a local keeps the referent reachable for the whole call, so it
      // cannot be collected between the null check and invoke.
      T thing = reference.get();
      if (thing != null) {
         callback.invoke(thing);
         return true;
      } else {
         return false;
      }
   }
}
