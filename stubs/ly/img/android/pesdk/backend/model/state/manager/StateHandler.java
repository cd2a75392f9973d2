// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashMap;

/**
 * Holds one instance of each state model and answers event ids by name from the generated events
 * class it is given.
 */
public class StateHandler {
  private final HashMap<Class<?>, Object> stateModels = new HashMap<>();
  private EventHandlerInterface eventHandler;

  public void setEventHandler(EventHandlerInterface eventHandler) {
    this.eventHandler = eventHandler;
  }

  public int findId(String name) {
    return eventHandler.getIdMap().get(name);
  }

  public synchronized <T> T getStateModel(Class<T> type) {
    Object stateModel = stateModels.get(type);
    if (stateModel == null) {
      try {
        stateModel = type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create state model " + type.getName(), e);
      }
      stateModels.put(type, stateModel);
    }
    return type.cast(stateModel);
  }
}
