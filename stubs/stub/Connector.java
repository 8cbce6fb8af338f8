/*
 * Stand-in for the desktop connector's chats (part of the Relay stand-in): the inner ops that
 * MobileClient seals into calls, answered from in-memory threads. A send or create starts a turn
 * whose command waits for the phone's approval; decide runs or refuses it, stop ends it.
 */
package stub;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Connector {
    static final int PAGE = 20, MESSAGES = 30;
    final List<Project> projects = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int sequence;

    Connector() {
        projects.add(new Project("p1", "/home/dev/shop"));
        projects.add(new Project("p2", "/home/dev/docs"));
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 24; i++) {
            Thread thread = thread(i % 2 == 0 ? "/home/dev/shop" : "/home/dev/docs", "任务 " + i, now - i * 600L);
            thread.add("user", "请处理任务 " + i);
            thread.add("assistant", "任务 " + i + " 已完成。");
        }
        Thread thread = thread("/home/dev/shop", "检查长日志", now - 30);
        for (int i = 1; i <= 45; i++) thread.add(i % 2 == 1 ? "user" : "assistant", "日志第 " + i + " 段");
        thread("/home/dev/docs", "旧版发布记录", now - 90_000).archived = true;
    }

    private Thread thread(String project, String title, long updated) {
        Thread thread = new Thread("t" + (++sequence), project, title);
        thread.updated = updated;
        threads.add(thread);
        return thread;
    }

    JSONObject run(JSONObject request) throws Exception {
        String op = request.optString("op");
        switch (op) {
            case "list": return list(request);
            case "projects": {
                JSONArray out = new JSONArray();
                for (Project project : projects) out.put(new JSONObject().put("id", project.id).put("path", project.path));
                return new JSONObject().put("projects", out);
            }
            case "create": {
                String path = "";
                if (!request.optString("project").isEmpty()) {
                    for (Project project : projects) if (project.id.equals(request.optString("project"))) path = project.path;
                    if (path.isEmpty()) throw new Refused("项目不存在。");
                }
                String text = request.optString("text").trim();
                if (text.isEmpty() && request.optString("attachment").isEmpty()) throw new Refused("消息为空。");
                Thread thread = thread(path, text.isEmpty() ? "附件" : text, 0);
                threads.remove(thread);
                threads.add(0, thread);
                thread.start(text, attachment(request));
                return new JSONObject().put("thread", thread.json());
            }
            case "upload": return upload(request);
            case "cancelUpload": uploads.remove(request.optString("upload")); return new JSONObject();
            default: break;
        }
        Thread thread = find(request.optString("thread"));
        if ("read".equals(op)) return thread.read(request.optString("cursor"));
        if (thread.archived) throw new Refused("归档会话只能查看。");
        if ("send".equals(op)) {
            if (!thread.turn.isEmpty()) throw new Refused("请先处理当前任务。");
            String text = request.optString("text").trim();
            if (text.isEmpty() && request.optString("attachment").isEmpty()) throw new Refused("消息为空。");
            thread.start(text, attachment(request));
            return new JSONObject().put("turn", thread.turn);
        }
        if (thread.turn.isEmpty() || !thread.turn.equals(request.optString("turn"))) throw new Refused("这项任务已经结束。");
        if ("stop".equals(op)) {
            thread.add("error", "任务已停止。");
        } else if ("decide".equals(op) && (thread.turn + "-a").equals(request.optString("approval"))) {
            if (request.optBoolean("allow")) { thread.add("action", "已执行：" + thread.command); thread.add("assistant", "命令已完成。"); }
            else thread.add("assistant", "已拒绝，命令没有执行。");
        } else {
            throw new Refused("请求无效。");
        }
        thread.turn = "";
        return new JSONObject();
    }

    private JSONObject list(JSONObject request) throws Exception {
        String needle = request.optString("search").trim().toLowerCase(Locale.ROOT);
        List<Thread> found = new ArrayList<>();
        for (Thread thread : threads) {
            if (thread.archived == request.optBoolean("archived") && thread.title.toLowerCase(Locale.ROOT).contains(needle)) found.add(thread);
        }
        found.sort((left, right) -> Long.compare(right.updated, left.updated));
        int start = request.optString("cursor").isEmpty() ? 0 : Integer.parseInt(request.optString("cursor"));
        JSONArray out = new JSONArray();
        for (int i = start; i < Math.min(found.size(), start + PAGE); i++) out.put(found.get(i).json());
        return new JSONObject().put("threads", out).put("next", start + PAGE < found.size() ? String.valueOf(start + PAGE) : "");
    }

    private Thread find(String id) throws Refused {
        for (Thread thread : threads) if (thread.id.equals(id)) return thread;
        throw new Refused("找不到这段会话。");
    }

    private JSONObject upload(JSONObject request) throws Exception {
        String id = request.optString("upload");
        Upload upload = uploads.computeIfAbsent(id, key -> new Upload(request.optString("name"), request.optInt("size"), request.optString("sha256")));
        byte[] data = Base64.getDecoder().decode(request.optString("data"));
        if (request.optInt("offset", -1) != upload.received || upload.received + data.length > upload.bytes.length) {
            throw new Refused("附件分片无效。");
        }
        System.arraycopy(data, 0, upload.bytes, upload.received, data.length);
        upload.received += data.length;
        return new JSONObject().put("received", upload.received);
    }

    /** The finished upload a create or send names, checked against its size and sha256; null when none. */
    private Upload attachment(JSONObject request) throws Exception {
        String id = request.optString("attachment");
        if (id.isEmpty()) return null;
        Upload upload = uploads.remove(id);
        if (upload == null || upload.received != upload.bytes.length
                || !Relay.hex(MessageDigest.getInstance("SHA-256").digest(upload.bytes)).equals(upload.sha256)) {
            throw new Refused("附件不完整，请重新发送。");
        }
        return upload;
    }

    static final class Refused extends Exception {
        Refused(String message) { super(message); }
    }

    static final class Project {
        final String id, path;
        Project(String id, String path) { this.id = id; this.path = path; }
    }

    static final class Upload {
        final String name, sha256;
        final byte[] bytes;
        int received;
        Upload(String name, int size, String sha256) { this.name = name; bytes = new byte[size]; this.sha256 = sha256; }
    }

    final class Thread {
        final String id, project, title;
        final List<String[]> messages = new ArrayList<>();
        long updated;
        boolean archived;
        String turn = "", command = "";

        Thread(String id, String project, String title) { this.id = id; this.project = project; this.title = title; }

        void add(String role, String text) { messages.add(new String[]{role, text}); }

        void start(String text, Upload attachment) {
            add("user", attachment == null ? text : text + "\n[附件 " + attachment.name + "，" + attachment.bytes.length + " 字节]");
            turn = "turn" + (++sequence);
            updated = System.currentTimeMillis() / 1000;
            command = "make test";
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("title", title).put("project", project)
                    .put("updated", updated).put("archived", archived).put("running", !turn.isEmpty());
        }

        /** Newest MESSAGES messages before the cursor (an index); next points further back. */
        JSONObject read(String cursor) throws Exception {
            int end = cursor.isEmpty() ? messages.size() : Integer.parseInt(cursor), start = Math.max(0, end - MESSAGES);
            JSONArray out = new JSONArray(), approvals = new JSONArray();
            for (int i = start; i < end; i++) out.put(new JSONObject().put("id", id + "-" + i).put("role", messages.get(i)[0]).put("text", messages.get(i)[1]));
            if (!turn.isEmpty()) approvals.put(new JSONObject().put("id", turn + "-a").put("kind", "command").put("detail", command));
            return new JSONObject().put("thread", json()).put("messages", out).put("approvals", approvals)
                    .put("turn", turn).put("canSend", !archived && turn.isEmpty()).put("next", start > 0 ? String.valueOf(start) : "");
        }
    }
}
