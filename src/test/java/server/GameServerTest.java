package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voice.relay.TextLinkClient;

public class GameServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // the client's conversation: login, a pushed line reaching the other player's pull stream, a cached file
    @Test(timeout = 20000)
    public void answersTheClientsConversation() throws Exception {
        File file = folder.newFile("read.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        HttpServer server = GameServer.start(0, folder.getRoot());
        String host = "localhost:" + server.getAddress().getPort();
        TextLinkClient pull = new TextLinkClient("2", host + "/pull");
        try {
            JSONObject first = login(host);
            JSONObject second = login(host);
            assertEquals(1, first.getLong("id"));
            assertEquals(1, first.getInt("type"));
            assertEquals(2, second.getLong("id"));
            assertEquals(6, second.getInt("type"));

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            pull.setListener(lines::add);
            new Thread(pull).start();
            // the server greets a new stream with a noop
            assertEquals("noop", lines.poll(5, TimeUnit.SECONDS));
            String line = "1 0.0 0.0 0.0 0 1.0 2.0 3.0 0.0 0.0 0.0 1.0 60 0 0 0 1 0 a*b";
            HttpURLConnection push = open(host + "/push");
            push.setRequestMethod("POST");
            push.setDoOutput(true);
            try ( OutputStream out = push.getOutputStream() ) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, push.getResponseCode());
            assertEquals(line, lines.poll(5, TimeUnit.SECONDS));

            HttpURLConnection get = open(host + "/read.txt");
            get.setIfModifiedSince(file.lastModified());
            assertEquals(304, get.getResponseCode());
        } finally {
            pull.stop();
            server.stop(0);
        }
    }

    private static JSONObject login( String host ) throws Exception {
        HttpURLConnection c = open(host + "/user?key=&vr=false");
        assertEquals(200, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        assertTrue(cookie.indexOf("=") < cookie.indexOf(";"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static HttpURLConnection open( String path ) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        return c;
    }
}
