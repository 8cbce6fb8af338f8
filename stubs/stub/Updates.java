/*
 * Stand-in for the update server: HTTPS on 127.0.0.1 (self-signed, made by keytool) serving
 * /mobile/updates.json, an envelope {payload, signature} whose payload names the version, build,
 * notes and the given file's real size and sha256, signed SHA256withRSA with update-private.der,
 * and /mobile/downloads/Suixing.apk with the file's bytes. The app reaches it through the
 * suixing.updates system property; trust() adds its certificate to the trusted ones of this
 * process, as a phone would with an installed certificate. release() builds the app's package
 * with aapt under another version and signs it with apksigner using a release key made by
 * keytool; the installed app is marked as signed by the same key, as a phone running the
 * release build would be.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class Updates {
    public final String base;
    private final HttpsServer server;
    private final KeyStore keys;
    private final File release;
    private byte[] manifest, apk;

    public Updates(String version, long build, String notes) throws Exception {
        keys = Relay.certificate("updates");
        release = Relay.keyStore("release");
        KeyStore signer = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(release)) { signer.load(in, "stand-in".toCharArray()); }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = new SigningInfo(
                new SigningDetails(new android.content.pm.Signature[]{new android.content.pm.Signature(signer.getCertificate("release").getEncoded())}, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Relay.tls(keys)));
        server.createContext("/mobile/", this::handle);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/mobile/";
        publish(release(version, build), version, build, notes, false);
        System.out.println("Update stand-in: " + base + " (run the app with -Dsuixing.updates=" + base + ")");
    }

    /** The app's package as the given version and build, signed with the release key. */
    public File release(String version, long build) throws Exception {
        File unsigned = new File("target/suixing-" + version + "-unsigned.apk"), signed = new File("target/suixing-" + version + ".apk");
        run("aapt", "package", "-f", "--replace-version", "--version-code", String.valueOf(build), "--version-name", version,
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        run("apksigner", "sign", "--ks", release.getPath(), "--ks-pass", "pass:stand-in", "--v4-signing-enabled", "false",
                "--out", signed.getPath(), unsigned.getPath());
        return signed;
    }

    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException(command[0] + " failed");
    }

    /** Signs a new manifest for the file; a forged one is signed with another key. */
    public synchronized void publish(File file, String version, long build, String notes, boolean forged) throws Exception {
        apk = Files.readAllBytes(file.toPath());
        JSONObject payload = new JSONObject().put("version", version).put("build", String.valueOf(build)).put("notes", notes)
                .put("files", new JSONObject().put("Suixing.apk", new JSONObject().put("size", String.valueOf(apk.length))
                        .put("sha256", Relay.hex(MessageDigest.getInstance("SHA-256").digest(apk)))));
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        if (forged) {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signer.initSign(generator.generateKeyPair().getPrivate());
        } else {
            byte[] key = Files.readAllBytes(new File(System.getProperty("user.dir"), "stubs/stub/update-private.der").toPath());
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        }
        signer.update(data);
        manifest = new JSONObject().put("payload", Base64.getEncoder().encodeToString(data))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Points the app at this server and trusts its certificate in this process. */
    public void trust() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null);
        trusted.setCertificateEntry("updates", keys.getCertificate("updates"));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.setProperty("suixing.updates", base);
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] body;
            synchronized (this) {
                String path = exchange.getRequestURI().getPath();
                body = path.equals("/mobile/updates.json") ? manifest : path.equals("/mobile/downloads/Suixing.apk") ? apk : null;
            }
            if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
