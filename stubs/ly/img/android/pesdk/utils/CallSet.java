// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of strongly held objects; iterating is safe while another thread adds.
 */
public class CallSet<T> implements Iterable<T> {
  private final CopyOnWriteArraySet<T> objects = new CopyOnWriteArraySet<>();

  public void add(T object) {
    objects.add(object);
  }

  @Override
  public Iterator<T> iterator() {
    return objects.iterator();
  }
}
