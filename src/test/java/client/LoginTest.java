package client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;
import voice.relay.VoiceHub;

// The login of the start (authenticate) against the server stand-in, in a JVM of its own: the
// local ship is not made yet, as at the start.
public class LoginTest {

    @Test(timeout = 20000)
    public void loginWithAnotherPlayerOnlineKeepsTheKey() throws Exception {
        HttpServer server = GameServer.start(0, new File("."));
        Aeon.host = "localhost:" + server.getAddress().getPort();
        Preferences preferences = Preferences.userNodeForPackage(Aeon.class);
        try {
            // player 7 is online, and the voice hub is up before the login
            MessagePusher.push("7 0 0 0 0 1 2 3 0 0 0 1 60 0 0 0 6 0 127.0.0.1*127.0.0.1");
            System.setProperty("voice.port", "0");
            MultiplayerTest.field("voiceHub").set(null, new VoiceHub());
            MultiplayerTest.field("logStream").set(null, new PrintStream(new ByteArrayOutputStream())); // main opens it
            Aeon.soundEnabled = false; // main makes the sound sources

            Method authenticate = Aeon.class.getDeclaredMethod("authenticate");
            authenticate.setAccessible(true);
            assertTrue((boolean) authenticate.invoke(new Aeon()));
            assertNotNull(Aeon.ships.get("7"));
            assertEquals(MultiplayerTest.field("accountKey").get(null), preferences.get(Aeon.host, ""));
        } finally {
            preferences.remove(Aeon.host);
            server.stop(0);
        }
    }
}
