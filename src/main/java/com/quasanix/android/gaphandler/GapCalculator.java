/*
 * Finds missing event counters for each stream type by comparing every new counter with the last
 * one seen for that stream. It records each missing span in GapStorage as one or more Gap objects.
 * The last counters are loaded from LastCounterStorage on the first calculateGaps call and kept in
 * memory. They are updated there and written back only when saveLastCounters is called.
 * calculateGaps must run first, because updateLastCounter throws until the counters are loaded.
 */
package com.quasanix.android.gaphandler;

import android.util.SparseLongArray;

import com.quasanix.android.gaphandler.models.Gap;
import com.quasanix.android.gaphandler.storage.GapStorage;
import com.quasanix.android.gaphandler.storage.LastCounterStorage;
import com.quasanix.android.gaphandler.utils.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class GapCalculator
{
    /**
     * Largest span one Gap may cover. Longer spans are cut into pieces no larger than this.
     */
    private static final int MAX_GAP_SIZE = 900;

    /**
     * Returned by getLastCounterForStream when no counter is stored for a stream.
     */
    static final int EMPTY_COUNTER = -1;

    /**
     * In-memory copy of the last counters, keyed by stream type. It stays null until
     * initLastCounters runs.
     */
    private SparseLongArray lastCounters;
    private LastCounterStorage lastCounterStorage;
    private GapStorage gapStorage;

    public GapCalculator(LastCounterStorage lastCounterStorage, GapStorage gapStorage)
    {
        this.lastCounterStorage = lastCounterStorage;
        this.gapStorage = gapStorage;
    }

    public void calculateGaps(int streamType, long currentCounter)
    {
        initLastCounters();
        // The default of -1 equals EMPTY_COUNTER. A stream seen for the first time therefore
        // creates no gap and only records its counter.
        long previousCounter = lastCounters.get(streamType, -1);
        LoggerHelper.log("", "Calculate Gaps. Stream type =" + streamType + " PreviousCounter = " + previousCounter +
                "; Current counter=" + currentCounter);
        // A counter lower than the previous one is only logged as a reset. No gap is made, and the
        // lower counter becomes the new last counter.
        if(previousCounter > currentCounter)
        {
            //this means that device have been reset
            LoggerHelper.log("", "Device have been reset and we clear all our gaps.");
        }
        else if(previousCounter >= 0 && previousCounter < currentCounter - 1) {
            // A gap needs at least one skipped counter. Previous 10 and current 11 make none,
            // while previous 10 and current 15 make a gap from 10 to 15. Each id comes from a new
            // Random.
            Gap gap = new Gap(new Random().nextInt(), streamType, previousCounter, currentCounter, 0);
            List<Gap> gaps = new ArrayList<>();
            addOrDivideGap(gap, gaps);

            for(Gap gapToAdd : gaps)
            {
                gapStorage.addGap(gapToAdd);
            }
            LoggerHelper.log("", "Create new gaps. GapsCount =" + gapStorage.size() + " gaps= " + gapStorage);
        }
        // This runs on every branch. An equal counter leaves the stored value as it was.
        updateLastCounter(streamType, currentCounter);
    }

    private void addOrDivideGap(Gap gap, List<Gap> gaps)
    {
        // Spans are split from the end. For start 0 and end 2000 it adds 1100–2000, then 200–1100,
        // then 0–200. Pieces therefore come out latest first, and neighbouring pieces share a
        // boundary counter.
        if(gap.getGapEnd() - gap.getGapStart() > MAX_GAP_SIZE)
        {
            //we can have a gap that exceeds the max gap size and we need to divide it into several gaps
            gaps.add(new Gap(new Random().nextInt(), gap.getGapType(), gap.getGapEnd() - MAX_GAP_SIZE, gap.getGapEnd(), 0));
            gap = new Gap(new Random().nextInt(), gap.getGapType(), gap.getGapStart(), gap.getGapEnd() - MAX_GAP_SIZE, 0);
            addOrDivideGap(gap, gaps);
        }
        else {
            gaps.add(gap);
        }
    }

    public void updateLastCounter(int streamType, long lastCounter)
    {
        if(lastCounters != null) {
            // SparseLongArray.append is fastest for keys above all existing ones but still
            // replaces the value of a key that already exists.
            lastCounters.append(streamType, lastCounter);
        }else{
            throw new GapCalculatorNotInitializedException();
        }
    }

    public long getLastCounterForStream(int streamType)
    {
        // Reads from storage, not the in-memory copy, so it only sees counters already written by
        // saveLastCounters.
        SparseLongArray lastCounters = lastCounterStorage.getAllLastCounters();
        if(lastCounters != null)
        {
            return lastCounters.get(streamType, EMPTY_COUNTER);
        }else{
            throw new GapCalculatorNotInitializedException();
        }
    }

    private void initLastCounters()
    {
        if(lastCounters == null) {
            lastCounters = lastCounterStorage.getAllLastCounters();
        }
    }

    public void saveLastCounters()
    {
        // Writes the whole in-memory map back to storage.
        lastCounterStorage.addAllLastCounters(lastCounters);
    }
}
