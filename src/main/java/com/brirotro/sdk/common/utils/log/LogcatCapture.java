/*
 * Captures logcat lines for one tag and hands each line to a listener. startMonitor sets the
 * started flag, subscribes an observer that runs each Runnable pushed into a serialized subject,
 * and then pushes one task that runs the logcat command and feeds its lines to the listener.
 * stopMonitor clears the flag, completes and replaces the subject, and disposes the subscription.
 * The volatile started flag is shared by these calls and the reading loop, so a stop ends the
 * loop. Callbacks come as onStart, then onLogcatUpdate for each line; onComplete comes only from
 * stopMonitor.
 */
package com.brirotro.sdk.common.utils.log;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import com.brirotro.sdk.transformer.EventTransformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogcatCapture {

    /**
     * Shared by every instance; formats the current time for the -T start point.
     */
    private static SimpleDateFormat logCatDate = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private static final String ANDROID_LOG_TIME_FORMAT = "MM-dd kk:mm:ss.SSS";

    /**
     * Serialized, so pushes from different threads reach the observer one at a time; it is
     * replaced after each stop because a completed subject delivers nothing more.
     */
    private Subject<Runnable> subject = PublishSubject.<Runnable>create().toSerialized();
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Volatile, so a stop made on one thread is seen by the reading loop if that loop runs on
     * another thread.
     */
    private volatile boolean started;

    public LogcatListener listener;

    public LogcatCapture(LogcatListener listener) {
        this.listener = listener;
    }

    private void executeCommand(String tag) {
        listener.onStart();
        Process process;
        BufferedReader reader = null;
        try {
            // dump main-buffer lines for the given tag logged since now, silencing all other tags
            List<String> commands = new ArrayList<>();
            commands.add("logcat");
            commands.add("-bmain");
            commands.add("-vtime");
            commands.add("-s");
            // -d makes logcat dump the matching lines and exit instead of following the log, so
            // the loop also ends once the dump has been read.
            commands.add("-d");
            // The start time uses the same pattern as logcat's own time output, "MM-dd
            // HH:mm:ss.SSS", where HH counts hours 0-23.
            commands.add("-T" + logCatDate.format(new Date()));
            commands.add(tag + ":V");
            commands.add("*:S");
            process = new ProcessBuilder().command(commands).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // started is checked after each line is read, so after a stop the next line is dropped
            // and the loop ends; an empty dump produces no update.
            while ((line = reader.readLine()) != null && started) {
                listener.onLogcatUpdate(line);
            }
        } catch (Exception e) {
            // Any failure, including a command that cannot start, is logged; the reader, if it was
            // opened, is still closed below.
            LogUtils.e(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startMonitor(String tag) {
        // A second start while running is ignored, so each instance runs one command at a time.
        if (started) {
            return;
        }
        started = true;
        // The observer subscribes before the task is pushed because a PublishSubject delivers only
        // to observers that are already subscribed.
        subject.compose(new EventTransformer())
                .subscribe(new Observer<Runnable>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Runnable runnable) {
                        runnable.run();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        subject.onNext(() -> executeCommand(tag));
    }

    public void stopMonitor() {
        if (!started) {
            return;
        }
        started = false;
        // Completing ends the current stream; the fresh subject lets a later startMonitor
        // subscribe and push again.
        subject.onComplete();
        subject = PublishSubject.<Runnable>create().toSerialized();
        // Disposes the subscription that onSubscribe added.
        disposables.clear();
        listener.onComplete();
    }

    public interface LogcatListener {
        /**
         * onStart and onComplete default to no-ops, so only onLogcatUpdate has to be implemented.
         */
        default void onStart() {

        }

        void onLogcatUpdate(String update);

        default void onComplete() {

        }
    }
}
