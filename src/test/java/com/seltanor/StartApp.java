package com.seltanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start example, left out of the test run: with the site stand-in from stubs/site
 * running (AppTest starts it), launches the activity that the manifest names as the launcher,
 * lets the main looper run and prints the texts on screen. It plays the host's part only.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        System.out.println("== " + activity.getTitle() + " · " + activity.getClass().getSimpleName() + " ==");
        System.out.print(screen(activity));
    }
}
