/*
 * Listener with two event methods that print the LayerState they get. onSelected runs for
 * SELECTED; onChanged runs for SELECTED or MOVED but, through ignoreReverts, skips LayerState's
 * revert event.
 */
package ly.img.android;

import ly.img.android.pesdk.annotations.OnEvent;

public class LayerListener {
  @OnEvent(PESDKEvents.LayerState_SELECTED)
  public void onSelected(LayerState layerState) {
    System.out.println("  LayerListener.onSelected(" + layerState + ")");
  }

  @OnEvent(value = {PESDKEvents.LayerState_SELECTED, PESDKEvents.LayerState_MOVED}, ignoreReverts = true)
  public void onChanged(LayerState layerState) {
    System.out.println("  LayerListener.onChanged(" + layerState + ")");
  }
}
