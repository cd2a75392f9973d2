// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of weakly held objects; iteration gives those still alive and is safe while another
 * thread adds.
 */
public class WeakCallSet<T> implements Iterable<T> {
  private final CopyOnWriteArrayList<WeakReference<T>> references = new CopyOnWriteArrayList<>();

  public synchronized void add(T object) {
    for (WeakReference<T> reference : references) {
      if (reference.get() == object) {
        return;
      }
    }
    references.add(new WeakReference<>(object));
  }

  public synchronized void remove(T object) {
    for (WeakReference<T> reference : references) {
      T held = reference.get();
      if (held == null || held == object) {
        references.remove(reference);
      }
    }
  }

  @Override
  public Iterator<T> iterator() {
    ArrayList<T> alive = new ArrayList<>();
    for (WeakReference<T> reference : references) {
      T held = reference.get();
      if (held != null) {
        alive.add(held);
      }
    }
    return alive.iterator();
  }
}
