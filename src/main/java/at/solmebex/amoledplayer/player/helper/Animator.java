package at.solmebex.amoledplayer.player.helper;

import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Short fade animations for showing and hiding views.
 */
public class Animator {
    private static final int FADE_DURATION = 300;

    /**
     * Makes the view visible and fades it in from its current alpha.
     */
    public static void appearViewFade(final View view) {
        // Cancel before making the view VISIBLE: a cancelled hide may still call its end listener,
        // which would set the view GONE again.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        // setListener(null) clears a hide listener left on the view's animator, so this fade-in
        // does not end in GONE.
        view.animate().alpha(1f).setDuration(FADE_DURATION).setListener(null);
    }

    /**
     * Fades the view out; it keeps its place in the layout.
     */
    public static void disappearViewFade(final View view) {
        view.animate().cancel();
        // Clears any hide listener too, so the view stays in place after fading out.
        view.animate().alpha(0f).setDuration(FADE_DURATION).setListener(null);
    }

    /**
     * Fades the view out and then sets it GONE.
     */
    public static void hideViewFade(final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }
}
