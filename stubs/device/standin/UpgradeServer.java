/*
 * Stand-in for the app's upgrade server (upgrade.example), which can't be had here: a small HTTP
 * server on this machine that serves the files of a folder, by default the descriptor and the
 * firmware zip in upgrade-server/. The app's URLs stay as they are: the JVM's proxy setting
 * (http.proxyHost / http.proxyPort, set in the pom) sends them here, and nothing leaves the machine.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpgradeServer implements AutoCloseable {
    public static final File FILES = new File("stubs/device/upgrade-server");

    private final HttpServer mServer;

    private UpgradeServer(HttpServer server) {
        mServer = server;
    }

    public static UpgradeServer start() throws IOException {
        return start(FILES);
    }

    public static UpgradeServer start(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return new UpgradeServer(server);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
