// Stand-in for the solutions server (it cannot be had): serves the solution files of one folder
// to the engine stand-in. Protocol and file formats: stubs/README.md.
package com.jalnolix.mobiletogether.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SolutionServer {
    static final String SOLUTION_SUFFIX = ".mt";
    static final String USERS_FILE = "users", PROVIDERS_FILE = "providers", SUBMITTED_FILE = "submitted";

    private final File folder;
    private final HttpServer http;
    /** The push tokens clients sent, in order. */
    public final java.util.List<String> pushTokens = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** With tls, the server answers HTTPS with a certificate it makes at start, which no client trusts. */
    public SolutionServer(File folder, int port, boolean tls) throws IOException {
        this.folder = folder;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            http = https;
        } else {
            http = HttpServer.create(address, 0);
        }
        http.createContext("/", this::handle);
    }

    /** Starts a server on the folder; port 0 takes a free port. */
    public static SolutionServer start(File folder, int port) throws IOException {
        return start(folder, port, false);
    }

    public static SolutionServer start(File folder, int port, boolean tls) throws IOException {
        SolutionServer server = new SolutionServer(folder, port, tls);
        server.http.start();
        return server;
    }

    /** A TLS context with a key pair and self-signed certificate that the JDK's keytool makes. */
    private static SSLContext selfSignedContext() throws IOException {
        File keyStore = File.createTempFile("solutions", ".p12");
        keyStore.delete();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "stand-in",
                    "-keypass", "stand-in").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(keyStore)) {
                store.load(in, "stand-in".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "stand-in".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (InterruptedException | java.security.GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            keyStore.delete();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Users and passwords of the folder's users file (name:password a line); null when there is none. */
    private Map<String, String> readUsers() throws IOException {
        File file = new File(folder, USERS_FILE);
        if (!file.isFile())
            return null;
        Map<String, String> users = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(":", -1);
            if (fields.length >= 2)
                users.put(fields[0], line.substring(fields[0].length() + 1));
        }
        return users;
    }

    /** The user the request authenticates as: "" without a users file, null when it fails. */
    private String authenticate(HttpExchange exchange, Map<String, String> users) {
        if (users == null)
            return "";
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        String user = URLDecoder.decode(pair.substring(0, colon), StandardCharsets.UTF_8);
        String entry = users.get(user);
        return entry != null && URLDecoder.decode(pair.substring(colon + 1), StandardCharsets.UTF_8).equals(entry.split(":")[0]) ? user : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The login providers are asked for before a login: a line DISPLAY NAME|PREFIX|SUFFIX each, none without the file.
            if (exchange.getRequestURI().getPath().endsWith("/loginproviders")) {
                File providers = new File(folder, PROVIDERS_FILE);
                send(exchange, 200, providers.isFile() ? Files.readAllBytes(providers.toPath()) : new byte[0]);
                return;
            }
            Map<String, String> users = readUsers();
            String user = authenticate(exchange, users);
            if (user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"solutions\"");
                send(exchange, 401, "unauthorized");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (users != null && users.get(user).endsWith(":change") && !path.endsWith("/changepassword")) {
                send(exchange, 403, "the password must be changed");
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            if (path.endsWith("/availabledesignfiles")) {
                StringBuilder list = new StringBuilder("server " + folder.getCanonicalFile().getName() + "\n");
                File[] files = folder.listFiles((dir, name) -> name.endsWith(SOLUTION_SUFFIX));
                Arrays.sort(files);
                for (File file : files) {
                    String description = "";
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                        if (line.startsWith("description "))
                            description = line.substring(12).trim();
                    list.append('/').append(file.getName()).append('\t').append(description).append('\n');
                }
                send(exchange, 200, list.toString());
            } else if (path.endsWith("/designfile") && query != null && query.startsWith("path=")) {
                File file = new File(folder, new File(URLDecoder.decode(query.substring(5), "UTF-8")).getName());
                if (file.isFile())
                    send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                else
                    send(exchange, 404, "no such solution");
            } else if (path.endsWith("/changepassword") && users != null) {
                String[] passwords = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
                if (passwords.length != 2 || !passwords[0].equals(users.get(user).split(":")[0])) {
                    send(exchange, 403, "wrong password");
                    return;
                }
                users.put(user, passwords[1]);
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> entry : users.entrySet())
                    text.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
                Files.write(new File(folder, USERS_FILE).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
                send(exchange, 200, "changed");
            } else if (path.endsWith("/submit")) {
                // A solution's submitted data (its path, then NAME=VALUE lines) are appended to the folder's file "submitted".
                Files.write(new File(folder, SUBMITTED_FILE).toPath(), (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\n\n")
                        .getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                send(exchange, 200, "received");
            } else if (path.endsWith("/pushtoken")) {
                pushTokens.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "stored");
            } else if (path.startsWith("/files/")) {
                File file = new File(folder, new File(path.substring(7)).getName());
                if (file.isFile() && !file.getName().equals(USERS_FILE))
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, "no such file");
            } else {
                send(exchange, 404, "unknown request");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Jalnolix-Response-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Command line: solution folder, port, and "tls" to serve HTTPS. */
    public static void main(String[] args) throws IOException {
        SolutionServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 && args[2].equals("tls"));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
