/*
 * Downloads, verifies and hands off an app update to the Android installer, ending every failure
 * path in a retry dialog. check() reads a size-capped JSON manifest on a worker thread and, if its
 * version is newer, offers download(). download() streams the APK to a temp file, runs verify()
 * and renames it to a fixed cache file before ready() offers install. Each operation gets a fresh
 * AtomicBoolean token stored in cancelled; cancel() sets it, ui() drops callbacks whose token is
 * set, and disconnect() closes only the connection that token opened. verify() runs again just
 * before the install intent is sent.
 */
package io.valdarel.reseravation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.apksig.ApkVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** Complete Android-owned, fail-closed update lifecycle for the website-delivered APK. */
final class AppUpdater {
    /**
     * Opens a connection for a URL; the default constructor casts URL.openConnection(), so an http
     * URL fails with ClassCastException.
     */
    interface Transport { HttpsURLConnection open(String url) throws Exception; }

    private final Activity activity;
    private final Transport transport;
    private AlertDialog dialog;
    private TextView progressText;
    /**
     * Set only when the unknown-sources settings screen was opened, so onResume() knows to show
     * the install prompt again.
     */
    private boolean permissionScreen;
    /**
     * Token of the latest check or download; each new operation replaces it, so an older thread
     * still holding its own token cannot touch the new one's UI.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Connection currently open and the token that opened it, written together under the lock so
     * disconnect() can match ownership.
     */
    private volatile HttpsURLConnection connection;
    private AtomicBoolean connectionToken;
    /**
     * Cache file that passed verify(); with release non-null it lets check() skip the network.
     * failure() clears it so the next try downloads again.
     */
    private File verified;
    private UpdateRelease release;
    /**
     * Guards check() against starting twice; cleared on success, failure or cancel.
     */
    private boolean busy;

    AppUpdater(Activity activity, Transport transport) { this.activity = activity; this.transport = transport; }
    AppUpdater(Activity activity) { this(activity, url -> (HttpsURLConnection) new URL(url).openConnection()); }

    void check() {
        if (busy) return;
        // A file already verified in this session goes straight to the install prompt without
        // re-checking the manifest.
        if (verified != null && release != null) { ready(); return; }
        busy = true;
        AtomicBoolean token = cancelled = new AtomicBoolean();
        progress("업데이트 확인", "현재 버전과 연구실 배포 목록을 확인하고 있습니다.", false);
        new Thread(() -> {
            try {
                UpdateRelease r = new UpdateRelease(readManifest(token));
                // Read on the worker thread; if the package lookup throws, the catch shows the
                // failure dialog.
                long installed = installedVersion();
                ui(token, () -> { busy = false; dismiss(); if (!UpdatePolicy.newer(r.version, installed)) new AlertDialog.Builder(activity).setTitle("앱 업데이트").setMessage("현재 최신 버전을 사용하고 있습니다.").setPositiveButton("닫기", null).show();
                    else { release = r; dialog = new AlertDialog.Builder(activity).setTitle("업데이트 가능").setMessage("ValdaRel " + r.name + "\n다운로드 후 Android에서 설치를 확인합니다. 기존 앱 데이터는 유지됩니다.")
                        .setNegativeButton("나중에", null).setPositiveButton("다운로드", (d, which) -> download(r)).create(); dialog.show(); } });
            } catch (Exception e) { failure(token); } finally { disconnect(token); }
        }, "valdarel-update-check").start();
    }

    private HttpsURLConnection open(String url, AtomicBoolean token) throws Exception {
        // Only the manifest URL or an APK URL passing UpdatePolicy.allowsApk is fetched; a token
        // already cancelled stops before any connection exists.
        if (token.get() || (!UpdatePolicy.MANIFEST.equals(url) && !UpdatePolicy.allowsApk(url))) throw new IOException("Cancelled/untrusted URL");
        HttpsURLConnection c = transport.open(url);
        // Recorded before any network I/O so a cancel() arriving during the request can disconnect
        // it.
        synchronized (this) { connection = c; connectionToken = token; }
        // Redirects are off, so a response can only come from the URL that passed the check above;
        // a 3xx therefore fails the status test below.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache"); c.setRequestProperty("Accept-Encoding", "identity");
        // getResponseCode() sends the request, so the token is checked once more right before it.
        if (token.get()) throw new IOException("Cancelled");
        int code = c.getResponseCode(); if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP status " + code);
        return c;
    }

    private String readManifest(AtomicBoolean token) throws Exception {
        HttpsURLConnection c = open(UpdatePolicy.MANIFEST, token);
        String type = c.getContentType(); if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new IOException("Not JSON");
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n;
            // The cap counts bytes before writing, for example after four full 4096-byte reads the
            // size is 16384 and one more byte fails. The token is also polled each read.
            while ((n = in.read(b)) != -1) { if (token.get() || out.size() + n > 16384) throw new IOException("Cancelled/oversize manifest"); out.write(b, 0, n); }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void download(UpdateRelease r) {
        busy = true; AtomicBoolean token = cancelled = new AtomicBoolean();
        ProgressBar bar = progress("업데이트 다운로드", "0% · 취소해도 현재 앱을 계속 사용할 수 있습니다.", true);
        File dir = new File(activity.getCacheDir(), "updates"); dir.mkdirs();
        // The random part name keeps concurrent or leftover downloads apart; only a verified file
        // gets the fixed name pending.apk.
        File temp = new File(dir, "pending-" + UUID.randomUUID() + ".part"); File cache = new File(dir, "pending.apk");
        new Thread(() -> {
            try {
                HttpsURLConnection c = open(r.url, token); long length = c.getContentLengthLong();
                // A length of -1 means the server sent none and is allowed; any other value must
                // equal the release size.
                if (length != -1 && length != r.size) throw new IOException("Size metadata mismatch");
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) { long total = 0; int pct = -1; byte[] b = new byte[32768]; int n;
                    while ((n = in.read(b)) != -1) { if (token.get() || (total += n) > r.size) throw new IOException("Cancelled/oversize APK"); out.write(b, 0, n);
                        // The percentage is posted only when it changes, for example 15,728,640 of
                        // 31,457,280 bytes gives 50. At most about 101 UI posts are made.
                        int next = (int) (total * 100 / r.size); if (next != pct) { pct = next; int finalPct = pct; ui(token, () -> { bar.setProgress(finalPct); progressText.setText(activity.getString(R.string.update_progress, finalPct)); }); } }
                    // The file is flushed to disk before the byte count is compared, so a short
                    // body fails as incomplete.
                    out.getFD().sync(); if (total != r.size) throw new IOException("Incomplete APK");
                }
                // Under the lock, the rename goes ahead only if this token is neither set nor
                // replaced by a newer operation, so a stale download never overwrites the cache.
                verify(temp, r); synchronized (this) { if (token.get() || cancelled != token) throw new IOException("Cancelled"); if (cache.exists() && !cache.delete()) throw new IOException("Old cache file"); if (!temp.renameTo(cache)) throw new IOException("Cache rename"); }
                ui(token, () -> { busy = false; verified = cache; dismiss(); ready(); });
            } catch (Exception e) { temp.delete(); failure(token); } finally { disconnect(token); }
        }, "valdarel-update-download").start();
    }

    /**
     * Checks, in order: size and SHA-256 against the release, the APK signature for platforms from
     * O to the running SDK with exactly one signer whose certificate digest equals
     * UpdatePolicy.CERTIFICATE, then package name, version code, version name, newer than
     * installed, not debuggable, and finally that the running app is signed with the same
     * certificate. Any mismatch throws.
     */
    void verify(File file, UpdateRelease r) throws Exception {
        if (file.length() != r.size || !hash(file).equals(r.hash)) throw new IOException("APK hash mismatch");
        ApkVerifier.Result v = new ApkVerifier.Builder(file).setMinCheckedPlatformVersion(Build.VERSION_CODES.O).setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify();
        if (!v.isVerified() || v.getSignerCertificates().size() != 1 || !digest(v.getSignerCertificates().get(0).getEncoded()).equals(UpdatePolicy.CERTIFICATE)) throw new IOException("APK signature mismatch");
        PackageInfo p = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (p == null || !UpdatePolicy.PACKAGE.equals(p.packageName) || version(p) != r.version || !r.name.equals(p.versionName) || !UpdatePolicy.newer(version(p), installedVersion()) || p.applicationInfo == null || (p.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) throw new IOException("APK package/version/debug mismatch");
        if (!installedCertificate().equals(UpdatePolicy.CERTIFICATE)) throw new IOException("Installed signing mismatch");
    }

    private String installedCertificate() throws Exception {
        // API 28 and later use signingInfo; earlier releases use the signatures array. Either way
        // exactly one signer is required.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), flag);
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length != 1) throw new IOException("Unexpected installed signers");
        return digest(signatures[0].toByteArray());
    }

    private long installedVersion() throws Exception { return version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)); }
    /**
     * Before API 28 only the int versionCode is available, widened to long.
     */
    private static long version(PackageInfo p) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode; }

    /**
     * Streams the file in 32 KiB chunks so a large APK is never held in memory.
     */
    static String hash(File file) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(file)) { byte[] b = new byte[32768]; int n; while ((n = in.read(b)) != -1) d.update(b, 0, n); } return hex(d.digest()); }
    private static String digest(byte[] b) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(b)); }
    /**
     * Masking with 0xff turns a negative byte into two lowercase digits, for example -1 becomes
     * "ff", matching the format UpdatePolicy.validHash expects.
     */
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff)); return s.toString(); }

    /**
     * Replaces dialog and progressText, which download() later updates. Returns the bar for its
     * progress calls. The Cancel button and a back-press cancel both call cancel().
     */
    private ProgressBar progress(String title, String message, boolean determinate) {
        // 20 dp of padding is converted to pixels, for example 40 px at density 2.0.
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density); root.setPadding(pad, pad, pad, pad);
        progressText = new TextView(activity); progressText.setText(message); root.addView(progressText);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(!determinate); bar.setMax(100); root.addView(bar);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(root).setNegativeButton("취소", (d, w) -> cancel()).create(); dialog.setOnCancelListener(d -> cancel()); dialog.show(); return bar;
    }

    /**
     * Needs release to be set; callers show it only when release and verified are non-null.
     */
    private void ready() {
        dialog = new AlertDialog.Builder(activity).setTitle("설치 준비 완료").setMessage("ValdaRel " + release.name + "\n앱과 서명을 확인했습니다. Android 설치 화면에서 최종 확인하세요.")
                .setNegativeButton("나중에", null).setPositiveButton("설치 확인", (d, w) -> requestInstall()).create(); dialog.show();
    }

    private void requestInstall() {
        // Without install permission the user is sent to settings. permissionScreen makes
        // onResume() show this prompt again on return. If no settings screen can start, the
        // failure dialog is shown.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity).setTitle("업데이트 설치 허용").setMessage("앱 업데이트를 설치하려면 Android 설정에서 ValdaRel의 ‘이 출처 허용’을 직접 선택해야 합니다. 지금 취소해도 앱을 사용할 수 있습니다.")
                    .setNegativeButton("취소", null).setPositiveButton("설정 열기", (d, w) -> { try { permissionScreen = true; activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (RuntimeException e) { permissionScreen = false; failure(cancelled); } }).create(); dialog.show(); return; }
        // The cached file is verified again just before the installer is opened, so a change after
        // download is caught. It runs on a worker thread, as hashing and checking the whole file
        // would block the UI.
        AtomicBoolean token = cancelled; File file = verified; UpdateRelease r = release;
        new Thread(() -> {
            try { verify(file, r); ui(token, () -> { try { activity.startActivity(installIntent()); } catch (RuntimeException e) { failure(token); } }); } catch (Exception e) { failure(token); }
        }, "valdarel-update-install").start();
    }

    Intent installIntent() {
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
        // The read grant and the ClipData let the installer read the content URI.
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setClipData(android.content.ClipData.newRawUri("ValdaRel update", uri)); return i;
    }

    /**
     * Fires only after returning from the settings screen opened by requestInstall().
     */
    void onResume() { if (permissionScreen) { permissionScreen = false; if (verified != null && release != null) ready(); } }
    /**
     * Uses the token passed in, so a cancelled operation shows no failure dialog. "Retry" restarts
     * from check().
     */
    private void failure(AtomicBoolean token) { ui(token, () -> { busy = false; verified = null; dismiss(); dialog = new AlertDialog.Builder(activity).setTitle("업데이트를 완료하지 못했습니다").setMessage("인터넷 연결을 확인하세요. 배포 경로가 준비되지 않았거나 파일 검증에 실패했을 수 있습니다. 현재 앱은 계속 사용할 수 있습니다.")
            .setNegativeButton("닫기", null).setPositiveButton("다시 시도", (d, w) -> check()).create(); dialog.show(); }); }
    /** Runs on the UI thread unless the operation was cancelled or the activity is going away. */
    private void ui(AtomicBoolean token, Runnable r) { activity.runOnUiThread(() -> { if (!token.get() && !activity.isFinishing() && !activity.isDestroyed()) r.run(); }); }
    /**
     * A finishing thread whose token no longer owns the connection leaves the newer one open.
     */
    private synchronized void disconnect(AtomicBoolean token) { if (connectionToken != token) return; HttpsURLConnection c = connection; connection = null; connectionToken = null; if (c != null) c.disconnect(); }
    /**
     * Marks the current token, releases busy, closes its connection and dismisses the dialog.
     * Running threads then see the token and stop at their next check.
     */
    synchronized void cancel() { cancelled.set(true); busy = false; disconnect(cancelled); dismiss(); }
    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    /**
     * Called when the hosting activity is destroyed.
     */
    void close() { cancel(); }
}
