// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one layout. */
public interface ViewBinding {
    /** The layout's root view. */
    @NonNull
    View getRoot();
}
