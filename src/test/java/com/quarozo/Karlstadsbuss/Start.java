package com.quarozo.Karlstadsbuss;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the stand-in back end, then the launcher activity as a user starts
 * it (optionally with a menu id in the extra "action"); prints the screen's texts and draws it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Screens.backEnd();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String action = System.getProperty("action");
        if (action != null && !action.isEmpty()) {
            intent.putExtra(MainActivity.SHOW_VIEW_ACTION, Integer.parseInt(action));
        }
        // -Dstarts=2 starts again, as a returning user does, who gets the stored start view.
        ActivityController<MainActivity> controller = null;
        for (int i = Integer.getInteger("starts", 1); i > 0; i--) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            Screens.settle(4000);
        }
        if (Boolean.getBoolean("menu")) {
            // The toolbar's menu icon, as a user taps it.
            Screens.tapNavigationIcon(controller.get());
            Screens.settle(1000);
        }
        Intent prompt = shadowOf(controller.get()).peekNextStartedActivity();
        if (prompt != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.getAction())) {
            // The system's location prompt of the first start: the user answers it.
            shadowOf(controller.get()).getNextStartedActivity();
        }
        android.app.Activity shown = Screens.current(controller.get());
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        for (String text : Screens.texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        Screens.png(shown, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
