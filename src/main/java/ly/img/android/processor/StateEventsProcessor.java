/*
 * Collects state events and writes the Java sources that dispatch them. Events come from two
 * places: the int constants of an existing PESDKEvents class found under each package that holds
 * an R class, and the enum constants of each type annotated with StateEvents, keyed by the simple
 * name of its enclosing state class. process gives every event a dense id. It then writes a pair
 * of call interfaces for each newly found event, an abstract $EventSet base class, and a
 * PESDKEvents dispatcher in the main package taken from BuildConfig. The generated PESDKEvents
 * carries EventDispatcher, which lets the next round see that generation already happened.
 */
package ly.img.android.processor;

import com.sun.source.util.Trees;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.annotations.StateEvents;

/**
 * EventDispatcher is listed because the generated PESDKEvents is annotated with it, so the round
 * that compiles that class still reaches process and hits the already-processed check.
 */
@SupportedAnnotationTypes({"ly.img.android.pesdk.annotations.StateEvents", "ly.img.android.pesdk.annotations.EventDispatcher"})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
@SupportedOptions({"useAndroidX", "finalPackage"})
public class StateEventsProcessor extends AbstractProcessor {
  public static final String EVENT_PACKAGE_SUFFIX = ".events";
  // Simple name of the generated abstract base class written into the events package by
  // createClassSource_EventSet.
  public static final String EVENT_SET_SUPER_CLASS_NAME = "$EventSet";
  public static final String EVENT_INTERFACES_PACKAGE = "ly.img.android.events";
  // An event named Foo_BAR gets the interfaces ly.img.android.events.$EventCall_Foo_BAR and
  // $EventCall_Foo_BAR_MainThread.
  public static final String EVENT_INTERFACES_PREFIX = "$EventCall_";
  public static final String BUILD_CONFIG_CLASS_NAME = "BuildConfig";
  // Each state class gets this event even when its annotated enum does not declare it.
  public static final String STATE_REVERT_EVENT = "STATE_REVERTED";

  public static final String MAIN_THREAD_SUFFIX = "_MainThread";

  public static final String EVENT_CLASS_NAME = "PESDKEvents";

  // Marks the private String constants in PESDKEvents that hold a state class's qualified name, so
  // a later run can rebuild classNameMap from an existing PESDKEvents.
  private static final String CLASS_PATH_PREFIX = "CLASS_";
  private static final String KEEP_ANNOTATION_ANDROID = "@android.support.annotation.Keep";
  private static final String KEEP_ANNOTATION_ANDROIDX = "@androidx.annotation.Keep";

  private boolean useAndroidX = false;

  private String keepAnnotation;
  private Messager messager;
  private Filer filer;
  private Trees trees;
  private ProcessingEnvironment processingEnv;
  private String finalPackageName;

  // Only the exact option value "1" selects the androidx Keep annotation; an absent or other value
  // selects the support library one.
  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);
    this.processingEnv = processingEnv;
    this.messager = processingEnv.getMessager();
    this.filer = processingEnv.getFiler();
    this.trees = Trees.instance(processingEnv);

    this.useAndroidX = "1".equals(processingEnv.getOptions().get("useAndroidX"));
    finalPackageName = processingEnv.getOptions().get("finalPackage");
    keepAnnotation = useAndroidX ? KEEP_ANNOTATION_ANDROIDX : KEEP_ANNOTATION_ANDROID;
  }

  // Pairs an event name with an id. Equality and hash use the name only, so a HashSet keeps the
  // first id seen for a name and later adds with the same name return false.
  private static final class EventInfo implements Comparable<EventInfo> {
    private final Integer id;
    private final String name;
    private final String className;

    /**
     * The trimmed name must contain an underscore, since indexOf returning -1 makes substring
     * throw StringIndexOutOfBoundsException. For Foo_BAR the className is Foo.
     */
    public EventInfo(String s, int index) {
      id = index;
      name = s.trim();

      className = name.substring(0, name.indexOf("_"));
    }


    /**
     * Orders by state class prefix, then by id, so each class's events sit next to each other. Two
     * different names with the same prefix and the same id compare as 0, and a TreeSet keeps only
     * the first.
     */
    @Override
    public int compareTo(EventInfo o) {
      int diff = className.compareTo(o.className);
      return equals(o) ? 0 : diff == 0 ? id.compareTo(o.id) : diff;
    }


    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      EventInfo that = (EventInfo) o;

      return name.equals(that.name);

    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }
  }

  // Resolves a canonical name through the element utilities, which see both sources in this
  // compilation and classes already on the classpath.
  public boolean classExists(String className) {
    return processingEnv.getElementUtils().getTypeElement(className) != null;
  }

  // Builds all generated source as strings in one pass, then writes it. Every path returns true,
  // claiming the supported annotations.
  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
    final String mainPackageName = getMainPackage(roundEnv);

    // No BuildConfig root element means there is no main package, so nothing is generated.
    if (mainPackageName == null) {
      return true;
    }

    // Already processed
    for (Element element : roundEnv.getRootElements()) {
      // Re-creating PESDKEvents would make the Filer throw on the duplicate file, so a round that
      // already contains it stops here.
      if (element.toString().equals(mainPackageName + "." + StateEventsProcessor.EVENT_CLASS_NAME)) {
        return true;
      }
    }

    String eventsPackageName = mainPackageName + StateEventsProcessor.EVENT_PACKAGE_SUFFIX;

    // The generated register and unregister methods read classAccessorsMap from this class. When
    // no OnEvent elements are in this round and the class is not on the classpath, an accessor map
    // is written through OnEventsProcessor with an empty package argument.
    if (roundEnv.getElementsAnnotatedWith(OnEvent.class).size() <= 0 && !classExists(eventsPackageName + "." + OnEventsProcessor.EVENT_ACCESSOR_MAP_CLASS_NAME)) {
      writeClassFile(eventsPackageName + "." + OnEventsProcessor.EVENT_ACCESSOR_MAP_CLASS_NAME, OnEventsProcessor.createAccessorMapSource(processingEnv, mainPackageName, "", roundEnv));
    }

    // Collect events
    HashSet<EventInfo> events = new HashSet<EventInfo>();
    // Next free id while collecting. The final ids are reassigned after sorting, so these values
    // only decide order within one state class.
    int eventCount = 0;

    String delegateAddCallerList = "";
    String delegateInit = "";
    String eventDelegateSource = "";

    TreeSet<EventInfo> sortedEvents = new TreeSet<EventInfo>();

    // Maps each state class's qualified name to the smallest id among its events, which is the
    // start of its contiguous id block.
    Map<String, Integer> offsets;
    // Maps a state class's simple name, the prefix of its event names, to its qualified name.
    final HashMap<String, String> classNameMap = new HashMap<String, String>();


    // Looks for PESDKEvents directly inside each package that holds an R class, so earlier
    // generated events and class names are carried over.
    Set<TypeElement> classes = searchClassSource(processingEnv, roundEnv, "", EVENT_CLASS_NAME);

    Set<TypeElement> pesdkClasses = ElementFilter.typesIn(roundEnv.getElementsAnnotatedWith(StateEvents.class));

    // scan through classes and find events
    for (TypeElement elem : classes) {
      for (Element e : elem.getEnclosedElements()) {


        if (e instanceof VariableElement) {
          VariableElement el = ((VariableElement) e);
          Set<Modifier> modifiers = el.getModifiers();

          // Existing event ids are the public static final int fields. With ids 0, 1, 2 in order,
          // eventCount goes max(0,1)=1, max(1,2)=2, max(2,3)=3, which ends just past the last id.
          if (modifiers.contains(Modifier.PUBLIC) && modifiers.contains(Modifier.STATIC) && modifiers.contains(Modifier.FINAL) && el.asType().getKind().equals(TypeKind.INT)) {
            // getConstantValue yields the compile-time value of the constant field, unboxed here
            // to an int.
            int value = (Integer) el.getConstantValue();
            events.add(new EventInfo(el.getSimpleName().toString(), value));
            eventCount = Math.max(value, eventCount + 1);

          } else if (modifiers.contains(Modifier.PRIVATE) && modifiers.contains(Modifier.FINAL) && modifiers.contains(Modifier.STATIC) && el.getSimpleName().toString().startsWith(CLASS_PATH_PREFIX)) {
            String stateClassName = el.getSimpleName().toString().substring(CLASS_PATH_PREFIX.length());
            classNameMap.put(stateClassName, (String) el.getConstantValue());
          }
        }


      }

    }

    // collect events
    for (TypeElement elem : pesdkClasses) {

      Element enclosingElement = elem.getEnclosingElement();

      // Only types nested in another type are used, because the enclosing type is the state class.
      // Types nested in any BuildConfig are skipped.
      if (!(enclosingElement instanceof TypeElement) || enclosingElement.toString().endsWith("." + BUILD_CONFIG_CLASS_NAME)) {
        continue;
      }

      String enclosedClassName = ((TypeElement) enclosingElement).getQualifiedName().toString();
      // For a qualified name such as a.b.Foo, the state class key is Foo.
      String stateClassName = parseClassName(enclosedClassName);
      classNameMap.put(stateClassName, enclosedClassName);

      List<VariableElement> fields = ElementFilter.fieldsIn(elem.getEnclosedElements());

      boolean isRevertEventFound = false;
      for (VariableElement e : fields) {
        if (e.getKind() == ElementKind.ENUM_CONSTANT) {
          // The element's toString is the constant's simple name, which makes an event name such
          // as Foo_BAR.
          String state = e.toString();
          String eventName = stateClassName + "_" + state;

          if (STATE_REVERT_EVENT.equals(state)) {
            isRevertEventFound = true;
          }

          // An event already known, for example from an existing PESDKEvents, consumes no id and
          // its interfaces are not written again.
          if (events.add(new EventInfo(eventName, eventCount))) {
            eventCount++;
            writeEventCallInterfaces(eventName, true);
          }

        }
      }

      // When the enum has no STATE_REVERTED constant, the event is added anyway with annotated set
      // to false.
      if (!isRevertEventFound) {
        String revertEventId = stateClassName + "_" + STATE_REVERT_EVENT;
        if (events.add(new EventInfo(revertEventId, eventCount))) {
          writeEventCallInterfaces(revertEventId, false);
          eventCount++;
        }
      }
    }

    offsets = new HashMap<String, Integer>();

    // Emits one CLASS_ constant per state class so that the scan above can read it back next time.
    for (Map.Entry<String, String> entry : classNameMap.entrySet()) {
      eventDelegateSource += createPrivateClassString(CLASS_PATH_PREFIX + entry.getKey(), entry.getValue());
    }

    ArrayList<EventInfo> sortedEventsArray = new ArrayList<EventInfo>();

    // Sorting groups events by state class prefix and, within a class, by collected id.
    sortedEvents.addAll(events);

    // Renumbers the sorted events 0..n-1. For Foo_A id 7, Bar_X id 2 and Foo_B id 3, the order is
    // Bar_X, Foo_B, Foo_A, giving 0, 1, 2, so each class owns one contiguous range.
    for (EventInfo eventInfo : sortedEvents) {
      EventInfo nextIndexedEvent = new EventInfo(eventInfo.name, sortedEventsArray.size());
      sortedEventsArray.add(nextIndexedEvent);
    }

    for (EventInfo eventInfo : sortedEventsArray) {
      int id = eventInfo.id;
      String fullEventName = eventInfo.name;

      eventDelegateSource += createPublicConstInt(fullEventName, id);

      delegateAddCallerList += createMethodContent_AddCallerList_ifInstanceOf_addToCallerList(
          id, fullEventName);
      delegateAddCallerList += createMethodContent_AddCallerList_ifInstanceOf_addToCallerList_MainThread(
          id, fullEventName);

      // get the classname and search here for the offset
      String stateClass = fullEventName.substring(0, fullEventName.indexOf("_"));
      stateClass = classNameMap.get(stateClass);

      Integer currentOffsetValue = offsets.get(stateClass);

      // Keeps the lowest id per class, which is the first id of the class's range because the ids
      // are contiguous and ascending.
      if (currentOffsetValue == null || currentOffsetValue > id) {
        offsets.put(stateClass, id);
      }

      // Lets generated code resolve an event name to its id at run time through getIdMap.
      delegateInit += " idMap.put(\"" + fullEventName + "\", " + id + ");\n";
      // Each event gets two callers in the generated constructor, one invoked directly and one
      // invoked on the main thread.
      delegateInit += createInitSource_eventCallerInstance(id, fullEventName);
      delegateInit += createInitSource_eventCallerInstance_MainThread(id, fullEventName);
    }


    // The base class gets one lazy getter for each state class known to classNameMap.
    writeClassFile(eventsPackageName + "." + EVENT_SET_SUPER_CLASS_NAME, createClassSource_EventSet(mainPackageName, classNameMap.values()));

    eventDelegateSource += createMethodSource_GetObserverOffset(offsets);

    // EVENT_COUNT must equal the renumbered size, because the generated arrays are indexed by ids
    // 0..n-1 and not by the collection counter.
    eventCount = sortedEventsArray.size();

    eventDelegateSource += createPrivateConstInt("EVENT_COUNT", eventCount);
    // Member order in the generated class is: constants, getObserverOffset, EVENT_COUNT,
    // constructors, addToCallerLists, init. The boilerplate then wraps them and closes the class.
    eventDelegateSource += createConstructorSource_EventsClass(EVENT_CLASS_NAME, delegateInit);
    eventDelegateSource += createMethodSource_AddToCallerLists(delegateAddCallerList);
    eventDelegateSource += createInitCallsSource_EventsClass(roundEnv);
    eventDelegateSource = embedInBoilerplate_EventsClass(mainPackageName, EVENT_CLASS_NAME, eventDelegateSource);


    writeClassFile(mainPackageName + "." + EVENT_CLASS_NAME, eventDelegateSource);


    return true;
  }

  // Treats each root element named R as marking a base package. For a.b.R the package is a.b,
  // found by dropping the two characters of ".R". The method returns the types that exist at
  // base.package.className, or at base.className when packageName is null or empty.
  public static Set<TypeElement> searchClassSource(ProcessingEnvironment processingEnv, RoundEnvironment roundEnv, String packageName, String className) {
    HashSet<String> mainPackages = new HashSet<String>();
    for (Element element : roundEnv.getRootElements()) {
      if (element.getSimpleName().toString().equals("R")) {
        String mainClass = element.toString();
        String basePackage = mainClass.substring(0, mainClass.length() - 2);
        // R classes under android.support or com.google packages are not treated as base packages.
        if (basePackage.startsWith("android.support") || basePackage.startsWith("com.google")) {
          continue;
        }

        mainPackages.add(mainClass.substring(0, mainClass.length() - 2));
      }
    }

    Set<TypeElement> listOfClasses = new HashSet<TypeElement>();
    for (String baseClass : mainPackages) {
      TypeElement element = processingEnv.getElementUtils().getTypeElement(baseClass + "." + (packageName == null || packageName.length() == 0 ? "" : packageName + ".") + className);
      if (element != null) {
        listOfClasses.add(element);
      }
    }

    return listOfClasses;
  }

  public static String getMainPackage(RoundEnvironment roundEnv) {
    for (Element element : roundEnv.getRootElements()) {
      // BuildConfig classes under android.support are skipped.
      if (element.getSimpleName().toString().equals(BUILD_CONFIG_CLASS_NAME)) {
        String mainClass = element.toString();
        if (mainClass.startsWith("android.support")) {
          continue;
        }

        // Strips ".BuildConfig", the name plus the dot. The first matching
        // root element wins, and null is returned when there is none, so process then generates
        // nothing.
        return mainClass.substring(0, mainClass.length() - BUILD_CONFIG_CLASS_NAME.length() - 1);
      }
    }

    return null;
  }

  private String createPrivateConstInt(String name, int value) {
    return "  private static final int " + name + "=" + value + ";\n";
  }

  private String createProtectedConstInt(String name, int value) {
    return "  protected static final int " + name + "=" + value + ";\n";
  }

  // The value is inserted between quotes unchanged, giving a String constant that holds a
  // qualified class name.
  private String createPrivateClassString(String name, String value) {
    return "  private static final String " + name + "= \"" + value + "\";\n";
  }

  private String createPublicConstInt(String name, int value) {
    return "  public static final int " + name + "=" + value + ";\n";
  }

  // Emits one branch of addToCallerLists. An accessor that implements the event's interface is
  // added to that event's caller slot.
  private String createMethodContent_AddCallerList_ifInstanceOf_addToCallerList(int eventId, String classEventName) {
    return "    if (accessor instanceof " + EVENT_INTERFACES_PACKAGE + "." + EVENT_INTERFACES_PREFIX + classEventName + ") {\n"
        + "      eventCallerList[" + eventId + "].add(accessor);\n"
        + "    }\n";
  }

  // Same as above for the _MainThread interface and the main-thread caller array.
  private String createMethodContent_AddCallerList_ifInstanceOf_addToCallerList_MainThread(int eventId, String classEventName) {
    return "    if (accessor instanceof " + EVENT_INTERFACES_PACKAGE + "." + EVENT_INTERFACES_PREFIX + classEventName + MAIN_THREAD_SUFFIX + ") {\n"
        + "      eventCallerMainThreadList[" + eventId + "].add(accessor);\n"
        + "    }\n";
  }

  // Emits a statement for the generated StateHandler constructor, where stateHandler is its
  // parameter and initStates is the field already allocated there.
  private String createInitSource_eventCallerInstance(int eventId, String classEventName) {
    return "  eventCallerList[" + eventId + "] = new EventCaller(stateHandler, initStates, \""
        + classEventName + "\", " + EVENT_INTERFACES_PACKAGE + "." + EVENT_INTERFACES_PREFIX
        + classEventName + ".CALL_INTERFACE);\n";
  }

  private String createInitSource_eventCallerInstance_MainThread(int eventId, String classEventName) {
    return "  eventCallerMainThreadList[" + eventId + "] = new EventCallerOnMain(stateHandler, initStates, \""
        + classEventName + "\", " + EVENT_INTERFACES_PACKAGE + "." + EVENT_INTERFACES_PREFIX
        + classEventName + MAIN_THREAD_SUFFIX + ".CALL_INTERFACE);\n";
  }

  // Writes two top-level interfaces per event, the plain one and the _MainThread one, both in
  // ly.img.android.events.
  private void writeEventCallInterfaces(String eventClassName, boolean annotated) {
    String className = EVENT_INTERFACES_PACKAGE + "." + EVENT_INTERFACES_PREFIX + eventClassName;
    String classPrefix = "package " + EVENT_INTERFACES_PACKAGE + ";\n";

    writeClassFile(className, classPrefix + createInterfaceSource_EventCall(eventClassName, annotated));
    writeClassFile(className + MAIN_THREAD_SUFFIX, classPrefix + createInterfaceSource_EventCall_MainThread(eventClassName, annotated));
  }

  // Generated interface shape: a generic T, a static CALL_INTERFACE used by the event callers, and
  // a single method $callEvent_<event>(T).
  private String createInterfaceSource_EventCall(String classEventName, boolean annotated) {
    String interfaceName = EVENT_INTERFACES_PREFIX + classEventName;

    String source = "import ly.img.android.pesdk.backend.model.EventCall;\n  public interface " + interfaceName + "<T> {\n";

    source += "    public static final EventCall CALL_INTERFACE = new EventCall() {\n" +
        "      @Override\n" +
        "      public void call(Iterable<Object> eventCall) {\n" +
        "        for (Object object : eventCall) {\n" +
        "          ((" + interfaceName + ")eventCall).$callEvent_" + classEventName + "(object);\n" +
        "        }\n" +
        "      }\n" +
        "    };\n";

    source += "    void $callEvent_" + classEventName + "(T object);\n  }\n";

    return source;
  }

  // Reuses the plain template with the suffixed name, so both the interface and its method name
  // end in _MainThread.
  private String createInterfaceSource_EventCall_MainThread(String classEventName, boolean annotated) {
    return createInterfaceSource_EventCall(classEventName + MAIN_THREAD_SUFFIX, annotated);
  }

  // The generated register method walks the object's superclass chain until classAccessorsMap
  // yields an event set class. It creates one EventSetInterface per such class, adds it to the
  // caller lists once, then adds the object to it. onStateChangeEvent marks the event in
  // initStates and fires both callers. EventCallerOnMain drops further callAll calls while a
  // main-thread run is still pending. The collected members are appended just before the closing
  // brace.
  private String embedInBoilerplate_EventsClass(String mainPackageName, String eventClassName, String source) {
    // Fully qualified reference to the static map field of the accessor map class in the events
    // package.
    String classAccessorsMap = mainPackageName + EVENT_PACKAGE_SUFFIX + "."
        + OnEventsProcessor.EVENT_ACCESSOR_MAP_CLASS_NAME + "."
        + "classAccessorsMap";
    return "package " + mainPackageName + "; \n" +
        "import android.util.Log;\n" +
        "import java.util.HashMap;\n" +
        "import java.util.concurrent.locks.Lock;\n" +
        "import java.util.concurrent.locks.ReentrantLock;\n" +
        "import ly.img.android.pesdk.backend.model.EventSetInterface;\n" +
        "import ly.img.android.pesdk.backend.model.state.manager.StateHandler;\n" +
        "import ly.img.android.pesdk.backend.model.state.manager.StateObservable;\n" +
        "import ly.img.android.pesdk.utils.CallSet;\n" +
        "import ly.img.android.pesdk.utils.ThreadUtils;\n" +
        "import ly.img.android.pesdk.utils.WeakCallSet;\n" +
        "import ly.img.android.pesdk.utils.Trace;\n" +
        "import ly.img.android.pesdk.backend.model.EventCall;\n" +
        "@ly.img.android.pesdk.annotations.EventDispatcher\n" +
        "public class " + eventClassName + " implements ly.img.android.pesdk.backend.model.state.manager.EventHandlerInterface {\n" +
        "\n" +
        "    public HashMap<String, Integer> idMap = new HashMap<>();\n" +
        "    private boolean[] initStates;\n" +
        "    private EventCaller[] eventCallerList;\n" +
        "    private EventCaller[] eventCallerMainThreadList;\n" +
        "    private HashMap<Class<?>, EventSetInterface> eventAccessors = new HashMap<>();\n" +
        "\n" +
        "    public HashMap<String, Integer> getIdMap() {\n" +
        "      return idMap;\n" +
        "    }\n" +
        "    protected Lock eventAccessorLock = new ReentrantLock();\n" +
        "\n" +
        "    public void register(Object object) {\n" +
        "            eventAccessorLock.lock();\n" +
        "            Class<?> modelClass = object.getClass();\n" +
        "            Class<?> eventSetClass = " + classAccessorsMap + ".get(modelClass);\n" +
        "            while (eventSetClass == null) {\n" +
        "              modelClass = modelClass.getSuperclass();\n" +
        "              eventSetClass = " + classAccessorsMap + ".get(modelClass);\n" +
        "              if (modelClass == null || modelClass == Object.class) {\n" +
        "                break;" +
        "               }\n" +
        "            }\n" +
        "        EventSetInterface set = eventAccessors.get(eventSetClass);\n" +
        "        if (set == null) {\n" +
        "            if (eventSetClass != null) {\n" +
        "                try {\n" +
        "                    set = (EventSetInterface) eventSetClass.newInstance();\n" +
        "                } catch (InstantiationException e) {\n" +
        "                    e.printStackTrace();\n" +
        "                } catch (IllegalAccessException e) {\n" +
        "                    e.printStackTrace();\n" +
        "                }\n" +
        "                addToCallerLists(set);\n" +
        "\n" +
        "                eventAccessors.put(eventSetClass, set);\n" +
        "            } else {\n" +
        "                // No event accessor registered ignore class it has not Events \n" +
        "                eventAccessorLock.unlock();\n" +
        "                return;\n" +
        "            }\n" +
        "\n" +
        "        }\n" +
        "        eventAccessorLock.unlock();\n" +
        "        set.add(object);\n" +
        "    }\n" +
        "\n" +
        "    public void unregister(Object object) {\n" +
        "        Class<?> modelClass = object.getClass();\n" +
        "        Class<?> eventSetClass = " + classAccessorsMap + ".get(modelClass);\n" +
        "        while (eventSetClass == null) {\n" +
        "          modelClass = modelClass.getSuperclass();\n" +
        "          eventSetClass = " + classAccessorsMap + ".get(modelClass);\n" +
        "          if (modelClass == null || modelClass == Object.class) {\n" +
        "            break;" +
        "          }\n" +
        "        }" +
        "        eventAccessorLock.lock();\n" +
        "        EventSetInterface accessor = eventAccessors.get(eventSetClass);\n" +
        "        eventAccessorLock.unlock();\n" +
        "        if (accessor != null) {\n" +
        "            accessor.remove(object);\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    public void onStateChangeEvent(int event) {\n" +
        "        initStates[event] = true;\n" +
        "        final EventCaller caller = eventCallerList[event];\n" +
        "        final EventCaller callerMainThread = eventCallerMainThreadList[event];\n" +
        "        if (caller != null) caller.callAll();\n" +
        "        if (callerMainThread != null) callerMainThread.callAll();\n" +
        "    }\n" +
        "    \n" +
        "    protected static class EventCaller {\n" +
        "        protected final Lock writeLock = new ReentrantLock();\n" +
        "        protected EventCall eventCall;\n" +
        "        protected String workerName;\n" +
        "        protected CallSet<EventSetInterface> objects;\n" +
        "        protected boolean[] initStates;\n" +
        "\n" +
        "        protected StateHandler stateHandler;\n" +
        "\n" +
        "        public EventCaller(StateHandler stateHandler, boolean[] initStates, String workerName, EventCall eventCall) {\n" +
        "            this.stateHandler = stateHandler;\n" +
        "            this.eventCall = eventCall;\n" +
        "            this.workerName = workerName;\n" +
        "            this.initStates = initStates;\n" +
        "\n" +
        "            this.objects = new CallSet<EventSetInterface>(){};\n" +
        "        }\n" +
        "\n" +
        "        public void add(EventSetInterface object) {\n" +
        "            object.setHandler(stateHandler, initStates);\n" +
        "            writeLock.lock();\n" +
        "            objects.add(object);\n" +
        "            writeLock.unlock();\n" +
        "        }\n" +
        "\n" +
        "        public void callAll() {\n" +
        "            writeLock.lock();\n" +
        "            for (EventSetInterface object : objects) {\n" +
        "                eventCall.call(object);\n" +
        "            }\n" +
        "            writeLock.unlock();\n" +
        "        }\n" +
        "\n" +
        "    }\n" +
        "\n" +
        "    protected static final class EventCallerOnMain extends EventCaller {\n" +
        "        protected volatile boolean waitForCalled = false;\n" +
        "\n" +
        "        public EventCallerOnMain(StateHandler stateHandler, boolean[] initStates, String workerName, EventCall eventCall) {\n" +
        "            super(stateHandler, initStates, workerName, eventCall);\n" +
        "        }\n" +
        "\n" +
        "        ThreadUtils.MainThreadRunnable mainThreadRunnable = new ThreadUtils.MainThreadRunnable() {\n" +
        "            @Override\n" +
        "            public void run() {\n" +
        "              waitForCalled = false;\n" +
        "              writeLock.lock();\n" +
        "              for (EventSetInterface object : objects) {\n" +
        "                eventCall.call(object);\n" +
        "              }\n" +
        "              writeLock.unlock();\n" +
        "            }\n" +
        "        };\n" +
        "        \n" +
        "        @Override\n" +
        "        public synchronized void callAll() {\n" +
        "          if (waitForCalled) return;\n" +
        "          waitForCalled = true;\n" +
        "          ThreadUtils.runOnMainThread(mainThreadRunnable);\n" +
        "        }\n" +
        "    }\n" +
        source + "}";
  }

  // Each class named INIT found directly in an R base package is constructed with the settings
  // holder in the generated init method. With none found, the body stays empty.
  private String createInitCallsSource_EventsClass(RoundEnvironment roundEnv) {
    Set<TypeElement> initAccessorClasses = searchClassSource(processingEnv, roundEnv, "", "INIT");

    String moduleInit = "";

    for (TypeElement initClass : initAccessorClasses) {
      String initClassName = initClass.toString();
      moduleInit += "    new " + initClassName + "(settingsHolder);\n";
    }

    return "  public void init(ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface settingsHolder) {\n" +
        moduleInit +
        "\n" +
        "  }";
  }

  // The no-argument constructor leaves the arrays unallocated. The StateHandler constructor sizes
  // all three arrays by EVENT_COUNT before delegateInit fills them, so that order must stay.
  private String createConstructorSource_EventsClass(String eventClass, String delegateInit) {
    return "  " + keepAnnotation + "\n"
        + "  public " + eventClass + "() {\n"
        + "  }\n"
        + "\n"
        + "  " + keepAnnotation + "\n"
        + "  public " + eventClass + "(StateHandler stateHandler) {\n"
        + "    super(); \n"
        + "    initStates = new boolean[EVENT_COUNT];\n"
        + "    eventCallerList = new EventCaller[EVENT_COUNT];\n"
        + "    eventCallerMainThreadList = new EventCaller[EVENT_COUNT];"
        + delegateInit
        + "\n"
        + "}\n";
  }

  private String createMethodSource_AddToCallerLists(String delegateAddCallerList) {
    return "  protected void addToCallerLists(EventSetInterface accessor) {\n"
        + delegateAddCallerList
        + "  }\n";
  }

  // Emits one isAssignableFrom test per state class, returning its first event id. The tests
  // follow HashMap iteration order and the first match wins. An observer whose class matches none
  // gets -1.
  private String createMethodSource_GetObserverOffset(Map<String, Integer> observerOffsets) {
    String source = "  public int getObserverOffset(Class observerClass) {\n";

    for (Map.Entry<String, Integer> observerOffset : observerOffsets.entrySet()) {
      source += "    if (" + observerOffset.getKey() + ".class.isAssignableFrom(observerClass)) {\n"
          + "      return " + observerOffset.getValue() + ";\n"
          + "    }\n";

    }

    source += "    return -1; // throw new RuntimeException(\"Unregistered StateObserver Class: \\\"\" + observerClass + \"\\\"\");\n"
        + "  }\n";

    return source;
  }

  // The generated base class extends WeakCallSet<Object>. setHandler must run before any getter,
  // and the generated EventCaller.add calls it before storing the set.
  private String createClassSource_EventSet(String mainPackage, Collection<String> stateClassesLists) {
    String source = "package " + mainPackage + EVENT_PACKAGE_SUFFIX + ";\n"
        + "import ly.img.android.pesdk.backend.model.EventSetInterface;\n" +
        "import ly.img.android.pesdk.utils.WeakCallSet;\n" +
        "import ly.img.android.pesdk.backend.model.state.manager.StateHandler;\n"
        + "public abstract class " + EVENT_SET_SUPER_CLASS_NAME + " extends WeakCallSet<Object> implements EventSetInterface{\n"
        + "  private StateHandler handler;\n"
        + "  protected boolean[] initStates;\n";

    source += "  protected int findId(String id) {\n"
        + "    return handler.findId(id);\n"
        + "  }\n"
        + "  public void setHandler(StateHandler handler, boolean[] initStates) {\n"
        + "    this.handler = handler;\n"
        + "    this.initStates = initStates;\n"
        + "  }\n";


    for (String stateClass : stateClassesLists) {

      String stateClassName = parseClassName(stateClass);

      // Each state class gets a field named by its simple name, filled on first get<Name> call
      // from handler.getStateModel and cached after that.
      source += "\n"
          + "  private " + stateClass + " " + stateClassName + " = null;\n"
          + "  protected " + stateClass + " get" + stateClassName + "() {\n"
          + "    if (" + stateClassName + " == null) {\n"
          + "      " + stateClassName + " = handler.getStateModel(" + stateClass + ".class);\n"
          + "    }\n"
          + "    return " + stateClassName + ";\n"
          + "  }\n";
    }

    // Closes the generated class body opened in the first source string.
    source += "    }\n";

    return source;
  }

  // Any IOException, including the Filer rejecting a second creation of the same name, is only
  // printed and reported as a NOTE, so compilation goes on without that file.
  private void writeClassFile(String className, String source) {
    try {
      // Get the destination for a new source file
      JavaFileObject jfo = filer.createSourceFile(className);
      // The file object is deleted before a writer is opened for the new content.
      jfo.delete();
      Writer out = jfo.openWriter();
      out.write(source);
      out.flush();
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
      messager.printMessage(Diagnostic.Kind.NOTE, "ERROR in: class '" + className + "' not generated");
    }
  }

  // Returns the last segment after splitting on dots and dollar signs, so both a.b.Foo and
  // a.b.Outer$Foo yield Foo.
  private String parseClassName(String className) {
    String[] pack = className.split("[.$]");
    return pack[pack.length - 1];
  }

}
