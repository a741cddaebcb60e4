/*
 * Checks that task events raised through the static Dispatcher on a worker thread reach every
 * listener in ListenerRegistry on the main looper. Delivery still works when a listener removes
 * itself from inside its own callback. Each listener appends a line to calls saying whether it ran
 * on the main looper, so one list comparison checks order, thread and who heard which event.
 */
package com.brirotro.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.records.RecordItem;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenerRegistryTest {
  private final List<String> calls = new ArrayList<>();

  private Dispatcher.TaskListener listener(String name, boolean removeOnStart) {
    return new Dispatcher.TaskListener() {
      @Override public void onProgress(int progress) { calls.add(name + " progress " + progress); }
      @Override public void onResult(RecordInfo recordInfo, List<RecordItem> fileList) {}
      @Override public void onStart() {
        calls.add(name + " start " + (Looper.myLooper() == Looper.getMainLooper()));
        // The first listener removes itself during this start event. The test expects the second
        // listener to still receive the same event and the first to miss the later failure.
        if (removeOnStart) ListenerRegistry.getInstance().removeTaskListener(this);
      }
      @Override public void onFinish() {}
      @Override public void onFailed() { calls.add(name + " failed"); }
    };
  }

  @Test
  public void taskEventsFromAWorkerReachEveryListenerOnTheMainThread() throws Exception {
    ListenerRegistry.getInstance().addTaskListener(listener("first", true));
    ListenerRegistry.getInstance().addTaskListener(listener("second", false));
    Thread worker = new Thread(() -> {
      Dispatcher.notifyTaskStarted();
      Dispatcher.notifyTaskFailed();
    });
    worker.start();
    worker.join();
    // Nothing is recorded while the worker runs, because the notifications are queued for the main
    // looper rather than called on the worker thread.
    assertEquals(0, calls.size());
    // Running the main looper's queued tasks delivers both events here, in the order they were
    // raised.
    shadowOf(Looper.getMainLooper()).idle();
    // The first listener removed itself while it was being called; the second still ran, and only
    // the second hears the next event.
    assertEquals(List.of("first start true", "second start true", "second failed"), calls);
  }
}
