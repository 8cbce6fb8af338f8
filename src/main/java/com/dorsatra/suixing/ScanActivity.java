/*
 * Hosts the pairing scan screen: a camera preview inside a square guide, a picture picker and a
 * manual option. It ends with RESULT_OK plus the connection extra, or with MANUAL. ScanCamera
 * reports back through preview, cameraFailed and found. Chosen pictures decode on a single
 * background thread before the outcome is posted to the UI thread. The camera is stopped when the
 * screen pauses, the picker opens or a result is set, and start() reopens it only when every guard
 * allows.
 */
package com.dorsatra.suixing;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen camera/QR/Image/manual pairing screen. */
public final class ScanActivity extends Activity implements
        TextureView.SurfaceTextureListener, ScanCamera.Listener {
    /**
     * Result extra key that holds the connection string when the result is RESULT_OK.
     */
    static final String CONNECTION = "connection";
    /**
     * Result code returned when the user picks manual connection instead of scanning.
     */
    static final int MANUAL = 1;

    private static final int DARK = 0xff10241e;
    private static final int PERMISSION = 1;
    private static final int PICK_IMAGE = 2;
    private static final String GUIDE = "\u5c06\u7535\u8111\u4e0a\u7684\u968f\u884c\u4e8c\u7ef4\u7801\u653e\u5165\u6846\u5185";

    /**
     * A single thread, so picture decodes run one at a time; it is shut down in onDestroy.
     */
    private final ExecutorService photos = Executors.newSingleThreadExecutor();
    private Ui ui;
    private ScanCamera camera;
    private TextureView preview;
    private TextView status;
    private TextView retry;
    private TextView settings;
    private TextView album;
    /**
     * These flags gate start() and the callbacks. requested, choosing and reading mark a
     * permission request, the image picker or a picture decode in flight. opening marks a camera
     * that was opened and not yet stopped, and finished blocks everything once a result is set or
     * the activity is destroyed.
     */
    private boolean resumed;
    private boolean requested;
    private boolean opening;
    private boolean choosing;
    private boolean reading;
    private boolean finished;
    /**
     * Connection decoded from a picture while the screen was paused, delivered on the next
     * onResume.
     */
    private String pending;
    /**
     * Display rotation in degrees passed to the camera at open, compared later to detect a turn.
     */
    private int clockwise;
    /**
     * Frame size reported by preview(); it is zero while stopped, which makes fit() a no-op.
     */
    private int previewWidth;
    private int previewHeight;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the scan screen out of recents thumbnails on API 33 and up.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false);
        ui = new Ui(this);
        camera = new ScanCamera(this);

        LinearLayout root = ui.col();
        // Children skip saved view state, so a recreated screen starts from its defaults.
        root.setSaveFromParentEnabled(false);
        root.setBackgroundColor(ui.paper);
        if (Build.VERSION.SDK_INT >= 30) {
            // Draws edge to edge and pads the root by the system bar and cutout insets instead.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insetsValue) -> {
                Insets insets = insetsValue.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return insetsValue;
            });
        }
        ui.add(root, ui.heading("\u626b\u4e00\u626b\u8fde\u63a5\u7535\u8111", this::finish));

        FrameLayout viewport = ui.grow(root, new FrameLayout(this));
        viewport.setBackgroundColor(DARK);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        viewport.addView(preview, new FrameLayout.LayoutParams(Ui.FULL, Ui.FULL, Gravity.CENTER));
        viewport.addOnLayoutChangeListener((view, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) -> fit());
        viewport.addView(new GuideView(), Ui.FULL, Ui.FULL);

        status = ui.add(root, ui.pad(ui.centered(ui.text("\u6b63\u5728\u6253\u5f00\u76f8\u673a\u2026",
                15, ui.ink, false)), 14, 12));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout recovery = ui.add(root, ui.pad(ui.row(), 12, 0));
        retry = ui.grow(recovery, ui.button("\u91cd\u8bd5", ui.tint, ui.green, false, this::requestCamera));
        settings = ui.grow(recovery, ui.link("\u6253\u5f00\u8bbe\u7f6e", ui.green, this::settings));
        retry.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);

        LinearLayout actions = ui.add(root, ui.pad(ui.row(), 12, 6));
        album = ui.grow(actions, ui.ghost("\u4ece\u56fe\u7247\u8bc6\u522b", this::choosePicture));
        ui.gap(actions, 10);
        ui.grow(actions, ui.ghost("\u624b\u52a8\u8fde\u63a5", () -> complete(null)));
        setContentView(root);

        // Prompts only on a fresh launch; after recreation the explanation is shown instead of
        // asking again.
        if (saved == null && !allowed()) requestCamera();
        else if (!allowed()) explainPermission();
    }

    private boolean allowed() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCamera() {
        // With permission already granted, this restarts the camera. Otherwise it asks once, and
        // requested keeps start() idle until the answer arrives.
        if (requested || choosing || reading || finished) return;
        if (allowed()) {
            stop();
            start();
        } else {
            requested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        if (requestCode != PERMISSION || finished) return;
        requested = false;
        if (allowed()) start();
        else explainPermission();
    }

    private void explainPermission() {
        status.setText("\u5141\u8bb8\u4f7f\u7528\u76f8\u673a\u5373\u53ef\u626b\u7801\uff0c"
                + "\u4e5f\u53ef\u9009\u62e9\u56fe\u7247\u6216\u624b\u52a8\u7c98\u8d34\u8fde\u63a5\u4e32\u3002");
        retry.setText("\u91cd\u65b0\u6388\u6743");
        retry.setVisibility(View.VISIBLE);
        // The settings link appears only when the platform reports that no rationale should be
        // shown, which includes the case where it no longer prompts.
        settings.setVisibility(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                ? View.GONE : View.VISIBLE);
    }

    private void settings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            status.setText("\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6253\u5f00\u968f\u884c\u7684\u76f8\u673a\u6743\u9650\u3002");
        }
    }

    private void start() {
        // Opening needs a resumed activity, camera permission and a ready surface, with no
        // request, picker, decode, open camera or result in progress. If any piece is missing this
        // is a no-op, and a later callback calls it again.
        if (!resumed || opening || choosing || requested || reading || finished
                || !allowed() || !preview.isAvailable()
                || preview.getSurfaceTexture() == null) return;
        // Stored before opening so refreshRotation can tell whether the display has turned since.
        clockwise = rotation();
        opening = true;
        retry.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);
        status.setText("\u6b63\u5728\u6253\u5f00\u76f8\u673a\u2026");
        camera.open(preview.getSurfaceTexture(), clockwise);
    }

    private int rotation() {
        // getRotation returns a quarter-turn index from 0 to 3, so ROTATION_90 (1) gives 90
        // degrees.
        return getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    private void stop() {
        camera.stop();
        opening = false;
        previewWidth = 0;
        previewHeight = 0;
        // The preview stays hidden until the next preview() call reports a frame size.
        preview.setAlpha(0f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A connection decoded while paused is delivered here, before the camera would restart.
        if (pending != null) {
            String value = pending;
            pending = null;
            complete(value);
        } else if (allowed() || choosing || reading || requested) {
            start();
        } else {
            explainPermission();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before stopping so no callback reopens the camera while paused.
        resumed = false;
        stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so late camera or picture callbacks are ignored; shutdownNow tries to
        // interrupt a running decode.
        finished = true;
        camera.shutdown();
        photos.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshRotation();
    }

    private void refreshRotation() {
        // Restarts only while a camera open is in progress or done and the display rotation
        // differs from the one it opened with. This runs on every frame update, so the usual path
        // is the early return.
        if (!opening || clockwise == rotation()) return;
        stop();
        start();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        start();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        refreshRotation();
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        refreshRotation();
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning false stops the TextureView from releasing the texture itself; the texture is
        // handed to camera.detach instead.
        opening = false;
        camera.detach(texture);
        return false;
    }

    @Override public void preview(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        fit();
        preview.setAlpha(1f);
        status.setText(GUIDE);
    }

    /**
     * Scales the preview so its shorter side fills the viewport's shorter side, centred, so the
     * long side extends past the viewport. For example, a 1080x1500 viewport and a 1280x720 frame
     * give scale 1.5 and a 1920x1080 view. Layout params change only when they differ, because a
     * new layout fires the listener that calls fit() again.
     */
    private void fit() {
        View viewport = (View) preview.getParent();
        int side = Math.min(viewport.getWidth(), viewport.getHeight());
        if (side <= 0 || previewWidth <= 0 || previewHeight <= 0) return;
        float scale = side / (float) Math.min(previewWidth, previewHeight);
        int width = Math.round(previewWidth * scale);
        int height = Math.round(previewHeight * scale);
        if (preview.getLayoutParams().width != width
                || preview.getLayoutParams().height != height) {
            preview.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
    }

    @Override public void cameraFailed() {
        // The camera stays stopped until retry calls requestCamera or a picture flow restarts it.
        stop();
        status.setText("\u76f8\u673a\u6682\u65f6\u4e0d\u53ef\u7528\u3002"
                + "\u8bf7\u5173\u95ed\u5360\u7528\u76f8\u673a\u7684\u5e94\u7528\u540e\u91cd\u8bd5\uff0c\u6216\u9009\u62e9\u56fe\u7247\u3002");
        retry.setText("\u91cd\u8bd5\u76f8\u673a");
        retry.setVisibility(View.VISIBLE);
    }

    @Override public void found(String value) {
        // Codes found while paused, while finishing, or during the picker or a picture decode are
        // dropped.
        if (!resumed || finished || isFinishing() || choosing || reading) return;
        // An empty value means a code was read that is not a pairing link, so only the hint is
        // shown.
        if (value.isEmpty()) {
            status.setText("\u8bf7\u626b\u63cf\u968f\u884c\u8fde\u63a5\u5668\u751f\u6210\u7684\u914d\u5bf9\u4e8c\u7ef4\u7801\u3002");
        } else {
            complete(value);
        }
    }

    private void complete(String connection) {
        if (finished || isFinishing()) return;
        // Set before finishing so a second call, or any later callback, cannot deliver another
        // result.
        finished = true;
        stop();
        // Null means the user chose manual connection, so MANUAL is returned with no extra.
        if (connection == null) setResult(MANUAL);
        else setResult(RESULT_OK, new Intent().putExtra(CONNECTION, connection));
        finish();
    }

    private void choosePicture() {
        if (choosing || reading || finished) return;
        choosing = true;
        stop();
        try {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*");
            startActivityForResult(picker, PICK_IMAGE);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            choosing = false;
            // If no picker can be opened, the camera is restarted at once.
            start();
            status.setText("\u65e0\u6cd5\u6253\u5f00\u56fe\u7247\uff0c\u8bf7\u5c1d\u8bd5\u76f4\u63a5\u626b\u7801\u6216\u624b\u52a8\u8fde\u63a5\u3002");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode != PICK_IMAGE || finished) return;
        choosing = false;
        Uri image = data == null ? null : data.getData();
        // Cancellation, missing data and non-content URIs all fall back to the camera.
        if (result != RESULT_OK || image == null || !"content".equals(image.getScheme())) {
            start();
            return;
        }
        reading = true;
        retry.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);
        // The picture button stays disabled while this decode runs, and retry and settings are
        // hidden.
        ui.enable(album, false);
        status.setText("\u6b63\u5728\u672c\u673a\u8bc6\u522b\u56fe\u7247\u2026");
        photos.execute(() -> {
            String decoded = fromPicture(image);
            runOnUiThread(() -> {
                // This runs on the UI thread after the decode, when the activity may already be
                // finishing.
                if (finished || isFinishing()) return;
                reading = false;
                ui.enable(album, true);
                // On failure the camera stays stopped, and the retry button restarts it through
                // requestCamera.
                if (decoded == null || decoded.isEmpty()) {
                    status.setText("\u56fe\u7247\u4e2d\u672a\u627e\u5230\u6709\u6548\u914d\u5bf9\u7801\u3002"
                            + "\u8bf7\u9009\u53d6\u6e05\u6670\u7684\u968f\u884c\u4e8c\u7ef4\u7801\u3002");
                    retry.setText("\u7ee7\u7eed\u626b\u7801");
                    retry.setVisibility(View.VISIBLE);
                } else if (resumed) {
                    complete(decoded);
                } else {
                    // complete is deferred while paused, and onResume delivers the value.
                    pending = decoded;
                }
            });
        });
    }

    /** Decodes the picture downsampled within dimension and pixel limits and scans it for a pairing code. */
    private String fromPicture(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, size);
            }
            // Images under 32 px on a side, or over 65536 px on the longest side, are refused
            // after a bounds-only pass that allocates no pixels.
            if (size.outWidth < 32 || size.outHeight < 32
                    || Math.max(size.outWidth, size.outHeight) > 65536) return null;
            size.inJustDecodeBounds = false;
            size.inSampleSize = 1;
            // Doubles the sample size until the longest side is at most 2560 and the pixel count
            // is at most 2.5 million. For example, 4000x3000 needs 4, since 2 still leaves 3
            // million pixels, and decodes to about 1000x750.
            while (Math.max(size.outWidth, size.outHeight) / size.inSampleSize > 2560
                    || ((long) size.outWidth * size.outHeight /
                    size.inSampleSize / size.inSampleSize) > 2_500_000L) {
                size.inSampleSize *= 2;
            }
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, size);
            }
            // The decoded size is checked again because the pixel array below is sized from it.
            if (bitmap == null || (long) bitmap.getWidth() * bitmap.getHeight() > 2_500_000L)
                return null;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return QrDecoder.picture(width, height, pixels);
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            return null;
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Dims the viewport except for a centred square, and marks that square's corners with
     * brackets.
     */
    private final class GuideView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mask = new Path();

        GuideView() {
            super(ScanActivity.this);
        }

        @Override protected void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // The square's half-side is 84% of half the shorter side. In a 1080x1500 view the
            // square spans about 907 px, with brackets about 100 px long.
            float size = Math.min(centerX, centerY) * 0.84f;
            float corner = size * 0.22f;
            mask.rewind();
            // Even-odd filling turns the inner rectangle into a hole in the full-view rectangle.
            mask.setFillType(Path.FillType.EVEN_ODD);
            mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mask.addRect(centerX - size, centerY - size,
                    centerX + size, centerY + size, Path.Direction.CW);
            paint.setColor(0x7d081511);
            canvas.drawPath(mask, paint);

            paint.setStrokeWidth(ui.dp(4));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xff9bffd8);
            float left = centerX - size;
            float top = centerY - size;
            // Draws the top-left bracket, then rotates the canvas 90 degrees about the centre so
            // the same strokes land on each corner in turn. Four turns bring the canvas back to
            // where it started.
            for (int i = 0; i < 4; i++) {
                canvas.drawLine(left, top, left + corner, top, paint);
                canvas.drawLine(left, top, left, top + corner, paint);
                canvas.rotate(90f, centerX, centerY);
            }
        }
    }
}
