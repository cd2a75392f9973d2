// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.utils;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hands an object to its callback once, when that object's countdown runs out; setting the
 * timeout again restarts the countdown.
 */
public class TimeOutObject<T> {
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "TimeOutObject");
    thread.setDaemon(true);
    return thread;
  });

  private final HashMap<T, Object> countdowns = new HashMap<>();
  private Callback<T> callback;

  public TimeOutObject<T> setCallback(Callback<T> callback) {
    this.callback = callback;
    return this;
  }

  public synchronized void setTimeOut(int milliseconds, final T object) {
    final Object countdown = new Object();
    countdowns.put(object, countdown);
    TIMER.schedule(() -> {
      if (runOut(object, countdown)) {
        callback.onTimeOut(object);
      }
    }, milliseconds, TimeUnit.MILLISECONDS);
  }

  private synchronized boolean runOut(T object, Object countdown) {
    return countdowns.remove(object, countdown);
  }

  public interface Callback<T> {
    void onTimeOut(T object);
  }
}
