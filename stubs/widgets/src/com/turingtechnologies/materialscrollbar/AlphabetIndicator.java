/* Stand-in for the scroll bar library of this package, which no registry serves here. */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/** Shows the row's character from an INameableAdapter, in upper case. */
public class AlphabetIndicator extends Indicator {
    public AlphabetIndicator(Context context) {
    }

    @Override
    String getText(RecyclerView.Adapter adapter, int position) {
        Character c = adapter instanceof INameableAdapter ? ((INameableAdapter) adapter).getCharacterForElement(position) : null;
        return c == null ? null : String.valueOf(Character.toUpperCase(c));
    }
}
