/*
 * Tests the in-app update against an Updates server offering 1.1.0, build 10100. Each test starts
 * the server and calls trust, and teardown stops it and clears the suixing.updates system
 * property. download opens the offer from the main screen and confirms it, started polls for the
 * next activity the app launches, and toast polls for the latest toast text. The tests cover
 * installing through UpdateProvider, the settings route when installs are not allowed, refusing
 * wrong or forged offers, SignedUpdate's version, size and hash checks, and what the provider
 * serves.
 */
package com.dorsatra.suixing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Updates;

/** The in-app update against the update stand-in, SignedUpdate's rules and UpdateProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Updates updates;

    @Before public void start() throws Exception {
        updates = new Updates("1.1.0", 10100, "修复问题");
        updates.trust();
    }

    @After public void stop() {
        updates.stop();
        // Clearing the property keeps it from carrying into later tests in the same JVM.
        System.clearProperty("suixing.updates");
    }

    /** Opens the offer for 1.1.0 and starts the download. */
    private static Screen download() {
        Screen screen = Screen.launch();
        screen.await("随行 1.1.0 可更新").click("随行 1.1.0 可更新").await("更新到随行 1.1.0");
        assertTrue(screen.text(), screen.text().contains("修复问题"));
        return screen.button("下载并安装");
    }

    private static Intent started(Screen screen) {
        // The launch comes only after the download finishes, so the loop checks up to 200 times,
        // idling after each try.
        for (int i = 0; i < 200; i++, screen.idle()) {
            Intent intent = shadowOf(screen.activity).getNextStartedActivity();
            if (intent != null) return intent;
        }
        throw new AssertionError("nothing started:\n" + screen.text());
    }

    private static void toast(Screen screen, String text) {
        // String.valueOf turns a missing toast's null into "null", so equals never throws while
        // waiting.
        for (int i = 0; i < 50 && !text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) screen.idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test public void validatedDownloadGoesToInstallerThroughProvider() throws Exception {
        // With installs allowed, the flow goes straight to the installer instead of the settings
        // page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Screen screen = download();
        Intent install = started(screen);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateProvider.TYPE, install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://com.dorsatra.suixing.updates/"));
        // The installer needs this read grant to open the provider's URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Registering the provider lets the test read the offered URI and compare it byte for byte
        // with the built package.
        Robolectric.setupContentProvider(UpdateProvider.class, "com.dorsatra.suixing.updates");
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(new File("target/suixing-1.1.0.apk").toPath()), in.readAllBytes());
        }
    }

    @Test public void installsNotAllowedSendToSettingsAndCancelWithoutPermission() throws Exception {
        Screen screen = download().await("允许随行安装更新").button("去设置");
        Intent settings = started(screen);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dorsatra.suixing", settings.getDataString());
        // Pausing and resuming matches coming back from settings. Installs are still not allowed,
        // so the update is cancelled with a toast.
        screen.controller.pause().resume();
        toast(screen, "未授权安装，已取消更新");
    }

    @Test public void sameVersionForgedManifestAndForeignPackageAreRefused() throws Exception {
        // An offer of the resource package under build 10100 downloads, then fails the check, and
        // the current version is kept.
        updates.publish(new File("target/suixing.ap_"), "1.1.0", 10100, "修复问题", false);
        // The resource package is neither build 10100 nor signed with the release key.
        download().await("下载或校验失败，已保留当前版本。").button("取消");

        // An offer of 1.0.0, build 10000, which the toast reports as the current version, brings
        // the up-to-date toast.
        updates.publish(new File("target/suixing.ap_"), "1.0.0", 10000, "", false);
        Screen same = Screen.launch();
        same.click("检查更新");
        toast(same, "已是最新版本 1.0.0");

        // With true as the last argument, the offer that would be 1.1.0 is refused as
        // unconfirmable rather than shown.
        updates.publish(new File("target/suixing.ap_"), "1.1.0", 10100, "", true);
        Screen forged = Screen.launch();
        forged.click("检查更新");
        toast(forged, "暂时无法确认最新版本，请稍后重试");
    }

    @Test public void signedUpdateChecksVersionOrderSizeAndHash() throws Exception {
        byte[] publicKey = Files.readAllBytes(new File("src/main/assets/update-public.der").toPath());
        // The offer is checked with the public key that ships in the app's assets.
        SignedUpdate update = SignedUpdate.check(new ByteArrayInputStream(publicKey));
        // Newer only when both the version and the build are above the installed pair. 1.1.0/10100
        // beats 1.0.0/10000, but it loses once the installed version or build already equals or
        // passes the offer's, as the next three lines show.
        assertTrue(update.newerThan("1.0.0", 10000));
        assertFalse(update.newerThan("1.1.0", 10000));
        assertFalse(update.newerThan("1.2.0", 10000));
        assertFalse(update.newerThan("1.0.0", 10100));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        update.download(out, percent -> { });
        // download writes exactly the advertised size.
        assertEquals(update.size, out.size());
        byte[] changed = out.toByteArray();
        // Flipping one bit of the first byte must fail the hash check.
        changed[0] ^= 1;
        assertThrows(SecurityException.class, () -> update.copyVerified(new ByteArrayInputStream(changed), new ByteArrayOutputStream(), percent -> { }));
        // A stream one byte longer than the advertised size is refused too.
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
            // Column 0 holds a fixed display name and column 1 the file's length, here 3.
            assertEquals("Suixing.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            assertEquals(3, in.readAllBytes().length);
        }
        // Any name other than the created file's is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://com.dorsatra.suixing.updates/other.apk"), null, null, null, null));
        // Opening in write mode fails, so the provider is read-only.
        assertThrows(Exception.class, () -> resolver.openFileDescriptor(uri, "w"));
    }
}
