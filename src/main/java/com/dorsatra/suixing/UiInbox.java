/*
 * Builds the inbox screen, with a header, a device badge, a search field, recent and archived tabs
 * and a scrolling list of conversation threads fetched over RPC from the selected computer. open()
 * lays out the views and wires the callbacks. reset() clears the list and, now or after a delay,
 * calls load(), which sends a paged "list" request and, on a current reply, merges threads into
 * the shared map and calls render(). The request counter works as a generation number: reset(),
 * load() and sync() when offline each bump it, and every reply or delayed callback compares its
 * captured value so that stale results are dropped. render() groups the threads by project into
 * collapsible sections, and addThread() builds each row inside them.
 */
package com.dorsatra.suixing;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Threads inbox tab.
final class UiInbox {
    private final MainActivity activity;
    private final Ui ui;
    private LinearLayout rows, badge;
    private TextView recent, more, state, deviceName, archive;
    private ScrollView scroll;
    /**
     * Paging cursor from the last reply; empty means there are no further pages, which hides the
     * "load more" link and blocks page loads.
     */
    private String next = "";
    /**
     * paging is true when the last successful load appended a page, which stops the 25-second
     * auto-refresh; pending blocks overlapping list requests.
     */
    private boolean paging, pending;
    private int request;
    /**
     * Keyed by thread id, so a thread returned again on a later page replaces its entry but keeps
     * its first position, and render() follows this insertion order.
     */
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    /**
     * Projects the user has folded; the set lives on across renders and resets, so folds survive a
     * reload.
     */
    private final Set<String> collapsed = new HashSet<>();

    UiInbox(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
    }

    void open() {
        activity.startPage(null);
        LinearLayout head = ui.brand();
        TextView create = ui.add(head, ui.primary("新建会话", () -> new UiNewChat(activity).open()));
        create.setTextSize(14);
        create.setMinHeight(ui.dp(44));
        ui.pad(create, 13, 8);
        ui.add(head, ui.iconButton("desktop", "电脑与服务", activity::computers));
        ui.add(activity.page, head);
        LinearLayout body = ui.add(activity.page, ui.pad(ui.col(), 20, 0));
        if (!activity.demo) activity.updates.attach(body, true);

        LinearLayout row = ui.add(body, ui.row());
        ui.grow(row, ui.text("会话", 29, ui.ink, true));
        badge = ui.add(row, ui.pad(ui.row(), 10, 6));
        ui.click(badge, ui.surface, 20, true, activity::computers);
        deviceName = ui.add(badge, ui.single("", 14, ui.green, true));
        deviceName.setMaxWidth(ui.dp(156));
        ui.gap(badge, 5);
        ui.add(badge, ui.icon("down", ui.ink, 20));
        ui.gap(body, 14);

        LinearLayout search = ui.add(body, ui.pad(ui.row(), 10, 0));
        search.setBackground(ui.shape(ui.soft, 15, false));
        ui.add(search, ui.icon("search", ui.muted, 24));
        EditText input = ui.grow(search, ui.field("搜索会话", InputType.TYPE_CLASS_TEXT, 128));
        input.setBackground(null);
        ui.pad(input, 10, 8);
        input.setText(activity.query);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        UiArt clear = ui.add(search, ui.iconButton("close", "清空搜索", () -> input.setText("")));
        clear.setVisibility(activity.query.isEmpty() ? View.GONE : View.VISIBLE);
        // Each keystroke calls reset(350), and the delayed load only runs if no newer request
        // started, so fast typing sends one search after a pause.
        ui.watch(input, text -> {
            clear.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            activity.query = text;
            reset(350);
        });
        // The search key skips the 350 ms debounce and loads at once.
        input.setOnEditorActionListener((view, id, event) -> {
            activity.closeKeyboard();
            reset(0);
            return true;
        });

        LinearLayout tabs = ui.add(body, ui.row());
        recent = ui.add(tabs, ui.link("最近", ui.ink, () -> tab(false)));
        ui.gap(tabs, 10);
        archive = ui.add(tabs, ui.link("已归档", ui.ink, () -> tab(true)));
        tabs.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // When the link and device are up, refreshing only reloads the list; otherwise it asks the
        // activity to resync the connection instead.
        ui.add(tabs, ui.iconButton("refresh", "刷新会话", () -> {
            if (activity.linkOK && MainActivity.online(activity.device)) reset(0);
            else activity.resync(true);
        }));
        ui.divider(activity.page);
        LinearLayout list = ui.pad(ui.col(), 20, 10);
        scroll = ui.grow(activity.page, ui.scroll(list));
        rows = ui.add(list, ui.col());
        state = ui.add(list, ui.centered(ui.pad(ui.small(""), 5, 22)));
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        more = ui.add(list, ui.link("加载更多会话", ui.green, () -> load(true)));
        ui.gap(list, 16);
        sync();
        reset(0);
        // The first callback refreshes the badge when the device changes; the second reloads the
        // first page unless the user has already paged in more threads, in which case it only
        // tidies the status and "load more" views.
        activity.watchDevices(this::sync, () -> {
            if (!paging || threads.isEmpty()) load(false);
            else {
                state.setVisibility(View.GONE);
                more.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void sync() {
        boolean online = activity.linkOK && MainActivity.online(activity.device);
        deviceName.setText("●  " + MainActivity.name(activity.device));
        deviceName.setTextColor(online ? ui.green : ui.muted);
        badge.setContentDescription("切换电脑，" + MainActivity.name(activity.device) + (online ? "在线" : "离线"));
        // Going offline bumps request, so any reply still in flight is ignored, and clears
        // pending, so the next load after reconnecting is not blocked.
        if (!online) {
            request++;
            pending = false;
            state.setText(activity.linkOK ? "电脑离线，请启动电脑连接器。" : "连接中断，正在重试…");
            state.setVisibility(View.VISIBLE);
            more.setVisibility(View.GONE);
        }
    }

    /**
     * Selecting the tab already shown does nothing, so the list is not reloaded needlessly.
     */
    private void tab(boolean archived) {
        if (archived == activity.archived) return;
        activity.archived = archived;
        activity.closeKeyboard();
        reset(0);
    }

    /**
     * Clears all list state and bumps request, so any earlier reply or delayed load counts as
     * stale.
     */
    private void reset(int wait) {
        int now = ++request;
        paging = false;
        pending = false;
        next = "";
        threads.clear();
        rows.removeAllViews();
        more.setVisibility(View.GONE);
        recent.setTextColor(activity.archived ? ui.muted : ui.green);
        archive.setTextColor(activity.archived ? ui.green : ui.muted);
        recent.setSelected(!activity.archived);
        archive.setSelected(activity.archived);
        state.setText("正在读取会话…");
        state.setVisibility(View.VISIBLE);
        scroll.scrollTo(0, 0);
        sync();
        // The delayed load checks that request is unchanged; a later keystroke or tab switch
        // cancels it this way.
        if (wait > 0) activity.later(wait, () -> { if (now == request) load(false); });
        else load(false);
    }

    private void load(boolean page) {
        // Skips the call if a request is pending, if a page is asked for with no cursor left, or
        // if the link or device is offline.
        if (pending || page && next.isEmpty() || !activity.linkOK || !MainActivity.online(activity.device)) return;
        pending = true;
        int now = ++request;
        ui.enable(more, false);
        String cursor = page ? next : "";
        activity.rpc(MainActivity.obj("op", "list", "cursor", cursor,
                        "search", activity.query.trim(), "archived", activity.archived),
                reply -> { if (now == request) {
                pending = false;
                paging = page;
                // A first-page load replaces the map, while a page load appends to it.
                if (!page) threads.clear();
                JSONArray found = reply.optJSONArray("threads");
                if (found != null) for (int i = 0; i < found.length(); i++) {
                    JSONObject one = found.optJSONObject(i);
                    if (one != null && !one.optString("id").isEmpty()) threads.put(one.optString("id"), one);
                }
                next = reply.optString("next");
                // A server returning the same cursor it was given would make "load more" loop
                // forever, so that case ends paging.
                if (next.equals(cursor)) next = "";
                render();
                // After a first-page load, a refresh is scheduled in 25 seconds; it only fires if
                // nothing newer has run and the list is scrolled within 60 dp of the top, so it
                // does not jump the user's view.
                if (!paging) activity.later(25000, () -> {
                    if (now == request && scroll.getScrollY() < ui.dp(60)) load(false);
                });
            } }, error -> { if (now == request) {
                // On error the message is shown in the status line, "load more" is re-enabled for
                // a manual retry, and after 7.5 s the connection is resynced if no newer request
                // started.
                pending = false;
                state.setVisibility(View.VISIBLE);
                state.setText(error);
                ui.enable(more, true);
                activity.later(7500, () -> { if (now == request) activity.resync(true); });
            } });
    }

    private void render() {
        rows.removeAllViews();
        state.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);
        state.setText(!activity.query.trim().isEmpty() ? "没有找到匹配的会话。"
                : activity.archived ? "还没有归档会话。" : "还没有会话，点「新建会话」开始聊天。");
        more.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        ui.enable(more, true);
        // Clearing the time fields gives local midnight today; going back one DATE then gives
        // midnight yesterday.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        long todayStart = first.getTimeInMillis();
        first.add(Calendar.DATE, -1);
        long yesterdayStart = first.getTimeInMillis();
        // The insertion-ordered map keeps groups in the order of each project's first thread;
        // threads with no project share the empty-string group.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject one : threads.values())
            groups.computeIfAbsent(one.optString("project", ""), key -> new ArrayList<>()).add(one);
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            String project = group.getKey();
            LinearLayout label = ui.add(rows, ui.pad(ui.row(), 10, 9));
            ui.add(label, ui.icon(project.isEmpty() ? "chat" : "folder", ui.green, 24));
            ui.gap(label, 9);
            LinearLayout title = ui.grow(label, ui.col());
            ui.add(title, ui.single(folderName(project), 15, ui.ink, true));
            if (!project.isEmpty() && !project.equals(folderName(project))) {
                ui.gap(title, 3);
                TextView path = ui.add(title, ui.single(project, 12, ui.muted, false));
                path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
            ui.gap(label, 6);
            ui.add(label, ui.text(String.valueOf(group.getValue().size()), 13, ui.muted, true));
            UiArt fold = ui.add(label, ui.icon("down", ui.muted, 21));
            LinearLayout box = ui.add(rows, ui.col());
            // A non-blank search always expands every group, so matches are never hidden by a
            // fold, but the collapsed set is left as it was.
            boolean visible = !collapsed.contains(project) || !activity.query.trim().isEmpty();
            box.setVisibility(visible ? View.VISIBLE : View.GONE);
            fold.setRotation(visible ? 0 : -90);
            // The click reads the box's current visibility rather than the set, then updates both
            // the set and the view.
            ui.click(label, ui.soft, 13, false, () -> {
                boolean open = box.getVisibility() == View.GONE;
                if (open) collapsed.remove(project);
                else collapsed.add(project);
                box.setVisibility(open ? View.VISIBLE : View.GONE);
                fold.setRotation(open ? 0 : -90);
            });
            for (JSONObject one : group.getValue())
                addThread(box, one, todayStart, yesterdayStart);
            ui.gap(rows, 10);
        }
    }

    // Last segment of the project path, ignoring trailing separators.
    static String folderName(String project) {
        // For example "/home/u/app/" has its trailing slash trimmed to end 11, the last '/' before
        // that is at 7, and the result is "app"; "C:\\x\\y" gives "y".
        if (project.isEmpty()) return "直接聊天";
        int end = project.length();
        while (end > 0 && (project.charAt(end - 1) == '/' || project.charAt(end - 1) == '\\')) end--;
        if (end == 0) return project;
        // When neither separator is present, both lastIndexOf calls give -1, so the substring
        // starts at 0 and the whole name is returned.
        int slash = Math.max(project.lastIndexOf('/', end - 1), project.lastIndexOf('\\', end - 1));
        return project.substring(slash + 1, end);
    }

    private void addThread(LinearLayout parent, JSONObject one, long todayStart, long yesterdayStart) {
        // "updated" is taken as seconds and scaled to milliseconds; a missing value gives 0.
        long time = one.optLong("updated") * 1000;
        LinearLayout line = ui.add(parent, ui.pad(ui.row(), 5, 12));
        // Opening a chat is refused with a toast while the computer is unreachable.
        ui.click(line, Color.TRANSPARENT, 14, false, () -> {
            if (!activity.linkOK || !MainActivity.online(activity.device)) {
                activity.toast("请先连接电脑");
                return;
            }
            new UiChat(activity, one).open();
        });
        boolean working = one.optBoolean("running");
        String icon = working ? "run" : activity.archived ? "archive" : "chat";
        ui.add(line, ui.icon(icon, working ? ui.green : ui.muted, 28));
        ui.gap(line, 9);
        LinearLayout copy = ui.grow(line, ui.col());
        ui.add(copy, ui.single(MainActivity.title(one), 15, ui.ink, false));
        ui.gap(line, 8);
        // A time in yesterday's range shows "昨天", a time from today's midnight onward shows hours
        // and minutes, and anything older shows month and day; a running thread shows "进行中"
        // instead.
        String date = time >= yesterdayStart && time < todayStart ? "昨天"
                : new SimpleDateFormat(time >= todayStart ? "HH:mm" : "M月d日", Locale.CHINA)
                .format(new Date(time));
        ui.add(line, ui.text(working ? "进行中" : date, 12,
                working ? ui.green : ui.muted, false));
        ui.divider(parent);
    }
}
