// Stand-in for the view-binding library's lookup helper (not served here): finds a view by id
// below a root, as the generated bindings call it.
package c2;

import android.view.View;
import android.view.ViewGroup;

public final class a_2 {
  private a_2() {
  }

  /** The first view with this id among the root's descendants, or null; the root itself is not checked. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T a(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
