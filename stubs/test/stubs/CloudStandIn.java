/*
 * Uploads are answered with only a status code, unlike Dropbox and Google Drive, which return the
 * stored file's metadata as JSON.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the upload APIs of Dropbox and Google Drive, which can't be had here: an HTTP server
 * on 127.0.0.1 that stores each file uploaded with a bearer token under its name in a folder.
 * Tests start it with new CloudStandIn(port, folder); port 0 takes a free one.
 */
public class CloudStandIn {
    private static final Pattern NAME = Pattern.compile("\"(?:path|name)\":\"/?([^\"]+)\"");
    private final HttpServer server;
    private final File folder;

    public CloudStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // ISO-8859-1 keeps each byte of the body as one char.
        String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String metadata = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (exchange.getRequestURI().getPath().equals("/upload/drive/v3/files")) {
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "--");
            String[] parts = content.split(Pattern.quote(boundary));
            metadata = parts[1];
            content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4, parts[2].length() - 2);
        }
        Matcher name = NAME.matcher(metadata);
        int status = 401;
        // Any non-blank bearer token passes, where both services reject tokens they did not issue.
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+") && name.find()) {
            Files.write(new File(folder, name.group(1)).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
