/*
 * Fetches an update manifest over HTTPS, checks its RSA signature against a caller-supplied public
 * key, and exposes the signed version, build, notes and APK size; download then streams the APK
 * while enforcing that size and the signed SHA-256. check runs connect, stream, read and verify in
 * that order, and a SignedUpdate exists only after the signature has passed and the payload has
 * met the constructor's limits. Both read loops are bounded by a byte ceiling and a wall-clock
 * deadline and throw when the thread is interrupted.
 */
package com.dorsatra.suixing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SignedUpdate {
  private static final String BASE = "https://updates.example/mobile/";
  private static final String APK = "Suixing.apk";
  private static final int MAX_MANIFEST = 64 * 1024;
  private static final int MAX_APK = 64 * 1024 * 1024;

  final String version;
  final long build;
  final String notes;
  final long size;
  /**
   * Lowercase 64-character hex, enforced by the constructor, so it compares directly with the
   * digest built in copyVerified.
   */
  private final String sha256;

  private SignedUpdate(JSONObject manifest) throws Exception {
    JSONObject file = manifest.getJSONObject("files").getJSONObject(APK);
    version = manifest.getString("version");
    // Build and size arrive as JSON strings and are parsed here; a malformed number throws
    // NumberFormatException.
    build = Long.parseLong(manifest.getString("build"));
    notes = manifest.optString("notes").trim();
    size = Long.parseLong(file.getString("size"));
    sha256 = file.getString("sha256");
    if (!validVersion(version) || notes.getBytes(StandardCharsets.UTF_8).length > 4096 ||
        build <= 0 || build > Integer.MAX_VALUE || size <= 0 || size > MAX_APK ||
        !sha256.matches("[0-9a-f]{64}")) throw new IOException("更新信息无效");
  }

  private static boolean validVersion(String value) {
    // Three parts of at most eight digits plus two dots make 26 characters, the longest value the
    // part rule can accept.
    if (value == null || value.length() > 26) return false;
    // The -1 limit keeps trailing empty parts, so "1.2." yields four parts and is rejected.
    String[] parts = value.split("[.]", -1);
    if (parts.length != 3) return false;
    for (String part : parts) {
      // Parts have no leading zeros and stay below 2^24 = 16777216.
      if (!part.matches("0|[1-9][0-9]{0,7}") || Integer.parseInt(part) >= 1 << 24)
        return false;
    }
    return true;
  }

  boolean newerThan(String installedVersion, long installedBuild) {
    // The build number must be strictly higher and the dotted version strictly greater; equal
    // versions return false.
    if (build <= installedBuild || !validVersion(installedVersion)) return false;
    String[] published = version.split("[.]");
    String[] installed = installedVersion.split("[.]");
    for (int i = 0; i < 3; i++) {
      // Compared numerically part by part, e.g. 1.10.0 against 1.9.3 differs at the second part by
      // 1 and counts as newer.
      int difference = Integer.parseInt(published[i]) - Integer.parseInt(installed[i]);
      if (difference != 0) return difference > 0;
    }
    return false;
  }

  static SignedUpdate verify(byte[] manifestBytes, byte[] publicKey)
      throws Exception {
    if (manifestBytes.length > MAX_MANIFEST) throw new IOException("更新信息过大");
    JSONObject envelope = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
    // The signature covers the decoded payload bytes, which are parsed as JSON only after it
    // verifies.
    byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
    byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(publicKey));
    // publicKey must be an X.509 SubjectPublicKeyInfo RSA key; moduli shorter than 2048 bits are
    // refused.
    if (key.getModulus().bitLength() < 2048) throw new SecurityException("更新公钥无效");
    verifier.initVerify(key);
    verifier.update(payload);
    if (!verifier.verify(signature)) throw new SecurityException("更新信息签名无效");
    return new SignedUpdate(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
  }

  private static HttpsURLConnection connect(String path) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("suixing.updates", BASE) + path).openConnection();
    // Redirects are not followed, so a redirect response fails the 200 check in stream.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    // Identity encoding keeps Content-Length equal to the bytes actually read.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  private static InputStream stream(HttpsURLConnection connection, long maximum)
      throws IOException {
    // A missing length comes back as -1 and passes; the limit is then enforced while reading.
    if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > maximum)
      throw new IOException("更新服务暂时不可用");
    return connection.getInputStream();
  }

  static SignedUpdate check(InputStream publicKey) throws Exception {
    HttpsURLConnection connection = connect("updates.json");
    try (InputStream input = stream(connection, MAX_MANIFEST)) {
      // The key stream goes through the same read, so it is also held to MAX_MANIFEST and the 30 s
      // deadline; only the connection stream is closed here.
      return verify(read(input), read(publicKey));
    } finally {
      connection.disconnect();
    }
  }

  private static byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Subtracting before comparing keeps the deadline test correct if nanoTime wraps.
    long deadline = System.nanoTime() + 30_000_000_000L;
    int count;
    while ((count = input.read(buffer)) != -1) {
      // Checked before writing, so the buffer never grows past MAX_MANIFEST bytes.
      if (output.size() + count > MAX_MANIFEST) throw new IOException("更新信息过大");
      if (Thread.currentThread().isInterrupted() || System.nanoTime() - deadline > 0)
        throw new InterruptedIOException();
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  void download(OutputStream target, IntConsumer progress) throws Exception {
    HttpsURLConnection connection = connect("downloads/" + APK);
    try (InputStream input = stream(connection, size)) {
      long advertised = connection.getContentLengthLong();
      // A server that states a length must state exactly the signed size; without one, the
      // counters in copyVerified decide.
      if (advertised >= 0 && advertised != size) throw new SecurityException("安装包大小不符");
      copyVerified(input, target, progress);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Bytes reach target as they arrive, before the hash is known, so when this throws the target
   * already holds unverified data.
   */
  void copyVerified(InputStream input, OutputStream target, IntConsumer progress)
      throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[32 * 1024];
    long transferred = 0;
    int previous = -1;
    long deadline = System.nanoTime() + 300_000_000_000L;
    int count;
    while ((count = input.read(buffer)) != -1) {
      if (Thread.currentThread().isInterrupted() || System.nanoTime() - deadline > 0)
        throw new InterruptedIOException();
      transferred += count;
      // Stops as soon as the stream exceeds the signed size instead of hashing the excess.
      if (transferred > size) throw new SecurityException("安装包过大");
      digest.update(buffer, 0, count);
      target.write(buffer, 0, count);
      // Whole percent, e.g. 50 of 200 bytes gives 25; progress is called only when the value
      // changes, so at most 101 times.
      int completed = (int) (transferred * 100 / size);
      if (completed != previous) {
        progress.accept(completed);
        previous = completed;
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) {
      // Character.forDigit yields lowercase hex, matching the form required for sha256.
      hex.append(Character.forDigit((value & 0xff) >> 4, 16));
      hex.append(Character.forDigit(value & 0x0f, 16));
    }
    // Both the full length and the hash must match; a truncated stream fails on length alone.
    if (transferred != size || !sha256.contentEquals(hex))
      throw new SecurityException("安装包校验失败");
  }
}
