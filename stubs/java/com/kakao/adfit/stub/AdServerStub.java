package com.kakao.adfit.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the ad servers, which are not reachable here: a small HTTP server on 127.0.0.1.
 * It answers a request with the data file under stubs/data named by its path; where the path is a
 * folder (an ad request), with the file in it named by a query value (the client id) or else its
 * "no_ad" file. It takes POSTed crash reports on /report, answers any other URL (trackers) with
 * 200, and logs every request it gets (method, path, query).
 */
public final class AdServerStub {

    /** The first http URL made before the redirect below is set keeps the JDK's own handler. */
    private static final URL DIRECT_HTTP = newUrl("http://127.0.0.1/");
    private static final String PORT_PROPERTY = "adfit.stub.port";

    private final HttpServer server;
    private final File dataDir = new File(System.getProperty("adfit.stub.data", "stubs/data"));
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private volatile int failStatus = 0;

    public AdServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Requests received so far, "METHOD /path?query", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Bodies of the POSTs to /report received so far. */
    public List<String> reports() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    /** From now on every request is answered with this HTTP error status; 0 answers normally. */
    public void failWith(int status) {
        failStatus = status;
    }

    /**
     * Host's part for runs: every http and https URL the process opens goes to this server, so the
     * SDK's fixed ad hosts reach it without changing the SDK's URLs. Later calls re-point it.
     */
    public void routeAllHttpHere() {
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
        try {
            URL.setURLStreamHandlerFactory(new RedirectFactory());
        } catch (Error alreadySet) {
            // set by an earlier run in this process; it reads the port property on each open
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "");
        requests.add(line);
        System.out.println("[stub] " + line);
        byte[] body = readAll(exchange.getRequestBody());
        if ("/report".equals(path)) {
            posts.add(new String(body, StandardCharsets.UTF_8));
        }
        File file = answerFile(new File(dataDir, path), query);
        byte[] answer = file != null ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", contentType(file != null ? file.getName() : path));
        exchange.sendResponseHeaders(failStatus != 0 ? failStatus : 200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static File answerFile(File file, String query) {
        if (!file.isDirectory()) {
            return file.isFile() ? file : null;
        }
        if (query != null) {
            for (String pair : query.split("&")) {
                String value = pair.substring(pair.indexOf('=') + 1);
                for (String extension : new String[] {".json", ".xml"}) {
                    File answer = new File(file, value + extension);
                    if (!value.isEmpty() && answer.isFile()) {
                        return answer;
                    }
                }
            }
        }
        File[] noAd = file.listFiles((dir, name) -> name.startsWith("no_ad."));
        return noAd != null && noAd.length > 0 ? noAd[0] : null;
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".mp4")) {
            return "video/mp4";
        } else if (path.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        return "application/json; charset=utf-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static URL newUrl(String spec) {
        try {
            return new URL(spec);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class RedirectFactory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    return new URL(DIRECT_HTTP, "http://127.0.0.1:" + port + url.getFile()).openConnection();
                }
            };
        }
    }
}
