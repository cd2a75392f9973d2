// Stand-in for the RenderScript runtime, which is not part of this project; only named.
package android.support.v8.renderscript;

/**
 * Constructible with new here, unlike the library's RenderScript, which is made through
 * RenderScript.create.
 */
public class RenderScript {
}
