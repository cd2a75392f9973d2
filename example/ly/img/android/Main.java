package ly.img.android;

import android.support.v8.renderscript.RenderScript;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Does the runtime's part: creates the state handler and the generated events class, registers a
 * listener, fires events and creates the RenderScript alias.
 */
public class Main {
  public static void main(String[] args) {
    StateHandler stateHandler = new StateHandler();
    PESDKEvents events = new PESDKEvents(stateHandler);
    // The handler answers ids by name through the events class it is given.
    stateHandler.setEventHandler(events);
    events.register(new LayerListener());

    // LayerState_STATE_REVERTED is added by the processor; it reaches onSelected but not
    // onChanged.
    for (String event : new String[]{"LayerState_SELECTED", "LayerState_MOVED", "LayerState_STATE_REVERTED"}) {
      System.out.println("fired " + event + ":");
      events.onStateChangeEvent(events.getIdMap().get(event));
    }

    // ScriptC_blur exists only because ScriptC_blur_v1_2_3 carries RENDERSCRIPT_VERSION_MASTER.
    ScriptC_blur blur = new ScriptC_blur(new RenderScript());
    System.out.println("ScriptC_blur extends " + blur.getClass().getSuperclass().getName());
  }
}
