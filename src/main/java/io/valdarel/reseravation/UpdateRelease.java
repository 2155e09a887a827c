/*
 * Parses release metadata JSON and throws unless every field passes fixed checks, so a constructed
 * instance only ever holds values that passed them.
 */
package io.valdarel.reseravation;

import java.io.IOException;

import org.json.JSONObject;

final class UpdateRelease {
    final long version;
    final String name;
    final String url;
    final String hash;
    final long size;

    UpdateRelease(String metadata) throws Exception {
        JSONObject object = new JSONObject(metadata);
        Object codeValue = object.get("version_code");
        Object sizeValue = object.get("apk_size_bytes");
        // org.json gives Integer or Long only for unquoted whole numbers, so quoted values or
        // decimals like 1.5 are rejected here.
        if (!(codeValue instanceof Integer) && !(codeValue instanceof Long) ||
                !(sizeValue instanceof Integer) && !(sizeValue instanceof Long))
            throw new IOException("Invalid integer metadata");
        version = ((Number) codeValue).longValue();
        size = ((Number) sizeValue).longValue();
        name = object.getString("version_name");
        url = object.getString("apk_url");
        hash = object.getString("sha256");
        // A missing key throws from getString. The package id and certificate digest must equal
        // fixed strings, and the name must be three dot-separated groups of one to three digits,
        // such as "1.2.10". The version and size must also fall within their fixed bounds.
        if (!UpdatePolicy.PACKAGE.equals(object.getString("package_id")) ||
                !UpdatePolicy.CERTIFICATE.equals(object.getString("signing_certificate_sha256")) ||
                !name.matches("[0-9]{1,3}(\\.[0-9]{1,3}){2}") ||
                !UpdatePolicy.matchesRelease(url, name, version) ||
                !UpdatePolicy.allowsApk(url) ||
                !UpdatePolicy.validHash(hash) ||
                version < 1 || version > 2_100_000_000L ||
                size < 1 || size > UpdatePolicy.MAX_APK_BYTES)
            throw new IOException("Untrusted release metadata");
    }
}
