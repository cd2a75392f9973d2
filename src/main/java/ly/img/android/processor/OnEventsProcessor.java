package ly.img.android.processor;

import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import ly.img.android.pesdk.annotations.OnEvent;

/**
 * This is the annotation processor for the on-events feature.
 * For every class with {@link OnEvent} annotated methods it creates an event accessor class
 * that forwards the events to those methods, and a $EventAccessorMap class that maps
 * every class to its accessor class.
 */
@SupportedAnnotationTypes("ly.img.android.pesdk.annotations.OnEvent")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class OnEventsProcessor extends AbstractProcessor {
  /**
   * This String is used to identify the "STATE_REVERT" event.
   * That event will called to reverts an event.
   */
  private static final String STATE_REVERT_EVENT = "STATE_REVERTED";
  /**
   * Those event will be send on the MainThread
   * All called functions with the "@MainThread" annotation will be called on the MainThread than.
   */
  private static final String MAIN_THREAD_SUFFIX = "_MainThread";
  /**
   * Automaticall generated class with all accessor class objects
   */
  public static final String EVENT_ACCESSOR_MAP_CLASS_NAME = "$EventAccessorMap";
  /**
   * For parsing you have to know the package of the superclass
   */
  public static final String EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE = "ly.img.android.events";

  private Messager messager;
  private Filer filer;
  private Trees trees;
  private ProcessingEnvironment processingEnv;


  /**
   * Collects the generated source of one method or of the fields of an accessor class.
   */
  private static final class AccessorValues {
    String methodSource = "";
  }

  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);
    this.processingEnv = processingEnv;
    messager = processingEnv.getMessager();
    filer = processingEnv.getFiler();
    trees = Trees.instance(processingEnv);
  }

  /**
   * This is the main method of the event processor.
   * It collects all methods with the {@link OnEvent} annotation, groups the generated calls
   * by declaring class and event, writes one accessor class per declaring class and
   * finally writes the accessor map.
   * Methods with the "@android.support.annotation.MainThread" or "@android.support.annotation.UiThread"
   * annotation are registered for the main thread variants of the events.
   *
   * @param set              the set of all found annotations to this processor
   * @param roundEnvironment the round environment
   * @return true if no further processing of this annotation type should be performed
   */
  @Override
  public boolean process(Set<? extends TypeElement> set, RoundEnvironment roundEnvironment) {
    // Collects one classAccessorsMap.put line per declaring class. All of them go into the static
    // block of the generated map.
    String classAccessorMapPuts = "";
    // Without a main package nothing is generated. Returning false leaves OnEvent unclaimed, so
    // other processors may still see it.
    String mainPackage = StateEventsProcessor.getMainPackage(roundEnvironment);
    if (mainPackage == null) {
      return false;
    }
    //--- read all annotated methods ---//
    HashMap<String, String> extendList = new HashMap<>();
    // Keyed by declaring class, then by event name. The keys "Variables" (delayed-call fields) and
    // "initCalls" (code run in add) are not events and are skipped when methods and interfaces are
    // generated.
    HashMap<String, HashMap<String, AccessorValues>> accessorMap = new HashMap<>();
    for (ExecutableElement elem : ElementFilter.methodsIn(roundEnvironment.getElementsAnnotatedWith(OnEvent.class))) {
      TypeElement holderType = (TypeElement) elem.getEnclosingElement();
      String declaringClass = holderType.getQualifiedName().toString();

      // The super class is resolved once per declaring class. The accessor extends the accessor of
      // the nearest super class that has OnEvent methods, e.g. "a.b.Foo" gives
      // "a.b.$Foo_EventAccessor". Otherwise it extends $EventSet in mainPackage.events.
      if (extendList.get(declaringClass) == null) {
        String extendedClass = parseSuperClassWithOnEventAnnotations(holderType);
        if (extendedClass == null) {
          extendedClass = mainPackage + StateEventsProcessor.EVENT_PACKAGE_SUFFIX + "." + StateEventsProcessor.EVENT_SET_SUPER_CLASS_NAME;
        } else {
          extendedClass = parsePackageName(extendedClass) + ".$" + parseClassName(extendedClass) + "_EventAccessor";
        }
        extendList.put(declaringClass, extendedClass);
      }

      boolean callOnMainThread = false;
      // Matched by the annotation's full type name, so only these two support-library annotations
      // switch to the main thread variants.
      for (AnnotationMirror annotationMirror : elem.getAnnotationMirrors()) {
        if (annotationMirror.getAnnotationType().toString().equals("android.support.annotation.MainThread") ||
            annotationMirror.getAnnotationType().toString().equals("android.support.annotation.UiThread")) {
          callOnMainThread = true;
          break;
        }
      }
      HashMap<String, AccessorValues> accessorValuesMap = accessorMap.get(declaringClass);
      if (accessorValuesMap == null) {
        accessorValuesMap = new HashMap<>();
        accessorMap.put(declaringClass, accessorValuesMap);
      }
      OnEvent config = elem.getAnnotation(OnEvent.class);
      //--- create the code that calls the annotated method on the object ---//
      String methodCall = "    ";
      // Each argument comes from a getter named after the parameter's simple type, e.g. a
      // parameter of type a.b.LayerListSettings becomes getLayerListSettings().
      methodCall += "object." + elem.getSimpleName() + "(";
      int i = 0;
      for (VariableElement variableElement : elem.getParameters()) {
        TypeMirror typeMirror = variableElement.asType();
        methodCall += ((i++ == 0) ? "" : ", ") + "get" + parseClassName(typeMirror.toString()) + "()";
      }
      methodCall += ");\n";

      // With a delay, the direct call moves into a TimeOutObject field named after the method.
      // Events and init calls then only restart its timeout with the object.
      if (config.triggerDelay() > 0) {
        AccessorValues variableValues = accessorValuesMap.get("Variables");
        variableValues = variableValues != null ? variableValues : new AccessorValues();
        variableValues.methodSource += "  private TimeOutObject<" + declaringClass + "> " + elem.getSimpleName() + " = \n  new TimeOutObject<" + declaringClass + ">().setCallback(new TimeOutObject.Callback<" + declaringClass + ">() {\n" +
            "    @Override\n" +
            "    public void onTimeOut(" + declaringClass + " object) {\n" +
            methodCall +
            "    }\n" +
            "  });\n";

        // Replaced only after the field source above is built, so the field keeps the direct call
        // and every later use gets the setTimeOut call.
        methodCall = "    " + elem.getSimpleName() + ".setTimeOut(" + config.triggerDelay() + ", object);\n";
        accessorValuesMap.put("Variables", variableValues);
      }

      //--- parse events of the annotation ---//
      HashSet<String> revertEvents = new HashSet<>();
      // Event names are read from the source tree, not from the annotation values.
      ArrayList<String> eventNames = parseOnEventAnnotationNames(elem);
      String[] events = new String[eventNames.size()];
      int j = 0;
      for (String name : eventNames) {
        // Keeps only the last dotted segment, e.g. "a.b.SOME_EVENT" becomes "SOME_EVENT".
        events[j] = parseClassName(name);
        j++;
      }
      //--- put the call to all events ---//
      for (String event : events) {
        // Changes only the loop copy. The events array keeps the plain names, which the init call
        // below relies on for findId.
        if (callOnMainThread) {
          // A main thread listener gets its own event key, so it gets its own $callEvent_ method
          // and interface.
          event += MAIN_THREAD_SUFFIX;
        }
        AccessorValues eventValues = accessorValuesMap.get(event);
        if (eventValues == null) {
          accessorValuesMap.put(event, eventValues = new AccessorValues());
        }
        eventValues.methodSource += methodCall;

        if (!config.ignoreReverts()) {
          // Takes everything up to and including the first '_', then appends the revert name, e.g.
          // "Foo_BAR" gives "Foo_STATE_REVERTED". Without any '_' the result is just
          // "STATE_REVERTED".
          String revertEvent = event.substring(0, event.indexOf("_") + 1) + STATE_REVERT_EVENT;
          if (callOnMainThread) {
            revertEvent += MAIN_THREAD_SUFFIX;
          }
          revertEvents.add(revertEvent);
        }
      }
      //--- put call the the initCalls if activated by the annotation ---//
      AccessorValues initEventValues = accessorValuesMap.get("initCalls");
      // Always created, because the generated add method reads initCalls unconditionally.
      if (initEventValues == null) {
        accessorValuesMap.put("initCalls", initEventValues = new AccessorValues());
      }
      // The init call is emitted only if at least one listed event is set in initStates. It tests
      // the plain event names, even for main thread listeners.
      if (config.doInitCall() && events.length > 0) {
        initEventValues.methodSource += "    if (";
        int k = 0;
        for (String event : events) {
          initEventValues.methodSource += ((k++ == 0) ? "" : " || ") + "initStates[findId(\"" + event + "\")]";
        }
        // The if guards exactly one statement, either the call or the whole runOnMainThread block.
        initEventValues.methodSource += ")\n  ";
        if (callOnMainThread) {
          initEventValues.methodSource +=
              "    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {\n" +
                  "      @Override\n" +
                  "      public void run() {\n" +
                  methodCall +
                  "      }\n" +
                  "    });\n";
        } else {
          initEventValues.methodSource += methodCall;
        }
      }
      //--- put the call to all revert events ---//
      for (String event : revertEvents) {
        AccessorValues eventValues = accessorValuesMap.get(event);
        if (eventValues == null) {
          accessorValuesMap.put(event, eventValues = new AccessorValues());
        }
        eventValues.methodSource += methodCall;
      }
    }
    //--- parse all annotated methodes -> end ---//
    for (Map.Entry<String, HashMap<String, AccessorValues>> accessorMapEntry : accessorMap.entrySet()) {
      //create class file content
      String declaringClass = accessorMapEntry.getKey();
      String packageName = parsePackageName(declaringClass);
      String className = parseClassName(declaringClass);
      String accessorClassName = "$" + className + "_EventAccessor";
      String interfacesSource = "";
      HashMap<String, AccessorValues> accessorValuesMap = accessorMapEntry.getValue();
      //--- create interface merge part of the class name---///
      int i = 0;
      // HashMap order, so the order of the implemented interfaces and methods is not defined.
      for (String event : accessorValuesMap.keySet()) {
        if (event.equals("initCalls") || event.equals("Variables")) {
          continue;
        }
        // One $EventCall_<event> interface per event, typed with the simple class name.
        interfacesSource += ((i++ == 0) ? "implements\n" : ",\n")
            + StateEventsProcessor.EVENT_INTERFACES_PACKAGE + "." + StateEventsProcessor.EVENT_INTERFACES_PREFIX + event + "<" + className + ">";
      }
      //--- create the class with the correct extending class --//
      String extendsFrom = extendList.get(declaringClass);
      // The generated add casts the raw object and calls super.add before the init calls. Super
      // class accessors therefore register first.
      String accessorSource = "package " + packageName + ";" +
          "\nimport ly.img.android.pesdk.utils.ThreadUtils;" +
          "import ly.img.android.pesdk.utils.TimeOutObject;\n" +
          "@Deprecated\n" +
          "public class " + accessorClassName + " extends " + extendsFrom + " " + interfacesSource + " {\n" +
          "  @Override\n" +
          "  public synchronized void add(final Object rawObject) {\n" +
          "    final " + className + " object = (" + className + ") rawObject;\n" +
          "    super.add(object);\n" +
          accessorValuesMap.get("initCalls").methodSource +
          "  }\n";

      //--- put the fields for the delayed calls ---//
      AccessorValues variableValues = accessorValuesMap.get("Variables");
      // Present only if some method of this class has a trigger delay.
      if (variableValues != null) {
        accessorSource += variableValues.methodSource;
      }
      //--- finish the class file with all merged methods for every event ---//
      for (Map.Entry<String, AccessorValues> accessorValues : accessorValuesMap.entrySet()) {
        if (accessorValues.getKey().equals("initCalls") || accessorValues.getKey().equals("Variables")) {
          continue;
        }
        accessorSource +=
            "  @Override\n" +
                "  public void $callEvent_" + accessorValues.getKey() + "(" + className + " object) {\n" +
                accessorValues.getValue().methodSource +
                "  }\n";
      }
      accessorSource += "}";
      //--- build the caller string map
      classAccessorMapPuts += "    classAccessorsMap.put(" + declaringClass + ".class, " + packageName + "." + accessorClassName + ".class);\n";
      //--- write the accessor class out -> end ---//
      // One source file per declaring class, in that class's package, named
      // $<Class>_EventAccessor.
      writeClassFile(packageName + "." + accessorClassName, accessorSource);
    }

    //---- Write EventAccessorMap class file ----///
    createAccessorMap(mainPackage, classAccessorMapPuts, roundEnvironment);

    // Claims OnEvent, so no later processor receives it.
    return true;
  }

  /**
   * Create and write the EventAccessorMap class to the java file
   */
  private void createAccessorMap(String mainPackage, String classAccessorMapPuts, RoundEnvironment roundEnvironment) {
    String packagePath = mainPackage + StateEventsProcessor.EVENT_PACKAGE_SUFFIX;

    writeClassFile(packagePath + "." + EVENT_ACCESSOR_MAP_CLASS_NAME,
        createAccessorMapSource(processingEnv, mainPackage, classAccessorMapPuts, roundEnvironment));
  }

  /**
   * Generate the source of the EventAccessorMap class as one string.
   *
   * @return the source of the EventAccessorMap class
   */
  public static String createAccessorMapSource(ProcessingEnvironment processingEnv, String mainPackage, String classAccessorMapPuts, RoundEnvironment roundEnvironment) {
    String packagePath = mainPackage + StateEventsProcessor.EVENT_PACKAGE_SUFFIX;

    String accessorMapSource = "package " + packagePath + ";\n" +
        "import java.util.HashMap;\n@SuppressWarnings(\"deprecation\")\n" +
        "@ly.img.android.pesdk.annotations.EventDispatcher\n" +
        "public final class " + EVENT_ACCESSOR_MAP_CLASS_NAME + "{\n";
    //-- Put the static field init
    accessorMapSource +=
        "  public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ";

    // Only the map in ly.img.android.events owns a new HashMap. Every other map aliases that same
    // instance, so puts from all packages land in one map.
    if (packagePath.equals(EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE)) {
      accessorMapSource +=
          "new HashMap<>();\n";
    } else {
      accessorMapSource +=
          EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE + "." + EVENT_ACCESSOR_MAP_CLASS_NAME + ".classAccessorsMap;\n";
    }
    Set<TypeElement> eventAccessorClasses = StateEventsProcessor.searchClassSource(processingEnv, roundEnvironment, "events", EVENT_ACCESSOR_MAP_CLASS_NAME);


    String staticCallerInitDummies = "";
    // A static field access initializes each found map class first, so their static puts run
    // before this class's puts.
    for (Element rootElement : eventAccessorClasses) {
      String elementName = rootElement.toString();
      staticCallerInitDummies +=
          elementName + ".classAccessorsMap.size();\n";
    }
    //-- finish file --
    accessorMapSource += "  static {\n" +
        staticCallerInitDummies +
        classAccessorMapPuts +
        "  }\n" +
        "}";
    return accessorMapSource;
  }

  /**
   * This a helping method to simply write classes from a string declaration into the java file.
   *
   * @param className the name of the class to write
   * @param source    the string witch has the same content what the call will write in the file.
   */
  private void writeClassFile(String className, String source) {
    try {
      JavaFileObject sourceFile = filer.createSourceFile(className);
      sourceFile.delete();
      Writer writer = sourceFile.openWriter();
      writer.write(source);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
      messager.printMessage(Diagnostic.Kind.NOTE, "ERROR in: class '" + className + "' not generated");
    }
  }

  /**
   * This is a helping method for parsing the classpath into the class name
   *
   * @param classPath the path to the class or to a class member or something
   * @return the simple name of the class witch precede of an '$' sign.
   */
  private String parseClassName(String classPath) {
    // Keeps the last dotted segment, and within it the text after the first '$'. For example
    // "a.b.$Foo" gives "Foo". With no '$', indexOf is -1, so the whole segment is kept.
    String[] pack = classPath.split("[.]");
    String packlessClass = pack[pack.length - 1];
    return packlessClass.substring(packlessClass.indexOf("$") + 1);
  }

  /**
   * This is a helping method for parsing the classpath into the package name
   *
   * @param classPath the path to the class or to a class member or something
   * @return the parsed package name
   */
  private String parsePackageName(String classPath) {
    // Joins all but the last dotted segment. A name without a dot gives "".
    String[] pack = classPath.split("[.]");
    String packageName = "";
    int l = pack.length - 1;
    for (int i = 0; i < l; i++) {
      if (i == 0) {
        packageName += pack[i];
      } else {
        packageName += "." + pack[i];
      }

    }
    return packageName;
  }

  /**
   * Because we need all @OnEvent annotation names as string in the 'value' of the annotation.
   * All TypeMirrors in the 'value' will be replaces with a simple string.
   * This method returned all annotation values as a String. The type will ignores.
   *
   * @param executableElement the method witch has the annotations to parse
   * @return the list of all values from the annotation
   */

  private ArrayList<String> parseOnEventAnnotationNames(ExecutableElement executableElement) {
    OnEventAnnotationTreeScanner codeScanner = new OnEventAnnotationTreeScanner();
    // Reads the method's source tree through the compiler Trees API, so the method must come from
    // source compiled in this run.
    TreePath tp = trees.getPath(executableElement);
    codeScanner.scan(tp, trees);
    return codeScanner.getEvents();
  }

  /**
   * Parse from the super class of a given typeElement the super class to the next super class witch has a OnEvent Annotation.
   *
   * @param typeElement the Class witch may extending another class
   * @return the parsed super class or null
   */
  private String parseSuperClassWithOnEventAnnotations(Element typeElement) {
    SuperClassTreeScanner codeScanner = new SuperClassTreeScanner();
    // Resolved from the class's source tree. The scanner's result decides which accessor the
    // generated class extends.
    TreePath tp = trees.getPath(typeElement);
    codeScanner.scan(tp, trees);
    return codeScanner.getSuperClassWithOnEventAnnotations();
  }
}
