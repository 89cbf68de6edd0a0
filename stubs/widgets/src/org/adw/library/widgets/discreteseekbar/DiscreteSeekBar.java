/*
 * Stand-in for the discrete seek bar library of this package, which no package registry serves
 * here: a small replacement written from the app's calls (setProgress), on the platform SeekBar.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar of whole steps.
 */
public class DiscreteSeekBar extends SeekBar {

    /**
     * Progress and listeners here are the platform SeekBar's, unlike the library's class, which
     * extends View.
     */
    public DiscreteSeekBar(Context context) {
        super(context);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
