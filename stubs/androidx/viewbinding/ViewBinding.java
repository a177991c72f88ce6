// Stand-in for androidx.databinding:viewbinding's ViewBinding (not served), which colorpickerview 2.2.4 needs
// at run time.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
