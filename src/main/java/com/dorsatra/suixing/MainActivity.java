/*
 * Hosts every screen of the app in one Activity, rebuilding a single FrameLayout page for each
 * screen via startPage and routing back presses to a per-page callback. Background work goes
 * through dispatch: the single-thread services executor runs client setup, account, site, logout
 * and demo steps in order, while the three-thread workers pool runs device lists, rpc calls,
 * unbinding and pairing waits. Each result is posted to the main handler and dropped unless the
 * epoch captured at submission still matches, so every page change or destroy silently invalidates
 * older jobs. Startup runs restore, then a pending pair link, the profile or the welcome page; a
 * profile leads to loadDevices, then select, then inbox or computers, where watchDevices keeps
 * polling.
 */
package com.dorsatra.suixing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Created in onCreate, attached to some page bodies, resumed on each onResume, detached on
     * every page change and closed on destroy.
     */
    UiUpdates updates;
    /**
     * Request codes that onActivityResult uses to tell scanner results from document picker
     * results.
     */
    private static final int SCAN_COMPUTER = 41;
    private static final int PICK_ATTACHMENT = 42;
    /**
     * Pending scan callback; while it is non-null a second scan is refused, and scanPage holds the
     * epoch at launch so a result arriving after a page change is dropped.
     */
    private Consumer<String> scanned;
    private int scanPage;
    /**
     * Same scheme as scanned and scanPage, for the document picker.
     */
    private Consumer<Uri> picked;
    private int pickPage;

    Ui ui;
    /**
     * Every background result and delayed task is posted here; startPage clears its whole queue.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Used by run, so rpc calls, device lists, unbinding and the pairing wait can overlap, up to
     * three at a time.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Single thread, so client construction, account, setSite, removeSite, logout and demo setup
     * run strictly in submission order.
     */
    private final ExecutorService services = Executors.newSingleThreadExecutor();
    MobileClient client;
    /**
     * Selected machine entry taken from machines; null when none is chosen. rpc reads its id and
     * session and requires it to be online.
     */
    JSONObject device;
    JSONArray machines = new JSONArray();
    /**
     * Id of the chosen machine, kept across device reloads so loadDevices can pick the same
     * machine again; empty when nothing is chosen.
     */
    private String selected = "";
    LinearLayout page;
    private FrameLayout frame;
    /**
     * Run by onBackPressed; set by startPage, and null means the system default back behaviour.
     */
    private Runnable back;
    /**
     * Run on every onResume; startPage clears it, so it only applies to the page that set it.
     */
    private Runnable onReturn;
    private boolean resumed;
    private Runnable connectionChanged;
    private Runnable whenOnline;
    /**
     * Volatile because dispatch reads it on executor threads to skip work queued for a page that
     * is gone.
     */
    private volatile int epoch;
    /**
     * Future of the pairing wait started by connect; startPage cancels it with interruption.
     */
    private Future<?> pairingWait;
    /**
     * Raised by each scheduleSync, so only the most recently scheduled poll actually calls resync.
     */
    private int syncToken;
    /**
     * True while a device poll is in flight, so resync never overlaps itself.
     */
    private boolean syncing;
    /**
     * While true, back presses show a toast and navigation, scans, picks and pair links are
     * refused; startPage resets it and loading sets it again.
     */
    private boolean busy;
    AlertDialog dialog;
    /**
     * Pair link decoded from the launch intent, held until restore has a client; onNewIntent also
     * passes links through it.
     */
    private String pendingConnection;
    /**
     * Set false by a failed poll and true by a successful one; rpc refuses to send while it is
     * false.
     */
    boolean linkOK = true;
    boolean demo;
    /**
     * Keys whose text begins with a machine id and a slash are removed together by discard when
     * that machine is unbound or loses pairing.
     */
    private final Map<String, String> drafts = new HashMap<>();
    final Map<String, String> warnings = new HashMap<>();
    String query = "";
    boolean archived;

    /**
     * No view state is saved, so a recreated activity always rebuilds from restore.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new Ui(this);
        updates = new UiUpdates(this);
        Window window = getWindow();
        // On API 33 and newer the recents screen gets no screenshot of this window.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dark status and navigation icons only in day mode; the layout flags let content draw
        // behind the system bars, and the insets listener below pads it back into view.
        window.getDecorView().setSystemUiVisibility((ui.night ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);
        frame = new FrameLayout(this);
        // The frame saves no view state, and the frame with all its descendants is excluded from
        // autofill and, on API 29 and newer, from content capture.
        frame.setSaveFromParentEnabled(false);
        frame.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 29) frame.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        frame.setBackgroundColor(ui.paper);
        // With decor fitting switched off, this padding is what keeps pages clear of the bars,
        // cutout and keyboard. API 30 and newer read those insets by type; older versions use the
        // system window insets. Insets are returned unconsumed.
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(frame);
        // Requests an insets pass now so the first page is padded.
        frame.requestApplyInsets();
        // Only a fresh launch reads the intent link; on recreation the state bundle is non-null
        // and the link is not handled a second time.
        if (state == null) readLink(getIntent());
        restore();
    }

    /**
     * Reads only VIEW intents and removes their data from the intent after copying it. The decoded
     * value is null for a link that is not a valid pair link, which onNewIntent reports.
     */
    private void readLink(Intent value) {
        if (!Intent.ACTION_VIEW.equals(value.getAction())) return;
        String address = value.getDataString();
        value.setData(null);
        pendingConnection = PairLink.decode(address);
    }

    @Override protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        if (!Intent.ACTION_VIEW.equals(value.getAction())) return;
        // `&&` binds tighter than `||`, so the link is refused when the client is still loading,
        // an action is locked, or any dialog is showing.
        if (client == null || busy || dialog != null && dialog.isShowing()) {
            Toast.makeText(this, "请先完成当前操作，再扫码连接", Toast.LENGTH_SHORT).show();
            return;
        }
        readLink(value);
        String address = pendingConnection;
        if (address == null) {
            Toast.makeText(this, "随行配对链接无效，请重新扫码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared here so restore never opens the same link later.
        pendingConnection = null;
        // Posted so the confirmation opens after the current frame; finishing and busy are checked
        // again because either may change before it runs. The message shows only origin, the
        // address without its fragment.
        main.post(() -> {
            if (isFinishing() || isDestroyed() || busy) return;
            dialog = new AlertDialog.Builder(this)
                    .setTitle("打开电脑配对页？")
                    .setMessage("请核对电脑显示的地址\n\n" + origin(address))
                    .setPositiveButton("查看配对信息", (close, index) -> showPairLink(address))
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * Offline demo mode refuses pairing; a completed pairing continues through checkComputers.
     */
    private void showPairLink(String address) {
        if (demo) {
            Toast.makeText(this, "请先退出离线体验，再扫码连接", Toast.LENGTH_LONG).show();
            return;
        }
        new UiPairing(this).open(this::checkComputers, address);
    }

    void scan(Consumer<String> receive) {
        // Ignored while locked, in demo mode, in the background or with a scan already pending.
        // The keyboard is hidden before the scanner opens.
        if (busy || demo || !foreground() || scanned != null) return;
        closeKeyboard();
        scanPage = epoch;
        scanned = receive;
        startActivityForResult(new Intent(this, ScanActivity.class), SCAN_COMPUTER);
    }

    void pickFile(Consumer<Uri> receive) {
        if (busy || demo || !foreground() || picked != null) return;
        closeKeyboard();
        picked = receive;
        pickPage = epoch;
        // Opens any openable document type and asks for read permission on the returned URI.
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(request, PICK_ATTACHMENT);
        } catch (RuntimeException failure) {
            picked = null;
            toast("无法打开文件选择器");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent value) {
        super.onActivityResult(request, result, value);
        if (request == PICK_ATTACHMENT) {
            // The callback is taken and cleared before any check, so a refused result never leaves
            // a stale callback that would block the next pick.
            Consumer<Uri> target = picked;
            picked = null;
            // Only a successful result carrying a content-scheme URI counts.
            boolean accepted = result == RESULT_OK && value != null && value.getData() != null
                    && "content".equals(value.getData().getScheme());
            // Delivered only if the page that opened the picker is still current and nothing has
            // locked actions or switched to demo meanwhile.
            if (target != null && current(pickPage) && !busy && !demo && accepted) {
                target.accept(value.getData());
            }
            return;
        }
        if (request != SCAN_COMPUTER) return;
        Consumer<String> target = scanned;
        // Same clear-first rule as for the picker.
        scanned = null;
        if (target == null || !current(scanPage) || busy || demo) return;
        // The scanner's MANUAL result is passed on as a null address.
        if (result == ScanActivity.MANUAL) {
            target.accept(null);
        } else if (result == RESULT_OK && value != null) {
            // The CONNECTION extra is passed through PairLink.scanned; a null result is dropped
            // without calling the receiver.
            String address = PairLink.scanned(value.getStringExtra(ScanActivity.CONNECTION));
            if (address != null) target.accept(address);
        }
    }

    /**
     * Builds MobileClient on the services thread. Priority afterwards: a pending pair link, then
     * the saved profile if signed in, otherwise the welcome page.
     */
    private void restore() {
        loading("正在读取连接…");
        dispatch(services, () -> new MobileClient(getApplicationContext()), loaded -> {
            client = loaded;
            String link = pendingConnection;
            if (link != null) {
                pendingConnection = null;
                showPairLink(link);
            } else if (loaded.signedIn()) {
                loadProfile();
            } else {
                welcome();
            }
        }, this::restoreFailed);
    }

    /**
     * If this fails, client is still null, so issue shows only the retry button and back press
     * leaves the app.
     */
    private void restoreFailed(String message) {
        issue(message, this::restore);
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (page == null) return;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) page.getLayoutParams();
        // Same width rule as startPage: 700 dp centred on screens at least 720 dp wide, otherwise
        // match parent.
        layout.width = configuration.screenWidthDp >= 720 ? ui.dp(700) : Ui.FULL;
        page.setLayoutParams(layout);
        frame.requestApplyInsets();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        updates.resume();
        // Lets the current page react on return, for example the resync that watchDevices
        // installs.
        if (onReturn != null) onReturn.run();
    }

    @Override protected void onPause() {
        // Cleared before the superclass call so foreground is false from the start of the pause.
        resumed = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Raising the epoch makes every posted or running job discard its result; shutdownNow then
        // interrupts running jobs.
        epoch++;
        updates.close();
        if (dialog != null) dialog.dismiss();
        main.removeCallbacksAndMessages(null);
        workers.shutdownNow();
        services.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // While actions are locked, back only shows a toast; otherwise the page's own back
        // runnable, and only without one the system default.
        if (busy) toast("操作正在提交，请稍候");
        else if (back != null) back.run();
        else super.onBackPressed();
    }

    boolean foreground() {
        return resumed && !isFinishing() && !isDestroyed();
    }

    int generation() {
        return epoch;
    }

    /**
     * True only for a generation captured on the current page of a live activity, for example the
     * value of generation() read before an async step.
     */
    boolean current(int value) {
        return value == epoch && !isFinishing() && !isDestroyed();
    }

    void onReturn(Runnable value) {
        onReturn = value;
    }

    void closeKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(frame.getWindowToken(), 0);
    }

    /**
     * Order matters: the epoch is raised first so any result queued for the old page is dropped,
     * then the pairing wait is cancelled, queued handler work is removed and the dialog closed.
     * Lock, sync and page callbacks are reset, so callers that need busy must set it after this
     * call.
     */
    void startPage(Runnable previous) {
        epoch++;
        updates.detach();
        if (pairingWait != null) {
            pairingWait.cancel(true);
            pairingWait = null;
        }
        main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        dialog = null;
        closeKeyboard();
        busy = false;
        syncing = false;
        onReturn = null;
        connectionChanged = null;
        whenOnline = null;
        back = previous;
        frame.removeAllViews();
        page = ui.col();
        // The new page takes focus in touch mode, so no input field receives focus on its own when
        // the page opens.
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Ui.FULL, Ui.FULL, Gravity.CENTER_HORIZONTAL);
        if (getResources().getConfiguration().screenWidthDp >= 720) layout.width = ui.dp(700);
        frame.addView(page, layout);
        // Every page built in demo mode starts with a banner row.
        if (demo) {
            TextView banner = ui.centered(ui.text("本地演示  ·  不连接真实电脑", 13, ui.green, true));
            banner.setBackgroundColor(ui.tint);
            ui.add(page, ui.pad(banner, 10, 6));
        }
    }

    void lockActions(boolean value) {
        busy = value;
    }

    boolean locked() {
        return busy;
    }

    /**
     * Adds a padded column inside a scroll view that takes the remaining height of the page;
     * callers fill the returned column.
     */
    LinearLayout body() {
        LinearLayout body = ui.pad(ui.col(), 22, 18);
        ui.grow(page, ui.scroll(body));
        return body;
    }

    /**
     * Toasts are skipped while the activity is not in the foreground.
     */
    void toast(String text) {
        if (foreground()) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Arguments alternate key and value, e.g. obj("op", "create", "thread", "t1") gives
     * {"op":"create","thread":"t1"}; each key must be a String. A JSONException from put is
     * rethrown unchecked.
     */
    static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
            return result;
        } catch (JSONException e) {
            throw new IllegalArgumentException("请求格式不正确", e);
        }
    }

    /**
     * Blank or missing names fall back to a default label; title does the same for conversations.
     */
    static String name(JSONObject value) {
        String result = value.optString("name").trim();
        return result.isEmpty() ? "我的电脑" : result;
    }

    static String title(JSONObject value) {
        String result = value.optString("title").trim();
        return result.isEmpty() ? "未命名会话" : result;
    }

    /**
     * Linear scan returning the first object whose "id" string equals id; non-object entries are
     * skipped and null means no match.
     */
    static JSONObject find(JSONArray values, String id) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    static boolean paired(JSONObject value) {
        return value != null && value.optBoolean("paired");
    }

    /**
     * Both helpers accept null; online implies paired, so an unpaired entry flagged online still
     * counts as offline.
     */
    static boolean online(JSONObject value) {
        return paired(value) && value.optBoolean("online");
    }

    <T> void run(Callable<T> work, Consumer<T> done, Consumer<String> failed) {
        // Like dispatch on the workers pool; the Future is discarded, so these jobs are cancelled
        // only by the epoch check or by shutdown.
        dispatch(workers, work, done, failed);
    }

    private <T> Future<?> dispatch(ExecutorService executor, Callable<T> work, Consumer<T> done,
            Consumer<String> failed) {
        // The epoch is captured on the calling thread; a job that starts after a page change skips
        // its work entirely.
        int generation = epoch;
        return executor.submit(() -> {
            if (generation != epoch) return;
            try {
                T result = work.call();
                // Results are always delivered on the main thread and only if the same page is
                // still showing.
                main.post(() -> {
                    if (current(generation)) done.accept(result);
                });
            } catch (Exception failure) {
                // An exception's message goes to failed; a null or empty message is replaced by
                // a generic network-interruption text.
                String message = failure.getMessage();
                main.post(() -> {
                    if (current(generation)) {
                        failed.accept(message == null || message.isEmpty() ? "网络连接中断，请稍后重试" : message);
                    }
                });
            }
        });
    }

    void rpc(JSONObject payload, Consumer<JSONObject> done, Consumer<String> failed) {
        rpc(payload, null, done, failed);
    }

    /**
     * Fails immediately, with no network call, when no online device is selected or the last poll
     * failed.
     */
    void rpc(JSONObject payload, UiAttachment attachment, Consumer<JSONObject> done, Consumer<String> failed) {
        if (!online(device) || !linkOK) {
            failed.accept("电脑已离线，请重新连接");
            return;
        }
        // Id and session are captured now; if the user switches machine before the reply arrives,
        // the reply is ignored and neither callback runs.
        String id = device.optString("id");
        String session = device.optString("session");
        // A request with a file uses the callable that the attachment prepares; otherwise a plain
        // client call to the device id.
        Callable<JSONObject> work = attachment != null && attachment.hasFile()
                ? attachment.prepare(id, session, payload)
                : () -> client.call(id, payload);
        run(work, reply -> {
            if (device == null || !id.equals(device.optString("id"))) return;
            // Checks run in order: no reply, a non-empty "error" field, then thread checks. A
            // "create" op needs a thread with a non-blank string id that is not archived. Other
            // ops fail only when a returned thread differs, e.g. payload thread "a" with reply
            // thread "b"; replies without a thread pass.
            JSONObject thread = reply == null ? null : reply.optJSONObject("thread");
            boolean creating = "create".equals(payload.optString("op"));
            if (reply == null) {
                failed.accept("没有收到电脑回复，请刷新");
            } else if (!reply.optString("error").isEmpty()) {
                failed.accept(reply.optString("error"));
            } else if (creating && (thread == null || !(thread.opt("id") instanceof String)
                    || thread.optString("id").trim().isEmpty() || thread.optBoolean("archived"))) {
                failed.accept("未能确认新会话，请刷新会话列表");
            } else if (!creating && thread != null && !thread.optString("id").equals(payload.optString("thread"))) {
                failed.accept("收到的会话不匹配，请刷新");
            } else {
                done.accept(reply);
            }
        }, failed);
    }

    /**
     * The task runs only if the same page is still current and the activity is in the foreground
     * at that moment; otherwise it is dropped, not deferred.
     */
    void later(long delay, Runnable work) {
        int generation = epoch;
        main.postDelayed(() -> {
            if (current(generation) && foreground()) work.run();
        }, delay);
    }

    /**
     * Resets everything tied to the current service and account, including demo mode, drafts and
     * warnings.
     */
    private void clearIdentity() {
        device = null;
        selected = "";
        machines = new JSONArray();
        warnings.clear();
        drafts.clear();
        demo = false;
        linkOK = true;
        query = "";
        archived = false;
    }

    /**
     * A missing draft reads as an empty string; saving an empty value removes the key, so the map
     * holds only non-empty drafts.
     */
    String draft(String key) {
        return drafts.getOrDefault(key, "");
    }

    void saveDraft(String key, String value) {
        if (value.isEmpty()) drafts.remove(key);
        else drafts.put(key, value);
    }

    /**
     * The slash in the prefix keeps ids apart: discarding "pc1" removes "pc1/t9" but leaves
     * "pc10/t9".
     */
    private void discard(String id) {
        String prefix = id + "/";
        drafts.keySet().removeIf(key -> key.startsWith(prefix));
        warnings.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * A loading page has no back runnable and is locked, so back only shows the wait toast; busy
     * is set after startPage because startPage clears it.
     */
    private void loading(String value) {
        startPage(null);
        busy = true;
        LinearLayout body = body();
        body.setGravity(Gravity.CENTER);
        body.addView(new ProgressBar(this), ui.dp(34), ui.dp(34));
        ui.gap(body, 16);
        ui.add(body, ui.centered(ui.small(value)));
    }

    /**
     * Replaces any open dialog; ignored in the background. The negative button just closes.
     */
    void alert(String title, String message, String action, Runnable choose) {
        if (!foreground()) return;
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(action, (ignored, index) -> choose.run())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shows content in a scrollable dialog with only a close button; ignored in the background.
     */
    void show(String title, LinearLayout content) {
        if (!foreground()) return;
        if (dialog != null) dialog.dismiss();
        content.setBackgroundColor(ui.paper);
        dialog = new AlertDialog.Builder(this).setTitle(title).setView(ui.scroll(content)).setNegativeButton("关闭", null).show();
    }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private void welcome() {
        startPage(null);
        ui.add(page, ui.brand());
        LinearLayout body = body();
        body.setGravity(Gravity.CENTER);
        ui.add(body, ui.icon("hero", ui.green, 164));
        ui.gap(body, 16);
        ui.add(body, ui.centered(ui.text("随时接着聊", 30, ui.ink, true)));
        ui.gap(body, 12);
        ui.add(body, ui.centered(ui.small("在手机上继续电脑里的 Codex 对话，\n查看任务进度，确认重要操作。")));
        ui.gap(body, 26);
        ui.add(body, ui.primary("扫一扫连接电脑", this::scanForPairing));
        ui.gap(body, 12);
        ui.add(body, ui.ghost("手动连接电脑", this::pairManually));
        ui.gap(body, 6);
        // Demo setup and its account read run back to back on the services thread; a failure
        // offers to retry by going home.
        ui.add(body, ui.link("离线体验", ui.green, () -> {
            loading("正在打开示例会话…");
            dispatch(services, () -> {
                client.demo();
                return client.account();
            }, this::openProfile, message -> issue(message, this::home));
        }));
        // The saved-services link appears only when this phone has at least one saved service.
        if (!client.savedSites().isEmpty()) {
            ui.add(body, ui.link("已保存的服务", ui.green, this::showSavedServices));
        }
        updates.attach(body, false);
    }

    private void pairedLink(String address) {
        new UiPairing(this).open(this::welcome, address);
    }

    private void scanForPairing() {
        scan(this::pairedLink);
    }

    private void pairManually() {
        pairing(this::welcome);
    }

    private void showSavedServices() {
        savedServices(this::welcome);
    }

    /**
     * Back leads home only once a client exists. Without a client the page stops after the retry
     * button, since every other action there uses the client.
     */
    private void issue(String text, Runnable retry) {
        startPage(client == null ? null : this::home);
        LinearLayout body = body();
        body.setGravity(Gravity.CENTER);
        ui.add(body, ui.centered(ui.text("暂时无法连接", 24, ui.ink, true)));
        if (client != null && !client.site().isEmpty()) {
            ui.gap(body, 10);
            ui.add(body, ui.centered(ui.small(origin(client.site()))));
        }
        ui.gap(body, 14);
        ui.add(body, ui.centered(ui.small(text)));
        ui.gap(body, 24);
        ui.add(body, ui.primary("重新连接", retry));
        updates.attach(body, false);
        if (client == null) return;
        if (!demo) {
            ui.gap(body, 10);
            // Hidden in demo mode; a successful scan opens pairing with home as its cancel target.
            ui.add(body, ui.ghost("扫一扫连接电脑", () -> scan(value -> new UiPairing(this).open(this::home, value))));
        }
        ui.gap(body, 10);
        ui.add(body, ui.ghost("已保存的服务", () -> savedServices(() -> issue(text, retry))));
        ui.add(body, ui.link("返回首页", ui.green, this::home));
    }

    private void loadProfile() {
        loading("正在读取连接…");
        dispatch(services, client::account, this::openProfile, this::profileFailed);
    }

    private void profileFailed(String message) {
        issue(message, this::loadProfile);
    }

    /**
     * A null profile means no usable account, so identity is cleared and the welcome page shown;
     * otherwise demo mode follows the profile flag before devices load.
     */
    private void openProfile(JSONObject profile) {
        if (profile == null) {
            clearIdentity();
            welcome();
            return;
        }
        demo = profile.optBoolean("demo");
        loadDevices();
    }

    /**
     * Ignored while locked. State is cleared before logout starts, so the welcome page opens with
     * no identity even if logout is slow.
     */
    void home() {
        if (busy) return;
        clearIdentity();
        loading("正在返回首页…");
        dispatch(services, () -> {
            client.logout();
            return true;
        }, ignored -> welcome(), this::homeFailed);
    }

    private void homeFailed(String message) {
        issue(message, this::home);
    }

    /**
     * Drops everything from the first '#', e.g. "s#sha256=f" becomes "s".
     */
    static String origin(String site) {
        int index = site.indexOf('#');
        return index >= 0 ? site.substring(0, index) : site;
    }

    private void serviceInfo(LinearLayout parent, String site) {
        ui.add(parent, ui.text(origin(site), 16, ui.ink, true));
        int marker = site.indexOf("#sha256=");
        if (marker < 0) return;
        ui.gap(parent, 6);
        // The marker is 8 characters long, so the fingerprint starts right after it; it is split
        // into 8-character groups, and the lookahead stops a space after the last group, so 20
        // characters give groups of 8, 8 and 4.
        String value = site.substring(marker + 8).replaceAll("(.{8})(?!$)", "$1 ");
        ui.add(parent, ui.text("SHA-256 · " + value, 12, ui.muted, false)).setTypeface(Typeface.MONOSPACE);
    }

    /**
     * Ignored while locked; next becomes the back target of this page. The current service is
     * labelled, tapping a service switches to it, and each row has a remove link.
     */
    private void savedServices(Runnable next) {
        if (busy) return;
        startPage(next);
        ui.add(page, ui.heading("已保存的服务", this::onBackPressed));
        LinearLayout body = body();
        ui.add(body, ui.small("选择服务，查看在这部手机上与它配对的电脑。"));
        ui.gap(body, 18);
        List<String> sites = client.savedSites();
        if (sites.isEmpty()) ui.add(body, ui.small("还没有保存的服务。"));
        for (String site : sites) {
            LinearLayout row = ui.pad(ui.row(), 8, 8);
            row.setBackground(ui.shape(ui.surface,18,true));
            ui.add(body, row);
            LinearLayout text = ui.pad(ui.col(), 8, 8);
            ui.grow(row, text);
            if (site.equals(client.site())) {
                ui.add(text, ui.text("当前服务", 13, ui.green, true));
                ui.gap(text, 5);
            }
            serviceInfo(text, site);
            ui.click(text, Color.TRANSPARENT, 14, false, () -> selectService(site));
            ui.add(row, ui.link("移除", ui.red, () -> removeService(site, next)));
            ui.gap(body, 12);
        }
        ui.gap(body, 10);
        ui.add(body, ui.primary("连接电脑", () -> pairing(() -> savedServices(next))));
    }

    /**
     * Identity is cleared before the site changes, so no data from the old service is kept; a
     * failure retries the same site.
     */
    private void selectService(String site) {
        if (busy) return;
        clearIdentity();
        loading("正在切换服务…");
        dispatch(services, () -> {
            client.setSite(site);
            return client.account();
        }, this::openProfile, message -> issue(message, () -> selectService(site)));
    }

    private void removeService(String site, Runnable next) {
        // Computed before the dialog, so the result reflects the service that was current when
        // removal was requested.
        boolean connected = site.equals(client.site());
        alert("移除已保存的服务？",
                site + "\n\n"
                + "建议先在「我的电脑」中解绑。移除只会删除这部手机上该服务的记录和所有配对密钥，电脑端仍会保留配对。再次连接需要重新配对。",
                "仅从本机移除", () -> {
                    loading("正在移除服务…");
                    dispatch(services, () -> {
                        client.removeSite(site);
                        return true;
                    }, ignored -> {
                        if (connected) {
                            clearIdentity();
                            welcome();
                        } else {
                            // busy is cleared first because savedServices returns early while
                            // locked.
                            busy = false;
                            savedServices(next);
                        }
                    }, message -> {
                        busy = false;
                        savedServices(next);
                        toast(message);
                    });
                });
    }

    /**
     * After loading the list the previous selection is kept if still paired; otherwise the first
     * online machine is taken, else the first paired one, e.g. [A paired offline, B online]
     * selects B. If none is paired, chosen stays as find returned it, null or an unpaired entry.
     */
    private void loadDevices() {
        loading("正在连接电脑…");
        run(client::devices, loaded -> {
            // loading set the lock, so it is released before the next page opens.
            busy = false;
            machines = loaded;
            JSONObject chosen = find(loaded, selected);
            if (!paired(chosen)) {
                for (int i = 0; i < machines.length(); i++) {
                    JSONObject value = machines.optJSONObject(i);
                    if (online(value)) {
                        chosen = value;
                        break;
                    }
                    if (!paired(chosen) && paired(value)) chosen = value;
                }
            }
            select(chosen);
        }, this::devicesFailed);
    }

    private void devicesFailed(String message) {
        issue(message, this::loadDevices);
    }

    /**
     * Resets the search, archive view and link state for the new machine; a paired machine opens
     * the inbox, anything else the computer list.
     */
    private void select(JSONObject value) {
        device = value;
        selected = value == null ? "" : value.optString("id");
        query = "";
        archived = false;
        linkOK = true;
        if (paired(device)) inbox();
        else computers();
    }

    void inbox() {
        new UiInbox(this).open();
    }

    /**
     * Stores the page's status and online callbacks, resyncs on every return to the foreground,
     * and starts the 12-second poll.
     */
    void watchDevices(Runnable status, Runnable ready) {
        connectionChanged = status;
        whenOnline = ready;
        onReturn(() -> resync(true));
        scheduleSync();
    }

    /**
     * Each call raises the token, so any earlier pending poll finds a stale token and does
     * nothing.
     */
    private void scheduleSync() {
        int schedule = ++syncToken;
        later(12000, () -> {
            if (schedule == syncToken) resync(false);
        });
    }

    /**
     * Skipped while a poll is in flight or in the background; onReturn starts it again on resume.
     * While locked, the poll is postponed.
     */
    void resync(boolean openOnline) {
        if (syncing || !foreground()) return;
        if (busy) {
            scheduleSync();
            return;
        }
        syncing = true;
        run(client::devices, loaded -> {
            syncing = false;
            // Actions may have been locked while the request ran, so the update is postponed
            // instead of applied.
            if (busy) {
                scheduleSync();
                return;
            }
            // Read before machines and device are replaced so a change from offline to online can
            // be detected.
            boolean wasOnline = linkOK && online(device);
            machines = loaded;
            JSONObject current = find(loaded, selected);
            // If the selected machine is gone or unpaired, its drafts and warnings are discarded
            // and select(null) opens the computer list.
            if (!paired(current)) {
                discard(selected);
                select(null);
                toast("配对状态已变化，请重新连接电脑");
                return;
            }
            device = current;
            linkOK = true;
            connectionChanged.run();
            // whenOnline runs when the machine has just come online, or on every resume while
            // online when openOnline is true.
            if (online(device) && (!wasOnline || openOnline)) whenOnline.run();
            scheduleSync();
        }, failure -> {
            syncing = false;
            // A failed poll marks the link down, so rpc refuses until a later poll succeeds.
            linkOK = false;
            connectionChanged.run();
            scheduleSync();
        });
    }

    /**
     * Ignored while locked. Back returns to the inbox when the selected machine is paired,
     * otherwise home.
     */
    void computers() {
        if (busy) return;
        startPage(paired(device) ? this::inbox : this::home);
        LinearLayout heading = ui.heading("我的电脑", this::onBackPressed);
        ui.add(heading, ui.iconButton("refresh", "刷新设备", this::loadDevices));
        ui.add(page, heading);
        LinearLayout body = body();
        if (!demo) {
            ui.add(body, ui.small("当前服务"));
            ui.gap(body, 6);
            serviceInfo(body, client.site());
            ui.gap(body, 24);
        }
        ui.add(body, ui.small("已连接的电脑"));
        ui.gap(body, 8);
        if (machines.length() == 0) ui.add(body, ui.small("还没有配对电脑。"));
        for (int i = 0; i < machines.length(); i++) {
            JSONObject value = machines.optJSONObject(i);
            if (value == null) continue;
            LinearLayout row = ui.pad(ui.row(), 8, 10);
            row.setBackground(ui.shape(ui.surface,18,true));
            ui.add(body, row);
            LinearLayout text = ui.pad(ui.row(), 6, 5);
            ui.grow(row, text);
            ui.add(text, ui.icon("desktop", ui.green, 32));
            ui.gap(text, 10);
            LinearLayout info = ui.col();
            ui.grow(text, info);
            ui.add(info, ui.text(name(value), 16, ui.ink, true));
            ui.gap(info, 3);
            // Unpaired entries read "pending pairing on this phone"; online and offline apply only
            // to paired machines.
            String status = !paired(value) ? "本机待配对" : online(value) ? "在线" : "离线";
            ui.add(info, ui.text(value.optString("os") + " · " + status, 13,
                    online(value) ? ui.green : ui.muted, false));
            ui.click(text, Color.TRANSPARENT, 14, false, () -> onMachineClicked(value));
            if (!demo) ui.add(row, ui.link("解绑", ui.red, () -> forget(value)));
            ui.gap(body, 10);
        }
        ui.gap(body, 10);
        if (!demo) {
            ui.add(body, ui.primary("连接新电脑", this::pairNewComputer));
            ui.gap(body, 10);
            ui.add(body, ui.ghost("已保存的服务", this::showSavedFromComputers));
            ui.gap(body, 10);
        }
        ui.add(body, ui.link(demo ? "退出演示" : "返回首页", ui.green, this::home));
        if (!demo) updates.attach(body, false);
    }

    /**
     * Tapping an unpaired machine starts pairing and returns to this list; a paired one becomes
     * the selection.
     */
    private void onMachineClicked(JSONObject value) {
        if (!paired(value)) pairing(this::computers);
        else select(value);
    }

    private void pairNewComputer() {
        pairing(this::computers);
    }

    private void showSavedFromComputers() {
        savedServices(this::computers);
    }

    private void forget(JSONObject value) {
        String id = value.optString("id");
        alert("解绑电脑", "确认解绑「" + name(value) + "」？电脑中的历史会话会保留，重新连接时需要配对。",
                "解绑", () -> {
                    loading("正在解绑…");
                    run(() -> {
                        client.forget(id);
                        return true;
                    }, ignored -> {
                        // Drafts and warnings for the machine are removed only after the server
                        // confirms the unbind.
                        discard(id);
                        toast("已解绑电脑");
                        // If the removed machine was the only one listed, the list would be empty,
                        // so it goes home instead; busy is cleared first because home returns
                        // early while locked.
                        if (machines.length() == 1 && find(machines, id) != null) {
                            busy = false;
                            home();
                        } else {
                            loadDevices();
                        }
                    }, message -> issue(message, this::loadDevices));
                });
    }

    /**
     * Pairing is not opened while actions are locked.
     */
    private void pairing(Runnable cancel) {
        if (!busy) new UiPairing(this).open(cancel);
    }

    /**
     * Identity is cleared, the site is set on the services thread, then the pairing wait runs on
     * workers. Its Future is stored so a page change cancels it; on success the new id is stored
     * so loadDevices selects it.
     */
    void connect(String site, String code, Consumer<String> setup, Consumer<String> failed) {
        clearIdentity();
        dispatch(services, () -> client.setSite(site), ignored ->
                pairingWait = dispatch(workers, () -> client.pair(code, setup), value -> {
            selected = value.optString("id");
            toast("已配对 " + name(value));
            loadDevices();
        }, failed), failed);
    }

    /**
     * Used after a pair link: a signed-in client reloads the profile, otherwise the welcome page
     * opens.
     */
    void checkComputers() {
        if (client.signedIn()) loadProfile();
        else welcome();
    }
}
