/*
 * Stand-in for the cloud platform's two servers, which can't be had here: IAM, which signs an
 * account in, and the CVR scheduler, which assigns a GPU node to a cloud app. One HTTPS server on
 * 127.0.0.1:443, with a self-signed certificate made at start by the JDK's keytool, answers both:
 *   POST /v3/auth/tokens                 the account it was started with gets 201, a fresh token in
 *                                        X-Subject-Token and its project's id; else 401
 *   POST /v1/{project}/cvr/node/scheduler a token it issued and an app it serves get 200 with this
 *                                        machine's address, the app's port and a fresh link token
 * Clients check its certificate: trustingSocketFactory() gives sockets for a client that trusts it.
 * Start it alone (as root, for port 443; it writes its certificate to platform-stub.pem):
 *   java stubs/platform/cloudstub/PlatformStub.java USER DOMAIN PASSWORD PROJECT APP[:PORT]...
 */
package cloudstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PlatformStub implements AutoCloseable {
    private static final char[] STORE_PASSWORD = "platform-stub".toCharArray();

    private final String[] account;
    private final String projectId = UUID.randomUUID().toString().replace("-", "");
    /** App ID to its port; an app without a port gets a reply without one. */
    private final Map<String, String> apps = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SSLServerSocket server;
    private volatile String lastLinkToken;
    private volatile boolean schedulerDown;
    private Certificate certificate;

    public PlatformStub(String user, String domain, String password, String project, String... apps)
            throws Exception {
        account = new String[] {user, domain, password, project};
        for (String app : apps) {
            String[] idAndPort = app.split(":", 2);
            this.apps.put(idAndPort[0], idAndPort.length > 1 ? idAndPort[1] : null);
        }
        server = (SSLServerSocket) sslContext().getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "platform-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: PlatformStub USER DOMAIN PASSWORD PROJECT APP[:PORT]...");
            System.exit(2);
        }
        String[] apps = new String[args.length - 4];
        System.arraycopy(args, 4, apps, 0, apps.length);
        PlatformStub stub = new PlatformStub(args[0], args[1], args[2], args[3], apps);
        Files.write(Paths.get("platform-stub.pem"), ("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(stub.certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        System.out.println("IAM and scheduler on https://127.0.0.1:443, project id " + stub.getProjectId()
                + ", certificate in platform-stub.pem");
        Thread.currentThread().join();
    }

    /** A token as IAM gives one at sign-in, which the scheduler then takes. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        // Tokens stay valid until the process ends and are never removed from the set, unlike IAM
        // tokens, which expire after a set time, so one token keeps working for as long as the
        // stub runs.
        tokens.add(token);
        return token;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getLastLinkToken() {
        return lastLinkToken;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Sockets for a client that trusts this server's certificate, as one that has it installed. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("stub", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** While down, the scheduler answers 503 with no body, as a gateway in front of it does. */
    public void setSchedulerDown(boolean down) {
        schedulerDown = down;
    }

    private SSLContext sslContext() throws Exception {
        File store = File.createTempFile("platform-stub", ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make a certificate");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            certificate = keyStore.getCertificate("stub");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } finally {
            store.delete();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> answer(socket), "platform-stub-request").start();
            } catch (IOException e) {
                // closed, or a failed handshake: go on while open
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) {
                read += Math.max(0, in.read(body, read, body.length - read));
            }
            String path = requestLine[1].split("\\?")[0];
            String reply;
            try {
                Object request = new Json(new String(body, StandardCharsets.UTF_8)).value();
                if (path.equals("/v3/auth/tokens")) {
                    reply = signIn(request);
                } else if (path.matches("/v1/[^/]+/cvr/node/scheduler")) {
                    reply = schedule(headers.get("x-auth-token"), request);
                } else {
                    reply = reply(404, "", error("CVR.0001", "No such service."));
                }
            } catch (RuntimeException e) {
                reply = reply(400, "", error("CVR.0001", "The request is invalid."));
            }
            OutputStream out = s.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private String signIn(Object request) {
        // Only the password identity method is read, whereas IAM also accepts other ways to sign
        // in, such as an existing token; any such request leaves the fields null here, fails the
        // comparison and gets 401.
        Object user = at(request, "auth", "identity", "password", "user");
        String[] given = {(String) at(user, "name"), (String) at(user, "domain", "name"),
                (String) at(user, "password"), (String) at(request, "auth", "scope", "project", "name")};
        if (!Arrays.equals(account, given)) {
            return reply(401, "", "{\"error\":{\"code\":\"IAM.0001\",\"message\":\"The user name or password is wrong.\"}}");
        }
        // The token body holds only the project id, whereas IAM's token body also carries the
        // token's expiry, the user, its roles and the service catalog, so a client that reads
        // anything beyond token.project.id finds nothing in this reply.
        return reply(201, "X-Subject-Token: " + issueToken() + "\r\n",
                "{\"token\":{\"project\":{\"id\":\"" + projectId + "\"}}}");
    }

    private String schedule(String token, Object request) {
        if (schedulerDown) {
            return reply(503, "", "");
        }
        if (token == null || !tokens.contains(token)) {
            return reply(401, "", error("CVR.0005", "The token is invalid or has expired."));
        }
        String app = (String) at(request, "app_id");
        if (!apps.containsKey(app)) {
            return reply(404, "", error("CVR.0010", "The cloud app does not exist."));
        }
        lastLinkToken = UUID.randomUUID().toString();
        String port = apps.get(app) == null ? "" : "\"port\":\"" + apps.get(app) + "\",";
        return reply(200, "", "{\"gpu_ip\":\"" + InetAddress.getLoopbackAddress().getHostAddress() + "\","
                + port + "\"link_token\":\"" + lastLinkToken + "\"}");
    }

    private static String error(String code, String message) {
        return "{\"error_code\":\"" + code + "\",\"error_msg\":\"" + message + "\"}";
    }

    private static String reply(int status, String headers, String body) {
        String reason = status == 201 ? "Created" : status < 300 ? "OK" : "Error";
        return "HTTP/1.1 " + status + " " + reason + "\r\n" + headers
                + "Content-Type: application/json\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + body;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("the request ended early");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /** The value under the given keys of nested JSON objects, or null. */
    private static Object at(Object json, String... keys) {
        for (String key : keys) {
            json = json instanceof Map ? ((Map<?, ?>) json).get(key) : null;
        }
        return json;
    }

    /** Reads JSON: objects become maps, arrays lists, strings strings; other values stay as written. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new HashMap<>();
                if (!close('}')) {
                    do {
                        skipSpace();
                        String key = (String) value();
                        skipSpace();
                        at++; // ':'
                        object.put(key, value());
                        skipSpace();
                    } while (text.charAt(at++) == ',');
                }
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                if (!close(']')) {
                    do {
                        array.add(value());
                        skipSpace();
                    } while (text.charAt(at++) == ',');
                }
                return array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; (c = text.charAt(at++)) != '"'; string.append(c)) {
                    if (c == '\\') {
                        c = text.charAt(at++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                }
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            return text.substring(start, at);
        }

        /** Steps over the opening bracket, and over the closing one too when the value is empty. */
        private boolean close(char closing) {
            at++;
            skipSpace();
            if (text.charAt(at) == closing) {
                at++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
