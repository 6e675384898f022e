package com.belrafen.notes;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: plays the launcher's part. Starts ActivityLauncher with the intent given by
 * -Dstart.action=... and -Dstart.extras=key=value,... (true/false as booleans, digits as longs,
 * else strings), follows the activities it starts to the screen that stays open, prints that
 * screen's class and visible texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLauncher.class);
        intent.setAction(System.getProperty("start.action"));
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "true";
            if (value.equals("true") || value.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(kv[0], Long.parseLong(value));
            else intent.putExtra(kv[0], value);
        }
        Screens screens = Screens.startAndFollow(intent);
        Activity screen = screens.current();
        System.out.println("Screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
        System.out.print(screens.texts());
        File png = new File("target/start-screen.png");
        screens.savePng(png);
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
