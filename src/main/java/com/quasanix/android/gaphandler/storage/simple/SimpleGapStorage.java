package com.quasanix.android.gaphandler.storage.simple;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.quasanix.android.gaphandler.models.Gap;
import com.quasanix.android.gaphandler.storage.GapStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SimpleGapStorage is an implementation for storing gap in SharedPreferences.
 */
public class SimpleGapStorage extends GapStorage {
    /**
     * The preference key is this tag followed by the device id, so each device keeps its own JSON
     * entry. Changing the tag leaves gaps saved under the old key unread.
     */
    static final String GAP_DATA_STORAGE_TAG = "gapData";
    private List<Gap> gaps;
    /**
     * Gson needs the full generic type so the stored JSON array comes back as a list of Gap rather
     * than of untyped maps.
     */
    private Type type = new TypeToken<List<Gap>>() {
    }.getType();
    private Gson gson = new Gson();
    private SharedPreferences sharedPreferences;
    private final String gapStorageId;

    public SimpleGapStorage(String deviceId, SharedPreferences sharedPreferences) {
        super(deviceId);
        this.sharedPreferences = sharedPreferences;
        this.gapStorageId = GAP_DATA_STORAGE_TAG.concat(getDeviceId());
    }

    /**
     * get stored gaps from storage.
     *
     * @return the stored gaps in a list.
     */
    private List<Gap> getGapsFromStorage() {
        //check if any gap data is stored.
        String storedGaps = sharedPreferences.getString(gapStorageId, null);
        // A missing key means nothing was saved yet. The empty list returned instead can be added
        // to.
        if (storedGaps != null) {
            //if yes then return the stored gaps.
            return gson.fromJson(storedGaps, type);
        }
        //if no then return empty list.
        return new ArrayList<>();
    }

    /**
     * possible initialization of gaps if not already initialized.
     */
    private void initGaps() {
        // This is the same monitor the mutating methods hold, so the list is read from preferences
        // at most once per instance.
        synchronized (this) {
            if (gaps == null) {
                gaps = getGapsFromStorage();
            }
        }
    }

    /**
     * store list of gaps to storage.
     *
     * @param gaps list of gap data.
     */
    private void saveGapsToStorage(List<Gap> gaps) {
        // The whole list is serialised on every change, so the cost grows with the number of gaps.
        // apply() writes to disk in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(gapStorageId, gson.toJson(gaps));
        editor.apply();
    }

    @Override
    public void addGap(@NonNull Gap gap) {
        synchronized (this) {
            //possible initialization
            initGaps();
            //add new gap data to list
            gaps.add(gap);
            //store list of gaps.
            saveGapsToStorage(gaps);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            //possible initialization
            initGaps();
            //clear gaps
            gaps.clear();
            //store empty list of gaps.
            saveGapsToStorage(gaps);
        }
    }

    @Override
    public List<Gap> getAllGaps() {
        //possible initialization
        initGaps();
        // Returns the held list itself. A caller's change to it is written out by the next add,
        // remove, update or clear.
        return gaps;
    }

    @Override
    public List<Gap> getAllGapsByType(int gapType) {
        //possible initialization
        initGaps();
        List<Gap> l = new ArrayList<>();
        synchronized (this) {
            //filter gaps by its gap type.
            for (Gap g : gaps) {
                // Matches go into a new list, so the caller may change the result without touching the
                // stored gaps.
                if (g.getGapType() == gapType) {
                    l.add(g);
                }
            }
        }
        return l;
    }

    @Override
    public void removeGap(@NonNull int gapId) {
        synchronized (this) {
            //possible initialization
            initGaps();
            //remove gap if id is contained in gaps
            Iterator<Gap> iterator = gaps.iterator();
            while (iterator.hasNext()) {
                // Only the first gap with this id is removed, and the list is saved even when no
                // gap matched.
                if (iterator.next().getGapId() == gapId) {
                    iterator.remove();
                    break;
                }
            }
            //store gaps
            saveGapsToStorage(gaps);
        }
    }

    @Override
    public int size() {
        //possible initialization
        initGaps();
        return gaps.size();
    }

    @Override
    public void updateGap(int gapId, @NonNull Gap gap) {
        synchronized (this) {
            //possible initialization
            initGaps();
            //remove gap if id is contained in gaps
            Iterator<Gap> iterator = gaps.iterator();
            while (iterator.hasNext()) {
                // If no gap has this id, the passed gap is still appended. A replaced gap moves to
                // the end of the list.
                if (iterator.next().getGapId() == gapId) {
                    iterator.remove();
                    break;
                }
            }
            //add passed gap.
            gaps.add(gap);
            //store gaps
            saveGapsToStorage(gaps);
        }
    }
}
