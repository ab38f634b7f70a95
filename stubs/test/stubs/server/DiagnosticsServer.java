/*
 * Routes requests by path suffix alone, so a path like /v1/events also matches; any other path or
 * method gets 404 with no body. Report numbers count the folder's entries, read and written under
 * one lock on the handler.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for the diagnostics server, on the JDK's HTTP server. POST /session answers a fresh
 * session id; POST /events stores the report as the folder's next numbered file and prints a line.
 * Run: java stubs/test/stubs/server/DiagnosticsServer.java PORT FOLDER
 */
public final class DiagnosticsServer implements HttpHandler {
    public final File folder;

    public DiagnosticsServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(InetSocketAddress address, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", new DiagnosticsServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]));
        System.out.println("Diagnostics server on port " + args[0] + ", reports in " + args[1]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String reply = null;
        if (post && path.endsWith("/session")) {
            reply = "{\"session\":\"" + UUID.randomUUID() + "\"}";
        } else if (post && path.endsWith("/events")) {
            File report;
            synchronized (this) {
                report = new File(folder, "report-" + (folder.list().length + 1) + ".json");
                Files.write(report.toPath(), body.getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("Stored " + report.getName() + " (" + body.length() + " characters)");
            reply = "{}";
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
