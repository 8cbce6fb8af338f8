/*
 * Persists connection sites and encrypted secrets in the private SharedPreferences file
 * "mobile.v2". Secret values are sealed with AES-GCM under one Android Keystore key, with the
 * preference name bound as associated data. Per-site entries share a caller-supplied prefix
 * ("<prefix>address", "<prefix>identity"), and "selected" names the current site. Every write goes
 * through commit, so a failed save becomes a Notice.
 */
package com.dorsatra.suixing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class WireVault {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "suixing.private.v2";
    private final SharedPreferences prefs;

    WireVault(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mobile.v2", Context.MODE_PRIVATE);
    }

    String site() { return prefs.getString("selected", ""); }

    /**
     * Returns the value of every key ending in ".address", sorted lexicographically.
     */
    List<String> savedSites() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().endsWith(".address") && entry.getValue() instanceof String) {
                result.add((String) entry.getValue());
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * commit writes synchronously and reports failure, which asynchronous apply would not.
     */
    private void commit(SharedPreferences.Editor editor) throws MobileClient.Notice {
        if (!editor.commit()) throw new MobileClient.Notice("无法保存连接信息，请检查手机可用空间。");
    }

    /**
     * One editor and one commit, so the selection, address and identity are saved together or not
     * at all.
     */
    void select(String site, String prefix, byte[] identity) throws MobileClient.Notice {
        SharedPreferences.Editor editor = prefs.edit().putString("selected", site)
                .putString(prefix + "address", site);
        if (identity != null) {
            String name = prefix + "identity";
            editor.putString(name, wrap(name, identity));
        }
        commit(editor);
    }

    void clearSelection() throws MobileClient.Notice { commit(prefs.edit().remove("selected")); }

    void deleteSite(String site, String prefix) throws MobileClient.Notice {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key starting with prefix, which would also catch another site whose prefix
        // begins with this one.
        if (site.equals(site())) editor.remove("selected");
        for (String key : prefs.getAll().keySet()) if (key.startsWith(prefix)) editor.remove(key);
        commit(editor);
    }

    boolean has(String name) { return prefs.contains(name); }
    void remove(String name) throws MobileClient.Notice { commit(prefs.edit().remove(name)); }

    /**
     * Reads pass create=false, so a missing key makes decryption fail instead of generating a new
     * key that could not open existing data.
     */
    private SecretKey secret(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
        if (existing != null) return existing;
        if (!create) throw new GeneralSecurityException();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Used as GCM associated data, so a value copied under a different preference name fails
     * authentication.
     */
    private byte[] label(String name) {
        return ("suixing.v2|" + name).getBytes(StandardCharsets.UTF_8);
    }

    void put(String name, byte[] plain) throws MobileClient.Notice {
        commit(prefs.edit().putString(name, wrap(name, plain)));
    }

    private String wrap(String name, byte[] plain) throws MobileClient.Notice {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret(true));
            cipher.updateAAD(label(name));
            // The Keystore picks a random nonce. The stored layout is a 12-byte nonce followed by
            // the ciphertext with its 16-byte tag, Base64-encoded.
            byte[] encrypted = cipher.doFinal(plain);
            byte[] nonce = cipher.getIV();
            if (nonce.length != 12) throw new GeneralSecurityException();
            byte[] sealed = ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array();
            return Base64.getEncoder().encodeToString(sealed);
        } catch (Exception ex) {
            throw new MobileClient.Notice("无法安全保存凭据，请解锁手机并检查可用空间。");
        }
    }

    byte[] get(String name) throws MobileClient.Notice {
        try {
            byte[] input = Base64.getDecoder().decode(prefs.getString(name, ""));
            // 28 bytes is the minimum: 12 nonce bytes plus 16 tag bytes, which is what an empty
            // plaintext produces.
            if (input.length < 28) throw new GeneralSecurityException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag, matching the tag that wrap stores after the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secret(false), new GCMParameterSpec(128, Arrays.copyOf(input, 12)));
            cipher.updateAAD(label(name));
            return cipher.doFinal(input, 12, input.length - 12);
        } catch (Exception ex) {
            throw new MobileClient.Notice("无法读取手机保存的连接信息。请解锁手机重试，或移除该服务后重新配对。");
        }
    }
}
