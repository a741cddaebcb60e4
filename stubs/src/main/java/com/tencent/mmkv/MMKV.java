// Stand-in for Tencent MMKV (com.tencent:mmkv is not served by the registry): a key-value store
// with the members the project calls, kept in the app's SharedPreferences (one file per store id,
// byte arrays as Base64). initialize must run first, as with MMKV.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;
import java.util.Set;

/**
 * Each put commits to SharedPreferences at once, a synchronous disk write, so edit() returns this
 * and commit() and apply() do nothing more; real MMKV writes to a memory-mapped file instead.
 */
public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static Context context;
    private static String rootDir;

    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The native loader of the real library; nothing to load here. */
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    /**
     * The loader and log level are ignored and rootDir is never read; real MMKV loads its native
     * library here and keeps its files under root.
     */
    public static String initialize(Context ctx, String root, LibLoader loader, MMKVLogLevel logLevel) {
        context = ctx.getApplicationContext();
        rootDir = root;
        return root;
    }

    /**
     * The mode is ignored, so MULTI_PROCESS_MODE brings none of real MMKV's cross-process locking.
     */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        if (context == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(context.getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE));
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default", SINGLE_PROCESS_MODE);
    }

    public boolean encode(String key, byte[] value) {
        putBytes(key, value);
        return true;
    }

    public byte[] decodeBytes(String key, byte[] defaultValue) {
        return getBytes(key, defaultValue);
    }

    public byte[] getBytes(String key, byte[] defaultValue) {
        String text = prefs.getString(key, null);
        return text == null ? defaultValue : Base64.decode(text, Base64.NO_WRAP);
    }

    public SharedPreferences.Editor putBytes(String key, byte[] value) {
        if (value == null) {
            return remove(key);
        }
        prefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
        return this;
    }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = prefs.getStringSet(key, null);
        return values == null ? defValues : new java.util.HashSet<>(values);
    }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }
    @Override public SharedPreferences.Editor edit() { return this; }

    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not implement in MMKV");
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not implement in MMKV");
    }

    @Override public SharedPreferences.Editor putString(String key, String value) { prefs.edit().putString(key, value).commit(); return this; }
    @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) { prefs.edit().putStringSet(key, values).commit(); return this; }
    @Override public SharedPreferences.Editor putInt(String key, int value) { prefs.edit().putInt(key, value).commit(); return this; }
    @Override public SharedPreferences.Editor putLong(String key, long value) { prefs.edit().putLong(key, value).commit(); return this; }
    @Override public SharedPreferences.Editor putFloat(String key, float value) { prefs.edit().putFloat(key, value).commit(); return this; }
    @Override public SharedPreferences.Editor putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).commit(); return this; }
    @Override public SharedPreferences.Editor remove(String key) { prefs.edit().remove(key).commit(); return this; }
    @Override public SharedPreferences.Editor clear() { prefs.edit().clear().commit(); return this; }
    @Override public boolean commit() { return true; }
    @Override public void apply() { }
}
