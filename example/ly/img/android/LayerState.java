/*
 * State class whose StateEvents enum names its two events, SELECTED and MOVED.
 */
package ly.img.android;

import ly.img.android.pesdk.annotations.StateEvents;

public class LayerState {
  @StateEvents
  public enum Event {
    SELECTED,
    MOVED
  }
}
