// Stand-in for the signing server, which can't be had here: a small HTTPS server on localhost,
// JDK only, that serves the files of one folder and stores the signed files posted to it.
// - GET /<path> answers that file of the folder, with Content-Disposition naming it; 404 if missing.
// - POST of a multipart form stores its file part as <folder>/uploads/<path, '/' as '_'>; 200.
// - Each request is printed with its method, path, headers and form fields.
// Run from the project root: java stubs/server/SignarServer.java [folder] [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignarServer {

    private static final char[] KEYSTORE_PASSWORD = "signar-local".toCharArray();

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/server/example");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/server/localhost.jks")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("SignarServer: https://localhost:" + port + "/ serves " + folder.getAbsolutePath());
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        StringBuilder log = new StringBuilder(exchange.getRequestMethod() + " " + path + "\n");
        exchange.getRequestHeaders().forEach((name, values) ->
                log.append("  ").append(name).append(": ").append(String.join(", ", values)).append("\n"));
        int status = 404;
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            status = storeUpload(folder, path, exchange, log) ? 200 : 400;
        } else {
            File file = new File(folder, path);
            if (file.isFile()) {
                status = 200;
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            }
        }
        log.append("  -> ").append(status);
        System.out.println(log);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Stores the multipart form's file part; true when there was one. */
    private static boolean storeUpload(File folder, String path, HttpExchange exchange, StringBuilder log) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return false;
        }
        String boundary = "--" + type.substring(at + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        boolean stored = false;
        for (String part : raw.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String filename = attribute(headers, "filename");
            if (filename == null) {
                log.append("  field ").append(attribute(headers, "name")).append("=").append(content).append("\n");
            } else {
                File uploads = new File(folder, "uploads");
                uploads.mkdirs();
                File target = new File(uploads, path.substring(1).replace('/', '_'));
                Files.write(target.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                log.append("  file ").append(attribute(headers, "name")).append(" (").append(filename).append(", ")
                        .append(content.length()).append(" bytes) stored as ").append(target.getPath()).append("\n");
                stored = true;
            }
        }
        return stored;
    }

    private static String attribute(String headers, String key) {
        Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }
}
