/*
 * Versioned ScriptC binding; its master annotation makes the build generate a ScriptC_blur
 * subclass as alias.
 */
package ly.img.android;

import android.support.v8.renderscript.RenderScript;

import ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER;

@RENDERSCRIPT_VERSION_MASTER
public class ScriptC_blur_v1_2_3 {
  public ScriptC_blur_v1_2_3(RenderScript rs) {
  }
}
