// Stand-in: a phone for the app. It boots the real app under Robolectric on a stand-in media store
// (MediaStoreProvider) and plays a user's steps: tap, hold, type, drag, swipe, back, wait, broadcast,
// screen, shot. Usable from Robolectric tests: new Device().start(library), then step(...), screen().
package at.solmebex.amoledplayer.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import at.solmebex.amoledplayer.player.service.MusicService;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    /** A 1080x1920 phone in portrait. */
    public static final String QUALIFIERS = "w360dp-h640dp-port-xxhdpi";

    /** Time a step takes on the phone's clock, so that animations and transitions end. */
    public static final int SETTLE_MS = 800;

    public PrintStream out = System.out;

    private Application app;
    private MediaStoreProvider store;
    private ServiceController<MusicService> service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final AtomicInteger tasks = new AtomicInteger();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private Set<Thread> baseline;
    private int startId;
    private Canvas frame;

    /** Boots the phone on the library file: media store, player media, MusicService, then the launcher activity. */
    public Device start(File library) throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A new app process (the next test): Picasso and the app's own singletons and loaded lists start anew.
        fresh(Picasso.class, "singleton", null);
        String p = "at.solmebex.amoledplayer.player.";
        for (String c : new String[]{"repository.AudioRepo", "repository.ViewInfoRepo", "repository.SongSelectRepo"}) {
            fresh(p + c, c.endsWith("SongSelectRepo") ? "ssr" : "ourInstance", null);
        }
        fresh(p + "MainActivity", "runningCount", 0);
        fresh(p + "helper.StartupSetup", "created_Fragments", false);
        fresh(p + "service.MusicService", "started", false);
        fresh(p + "repository.DrawerInfoRepo", "albumId", -1L);
        fresh(p + "repository.DrawerInfoRepo", "title", null);
        for (String f : new String[]{"loadedLikedLoaded", "loadedLiked", "loadedHistory"}) {
            fresh(p + "helper.DatabaseFunctions", f, false);
        }
        for (String f : new String[]{"likedSongs", "likedLoadedSongs", "historySongs"}) {
            fresh(p + "helper.DatabaseFunctions", f, new ArrayList<>());
        }
        fresh(p + "helper.Audio.SongUtils", "songList", new ArrayList<>());
        fresh(p + "helper.Audio.SongUtils", "songMap", new HashMap<>());
        baseline = new HashSet<>(Arrays.asList(threads()));
        // Frames come only as the clock moves (16 ms each), as on a phone, not whenever a view asks for one.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "device-asynctask");
            t.setDaemon(true);
            return t;
        });
        // AsyncTasks run on a background thread, one after another, counted so that settle() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            tasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    r.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        store.load(library);
        Cursor c = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "duration"}, null, null, null);
        while (c.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0))),
                    new ShadowMediaPlayer.MediaInfo((int) c.getLong(1), 0));
        }
        c.close();
        service = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent(app, MusicService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        launch();
        return this;
    }

    private static void fresh(Object cls, String field, Object value) {
        try {
            Field f = (cls instanceof Class ? (Class<?>) cls : Class.forName((String) cls)).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the app's icon: starts the launcher activity. */
    public void launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public MusicService service() {
        return service.get();
    }

    public MediaStoreProvider store() {
        return store;
    }

    // ---------------------------------------------------------------- steps

    /** Runs steps, one a line, until the reader ends. */
    public void run(Reader steps) throws IOException {
        BufferedReader in = new BufferedReader(steps);
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                out.println("> " + line.trim());
                try {
                    step(line);
                } catch (RuntimeException | Error e) {
                    out.println("! the app crashed: " + e);
                    throw e;
                }
            }
        }
    }

    /** Runs one step; false when it found nothing to act on (it says so on out). */
    public boolean step(String line) throws IOException {
        line = line.trim();
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
        switch (cmd) {
            case "tap":
                return tap(rest);
            case "hold":
                return hold(rest);
            case "type": {
                int s = rest.indexOf(' ');
                return type(s < 0 ? rest : rest.substring(0, s), s < 0 ? "" : rest.substring(s + 1));
            }
            case "drag": {
                String[] w = rest.split("\\s+");
                if (w.length < 3 || !w[w.length - 1].matches("\\d+") || !w[w.length - 2].matches("up|down")) {
                    return say("drag needs: drag <row text> <up|down> <n>");
                }
                String row = rest.substring(0, rest.lastIndexOf(w[w.length - 2], rest.lastIndexOf(w[w.length - 1]))).trim();
                return drag(row, "down".equals(w[w.length - 2]) ? 1 : -1, Integer.parseInt(w[w.length - 1]));
            }
            case "swipe":
                return swipe(rest);
            case "back":
                return back();
            case "wait":
                if (!rest.matches("\\d+(\\.\\d+)?")) {
                    return say("wait needs seconds: " + line);
                }
                waitFor(Double.parseDouble(rest));
                return true;
            case "broadcast":
                app.sendBroadcast(new Intent(rest));
                settle();
                return true;
            case "screen":
                if (windows().isEmpty()) {
                    out.println("(no app on screen)");
                }
                for (String text : screen()) {
                    out.println(text);
                }
                return true;
            case "shot":
                shot(new File(rest.isEmpty() ? "target/screen.png" : rest));
                return true;
            default:
                return say("unknown step: " + line);
        }
    }

    private boolean say(String note) {
        out.println("! " + note);
        return false;
    }

    public boolean tap(String target) {
        View v = find(target);
        if (v == null) {
            return say("nothing to tap: " + target);
        }
        for (View c = v; c != null; c = parent(c)) {
            if (c.isClickable()) {
                if (!c.isEnabled()) {
                    return say("disabled: " + target);
                }
                c.performClick();
                settle();
                return true;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                settle();
                return true;
            }
        }
        return say("nothing happens on tapping: " + target);
    }

    public boolean hold(String target) {
        View v = find(target);
        if (v == null) {
            return say("nothing to hold: " + target);
        }
        for (View c = v; c != null; c = parent(c)) {
            if (c.isLongClickable()) {
                // A finger down on the view's middle, held past the long-press timeout, then lifted.
                View root = c.getRootView();
                float[] at = center(c, root);
                long down = SystemClock.uptimeMillis();
                touch(root, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
                frames(ViewConfiguration.getLongPressTimeout());
                touch(root, down, MotionEvent.ACTION_UP, at[0], at[1]);
                settle();
                return true;
            }
        }
        return say("nothing happens on holding: " + target);
    }

    public boolean type(String target, String text) {
        View v = find(target);
        if (!(v instanceof EditText)) {
            return say("no text field: " + target);
        }
        v.requestFocus();
        ((EditText) v).setText(text);
        ((EditText) v).setSelection(text.length());
        settle();
        return true;
    }

    /** Drags a list row by its handle n places: a finger down on the handle, moves, up, through the RecyclerView. */
    public boolean drag(String rowText, int direction, int places) {
        View row = row(rowText);
        int handleId = app.getResources().getIdentifier("handle", "id", app.getPackageName());
        View handle = row == null ? null : row.findViewById(handleId);
        if (handle == null || !handle.isShown()) {
            return say("no row with a handle: " + rowText);
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float[] start = center(handle, list);
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        float pitch = lm.getDecoratedBottom(row) - lm.getDecoratedTop(row);
        float distance = direction * (places * pitch + pitch / 3);
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, start[0], start[1]);
        int moves = Math.max(1, places) * 8;
        for (int i = 1; i <= moves; i++) {
            touch(list, down, MotionEvent.ACTION_MOVE, start[0], start[1] + distance * i / moves);
        }
        touch(list, down, MotionEvent.ACTION_UP, start[0], start[1] + distance);
        settle();
        return true;
    }

    /** Swipes a list row away to the side with a finger, through the RecyclerView (its ItemTouchHelper). */
    public boolean swipe(String rowText) {
        View row = row(rowText);
        if (row == null) {
            return say("no list row: " + rowText);
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float[] start = center(row, list);
        start[0] = row.getLeft() + row.getWidth() * 0.2f;
        float distance = row.getWidth() * 0.75f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, start[0], start[1]);
        for (int i = 1; i <= 10; i++) {
            touch(list, down, MotionEvent.ACTION_MOVE, start[0] + distance * i / 10, start[1]);
        }
        touch(list, down, MotionEvent.ACTION_UP, start[0] + distance, start[1]);
        settle();
        return true;
    }

    private void touch(View target, long downTime, int action, float x, float y) {
        if (action != MotionEvent.ACTION_DOWN) {
            frames(16);
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
        quiet();
    }

    /** Back: closes the top dialog or popup, else the top activity's back. */
    public boolean back() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return say("no app on screen");
        }
        View top = windows.get(windows.size() - 1);
        Dialog dialog = dialogOf(top);
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top == activity().getWindow().getDecorView()) {
            activity().onBackPressed();
        } else {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
        if (stack.isEmpty()) {
            out.println("(the app is closed)");
        }
        return true;
    }

    /** Lets the given time pass (in steps of 200 ms, letting the app's work settle in between), so playback moves on. */
    public void waitFor(double seconds) {
        long left = Math.round(seconds * 1000);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (left > 0) {
            long tick = Math.min(200, left);
            main.idleFor(Duration.ofMillis(tick));
            quiet();
            left -= tick;
        }
        follow();
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The windows on screen, bottom first: the top activity's and the dialogs and popups over it. */
    public List<View> windows() {
        List<View> result = new ArrayList<>();
        Activity top = activity();
        if (top == null) {
            return result;
        }
        for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()
                    && (root == top.getWindow().getDecorView() || owner(root) == top)) {
                result.add(root);
            }
        }
        return result;
    }

    /** The texts on screen, top window (dialog) first, each window in layout order. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (View v : views(windows.get(i))) {
                String label = label(v);
                if (label != null && shown(v)) {
                    texts.add(label);
                }
            }
        }
        return texts;
    }

    /**
     * The shown view in the top window with that text (equal, else containing it), or "@name" its id;
     * "@name text" is the one with that id nearest to that text (a row's button).
     */
    public View find(String target) {
        List<View> windows = windows();
        if (windows.isEmpty() || target.isEmpty()) {
            return null;
        }
        List<View> views = views(windows.get(windows.size() - 1));
        if (target.startsWith("@")) {
            int sp = target.indexOf(' ');
            String name = sp < 0 ? target.substring(1) : target.substring(1, sp);
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0) {
                id = app.getResources().getIdentifier(name, "id", "android");
            }
            View near = sp < 0 ? windows.get(windows.size() - 1) : find(target.substring(sp + 1).trim());
            for (View scope = near; scope != null && id != 0; scope = parent(scope)) {
                for (View v : views(scope)) {
                    if (v.getId() == id && shown(v)) {
                        return v;
                    }
                }
            }
            return null;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (View v : views) {
                String label = label(v);
                if (label != null && (pass == 0 ? label.equalsIgnoreCase(target)
                        : label.toLowerCase().contains(target.toLowerCase())) && shown(v)) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Saves what the screen shows (the activity, dimmed under a dialog, and the dialog) as PNG. */
    public void shot(File png) throws IOException {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The picture holds only the app's own windows on black, whereas a phone's screenshot also
        // shows the system bars.
        canvas.drawColor(Color.BLACK);
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if (i > 0 && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        File file = png.getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("(screenshot: " + file + ")");
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View v, List<View> all) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() <= 0f) {
            return;
        }
        all.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), all);
            }
        }
    }

    private static String label(View v) {
        CharSequence text = null;
        if (v instanceof TextView) {
            text = ((TextView) v).getText();
            if ((text == null || text.length() == 0) && v instanceof EditText) {
                text = ((EditText) v).getHint();
            }
        } else if (v.getContentDescription() != null) {
            text = v.getContentDescription();
        }
        String s = text == null ? "" : text.toString().replace('\n', ' ').trim();
        return s.isEmpty() ? null : s;
    }

    /** On screen: shown, not clipped away, and its middle not under an opaque view drawn later. */
    private static boolean shown(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return false;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() / 2;
        int y = at[1] + v.getHeight() / 2;
        View child = v;
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
            ViewGroup g = (ViewGroup) p;
            for (int i = g.indexOfChild(child) + 1; i < g.getChildCount(); i++) {
                if (opaqueAt(g.getChildAt(i), x, y)) {
                    return false;
                }
            }
            child = g;
        }
        return true;
    }

    private static boolean opaqueAt(View w, int x, int y) {
        if (w.getVisibility() != View.VISIBLE || w.getAlpha() < 1f) {
            return false;
        }
        int[] at = new int[2];
        w.getLocationInWindow(at);
        if (x < at[0] || y < at[1] || x >= at[0] + w.getWidth() || y >= at[1] + w.getHeight()) {
            return false;
        }
        Drawable bg = w.getBackground();
        if (bg != null && bg.getOpacity() == PixelFormat.OPAQUE) {
            return true;
        }
        if (w instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) w;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (opaqueAt(g.getChildAt(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View parent(View v) {
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    /** The list row (a RecyclerView's child) showing that text. */
    private View row(String text) {
        for (View v = find(text); v != null; v = parent(v)) {
            if (v.getParent() instanceof RecyclerView) {
                return v;
            }
        }
        return null;
    }

    private static float[] center(View v, View in) {
        int[] a = new int[2];
        int[] b = new int[2];
        v.getLocationInWindow(a);
        in.getLocationInWindow(b);
        return new float[]{a[0] - b[0] + v.getWidth() / 2f, a[1] - b[1] + v.getHeight() / 2f};
    }

    private Activity owner(View root) {
        Context c = root.getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- letting the phone run

    /** Lets the app finish what a step set going: main looper, AsyncTasks and other threads, SETTLE_MS of frames. */
    public void settle() {
        quiet();
        frames(SETTLE_MS);
        follow();
    }

    private void frames(int ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int t = 0; t < ms; t += 16) {
            main.idleFor(Duration.ofMillis(16));
            quiet();
            draw();
        }
    }

    /** Draws the windows that changed, as the phone does each frame (scrolling views move on in draw). */
    private void draw() {
        for (View root : windows()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null) {
                    DisplayMetrics dm = app.getResources().getDisplayMetrics();
                    frame = new Canvas(Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888));
                }
                root.draw(frame);
            }
        }
    }

    /** Runs the main looper until it, the AsyncTasks and the app's other threads are quiet (no clock change). */
    private void quiet() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + 10_000_000_000L;
        int calm = 0;
        while (calm < 3) {
            boolean work = false;
            if (!main.isIdle()) {
                main.idle();
                work = true;
            }
            if (tasks.get() > 0 || busy()) {
                work = true;
            }
            calm = work ? 0 : calm + 1;
            if (System.nanoTime() > end) {
                say("the app's background work did not settle within 10 s");
                return;
            }
            try {
                Thread.sleep(work ? 1 : 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean busy() {
        Thread me = Thread.currentThread();
        for (Thread t : threads()) {
            Thread.State s = t.getState();
            if (t != me && !baseline.contains(t) && t.getContextClassLoader() == me.getContextClassLoader()
                    && (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private static Thread[] threads() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        Thread[] all = new Thread[g.activeCount() + 32];
        return Arrays.copyOf(all, g.enumerate(all, true));
    }

    /** Does what the phone's system does after the app acted: services started, permission asked, activities started or finished. */
    private void follow() {
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && MusicService.class.getName().equals(started.getComponent().getClassName())) {
                    service.withIntent(started).startCommand(0, ++startId);
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
                if (asked != null && answered.add(asked)) {
                    out.println("(the app asks for " + String.join(", ", asked.requestedPermissions) + ": Allow)");
                    // Every permission request is answered Allow at once and never reaches a user,
                    // whereas on Android the user can deny it, so the app's denied path does not
                    // run on this device.
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                    changed = true;
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                next = null; // the system's permission dialog: answered above
            }
            if (next != null) {
                open(next);
                changed = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    close(c);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
            quiet();
            frames(SETTLE_MS);
        }
    }

    private void open(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) {
                name = info.activityInfo.name;
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (Exception e) {
            say("the app opens " + intent + ": no such screen on this device");
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        out.println("(opens " + type.getSimpleName() + ")");
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
        stack.add(c);
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        if (below != null) {
            below.stop();
        }
    }

    private void close(ActivityController<? extends Activity> c) {
        out.println("(closes " + c.get().getClass().getSimpleName() + ")");
        boolean top = c == stack.get(stack.size() - 1);
        stack.remove(c);
        if (top) {
            c.pause();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
            }
            c.stop();
        }
        c.destroy();
    }

    // ---------------------------------------------------------------- the start command

    /** Device <library file> [steps file | - for standard input]; with no steps: print the first screen and save target/screen.png. */
    public static void main(String[] args) {
        System.setProperty("device.library", args.length > 0 && !args[0].isEmpty() ? args[0] : "stubs/library.tsv");
        System.setProperty("device.steps", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = QUALIFIERS)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws IOException {
            Device device = new Device().start(new File(System.getProperty("device.library")));
            String steps = System.getProperty("device.steps", "").trim();
            if (steps.isEmpty()) {
                device.step("screen");
                device.step("shot target/screen.png");
            } else {
                device.run("-".equals(steps) ? new InputStreamReader(System.in) : new FileReader(steps));
            }
        }
    }
}
