/*
 * Checks QR pairing at three levels. QrDecoder reads synthetic pixel and camera-frame data.
 * ScanActivity takes a frame from its camera or a picked picture and finishes with the link in a
 * connection extra. MainActivity continues pairing from that result. Camera frames are buffers
 * whose first width×height bytes are the luminance plane, with the code painted black on white.
 * The scanner's private views and camera are reached through field by reflection, and tests idle
 * in bounded loops until the activity finishes or a view appears. Each test's relay supplies the
 * link, and teardown resets the client and stops the relay.
 */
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
        // 640×400×3/2 = 384,000 bytes: the luminance plane plus half as much again for colour, all
        // filled with 255 so the background is white.
        byte[] frame = new byte[640 * 400 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) {
            pixels[y * 400 + x] = code.get(x, y) ? 0xff000000 : 0xffffffff;
            // The 400-wide code is shifted 120 columns, which centres it in the 640-wide rows,
            // since (640 − 400) / 2 = 120.
            frame[y * 640 + x + 120] = (byte) (code.get(x, y) ? 0 : 255);
        }
        assertEquals(relay.connection, QrDecoder.picture(400, 400, pixels));
        assertEquals(relay.connection, QrDecoder.camera(frame, 640, 400));
        java.util.Arrays.fill(pixels, 0xffffffff);
        // An all-white picture holds no code, so picture returns null rather than throwing.
        assertNull(QrDecoder.picture(400, 400, pixels));
    }

    @Test public void cameraFrameWithCodeIsReturnedByScanActivity() throws Exception {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera with id 0, so the scanner has one to open.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        // Granting CAMERA beforehand keeps the scanner from stopping at a permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ScanActivity scanner = org.robolectric.Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The display stand-in: the preview's surface becomes ready, as the system reports it.
        android.view.TextureView preview = (android.view.TextureView) field(scanner, "preview");
        android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // Calling the listener directly reports the preview surface ready at 720×1280, which is
        // what starts the camera.
        scanner.onSurfaceTextureAvailable(texture, 720, 1280);
        Screen screen = new Screen(scanner);
        android.hardware.Camera camera = null;
        // The device stand-in: the camera that ScanCamera opened, whose preview frames the test feeds.
        Object opener = field(scanner, "camera");
        // The helper's camera field may be set only after a few loops, so the test idles up to 100
        // times until it is not null.
        for (int i = 0; i < 100 && camera == null; i++) { screen.idle(); camera = (android.hardware.Camera) field(opener, "camera"); }
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is as wide as the frame's shorter side and centred. For a 640×480 preview it
        // would be 480 square with a left offset of 80 and a top offset of 0.
        BitMatrix code = new QRCodeWriter().encode(relay.link, BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) for (int x = 0; x < code.getWidth(); x++) frame[(y + top) * size.width + x + left] = (byte) (code.get(x, y) ? 0 : 255);
        // Feeds the same frame again and again, up to 100 times, until the scanner finishes with
        // its result.
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) { shadowOf(camera).invokePreviewCallback(frame); screen.idle(); }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The extra is compared through PairLink.scanned, which must yield the relay's connection
        // string for it.
        assertEquals(relay.connection, PairLink.scanned(shadowOf(scanner).getResultIntent().getStringExtra("connection")));
    }

    /**
     * Native graphics mode does real PNG encoding and decoding, so the picked files hold actual
     * pictures.
     */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedPictureIsDecodedAndOneWithoutCodeIsRefused() throws Exception {
        BitMatrix code = new QRCodeWriter().encode(relay.link, BarcodeFormat.QR_CODE, 400, 400);
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) image.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The same bitmap is erased to white and compressed again, giving a blank picture of the
        // same size.
        image.eraseColor(0xffffffff);
        java.io.ByteArrayOutputStream blank = new java.io.ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, blank);

        ScanActivity scanner = pick(blank.toByteArray(), "content://pictures/blank.png");
        android.view.View retry = (android.view.View) field(scanner, "retry");
        // A picture with no code shows the retry view and keeps the scanner open instead of
        // finishing.
        for (int i = 0; i < 100 && retry.getVisibility() != android.view.View.VISIBLE; i++) new Screen(scanner).idle();
        assertEquals(android.view.View.VISIBLE, retry.getVisibility());
        assertEquals(false, scanner.isFinishing());

        ScanActivity found = pick(png.toByteArray(), "content://pictures/code.png");
        for (int i = 0; i < 100 && !found.isFinishing(); i++) new Screen(found).idle();
        assertEquals(relay.connection, PairLink.scanned(shadowOf(found).getResultIntent().getStringExtra("connection")));
    }

    /** Opens the scanner, taps its picture button and answers the document picker with the image. */
    private static ScanActivity pick(byte[] picture, String address) throws Exception {
        ScanActivity scanner = org.robolectric.Robolectric.buildActivity(ScanActivity.class).setup().get();
        android.net.Uri uri = android.net.Uri.parse(address);
        // A supplier gives each open its own new stream, so the picture can be read more than
        // once.
        shadowOf(scanner.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(picture));
        ((android.view.View) field(scanner, "album")).performClick();
        Intent picker = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // The picture button must use the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(scanner).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return scanner;
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there
     * and not on a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test public void scannedLinkContinuesPairingAndManualFallsBackToForm() throws Exception {
        Screen screen = Screen.launch();
        screen.click("扫一扫连接电脑");
        Intent scan = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // Answering with relay.link in the connection extra takes MainActivity to its address
        // check page.
        shadowOf(screen.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("connection", relay.link));
        screen.await("请核对电脑地址").click("配对电脑").await("在自己的电脑上输入上方核对码");

        // Logs out between the two launches, so the second activity starts on the welcome page.
        Screen.reset();
        Screen manual = Screen.launch();
        manual.click("扫一扫连接电脑");
        Intent again = shadowOf(manual.activity).getNextStartedActivityForResult().intent;
        // Result code 1 is neither RESULT_OK (−1) nor RESULT_CANCELED (0), and it comes with no
        // data. The app then falls back to the manual form.
        shadowOf(manual.activity).receiveResult(again, 1, null);
        manual.await("配对电脑").await("打开电脑上的随行连接器，扫描二维码或粘贴完整连接串。");
    }
}
