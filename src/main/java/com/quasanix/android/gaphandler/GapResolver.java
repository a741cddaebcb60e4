/*
 * Works through stored gaps one at a time. resolveAllGaps starts a run: resolveAllGapsInternal
 * loads every gap from GapStorage and gapsToSortedQueue orders them, then getNextGap takes one as
 * currentGap and requestGapFromVSM asks the reader for it. checkGapStatus then polls the reader
 * until it reports a nonzero status, and getNextGap moves on to the next gap. processGap and isGap
 * share currentGap and resolvedEventIds under the instance lock. Each callback runs on mainService
 * and checks resolveRun, so work from an earlier run stops there.
 */
package com.quasanix.android.gaphandler;

import com.quasanix.android.gaphandler.models.Gap;
import com.quasanix.android.gaphandler.storage.GapStorage;
import com.quasanix.android.gaphandler.utils.LoggerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class GapResolver {

    private static final String TAG = GapResolver.class.getSimpleName();
    /**
     * A gap whose ids never arrive is stored again with retry counts 1 and 2, then dropped, so it
     * is requested three times in all.
     */
    public static final int GAP_RETRY_NUMBER = 2;

    /**
     * Delay before the gap status is checked.
     */
    private static final long GAP_STATUS_CHECK_DELAY = 5000;
    /**
     * Wait before reading storage again after it held no gaps.
     */
    private static final long CHECK_FOR_NEW_GAPS_DELAY = 10000;

    private GapStorage gapStorage;
    private VsmParametersReader parametersReader;
    private ScheduledExecutorService mainService;
    /**
     * A HashSet, so a listener registered twice is notified once per update.
     */
    private Set<GapListener> gapListeners = new HashSet<>();
    /**
     * Ids reported through processGap while currentGap is active; getNextGap clears them once the
     * gap is finished.
     */
    private List<Long> resolvedEventIds;
    private Gap currentGap;
    /**
     * Only the three-argument constructor creates this queue, so it stays null until the first
     * load when the four-argument one is used; updateGapListeners and stopGapsResolve check for
     * null.
     */
    private Queue<Gap> gapsToProcess;
    /**
     * Stream types in priority order; byType puts any type not listed after all listed ones.
     */
    private List<Integer> streamTypeOrder;
    /**
     * Set by resolveAllGaps and cleared by stopGapsResolve; every request and reload checks it
     * first.
     */
    private volatile boolean gapsInProgress;
    /**
     * Incremented on each start; tasks and callbacks of an earlier start are ignored.
     */
    private volatile int resolveRun;
    /**
     * Margin added on both sides of currentGap by isGap.
     */
    private final int pageSize = 30;

    /**
     * Orders gaps by descending start, e.g. starts 10 and 40 give 40 first.
     */
    private Comparator<Gap> byCounter = new Comparator<Gap>() {
        @Override
        public int compare(Gap o1, Gap o2) {
            return (int) (o2.getGapStart() - o1.getGapStart());
        }
    };
    /**
     * Orders gaps by the position of their type in streamTypeOrder; unlisted types compare equal
     * to each other.
     */
    private Comparator<Gap> byType = new Comparator<Gap>() {
        @Override
        public int compare(Gap o1, Gap o2) {
            int i1 = getIndexForType(o1.getGapType());
            int i2 = getIndexForType(o2.getGapType());
            if (i1 == -1 && i2 == -1) {
                return 0;
            }
            if (i1 == -1) {
                return 1;
            }
            if (i2 == -1) {
                return -1;
            }
            return i1 - i2;
        }

        private int getIndexForType(Integer gapType) {
            for (int i = 0; i < streamTypeOrder.size(); i++) {
                if (streamTypeOrder.get(i).equals(gapType)) {
                    return i;
                }
            }
            return -1;
        }
    };

    /**
     * An empty type order makes byType treat all gaps as equal, so only the start order applies.
     */
    public GapResolver(ScheduledExecutorService service, GapStorage gapStorage, VsmParametersReader parametersReader) {
        this(service, gapStorage, parametersReader, new ArrayList<Integer>());
        this.gapsToProcess = new LinkedList<>();
    }

    public GapResolver(ScheduledExecutorService service, GapStorage gapStorage,
                       VsmParametersReader parametersReader, List<Integer> streamTypeOrder) {
        this.mainService = service;
        this.gapStorage = gapStorage;
        this.parametersReader = parametersReader;
        this.resolvedEventIds = new ArrayList<>();
        this.streamTypeOrder = streamTypeOrder;
    }

    /**
     * After a 5 second wait, reads the gap status. A failure or a result of 0 calls this method
     * again, which waits another 5 seconds; any other result finishes the gap through getNextGap.
     */
    private void checkGapStatus() {
        if (gapsInProgress) {
            final int runId = resolveRun;
            LoggerHelper.log(TAG, "checkGapStatus: ");
            mainService.schedule(new Runnable() {
                @Override
                public void run() {
                    if (runId != resolveRun) {
                        return;
                    }
                    LoggerHelper.log(TAG, "checkGapStatus: performed");
                    parametersReader.requestGapStatus(new VsmParametersReader.ParameterReadListener() {
                        @Override
                        public void onFailure(int code) {
                            LoggerHelper.log(TAG, "checkGapStatus: onFailure");
                            mainService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (runId == resolveRun) {
                                        checkGapStatus();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final int result) {
                            LoggerHelper.log(TAG, "checkGapStatus: onSuccess");
                            mainService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (runId != resolveRun) {
                                        return;
                                    }
                                    if (result == 0) {
                                        checkGapStatus();
                                    } else {
                                        // getNextGap runs as a separate task on mainService, after
                                        // this one ends.
                                        mainService.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                getNextGap();
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    });
                }
            }, GAP_STATUS_CHECK_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stores again only the part of currentGap that did not arrive. If no ids arrived, the same
     * gap id is stored with retryCount + 1. Otherwise each hole before, between or after the
     * received ids within the gap becomes a new gap with retry count 0. For example, ids 3, 4, 8
     * give the gap (4, 8).
     */
    private void generateNewGaps() {
        // Nothing is stored when the received count reaches the gap length, e.g. 10 ids for gap
        // (0, 10), or when the retry limit is reached.
        if (resolvedEventIds.size() >= currentGap.getGapEnd() - currentGap.getGapStart()
                || currentGap.getRetryCount() >= GAP_RETRY_NUMBER) {
            return;
        }
        if (resolvedEventIds.isEmpty()) {
            // Same id, start and end, with retryCount + 1.
            gapStorage.addGap(currentGap.updateGap(currentGap.getGapEnd()));
            return;
        }
        // Sorting lets holes be found by comparing neighbouring ids. Gap (0, 10) with ids 3, 4, 8
        // gives (0, 3), (4, 8) and (8, 10).
        Collections.sort(resolvedEventIds);
        long prevId = resolvedEventIds.get(0);
        if (prevId - currentGap.getGapStart() > 1) {
            gapStorage.addGap(new Gap(new Random().nextInt(), currentGap.getGapType(), currentGap.getGapStart(), prevId, 0));
        }
        // The first pass compares the first id with itself, so no gap is made there.
        for (Long resolvedId : resolvedEventIds) {
            if (resolvedId - prevId > 1) {
                gapStorage.addGap(new Gap(new Random().nextInt(), currentGap.getGapType(), prevId, resolvedId, 0));
            }
            prevId = resolvedId;
        }
        if (currentGap.getGapEnd() - prevId > 1) {
            gapStorage.addGap(new Gap(new Random().nextInt(), currentGap.getGapType(), prevId, currentGap.getGapEnd(), 0));
        }

    }

    private void getNextGap() {
        synchronized (this) {
            if (currentGap != null) {

                // The finished gap is removed before its leftovers are added, so the new entries
                // are not deleted along with it.
                gapStorage.removeGap(currentGap.getGapId());
                generateNewGaps();
                // Cleared so that ids from this gap are not counted for the next one.
                resolvedEventIds.clear();
                currentGap = null;

            }
            // When the queue is empty or the run is stopped, resolveAllGapsInternal runs next; it
            // returns at once if stopped, or reloads storage, leftovers included.
            if (gapsToProcess.isEmpty() || !gapsInProgress) {
                resolveAllGapsInternal();

            } else {
                currentGap = gapsToProcess.poll();
                requestGapFromVSM();
                updateGapListeners();
            }
        }
    }

    private void requestGapFromVSM() {
        if (gapsInProgress) {
            final int runId = resolveRun;
            // The request starts at gapEnd and covers end - start, e.g. gap (0, 10) gives from 10
            // and length 10.
            parametersReader.requestGap(currentGap.getGapType(),
                    currentGap.getGapEnd(),
                    currentGap.getGapEnd() - currentGap.getGapStart(),
                    new VsmParametersReader.ParameterReadListener() {

                        @Override
                        public void onFailure(int errorCode) {
                            // On failure the next gap is taken; with no ids received, the current
                            // gap is stored again with its retry count raised.
                            mainService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    if (runId != resolveRun) {
                                        return;
                                    }
                                    getNextGap();
                                }
                            });

                        }

                        @Override
                        public void onSuccess(int counter) {
                            // Success only starts the status polling.
                            if (runId == resolveRun) {
                                checkGapStatus();
                            }
                            LoggerHelper.log(TAG, "requestGapFromVSM: onSuccess");
                        }
                    });
        }
    }

    private void resolveAllGapsInternal() {
        if (!gapsInProgress) {
            return;
        }
        LoggerHelper.log("", "Before resolve all gaps internal");
        // This list is sorted in place by gapsToSortedQueue.
        List<Gap> gaps = gapStorage.getAllGaps();
        if (gaps.isEmpty()) {
            // Listeners still get the current state before the 10 second recheck is scheduled.
            updateGapListeners();
            LoggerHelper.log("", "Gaps not found");
            final int runId = resolveRun;
            mainService.schedule(new Runnable() {
                @Override
                public void run() {
                    if (runId != resolveRun) {
                        return;
                    }
                    resolveAllGapsInternal();
                }
            }, CHECK_FOR_NEW_GAPS_DELAY, TimeUnit.MILLISECONDS);
        } else {
            LoggerHelper.log("", "Founded gaps. Gaps size= " + gaps.size());
            gapsToProcess = gapsToSortedQueue(gaps);
            getNextGap();
        }

    }

    private void updateGapListeners() {
        if (gapsToProcess == null || gapListeners.isEmpty()) {
            return;
        }
        // A new list for each call: the current gap first, then the queue in processing order.
        List<Gap> gapList = new ArrayList<>();
        gapList.addAll(gapsToProcess);
        if (currentGap != null) {
            gapList.add(0, currentGap);
        }
        for (GapListener l : gapListeners) {
            l.onGapsUpdated(gapList);
        }
    }

    public Queue<Gap> gapsToSortedQueue(List<Gap> gaps) {
        // Collections.sort is stable, so after the second sort gaps of the same type keep their
        // descending start order.
        Collections.sort(gaps, byCounter);
        Collections.sort(gaps, byType);
        return new LinkedList<>(gaps);
    }

    /**
     * Both bounds are exclusive: for gap (100, 200), ids 71 to 229 return true.
     */
    public boolean isGap(long eventId) {
        synchronized (this) {
            if (currentGap != null
                    && currentGap.getGapStart() - pageSize < eventId
                    && currentGap.getGapEnd() + pageSize > eventId) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Any id is added, duplicates included, and each one counts toward the size check in
     * generateNewGaps.
     */
    public void processGap(long eventId) {
        synchronized (this) {
            resolvedEventIds.add(eventId);
        }

    }

    public void registerGapListener(GapListener l) {
        gapListeners.add(l);
        updateGapListeners();
    }

    /**
     * The lock makes a second call during a run return without effect; the increment makes
     * callbacks of the earlier run drop themselves.
     */
    public void resolveAllGaps() {
        synchronized (this) {
            if (gapsInProgress) {
                return;
            }
            resolveRun++;
            gapsInProgress = true;
        }
        resolveAllGapsInternal();
    }

    /**
     * resolveRun is left unchanged, so the gapsInProgress checks halt new requests; currentGap
     * stays set.
     */
    public void stopGapsResolve() {
        gapsInProgress = false;
        if (gapsToProcess != null) {
            gapsToProcess.clear();
        }

    }

    public void unregisterGapListener(GapListener l) {
        gapListeners.remove(l);
    }

}
