/*
 * Checks the rules beneath the jobs, one layer at a time. It covers UpdateRelease's reading of the
 * manifest, UpdatePolicy's URL and version checks, and the limits on the manifest response. It
 * also covers the download's length, size and hash checks, APK signature verification, and
 * UpdateProvider's refusals. Each bad case changes a single thing in a value that passes, so a
 * failure points at the one rule that was broken.
 */
package io.valdarel.reseravation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;

import com.android.apksig.ApkSigner;
import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends UpdateTesting {
    /**
     * Holds the signed APK and the key store and is cleared after each test.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test public void releaseChecksEveryField() throws Exception {
        String good = manifest(2, apk);
        assertEquals(2, new UpdateRelease(good).version);
        // A -build2 suffix is accepted because it matches the version code of 2, and the URL is
        // kept as given.
        assertEquals(APK_URL.replace(".apk", "-build2.apk"),
                new UpdateRelease(new JSONObject(good).put("apk_url", APK_URL.replace(".apk", "-build2.apk")).toString()).url);
        // Each row overwrites one field of the good manifest. The bad values are: a string or
        // fractional version code; a string size; another package; an altered certificate; a
        // version name unlike the URL's; a URL for another version; a well-formed hash that does
        // not match; version code 0 or 2,100,000,001; and size 0 or 31,457,281, one byte past 30
        // MiB (31,457,280).
        Object[][] bad = {
                {"version_code", "2"}, {"version_code", 1.5}, {"apk_size_bytes", "40000"}, {"package_id", "io.other.app"},
                {"signing_certificate_sha256", UpdatePolicy.CERTIFICATE.replace('3', '4')}, {"version_name", "1.0"},
                {"apk_url", APK_URL.replace("1.0.1", "1.0.2")}, {"sha256", "AB".repeat(32)}, {"version_code", 0},
                {"version_code", 2_100_000_001L}, {"apk_size_bytes", 0}, {"apk_size_bytes", 31457281}};
        for (Object[] field : bad) {
            String metadata = new JSONObject(good).put((String) field[0], field[1]).toString();
            // The JSON doubles as the assertion message, so a failing row shows exactly what was
            // sent.
            assertThrows(metadata, Exception.class, () -> new UpdateRelease(metadata));
        }
        // A manifest with the sha256 field removed must also be refused.
        assertThrows(Exception.class, () -> { JSONObject o = new JSONObject(good); o.remove("sha256"); new UpdateRelease(o.toString()); });
    }

    @Test public void policyAllowsOnlyTheReleaseApkUrlsAndNewerVersions() {
        assertTrue(UpdatePolicy.allowsApk(APK_URL));
        assertTrue(UpdatePolicy.allowsApk(APK_URL.replace(".apk", "-build42.apk")));
        // Refused in turn: plain http, an explicit port, user info, a query, a fragment, another
        // folder, another file prefix, build number 0 and a URL with a space in it.
        for (String url : new String[] {APK_URL.replace("https", "http"), APK_URL.replace(".example", ".example:8443"),
                APK_URL.replace("//", "//user@"), APK_URL + "?x=1", APK_URL + "#x", APK_URL.replace("updates", "other"),
                APK_URL.replace("valdarel-", "qupid-"), APK_URL.replace("-build", "").replace(".apk", "-build0.apk"), "https://updates.example/ bad"})
            assertFalse(url, UpdatePolicy.allowsApk(url));
        // The build suffix in the URL must equal the version code, and the version in the file
        // name must equal version_name.
        assertTrue(UpdatePolicy.matchesRelease(APK_URL.replace(".apk", "-build42.apk"), "1.0.1", 42));
        assertFalse(UpdatePolicy.matchesRelease(APK_URL.replace(".apk", "-build42.apk"), "1.0.1", 41));
        assertFalse(UpdatePolicy.matchesRelease(APK_URL, "1.0.2", 2));
        assertTrue(UpdatePolicy.newer(5, 4));
        assertFalse(UpdatePolicy.newer(4, 4));
        // Comparison is strict, and a candidate code of 2,100,000,001 is not counted as newer even
        // over 4.
        assertFalse(UpdatePolicy.newer(2_100_000_001L, 4));
    }

    @Test public void manifestNeedsJsonTypeStatusOkAndAtMost16KiBAndRetryChecksAgain() throws Exception {
        String json = manifest(2, apk);
        // Refused responses: HTML content type, status 404, and a body padded with ASCII spaces to
        // 16,385 bytes, one past 16 KiB.
        String[][] refused = {{"200", "text/html", json}, {"404", JSON, json}, {"200", JSON, json + " ".repeat(16385 - json.length())}};
        for (String[] response : refused) {
            serve(UpdatePolicy.MANIFEST, Integer.parseInt(response[0]), response[1], response[2].getBytes());
            updater.check(); settle();
            // The message names the type and status, so a failing case shows which response was
            // wrongly accepted.
            assertEquals(response[1] + " " + response[0], FAILED, title());
        }
        // Exactly 16,384 bytes, sent with a charset parameter on the JSON type and trailing spaces
        // after the object, is accepted.
        serve(UpdatePolicy.MANIFEST, 200, "application/json; charset=utf-8", (json + " ".repeat(16384 - json.length())).getBytes());
        // The failure dialog from the last refused case is still showing, and its positive button
        // starts a fresh check that now succeeds.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("업데이트 가능", title());
    }

    @Test public void downloadRefusesLengthSizeAndHashMismatches() throws Exception {
        byte[] changed = apk.clone(); changed[0]++;
        byte[][] bodies = {apk, java.util.Arrays.copyOf(apk, apk.length + 1), java.util.Arrays.copyOf(apk, apk.length - 1), changed};
        // The cases are: a declared length one byte too long; a body one byte longer with unknown
        // length (-1); a body one byte shorter with unknown length; and the right length with the
        // first byte changed, which only the hash catches.
        long[] lengths = {apk.length + 1, -1, -1, apk.length};
        // How far each got: a wrong length stops before the body, a longer body at the byte past the size.
        String[] progress = {"0%", "81%", "99%", "100%"};
        for (int i = 0; i < bodies.length; i++) {
            assertTrue("case " + i, progressText(download(bodies[i], lengths[i])).startsWith(progress[i] + " · "));
            assertEquals("case " + i, FAILED, title());
            // Every case must leave the updates folder existing and empty.
            assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
        }
    }

    @Test public void verifyRefusesAnUnsignedApkAChangedOneAndAnySignerButThePinnedOne() throws Exception {
        // The resource package under target stands in as an unsigned APK, so the build must have
        // produced it before this test runs.
        File unsigned = new File("target/resources.ap_"), signed = folder.newFile("signed.apk"), store = new File(folder.getRoot(), "key.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "k",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "password", "-keypass", "password").redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so keytool cannot block on a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "password".toCharArray()); }
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("test", (PrivateKey) keys.getKey("k", "password".toCharArray()),
                List.of((X509Certificate) keys.getCertificate("k"))).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(26).build().sign();
        // The signature is confirmed valid, so any later refusal comes from the certificate pin
        // and not from a broken signature.
        assertTrue(new ApkVerifier.Builder(signed).build().verify().isVerified());

        for (File file : new File[] {unsigned, signed}) {
            // Each manifest carries the file's own hash and size, so the hash passes. The unsigned
            // file has no signature, and the signed one carries the test key rather than the
            // pinned certificate.
            UpdateRelease release = new UpdateRelease(manifest(2, Files.readAllBytes(file.toPath())));
            assertEquals("APK signature mismatch", assertThrows(Exception.class, () -> updater.verify(file, release)).getMessage());
        }
        UpdateRelease other = new UpdateRelease(manifest(2, Files.readAllBytes(unsigned.toPath())));
        // The signed file fails on its hash first, so the hash is checked before the signature.
        assertEquals("APK hash mismatch", assertThrows(Exception.class, () -> updater.verify(signed, other)).getMessage());
    }

    @Test public void providerRefusesOtherUrisModesAndWrites() throws Exception {
        // The provider is registered under the same authority that UPDATE_URI uses.
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "io.valdarel.reseravation.updates");
        String good = UPDATE_URI;
        // Other scheme, other authority, other file name, a query or a fragment: query gives null
        // and openFile throws.
        for (String uri : new String[] {good.replace("content", "file"), good.replace(".updates", ".other"), good.replace("update.apk", "other.apk"), good + "?x=1", good + "#x"}) {
            assertNull(uri, provider.query(Uri.parse(uri), null, null, null, null));
            assertThrows(uri, FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri), "r"));
        }
        // Write modes are refused even on the good URI; only "r" reaches the file.
        for (String mode : new String[] {"w", "rw"}) assertThrows(mode, FileNotFoundException.class, () -> provider.openFile(Uri.parse(good), mode));
        // The provider accepts no changes through insert, update or delete.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(Uri.parse(good), null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(Uri.parse(good), null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(Uri.parse(good), null, null));
    }
}
