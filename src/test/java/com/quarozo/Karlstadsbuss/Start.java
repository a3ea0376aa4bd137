package com.quarozo.Karlstadsbuss;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stub.server.BackEnd;

/**
 * The README's start command: the stand-in back end, then the launcher activity as a user starts
 * it (optionally with a menu id in the extra "action"); prints the screen's texts and draws it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackEnd backEnd = BackEnd.start(Integer.getInteger("backend.port", 8765));
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            String action = System.getProperty("action");
            if (action != null && !action.isEmpty()) {
                intent.putExtra(MainActivity.SHOW_VIEW_ACTION, Integer.parseInt(action));
            }
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, intent).setup();
            Screens.settle(4000);
            android.app.Activity shown = Screens.current(controller.get());
            System.out.println("Screen: " + shown.getClass().getSimpleName());
            for (String text : Screens.texts(shown.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            File png = new File("target/screen.png");
            Screens.png(shown, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            backEnd.stop();
        }
    }
}
