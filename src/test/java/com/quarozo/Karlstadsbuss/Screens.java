package com.quarozo.Karlstadsbuss;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import stub.server.BackEnd;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the stand-in back end, letting the app settle, and reading or drawing a screen. */
public final class Screens {

    private static BackEnd backEnd;

    private Screens() {
    }

    /** The stand-in back end on this machine, started once for all tests (the app's server_url). */
    public static synchronized BackEnd backEnd() throws Exception {
        if (backEnd == null) {
            backEnd = BackEnd.start(Integer.getInteger("backend.port", 8765));
        }
        return backEnd;
    }

    /**
     * Runs the main looper for about ms milliseconds of the app's clock, in frames, while the
     * app's background requests come back in real time.
     */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawWindows();
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Before each test: the stand-in back end, and the app's singletons forgotten as a new process
     * would: tests share one sandbox, and these keep the last test's application (its prefs,
     * database, location service, listeners and job scheduler).
     */
    public static void freshStart() throws Exception {
        backEnd();
        for (String name : new String[] {"se.cytatia.bim.db.DatabaseAdapter", "se.cytatia.bim.db.DatabaseHelper",
                "se.cytatia.bim.http.model.control.ServerCommunicator", "se.cytatia.bim.service.TicketHandler",
                "se.cytatia.bim.service.TemplateHandler", "se.cytatia.bim.service.TicketSynchHandler",
                "se.cytatia.bim.service.PendingTicketsHandler", "se.cytatia.bim.service.FetchedTicketsHandler",
                "se.cytatia.bim.service.StatusRepportHandler", "se.cytatia.bim.service.CreditCardHandler",
                "se.cytatia.bim.service.TimeTicker", "se.cytatia.bim.timekeeping.TimeKeeper",
                "com.quarozo.Karlstadsbuss.core.utils.LocationHandler",
                "com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfoHandler"}) {
            Class<?> type = Class.forName(name);
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Taps the toolbar's navigation icon (the menu or the back arrow). */
    public static void tapNavigationIcon(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation icon");
    }

    /** Taps the row at position of a shown list, as a finger would. */
    public static void tapRow(android.widget.ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** Draws every window once, as a frame would: scrolls and slides advance when drawn. */
    private static void drawWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(frame));
                // Frees the frame's native pixels at once; unreleased frames fill the machine's memory.
                frame.recycle();
            }
        }
    }

    /** Follows the activities that the app started from activity, as the system would; the last one. */
    public static Activity current(Activity activity) throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle(2000);
        }
        return activity;
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
