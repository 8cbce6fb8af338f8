/*
 * Runs a camera preview on a dedicated HandlerThread and hands single preview frames to
 * QrDecoder.camera until it returns a non-empty value, reporting preview size, results and
 * failures to a Listener on the main thread. Camera work is posted to the background thread and
 * listener calls to the main thread. A volatile generation counter ties each posted task and
 * camera callback to the open call that scheduled it: open, stop, detach and shutdown bump it, and
 * each step checks it before acting, so work from an older session does nothing.
 */
package com.dorsatra.suixing;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

final class ScanCamera {
  interface Listener {
    void preview(int width, int height);
    void found(String value);
    void cameraFailed();
  }

  private final Listener listener;
  private final HandlerThread thread = new HandlerThread("suixing-qr");
  private final Handler cameraHandler;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Camera camera;
  /**
   * Read on both the main and camera threads; a task captures the value current when it was
   * scheduled and compares it later.
   */
  private volatile int generation;
  /**
   * Raw sensor preview size, in the camera's own orientation, which the decoder receives with each
   * frame.
   */
  private int width;
  private int height;

  ScanCamera(Listener listener) {
    this.listener = listener;
    thread.start();
    cameraHandler = new Handler(thread.getLooper());
  }

  @SuppressWarnings("deprecation")
  void open(SurfaceTexture texture, int screenRotation) {
    // Incremented on the calling thread before posting, so a stop or newer open issued before this
    // task runs makes it return right after release.
    final int generation = ++this.generation;
    cameraHandler.post(() -> {
      // Releasing first means a reopen never holds two cameras; it runs even when this request is
      // already stale.
      release();
      if (generation != this.generation) return;
      try {
        int id = cameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        Camera opened = Camera.open(id);
        camera = opened;
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = chooseSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focus = parameters.getSupportedFocusModes();
        if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        opened.setParameters(parameters);
        // Read back after setParameters because the driver may adjust the requested size.
        Camera.Size preview = opened.getParameters().getPreviewSize();
        width = preview.width;
        height = preview.height;
        // Combines sensor mount and screen rotation in degrees, with the sign flipped for mirrored
        // front cameras. Example: back sensor at 90 with screen at 0 gives (90+360-0)%360 = 90;
        // front sensor at 270 with screen at 90 gives (720-270-90)%360 = 0.
        int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (720 - info.orientation - screenRotation) % 360 : (info.orientation + 360 - screenRotation) % 360;
        opened.setDisplayOrientation(orientation);
        opened.setPreviewTexture(texture);
        // The identity check drops errors from a camera that has since been released or replaced.
        opened.setErrorCallback((error, failed) -> { if (failed == camera) failed(generation); });
        opened.startPreview();
        // At 90 or 270 degrees the listener gets swapped dimensions, e.g. 1280x720 becomes
        // 720x1280.
        int visibleWidth = orientation % 180 == 0 ? width : height;
        int visibleHeight = orientation % 180 == 0 ? height : width;
        main.post(() -> {
          if (generation == this.generation) listener.preview(visibleWidth, visibleHeight);
        });
        // Periodic autoFocus runs only when neither continuous mode was set and the driver reports
        // auto focus.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) focus(generation);
        next(generation);
      } catch (IOException | RuntimeException e) {
        failed(generation);
      }
    });
  }

  @SuppressWarnings("deprecation")
  private static int cameraId() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, info);
      // Returns the first back-facing camera; without one, falls back to camera 0.
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
    }
    return 0;
  }

  // Prefers sizes whose long side is at most 1600, with the short side closest to 800.
  @SuppressWarnings("deprecation")
  private static Camera.Size chooseSize(Camera.Parameters parameters) {
    Camera.Size best = parameters.getPreviewSize();
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    if (sizes == null) return best;
    for (Camera.Size size : sizes) {
      int maxSize = Math.max(size.width, size.height);
      int bestSize = Math.max(best.width, best.height);
      if (maxSize > 1600) continue;
      int shortDiff = Math.abs(Math.min(size.width, size.height) - 800);
      int bestDiff = Math.abs(Math.min(best.width, best.height) - 800);
      // A default whose long side exceeds 1600 is replaced by the first size that fits. Example:
      // default 1920x1080, list 1280x720 then 1600x900: 1280x720 replaces it (short-side diff 80),
      // and 1600x900 (diff 100) does not.
      if (bestSize > 1600 || shortDiff < bestDiff) best = size;
    }
    return best;
  }

  @SuppressWarnings("deprecation")
  private void focus(int generation) {
    if (generation != this.generation) return;
    Camera opened = camera;
    if (opened == null) return;
    try {
      // Each completed focus pass schedules the next one 1800 ms later; a thrown exception ends
      // the loop silently.
      opened.autoFocus((success, failed) -> cameraHandler.postDelayed(() -> focus(generation), 1800));
    } catch (RuntimeException ignored) {}
  }

  @SuppressWarnings("deprecation")
  private void next(int generation) {
    if (generation != this.generation) return;
    Camera opened = camera;
    if (opened == null) return;
    try {
      // A one-shot callback delivers one frame; re-arming in the callback keeps the scan loop
      // going.
      opened.setOneShotPreviewCallback((data, source) -> {
        // source must still be the current camera, so frames from a released instance are ignored.
        if (generation != this.generation || camera != source) return;
        String result = QrDecoder.camera(data, width, height);
        if (result != null) main.post(() -> {
          if (generation == this.generation) listener.found(result);
        });
        // Null retries after 120 ms and an empty string after 1100 ms; any non-empty result ends
        // the loop until the next open.
        if (result == null || result.isEmpty()) cameraHandler.postDelayed(() -> next(generation), result == null ? 120 : 1100);
      });
    } catch (RuntimeException e) {
      failed(generation);
    }
  }

  private void failed(int generation) {
    release();
    // The listener is told only if no newer open or stop happened meanwhile.
    main.post(() -> {
      if (generation == this.generation) listener.cameraFailed();
    });
  }

  @SuppressWarnings("deprecation")
  private void release() {
    Camera opened = camera;
    // Cleared before stopping, so callbacks comparing against camera treat the old instance as
    // gone.
    camera = null;
    if (opened == null) return;
    try { opened.stopPreview(); } catch (RuntimeException ignored) {}
    try { opened.release(); } catch (RuntimeException ignored) {}
  }

  void stop() {
    // Invalidates pending work at once on the caller's thread; the release itself runs later in
    // queue order.
    generation++;
    cameraHandler.post(this::release);
  }

  void detach(SurfaceTexture texture) {
    stop();
    // Queued after the release so the camera stops using the texture first; if the looper has
    // quit, post returns false and the texture is released here.
    if (!cameraHandler.post(texture::release)) texture.release();
  }

  void shutdown() {
    stop();
    // quitSafely still runs the release already queued by stop before the thread ends.
    thread.quitSafely();
  }
}
