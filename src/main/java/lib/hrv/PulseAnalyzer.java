/*
 * Turns a stream of PPG samples into heart-rate variability results on two threads. addSample
 * queues raw samples. The analyzer thread low-pass filters a sliding 80-sample window, detrends it
 * against a history of filtered values, and splits the resulting points into runs by sign to find
 * troughs and peaks. Accepted peak-to-peak intervals pass through a locked queue to the inner
 * HrvCalculator thread. That thread computes mean heart rate, SDNN, RMSSD, a score and a stress
 * index, and posts changed values to the main looper for the listener. start runs both threads and
 * interrupt stops both.
 */
package lib.hrv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.brirotro.sdk.algorithm.MathUtil;
import com.brirotro.sdk.algorithm.PeakPoint;
import com.brirotro.sdk.listener.HrvListener;
import com.brirotro.sdk.util2.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/******************************
 * 脉搏解析器
 * 第一步：采样点存入集合，
 * 第二步：根据波峰间隔计算心率等数据
 */
public class PulseAnalyzer extends Thread
{
    /**
     * PPG的采样率
     */
    public final int sampleRate;
    /**
     * Most recently accepted trough; a peak interval is used only if the peak comes after it.
     */
    public PeakPoint lastTrough;
    /**
     * Most recently accepted peak; each new interval is measured from it.
     */
    public PeakPoint lastPeak;
    public final HrvListener listener;
    public boolean running;


    /**
     * Points of the current same-sign run, cleared at each sign change that finds it non-empty.
     */
    public final List<PeakPoint> beatBuffer = new ArrayList<>();
    /**
     * Set by the first accepted trough and never cleared, so peak search starts only after that.
     */
    public boolean armed;
    /**
     * 0 until the first point arrives, then +1 or -1.
     */
    public int lastPolarity;
    /**
     * Causes the first completed negative run to be skipped without choosing a trough.
     */
    public boolean firstBeatPending = true;
    /**
     * Position stamped on each point; one point is made per consumed sample, so distances between
     * positions are in samples.
     */
    public int beatIndex;
    public final int centerIndex;
    /**
     * A positive run must hold more than this many points before a peak is searched in it.
     */
    public final int minBeats;
    /**
     * A new trough or peak is accepted only if it lies more than this many points after the
     * previous one; at 125 Hz that is 45 samples, or 360 ms.
     */
    public final int maxBeatGap;
    /**
     * 毫秒
     */
    public final int msPerSample;
    /**
     * Dividing this by a mean interval in samples gives beats per minute.
     */
    public final int samplesPerMinute;


    public final int windowSize;
    /**
     * Count of filled history slots; it stops growing at the history length.
     */
    public int filledCount;
    /**
     * 低通滤波后的历史值
     */
    public final double[] filterHistory;

    /**
     * Set when detectBeat yields nothing, so that addSample knows to notify the waiting thread.
     */
    public boolean idle;
    /**
     * 样本队列
     * （1）每个点都添加进队列
     * （2）每次取前windowSize个点进行处理
     */
    public final List<Integer> sampleQueue = new ArrayList<>();

    public final HrvCalculator hrvCalculator;

    /**
     * sampleRate must be 1..500; above 500, 500 / sampleRate is 0 and the next division throws. At
     * 125 Hz, rateDivisor is 4, giving centerIndex 37, minBeats 10, maxBeatGap 45, msPerSample 8 and
     * samplesPerMinute 7500.
     */
    public PulseAnalyzer(int sampleRate, int bpm, HrvListener listener)
    {
        this.listener = listener;
        hrvCalculator = new HrvCalculator(bpm, listener);
        samplesPerMinute = sampleRate * 60;
        this.sampleRate = sampleRate;
        msPerSample = 1000 / sampleRate;
        int rateDivisor = 500 / sampleRate;
        centerIndex = 150 / rateDivisor;
        minBeats = 40 / rateDivisor;
        maxBeatGap = 180 / rateDivisor;
        windowSize = 80;

        // Odd length puts centerIndex exactly in the middle; at 125 Hz this holds 75 values, with
        // slot 37 as the center.
        filterHistory = new double[2 * centerIndex + 1];
    }

    @Override
    public synchronized void start()
    {
        // running must be true before the thread starts, or run would exit at once.
        running = true;
        super.start();
        hrvCalculator.start();
    }

    @Override
    public void interrupt()
    {
        // Clearing running ends both loops; the interrupt wakes a pending wait, which is caught,
        // and the loop then checks the flag.
        running = false;
        hrvCalculator.interrupt();
        super.interrupt();
    }


    /***************************************************************
     * 函数：队列中点数足够时取出一个节拍点进行处理，
     * 否则等待新的采样点
     */
    @Override
    public void run()
    {
        super.run();
        while (running)
        {
            synchronized (sampleQueue)
            {
                // wait releases the sampleQueue lock so that addSample can add a sample and
                // notify.
                if (idle)
                {
                    try
                    {
                        this.sampleQueue.wait();
                    } catch (InterruptedException e)
                    {
                    }
                }
                // Null means the queue holds 80 or fewer samples, or the history is still filling;
                // marking idle makes the next pass wait for addSample.
                PeakPoint beat = detectBeat();
                if (beat == null)
                {
                    idle = true;
                    continue;
                }


                // Runs under the sampleQueue lock, so addSample blocks while a point is handled.
                processBeat(beat);

            }

        }
    }


    /********************************************
     * 函数：对队列前windowSize个点做低通滤波，
     * 历史值填满后以中心点减去平均值得到一个节拍点，
     * 然后移除队列第一点
     *
     * @return 节拍点，数据不足时为null
     */
    public final synchronized PeakPoint detectBeat()
    {
        PeakPoint beat = null;
        int max = windowSize;
        // Strictly greater, so at least 81 samples must be queued before the first 80 are
        // filtered.
        if (sampleQueue.size() > max)
        {
            int[] arr = new int[max];
            try
            {

                for (int i = 0; i < max; i++)
                {
                    arr[i] = this.sampleQueue.get(i);
                }
            } catch (Exception e)
            {
                DebugLog.info("toSignalFilter", "break:" + e.getMessage());
                beat = null;
                return beat;
            }

            double y = LibOX.lowPassFilter250(arr);


            if (filledCount < filterHistory.length)
            {
                filterHistory[filledCount] = y;
                filledCount++;
            } else
            {
                // Once full, the history slides by one, dropping its oldest value.
                System.arraycopy(filterHistory, 1, filterHistory, 0, filterHistory.length - 1);
                filterHistory[filterHistory.length - 1] = y;
            }
            if (filledCount == filterHistory.length)
            {
                double avg = mean(filterHistory);
                // The value is the filtered sample centerIndex steps older than the newest, minus
                // the window mean, truncated toward zero; its sign drives processBeat.
                int offset = (int) (filterHistory[centerIndex] - avg);
                beat = new PeakPoint(beatIndex, offset, 0);
                beatIndex++;
                if (this.listener != null)
                {
                    // The listener sees every detrended value on channel 1.
                    this.listener.onSignal(1, (int) beat.value);
                }
            }


            // Dropping the head slides the window one sample, even while the history is still
            // filling.
            sampleQueue.remove(0);
        }


        return beat;
    }

    public static double mean(double[] arr)
    {
        double sum = 0;
        for (double v : arr)
        {
            sum += v;
        }
        // An empty array gives 0.0 / 0, which is NaN.
        return sum / arr.length;
    }

    /** 函数：更新/添加点
     * 极性与上一点相同时存入缓存；极性变化时：
     * (1) 由负变正：在缓存中找波谷
     * (2) 由正变负：在缓存中找波峰，并把与上一个波峰的间隔交给HRV计算
     *
     * @param beat 滤波后的节拍点
     * @return 0：空点或缓存为空；1：已处理
     */
    public final int processBeat(PeakPoint beat)
    {
        if (beat == null)
        {
            return 0;
        } else
        {
            // A value of exactly 0 counts as negative.
            int polarity = beat.value > 0.0D ? 1 : -1;

            // The very first point only records its polarity.
            if (lastPolarity != 0)
            {
                if (polarity == lastPolarity)
                {
                    beatBuffer.add(beat);
                    return 1;
                }
                // The point that flips the sign is marked but not buffered, so each new run starts
                // with the following point.
                beat.mark = -2;//曲线的标记
                if (beatBuffer.isEmpty())
                {
                    // Returning here leaves lastPolarity unchanged.
                    return 0;
                }
                int i;

                //(1)更新谷
                if (polarity == 1)
                {
                    // A negative run has ended; its minimum is the trough candidate, and the
                    // strict comparison keeps the earliest of equal values.
                    PeakPoint trough = beatBuffer.get(0);

                    for (i = 1; i < beatBuffer.size(); ++i)
                    {
                        PeakPoint peakPoint = beatBuffer.get(i);
                        if (trough.value > peakPoint.value)
                        {
                            trough = peakPoint;
                        }
                    }
                    if (firstBeatPending)
                    {
                        firstBeatPending = false;
                    } else if ((lastTrough == null || (trough.position - lastTrough.position) > maxBeatGap) && trough.value < -100.0D)
                    {
                        // A trough is accepted only if it lies below -100 and more than maxBeatGap
                        // points after the previous trough; acceptance arms peak search.
                        trough.mark = -1;
                        lastTrough = trough;//（1）更新谷
                        armed = true;
                    }
                    //（2）更新峰
                } else if (armed && beatBuffer.size() > minBeats)
                {
                    // A positive run longer than minBeats has ended after a trough; its maximum,
                    // the earliest on ties, is the peak candidate.
                    PeakPoint peak = beatBuffer.get(0);
                    for (i = 1; i < beatBuffer.size(); ++i)
                    {
                        PeakPoint peakPoint = beatBuffer.get(i);
                        if (peak.value < peakPoint.value)
                        {
                            peak = peakPoint;
                        }
                    }
                    if (lastPeak == null || peak.position - lastPeak.position > maxBeatGap)
                    {
                        // The first accepted peak has no predecessor, so rr is -1 and the peak
                        // only sets lastPeak.
                        int rr = lastPeak != null ? (int) (peak.position - lastPeak.position) : -1;
                        peak.mark = 1;
                        lastPeak = peak;
                        // lastTrough is set whenever armed is true; the peak must come after it.
                        if (rr != -1 && peak.position - lastTrough.position > 0)
                        {
                            // At 125 Hz, the limits below are 37..187 samples, since 375 / 10 = 37
                            // and 375 / 2 = 187 in integer division.
                            double amplitude = peak.value - lastTrough.value;
                            // These limits scale with sampleRate to span 0.3..1.5 s; at 500 Hz,
                            // they are 150..750 samples.
                            if (rr >= sampleRate * 3 / 10 && rr <= sampleRate * 3 / 2 && amplitude >= 200.0D && amplitude <= 150000.0D)
                            {
                                // Queues the interval, in samples, with its amplitude for the
                                // calculator thread.
                                this.hrvCalculator.addRr(rr, amplitude);

                            }
                        }
                    }
                }
                beatBuffer.clear();
            }

            lastPolarity = polarity;
            return 1;
        }
    }



    /*
     * HRV计算线程：根据峰-峰间隔和幅度计算平均心率、SDNN、RMSSD和压力指数，
     * 结果通过主线程Handler回调给监听器
     */
    public class HrvCalculator extends Thread
    {
        /**
         * Intervals handed over by the analyzer thread; this list's own monitor guards it.
         */
        public final LinkedList<RrSample> pendingSamples = new LinkedList<>();
        public double sum;
        public double previousRr;
        /**
         * The last* fields hold the last sent values, so a result is posted only when it changes.
         */
        public int lastMeanHr;
        public int lastSdnn;
        public int lastRmssd;
        public int lastPsi;
        /**
         * 基准心率，40~120时计算评分
         */
        public int bpm;
        public boolean running;
        public final HrvListener listener;
        /**
         * The last 31 intervals and, in diffWindow, the matching amplitudes, kept in arrival
         * order.
         */
        public final double[] rrWindow = new double[31];
        public final double[] diffWindow = new double[31];
        public int sampleCount;
        /**
         * Running sums of the window medians; divided by pairCount, they give their means for the
         * stress index.
         */
        public double sumMedianRr;
        public double sumMedianDiff;
        public double pairCount;
        public double minRr;
        public double maxRr;
        public double minDiff;
        public double maxDiff;
        /**
         * Every interval received; its size is the count n, and SDNN is computed over all of it.
         */
        public final LinkedList<Double> allRr = new LinkedList<>();
        /**
         * Bound to the main looper, so listener callbacks run on the main thread.
         */
        public final Handler uiHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                super.handleMessage(msg);
                if (HrvCalculator.this.listener == null)
                {
                    return;
                }
                // what carries the result code and obj carries the value.
                listener.onResult(msg.what, msg.obj);
            }
        };
        /**
         * Sum of squared differences between successive intervals, used for RMSSD.
         */
        public double sumSqDiff;
        public double heartRate;

        @Override
        public void interrupt()
        {
            running = false;
            // Drops results that are still pending, so the listener gets nothing more after
            // stopping.
            uiHandler.removeCallbacksAndMessages(null);
            super.interrupt();
        }

        public HrvCalculator(int bpm, HrvListener listener)
        {
            this.bpm = bpm;
            this.listener = listener;
        }


        @Override
        public void run()
        {
            super.run();
            while (running)
            {
                synchronized (pendingSamples)
                {
                    if (this.pendingSamples.isEmpty())
                    {
                        try
                        {
                            // A wake-up can come from interrupt with the queue still empty;
                            // getFirst then throws and the exception is ignored.
                            this.pendingSamples.wait();
                        } catch (InterruptedException e)
                        {
                        }
                    }

                    try
                    {
                        RrSample rrSample = this.pendingSamples.getFirst();
                        // Added before processRr, so n includes the current interval.
                        allRr.add(rrSample.interval);
                        processRr(rrSample.interval, rrSample.value);
                        // Removal happens under the lock after processing, so addRr blocks until
                        // the interval is handled.
                        this.pendingSamples.removeFirst();
                    } catch (NoSuchElementException e)
                    {
                    }
                }
            }

        }

        @Override
        public synchronized void start()
        {
            running = true;
            super.start();
        }

        public void addRr(double rr, double amplitude)
        {
            synchronized (pendingSamples)
            {
                RrSample rrSample = new RrSample(rr, amplitude);
                pendingSamples.add(rrSample);
                try
                {
                    // Wakes run if it waits on an empty queue.
                    pendingSamples.notify();
                } catch (Exception e)
                {
                }
            }
        }

        /**
         * 601：平均心率 602：SDNN 603：RMSSD 604：压力指数 605：评分
         */
        public final void sendMessage(int what, Object obj)
        {
            // Message.obtain takes a pooled message, and delivery is asynchronous; the int results
            // are boxed Integers, while the score is a Double.
            Message.obtain(this.uiHandler, what, obj).sendToTarget();
        }


        /**
         * 每5个间隔计算一次平均心率、SDNN、RMSSD；
         * 最近31个间隔和幅度的中位数用于计算压力指数PSI
         *
         * @param rr 峰-峰间隔（采样点数）
         * @param amplitude 波峰与波谷的幅度差
         */
        public final void processRr(double rr, double amplitude)
        {
            this.sum += rr;
            int n = this.allRr.size();
            double meanRr = this.sum / (double) n;
            // Beats per second: at 125 Hz, msPerSample 8 and a mean of 100 samples give 1000 / 800
            // = 1.25.
            this.heartRate = 1000.0D / ((double) msPerSample * meanRr);
            // previousRr is 0 only before the first interval, since accepted intervals are
            // positive. n intervals give n - 1 differences.
            if (this.previousRr != 0.0D)
            {
                this.sumSqDiff += Math.pow(rr - this.previousRr, 2.0D);
            }

            this.previousRr = rr;
            int mn;
            double rmssdSamples;
            // The time-domain values are refreshed only on every fifth interval.
            if (n % 5 == 0)
            {
                // For example, 7500 / 100 samples = 75 beats per minute.
                mn = (int) ((double) samplesPerMinute / meanRr);
                if (lastMeanHr != mn)
                {
                    lastMeanHr = mn;
                    this.sendMessage(601, mn);
                    if (this.bpm >= 40 && this.bpm <= 120)
                    {
                        this.sendMessage(605, clampScore(this.bpm, mn));
                    }
                }

                double sd = 0.0D;
                double interval;
                // Sums squared deviations of every interval from the current mean.
                for (Iterator<Double> iterator = this.allRr.iterator(); iterator.hasNext(); sd += Math.pow(interval - meanRr, 2.0D))
                {
                    interval = iterator.next();
                }

                // Population SD over n intervals, converted to ms and truncated; with sd / n = 25
                // and msPerSample 8, sqrt gives 5 and the result is 40 ms.
                double sdnn = (double) msPerSample * Math.sqrt(sd / (double) n);
                int sdnnMs = (int) sdnn;
                if (lastSdnn != sdnnMs)
                {
                    lastSdnn = sdnnMs;
                    this.sendMessage(602, sdnnMs);
                }

                // n is at least 5 here, so n - 1 cannot be zero.
                rmssdSamples = Math.sqrt(this.sumSqDiff / (double) (n - 1));
                double rmssd = (double) msPerSample * rmssdSamples;
                int rmssdMs = (int) rmssd;
                if (lastRmssd != rmssdMs)
                {
                    lastRmssd = rmssdMs;
                    this.sendMessage(603, rmssdMs);
                }

                DebugLog.error("HRVCal", "toCalTimeDomain meanHR:" + mn + ", sdnn:" + sdnnMs + ", rmssd:" + rmssdMs);
            }

            double medianRr;
            double medianDiff;
            if (this.sampleCount < this.rrWindow.length)
            {
                this.rrWindow[this.sampleCount] = rr;
                this.diffWindow[this.sampleCount] = amplitude;
                ++this.sampleCount;
            } else
            {
                System.arraycopy(this.rrWindow, 1, this.rrWindow, 0, this.rrWindow.length - 1);
                this.rrWindow[this.rrWindow.length - 1] = rr;
                System.arraycopy(this.diffWindow, 1, this.diffWindow, 0, this.diffWindow.length - 1);
                this.diffWindow[this.diffWindow.length - 1] = amplitude;
            }

            // Sorted copies leave the windows in arrival order; index 15 is the middle of 31
            // values.
            if (this.sampleCount == this.rrWindow.length)
            {
                double[] copyRr = this.rrWindow.clone();
                double[] copyDiff = this.diffWindow.clone();
                Arrays.sort(copyRr);
                medianRr = copyRr[15];
                Arrays.sort(copyDiff);
                medianDiff = copyDiff[15];
            } else
            {
                medianRr = 0.0D;
                medianDiff = 0.0D;
            }

            // Zero only until 31 intervals have arrived, since accepted intervals are positive
            // and amplitudes at least 200.
            if (medianRr != 0.0D && medianDiff != 0.0D)
            {
                // A 0 in the min/max fields means unset.
                this.sumMedianRr += medianRr;
                this.sumMedianDiff += medianDiff;
                ++this.pairCount;
                if (this.maxRr == 0.0D || this.maxRr < medianRr)
                {
                    this.maxRr = medianRr;
                }

                if (this.minRr == 0.0D || this.minRr > medianRr)
                {
                    this.minRr = medianRr;
                }

                if (this.maxDiff == 0.0D || this.maxDiff < medianDiff)
                {
                    this.maxDiff = medianDiff;
                }

                if (this.minDiff == 0.0D || this.minDiff > medianDiff)
                {
                    this.minDiff = medianDiff;
                }

                // Needs spread in both ranges, otherwise the normalizing divisions below would
                // divide by zero.
                if (this.maxRr != this.minRr && this.maxDiff != this.minDiff)
                {
                    // Maps the mean of the medians into 0..1 between the smallest and largest
                    // median seen.
                    double normalizedRr = (this.sumMedianRr / this.pairCount - this.minRr) / (this.maxRr - this.minRr);
                    double normalizedDiff = (this.sumMedianDiff / this.pairCount - this.minDiff) / (this.maxDiff - this.minDiff);
                    if (normalizedRr > 0.0D && normalizedDiff > 0.0D)
                    {
                        // For example, normalizedRr 0.5 and normalizedDiff 0.2 give 100 - (0.15 +
                        // 0.14) * 100 = 71.
                        mn = (int) (100.0D - (0.3D * normalizedRr + 0.7D * normalizedDiff) * 100.0D);
                        DebugLog.error("HRVCal", "toCalTimeDomain psi:" + mn);
                        if (this.lastPsi != mn)
                        {
                            this.lastPsi = mn;
                            this.sendMessage(604, mn);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据基准心率与当前心率之差计算0~3的分值
     */
    public static double clampScore(double baseBpm, double meanHr)
    {
        // For example, base 70 and mean 81 give (81 - 70) / 5.5 = 2 before rounding; a mean below
        // the base yields 0.
        double score = MathUtil.round(2, (meanHr - baseBpm) / 5.5);
        if (score < 0.0)
        {
            return 0.0;
        }
        if (score > 3.0)
        {
            return 3.0;
        }
        return score;
    }


    public static class RrSample
    {
        /**
         * interval is in samples; value is the peak-minus-trough amplitude.
         */
        public final double interval;
        public final double value;

        public RrSample(double interval, double value)
        {
            this.interval = interval;
            this.value = value;
        }
    }

    public void addSample(int sample)
    {
        synchronized (sampleQueue)
        {
            sampleQueue.add(sample);
            // Notifies only when idle, because the analyzer thread waits only then.
            if (idle)
            {
                idle = false;
                sampleQueue.notify();
            }
        }
    }
}
