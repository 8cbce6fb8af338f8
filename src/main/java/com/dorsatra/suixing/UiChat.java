/*
 * Builds and drives the chat screen for one conversation thread on the current device. open() lays
 * out the header, the scrolling timeline and the composer, then starts polling with read(). read()
 * asks for the thread over RPC, merges the returned messages into an id-keyed ordered map, redraws
 * them, and re-arms itself through schedule(). A shared sequence counter makes stale replies and
 * pending polls drop out whenever a newer read or write starts. write() sends the send, stop and
 * decide commands while actions are locked, then rereads to pick up fresh state; update()
 * recomputes every label, visibility and enabled flag from that state.
 */
package com.dorsatra.suixing;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiChat {
    private final MainActivity activity;
    private final Ui ui;
    private final String id;
    /**
     * Device id and thread id joined by a slash, e.g. "d1" and "t9" give "d1/t9"; it keys the
     * saved draft and the per-thread warning in MainActivity.
     */
    private final String key;
    private JSONObject thread;
    private TextView progress;
    private TextView approval;
    private TextView more;
    private TextView project;
    private TextView state;
    private TextView title;
    private EditText input;
    private UiArt send;
    private UiArt stop;
    private LinearLayout messages;
    private LinearLayout timeline;
    private ScrollView scroll;
    private UiAttachment attachment;
    /**
     * Pending approvals from the latest refresh read; only the first one drives the approval
     * button and review().
     */
    private JSONArray approvals = new JSONArray();
    /**
     * Messages keyed by id in display order; LinkedHashMap keeps insertion order, and re-putting
     * an existing key keeps its position, which merge() relies on.
     */
    private Map<String, JSONObject> loaded = new LinkedHashMap<>();
    /**
     * Turn id from the last refresh or send reply; stop and approvals need it non-empty, and an
     * empty value while running means the turn is not this client's to stop.
     */
    private String turn = "";
    /**
     * Cursor for the next older page; empty hides the "more" link and makes read(true) a no-op.
     */
    private String next = "";
    private String error = "";
    /**
     * Set once an older page has been merged, so refresh reads keep the older cursor instead of
     * overwriting it with the newest page's cursor.
     */
    private boolean paging;
    private boolean readOnce;
    private boolean reading;
    private boolean canSend;
    /**
     * Bumped by every read and write; callbacks and scheduled polls capture it and quit if it has
     * moved on.
     */
    private int sequence;

    UiChat(MainActivity activity, JSONObject item) {
        this.activity = activity;
        ui = activity.ui;
        thread = item;
        id = item.optString("id");
        key = activity.device.optString("id") + '/' + id;
    }

    void open() {
        activity.startPage(activity::inbox);
        LinearLayout header = ui.add(activity.page, ui.pad(ui.row(), 4, 6));
        ui.add(header, ui.iconButton("back", "返回会话列表", activity::onBackPressed));
        LinearLayout text = ui.grow(header, ui.col());
        title = ui.add(text, ui.centered(ui.single("", 16, ui.ink, true)));
        ui.gap(text, 4);
        project = ui.add(text, ui.centered(ui.single("", 12, ui.muted, false)));
        ui.click(text, Color.TRANSPARENT, 12, false, this::info);
        ui.add(header, ui.iconButton("settings", "会话信息", this::info));
        ui.divider(activity.page);
        timeline = ui.pad(ui.col(), 18, 12);
        scroll = ui.grow(activity.page, ui.scroll(timeline));
        scroll.setBackgroundColor(ui.surface);
        more = ui.add(timeline, ui.link("查看更早的消息", ui.green, () -> read(true)));
        more.setVisibility(View.GONE);
        messages = ui.add(timeline, ui.col());
        progress = ui.add(timeline, ui.pad(ui.small("正在读取对话…"), 2, 12));
        progress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout bottom = ui.add(activity.page, ui.pad(ui.col(), 14, 9));
        bottom.setBackgroundColor(ui.surface);
        state = ui.add(bottom, ui.pad(ui.small(""), 2, 7));
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        approval = ui.add(bottom, ui.button("", ui.warn, ui.amber, false, this::review));
        attachment = new UiAttachment(activity, bottom, this::update);
        LinearLayout box = ui.add(bottom, ui.pad(ui.row(), 5, 5));
        box.setBackground(ui.shape(ui.surface, 26, true));
        // The icons stay at the bottom edge as the multi-line field grows.
        box.setGravity(Gravity.BOTTOM);
        input = ui.grow(box, ui.field("继续这段对话…", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 4_000));
        input.setSingleLine(false);
        input.setMaxLines(5);
        input.setMinHeight(ui.dp(44));
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_NONE);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        input.setBackground(null);
        input.setText(activity.draft(key));
        input.setSelection(input.length());
        ui.pad(input, 12, 8);
        int icon = ui.night ? ui.paper : Color.WHITE;
        send = ui.add(box, ui.icon("send", icon, 44));
        stop = ui.add(box, ui.icon("stop", icon, 44));
        send.setContentDescription("发送");
        stop.setContentDescription("停止任务");
        ui.click(send, ui.green, 25, false, this::send);
        ui.click(stop, ui.red, 25, false, this::confirmStop);
        // Each keystroke persists the draft under key and re-evaluates whether send is allowed.
        ui.watch(input, draft -> {
            activity.saveDraft(key, draft);
            updateSend();
        });
        // When the scroll view gets shorter, e.g. as the keyboard opens, and the user was within
        // 65dp of the bottom, stay pinned to the bottom. Example: timeline 2000, scrollY 1300, old
        // height 700 gives 0 ≤ 65, so bottom() runs.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottomEdge,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int before = oldBottom - oldTop;
            int after = bottomEdge - top;
            if (after < before && timeline.getHeight()
                    - scroll.getScrollY() - before <= ui.dp(65)) bottom();
        });
        activity.watchDevices(this::update, () -> read(false));
        update();
        read(false);
    }

    private boolean connected() {
        return activity.linkOK && MainActivity.online(activity.device);
    }

    private boolean running() {
        return thread.optBoolean("running");
    }

    private boolean archived() {
        return activity.archived || thread.optBoolean("archived");
    }

    /**
     * Gate for every action: a live link, at least one successful refresh, no action in flight, no
     * unacknowledged warning for this thread and no read error.
     */
    private boolean ready() {
        return connected() && readOnce && !activity.locked()
                && !activity.warnings.containsKey(key) && error.isEmpty();
    }

    /**
     * Send needs sendable, idle state, no pending approval, no attachment still loading, and
     * either a file or non-blank text.
     */
    private void updateSend() {
        ui.enable(send, ready() && canSend && !running() && !archived()
                && approvals.length() == 0 && !attachment.reading()
                && (attachment.hasFile() || !input.getText().toString().trim()
                .isEmpty()));
    }

    private void update() {
        title.setText(MainActivity.title(thread));
        project.setText(MainActivity.name(activity.device) + " · "
                + thread.optString("project", "Codex"));
        // Only the first matching condition below sets the status line, so a lock hides offline,
        // offline hides errors, and so on; an empty text hides the line.
        String text = "";
        state.setTextColor(ui.muted);
        state.setOnClickListener(null);
        state.setClickable(false);
        if (activity.locked()) text = "正在提交…";
        else if (!connected()) {
            text = activity.linkOK ? "电脑已离线，点这里重连。" : "网络连接中断，点这里重连。";
            state.setOnClickListener(view -> activity.resync(true));
        } else if (!error.isEmpty()) {
            text = error + "   重新连接";
            state.setTextColor(ui.red);
            state.setOnClickListener(view -> activity.resync(true));
        } else if (activity.warnings.containsKey(key)) {
            text = activity.warnings.get(key) + "  请先核对是否已执行，点此解除暂停。";
            state.setTextColor(ui.red);
            // Tapping removes the warning that write() stored on failure, which lifts the block in
            // ready().
            state.setOnClickListener(view -> {
                activity.warnings.remove(key);
                update();
            });
        } else if (archived()) text = "已归档，请先在电脑上恢复会话。";
        else if (readOnce && running() && turn.isEmpty())
            text = "电脑正在处理此会话，请等待任务完成。";
        else if (readOnce && !running() && !canSend)
            text = "当前只读，请在电脑连接器中允许此项目。";
        state.setText(text);
        state.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        // A running turn whose id is known shows stop instead of send; the approval button is
        // shown only in that state.
        boolean stopping = running() && !turn.isEmpty();
        JSONObject item = approvals.optJSONObject(0);
        approval.setVisibility(item != null && stopping ? View.VISIBLE : View.GONE);
        if (item != null) {
            String label = item.optString("kind").equals("file") ? "确认文件改动"
                    : "确认执行命令";
            // With several approvals the count is appended, e.g. three pending commands read
            // "确认执行命令  ·  3 项待确认".
            approval.setText(approvals.length() > 1
                    ? label + "  ·  " + approvals.length() + " 项待确认" : label);
        }
        ui.enable(approval, ready());
        ui.enable(stop, ready());
        stop.setVisibility(stopping ? View.VISIBLE : View.GONE);
        send.setVisibility(stopping ? View.GONE : View.VISIBLE);
        input.setEnabled(!activity.locked() && readOnce && !archived()
                && (canSend || running()));
        input.setHint(!readOnce ? "正在连接…" : running() ? "可先写下一条消息…"
                : canSend && !archived() ? "继续这段对话…" : "只读会话");
        ui.enable(more, connected() && !reading && !activity.locked());
        attachment.update(ready() && canSend && !running()
                && !archived() && approvals.length() == 0);
        updateSend();
    }

    private void info() {
        if (activity.locked()) return;
        LinearLayout body = ui.pad(ui.col(), 18, 14);
        ui.add(body, ui.text(MainActivity.title(thread), 18, ui.ink, true));
        ui.gap(body, 13);
        ui.add(body, ui.small("电脑   " + MainActivity.name(activity.device)));
        ui.gap(body, 7);
        ui.add(body, ui.small("项目   " + thread.optString("project")))
                .setTextIsSelectable(true);
        ui.gap(body, 9);
        ui.add(body, ui.small("状态   " + (archived() ? "已归档"
                : running() ? "进行中" : canSend ? "可继续" : "只读")));
        ui.gap(body, 20);
        ui.add(body, ui.ghost("刷新对话", () -> {
            activity.dismiss();
            activity.resync(true);
        }));
        ui.gap(body, 8);
        ui.add(body, ui.ghost("切换电脑", activity::computers));
        activity.show("会话信息", body);
    }

    private void read(boolean older) {
        // An older-page request without a cursor does nothing; overlapping reads are also refused
        // while one is in flight.
        if (reading || activity.locked() || !connected() || older && next.isEmpty()) return;
        reading = true;
        ui.enable(more, false);
        // Captured so this reply is ignored if any later read or write has bumped sequence
        // meanwhile.
        int request = ++sequence;
        String cursor = older ? next : "";
        activity.rpc(MainActivity.obj("op", "read", "thread", id, "cursor", cursor), body -> {
            if (request != sequence) return;
            reading = false;
            JSONObject latest = body.optJSONObject("thread");
            if (latest == null || !id.equals(latest.optString("id"))) {
                error = "无法识别这段对话。";
                update();
                schedule();
                return;
            }
            int y = scroll.getScrollY();
            int height = timeline.getHeight();
            // Auto-scroll after a refresh only on the first load or when the view was within 72dp
            // of the bottom before the update.
            boolean follow = !readOnce || height - y - scroll.getHeight() < ui.dp(72);
            JSONArray values = body.optJSONArray("messages");
            String cursorValue = body.optString("next");
            if (!older) {
                readOnce = true;
                error = "";
                thread = latest;
                canSend = body.optBoolean("canSend");
                turn = body.optString("turn");
                approvals = body.optJSONArray("approvals");
                if (approvals == null) approvals = new JSONArray();
                // On a refresh that says more pages exist, if none of the returned ids is already
                // loaded there is a gap that can't be bridged, so the list is dropped and paging
                // restarts from this newest page.
                if (!cursorValue.isEmpty() && values != null && values.length() > 0
                        && !loaded.isEmpty()) {
                    if (!overlap(values)) {
                        loaded.clear();
                        messages.removeAllViews();
                        paging = false;
                    }
                }
                // While older pages are loaded the older cursor is kept, so "more" keeps walking
                // back from the oldest shown message.
                if (!paging) next = cursorValue;
            } else {
                paging = true;
                // A cursor equal to the one just sent means no progress, so it is cleared to stop
                // further paging.
                next = cursorValue.equals(cursor) ? "" : cursorValue;
            }
            merge(values, older);
            more.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
            progress.setText(running() && approvals.length() == 0 ? "Codex 正在工作…"
                    : loaded.isEmpty() ? "还没有消息" : "");
            progress.setVisibility(progress.length() > 0 ? View.VISIBLE : View.GONE);
            update();
            // Prepending grows the timeline above the viewport; shifting by the height change
            // keeps the same message in view. Example: y 0, height 1500 before and 2400 after
            // scrolls to 900.
            if (older) scroll.post(() -> scroll.scrollTo(0, y
                    + timeline.getHeight() - height));
            else if (follow) bottom();
            schedule();
        }, text -> {
            if (request != sequence) return;
            reading = false;
            // An older-page failure only toasts; a refresh failure sets error, which blocks
            // actions via ready() and shortens the poll delay.
            if (older) activity.toast(text);
            else {
                error = text;
                progress.setVisibility(View.GONE);
            }
            update();
            schedule();
        });
    }

    /**
     * True at the first returned message whose id is already loaded; null entries are skipped.
     */
    private boolean overlap(JSONArray values) {
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item != null && loaded.containsKey(item.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Poll again in 5.5 s after an error, 2.2 s while running, otherwise 11 s; the poll runs only
     * if no read or write has started since.
     */
    private void schedule() {
        int expected = sequence;
        long delay = !error.isEmpty() ? 5_500 : running() ? 2_200 : 11_000;
        activity.later(delay, () -> {
            if (expected == sequence) read(false);
        });
    }

    /**
     * Posted so the scroll uses the height after layout; clamped to 0 when content is shorter than
     * the viewport.
     */
    private void bottom() {
        scroll.post(() -> scroll.scrollTo(0, Math.max(0,
                timeline.getHeight() - scroll.getHeight())));
    }

    /**
     * A refresh starts from the loaded map, replacing entries whose text or role changed in place
     * and appending new ids. An older page keeps only unseen ids, then appends the loaded ones so
     * older messages come first. Entries absent from the reply are kept; nothing is redrawn when
     * nothing changed.
     */
    private void merge(JSONArray values, boolean older) {
        if (values == null) return;
        Map<String, JSONObject> next = new LinkedHashMap<>();
        if (!older) next.putAll(loaded);
        boolean changed = false;
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item == null || item.optString("id").isEmpty()) continue;
            String identity = item.optString("id");
            JSONObject old = loaded.get(identity);
            if (old == null || !older && (!item.optString("text")
                    .equals(old.optString("text"))
                    || !item.optString("role").equals(old.optString("role")))) {
                next.put(identity, item);
                changed = true;
            }
        }
        if (!changed) return;
        if (older) next.putAll(loaded);
        loaded = next;
        messages.removeAllViews();
        for (JSONObject item : loaded.values()) message(item);
    }

    private void message(JSONObject item) {
        String text = item.optString("text");
        // Blank messages and unknown roles add no view and no trailing gap.
        if (text.trim().isEmpty()) return;
        String role = item.optString("role");
        switch (role) {
            case "user": {
                LinearLayout row = ui.add(messages, ui.row());
                row.setGravity(Gravity.END);
                TextView bubble = ui.pad(ui.text(text, 16, ui.ink, false), 16, 12);
                bubble.setBackground(ui.shape(ui.tint, 20, false));
                // Bubble width is screen width minus 92dp, clamped to 190–565dp; a 360dp screen
                // gives 268dp, a 1000dp screen 565dp.
                int target = Math.min(565, Math.max(190,
                        activity.getResources().getConfiguration().screenWidthDp - 92));
                bubble.setMaxWidth(ui.dp(target));
                bubble.setTextIsSelectable(true);
                ui.add(row, bubble);
                break;
            }
            case "assistant": {
                LinearLayout row = ui.add(messages, ui.row());
                row.addView(ui.logo(22), ui.dp(22), ui.dp(22));
                ui.gap(row, 7);
                ui.add(row, ui.text("Codex", 15, ui.ink, true));
                ui.gap(messages, 9);
                TextView body = ui.add(messages, ui.text(text, 16, ui.ink, false));
                body.setLineSpacing(ui.dp(6), 1f);
                body.setTextIsSelectable(true);
                break;
            }
            case "action":
                ui.add(messages, ui.notice(text, ui.soft, ui.muted));
                break;
            case "progress":
                ui.add(messages, ui.small(text)).setTextIsSelectable(true);
                break;
            case "error":
                ui.add(messages, ui.notice(text, ui.warn, ui.red));
                break;
            default:
                return;
        }
        ui.gap(messages, 20);
    }

    private void send() {
        // Rechecked because the click can arrive after state changed; text may be empty when a
        // file is attached.
        if (!send.isEnabled() || !ready() || running() || !canSend || archived()) return;
        String value = input.getText().toString().trim();
        if (value.isEmpty() && !attachment.hasFile()) return;
        activity.closeKeyboard();
        write(MainActivity.obj("op", "send", "thread", id, "text", value));
    }

    private void confirmStop() {
        if (!ready() || !running() || turn.isEmpty()) return;
        // The turn is captured so the confirmation stops only the turn that was on screen when the
        // dialog opened.
        String expected = turn;
        activity.alert("停止任务？", "将停止「" + MainActivity.name(activity.device)
                + "」上的当前任务。已完成的项目改动会保留。", "停止任务",
                () -> {
                    if (!ready() || !running() || !turn.equals(expected)) {
                        activity.toast("任务已变化，请核对最新进度");
                        return;
                    }
                    write(MainActivity.obj("op", "stop", "thread", id,
                            "turn", expected));
                });
    }

    private void review() {
        if (!ready() || !running() || turn.isEmpty()) return;
        JSONObject item = approvals.optJSONObject(0);
        if (item == null) return;
        String kind = item.optString("kind");
        String detail = item.optString("detail");
        String identity = item.optString("id");
        // Only approvals with an id and of kind file or command can be reviewed.
        if (identity.isEmpty() || !kind.equals("file") && !kind.equals("command"))
            return;
        String expected = turn;
        LinearLayout body = ui.pad(ui.col(), 18, 18);
        ui.add(body, ui.small("电脑   " + MainActivity.name(activity.device)));
        ui.gap(body, 5);
        ui.add(body, ui.small("项目   " + thread.optString("project")));
        ui.gap(body, 18);
        TextView text = ui.add(body, ui.notice(detail.isEmpty() ? "未提供详情"
                : detail, ui.soft, ui.ink));
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        ui.gap(body, 16);
        ui.add(body, ui.button("拒绝", ui.surface, ui.red, true,
                () -> decide(expected, identity, kind, detail, false)));
        ui.gap(body, 8);
        TextView allow = ui.add(body, ui.primary("仅允许这一次",
                () -> decide(expected, identity, kind, detail, true)));
        // "Allow once" stays disabled when there is no detail to look at; rejecting is always
        // possible.
        ui.enable(allow, !detail.trim().isEmpty());
        activity.show(kind.equals("file") ? "允许改动文件？" : "允许执行命令？", body);
    }

    private void decide(String expected, String identity, String kind,
                        String detail, boolean allow) {
        activity.dismiss();
        // The approval is looked up again by id and its turn, kind and detail compared to what was
        // shown, so a decision never applies to a request that changed under the open dialog.
        JSONObject current = MainActivity.find(approvals, identity);
        if (!ready() || !expected.equals(turn) || current == null
                || !current.optString("kind").equals(kind)
                || !current.optString("detail").equals(detail)) {
            activity.toast("审批已变化，请核对最新消息");
            return;
        }
        write(MainActivity.obj("op", "decide", "thread", id,
                "turn", expected, "approval", identity, "allow", allow));
    }

    private void write(JSONObject command) {
        if (!ready()) return;
        // Bumping sequence drops any in-flight read and pending poll; clearing reading lets the
        // read(false) in the callbacks go through.
        sequence++;
        reading = false;
        activity.lockActions(true);
        update();
        boolean send = "send".equals(command.optString("op"));
        // Only a send carries the attachment with the request.
        activity.rpc(command, send ? attachment : null, body -> {
            if (send) {
                attachment.finish(true);
                input.setText("");
                turn = body.optString("turn");
                bottom();
            }
            // Approvals and canSend are cleared until the following read restores them from the
            // server, so no second action fires on stale state.
            approvals = new JSONArray();
            canSend = false;
            activity.lockActions(false);
            update();
            read(false);
        }, text -> {
            if (send) attachment.finish(false);
            // Storing a warning pauses every action on this thread via ready() until the user taps
            // the status line to clear it.
            activity.warnings.put(key, text);
            activity.lockActions(false);
            update();
            read(false);
        });
    }
}
