/*
 * Stand-in for the app's upgrade server (upgrade.example), which can't be had here: a small HTTPS
 * server on this machine that serves the files of a folder, by default the descriptor and the
 * firmware zip in upgrade-server/. The app's URLs stay as they are: the JVM's proxy setting
 * (https.proxyHost / https.proxyPort, set in the pom) sends their CONNECT here, and this server
 * answers the TLS inside with a certificate for upgrade.example that the build makes and the
 * test JVM trusts (javax.net.ssl.trustStore). Nothing leaves the machine.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpgradeServer implements AutoCloseable {
    public static final File FILES = new File("stubs/device/upgrade-server");

    private final ServerSocket mServer;

    private UpgradeServer(ServerSocket server) {
        mServer = server;
    }

    public static UpgradeServer start() throws IOException {
        return start(FILES);
    }

    public static UpgradeServer start(final File root) throws IOException {
        final SSLSocketFactory tls = tls();
        final ServerSocket server = new ServerSocket(Integer.parseInt(System.getProperty("https.proxyPort")), 50,
                InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    serve(socket, tls, root);
                } catch (IOException e) {
                    // closed, or the client gave up: take the next one
                }
            }
        }, "upgrade-server");
        thread.setDaemon(true);
        thread.start();
        return new UpgradeServer(server);
    }

    /**
     * The key and certificate the build made, in the store the test JVM trusts.
     */
    private static SSLSocketFactory tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * One CONNECT, then one GET inside TLS, answered with the file or 404.
     */
    private static void serve(Socket socket, SSLSocketFactory tls, File root) throws IOException {
        if (!requestLine(socket.getInputStream()).startsWith("CONNECT ")) {
            return;
        }
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, "upgrade.example", socket.getPort(), false)) {
            secure.setUseClientMode(false);
            File file = new File(root, requestLine(secure.getInputStream()).split(" ")[1]);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            OutputStream out = secure.getOutputStream();
            out.write(((file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    /**
     * Reads a request's head up to its blank line and returns its first line.
     */
    private static String requestLine(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String read = head.toString(StandardCharsets.US_ASCII);
            if (read.endsWith("\r\n\r\n")) {
                return read.substring(0, read.indexOf("\r\n"));
            }
        }
        throw new IOException("no request");
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
