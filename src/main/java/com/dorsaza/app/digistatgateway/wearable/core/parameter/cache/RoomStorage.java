/*
 * Caches parameters in a Room database, one row per bucket, serial and parameter name, and
 * delivers them in sessions. addParameter first drops repeats of a name for the same source and
 * bucket, which sessionsBySource tracks in memory, then stores the row with an empty session,
 * meaning unassigned. flushToSession deletes rows from older buckets, then in one transaction tags
 * unassigned rows with a fresh UUID in batches of 20 and hands each batch, grouped by serial, to a
 * callback; a rejected batch rolls the whole delivery back. The database is built lazily by
 * reset(), which every operation except clear calls first.
 */
package com.dorsaza.app.digistatgateway.wearable.core.parameter.cache;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.Transaction;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;
import androidx.room.Update;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.parameter.ParamUnit;
import com.brirotro.sdk.cache.ParameterCache;
import com.brirotro.sdk.cache.ParameterKey;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RoomStorage extends ParameterCache {

    @NotNull
    public final Context context;

    /**
     * Maps each source to the latest bucket seen for it and the names already accepted in that
     * bucket. It lives only in memory, so a new RoomStorage accepts every name again, and it is
     * guarded by locking on the map itself in trackParameter and clear.
     */
    @NotNull
    public final HashMap<String, SessionBucket> sessionsBySource;

    /**
     * Null until the first reset(); methods other than clear read it only after calling reset().
     */
    public ParameterDatabase database;

    /**
     * One source's current bucket and the names accepted for it there; a bucket change replaces
     * the whole object rather than editing it.
     */
    public static final class SessionBucket {

        public final long bucket;

        @NotNull
        public final Set<ParamName> names;

        public SessionBucket(long bucket) {
            this.bucket = bucket;
            this.names = new LinkedHashSet();
        }

        public final long getBucket() {
            return this.bucket;
        }

        @NotNull
        public final Set<ParamName> getNames() {
            return this.names;
        }
    }

    /**
     * Room generates the implementation; in the unassigned queries, a session that is null or the
     * empty string marks a row as unassigned.
     */
    @Dao
    public interface ParameterDao {

        /**
         * Makes every row unassigned again, so the next flushToSession delivers them all under a new session.
         */
        @Query("UPDATE DBParameter set session = ''")
        void invalidate();

        /**
         * Counts rows tagged with one session id; after a rolled-back delivery this is 0 for that
         * id.
         */
        @Query("SELECT COUNT(*) from DBParameter where session = :session")
        int countSession(@NotNull String session);

        /**
         * Room finds the row by its primary key (bucket, serial, name), so a fetched record's
         * changed session is written back to that same row.
         */
        @Update
        void updateRecord(@NotNull DBParameter record);

        /**
         * Uses the same condition as getUnassigned, so the loop in assignAndSave ends exactly when
         * no unassigned row is left.
         */
        @Query("SELECT COUNT(*) from DBParameter where session is null or session = ''")
        int countUnassigned();

        @Transaction
        default boolean assignAndSave(@NotNull String session,
                              long bucket,
                              @NotNull Function2<? super String, ? super Collection<? extends Parameter>, Boolean> callback) {
            return ParameterDaoHelper.assignAndSave(this, session, bucket, callback);
        }

        /**
         * Counts distinct (serial, bucket) pairs, not rows: two serials with three names each in
         * one bucket give 2, and one serial seen in buckets 4 and 5 also gives 2.
         */
        @Query("SELECT COUNT(*) from ( SELECT serial, bucket from DBParameter group by serial, bucket)")
        int countDevicesRows();

        /**
         * A row with the same bucket, serial and name replaces the earlier one.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insertRecords(@NotNull DBParameter... records);

        /**
         * Deletes only strictly older buckets: deleteBefore(5) removes rows of buckets 3 and 4 and
         * keeps those of 5 and 6. Returns how many rows were removed.
         */
        @Query("DELETE FROM DBParameter where bucket < :bucket")
        int deleteBefore(long bucket);

        /**
         * SQL COUNT(distinct) skips NULL but counts the empty string, so rows left unassigned with
         * '' add one to the result.
         */
        @Query("SELECT COUNT(distinct session) from DBParameter")
        int countSessionIds();

        @Query("DELETE FROM DBParameter where session = :session")
        int deleteSessionRows(@NotNull String session);

        /**
         * Returns at most count rows, oldest first by timestamp; assignAndSave asks for 20.
         */
        @Query("SELECT * FROM DBParameter where session is null or session = '' ORDER BY timestamp ASC LIMIT :count")
        @NotNull
        List<DBParameter> getUnassigned(int count);

        final class ParameterDaoHelper {

            /**
             * Assigns unassigned rows to the session in batches of 20 and hands them, grouped by serial,
             * to the callback; a rejected batch throws so the transaction is rolled back.
             */
            @Transaction
            public static boolean assignAndSave(@NotNull ParameterDao parameterDao,
                                                @NotNull String session,
                                                long bucket,
                                                @NotNull Function2<? super String, ? super Collection<? extends Parameter>, Boolean> callback) {
                // The count is read again after each batch, and each pass tags the rows it
                // fetched. With 45 unassigned rows the passes take 20, 20 and 5, and then the loop
                // ends. With none, the callback is never called and true is returned.
                try {
                    for (int countUnassigned = parameterDao.countUnassigned();
                         countUnassigned > 0;
                         countUnassigned = parameterDao.countUnassigned()) {
                        Iterable<DBParameter> unassigned = parameterDao.getUnassigned(20);
                        // Rows are tagged before the callback sees them so the next pass cannot
                        // fetch them again; a later rejection rolls these updates back.
                        for (DBParameter record : unassigned) {
                            record.setSession(session);
                            parameterDao.updateRecord(record);
                        }
                        // Groups the batch by serial; LinkedHashMap keeps the order in which
                        // serials first appear, which follows the rows' timestamp order.
                        Map rowsBySerial = new LinkedHashMap();
                        for (Object next : unassigned) {
                            String serial = ((DBParameter) next).readSerial();
                            Object rows = rowsBySerial.get(serial);
                            if (rows == null) {
                                rows = new ArrayList();
                                rowsBySerial.put(serial, rows);
                            }
                            ((List) rows).add(next);
                        }
                        ArrayList batches = new ArrayList(rowsBySerial.size());
                        for (Map.Entry entry : (Set<Map.Entry>) rowsBySerial.entrySet()) {
                            Object key = entry.getKey();
                            Iterable<DBParameter> serialRows = (Iterable) entry.getValue();
                            // Presizes each list to the group's size; collectionSizeOrDefault
                            // falls back to 10 only for iterables that are not collections.
                            Collection parameters = new ArrayList(CollectionsKt.collectionSizeOrDefault(serialRows, 10));
                            for (DBParameter dBParameter : serialRows) {
                                // Rebuilds a Parameter whose value is the stored text, not the
                                // original object. The constructor stamps the current time, so the
                                // stored timestamp is restored just after, and dirty and valid
                                // stay false.
                                Parameter parameter = new Parameter(dBParameter.readName(),
                                                                    dBParameter.readValue(),
                                                                    dBParameter.readUnit(),
                                                                    dBParameter.readSource());
                                parameter.setValueType(dBParameter.readValueType());
                                parameter.setTimestamp(dBParameter.readTimestamp());
                                parameter.setReliability(dBParameter.readReliability());
                                parameters.add(parameter);
                            }
                            batches.add(new Pair<>(key, parameters));
                        }
                        Iterator it = batches.iterator();
                        while (it.hasNext()) {
                            Pair pair = (Pair) it.next();
                            // The callback gets a serial and its parameters. A false answer
                            // throws, which skips the remaining serials and passes and rolls back
                            // the transaction.
                            if (!((Boolean) ((Function2) callback).invoke(pair.getFirst(), pair.getSecond())).booleanValue()) {
                                throw new Exception();
                            }
                        }
                    }
                    // Only true is ever returned; every failure leaves by throwing.
                    return true;
                } catch (Throwable throwable) {
                    // sneakyThrow never returns; the throw only satisfies the compiler, and the
                    // original throwable, checked or not, reaches Room unchanged.
                    throw sneakyThrow(throwable);
                }
            }

            // Rethrows any throwable without declaring it.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    @Database(entities = RoomStorage.DBParameter.class, exportSchema = false, version = 1)
    @TypeConverters({RoomStorage.ParameterTypeConverters.class})
    public static abstract class ParameterDatabase extends RoomDatabase {

        @NotNull
        public abstract ParameterDao parameterDao();
    }

    /**
     * The session is not part of the key, so an insert with an existing bucket, serial and name
     * replaces even a delivered row and makes it unassigned again with an empty session.
     */
    @Entity(primaryKeys = {"bucket",
                           "serial",
                           "name"})
    public static final class DBParameter {

        // deleteBefore compares it for eviction and trackParameter for deduplication; it comes
        // from ParameterKey.getFirst().
        public long bucket;

        // Taken from ParameterKey.getSecond(); batches handed to the flush callback are grouped by
        // it.
        @NotNull
        public String serial;

        // Empty while the row is unassigned; set to a flushToSession UUID when the row is
        // delivered.
        @NotNull
        public String session;

        @NotNull
        public final ParamName name;

        // Text from Parameter.getValueText, so the original type of the value object is lost once
        // the row is stored.
        @NotNull
        public final String value;

        @NotNull
        public final ParamUnit unit;

        @NotNull
        public final String source;

        @NotNull
        public String valueType;

        public long timestamp;

        public int reliability;

        public DBParameter(long bucket,
                           @NotNull String serial,
                           @NotNull String session,
                           @NotNull ParamName name,
                           @NotNull String value,
                           @NotNull ParamUnit unit,
                           @NotNull String source,
                           @NotNull String valueType,
                           long timestamp,
                           int reliability) {
            this.bucket = bucket;
            this.serial = serial;
            this.session = session;
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.source = source;
            this.valueType = valueType;
            this.timestamp = timestamp;
            this.reliability = reliability;
        }

        // Each bit set in mask keeps this row's field and each clear bit takes the argument, from
        // bit 1 for bucket to bit 512 for reliability. For example, mask 1019 (every bit but 4)
        // copies the row with only the session replaced.
        public static DBParameter copyWithDefaults(DBParameter dBParameter,
                                               long bucket,
                                               String serial,
                                               String session,
                                               ParamName name,
                                               String value,
                                               ParamUnit unit,
                                               String source,
                                               String valueType,
                                               long timestamp,
                                               int reliability,
                                               int mask,
                                               Object marker) {
            return dBParameter.copy(
            (mask & 1) != 0 ? dBParameter.bucket : bucket,
            (mask & 2) != 0 ? dBParameter.serial : serial,
            (mask & 4) != 0 ? dBParameter.session : session,
            (mask & 8) != 0 ? dBParameter.name : name,
            (mask & 16) != 0 ? dBParameter.value : value,
            (mask & 32) != 0 ? dBParameter.unit : unit,
            (mask & 64) != 0 ? dBParameter.source : source,
            (mask & 128) != 0 ? dBParameter.valueType : valueType,
            (mask & 256) != 0 ? dBParameter.timestamp : timestamp,
            (mask & 512) != 0 ? dBParameter.reliability : reliability
            );
        }

        public final long getBucket() {
            return this.bucket;
        }

        @NotNull
        public final String getSerial() {
            return this.serial;
        }

        @NotNull
        public final String getSession() {
            return this.session;
        }

        @NotNull
        public final ParamName getName() {
            return this.name;
        }

        @NotNull
        public final String getValue() {
            return this.value;
        }

        @NotNull
        public final ParamUnit getUnit() {
            return this.unit;
        }

        @NotNull
        public final String getSource() {
            return this.source;
        }

        @NotNull
        public final String getValueType() {
            return this.valueType;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final int getReliability() {
            return this.reliability;
        }

        public final void setBucket(long bucket) {
            this.bucket = bucket;
        }

        public final void setSerial(@NotNull String serial) {
            this.serial = serial;
        }

        public final void setSession(@NotNull String session) {
            this.session = session;
        }

        public final void setValueType(@NotNull String valueType) {
            this.valueType = valueType;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public final void setReliability(int reliability) {
            this.reliability = reliability;
        }

        public final long readBucket() {
            return this.bucket;
        }

        @NotNull
        public final String readSerial() {
            return this.serial;
        }

        @NotNull
        public final String readSession() {
            return this.session;
        }

        @NotNull
        public final ParamName readName() {
            return this.name;
        }

        @NotNull
        public final String readValue() {
            return this.value;
        }

        @NotNull
        public final ParamUnit readUnit() {
            return this.unit;
        }

        @NotNull
        public final String readSource() {
            return this.source;
        }

        @NotNull
        public final String readValueType() {
            return this.valueType;
        }

        public final long readTimestamp() {
            return this.timestamp;
        }

        public final int readReliability() {
            return this.reliability;
        }

        @NotNull
        public final DBParameter copy(long bucket,
                                      @NotNull String serial,
                                      @NotNull String session,
                                      @NotNull ParamName name,
                                      @NotNull String value,
                                      @NotNull ParamUnit unit,
                                      @NotNull String source,
                                      @NotNull String valueType,
                                      long timestamp,
                                      int reliability) {
            return new DBParameter(bucket, serial, session, name, value, unit, source, valueType, timestamp, reliability);
        }

        // Compares all ten fields, session included, so two objects with the same primary key but
        // different sessions are not equal; enum fields compare by identity.
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DBParameter)) {
                return false;
            }
            DBParameter dBParameter = (DBParameter)obj;
            return this.bucket == dBParameter.bucket
                           && Intrinsics.areEqual(this.serial, dBParameter.serial)
                           && Intrinsics.areEqual(this.session, dBParameter.session)
                           && this.name == dBParameter.name
                           && Intrinsics.areEqual(this.value, dBParameter.value)
                           && this.unit == dBParameter.unit
                           && Intrinsics.areEqual(this.source, dBParameter.source)
                           && Intrinsics.areEqual(this.valueType, dBParameter.valueType)
                           && this.timestamp == dBParameter.timestamp
                           && this.reliability == dBParameter.reliability;
        }

        public int hashCode() {
            return ((((((((Long.hashCode(this.bucket) * 31 + this.serial.hashCode()) * 31 + this.session.hashCode()) * 31
               + this.name.hashCode()) * 31 + this.value.hashCode()) * 31 + this.unit.hashCode()) * 31
               + this.source.hashCode()) * 31 + this.valueType.hashCode()) * 31
               + Long.hashCode(this.timestamp)) * 31 + Integer.hashCode(this.reliability);
        }

        @NotNull
        public String toString() {
            return "DBParameter(bucket=" + this.bucket + ", serial=" + this.serial + ", session=" + this.session
                           + ", name=" + this.name + ", value=" + this.value + ", unit=" + this.unit
                           + ", source=" + this.source + ", valueType=" + this.valueType + ", timestamp=" + this.timestamp
                           + ", reliability=" + this.reliability + ")";
        }
    }

    /**
     * Stores enums by ordinal. Decoding indexes values(), so stored rows decode correctly only
     * while the order of ParamName and ParamUnit constants stays the same, and an ordinal past the
     * end throws ArrayIndexOutOfBoundsException.
     */
    public static final class ParameterTypeConverters {

        @TypeConverter
        public final int encodeParamName(@NotNull ParamName paramName) {
            return paramName.ordinal();
        }

        @NotNull
        @TypeConverter
        public final ParamName decodeParamName(int ordinal) {
            return ParamName.values()[ordinal];
        }

        @TypeConverter
        public final int encodeUnit(@NotNull ParamUnit paramUnit) {
            return paramUnit.ordinal();
        }

        @NotNull
        @TypeConverter
        public final ParamUnit decodeUnit(int ordinal) {
            return ParamUnit.values()[ordinal];
        }
    }

    /**
     * Always false here, whatever rows are stored.
     */
    @Override
    public boolean hasPendingFlush() {
        return false;
    }

    /**
     * Nothing is opened here; the database is built on the first call to reset().
     */
    public RoomStorage(@NotNull Context context) {
        this.context = context;
        this.sessionsBySource = new HashMap();
    }

    /**
     * Synchronized, so concurrent callers build the database only once; every other operation
     * except clear calls this first.
     */
    @Override
    public synchronized void reset() {
        if (this.database == null) {
            // Room's build() does not open the file; the database opens on its first query.
            this.database = Room.databaseBuilder(this.context, ParameterDatabase.class, "parameters_cache").build();
        }
    }

    @Override
    public void markPendingFlush() {
        reset();
        // Rows keep their buckets, so rows older than the bucket given to the next flushToSession
        // are deleted there rather than delivered again.
        this.database.parameterDao().invalidate();
    }

    @Override
    public boolean isEmpty() {
        reset();
        return this.database.parameterDao().countDevicesRows() == 0;
    }

    @Override
    public boolean hasEntries() {
        reset();
        return this.database.parameterDao().countDevicesRows() != 0;
    }

    @Override
    public int entryCount() {
        reset();
        // The count is of (serial, bucket) pairs from countDevicesRows, not of parameters.
        return this.database.parameterDao().countDevicesRows();
    }

    @Override
    @NotNull
    public String flushToSession(long bucket, @NotNull Function2<? super String, ? super Collection<? extends Parameter>, Boolean> callback) {
        // The id is made first and returned whether delivery succeeded or not. After a rejected
        // batch the rows stay unassigned, and sessionSize of this id is 0.
        String uuid = UUID.randomUUID().toString();
        try {
            reset();
            // Rows from buckets before this bucket are deleted before assignment, so they are never
            // delivered.
            evictExpired(bucket);
            // Runs in one transaction; any exception from it or from the steps above is caught
            // below and ignored.
            this.database.parameterDao().assignAndSave(uuid, bucket, callback);
        } catch (Exception unused) {
        }
        return uuid;
    }

    @Override
    public int evictExpired(long bucket) {
        reset();
        return this.database.parameterDao().deleteBefore(bucket);
    }

    @Override
    public void removeSession(@NotNull String session) {
        reset();
        // Deletes every row tagged with session; rows of other sessions and unassigned rows stay.
        this.database.parameterDao().deleteSessionRows(session);
    }

    @Override
    public int sessionCount() {
        reset();
        return this.database.parameterDao().countSessionIds();
    }

    @Override
    public int sessionSize(@NotNull String session) {
        reset();
        return this.database.parameterDao().countSession(session);
    }

    @Override
    public void clear() {
        // clear does not call reset(): if the database was never built, the null reference throws
        // inside these try blocks and is ignored. Each step has its own try, so a failing
        // clearAllTables still lets close and the map clearing run.
        try {
            this.database.clearAllTables();
        } catch (Exception unused) {
        }
        try {
            this.database.close();
        } catch (Exception unused2) {
        }
        // Locks the same map that trackParameter locks, so tracking cannot interleave with the
        // clearing.
        synchronized (this.sessionsBySource) {
            this.sessionsBySource.clear();
        }
    }

    /**
     * Returns true when the parameter is the first of its name for its source in this bucket.
     */
    public final boolean trackParameter(long bucket, Parameter parameter) {
        // Example for one source: name A in bucket 7 creates a new entry and returns true, and A
        // again in 7 returns false. A in bucket 8 replaces the entry and returns true, and A back
        // in bucket 7 then returns true again because bucket 7's names were dropped.
        synchronized (this.sessionsBySource) {
            SessionBucket sessionBucket = this.sessionsBySource.get(parameter.getSource());
            if (sessionBucket == null || sessionBucket.getBucket() != bucket) {
                String source = parameter.getSource();
                SessionBucket newBucket = new SessionBucket(bucket);
                newBucket.getNames().add(parameter.getName());
                this.sessionsBySource.put(source, newBucket);
                return true;

            }
            if (sessionBucket.getNames().contains(parameter.getName())) {
                return false;

            }
            sessionBucket.getNames().add(parameter.getName());
        }
        return true;
    }

    @Override
    public boolean addParameter(@NotNull ParameterKey parameterKey, @NotNull Parameter parameter) {
        // Deduplication is by source while the row key uses serial, so two sources reporting the
        // same name for one serial and bucket both pass, and the later insert replaces the earlier
        // row.
        reset();
        // The first parameter of a name per source and bucket is kept; later ones in that bucket
        // return false and are not written.
        if (!trackParameter(parameterKey.getFirst(), parameter)) {
            return false;
        }
        // reset() supplies the bucket and markPendingFlush() the serial; the empty session marks the row
        // unassigned.
        this.database.parameterDao().insertRecords(new DBParameter(
        parameterKey.getFirst(),
        parameterKey.getSecond(),
        "",
        parameter.getName(),
        parameter.getValueText(),
        parameter.getUnit(),
        parameter.getSource(),
        parameter.getValueType(),
        parameter.getTimestamp(),
        parameter.getReliability()));
        return true;
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

}
