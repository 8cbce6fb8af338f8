package com.dorsatra.suixing;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test public void launchShowsWelcomePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen screen = new Screen(activity);
        screen.await("离线体验");
        String text = screen.text();
        assertTrue(text, text.contains("扫一扫连接电脑"));
        assertTrue(text, text.contains("手动连接电脑"));
        assertTrue(activity.getString(R.string.app_name).equals("随行"));
    }
}
