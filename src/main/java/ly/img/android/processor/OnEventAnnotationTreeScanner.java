package ly.img.android.processor;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.util.ArrayList;

/**
 * Reads the events of a method's OnEvent annotation from its source tree, each as the text
 * written, e.g. "PESDKEvents.LayerState_SELECTED".
 */
public class OnEventAnnotationTreeScanner extends TreePathScanner<Object, Trees> {
  private final ArrayList<String> events = new ArrayList<>();

  public ArrayList<String> getEvents() {
    return events;
  }

  @Override
  public Object visitMethod(MethodTree methodTree, Trees trees) {
    // Only the annotations of the scanned method itself, never those inside its body.
    for (AnnotationTree annotation : methodTree.getModifiers().getAnnotations()) {
      String annotationType = annotation.getAnnotationType().toString();
      // Matches the name as written, simple or qualified; any annotation whose simple name is
      // OnEvent also matches.
      if (!annotationType.equals("OnEvent") && !annotationType.endsWith(".OnEvent")) {
        continue;
      }
      for (ExpressionTree argument : annotation.getArguments()) {
        // A lone argument is the value; named arguments other than value, such as ignoreReverts,
        // are skipped.
        if (!(argument instanceof AssignmentTree)) {
          addEvents(argument);
        } else if (((AssignmentTree) argument).getVariable().toString().equals("value")) {
          addEvents(((AssignmentTree) argument).getExpression());
        }
      }
    }
    return null;
  }

  private void addEvents(ExpressionTree value) {
    // A braced list gives one entry per element. Entries stay source text, so constants are never
    // resolved to their int ids.
    if (value instanceof NewArrayTree) {
      for (ExpressionTree event : ((NewArrayTree) value).getInitializers()) {
        events.add(event.toString());
      }
    } else {
      events.add(value.toString());
    }
  }
}
