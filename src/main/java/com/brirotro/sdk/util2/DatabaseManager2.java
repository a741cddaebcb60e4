/*
 * Opens SQLite databases shipped as app assets. On first use of a name, it copies the asset into
 * the package's database directory, sets a per-name flag in SharedPreferences, then opens the file
 * and caches the handle by name. init must be called first, otherwise getInstance returns null.
 * closeAll closes every cached handle and empties the cache, so a later open reads the file from
 * disk again.
 */
package com.brirotro.sdk.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库路径： <br/>
 * /data/data/% PACKAGE_NAME %/database/% DB_NAME %
 */

public class DatabaseManager2 {
    @SuppressLint("StaticFieldLeak")
    public static DatabaseManager2 instance;

    public static void closeAll() {
        if (instance != null) {
            for (String key : instance.databases.keySet()) {
                SQLiteDatabase db = instance.databases.get(key);
                // Entries are never null, because openDatabase caches a handle only when it is
                // non-null.
                db.close();
            }
            instance.databases.clear();
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager2(context);
        }
    }

    public static DatabaseManager2 getInstance() {
        return instance;
    }

    public Map<String, SQLiteDatabase> databases = new HashMap<>();

    public Context context;

    public DatabaseManager2(Context context) {
        this.context = context;
    }

    public SQLiteDatabase openDatabase(String databaseName) {
        // A cached handle skips all file and flag checks.
        if (databases.get(databaseName) != null) {
            return databases.get(databaseName);
        }

        if (context == null) {
            return null;
        }
        // /data/data/% PACKAGE_NAME %/database
        String databaseDir = getDatabaseDir();
        // /data/data/% PACKAGE_NAME %/database/% DB_NAME %
        String databasePath = getDatabasePath(databaseName);
        File file = new File(databasePath);
        SharedPreferences sharedPreferences = context.getSharedPreferences(DatabaseManager2.class.toString(), Context.MODE_PRIVATE);
        // 检查标记和数据库文件是否存在
        boolean checkFileAndKey = sharedPreferences.getBoolean(databaseName, false) && file.exists();
        // 没有数据库文件则创建
        if (!checkFileAndKey) {
            // 创建文件夹
            File dir = new File(databaseDir);
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // 拷贝文件到指定目录
            if (!copyAsset(databaseName, databasePath)) {
                return null;
            }
            // 设置标记
            sharedPreferences.edit().putBoolean(databaseName, true).apply();
        }

        SQLiteDatabase db;
        // Opens read-write without localized collator support; SQLiteDatabase.openDatabase throws
        // SQLiteException when it cannot open the file.
        db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        if (db != null) {
            databases.put(databaseName, db);
        }
        return db;
    }

    /**
     * Streams the asset in 1024-byte chunks. On any exception it closes whichever streams were
     * opened and returns false.
     */
    public final boolean copyAsset(String assetName, String outName) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(assetName);
            myOutput = new FileOutputStream(outName);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myInput.close();
            myOutput.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null) {
                    myOutput.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    public final String getDatabaseDir() {
        // Example: package com.example.app gives /data/data/com.example.app/database.
        return String.format("/data/data/%s/database", context.getApplicationInfo().packageName);
    }

    public final String getDatabasePath(String name) {
        return getDatabaseDir() + "/" + name;
    }
}
