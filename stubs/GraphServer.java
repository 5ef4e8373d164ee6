/*
 * Stand-in for Facebook's Graph service, which is not rebuilt here: an HTTPS server on this machine that answers the
 * SDK's scores request (GET …/<app id>/scores) with the scores it was given, as {"data":[{"user":…,"score":…},…]}.
 * Its key is made at start with the JDK's keytool (CN=localhost); clients trust it through context().
 * Point the SDK at it with Settings.setFacebookDomain("@localhost:" + port).
 * Start: java -cp target/test-classes stubs.GraphServer 8443 Alice=300 Bob=200
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GraphServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static SSLContext context;

    /** Each score is name=score; the user ids are their places. */
    public static HttpsServer start(int port, String... scores) throws Exception {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < scores.length; i++) {
            String[] score = scores[i].split("=");
            data.append(i == 0 ? "" : ",").append("{\"user\":{\"name\":\"").append(score[0]).append("\",\"id\":\"")
                    .append(i + 1).append("\"},\"score\":").append(Integer.parseInt(score[1])).append('}');
        }
        byte[] body = ("{\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/scores");
            byte[] answer = found ? body
                    : "{\"error\":{\"message\":\"Unknown path\",\"code\":2500}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** The TLS context of the stand-in's key: it serves with it, and trusts it as a client. */
    public static synchronized SSLContext context() throws Exception {
        if (context == null) {
            File file = File.createTempFile("graph", ".p12");
            file.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "localhost", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .inheritIO().start().waitFor();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return context;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
    }
}
