package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that is called when one of its events fires. The events are the int constants
 * of the generated events class, e.g. {@code @OnEvent(PESDKEvents.LayerState_SELECTED)}.
 * Kept in class files, so a later module finds the listeners of a superclass in a jar.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface OnEvent {
  int[] value();

  boolean ignoreReverts() default false;

  /**
   * On register, calls the method if one of its events already fired.
   */
  boolean doInitCall() default false;

  /**
   * Milliseconds; nonzero calls once after a burst of events ends.
   */
  int triggerDelay() default 0;
}
