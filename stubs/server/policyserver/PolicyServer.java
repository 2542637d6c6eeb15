// Stand-in for the game's policy server, which can't be had here. On a loopback port it answers
// GET /policy.php with {"code":200,"time":…,"privacy":…,"agreement":…,"ad":{…}}, privacy and
// agreement Base64-encoded, built from the files time.txt, privacy.txt, agreement.txt and ad.json
// of its folder (stubs/server/policy), read anew for each request.
package policyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

public class PolicyServer {
    private final HttpServer server;

    public PolicyServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/policy.php", exchange -> {
            byte[] body;
            try {
                JSONObject reply = new JSONObject();
                reply.put("code", 200);
                reply.put("time", read(folder, "time.txt").trim());
                reply.put("privacy", encode(read(folder, "privacy.txt")));
                reply.put("agreement", encode(read(folder, "agreement.txt")));
                reply.put("ad", new JSONObject(read(folder, "ad.json")));
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
            } catch (Exception e) {
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, body.length);
            }
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    /** The policy address without its query, e.g. http://127.0.0.1:40123/policy.php */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/policy.php";
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(File folder, String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
