/*
 * Keeps the phone side of a link to computers reached through a selected site: a per-site identity
 * token and per-device keys live in the vault, and devices are listed, paired, forgotten and sent
 * sealed commands or chunked attachments. Shared static state (current Auth, demo data, generation
 * counter, device-to-session map) is touched only under LOCK. Each remote operation captures an
 * Auth under the lock, releases it for network I/O, then re-checks that Auth, so a site switch,
 * demo start or logout during the call makes its result fail. Demo mode answers from DemoData
 * without network access.
 */
package com.dorsatra.suixing;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileClient {
    /**
     * Raw bytes per upload request; Base64 turns 30720 bytes into 40960 characters, leaving room
     * in the 47000-byte plaintext limit enforced in call.
     */
    private static final int CHUNK = 30 * 1024;
    private static final Object LOCK = new Object();
    /**
     * Device id to online session id; replaced as a whole by devices() and emptied by invalidate.
     */
    private static final Map<String, String> transports = new HashMap<>();
    private static Auth current;
    private static DemoData demoData;
    /**
     * Raised by one on every invalidate; an Auth whose revision differs is stale.
     */
    private static long generation;
    private final WireVault vault;

    public MobileClient(Context context) { vault = new WireVault(context); }

    private static long now() { return System.currentTimeMillis() / 1000; }
    private static void check(Auth auth) throws Notice {
        // Fails for a null Auth, one that is no longer the current one, or one built for an
        // earlier generation.
        if (auth == null || current != auth || auth.revision != generation) throw new Notice("连接已切换，请重新打开。");
    }
    /**
     * Drops all in-memory connection state; the Auth is rebuilt lazily by authorization unless
     * setSite installs one.
     */
    private static void invalidate() { generation += 1; current = null; demoData = null; transports.clear(); }
    private static JSONObject object(String value) throws Notice { try { return new JSONObject(value); } catch (Exception e) { throw new Notice("返回内容无效，请检查服务和连接器版本。"); } }
    private static JSONObject value(String name, Object value) throws Notice { try { return new JSONObject().put(name, value); } catch (Exception e) { throw new Notice("请求格式不正确，请重试。"); } }
    private static byte[] encode(JSONObject value) { return value.toString().getBytes(StandardCharsets.UTF_8); }
    private static String prefix(String site) throws Exception { return "site." + Wire.sha256Hex(site) + "."; }
    /**
     * The vault bytes are zeroed once converted, leaving only the String copy.
     */
    private String identity(String prefix) throws Notice {
        byte[] bytes = vault.get(prefix + "identity");
        try { return new String(bytes, StandardCharsets.US_ASCII); }
        finally { Arrays.fill(bytes, (byte) 0); }
    }
    public static String parseSite(String value) throws Notice { return WireHttp.parse(value).site; }
    public static String parseCode(String value) throws Notice { return WireHttp.parse(value).code; }

    public String site() { synchronized (LOCK) { return demoData == null ? vault.site() : ""; } }
    public boolean signedIn() { synchronized (LOCK) { return demoData != null || !vault.site().isEmpty(); } }
    public List<String> savedSites() { synchronized (LOCK) { return vault.savedSites(); } }
    /**
     * Selecting the site already active returns early and leaves vault and state untouched.
     */
    public String setSite(String value) throws Exception {
        WireHttp.Address address = WireHttp.parse(value);
        String prefix = prefix(address.site);
        synchronized (LOCK) {
            if (current != null && current.site.equals(address.site)) return address.code;
            boolean exists = vault.has(prefix + "identity");
            // A stored identity is reused; otherwise a new token is made, which must pass Auth's
            // sx2_ plus 64 lowercase hex check or the constructor throws.
            String token = exists ? identity(prefix) : "sx2_" + Wire.randomHex(32);
            // Built with generation + 1 because invalidate below raises generation by exactly one;
            // building it before vault.select means a bad token throws before anything is stored.
            Auth next = new Auth(address, prefix, token, generation + 1);
            byte[] fresh = exists ? null : token.getBytes(StandardCharsets.US_ASCII);
            // Only a newly created token is handed to the vault, and its byte copy is zeroed
            // afterwards.
            try { vault.select(address.site, prefix, fresh); } finally { if (fresh != null) Arrays.fill(fresh, (byte) 0); }
            invalidate();
            current = next;
            return address.code;
        }
    }
    public void removeSite(String value) throws Exception {
        String site = parseSite(value);
        synchronized (LOCK) {
            // Decided before deleting; in demo mode the stored selection is not in use, so
            // in-memory state is kept.
            boolean selected = site.equals(vault.site()) && demoData == null;
            vault.deleteSite(site, prefix(site));
            if (selected) invalidate();
        }
    }
    public void demo() { synchronized (LOCK) { invalidate(); demoData = new DemoData(); } }
    public void logout() throws Exception {
        synchronized (LOCK) { vault.clearSelection(); invalidate(); }
    }
    /**
     * Rebuilds current from the vault's saved site when needed; a saved value that does not parse
     * back to itself is treated as not connected.
     */
    private Auth authorization() throws Exception {
        synchronized (LOCK) {
            if (current == null) {
                String site = vault.site();
                if (site.isEmpty() || !site.equals(parseSite(site))) throw new Notice("请先连接电脑。");
                String prefix = prefix(site);
                current = new Auth(WireHttp.parse(site), prefix, identity(prefix), generation);
            }
            return current;
        }
    }
    /**
     * The finally check also runs when post throws, so for a stale Auth its Notice replaces the
     * post's own error.
     */
    private String request(Auth auth, String op, JSONObject payload) throws Notice {
        synchronized (LOCK) { check(auth); }
        // The connection may have been switched while the request was in flight.
        try { return WireHttp.post(auth.site, op, auth.token, payload); }
        finally { synchronized (LOCK) { check(auth); } }
    }

    public JSONObject account() throws Exception {
        synchronized (LOCK) {
            if (demoData != null) return demoData.account();
            Auth auth = authorization();
            // Built locally: the id is the owner number derived from the token and the name is the
            // site origin.
            return value("id", auth.owner).put("name", auth.origin).put("demo", false);
        }
    }
    public JSONArray devices() throws Exception {
        Auth auth;
        synchronized (LOCK) {
            if (demoData != null) return demoData.devices();
            auth = authorization();
        }
        return devices(auth);
    }
    /**
     * Each entry gets a paired flag from the vault; only online entries with a valid session enter
     * the map, others are forced offline. One invalid id throws before the map is touched, and the
     * map is replaced only if the Auth is still current.
     */
    private JSONArray devices(Auth auth) throws Exception {
        String body = request(auth, "devices", new JSONObject());
        try {
            JSONArray found = new JSONArray(body);
            Map<String, String> sessions = new HashMap<>();
            for (int i = 0; i < found.length(); i++) {
                JSONObject device = found.getJSONObject(i);
                String id = device.getString("id");
                if (!Wire.isId(id)) throw new Notice("设备信息无效。");
                device.put("paired", vault.has(auth.slot(id)));
                String session = device.optString("session", "");
                if (device.optBoolean("online") && Wire.isId(session)) sessions.put(id, session);
                else device.put("online", false);
            }
            synchronized (LOCK) { check(auth); transports.clear(); transports.putAll(sessions); }
            return found;
        } catch (Notice error) {
            throw error;
        } catch (Exception error) {
            throw new Notice("无法读取设备列表，请稍后重试。");
        }
    }
    /**
     * Pairs by claiming a 12-digit code with a fresh key pair, deriving shared keys, storing them
     * under the device slot, then polling until the device appears in the list.
     */
    public JSONObject pair(String value, Consumer<String> announce) throws Exception {
        Auth auth;
        synchronized (LOCK) {
            if (demoData != null) throw new Notice("退出演示后即可连接自己的电脑。");
            auth = authorization();
        }
        // Whitespace and hyphens are removed, so "1234-5678 9012" becomes "123456789012"; null
        // becomes empty and fails the check.
        String code = value == null ? "" : value.replaceAll("[\\s-]", "");
        if (!code.matches("[0-9]{12}")) throw new Notice("请输入电脑显示的 12 位配对码。");
        String device;
        String visible;
        Wire.Pairing pairing;
        try {
            KeyPair keys = Wire.generate();
            JSONObject response = object(request(auth, "claim", value("code", code).put("public", Wire.publicKey(keys))));
            device = response.getString("id");
            // optLong gives 0 for a missing owner, which never matches because Auth owners are at
            // least 1.
            if (response.optLong("owner") != auth.owner || !Wire.isId(device)) throw new Notice("配对信息与这部手机不匹配，请在电脑上重新配对。");
            pairing = Wire.derive(keys, response.getString("public"), device, auth.owner);
            try {
                synchronized (LOCK) {
                    check(auth);
                    String slot = auth.slot(device);
                    // An existing key for this device is never overwritten.
                    if (vault.has(slot)) throw new Notice("本机已有配对记录，请重新启动连接器。");
                    vault.put(slot, pairing.keys);
                }
                visible = pairing.code;
            } finally { Arrays.fill(pairing.keys, (byte) 0); }
        } catch (Notice error) {
            throw error;
        } catch (Exception error) {
            throw new Notice("无法验证电脑身份，请重新配对。");
        }
        // The code from derive is shown before polling starts.
        announce.accept("请在自己的电脑输入核对码 " + visible + "，确认连接。");
        // Poll the device list until the computer confirms the pairing.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(121);
        while (System.nanoTime() < deadline) {
            try { Thread.sleep(1500); } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new Notice("配对已中断，请刷新设备列表。");
            }
            JSONArray devices = devices(auth);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject item = devices.getJSONObject(i);
                if (device.equals(item.optString("id"))) return item;
            }
        }
        throw new Notice("等待确认超时，请检查电脑并刷新设备列表。");
    }
    /**
     * In demo mode the id goes to DemoData unchecked; otherwise it must be valid before any
     * request.
     */
    public void forget(String id) throws Exception {
        Auth auth;
        synchronized (LOCK) {
            if (demoData != null) { demoData.forget(id); return; }
            auth = authorization();
        }
        if (!Wire.isId(id)) throw new Notice("设备信息无效。");
        // A 404 counts as already gone, so the local key and session are still removed.
        try { request(auth, "forget", value("id", id)); } catch (Notice error) { if (error.status != 404) throw error; }
        synchronized (LOCK) {
            check(auth);
            transports.remove(id);
            vault.remove(auth.slot(id));
        }
    }
    public JSONObject call(String id, JSONObject command) throws Exception { return call(id, command, null, null); }

    /**
     * Sends the file in CHUNK slices under one random upload id, then sends the original command
     * with that id attached. Each slice is bound to the captured Auth and session, so a changed
     * connection stops the upload. For 100000 bytes, progress reports 30, 61, 92 and 100.
     */
    JSONObject sendAttachment(String id, String session, JSONObject command, Attachment attachment,
            IntConsumer progress, AtomicBoolean cancelled) throws Exception {
        Auth auth;
        synchronized (LOCK) {
            if (demoData != null) throw new Notice("请先连接自己的电脑再发送附件。");
            auth = authorization();
        }
        String op = command.optString("op");
        if (!"create".equals(op) && !"send".equals(op)) throw new Notice("当前操作无法发送附件。");
        String upload = Wire.randomHex(16);
        // The whole-file SHA-256 goes with every slice alongside size and offset.
        String digest = Wire.hex(MessageDigest.getInstance("SHA-256").digest(attachment.bytes));
        boolean committed = false;
        try {
            for (int offset = 0; offset < attachment.bytes.length; offset += CHUNK) {
                ensureUploading(cancelled);
                int next = Math.min(attachment.bytes.length, offset + CHUNK);
                String data = Base64.getEncoder().encodeToString(Arrays.copyOfRange(attachment.bytes, offset, next));
                JSONObject result = call(id, value("op", "upload").put("upload", upload).put("name", attachment.name)
                        .put("size", attachment.bytes.length).put("sha256", digest).put("offset", offset).put("data", data),
                        auth, session);
                // The computer must report the end offset of this slice as received, e.g. 61440
                // after the second slice.
                if (result.optLong("received") != next) throw new Notice("附件传输未完成，请重新发送。");
                progress.accept((int) (next * 100L / attachment.bytes.length));
            }
            ensureUploading(cancelled);
            // A copy of the caller's command gets the attachment field, so the caller's object is
            // not changed.
            JSONObject finish = new JSONObject(command.toString()).put("attachment", upload);
            // Set before the final call: once the message itself may have been sent, failures
            // propagate unchanged and no cancel is sent.
            committed = true;
            return call(id, finish, auth, session);
        } catch (Exception error) {
            if (committed) throw error;
            // Best effort: drop the partial upload on the computer.
            try { call(id, value("op", "cancelUpload").put("upload", upload), auth, session); } catch (Exception ignored) { }
            String message = error.getMessage() == null ? "" : error.getMessage();
            // Errors mentioning unsupported or malformed requests are reported as a connector too
            // old for attachments.
            if (message.contains("不支持") || message.contains("请求格式") || message.contains("请求无效")) {
                throw new Notice("请将电脑连接器更新到 1.4.0 或更高版本后发送文件。");
            }
            throw new Notice(message.isEmpty() ? "附件传输中断，消息尚未发送。" : message);
        }
    }
    /**
     * Checked before each slice and before the final send, honouring both the flag and thread
     * interruption.
     */
    private static void ensureUploading(AtomicBoolean cancelled) throws Notice {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new Notice("已取消上传。");
    }
    /**
     * When bound is given, the Auth must still be current and the device's session must equal
     * boundSession. Without a known session the device list is refreshed once. The command is
     * sealed with the stored device key, sent, and the reply must echo type, id, session, rid and
     * time before its box is opened.
     */
    private JSONObject call(String id, JSONObject command, Auth bound, String boundSession) throws Exception {
        Auth auth;
        String session;
        synchronized (LOCK) {
            if (bound != null) {
                check(bound);
                if (boundSession == null || !boundSession.equals(transports.get(id))) throw new Notice("电脑连接已变化，请确认设备再发送。");
            }
            // Demo handling comes after the bound check, so bound calls never reach DemoData while
            // demo mode is active.
            if (demoData != null) return demoData.call(id, command);
            auth = authorization();
            session = transports.get(id);
        }
        if (!Wire.isId(id)) throw new Notice("设备信息无效。");
        if (session == null) {
            devices(auth);
            synchronized (LOCK) { check(auth); session = transports.get(id); }
        }
        if (session == null) throw new Notice("电脑离线，请先打开连接器。");
        // Upload chunks are sent with unescaped slashes.
        byte[] plain = "upload".equals(command.optString("op"))
                ? command.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8) : encode(command);
        // The limit applies to the plaintext before sealing.
        if (plain.length > 47000) throw new Notice("消息过长，请分段发送。");
        byte[] key = null;
        try {
            synchronized (LOCK) {
                check(auth);
                String slot = auth.slot(id);
                if (!vault.has(slot)) throw new Notice("请先在这部手机上配对电脑。");
                key = vault.get(slot);
            }
            String nonce = Wire.randomHex(16);
            long at = now();
            // The nonce doubles as the request id, and the time is in whole seconds.
            String box = Wire.seal(key, id, session, nonce, at, plain);
            JSONObject wrapper = object(request(auth, "call", value("type", "request").put("id", id).put("session", session)
                    .put("rid", nonce).put("at", at).put("box", box)));
            if (!"response".equals(wrapper.optString("type")) || !id.equals(wrapper.optString("id"))
                    || !session.equals(wrapper.optString("session")) || !nonce.equals(wrapper.optString("rid"))
                    || at != wrapper.optLong("at")) throw new Notice("收到的回复与请求不匹配，请刷新会话。");
            byte[] opened = Wire.open(key, id, session, nonce, at, wrapper.getString("box"));
            JSONObject response;
            try { response = object(new String(opened, StandardCharsets.UTF_8)); } finally { Arrays.fill(opened, (byte) 0); }
            // A reply arriving after a connection switch is discarded here.
            synchronized (LOCK) { check(auth); }
            // A non-empty error field from the computer becomes the Notice message.
            if (!response.optString("error", "").isEmpty()) throw new Notice(response.getString("error"));
            // A read must return the thread that was asked for.
            if ("read".equals(command.optString("op")) && !command.getString("thread").equals(response.getJSONObject("thread").optString("id")))
                throw new Notice("电脑返回了其他会话，请刷新。");
            return response;
        } catch (Notice error) {
            throw error;
        } catch (Exception error) {
            // Any other failure, such as bad JSON or a box that does not open, becomes one generic
            // notice.
            throw new Notice("无法验证电脑返回的消息，请刷新并核对会话。");
        } finally {
            // Both the plaintext and the key copy are zeroed on every path.
            Arrays.fill(plain, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Status is 0 unless given; forget treats 404 specially.
     */
    static final class Notice extends Exception {
        private static final long serialVersionUID = 1;
        final int status;
        Notice(String message) { this(0, message); }
        Notice(int status, String message) { super(message); this.status = status; }
    }
    static final class Attachment {
        static final int LIMIT = 10 * 1024 * 1024;
        final String name; final byte[] bytes;
        Attachment(String name, byte[] bytes) throws Notice {
            // Names up to 180 UTF-8 bytes are allowed, e.g. 60 three-byte CJK characters pass and
            // 61 fail; control, format and separator characters, slash, backslash and colon are
            // rejected.
            if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")
                    || name.getBytes(StandardCharsets.UTF_8).length > 180 || name.matches("(?s).*[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}/\\\\:].*"))
                throw new Notice("文件名过长或含特殊字符，请重命名后再选。");
            // Size must be from 1 byte to LIMIT (10485760 bytes), so the upload loop always runs
            // at least once.
            if (bytes.length == 0 || bytes.length > LIMIT) throw new Notice("请选择非空文件，最大 10 MB。");
            this.name = name; this.bytes = bytes;
        }
    }
    private static final class Auth {
        final String site; final String origin; final String prefix; final String token;
        final long owner; final long revision;
        Auth(WireHttp.Address address, String prefix, String token, long revision) throws Exception {
            if (!token.matches("sx2_[0-9a-f]{64}")) throw new Notice("连接信息已损坏，请移除该服务后重新配对。");
            site = address.site; origin = address.origin; this.prefix = prefix; this.token = token;
            // The first 13 hex digits (52 bits) of the token's SHA-256 digest always fit a positive
            // long; adding one keeps the owner at least 1.
            this.revision = revision; owner = Long.parseLong(Wire.sha256Hex(token).substring(0, 13), 16) + 1;
        }
        /**
         * Slot names include the site prefix, so the same device id paired through two sites uses
         * separate keys.
         */
        String slot(String id) throws Exception { return prefix + "device." + Wire.sha256Hex(id); }
    }
}
