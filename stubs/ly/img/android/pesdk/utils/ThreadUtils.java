// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each MainThreadRunnable, one after another, on one thread that stands in for the main
 * thread.
 */
public class ThreadUtils {
  private static final ExecutorService MAIN_THREAD = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "MainThread");
    thread.setDaemon(true);
    return thread;
  });

  public static void runOnMainThread(MainThreadRunnable runnable) {
    MAIN_THREAD.execute(runnable);
  }

  public abstract static class MainThreadRunnable implements Runnable {
  }
}
