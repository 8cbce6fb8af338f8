/*
 * Runs in-app updates: a link on a page starts a background check of a signed update manifest
 * using the bundled public key, offers any newer release in a dialog, then downloads the archive
 * on the single worker thread while a progress dialog shows its progress. The file is checked
 * again against the installed package before it goes to the system installer through an
 * UpdateProvider URI. Worker results are posted back to the main looper, where `checking`,
 * `download` and `pending` stop the same work from starting twice. `attach` shows the link,
 * `resume` retries a waiting install, and `close` shuts the worker so late callbacks are dropped.
 */
package com.dorsatra.suixing;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class UiUpdates {
  private final MainActivity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final PackageInfo installed;
  /**
   * The same flag is used for the installed package and for the downloaded archive, so `signers`
   * compares signer lists taken the same way.
   */
  private final int signatureFlags =
      Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
  /**
   * Elapsed-realtime deadline for the next automatic check; setting it to 0 makes the next
   * `attach` or `resume` check at once.
   */
  private long nextCheck;
  /**
   * When true, the link stays hidden until a newer release is known.
   */
  private boolean banner;
  /**
   * Set by a user-started check: it shows the progress text, disables the link, and makes
   * `checked` report the outcome.
   */
  private boolean manual;
  private boolean checking;
  private SignedUpdate newer;
  private TextView button;
  private Future<?> download;
  private File pending;
  /**
   * True after the user was sent to the install-permission settings; if permission is still
   * missing on return, the update is dropped instead of asking again.
   */
  private boolean waitingForSettings;

  UiUpdates(MainActivity activity) {
    this.activity = activity;
    try {
      installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  void attach(LinearLayout page, boolean banner) {
    this.banner = banner;
    button =
        activity.ui.add(
            page,
            activity.ui.link(
                "", activity.ui.green, () -> {
                  // Clicks are ignored while the app is in the background, locked, or showing
                  // another dialog.
                  if (!available()) return;
                  if (newer != null) offer(newer);
                  else check(true);
                }));
    render();
    if (SystemClock.elapsedRealtime() >= nextCheck) check(false);
  }

  private boolean available() {
    return activity.foreground()
        && !activity.locked()
        && button != null
        && (activity.dialog == null || !activity.dialog.isShowing());
  }

  private void render() {
    if (button == null) return;
    // The link is hidden only in banner mode with no known update.
    button.setVisibility(banner && newer == null ? View.GONE : View.VISIBLE);
    button.setText(
        newer != null
            ? "随行 " + newer.version + " 可更新  ·  查看详情"
            : manual
                ? "正在检查更新…"
                : "检查更新  ·  " + installed.versionName);
    activity.ui.enable(button, !manual);
  }

  private void check(boolean userInitiated) {
    // The flag is OR-ed before the `checking` guard, so a click during a running automatic check
    // still gets feedback when that check ends.
    manual |= userInitiated;
    render();
    if (checking) return;
    checking = true;
    worker.execute(
        () -> {
          try (var key = activity.getAssets().open("update-public.der")) {
            var result = SignedUpdate.check(key);
            main.post(() -> checked(result));
          } catch (Exception e) {
            // Any failure, including a missing key asset, is reported as a null result.
            main.post(() -> checked(null));
          }
        });
  }

  private void checked(SignedUpdate result) {
    // After `close` the worker is shut down, so a result that arrives late is dropped.
    if (worker.isShutdown()) return;
    // A failure retries after 60 000 ms (1 minute); a success waits 21 600 000 ms (6 hours).
    nextCheck = SystemClock.elapsedRealtime() + (result == null ? 60_000 : 21_600_000);
    checking = false;
    var explicit = manual;
    manual = false;
    // A failed check keeps the earlier offer; a successful one replaces it, or clears it when the
    // release is not newer.
    if (result != null)
      newer = result.newerThan(installed.versionName, code(installed)) ? result : null;
    render();
    // Feedback is given only for a user-started check, and only when no other dialog is showing.
    if (explicit && available()) {
      if (result == null) activity.toast("暂时无法确认最新版本，请稍后重试");
      else if (newer == null) activity.toast("已是最新版本 " + installed.versionName);
      else offer(newer);
    }
  }

  private void offer(SignedUpdate update) {
    // 15 728 640 bytes / 1 048 576 gives "15.0 MB"; Locale.ROOT keeps a dot as the decimal mark.
    var size = String.format(Locale.ROOT, "%.1f MB", update.size / 1_048_576d);
    var text = "当前版本 " + installed.versionName + "  ·  下载 " + size;
    if (!update.notes.isEmpty()) text += "\n\n" + update.notes;
    activity.dialog =
        new AlertDialog.Builder(activity)
            .setTitle("更新到随行 " + update.version)
            .setMessage(text)
            .setPositiveButton("下载并安装", (d, w) -> start(update))
            .setNegativeButton("稍后", null)
            .show();
  }

  private void start(SignedUpdate update) {
    if (!activity.foreground() || download != null) return;
    var bar =
        new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    var dialog =
        new AlertDialog.Builder(activity)
            .setTitle("正在下载随行 " + update.version)
            .setView(activity.ui.pad(bar, 24, 16))
            .setNegativeButton("取消", null)
            .create();
    activity.dialog = dialog;
    dialog.setCanceledOnTouchOutside(false);
    // A dismiss while this is still the current dialog and the download is running means the user
    // cancelled it. `completed` clears `download` before dismissing, so a normal finish does not
    // cancel.
    dialog.setOnDismissListener(
        d -> {
          if (activity.dialog == dialog && download != null) cancelDownload();
        });
    dialog.show();
    download =
        worker.submit(
            () -> {
              File apk = null;
              try (var key = activity.getAssets().open("update-public.der")) {
                var latest = SignedUpdate.check(key);
                // The manifest is fetched again, and the download stops if the build or version no
                // longer matches the offer.
                if (latest.build != update.build || !latest.version.equals(update.version))
                  throw new SecurityException("最新版本已变化");
                apk = UpdateProvider.create(activity);
                try (var output = new FileOutputStream(apk)) {
                  update.download(output, p -> main.post(() -> {
                    // Progress posted after the dialog has closed is ignored; at 100 the title
                    // switches to verifying.
                    if (!dialog.isShowing()) return;
                    bar.setProgress(p);
                    dialog.setTitle(p == 100 ? "正在校验安装包…" : "正在下载  " + p + "%");
                  }));
                }
                validate(apk, update);
                var ready = apk;
                main.post(() -> completed(dialog, ready));
              } catch (Exception e) {
                // A partial or rejected file is deleted; any failure, including an interrupt from
                // cancellation, reports null.
                if (apk != null) apk.delete();
                main.post(() -> completed(dialog, null));
              }
            });
  }

  private void completed(AlertDialog dialog, File apk) {
    // The result is stale if its dialog was replaced or dismissed or the worker is closed; the
    // file is then deleted.
    if (activity.dialog != dialog || !dialog.isShowing() || worker.isShutdown()) {
      if (apk != null) apk.delete();
      return;
    }
    download = null;
    dialog.dismiss();
    if (apk == null) {
      // After a failure the offer is cleared and the deadline reset, so the next resume checks
      // again.
      newer = null;
      nextCheck = 0;
      render();
      if (activity.foreground())
        activity.alert(
            "更新未完成",
            "下载或校验失败，已保留当前版本。",
            "重新检查",
            () -> check(true));
    } else {
      pending = apk;
      resume();
    }
  }

  private static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  private static Signature[] signers(PackageInfo info) {
    if (Build.VERSION.SDK_INT < 28) return info.signatures;
    return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
  }

  /**
   * Throws unless the archive parses, has this package name, its version code equals the manifest
   * build, the release is still newer, the version names match, and its signers equal the
   * installed package's non-empty signer list in order.
   */
  private void validate(File apk, SignedUpdate update) {
    var found =
        activity
            .getPackageManager()
            .getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags);
    var current = signers(installed);
    if (found == null
        || !activity.getPackageName().equals(found.packageName)
        || code(found) != update.build
        || !update.newerThan(installed.versionName, code(installed))
        || !update.version.equals(found.versionName)
        || current == null
        || current.length == 0
        || !Arrays.equals(current, signers(found)))
      throw new SecurityException("安装包不匹配");
  }

  void resume() {
    // With no file waiting, this only runs an automatic check that is due, and only while
    // attached.
    if (pending == null) {
      if (button != null && SystemClock.elapsedRealtime() >= nextCheck) check(false);
      return;
    }
    if (!available()) return;
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        // This is the second visit without permission, so the settings trip did not grant it.
        if (waitingForSettings) {
          discard();
          activity.toast("未授权安装，已取消更新");
          return;
        }
        activity.dialog =
            new AlertDialog.Builder(activity)
                .setTitle("允许随行安装更新")
                .setMessage("请在系统设置里允许随行安装应用，返回后确认本次更新。")
                .setPositiveButton("去设置", (d, w) -> settings())
                .setNegativeButton("取消", (d, w) -> discard())
                .setOnCancelListener(d -> discard())
                .show();
        return;
      }
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(UpdateProvider.uri(pending), UpdateProvider.TYPE)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      // Only the reference is cleared here; the file stays in the cache for the installer to read.
      pending = null;
      waitingForSettings = false;
    } catch (RuntimeException e) {
      discard();
      activity.toast("无法打开系统安装界面，请检查安装权限");
    }
  }

  private void settings() {
    try {
      // This is set before leaving, so the `resume` that runs on return sees it.
      waitingForSettings = true;
      activity.startActivity(
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())));
    } catch (RuntimeException e) {
      discard();
      activity.toast("请在系统设置中允许随行安装应用");
    }
  }

  private void discard() {
    waitingForSettings = false;
    if (pending != null) pending.delete();
    pending = null;
  }

  private void cancelDownload() {
    if (download != null) download.cancel(true);
    download = null;
  }

  /**
   * Cancels any running download and deletes a file waiting to install.
   */
  void detach() {
    button = null;
    manual = false;
    cancelDownload();
    discard();
  }

  /**
   * After `detach`, the worker is stopped and main-thread callbacks still queued are removed.
   */
  void close() {
    detach();
    worker.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }
}
