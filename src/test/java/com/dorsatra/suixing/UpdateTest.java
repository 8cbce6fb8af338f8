package com.dorsatra.suixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Updates;

/** The in-app update against the update stand-in, SignedUpdate's rules and UpdateProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final File apk = new File("target/suixing.ap_");
    private Updates updates;

    @Before public void start() throws Exception {
        updates = new Updates(apk, "1.1.0", 10100, "修复问题");
        updates.trust();
    }

    @After public void stop() {
        updates.stop();
        System.clearProperty("suixing.updates");
    }

    @Test public void checkOffersNewerVersionAndRefusesSameOrForged() throws Exception {
        Screen screen = Screen.launch();
        screen.await("随行 1.1.0 可更新").click("随行 1.1.0 可更新").await("更新到随行 1.1.0");
        assertTrue(screen.text(), screen.text().contains("修复问题"));
        screen.button("下载并安装");
        // The served file is the resource package, not a signed build 10100, so validation refuses it.
        screen.await("下载或校验失败，已保留当前版本。").button("取消");

        updates.publish(apk, "1.0.0", 10000, "", false);
        Screen same = Screen.launch();
        same.click("检查更新").idle();
        for (int i = 0; i < 50 && !"已是最新版本 1.0.0".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())); i++) same.idle();
        assertEquals("已是最新版本 1.0.0", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        updates.publish(apk, "1.1.0", 10100, "", true);
        Screen forged = Screen.launch();
        forged.click("检查更新").idle();
        for (int i = 0; i < 50 && !"暂时无法确认最新版本，请稍后重试".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())); i++) forged.idle();
        assertEquals("暂时无法确认最新版本，请稍后重试", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void signedUpdateChecksVersionOrderSizeAndHash() throws Exception {
        byte[] publicKey = Files.readAllBytes(new File("src/main/assets/update-public.der").toPath());
        SignedUpdate update = SignedUpdate.check(new ByteArrayInputStream(publicKey));
        assertTrue(update.newerThan("1.0.0", 10000));
        assertFalse(update.newerThan("1.1.0", 10000));
        assertFalse(update.newerThan("1.2.0", 10000));
        assertFalse(update.newerThan("1.0.0", 10100));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        update.download(out, percent -> { });
        assertEquals(update.size, out.size());
        byte[] changed = out.toByteArray();
        changed[0] ^= 1;
        assertThrows(SecurityException.class, () -> update.copyVerified(new ByteArrayInputStream(changed), new ByteArrayOutputStream(), percent -> { }));
        assertThrows(SecurityException.class, () -> update.copyVerified(new ByteArrayInputStream(new byte[(int) update.size + 1]), new ByteArrayOutputStream(), percent -> { }));
    }

    @Test public void providerServesDownloadedFileAndRefusesOthers() throws Exception {
        Robolectric.setupContentProvider(UpdateProvider.class, "com.dorsatra.suixing.updates");
        File file = UpdateProvider.create(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[]{1, 2, 3}); }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = UpdateProvider.uri(file);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Suixing.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            assertEquals(3, in.readAllBytes().length);
        }
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://com.dorsatra.suixing.updates/other.apk"), null, null, null, null));
        assertThrows(Exception.class, () -> resolver.openFileDescriptor(uri, "w"));
    }
}
