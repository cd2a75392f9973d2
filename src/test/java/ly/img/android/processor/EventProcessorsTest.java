/*
 * Compiles small modules from source text with the event processors, loads the generated
 * PESDKEvents class and checks its behaviour by firing events at listeners. Each test builds a
 * module with ModuleCompiler, wraps its events class in the Events helper, registers listener
 * instances and fires events by constant name. The Events helper also owns a StateHandler.
 * Listener sources come from the listener helper, which gives every listener a public calls list
 * that its methods append to and the assertions read back. The generated classes exist only in
 * each module's class loader, so every call on them goes through reflection.
 */
package ly.img.android.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v8.renderscript.RenderScript;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ly.img.android.pesdk.backend.model.state.manager.EventHandlerInterface;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.processor.ModuleCompiler.Module;

import org.junit.Test;

public class EventProcessorsTest {
  /**
   * Every test that loads a PESDKEvents class compiles a BuildConfig in the same package as that
   * class.
   */
  private static final String BUILD_CONFIG = "package ly.img.android; public final class BuildConfig {}";
  /**
   * LayerState declares two events, yet the expected id map gives it three, adding
   * LayerState_STATE_REVERTED.
   */
  private static final String LAYER_STATE = """
      package ly.img.android;
      import ly.img.android.pesdk.annotations.StateEvents;
      public class LayerState {
        @StateEvents
        public enum Event { SELECTED, MOVED }
      }
      """;
  /**
   * ColorState declares STATE_REVERTED itself, and the expected id map still holds it only once,
   * next to CHANGED.
   */
  private static final String COLOR_STATE = """
      package ly.img.android;
      import ly.img.android.pesdk.annotations.StateEvents;
      public class ColorState {
        @StateEvents
        public enum Event { CHANGED, STATE_REVERTED }
      }
      """;

  /**
   * Builds a listener source in ly.img.android from a class header and a member body. The calls
   * list is a CopyOnWriteArrayList because main-thread and delayed methods add to it from other
   * threads while the test reads it.
   */
  private static String listener(String header, String body) {
    return "package ly.img.android;\n"
        + "import ly.img.android.pesdk.annotations.OnEvent;\n"
        + header + " {\n"
        + "  public final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();\n"
        + body + "}\n";
  }

  /**
   * Compiles a first module, with no earlier module and no extra javac options.
   */
  private static Module compile(String... sources) throws Exception {
    return ModuleCompiler.compile(null, List.of(), sources);
  }

  /** The runtime's part: a state handler and the module's generated events class. */
  private static final class Events {
    /**
     * One handler per Events. It creates each state model on first request and caches it, so
     * state() returns the same objects the listener methods received.
     */
    final StateHandler handler = new StateHandler();
    /**
     * Typed as Object because PESDKEvents is loaded from the module's own class loader and cannot
     * be named in this source.
     */
    final Object events;
    final Module module;

    /**
     * Constructs mainPackage.PESDKEvents with the handler, then sets it as the handler's event
     * handler, so each refers to the other before any listener is registered.
     */
    Events(Module module, String mainPackage) throws Exception {
      this.module = module;
      events = module.load(mainPackage + ".PESDKEvents").getConstructor(StateHandler.class).newInstance(handler);
      // The cast succeeds because the module loader delegates to the test's loader, so both see
      // the same EventHandlerInterface.
      handler.setEventHandler((EventHandlerInterface) events);
    }

    /**
     * For modules whose BuildConfig is in ly.img.android.
     */
    Events(Module module) throws Exception {
      this(module, "ly.img.android");
    }

    /**
     * Loads the class by name, creates it with its no-argument constructor and passes it to
     * register(Object). It returns the instance so its calls list can be read.
     */
    Object newListener(String className) throws Exception {
      Object listener = module.load(className).getConstructor().newInstance();
      events.getClass().getMethod("register", Object.class).invoke(events, listener);
      return listener;
    }

    void unregister(Object listener) throws Exception {
      events.getClass().getMethod("unregister", Object.class).invoke(events, listener);
    }

    /**
     * Reads the id from the public static int constant named by event, then dispatches it through
     * onStateChangeEvent(int). For example, LayerState_SELECTED gives 2 when ColorState is also
     * compiled.
     */
    void fire(String event) throws Exception {
      int id = events.getClass().getField(event).getInt(null);
      events.getClass().getMethod("onStateChangeEvent", int.class).invoke(events, id);
    }

    /**
     * Returns the handler's cached model for the class, so the test can build the strings the
     * listeners wrote from the same objects.
     */
    Object state(String className) throws Exception {
      return handler.getStateModel(module.load(className));
    }
  }

  /**
   * Reads the public calls field that the listener helper puts in every listener source; the
   * unchecked cast matches that field's declared type.
   */
  @SuppressWarnings("unchecked")
  private static List<String> calls(Object listener) throws Exception {
    return (List<String>) listener.getClass().getField("calls").get(listener);
  }

  /**
   * Queues a marker on the single MainThread executor and waits for it. Tasks run one after
   * another there, so anything queued by an earlier fire has finished too. Fails after five
   * seconds.
   */
  private static void awaitMainThread() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
      @Override
      public void run() {
        done.countDown();
      }
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  @Test
  public void stateEventsClassListsTheEventsOfEveryStateClass() throws Exception {
    Module module = compile(BUILD_CONFIG, LAYER_STATE, COLOR_STATE);
    Events events = new Events(module);
    Class<?> eventsClass = events.events.getClass();

    // Ids run per state class, each class's events in declaration order: ColorState takes 0 and 1,
    // LayerState 2 to 4.
    Map<String, Integer> ids = Map.of("ColorState_CHANGED", 0, "ColorState_STATE_REVERTED", 1,
        "LayerState_SELECTED", 2, "LayerState_MOVED", 3, "LayerState_STATE_REVERTED", 4);
    assertEquals(ids, ((EventHandlerInterface) events.events).getIdMap());
    for (Map.Entry<String, Integer> event : ids.entrySet()) {
      assertEquals(event.getValue(), eventsClass.getField(event.getKey()).get(null));
      // Each event must also have a $EventCall class and a _MainThread variant in the events
      // package; loading either fails the test if it is absent.
      module.load("ly.img.android.events.$EventCall_" + event.getKey());
      module.load("ly.img.android.events.$EventCall_" + event.getKey() + "_MainThread");
    }
    Class<?> layerState = module.load("ly.img.android.LayerState");
    // LayerState's observer offset is its first id, 2; a class without events gives -1.
    assertEquals(2, eventsClass.getMethod("getObserverOffset", Class.class).invoke(events.events, layerState));
    assertEquals(-1, eventsClass.getMethod("getObserverOffset", Class.class).invoke(events.events, Object.class));
    // $EventSet has a getter per state class that returns that state class.
    assertEquals(layerState, module.load("ly.img.android.events.$EventSet").getDeclaredMethod("getLayerState").getReturnType());
    // No listener classes are compiled, so the accessor map is empty.
    assertEquals(Map.of(), module.load("ly.img.android.events.$EventAccessorMap").getField("classAccessorsMap").get(null));
    // Without the useAndroidX option, the generated class carries the support library Keep
    // annotation.
    assertTrue(module.generatedSource("ly.img.android.PESDKEvents").contains("@android.support.annotation.Keep"));
  }

  @Test
  public void listenerMethodsGetTheStateModelsOfTheirEventsUntilUnregistered() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, COLOR_STATE, listener("public class Listener", """
          @OnEvent(PESDKEvents.LayerState_SELECTED)
          public void onSelected(LayerState layer) { calls.add("onSelected " + layer); }
          @OnEvent(value = {PESDKEvents.LayerState_MOVED, PESDKEvents.ColorState_CHANGED})
          public void onChange(LayerState layer, ColorState color) { calls.add("onChange " + layer + " " + color); }
        """)));
    // A listener method receives the models of the parameters it declares, whichever of its events
    // fired. Here CHANGED calls onChange with both the LayerState and ColorState models.
    Object listener = events.newListener("ly.img.android.Listener");
    events.fire("LayerState_SELECTED");
    events.fire("ColorState_CHANGED");
    Object layer = events.state("ly.img.android.LayerState");
    Object color = events.state("ly.img.android.ColorState");
    assertEquals(List.of("onSelected " + layer, "onChange " + layer + " " + color), calls(listener));

    // After unregistering, MOVED, one of onChange's events, adds nothing, so the list stays at
    // two.
    events.unregister(listener);
    events.fire("LayerState_MOVED");
    assertEquals(2, calls(listener).size());
  }

  @Test
  public void unregisterStopsAnEarlierListenerOfTheSameClass() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, listener("public class Listener", """
          @OnEvent(PESDKEvents.LayerState_SELECTED)
          public void onSelected(LayerState layer) { calls.add("onSelected"); }
        """)));
    // Two instances of one class. Unregistering the first must leave the second, registered later,
    // still called.
    Object first = events.newListener("ly.img.android.Listener");
    Object second = events.newListener("ly.img.android.Listener");
    events.unregister(first);
    events.fire("LayerState_SELECTED");
    assertEquals(List.of(), calls(first));
    assertEquals(List.of("onSelected"), calls(second));
  }

  @Test
  public void moduleBuiltOnAnEarlierModuleTakesItsEventsStatesInitAndListeners() throws Exception {
    // The first module supplies R, the LayerState events, a listener, and an INIT class that keeps
    // the settings holder it is constructed with.
    Module first = compile(BUILD_CONFIG, "package ly.img.android; public final class R {}", LAYER_STATE,
        listener("public class Listener", """
              @OnEvent(PESDKEvents.LayerState_SELECTED)
              public void onSelected(LayerState layer) { calls.add("onSelected " + layer); }
            """), """
            package ly.img.android;
            import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
            public class INIT {
              public static SettingsHolderInterface settingsHolder;
              public INIT(SettingsHolderInterface settingsHolder) { INIT.settingsHolder = settingsHolder; }
            }
            """);
    // Built on the first module: its classes join the class path and its loader becomes the
    // parent, so com.example.PESDKEvents also covers LayerState and the earlier listener.
    Module second = ModuleCompiler.compile(first, List.of(),
        "package com.example; public final class BuildConfig {}",
        "package ly.img.android; public final class R {}", """
            package com.example;
            import ly.img.android.pesdk.annotations.StateEvents;
            public class CropState {
              @StateEvents
              public enum Event { CROPPED }
            }
            """, """
            package com.example;
            import ly.img.android.LayerState;
            import ly.img.android.pesdk.annotations.OnEvent;
            public class CropListener {
              public final java.util.List<String> calls = new java.util.ArrayList<>();
              @OnEvent(PESDKEvents.CropState_CROPPED)
              public void onCropped(CropState crop, LayerState layer) { calls.add("onCropped " + crop + " " + layer); }
            }
            """);
    Events events = new Events(second, "com.example");
    // The merged id map gives the new CropState ids 0 and 1, and the earlier LayerState 2 to 4.
    assertEquals(Map.of("CropState_CROPPED", 0, "CropState_STATE_REVERTED", 1,
        "LayerState_SELECTED", 2, "LayerState_MOVED", 3, "LayerState_STATE_REVERTED", 4),
        ((EventHandlerInterface) events.events).getIdMap());

    SettingsHolderInterface settingsHolder = new SettingsHolderInterface() {
    };
    // init(SettingsHolderInterface) has to lead to the first module's INIT being built with this
    // holder, which INIT stores in its static field.
    events.events.getClass().getMethod("init", SettingsHolderInterface.class).invoke(events.events, settingsHolder);
    assertSame(settingsHolder, second.load("ly.img.android.INIT").getField("settingsHolder").get(null));

    // A listener from the first module still gets events through the second module's events class.
    // CropListener receives both its CropState and the earlier LayerState model.
    Object earlierListener = events.newListener("ly.img.android.Listener");
    Object cropListener = events.newListener("com.example.CropListener");
    events.fire("LayerState_SELECTED");
    events.fire("CropState_CROPPED");
    Object layer = events.state("ly.img.android.LayerState");
    assertEquals(List.of("onSelected " + layer), calls(earlierListener));
    assertEquals(List.of("onCropped " + events.state("com.example.CropState") + " " + layer), calls(cropListener));
  }

  @Test
  public void renderScriptAliasExtendsTheVersionedBinding() throws Exception {
    String binding = """
        package com.example;
        @ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER
        public class ScriptC_blur_v1_2_3 {
          public ScriptC_blur_v1_2_3(android.support.v8.renderscript.RenderScript rs) {}
        }
        """;
    // The binding alone needs no BuildConfig. The processor adds ScriptC_blur, the name without
    // the version suffix, as a subclass of the binding.
    Module module = compile(binding);
    Class<?> alias = module.load("com.example.ScriptC_blur");
    assertEquals(module.load("com.example.ScriptC_blur_v1_2_3"), alias.getSuperclass());
    // The alias offers the binding's RenderScript constructor.
    alias.getConstructor(RenderScript.class).newInstance(new RenderScript());

    // Without the master annotation, no alias source is written.
    Module withoutMaster = compile(binding.replace("@ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER", ""));
    assertFalse(new File(withoutMaster.generated, "com/example/ScriptC_blur.java").exists());
  }

  @Test
  public void stateRevertedCallsEveryListenerOfItsStateClassButThoseIgnoringReverts() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, COLOR_STATE, listener("public class Listener", """
          @OnEvent(PESDKEvents.LayerState_SELECTED)
          public void onSelected() { calls.add("onSelected"); }
          @OnEvent(value = PESDKEvents.ColorState_CHANGED, ignoreReverts = true)
          public void onColor() { calls.add("onColor"); }
        """)));
    Object listener = events.newListener("ly.img.android.Listener");
    // A STATE_REVERTED event calls every method that listens to any event of its state class, here
    // onSelected. Methods with ignoreReverts, here onColor, are skipped.
    events.fire("LayerState_STATE_REVERTED");
    events.fire("ColorState_STATE_REVERTED");
    assertEquals(List.of("onSelected"), calls(listener));
  }

  @Test
  public void doInitCallCallsOnRegistrationOnlyWhenOneOfItsEventsHasFired() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, listener("public class Listener", """
          @OnEvent(value = {PESDKEvents.LayerState_MOVED, PESDKEvents.LayerState_SELECTED}, doInitCall = true)
          public void onAny() { calls.add("onAny"); }
          @OnEvent(value = PESDKEvents.LayerState_MOVED, doInitCall = true)
          public void onMoved() { calls.add("onMoved"); }
          @OnEvent(PESDKEvents.LayerState_SELECTED)
          public void onSelected() { calls.add("onSelected"); }
        """)));
    // Only SELECTED fires before registration, so onAny, the only doInitCall method listing it,
    // runs at registration. onMoved waits for MOVED, and onSelected has no doInitCall.
    events.fire("LayerState_SELECTED");
    assertEquals(List.of("onAny"), calls(events.newListener("ly.img.android.Listener")));
  }

  @Test
  public void mainThreadAndUiThreadMethodsRunOnTheMainThread() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, listener("public class Listener", """
          String thread() { return Thread.currentThread().getName(); }
          @OnEvent(PESDKEvents.LayerState_SELECTED) @android.support.annotation.MainThread
          public void onMain() { calls.add("onMain " + thread()); }
          @OnEvent(PESDKEvents.LayerState_SELECTED) @android.support.annotation.UiThread
          public void onUi() { calls.add("onUi " + thread()); }
          @OnEvent(PESDKEvents.LayerState_SELECTED)
          public void onCaller() { calls.add("onCaller " + thread()); }
        """)));
    Object listener = events.newListener("ly.img.android.Listener");
    events.fire("LayerState_SELECTED");
    // onCaller runs on the firing thread, while the MainThread and UiThread methods are queued on
    // the MainThread executor, so the test waits for that executor.
    awaitMainThread();
    // Sorted because the order across the two threads is not fixed.
    assertEquals(List.of("onCaller " + Thread.currentThread().getName(), "onMain MainThread", "onUi MainThread"),
        calls(listener).stream().sorted().collect(Collectors.toList()));
  }

  @Test
  public void triggerDelayCallsOnceAfterTheLastEventOfABurst() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, listener("public class Listener", """
          @OnEvent(value = PESDKEvents.LayerState_MOVED, triggerDelay = 500)
          public void onMoved(LayerState layer) { calls.add("onMoved " + layer); }
        """)));
    Object listener = events.newListener("ly.img.android.Listener");
    // Three MOVED events 50 ms apart each restart the 500 ms countdown, so nothing has run right
    // after the burst.
    for (int i = 0; i < 3; i++) {
      events.fire("LayerState_MOVED");
      Thread.sleep(50);
    }
    assertEquals(List.of(), calls(listener));
    // 1.5 s later, the method has run once, with the LayerState model.
    Thread.sleep(1500);
    assertEquals(List.of("onMoved " + events.state("ly.img.android.LayerState")), calls(listener));
  }

  @Test
  public void subclassAccessorKeepsTheListenersOfItsSuperclass() throws Exception {
    Events events = new Events(compile(BUILD_CONFIG, LAYER_STATE, COLOR_STATE,
        listener("public class Base", """
              @OnEvent(PESDKEvents.LayerState_SELECTED)
              public void onSelected() { calls.add("onSelected"); }
            """),
        """
            package ly.img.android;
            import ly.img.android.pesdk.annotations.OnEvent;
            public class Sub extends Base {
              @OnEvent(PESDKEvents.ColorState_CHANGED)
              public void onColor() { calls.add("onColor"); }
            }
            """,
        "package ly.img.android; public class SubOfSub extends Sub {}"));
    // Sub's generated accessor extends Base's accessor, so Sub keeps Base's listener method.
    // SubOfSub declares none of its own and still gets both.
    assertTrue(events.module.generatedSource("ly.img.android.$Sub_EventAccessor").contains("extends ly.img.android.$Base_EventAccessor"));
    // Each class gets a fresh instance with its own list, so each expects exactly two calls, in
    // firing order.
    for (String className : List.of("ly.img.android.Sub", "ly.img.android.SubOfSub")) {
      Object listener = events.newListener(className);
      events.fire("LayerState_SELECTED");
      events.fire("ColorState_CHANGED");
      assertEquals(List.of("onSelected", "onColor"), calls(listener));
    }
  }

  @Test
  public void useAndroidXKeepsTheConstructorsWithTheAndroidXAnnotation() throws Exception {
    // The useAndroidX processor option, passed to javac with -A, switches the Keep annotation to
    // the androidx package.
    Module module = ModuleCompiler.compile(null, List.of("-AuseAndroidX=1"), BUILD_CONFIG, LAYER_STATE);
    String source = module.generatedSource("ly.img.android.PESDKEvents");
    assertTrue(source.contains("@androidx.annotation.Keep"));
    assertFalse(source.contains("@android.support.annotation.Keep"));
  }
}
