package com.quasanix.android.gaphandler.storage.simple;

import android.content.SharedPreferences;
import android.util.SparseLongArray;

import androidx.annotation.NonNull;

import com.quasanix.android.gaphandler.models.LastCounter;
import com.quasanix.android.gaphandler.storage.LastCounterStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SimpleLastCounterStorage is an implementation of last counter storage in shared preferences.
 */
public class SimpleLastCounterStorage extends LastCounterStorage {
    /**
     * The preference key is this tag followed by the device id, so each device keeps its own
     * entry.
     */
    private static final String LAST_COUNTER_STORAGE_TAG = "lastCounter";
    private List<LastCounter> lastCounters;
    private final SharedPreferences sharedPreferences;
    /**
     * Gson needs the generic type so the JSON array is read back as LastCounter objects.
     */
    private Type type = new TypeToken<List<LastCounter>>() {
    }.getType();
    private Gson gson = new Gson();
    private final String lastCounterStorageId;

    /**
     * creates simple last counter instance.
     *
     * @param deviceId          unique id of device.
     * @param sharedPreferences shared preferences of this storage.
     */
    public SimpleLastCounterStorage(String deviceId, SharedPreferences sharedPreferences) {
        super(deviceId);
        this.sharedPreferences = sharedPreferences;
        this.lastCounterStorageId = LAST_COUNTER_STORAGE_TAG.concat(getDeviceId());
    }

    /**
     * get last counter data from storage.
     *
     * @return list of last counter data.
     */
    private List<LastCounter> getLastCountersFromStorage() {
        //check if any last counter data is stored
        String storedLastCounters = sharedPreferences.getString(lastCounterStorageId, null);
        // A missing key means nothing was saved yet. The empty list returned instead can be added
        // to.
        if (storedLastCounters != null) {
            //if yes then return stored last counter data
            return gson.fromJson(storedLastCounters, type);
        }
        //if not then return empty list.
        return new ArrayList<>();
    }

    /**
     * possible initialization.
     */
    private void initLastCounters() {
        // This is the same monitor the mutating methods hold, so stored counters are loaded at
        // most once.
        synchronized (this) {
            if (lastCounters == null) {
                lastCounters = getLastCountersFromStorage();
            }
        }
    }

    /**
     * saves list of last counters to storage.
     *
     * @param lastCounters list of last counter data.
     */
    private void saveLastCountersToStorage(List<LastCounter> lastCounters) {
        // The full list is rewritten on each change. apply() writes to disk in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(lastCounterStorageId, gson.toJson(lastCounters));
        editor.apply();
    }

    @Override
    public void addAllLastCounters(SparseLongArray lastCounters) {
        synchronized (this) {
            //possible initialization.
            initLastCounters();
            // The passed array replaces the stored counters instead of merging with them. Stream
            // types it lacks are dropped, and an empty array stores an empty list.
            List<LastCounter> newLastCounters = new ArrayList<>();
            //convert sparse array into normal list.
            for (int i = 0; i < lastCounters.size(); i++) {
                // Each key becomes the stream type and its value the counter. For example, key 2
                // with value 150 becomes a LastCounter for stream 2 with counter 150.
                newLastCounters.add(new LastCounter(lastCounters.keyAt(i), lastCounters.get(lastCounters.keyAt(i))));
            }
            //override last counter list in this instance.
            this.lastCounters = newLastCounters;
            saveLastCountersToStorage(newLastCounters);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            //possible initialization.
            initLastCounters();
            //clear list
            lastCounters.clear();
            //save list.
            saveLastCountersToStorage(lastCounters);
        }
    }

    @Override
    public synchronized SparseLongArray getAllLastCounters() {
        //possible initialization.
        initLastCounters();
        //convert normal list to sparse array.
        SparseLongArray array = new SparseLongArray();
        for (LastCounter lastCounter : lastCounters) {
            // append is cheapest when keys arrive in rising order and otherwise inserts in sorted
            // position. saveLastCounter keeps one entry per stream type, so no key is overwritten.
            array.append(lastCounter.getStreamType(), lastCounter.getCounter());
        }
        return array;
    }

    @Override
    public synchronized LastCounter getLastCounter(int streamType) {
        //possible initialization.
        initLastCounters();
        //check if any last counter equals stream type.
        for (LastCounter lastCounter : lastCounters) {
            if (lastCounter.getStreamType() == streamType) {
                // Returns the stored object itself, not a copy.
                return lastCounter;
            }
        }
        //if not then return empty last counter.
        return new LastCounter(streamType, 0L);
    }

    @Override
    public void saveLastCounter(@NonNull LastCounter lastCounter) {
        synchronized (this) {
            //possible initialization.
            initLastCounters();
            //delete if any last counter of same stream type is in list.
            Iterator<LastCounter> iterator = lastCounters.iterator();
            while (iterator.hasNext()) {
                // There is no break here, so every entry of this stream type is removed. At most
                // one per stream type remains, placed at the end of the list.
                if (iterator.next().getStreamType() == lastCounter.getStreamType()) {
                    iterator.remove();
                }
            }
            //add passed last counter data.
            lastCounters.add(lastCounter);
            //save list.
            saveLastCountersToStorage(lastCounters);
        }
    }
}
