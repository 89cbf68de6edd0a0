/* Stand-in for the scroll bar library of this package, which no registry serves here. */
package com.turingtechnologies.materialscrollbar;

import android.support.v7.widget.RecyclerView;

/** The text a DragScrollBar shows beside its thumb for a row. */
public abstract class Indicator {
    /** The row's text, or null when the adapter gives none. */
    abstract String getText(RecyclerView.Adapter adapter, int position);
}
