/*
 * Manages one optional file attachment in a row of the activity's layout. It picks a file through
 * the activity, reads it into memory with a 10 MB cap, shows its name and size, and builds the
 * upload task for a message. The fields file, reading and cancellation hold the state that
 * update() renders, and each change is reported through the changed callback. prepare() sets a
 * cancellation token that update() respects by leaving the status and action untouched. finish()
 * clears that token and, if the message was sent, drops the file.
 */
package com.dorsatra.suixing;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UiAttachment {
  private final MainActivity activity;
  private final Runnable changed;
  private final String device;
  private final LinearLayout bar;
  private final TextView add;
  private final TextView name;
  private final TextView status;
  private final TextView action;
  private MobileClient.Attachment file;
  private AtomicBoolean cancellation;
  private boolean available;
  private boolean reading;

  UiAttachment(MainActivity activity, LinearLayout parent, Runnable changed) {
    this.activity = activity;
    this.changed = changed;
    // The device id is captured once. A pick result or an upload is refused if the activity's
    // device no longer matches it.
    device = activity.device.optString("id");
    Ui ui = activity.ui;
    bar = ui.add(parent, ui.row());
    add = ui.add(bar, ui.link("＋ 添加文件", ui.green, this::choose));
    LinearLayout copy = ui.grow(bar, ui.col());
    name = ui.add(copy, ui.single("", 14, ui.ink, true));
    name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    status = ui.add(copy, ui.text("每次 1 个，最大 10 MB", 12, ui.muted, false));
    action = ui.add(bar, ui.link("移除", ui.red, this::remove));
    update(false);
  }

  void update(boolean monitoring) {
    available = monitoring && !activity.demo && !activity.locked();
    // The bar stays visible outside monitoring while a file is held or being read, so that state
    // stays on screen. It is hidden in demo mode.
    bar.setVisibility(!activity.demo && (monitoring || file != null || reading)
        ? View.VISIBLE : View.GONE);
    add.setVisibility(file == null && !reading ? View.VISIBLE : View.GONE);
    name.setVisibility(file == null ? View.GONE : View.VISIBLE);
    action.setVisibility(file == null ? View.GONE : View.VISIBLE);
    activity.ui.enable(add, available && !reading);
    // While an upload token exists, the upload progress text and the cancel label stay in place
    // instead of being replaced by the idle text.
    if (cancellation == null) {
      activity.ui.enable(action, !activity.locked());
      action.setText("移除");
      name.setText(file == null ? "" : file.name);
      status.setText(reading ? "正在读取文件…"
          : file == null ? "每次 1 个，最大 10 MB"
          : Formatter.formatShortFileSize(activity, file.bytes.length) + " · 随消息发给电脑");
    }
  }

  boolean hasFile() {
    return file != null;
  }

  boolean reading() {
    return reading;
  }

  private void choose() {
    if (!available || reading || activity.locked()) {
      return;
    }
    activity.pickFile(uri -> {
      // The state is checked again after the picker returns, because monitoring, the lock or the
      // device may have changed while it was open.
      if (!available || activity.locked() || !device.equals(activity.device.optString("id"))) {
        return;
      }
      reading = true;
      changed.run();
      activity.run(() -> read(activity.getContentResolver(), uri), attachment -> {
        // Both the success and error callbacks clear reading before calling changed, so the add
        // link is re-enabled either way.
        reading = false;
        file = attachment;
        changed.run();
      }, message -> {
        reading = false;
        changed.run();
        activity.toast(message);
      });
    });
  }

  private static MobileClient.Attachment read(ContentResolver resolver, Uri uri)
      throws MobileClient.Notice {
    String[] columns = {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };
    try {
      String displayName = null;
      try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
        // A null cursor or empty result skips the metadata. The name then falls back to
        // "attachment" and the size check relies on the stream read below.
        if (cursor != null && cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (nameIndex >= 0) {
            displayName = cursor.getString(nameIndex);
          }
          // Files larger than 10 MB are rejected.
          if (sizeIndex >= 0 && cursor.getLong(sizeIndex) > MobileClient.Attachment.LIMIT) {
            throw new MobileClient.Notice("请选择不超过 10 MB 的文件。");
          }
        }
      }
      try (InputStream stream = resolver.openInputStream(uri)) {
        if (stream == null) {
          throw new MobileClient.Notice("无法读取这个文件。");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int count;
        while ((count = stream.read(buffer)) != -1) {
          // The interrupt check between chunks stops the read. The catch below turns the
          // InterruptedException into the generic read notice.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          // The cap is enforced again while reading, in case the size column is missing or wrong.
          // A file of exactly LIMIT bytes passes, and one more byte is rejected.
          if (bytes.size() + count > MobileClient.Attachment.LIMIT) {
            throw new MobileClient.Notice("请选择不超过 10 MB 的文件。");
          }
          bytes.write(buffer, 0, count);
        }
        return new MobileClient.Attachment(
            displayName == null ? "attachment" : displayName,
            bytes.toByteArray());
      }
    } catch (MobileClient.Notice exception) {
      throw exception;
    } catch (Exception exception) {
      throw new MobileClient.Notice("无法读取这个文件，请重新选择。");
    }
  }

  private void remove() {
    // During an upload this link acts as cancel: it flags the token passed to sendAttachment and
    // keeps the file.
    if (cancellation != null) {
      cancellation.set(true);
      status.setText("正在取消…");
      activity.ui.enable(action, false);
      return;
    }
    if (activity.locked()) {
      return;
    }
    file = null;
    changed.run();
  }

  Callable<JSONObject> prepare(String selectedDevice, String selectedSession, JSONObject command) {
    // The generation, the file and a new token are captured now, so a later change to the file or
    // a newer upload cannot affect this task.
    int generation = activity.generation();
    MobileClient.Attachment attachment = file;
    AtomicBoolean token = new AtomicBoolean();
    cancellation = token;
    status.setText("上传中 0%");
    action.setText("取消上传");
    activity.ui.enable(action, true);
    return () -> {
      if (!device.equals(selectedDevice)) {
        throw new MobileClient.Notice("电脑已切换，请重新选择文件。");
      }
      return activity.client.sendAttachment(
          selectedDevice, selectedSession, command, attachment, percent -> activity.main.post(() -> {
            // Progress is posted to the main handler and shown only for the current generation, a
            // still-current token and a request that has not been cancelled. At 100% the cancel
            // link is disabled.
            if (activity.current(generation) && cancellation == token && !token.get()) {
              status.setText(percent == 100 ? "上传完成，正在发送…" : "上传中 " + percent + "%");
              if (percent == 100) {
                activity.ui.enable(action, false);
              }
            }
          }), token);
    };
  }

  void finish(boolean sent) {
    // Clearing the token lets update() render normally again. On failure the file is kept so it
    // can be sent again.
    cancellation = null;
    if (sent) {
      file = null;
    }
  }
}
