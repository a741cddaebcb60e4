/*
 * Front end of gap handling that queues every state-changing call on one single-thread executor.
 * Gap calculation, gap resolving and listener changes therefore run one at a time and in the order
 * they were submitted. processEvent sends a counter to GapResolver when it falls inside a known
 * gap. Otherwise it goes to GapCalculator, which records new gaps and saves the last counters.
 * resolveGapsForStream asks the device, through VsmParametersReader, for its last counter and
 * feeds the result back through processEvent. isGap is the one query answered directly on the
 * caller's thread.
 */
package com.quasanix.android.gaphandler;

import com.quasanix.android.gaphandler.storage.GapStorage;
import com.quasanix.android.gaphandler.storage.LastCounterStorage;
import com.quasanix.android.gaphandler.utils.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GapHandler
{
    /**
     * The one worker thread for this handler. GapResolver is given the same executor in the
     * constructor.
     */
    private ScheduledExecutorService executorService;

    private GapResolver gapResolver;
    private GapCalculator gapCalculator;
    private GapStorage gapStorage;
    private LastCounterStorage lastCounterStorage;
    private VsmParametersReader parametersReader;

    public GapHandler(GapStorage gapStorage, LastCounterStorage lastCounterStorage, VsmParametersReader parametersReader)
    {
        // An empty list sets no stream type order, so gaps are taken in counter order alone.
        this(gapStorage, lastCounterStorage, parametersReader, new ArrayList<Integer>());
    }

    public GapHandler(GapStorage gapStorage, LastCounterStorage lastCounterStorage, VsmParametersReader parametersReader, List<Integer> streamTypeOrder)
    {
        // Created before the resolver because the resolver takes it as an argument.
        executorService = Executors.newSingleThreadScheduledExecutor();
        gapResolver = new GapResolver(executorService, gapStorage, parametersReader, streamTypeOrder);
        gapCalculator = new GapCalculator(lastCounterStorage, gapStorage);
        this.parametersReader = parametersReader;
        this.gapStorage = gapStorage;
        this.lastCounterStorage = lastCounterStorage;
    }

    public void clearGapHandler()
    {
        // Queued like the other calls, so events submitted earlier are still processed before
        // resolving stops and both stores are emptied.
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                gapResolver.stopGapsResolve();
                gapStorage.clear();
                lastCounterStorage.clear();
            }
        });
    }

    public boolean isGap(long counter)
    {
        // Unlike the other methods, this reads GapResolver directly on the caller's thread instead
        // of going through the executor.
        return gapResolver.isGap(counter);
    }

    public void processEvent(final int streamType, final long counter)
    {
        // Tasks run in order, so two counters for one stream are compared in the order they were
        // submitted.
        executorService.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A counter inside a known gap fills that gap and must not reach the
                        // calculator. There it would be lower than the last counter, be treated as
                        // a reset and lower the stored last counter.
                        if (gapResolver.isGap(counter)) {
                            LoggerHelper.log("", "Counter " + counter + " is gap");
                            gapResolver.processGap(counter);
                        } else {
                            LoggerHelper.log("", "Before calculate gaps for stream type " + streamType + " and counter = " + counter);
                            gapCalculator.calculateGaps(streamType, counter);
                            LoggerHelper.log("", "Save last counters " + counter);
                            // Saved after every calculation, so the stored value that
                            // getLastCounterForStream reads stays current.
                            gapCalculator.saveLastCounters();
                        }
                    }
                });
    }

    public void registerGapListener(final GapListener listener)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                gapResolver.registerGapListener(listener);
            }
        });
    }

    public void resolveAllGaps()
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                gapResolver.resolveAllGaps();
            }
        });
    }

    public void resolveGapsForStream(final int streamType)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                LoggerHelper.log("", "Before calculate gaps for stream " + streamType);
                // Whatever thread delivers this callback, the processEvent calls it makes queue
                // their work back onto the executor.
                parametersReader.requestLastCounter(streamType, new VsmParametersReader.CounterReadListener()
                {
                    @Override
                    public void onSuccess(long lastCounter)
                    {

                        // This is the saved value from storage, not the counter the calculator
                        // holds in memory.
                        long previousCounter = gapCalculator.getLastCounterForStream(streamType);
                        LoggerHelper.log("", "Last saved Last counter for stream " + streamType + " = " + previousCounter);
                        LoggerHelper.log("", "Success read last counter from device. Last counter for stream " + streamType + " = " + lastCounter);

                        // With no saved counter, the event count is read to work out where the
                        // stream begins before any gap is computed.
                        if (previousCounter == GapCalculator.EMPTY_COUNTER) {
                            LoggerHelper.log("", "Request events counter from device");
                            requestEventsCount(streamType, lastCounter);
                        } else if(lastCounter > previousCounter) {
                            LoggerHelper.log("", "We know that for stream " + streamType + " we have previous saved last counter " + previousCounter + " and new is " + lastCounter);
                            // Reached only when the device counter is higher than the saved one.
                            // An equal or lower value is ignored.
                            processEvent(streamType, lastCounter);
                        }
                    }

                    @Override
                    public void onFailure(int reason)
                    {
                        // A failed read is only logged and not retried.
                        LoggerHelper.log("", "Error to read last counter for stream " + streamType);
                    }
                });
            }
        });
    }

    private void requestEventsCount(final int streamType, final long lastCounter)
    {
        parametersReader.requestEventsCount(streamType, new VsmParametersReader.CounterReadListener()
        {
            @Override
            public void onSuccess(long value)
            {
                LoggerHelper.log("", "Success to read events counter for stream " + streamType + ". First counter= " + (lastCounter - value) + "; Last counter= " + lastCounter);
                // For example, a last counter of 500 with 120 events gives a first counter of 380.
                // Processing 380 and then 500 records 380 and then a gap from 380 to 500.
                long firstCounter = lastCounter - value;
                // A count larger than the last counter would give a negative start, so the start
                // is clamped to 0.
                if(firstCounter < 0)
                {
                    firstCounter = 0;
                }
                // The order matters. The first counter must be recorded before the last one, so
                // the second call sees it as the previous counter.
                processEvent(streamType, firstCounter);
                processEvent(streamType, lastCounter);
            }

            @Override
            public void onFailure(int reason)
            {
                LoggerHelper.log("", "Error to read events counter for stream " + streamType + " and lastcounter " + lastCounter);
            }
        });
    }

    public void stopGapsResolve(){
        // Queued, so any resolve work submitted earlier runs before resolving stops.
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                gapResolver.stopGapsResolve();
            }
        });
    }

    public void unregisterGapListener(final GapListener listener)
    {
        // Queued, so the listener can still receive updates from tasks submitted before this call.
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                gapResolver.unregisterGapListener(listener);
            }
        });
    }
}
