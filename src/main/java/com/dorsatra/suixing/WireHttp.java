/*
 * Turns a pasted HTTPS service address into a normalized Address and sends authenticated JSON POST
 * requests to that service. parse checks the URL shape and reads an optional fragment that carries
 * a SHA-256 certificate pin and/or a 12-digit code. post expects the canonical Address.site
 * string, and it re-parses that string itself. It pins the leaf certificate when a pin is present,
 * limits request and response sizes, and reads the reply as text. Every failure reaches the caller
 * as a MobileClient.Notice, and fail turns HTTP status codes into those notices.
 */
package com.dorsatra.suixing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class WireHttp {
    /**
     * Result of parse: origin is the lowercased scheme-host-port, pin is lowercase hex or null,
     * and code is never null. site is the canonical form that post requires, which is the origin
     * plus "#sha256=pin" when pinned; the code is left out of site.
     */
    static final class Address {
        final String origin;
        final String pin;
        final String code;
        final String site;

        private Address(String origin, String pin, String code) {
            this.origin = origin;
            this.pin = pin;
            this.code = code == null ? "" : code;
            site = pin != null ? origin + "#sha256=" + pin : origin;
        }
    }

    /**
     * Accepts "sha256=<64 lowercase hex>" optionally followed by "&code=<12 digits>", or "code=<12
     * digits>" alone. Group 1 is the pin, group 2 is a code that follows a pin, and group 3 is a
     * standalone code.
     */
    private static final Pattern FRAGMENT =
            Pattern.compile("(?:sha256=([0-9a-f]{64})(?:&code=([0-9]{12}))?|code=([0-9]{12}))");

    private WireHttp() {}

    /**
     * Any exception, including URI syntax errors and the deliberate IllegalArgumentException
     * throws, collapses into one Notice.
     */
    static Address parse(String value) throws MobileClient.Notice {
        try {
            if (value == null || value.length() > 1024) throw new IllegalArgumentException();
            URI uri = new URI(value.trim());
            String host = uri.getHost();
            int port = uri.getPort();
            // Rejects non-https schemes, user info, queries, any path except empty or "/",
            // trailing-dot or odd host characters, an empty port ("host:"), and port 0. getPort
            // returns -1 when no port is given.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.length() > 253
                    || host.endsWith(".") || !host.matches("[A-Za-z0-9.-]+|\\[[0-9a-fA-F:.]+\\]")
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || (!uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))
                    || uri.getRawAuthority().endsWith(":") || port == 0 || port > 65535) {
                throw new IllegalArgumentException();
            }
            String fragment = uri.getRawFragment();
            boolean hasPin = fragment != null && fragment.startsWith("sha256=");
            String origin = "https://" + host.toLowerCase(Locale.ROOT)
                    + ((port == -1 || (port == 443 && !hasPin)) ? "" : (":" + port));
            if (fragment == null) return new Address(origin, null, null);
            Matcher matcher = FRAGMENT.matcher(fragment);
            if (!matcher.matches()) throw new IllegalArgumentException();
            String pin = matcher.group(1);
            // With a pin-only fragment both code groups are null, and the constructor turns that
            // into "".
            String code = matcher.group(3) != null ? matcher.group(3) : matcher.group(2);
            return new Address(origin, pin, code);
        } catch (Exception ex) {
            throw new MobileClient.Notice("请粘贴电脑提供的完整连接串，或输入 HTTPS 服务地址。");
        }
    }

    /**
     * Round-trips site through parse and demands equality, so a non-canonical form such as an
     * uppercase host is rejected. Returns the raw response body decoded as UTF-8.
     */
    static String post(String site, String path, String token, JSONObject body) throws MobileClient.Notice {
        HttpsURLConnection conn = null;
        try {
            Address address = parse(site);
            if (!site.equals(address.site) || !path.matches("devices|claim|call|forget")
                    || !token.matches("sx2_[0-9a-f]{64}")) {
                throw new MobileClient.Notice("连接信息无效，请重新连接服务。");
            }
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // The size is checked before any connection is opened; 66560 bytes is 65 KiB.
            if (data.length > 66560) {
                throw new MobileClient.Notice("消息过长，请分段发送。");
            }
            conn = (HttpsURLConnection) new URL(address.origin + "/mobile/api/" + path).openConnection();
            // The pinning trust manager must be installed before the connection is used.
            if (address.pin != null) new LeafPin(address.pin).install(conn);
            // Redirects are not followed, so a 3xx reaches fail and gets its own message.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8500);
            // The "call" path waits 47 s for a reply, and every other path waits 12 s.
            conn.setReadTimeout("call".equals(path) ? 47000 : 12000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Origin", address.origin);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(data); }

            // Sends the body and blocks until the status line arrives.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw fail(path, code);
            String contentType = conn.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new MobileClient.Notice("未收到有效的连接数据，请检查服务地址。");
            }
            // The limit is 3 MiB for "call" and 128 KiB for other paths. It is checked before each
            // chunk is appended, so an oversized reply is rejected without buffering it all.
            int limit = "call".equals(path) ? 3145728 : 131072;
            try (InputStream input = conn.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    if (output.size() + size > limit) throw new MobileClient.Notice("返回内容过大，请在电脑上查看。");
                    output.write(buffer, 0, size);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (MobileClient.Notice ex) {
            throw ex;
        } catch (SSLException ex) {
            throw new MobileClient.Notice("无法验证安全连接，请核对电脑上的证书指纹、服务地址和手机时间。");
        } catch (Exception ex) {
            throw new MobileClient.Notice("call".equals(path) ? "连接中断，请刷新对话核对结果，避免重复操作。"
                    : (site.contains("#sha256=") ? "手机连不上电脑的内网地址。请核对电脑网卡和局域网访问权限。跨网络时，请在电脑上选择中继连接，再扫新二维码。" : "暂时连不上中继。请检查手机网络和中继地址，并确认电脑连接器仍在运行。"));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Order matters: the claim-specific 404/409 meanings are checked before the generic 404/409.
     * Only 401/403 and the generic 404/409 notices carry the status code.
     */
    private static MobileClient.Notice fail(String path, int code) {
        if (code >= 300 && code < 400) return new MobileClient.Notice("服务地址发生跳转，请使用最终 HTTPS 地址。");
        if (code == 401 || code == 403) {
            return new MobileClient.Notice(code, "连接被拒绝，请核对电脑提供的服务地址。");
        }
        if (code == 429) return new MobileClient.Notice("操作频繁，请稍后再试。");
        if ("claim".equals(path)) {
            if (code == 404) return new MobileClient.Notice("配对码无效或已过期，请在电脑上重新启动连接器。");
            if (code == 409) return new MobileClient.Notice("设备数量已达上限，请先移除不用的设备。");
        }
        if (code == 404 || code == 409) return new MobileClient.Notice(code, "电脑已断开或重新连接，请刷新设备列表。");
        if (code == 504) return new MobileClient.Notice("电脑响应超时，请刷新会话核对结果。");
        return new MobileClient.Notice("服务暂时无法处理请求，请稍后重试。");
    }

    // Trusts only a valid leaf certificate whose SHA-256 digest equals the pin.
    private static final class LeafPin implements X509TrustManager {
        /**
         * Holds the 32-byte SHA-256 digest of the expected leaf certificate.
         */
        private final byte[] expected = new byte[32];

        /**
         * Expects exactly 64 hex characters, which FRAGMENT guarantees for pins coming from parse.
         */
        LeafPin(String hex) {
            for (int index = 0; index < expected.length; index++) {
                expected[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
            }
        }

        /**
         * Checks the validity dates and compares the digest of the DER encoding using
         * MessageDigest.isEqual. Any exception or mismatch ends in the same CertificateException.
         */
        private void verify(X509Certificate certificate) throws CertificateException {
            try {
                certificate.checkValidity();
                byte[] actual = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                if (MessageDigest.isEqual(expected, actual)) return;
            } catch (Exception ignored) {}
            throw new CertificateException("Invalid peer certificate");
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Only the leaf chain[0] is checked; the rest of the chain is never examined.
            if (chain == null || chain.length == 0) throw new CertificateException("Missing peer certificate");
            verify(chain[0]);
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException { throw new CertificateException("Client certificates unsupported"); }

        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

        /**
         * Gives this connection a TLS context whose only trust manager is this pin. It also
         * replaces hostname checking with a rule that requires the session host to equal the URL
         * host and re-verifies the peer leaf.
         */
        void install(HttpsURLConnection connection) throws Exception {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{this}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            String host = connection.getURL().getHost();
            connection.setHostnameVerifier((hostname, session) -> {
                if (!host.equalsIgnoreCase(hostname)) return false;
                try {
                    verify((X509Certificate) session.getPeerCertificates()[0]);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            });
        }
    }
}
