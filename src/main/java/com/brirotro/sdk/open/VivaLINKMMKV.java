/*
 * Static wrapper around MMKV: initialize sets the storage root with debug logging and must run
 * before defaultMMKV, which opens the shared store under the same ID as MMKV_TAG in multi-process
 * mode.
 */
package com.brirotro.sdk.open;

import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.brirotro.sdk.common.utils.log.LogUtils;
import kotlin.jvm.internal.Intrinsics;
import com.tencent.mmkv.MMKVLogLevel;

import org.jetbrains.annotations.NotNull;

public final class VivaLINKMMKV {
    @NotNull
    public static final String MMKV_TAG = "VivaLINK_MMKV_KV";


    @NotNull
    public static final MMKV defaultMMKV() {
        MMKV mmkv = MMKV.mmkvWithID("VivaLINK_MMKV_KV", MMKV.MULTI_PROCESS_MODE);
        Intrinsics.checkNotNullExpressionValue(mmkv, "mmkvWithID(mmkvTag, MMKV.MULTI_PROCESS_MODE)");
        return mmkv;
    }

    @NotNull
    public static final String initialize(@NotNull Context context, @NotNull String root) {
        // The Kotlin Intrinsics checks throw on a null argument; the root is logged and returned
        // unchanged.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(root, "root");
        MMKV.initialize(context, root, null, MMKVLogLevel.LevelDebug);
        LogUtils.i(Intrinsics.stringPlus("mmkv root: ", root));
        return root;
    }

}
