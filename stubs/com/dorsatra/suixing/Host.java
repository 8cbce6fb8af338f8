/*
 * Stand-in for the phone: the README's start command runs this class, which starts the relay and
 * update stand-ins (the update offers a signed 1.1.0 build) and MainActivity under Robolectric as its host, plays the steps given in -Dsteps (e.g.
 * "click 离线体验; await 会话"), prints the window's texts after each and saves the last screen to
 * target/screen.png. "${connection}" in a step is the relay's connection string; "confirm" types
 * the check code on screen at the computer; "link" opens the relay's pair link.
 */
package com.dorsatra.suixing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.Relay;
import stub.Updates;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    @Test public void start() throws Exception {
        Relay relay = new Relay(0);
        Updates updates = new Updates("1.1.0", 10100, "");
        updates.trust();
        Screen screen = Screen.launch();
        screen.await("随行");
        System.out.println("=== start\n" + screen.text());
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String verb = step.split(" ", 2)[0], value = step.substring(verb.length()).trim().replace("${connection}", relay.connection);
            if (verb.equals("click")) screen.click(value);
            else if (verb.equals("confirm")) relay.confirm(checkCode(screen));
            else if (verb.equals("link")) screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(relay.link)));
            else if (verb.equals("tap")) screen.tap(value);
            else if (verb.equals("button")) screen.button(value);
            else if (verb.equals("await")) screen.await(value);
            else if (verb.equals("type")) screen.type(value.split("=", 2)[0], value.split("=", 2)[1]);
            else throw new IllegalArgumentException("unknown step " + step);
            screen.idle();
            System.out.println("=== " + step + "\n" + screen.text());
        }
        View root = screen.root();
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png");
        relay.stop();
        updates.stop();
    }

    /** Waits, as await does, up to ten seconds until the six-digit check code is on screen. */
    private static String checkCode(Screen screen) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            screen.idle();
            Matcher code = Pattern.compile("(?m)^[0-9]{6}$").matcher(screen.text());
            if (code.find()) return code.group();
        }
        throw new AssertionError("no check code on screen:\n" + screen.text());
    }
}
