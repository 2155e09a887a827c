/*
 * Stand-in for the update server https://updates.example, which these machines can't reach. A
 * single-file program: `java stubs/UpdateServer.java RELEASE_FOLDER [SETTINGS_FOLDER]` serves the
 * files of RELEASE_FOLDER at their paths over HTTPS on port 443 of 127.0.0.1. On start it makes a
 * fresh self-signed certificate for updates.example with keytool and writes, into SETTINGS_FOLDER
 * (target/stand-in by default), the hosts file and trust store that the app's JVM is given with
 * -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String PASSWORD = "stand-in";

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        Path settings = Path.of(args.length > 1 ? args[1] : "target/stand-in");
        Files.createDirectories(settings);
        Path key = settings.resolve("server.p12"), cert = settings.resolve("server.cer"), trust = settings.resolve("truststore.p12");
        for (Path p : new Path[] {key, cert, trust}) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=updates.example", "-ext", "san=dns:updates.example", "-storetype", "PKCS12",
                "-keystore", key.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "updates", "-keystore", key.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "updates", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", PASSWORD);
        Files.writeString(settings.resolve("hosts"), "127.0.0.1 updates.example\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(key)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                        : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + root + " as https://updates.example/; settings in " + settings.toAbsolutePath());
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }
}
