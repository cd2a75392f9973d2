package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Used on a type in a compile whose versioned ScriptC bindings get an alias without the version.
 */
@Target(ElementType.TYPE)
public @interface RENDERSCRIPT_VERSION_MASTER {
}
