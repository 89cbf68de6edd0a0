package at.solmebex.amoledplayer.player.view;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

/**
 * Styles snackbars for the black theme.
 */
public class CustomSnackback {

    /**
     * A dark grey bar with white text and a light grey action; returns the same snackbar.
     */
    public static Snackbar standard(Snackbar snackbar) {
        View view = snackbar.getView();
        // Color.rgb(33, 33, 33) is 0xFF212121, a dark grey rather than pure black.
        view.setBackgroundColor(Color.rgb(33, 33, 33));
        TextView text = (TextView) view.findViewById(android.support.design.R.id.snackbar_text);
        // If the support library's text view is not found, only its colour is left unchanged.
        if (text != null)
            text.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.rgb(200, 200, 200));
        return snackbar;
    }
}
