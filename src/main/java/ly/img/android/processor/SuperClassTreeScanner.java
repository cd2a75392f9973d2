package ly.img.android.processor;

import com.sun.source.tree.ClassTree;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

import ly.img.android.pesdk.annotations.OnEvent;

/**
 * Finds the nearest superclass of the scanned class that declares an OnEvent method, whether it
 * comes from source or from a class file.
 */
public class SuperClassTreeScanner extends TreePathScanner<Object, Trees> {
  private String superClassWithOnEventAnnotations = null;

  public String getSuperClassWithOnEventAnnotations() {
    return superClassWithOnEventAnnotations;
  }

  @Override
  public Object visitClass(ClassTree classTree, Trees trees) {
    // Only the scanned class; nested classes are not visited.
    TypeMirror superType = ((TypeElement) trees.getElement(getCurrentPath())).getSuperclass();
    // Climbs until the superclass of Object, whose kind is NONE; interfaces are never searched.
    while (superType.getKind() == TypeKind.DECLARED) {
      TypeElement superClass = (TypeElement) ((DeclaredType) superType).asElement();
      for (ExecutableElement method : ElementFilter.methodsIn(superClass.getEnclosedElements())) {
        // Works for superclasses read from class files because OnEvent is kept with CLASS
        // retention.
        if (method.getAnnotation(OnEvent.class) != null) {
          superClassWithOnEventAnnotations = superClass.getQualifiedName().toString();
          // Nearest match wins; the field stays null when no superclass declares an OnEvent
          // method.
          return null;
        }
      }
      superType = superClass.getSuperclass();
    }
    return null;
  }
}
