/*
 * Shared set-up for the update tests. Each test instance builds a plain Activity and an AppUpdater
 * that is handed server::get, so a URL answers with whatever serve() last stored for it, and a URL
 * never served gives null. A test stores responses, starts a job, then calls settle() to wait for
 * the threads named valdarel-update- and run what they posted. latest(), title() and
 * progressText() then read the last dialog.
 */
package io.valdarel.reseravation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the update tests share: a plain activity hosting AppUpdater, whose network is a Served connection per URL. */
abstract class UpdateTesting {
    static final String JSON = "application/json", APK_TYPE = "application/vnd.android.package-archive";
    static final String APK_URL = "https://updates.example/mobile/android/releases/valdarel-1.0.1.apk";
    static final String FAILED = "업데이트를 완료하지 못했습니다";
    static final String UPDATE_URI = "content://io.valdarel.reseravation.updates/update.apk";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity, server
     * map and updater.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Map<String, Served> server = new HashMap<>();
    final AppUpdater updater = new AppUpdater(activity, server::get);
    /**
     * The fixed seed gives the same 40,000 bytes on every run; they form no valid APK.
     */
    final byte[] apk = new byte[40000];
    { new Random(7).nextBytes(apk); }

    /** A connection that serves bytes the test made; hold, when set, keeps the response back. */
    static final class Served extends HttpsURLConnection {
        /**
         * length starts as the body size, and download() overrides it to fake a wrong or unknown
         * Content-Length. closed is volatile because the worker thread sets it while the test
         * thread reads it.
         */
        final int code; final String type; final byte[] body; long length; CountDownLatch hold; volatile boolean closed;
        Served(int code, String type, byte[] body) { super(null); this.code = code; this.type = type; this.body = body; length = body.length; }
        @Override public int getResponseCode() throws IOException {
            // Blocks until the test counts the latch down; an interrupt becomes an IOException, as
            // a network failure would.
            try { if (hold != null) hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
            return code;
        }
        @Override public String getContentType() { return type; }
        @Override public long getContentLengthLong() { return length; }
        /**
         * A new stream on each call, so the same body can be read again.
         */
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        @Override public void disconnect() { closed = true; }
        /**
         * Connecting does nothing; the remaining overrides only fill HttpsURLConnection's abstract
         * members.
         */
        @Override public void connect() {}
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }

    /**
     * Only the version code varies. The hash is the lowercase hex SHA-256 of the given bytes, and
     * the URL, version 1.0.1, size and pinned certificate are taken as they stand.
     */
    static String manifest(long code, byte[] apk) throws Exception {
        return "{\"package_id\":\"io.valdarel.reseravation\",\"version_code\":" + code + ",\"version_name\":\"1.0.1\",\"apk_url\":\"" + APK_URL
                + "\",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)) + "\",\"apk_size_bytes\":" + apk.length
                + ",\"signing_certificate_sha256\":\"" + UpdatePolicy.CERTIFICATE + "\"}";
    }

    /**
     * Replaces any earlier response stored for the same URL.
     */
    Served serve(String url, int code, String type, byte[] body) { Served s = new Served(code, type, body); server.put(url, s); return s; }

    /** Lets the worker threads end, then runs what they posted to the main looper. */
    static void settle() throws InterruptedException {
        // The first idle runs posts that may start workers. Each live worker is then joined for up
        // to 20 seconds, and the second idle delivers what the workers posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("valdarel-update-")) t.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String title() { return String.valueOf(shadowOf(latest()).getTitle()); }
    static void press(int which) throws InterruptedException { latest().getButton(which).performClick(); settle(); }
    /**
     * The progress dialog's custom view is a layout whose first child is its text.
     */
    static String progressText(AlertDialog dialog) { return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString(); }

    /** Checks, presses 다운로드 and returns the download's progress dialog once the download has ended. */
    AlertDialog download(byte[] served, long length) throws Exception {
        // The manifest always names the real bytes' hash and size, while served and length may
        // differ from them.
        serve(UpdatePolicy.MANIFEST, 200, JSON, manifest(2, apk).getBytes());
        Served file = serve(APK_URL, 200, APK_TYPE, served);
        file.length = length; file.hold = new CountDownLatch(1);
        updater.check(); settle();
        // The positive button is the download button. Only idle(), not settle(), runs here, so the
        // held response keeps the download open and latest() is the progress dialog.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is captured before the release, so it is returned even when a
        // failure dialog follows it.
        AlertDialog progress = latest(); file.hold.countDown(); settle(); return progress;
    }
}
