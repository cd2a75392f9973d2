/*
 * Compiles source strings with the system Java compiler into a fresh temporary directory and
 * returns a Module that loads the result. Class files go to classes and processor-written sources
 * to generated. A module built on an earlier one adds the earlier class files to the class path
 * and uses the earlier loader as parent, so each later module sees the classes before it. Compile
 * errors raise an AssertionError holding the diagnostics.
 */
package ly.img.android.processor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles a module in-process as a user's build does: javac finds the processors through their
 * registration file on the class path, which also holds the runtime stand-ins.
 */
final class ModuleCompiler {
  /**
   * Finds the package name; a source without one is placed at the root.
   */
  private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+);");
  /**
   * The first word after class, interface or enum names the file, so a source's public type must
   * be the first type declared in it.
   */
  private static final Pattern TYPE = Pattern.compile("(?:class|interface|enum)\\s+(\\w+)");

  static final class Module {
    final File classes;
    final File generated;
    final ClassLoader loader;

    Module(File classes, File generated, ClassLoader loader) {
      this.classes = classes;
      this.generated = generated;
      this.loader = loader;
    }

    /**
     * Loads and initializes the class through this module's loader, which delegates to its parent
     * for earlier modules and the test class path.
     */
    Class<?> load(String className) throws ClassNotFoundException {
      return Class.forName(className, true, loader);
    }

    /**
     * Reads a source the processors wrote; for example, a.b.C is read from generated/a/b/C.java.
     */
    String generatedSource(String className) throws IOException {
      return Files.readString(new File(generated, className.replace('.', '/') + ".java").toPath());
    }
  }

  static Module compile(Module earlier, List<String> extraOptions, String... sources) throws IOException {
    // A new directory per call, so modules never overwrite each other's classes.
    File root = Files.createTempDirectory("module").toFile();
    File classes = new File(root, "classes");
    File generated = new File(root, "generated");
    classes.mkdirs();
    generated.mkdirs();
    // The test's own class path holds the processors and runtime classes. An earlier module's
    // classes directory is appended so new sources can name its types.
    String classPath = System.getProperty("java.class.path")
        + (earlier == null ? "" : File.pathSeparator + earlier.classes);

    // -s sends the processors' sources to generated, where generatedSource and the tests look for
    // them.
    List<String> options = new ArrayList<>(List.of("-classpath", classPath, "-d", classes.getPath(), "-s", generated.getPath()));
    options.addAll(extraOptions);
    List<JavaFileObject> units = new ArrayList<>();
    for (String source : sources) {
      units.add(new Source(source));
    }
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
    // call returns false on any error, and the collected diagnostics go into the message.
    if (!compiler.getTask(null, null, diagnostics, options, null, units).call()) {
      throw new AssertionError("compile failed: " + diagnostics.getDiagnostics());
    }
    // Parent-first delegation makes an earlier module's classes resolve to the same Class objects
    // its own Module loaded.
    ClassLoader parent = earlier == null ? ModuleCompiler.class.getClassLoader() : earlier.loader;
    return new Module(classes, generated, new URLClassLoader(new URL[]{classes.toURI().toURL()}, parent));
  }

  private static final class Source extends SimpleJavaFileObject {
    private final String source;

    Source(String source) {
      super(URI.create("string:///" + path(source)), Kind.SOURCE);
      this.source = source;
    }

    private static String path(String source) {
      Matcher packageName = PACKAGE.matcher(source);
      Matcher typeName = TYPE.matcher(source);
      typeName.find();
      return (packageName.find() ? packageName.group(1).replace('.', '/') + "/" : "") + typeName.group(1) + ".java";
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
      return source;
    }
  }
}
