/*
 * Counts currently started activities, adding one on each onActivityStarted and subtracting one on
 * each onActivityStopped. isAnyActivityStarted therefore reports whether any observed activity
 * sits between those two events. The other lifecycle callbacks only check their arguments for
 * null.
 */
package com.brirotro.sdk.lifecycle2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityCounter implements Application.ActivityLifecycleCallbacks {

    /**
     * Two starts followed by one stop leave 1, so isAnyActivityStarted stays true.
     */
    public volatile int startedActivities;

    public ActivityCounter() {

    }

    @Override
    public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Intrinsics throws when the argument is null, enforcing the @NotNull parameter.
        Intrinsics.checkNotNullParameter(activity, "p0");
    }

    @Override
    public void onActivityDestroyed(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "p0");
    }

    @Override
    public void onActivityPaused(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "p0");
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "p0");
    }

    @Override
    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "p0");
        Intrinsics.checkNotNullParameter(outState, "p1");
    }

    @Override
    public void onActivityStarted(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "p0");
        ++this.startedActivities;
    }

    @Override
    public void onActivityStopped(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "p0");
        --this.startedActivities;
    }

    public final boolean isAnyActivityStarted() {
        return this.startedActivities > 0;
    }

}
