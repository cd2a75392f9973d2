package ly.img.android.processor;

import com.sun.source.util.Trees;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

@SupportedAnnotationTypes("ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class RenderScriptMasterProcessor extends AbstractProcessor {

  private Messager messager;
  private Filer filer;
  private Trees trees;
  private ProcessingEnvironment processingEnv;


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
   * Generates an alias class without the version suffix for every versioned ScriptC binding.
   *
   * @param set              the set of all found annotations to this processor
   * @param roundEnvironment the round environment
   * @return true if no further processing of this annotation type should be performed
   */
  @Override
  public boolean process(Set<? extends TypeElement> set, RoundEnvironment roundEnvironment) {

    List<TypeElement> scriptCBindings = new ArrayList<>();
    // Only top-level classes of this round are checked. Nested classes are never aliased.
    for (Element rootElement : roundEnvironment.getRootElements()) {
      String name = rootElement.getSimpleName().toString();
      // Matches names starting with ScriptC and ending in _v<d>_<d>_<d> with single digits, e.g.
      // "ScriptC_blur_v1_2_3". A two-digit part such as _v10_0_0 does not match.
      if (name.matches("ScriptC([_][^_]*)*_v[0-9]_[0-9]_[0-9]\\z")) {
        // Only type elements are kept, since the qualified name is needed below.
        if (rootElement instanceof TypeElement) {
          scriptCBindings.add((TypeElement) rootElement);
        }
      }
    }

    for (TypeElement rootElement : scriptCBindings) {
      String declaringClass = rootElement.getQualifiedName().toString();
      String packageName = parsePackageName(declaringClass);
      String oldName = parseClassName(declaringClass);
      // Strips the version suffix, e.g. "ScriptC_blur_v1_2_3" becomes "ScriptC_blur".
      String aliasName = oldName.replaceAll("_v[0-9]_[0-9]_[0-9]\\z", "");
      // Skips the class if stripping changed nothing, so an alias never extends itself.
      if (oldName.equals(aliasName)) continue;
      // The alias declares only a (RenderScript) constructor that passes through to super, so the
      // versioned class must have one.
      String classSource = "package " + packageName + ";\n" +
          "import android.support.v8.renderscript.RenderScript;\n" +
          "/**\n" +
          " * Auto generated Renderscript file alias without the version number\n" +
          " */\n" +
          "public class " + aliasName + " extends " + oldName + " {\n" +
          "    public " + aliasName + "(RenderScript rs) {\n" +
          "        super(rs);\n" +
          "    }\n" +
          "}";

      writeClassFile(packageName + "." + aliasName, classSource);
    }
    // Returns true even when no binding was found.
    return true;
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
   * @return the last segment of the class path
   */
  private String parseClassName(String classPath) {
    String[] pack = classPath.split("[.]");
    // Unlike the OnEvent processor, '$' is kept, so the alias uses the exact simple name.
    return pack[pack.length - 1];
  }

  /**
   * This is a helping method for parsing the classpath into the package name
   *
   * @param classPath the path to the class or to a class member or something
   * @return the parsed package name
   */
  private String parsePackageName(String classPath) {
    // Joins all but the last dotted segment. The alias goes into the binding's own package.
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


}
