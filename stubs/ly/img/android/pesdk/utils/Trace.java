// Stand-in for the runtime library of the generated code, which is not part of this project.
package ly.img.android.pesdk.utils;

public class Trace {
}
