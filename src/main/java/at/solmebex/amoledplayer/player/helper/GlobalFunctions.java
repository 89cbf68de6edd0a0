package at.solmebex.amoledplayer.player.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Small helpers for sizes, the system bars, number conversion and toasts.
 */
public class GlobalFunctions {

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: 40 dp at density 2.75 gives 110 px, 8 dp at 1.5 gives 12
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getActivityWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics gives the usable area, which leaves out system decorations such as the
        // navigation bar.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getActivityHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 0 when the platform does not name a status bar height.
     */
    public static int getStatusBarHeight(Activity activity) {
        // Looks the platform's own dimen up by name; the id is 0 when no such dimen exists.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Height of the on-screen navigation buttons: the real display height less the usable one,
     * so 0 on a device without soft buttons.
     */
    public static int getSoftButtonsBarHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        // The same metrics object is filled again, so usableHeight must be read before this line.
        // Real 1920 and usable 1794 give 126.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        return realHeight > usableHeight ? realHeight - usableHeight : 0;
    }

    /**
     * Lets the content reach under a transparent status bar; the screen keeps the bar's height
     * free itself (see getStatusBarHeight).
     */
    public static void makeStatusbarTransparent(Activity activity) {
        // Below Lollipop nothing changes, because setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // LAYOUT_STABLE keeps the insets the same when the system bars are shown or hidden.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Throws an IllegalArgumentException when the value does not fit into an int.
     */
    public static int safeLongToInt(long l) {
        // 3000000000L throws; -5L gives -5.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * Shows a short toast with the text; the cover appears beside it once it has loaded. A null
     * cover shows the text alone.
     */
    public static void showToastWithBitmap(final Uri cover, final String text, final Activity activity) {
        // Views and toasts must be built on the UI thread, and this method may be called from
        // another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int size = dpToPx(40, activity);
                int padding = dpToPx(8, activity);

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setPadding(padding, padding, padding, padding);
                layout.setBackgroundColor(Color.rgb(40, 40, 40));

                final ImageView image = new ImageView(activity);
                // GONE takes no space, so a missing or failing cover leaves the text alone with no
                // empty gap.
                image.setVisibility(View.GONE);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
                imageParams.setMargins(0, 0, padding, 0);
                layout.addView(image, imageParams);

                TextView tv = new TextView(activity);
                tv.setTextColor(Color.WHITE);
                tv.setText(text);
                layout.addView(tv);

                if (cover != null) {
                    // Picasso loads asynchronously, so onSuccess can come after the toast is
                    // shown; the picture then appears inside it.
                    Picasso.with(activity).load(cover).resize(size, size).centerCrop().into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            image.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }

                // makeText builds the default toast view, and setView below replaces that view
                // with the layout.
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
        });
    }
}
