package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the enum, nested in a state class, that lists the events of that state class.
 */
@Target(ElementType.TYPE)
public @interface StateEvents {
}
