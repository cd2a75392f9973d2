// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashMap;

public interface EventHandlerInterface {
  HashMap<String, Integer> getIdMap();
}
