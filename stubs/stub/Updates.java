/*
 * Stand-in for the update server: HTTPS on 127.0.0.1 (self-signed, made by keytool) serving
 * /mobile/updates.json, an envelope {payload, signature} whose payload names the version, build,
 * notes and the given file's real size and sha256, signed SHA256withRSA with update-private.der,
 * and /mobile/downloads/Suixing.apk with the file's bytes. The app reaches it through the
 * suixing.updates system property; trust() adds its certificate to the trusted ones of this
 * process, as a phone would with an installed certificate.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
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

public final class Updates {
    public final String base;
    private final HttpsServer server;
    private final KeyStore keys;
    private byte[] manifest, apk;

    public Updates(File file, String version, long build, String notes) throws Exception {
        keys = Relay.certificate("updates");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Relay.tls(keys)));
        server.createContext("/mobile/", this::handle);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/mobile/";
        publish(file, version, build, notes, false);
        System.out.println("Update stand-in: " + base + " (run the app with -Dsuixing.updates=" + base + ")");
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
