/*
 * Builds the new-conversation page for one computer. The user picks a project folder from a list
 * fetched over RPC, types a message, optionally attaches a file, and sends a create request.
 * open() lays out the views and starts load(). Device notifications reach sync(), which resets the
 * flags when the computer goes offline or reloads when its session changes. The handlers route
 * their state changes through update(), which recomputes the notice, retry link and button states
 * from the shared flags. A revision counter lets only the latest projects request apply its
 * result, and the text and folder drafts persist under keys derived from the device id.
 */
package com.dorsatra.suixing;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiNewChat {
    private final MainActivity activity;
    private final Ui ui;
    private final String device;
    /**
     * The text draft is stored under this key and the folder under this key plus "folder". It is
     * also the key into activity.warnings for a failed create.
     */
    private final String draftKey;

    private JSONArray projects = new JSONArray();
    /**
     * An empty value means direct chat with no project. It is restored from the draft, so it may
     * name a path missing from the current projects list.
     */
    private String selectedPath;
    /**
     * Holds the session seen at the last load, so sync() can tell when the computer reconnected
     * with a new session.
     */
    private String connectedSession = "";
    private boolean ready;
    private boolean waiting;
    private String issue = "";
    /**
     * Incremented on each load and on disconnect. Callbacks compare it with the value they
     * captured and drop stale results.
     */
    private int revision;

    private TextView folder;
    private TextView notice;
    private TextView retry;
    private EditText input;
    private UiAttachment attachment;
    private TextView send;

    UiNewChat(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
        // The id is captured once. connected() compares it with the activity's current device, so
        // a device switch makes this page count as offline.
        this.device = activity.device.optString("id");
        this.draftKey = device + "/new/";
        this.selectedPath = activity.draft(draftKey + "folder");
    }

    void open() {
        activity.startPage(activity::inbox);
        ui.add(activity.page, ui.heading("新建会话", activity::onBackPressed));
        ui.divider(activity.page);
        LinearLayout body = activity.body();
        ui.add(body, ui.small("当前电脑"));
        ui.gap(body, 5);
        ui.add(body, ui.text(MainActivity.name(activity.device), 18, ui.ink, true));

        ui.gap(body, 18);
        ui.add(body, ui.small("项目文件夹"));
        ui.gap(body, 7);
        folder = ui.add(body, ui.ghost("", this::choose));
        folder.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        folder.setTextSize(15);

        ui.gap(body, 10);
        notice = ui.add(body, ui.notice("", ui.soft, ui.muted));
        // When connected it refetches the projects; otherwise it asks the activity to resync the
        // connection.
        retry = ui.add(body, ui.link("刷新项目", ui.green, () -> {
            if (connected()) load();
            else activity.resync(true);
        }));

        ui.gap(body, 16);
        input = ui.add(body, ui.field("给 Codex 发消息…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 4000));
        input.setSingleLine(false);
        input.setMinLines(4);
        input.setMaxLines(8);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_NONE);
        input.setText(activity.draft(draftKey));
        input.setSelection(input.length());
        ui.watch(input, value -> {
            activity.saveDraft(draftKey, value);
            update();
        });

        LinearLayout bottom = ui.add(activity.page, ui.pad(ui.col(), 20, 12));
        attachment = new UiAttachment(activity, bottom, this::update);
        send = ui.add(bottom, ui.primary("发送", this::submit));
        activity.watchDevices(this::sync, this::load);
        load();
    }

    private boolean connected() {
        return activity.linkOK
                && MainActivity.online(activity.device)
                && device.equals(activity.device.optString("id"));
    }

    /**
     * This runs while no create is in flight. On disconnect it bumps the revision so an in-flight
     * response is discarded. On a session change it calls load(), which does its own update(),
     * hence the early return.
     */
    private void sync() {
        if (activity.locked()) return;
        if (!connected()) {
            revision++;
            waiting = false;
            ready = false;
            activity.dismiss();
        } else if (!activity.device.optString("session").equals(connectedSession)) {
            load();
            return;
        }
        update();
    }

    private void load() {
        // The waiting check prevents a second concurrent projects request.
        if (!connected() || waiting || activity.locked()) {
            update();
            return;
        }
        int flow = ++revision;
        activity.dismiss();
        ready = false;
        waiting = true;
        issue = "";
        // This records the session now, so a change that arrives while the request is in flight
        // triggers another load.
        connectedSession = activity.device.optString("session");
        update();
        // Responses from a superseded request are ignored.
        activity.rpc(MainActivity.obj("op", "projects"), response -> {
            if (revision != flow) return;
            waiting = false;
            projects = response.optJSONArray("projects");
            if (projects == null) projects = new JSONArray();
            ready = true;
            update();
        }, error -> {
            if (revision != flow) return;
            waiting = false;
            issue = explain(error);
            update();
        });
    }

    /**
     * Certain error phrases are replaced with an upgrade hint for the connector; any other error
     * text passes through unchanged.
     */
    private String explain(String error) {
        return error.contains("不支持") || error.contains("请求格式") || error.contains("请求无效")
                ? "请把这台电脑的随行连接器更新到 1.3.0 或更高版本，再新建会话。"
                : error;
    }

    /**
     * The selected path is matched only against entries with a non-empty id, and null is returned
     * when nothing matches, including when the list is empty.
     */
    private JSONObject project() {
        for (int index = 0; index < projects.length(); index++) {
            JSONObject item = projects.optJSONObject(index);
            if (item == null || item.optString("id").isEmpty()) continue;
            if (selectedPath.equals(item.optString("path"))) return item;
        }
        return null;
    }

    private boolean canSend() {
        if (!connected() || !ready || activity.locked() || attachment.reading()) return false;
        if (!attachment.hasFile() && input.getText().toString().trim().isEmpty()) return false;
        // Sending needs either direct chat or a selected folder that still resolves to a project.
        return selectedPath.isEmpty() || project() != null;
    }

    private void update() {
        folder.setText(selectedPath.isEmpty() ? "直接聊天   ▾" : selectedPath + "   ▾");
        // This is the warning left by a failed create, present until a later create succeeds.
        String prompt = activity.warnings.get(draftKey);
        String message;
        // The first matching condition wins: offline, then sending, loading, load error, create
        // warning, stale folder, chosen folder, empty list, and finally the default hint.
        if (!connected()) message = "电脑已离线，重新连接后可以发送。";
        else if (activity.locked()) message = "正在新建会话…";
        else if (waiting) message = "正在读取电脑上的项目…";
        else if (!issue.isEmpty()) message = issue;
        else if (prompt != null) message = prompt;
        else if (!selectedPath.isEmpty() && project() == null)
            message = "原项目不可用，请重新选择文件夹。";
        else if (!selectedPath.isEmpty()) message = "Codex 将在这个文件夹中处理任务。";
        else if (projects.length() == 0) message = "可以直接聊天。电脑上暂时没有可选的项目。";
        else message = "直接聊天无需选目录。要处理项目文件，点上方选择文件夹。";

        notice.setText(message);
        // The text is red when offline, after a load error or while a create warning is pending.
        notice.setTextColor(connected() && issue.isEmpty() && prompt == null ? ui.muted : ui.red);
        // The retry link shows only when idle and something needs refreshing: offline, a load
        // error, or a saved folder that no longer matches.
        retry.setVisibility(!activity.locked() && !waiting
                && (!connected() || !issue.isEmpty() || (!selectedPath.isEmpty() && project() == null))
                ? View.VISIBLE : View.GONE);
        ui.enable(folder, connected() && ready && !activity.locked());
        input.setEnabled(!activity.locked());
        attachment.update(connected() && ready && (selectedPath.isEmpty() || project() != null));
        send.setText(activity.locked() ? "发送中…" : "发送");
        ui.enable(send, canSend());
    }

    private void choose() {
        if (!connected() || !ready || activity.locked()) return;
        activity.closeKeyboard();
        LinearLayout body = ui.pad(ui.col(), 13, 8);
        // The empty path is the direct-chat option and is always listed first.
        option(body, "");
        for (int index = 0; index < projects.length(); index++) {
            JSONObject item = projects.optJSONObject(index);
            // Entries lacking an id or path are skipped, mirroring the filter in project().
            if (item != null && !item.optString("id").isEmpty() && !item.optString("path").isEmpty())
                option(body, item.optString("path"));
        }
        activity.show("选择项目", body);
    }

    private void option(LinearLayout parent, String path) {
        LinearLayout row = ui.add(parent, ui.pad(ui.col(), 13, 13));
        String label = UiInbox.folderName(path);
        boolean selected = path.equals(selectedPath);
        ui.add(row, ui.text((selected ? "✓  " : "") + label, 16, ui.ink, true));
        ui.gap(row, 4);
        ui.add(row, ui.small(path.isEmpty() ? "不指定项目文件夹" : path));
        ui.click(row, selected ? ui.tint : ui.paper, 12, false, () -> {
            selectedPath = path;
            activity.saveDraft(draftKey + "folder", path);
            activity.dismiss();
            update();
        });
    }

    private void submit() {
        if (!canSend()) return;
        // A stored warning means the last create failed but may have reached the computer, so the
        // user must confirm before sending again.
        if (!activity.warnings.containsKey(draftKey)) {
            create();
            return;
        }
        activity.alert("确认再次发送？",
                "上次提交可能已经成功。请先在「最近」核对，避免重复新建会话。",
                "再次发送", this::create);
    }

    private void create() {
        // This re-checks, because the confirmation dialog can run after the state has changed.
        if (!canSend()) return;
        activity.closeKeyboard();
        JSONObject request = MainActivity.obj("op", "create",
                "project", selectedPath.isEmpty() ? "" : project().optString("id"),
                "text", input.getText().toString().trim());
        // Locking before update() switches the button to its sending label and disables the input.
        activity.lockActions(true);
        update();
        activity.rpc(request, attachment, response -> {
            attachment.finish(true);
            activity.lockActions(false);
            // On success the warning and both drafts are cleared, the inbox query and archived
            // filter are reset, and the new thread opens.
            activity.warnings.remove(draftKey);
            activity.saveDraft(draftKey, "");
            activity.saveDraft(draftKey + "folder", "");
            activity.query = "";
            activity.archived = false;
            new UiChat(activity, response.optJSONObject("thread")).open();
        }, error -> {
            attachment.finish(false);
            activity.lockActions(false);
            // On failure the draft is kept, and the stored warning is shown by update() and
            // triggers the confirmation in submit().
            activity.warnings.put(draftKey,
                    explain(error) + " 草稿已保留，请先在「最近」核对结果。");
            update();
        });
    }
}
