package com.brinono.affair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would (README: the start command) and prints what its first screen
 * holds. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        for (String text : LiveServer.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
