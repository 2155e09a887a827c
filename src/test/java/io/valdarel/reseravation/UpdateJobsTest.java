/*
 * Drives the updater through each job a user can reach, using the Served connections from
 * UpdateTesting. A test sets what the manifest and APK URLs answer, then starts a job on updater
 * or on a fresh UpdateActivity. It calls settle() so the worker threads end and their posts run,
 * then reads the latest dialog's title, message or buttons. Every dialog check goes through
 * ShadowAlertDialog's latest dialog, so each assertion rests on which dialog was made last.
 */
package io.valdarel.reseravation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test for each thing the updater does: open, check, download, install, cancel and share. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends UpdateTesting {
    @Test public void openShowsTheScreenAndChecksOnFirstCreationOnly() {
        // create() alone, with no start or resume, already builds the screen and opens the
        // checking dialog.
        ActivityController<UpdateActivity> first = Robolectric.buildActivity(UpdateActivity.class).create();
        // The content view's first child is the screen layout: child 0 is its heading and child 1
        // is the close button.
        ViewGroup root = (ViewGroup) ((ViewGroup) first.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("ValdaRel 앱 업데이트", ((TextView) root.getChildAt(0)).getText().toString());
        // Kept so the final assertSame can tell whether a later activity opened a dialog of its
        // own.
        AlertDialog checking = latest();
        assertEquals("업데이트 확인", title());
        Button close = (Button) root.getChildAt(1);
        assertEquals("닫기", close.getText().toString());
        close.performClick();
        assertTrue(first.get().isFinishing());
        // Passing a saved-state Bundle builds the activity as a re-creation would.
        Robolectric.buildActivity(UpdateActivity.class).setup(new Bundle());
        // The latest dialog is still the first activity's, so the re-created activity started no
        // check.
        assertSame(checking, latest());
    }

    @Test public void checkOffersANewerReleaseAndSaysWhenTheInstalledOneIsLatest() throws Exception {
        // The same APK is announced first as version 2, which is offered for download, and then as
        // version 1, which is reported as already current.
        serve(UpdatePolicy.MANIFEST, 200, JSON, manifest(2, apk).getBytes());
        // settle() waits for the manifest fetch on the worker thread and then runs the dialog it
        // posted.
        updater.check(); settle();
        assertEquals("업데이트 가능", title());
        assertEquals("다운로드", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        serve(UpdatePolicy.MANIFEST, 200, JSON, manifest(1, apk).getBytes());
        updater.check(); settle();
        // This answer has no title to compare, so the dialog's message is read instead.
        assertEquals("현재 최신 버전을 사용하고 있습니다.", String.valueOf(shadowOf(latest()).getMessage()));
    }

    @Test public void downloadStreamsWithProgressAndAnApkThatFailsVerifyLeavesNoCacheFile() throws Exception {
        // The served bytes are random rather than a real APK, so the download reaches 100% and
        // only verification fails.
        AlertDialog progress = download(apk, apk.length);
        assertEquals("업데이트 다운로드", String.valueOf(shadowOf(progress).getTitle()));
        assertEquals("100% · 취소해도 현재 앱을 계속 사용할 수 있습니다.", progressText(progress));
        assertEquals(FAILED, title());
        // list() gives null for a missing folder, which would not equal the empty array, so the
        // updates folder must exist but hold nothing.
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
    }

    @Test public void installIntentHandsTheProviderUriToTheInstaller() {
        // No download is needed first; the intent always points at the provider's fixed content
        // URI.
        Intent intent = updater.installIntent();
        Uri uri = Uri.parse(UPDATE_URI);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData());
        assertEquals(APK_TYPE, intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The same URI travels in ClipData as well as in the data field.
        assertEquals(uri, intent.getClipData().getItemAt(0).getUri());
        // The content resolver answers getType through the app's provider with the APK type.
        assertEquals(APK_TYPE, activity.getContentResolver().getType(intent.getData()));
        // With no install under way, resuming shows no dialog, and none was made in this test.
        updater.onResume();
        assertNull(latest());
    }

    @Test public void cancelLeavesNoLaterDialogAndClosesTheConnection() throws Exception {
        Served held = serve(UpdatePolicy.MANIFEST, 200, JSON, manifest(2, apk).getBytes());
        // The latch keeps getResponseCode waiting, so the cancel lands while the worker is
        // mid-request.
        held.hold = new CountDownLatch(1);
        updater.check();
        AlertDialog checking = latest();
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the worker finish. closed shows that the connection was
        // disconnected, and the same hidden dialog staying latest shows that no result dialog
        // followed.
        held.hold.countDown(); settle();
        assertTrue(held.closed);
        assertSame(checking, latest());
        assertFalse(checking.isShowing());

        // A second way to cancel: destroying the host activity while its check is running.
        ActivityController<UpdateActivity> host = Robolectric.buildActivity(UpdateActivity.class).create();
        AlertDialog hostChecking = latest();
        host.destroy(); settle();
        assertSame(hostChecking, latest());
        assertFalse(hostChecking.isShowing());
    }

    @Test public void providerSharesTheCachedApkWithItsNameAndSize() throws Exception {
        // Writes the file straight to updates/pending.apk in the cache; the provider serves it
        // under the update.apk URI.
        File cache = new File(activity.getCacheDir(), "updates/pending.apk");
        cache.getParentFile().mkdirs(); Files.write(cache.toPath(), apk);
        Uri uri = Uri.parse(UPDATE_URI);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { assertArrayEquals(apk, in.readAllBytes()); }
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertNotNull(c); assertTrue(c.moveToFirst());
            assertEquals("ValdaRel-update.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
