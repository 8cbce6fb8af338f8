/*
 * Simulates a remote computer service from an in-memory list of sample chats, so the app can be
 * tried without a real machine. The constructor seeds chats for two fixed device ids. devices()
 * reports each id that still owns a chat, and forget() drops a device's chats. call() dispatches
 * on the request's "op" field. One shared sequence counter numbers new chat ids and turn ids. A
 * chat with a non-empty turn is running and needs a stop or decide call before another send is
 * accepted.
 */
package com.dorsatra.suixing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoData {
    /**
     * Fixed device ids shared by the seeded chats and devices().
     */
    private static final String WINDOWS = "demo-office", LINUX = "demo-lab";
    private final List<Chat> chats = new ArrayList<>();
    /**
     * Feeds both "new-" chat ids and "turn-" ids; it is incremented before use, so the first value
     * handed out is 1.
     */
    private long sequence;
    DemoData() {
        // The sixth argument is minutes ago, so 3 makes updated equal to now minus 180 seconds.
        chats.add(new Chat(WINDOWS, "cart", "修复购物车数量同步", "D:\\Projects\\storefront", false, 3, "修改数量后，结算页显示的还是旧数据。", "结算页读取了上次的缓存。我已经补上刷新逻辑，可以继续跑一遍测试。"));
        chats.add(new Chat(WINDOWS, "feedback", "整理本周用户反馈", "D:\\Projects\\feedback", false, 45, "本周反馈主要集中在哪些地方？", "发货、支付和通知三类问题最多。发货问题里有 8 条提到了物流更新延迟。"));
        chats.add(new Chat(WINDOWS, "onboarding", "适配小屏手机引导页", "D:\\Projects\\storefront", false, 110, "帮我看看输入框和按钮的位置。", "在小屏手机上，键盘会遮住下一步按钮。我已经调整了底部留白。"));
        chats.add(new Chat(WINDOWS, "report", "导出项目日报", "D:\\Projects\\reports", false, 1500, "整理昨天的改动。", "昨天有 12 项更新，已按模块整理。"));
        chats.add(new Chat(WINDOWS, "archive", "上个月的测试记录", "D:\\Projects\\qa", true, 46000, "这次测试可以归档了吗？", "测试已通过，报告已保存。"));
        chats.add(new Chat(LINUX, "latency", "排查订单页响应时间", "/work/orders", false, 9, "哪些请求花的时间最长？", "订单汇总查询耗时最长。我整理了两组可以复测的样例。"));
        chats.add(new Chat(LINUX, "build", "查看最新构建日志", "/work/frontend", false, 85, "这次构建成功了吗？", "构建已完成，所有静态资源都已生成。"));
        chats.add(new Chat(LINUX, "backup", "核对数据库备份", "/work/backup", false, 1530, "检查备份结果。", "最近一次备份通过完整性检查。"));
        chats.add(new Chat(LINUX, "archive2", "历史发布报告", "/work/releases", true, 8200, "核对上次发布的版本。", "上次发布使用了同一批前后端构建。"));
    }
    JSONObject account() throws Exception { return new JSONObject().put("id", 1).put("name", "离线体验").put("demo", true); }
    JSONArray devices() throws Exception {
        JSONArray out = new JSONArray();
        // The outer loop over the two ids fixes output order, and the break lists a device at most
        // once. A device whose chats were all removed by forget() is left out.
        for (String id : new String[]{WINDOWS, LINUX}) for (Chat chat : chats) if (id.equals(chat.device)) { boolean windows = WINDOWS.equals(id); out.put(new JSONObject().put("id", id).put("name", windows ? "办公电脑" : "开发工作机").put("os", windows ? "windows" : "linux").put("online", true).put("paired", true)); break; }
        return out;
    }
    /**
     * Removing through the iterator avoids a ConcurrentModificationException while deleting during
     * the loop.
     */
    void forget(String device) { for (Iterator<Chat> it = chats.iterator(); it.hasNext();) if (it.next().device.equals(device)) it.remove(); }
    // Answers remote operations from the in-memory sample chats instead of a real computer.
    JSONObject call(String device, JSONObject data) throws Exception {
        String op = data.optString("op");
        if ("projects".equals(op) || "create".equals(op)) {
            Map<String, String> projects = new LinkedHashMap<>();
            // Keyed by path, keeping the first chat id seen per path. Archived, pathless and
            // user-created chats are skipped. The cart and onboarding chats share a path, so the
            // office device lists it once, under the cart id.
            for (Chat chat : chats) if (chat.device.equals(device) && !chat.archived && !chat.path.isEmpty() && !chat.id.startsWith("new-")) projects.putIfAbsent(chat.path, chat.id);
            if ("projects".equals(op)) { JSONArray out = new JSONArray(); for (Map.Entry<String, String> item : projects.entrySet()) out.put(new JSONObject().put("id", item.getValue()).put("path", item.getKey())); return new JSONObject().put("projects", out); }
            String path = data.optString("project"), text = data.optString("text").trim(), project = "";
            // The request's "project" carries a chat id, which is mapped back to its path here.
            for (Map.Entry<String, String> item : projects.entrySet()) if (path.equals(item.getValue())) project = item.getKey();
            // An empty project id passes, giving a chat with no project; an unknown id fails.
            if (text.isEmpty() || (!path.isEmpty() && project.isEmpty())) throw new MobileClient.Notice("请选择有效的项目并填写消息。");
            // The message text doubles as the title. Inserting at index 0 puts the draft first in
            // later lists.
            Chat draft = new Chat(device, "new-" + (++sequence), text, project, false, 0, text, "已经收到你的第一条消息。这是本地演示，你可以继续聊。");
            chats.add(0, draft);
            return new JSONObject().put("thread", draft.thread());
        }
        if ("list".equals(op)) {
            String needle = data.optString("search", "").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            // An empty search matches every title, because contains("") is true. A missing
            // "archived" flag defaults to false, so only active chats are listed.
            for (Chat chat : chats) if (chat.device.equals(device) && chat.archived == data.optBoolean("archived") && chat.title.toLowerCase(Locale.ROOT).contains(needle)) out.put(chat.thread());
            return new JSONObject().put("threads", out);
        }
        // Only the chat matching both device and thread id handles the op. Every path in the body
        // returns or throws.
        for (Chat chat : chats) if (!chat.device.equals(device) || !chat.id.equals(data.optString("thread"))) continue; else {
            if ("read".equals(op)) return chat.read();
            if (chat.archived) throw new MobileClient.Notice("归档会话只能查看。");
            // Setting turn marks the chat running, and read() then offers an approval for it.
            if ("send".equals(op)) { if (!chat.turn.isEmpty()) throw new MobileClient.Notice("请先处理当前任务。"); chat.add("user", data.optString("text")); chat.add("progress", "已收到演示消息。你可以确认或拒绝本次模拟测试。"); chat.turn = "turn-" + (++sequence); chat.updated = System.currentTimeMillis() / 1000; return new JSONObject().put("turn", chat.turn); }
            // A missing "turn" defaults to the current turn and passes; any other value is
            // rejected.
            if (chat.turn.isEmpty() || !chat.turn.equals(data.optString("turn", chat.turn))) throw new MobileClient.Notice("这项任务已经结束。");
            // The approval must equal the id read() publishes, for example "turn-2-approval".
            if ("stop".equals(op)) chat.add("error", "本次模拟任务已停止。"); else if ("decide".equals(op) && (chat.turn + "-approval").equals(data.optString("approval"))) {
                if (data.optBoolean("allow")) { chat.add("action", "模拟项目测试 · 已完成"); chat.add("assistant", "12 项模拟测试全部通过。演示期间没有操作真实电脑。"); }
                else chat.add("assistant", "已取消模拟测试。");
            } else throw new MobileClient.Notice("演示操作无效，请刷新会话。");
            // Clearing the turn ends the task, so send is accepted again.
            chat.turn = "";
            return new JSONObject();
        }
        throw new MobileClient.Notice("找不到示例会话，请重新打开。");
    }
    private static final class Chat {
        final String device, id, title, path;
        final boolean archived;
        final List<String[]> lines = new ArrayList<>();
        long updated; String turn = "";
        /**
         * updated is kept in epoch seconds.
         */
        Chat(String device, String id, String title, String path, boolean archived, int minutesAgo, String question, String answer) { this.device = device; this.id = id; this.title = title; this.path = path; this.archived = archived; updated = System.currentTimeMillis() / 1000 - minutesAgo * 60L; add("user", question); add("assistant", answer); }
        void add(String role, String text) { lines.add(new String[]{role, text}); }
        JSONObject thread() throws Exception { return new JSONObject().put("id", id).put("title", title).put("project", path).put("updated", updated).put("archived", archived).put("running", !turn.isEmpty()); }
        JSONObject read() throws Exception {
            JSONArray messages = new JSONArray(), approvals = new JSONArray();
            // Message ids are the chat id plus the index, for example "cart-0".
            for (int i = 0; i < lines.size(); i++) messages.put(new JSONObject().put("id", id + "-" + i).put("role", lines.get(i)[0]).put("text", lines.get(i)[1]));
            if (!turn.isEmpty()) approvals.put(new JSONObject().put("id", turn + "-approval").put("kind", "command").put("detail", "模拟运行项目测试，电脑不会执行真实命令。\n\nnpm test"));
            return new JSONObject().put("thread", thread()).put("messages", messages).put("approvals", approvals).put("turn", turn).put("canSend", !archived && turn.isEmpty());
        }
    }
}
