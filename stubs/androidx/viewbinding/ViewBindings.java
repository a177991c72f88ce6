// Stand-in for androidx.databinding:viewbinding's ViewBindings (not served), which colorpickerview 2.2.4's
// generated bindings call at run time: a view with the id among the root's children's views, or null.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

public final class ViewBindings {
    private ViewBindings() {}

    @Nullable
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T view = group.getChildAt(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }
}
