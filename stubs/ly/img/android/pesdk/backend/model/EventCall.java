// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.backend.model;

public interface EventCall {
  void call(Iterable<Object> eventCall);
}
