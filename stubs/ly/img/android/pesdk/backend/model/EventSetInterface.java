// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.backend.model;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public interface EventSetInterface extends Iterable<Object> {
  void setHandler(StateHandler handler, boolean[] initStates);

  void add(Object object);

  void remove(Object object);
}
