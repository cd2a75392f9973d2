package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the generated events class and the generated accessor map.
 */
@Target(ElementType.TYPE)
public @interface EventDispatcher {
}
