package com.dorsatra.suixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Relay;

/** Scanning a pair link's QR code, and the scanner's result reaching MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Relay relay;

    @Before public void start() throws Exception { relay = new Relay(0); }

    @After public void stop() throws Exception {
        Screen.reset();
        relay.stop();
    }

    @Test public void decodesPictureAndCameraFrameOfAPairLink() throws Exception {
        BitMatrix code = new QRCodeWriter().encode(relay.link, BarcodeFormat.QR_CODE, 400, 400);
        int[] pixels = new int[400 * 400];
        byte[] frame = new byte[640 * 400 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) {
            pixels[y * 400 + x] = code.get(x, y) ? 0xff000000 : 0xffffffff;
            frame[y * 640 + x + 120] = (byte) (code.get(x, y) ? 0 : 255);
        }
        assertEquals(relay.connection, QrDecoder.picture(400, 400, pixels));
        assertEquals(relay.connection, QrDecoder.camera(frame, 640, 400));
        java.util.Arrays.fill(pixels, 0xffffffff);
        assertNull(QrDecoder.picture(400, 400, pixels));
    }

    @Test public void scannedLinkContinuesPairingAndManualFallsBackToForm() throws Exception {
        Screen screen = Screen.launch();
        screen.click("扫一扫连接电脑");
        Intent scan = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("connection", relay.link));
        screen.await("请核对电脑地址").click("配对电脑").await("在自己的电脑上输入上方核对码");

        Screen.reset();
        Screen manual = Screen.launch();
        manual.click("扫一扫连接电脑");
        Intent again = shadowOf(manual.activity).getNextStartedActivityForResult().intent;
        shadowOf(manual.activity).receiveResult(again, 1, null);
        manual.await("配对电脑").await("打开电脑上的随行连接器，扫描二维码或粘贴完整连接串。");
    }
}
