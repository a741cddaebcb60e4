package fi.lorvonix.ete;

/**
 * JNI entry points of the native ETE activity and heart-rate engine, which ETE wraps. The engine
 * ships in the patch SDK's native library, which is loaded first.
 */
final class ETEc {

    static {
        com.brirotro.sdk.loader.NativeLoader.loadLibrary();
    }

    private ETEc() {
    }

    static native long createInstance();

    static native long createFromExistingInstance(byte[] savedInstance);

    static native int AnalyzerStruct(FBTinput input, long instance);

    static native String ETEVersion();

    static native int GetResult(ETEresults results, long instance);

    static native int SetExercise(FBTexercise exercise, long instance);

    static native int SetParameters(FBTvars vars, int mode, long instance);

    static native void SetWalkingTest(boolean walkingTest, long instance);

    static native void freeInstance(long instance);

    static native byte[] getInstance(long instance);
}
