package com.dorsatra.suixing;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Relay;

/** Pairing and the paired jobs, through MainActivity's screens against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private Relay relay;
    private Screen screen;

    @Before public void start() throws Exception {
        relay = new Relay(0);
        screen = Screen.launch();
    }

    @After public void stop() throws Exception {
        Screen.reset();
        relay.stop();
    }

    /** Reads the check code off the confirm page and types it on the computer, as the person does. */
    private void confirmOnComputer() {
        screen.await("在自己的电脑上输入上方核对码");
        Matcher check = Pattern.compile("(?m)^([0-9]{6})$").matcher(screen.text());
        assertTrue(screen.text(), check.find());
        assertTrue(relay.confirm(check.group(1)));
    }

    @Test public void manualPairingReachesInbox() {
        screen.click("手动连接电脑").type("https://", relay.connection).click("配对电脑");
        confirmOnComputer();
        screen.await("任务 1");
    }
}
