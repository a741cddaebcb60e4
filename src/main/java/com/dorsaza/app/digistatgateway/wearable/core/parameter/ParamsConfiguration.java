package com.dorsaza.app.digistatgateway.wearable.core.parameter;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class ParamsConfiguration {

    @NotNull
    public final ConcurrentHashMap<String, Collection<ParamName>> paramsByType = new ConcurrentHashMap<>();

    @NotNull
    public final Collection<ParamName> getSupportedParams(@NotNull String type) {
        Collection params;
        Collection configured = paramsByType.get(type);
        // An empty configured collection is treated like a missing one and falls back to the
        // driver registry.
        if (configured == null || configured.isEmpty()) {
            try {
                params = DriverInfo.registry.find(type).getParams();
            } catch (Exception unused) {
                // Any failure in the registry lookup, such as an unknown type, yields an empty list
                // instead of propagating.
                params = java.util.Collections.emptyList();
            }
            return params;
        }
        return configured;
    }

    public final void replaceAll(@NotNull Map<String, ? extends Collection<? extends ParamName>> map) {
        // New entries are written before stale keys are removed, so a reader never sees an
        // empty map in the middle of a replacement.
        paramsByType.putAll((Map) map);
        paramsByType.keySet().retainAll(map.keySet());
    }

    public final boolean isSupported(@NotNull String type, @NotNull ParamName paramName) {
        // When the type equals the stored device id (PreferenceStore.getDeviceId), every name
        // counts as supported without consulting the configuration.
        return Intrinsics.areEqual(type, PreferenceStore.getDeviceId()) ? true : getSupportedParams(type).contains(paramName);
    }
}
