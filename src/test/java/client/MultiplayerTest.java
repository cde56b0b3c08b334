/*
 * Feeds whole state lines to Aeon.onMessage in this JVM and checks the ships, flags and log it
 * leaves behind. It also runs MessagePusher against a local GameServer while a TextLinkClient
 * watches the pull stream. All tests share Aeon's static state: openSound makes the OpenAL
 * context, sound sources and log once, reset clears the ships and the local ship before each test,
 * and disconnect stops the pusher and the server after the network tests. The on helpers apply a
 * line and return the ship stored under its first field.
 */
package client;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.*;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.util.vector.Vector3f;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;
import voice.relay.TextLinkClient;
import voice.relay.VoiceHub;

// The state lines of other players as Aeon.onMessage applies them, and the local state going out
// through MessagePusher and the server stand-in to another player's pull stream.
public class MultiplayerTest {

    /**
     * onMessage is called on this one instance, but the state it changes lives in Aeon's static
     * fields, which the tests read.
     */
    private static final Aeon AEON = new Aeon();
    /**
     * Collects the game's log so tests can look for lines in it; reset empties it before each
     * test.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private HttpServer server;
    private TextLinkClient watcher;
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void openSound() throws Exception {
        AL.create();
        // The sound sources are made here as main would make them.
        Aeon.soundSources = BufferUtils.createIntBuffer(24);
        AL10.alGenSources(Aeon.soundSources);
        // The local player; a kill line naming 3 counts as its own kill.
        Aeon.playerId = 3;
        field("logStream").set(null, new PrintStream(LOG, true)); // main opens it
    }

    @Before
    public void reset() {
        Aeon.ships.clear();
        // A fresh local ship for each test, since tests move it and set its addresses.
        Aeon.localShip = new Ship(Aeon.playerId, 0, 0, 0, 1);
        Aeon.stateDirty = false;
        LOG.reset();
    }

    @Test
    public void newPlayerBecomesShipOfItsType() {
        Ship s = on("7", "0");
        // Type comes from field 16 of the line, which is 6 here; kind equals the key, 7.
        assertEquals(6, s.type);
        assertEquals(7, s.kind);
    }

    @Test(timeout = 20000)
    public void newPlayerIsPostedToVoiceChatAtItsAddress() throws Exception {
        // Skipped where the sound system offers no capture line in this format.
        Assume.assumeTrue(AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class,
                new AudioFormat(8000f, 16, 1, true, false))));
        try (DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
             DatagramSocket wan = new DatagramSocket(new InetSocketAddress("127.0.0.3", lan.getLocalPort()))) {
            System.setProperty("voice.port", "0");
            System.setProperty("voice.peerPort", "" + lan.getLocalPort());
            field("voiceHub").set(null, new VoiceHub());
            Aeon.localShip.prefix = "127.0.0.5";
            // behind the same public address: its local one; else its public one
            on("7 0 0 0 0 0 0 0 0 0 0 1 60 0 0 0 1 0 127.0.0.5*127.0.0.2");
            on("8 0 0 0 0 0 0 0 0 0 0 1 60 0 0 0 6 0 127.0.0.3*127.0.0.4");
            lan.setSoTimeout(3000);
            wan.setSoTimeout(3000);
            // Each receive throws after 3 s without a packet, which fails the test.
            lan.receive(new DatagramPacket(new byte[2048], 2048));
            wan.receive(new DatagramPacket(new byte[2048], 2048));
        } finally {
            // Cleared so the hub does not carry over into later tests.
            field("voiceHub").set(null, null);
        }
    }

    @Test
    public void stateLineUpdatesKnownShip() {
        on("7", "0");
        // For q = (0, 0.6, 0, 0.8), cos θ = 0.8² − 0.6² = 0.28 and sin θ = 2·0.6·0.8 = 0.96; these
        // are the magnitudes of the two velocity components checked below.
        Ship s = on("7 0.25 -0.5 1.75E-7 1 100 -200 300 0 0.6 0 0.8 60 0 0 1 6 2 0*0");
        // key roll pitch thrust stage x y z qx qy qz qw ... type variant
        assertEquals("7 0.25 -0.5 1.75E-7 1 100.0 -200.0 300.0 0.0 0.6 0.0 0.8 0 -1 0 0 6 2 0*0", s.toString());
        assertEquals(1, s.shots); // the stage changed
        // the axes follow the rotation, a turn about y
        assertEquals(-0.96f, s.velocity.x, 1e-6f);
        assertEquals(0.28f, s.velocity.z, 1e-6f);
        assertEquals(new Vector3f(0, 1, 0), s.up);
        assertTrue(s.flipped);
    }

    @Test
    public void killDownsShipAndOwnKillArmsHitQuip() throws Exception {
        long start = System.currentTimeMillis();
        Ship s = on("7", "0");
        s.trailPoints.add(new TrailPoint(new Vector3f(), new Vector3f()));
        // A non-zero killer field downs ship 7: mode 1, a cooldown, and its trail cleared.
        on("7", "5");
        assertEquals(1, s.mode);
        assertTrue(s.cooldown > 0);
        assertTrue(s.trailPoints.isEmpty());
        assertTrue((long) field("hitQuipTime").get(null) < start); // not our kill
        // A killer equal to playerId 3 sets hitQuipTime to at least the start time.
        on("8", "" + Aeon.playerId);
        assertTrue((long) field("hitQuipTime").get(null) >= start);
    }

    @Test
    public void headShipIsCreatedAndCarriesMothership() throws Exception {
        // Key -1 makes the head ship, which is also stored as Aeon.headShip.
        Ship head = on("-1 0 0 0 0 0 0 2000 0 0 0 1 60 0 0 0 3 0 0*0");
        assertSame(head, Aeon.headShip);
        assertEquals(3, head.type);
        // The position of this second line, (500, 0, 1500), must show up on the mothership.
        on("-1 0 0 0 0 500 0 1500 0 0 0 1 60 0 0 0 3 0 0*0");
        assertEquals(new Vector3f(500, 0, 1500), ((Ship) field("mothership").get(null)).position);
    }

    @Test
    public void boulderIsCreatedTurned() {
        // Key -2 gives type 5 even though field 16 says 0; it is turned so that rotation.y is 1
        // and drifts along the y axis.
        Ship b = on("-2 0 0 0 0 300 50 600 0 0 0 1 60 0 0 0 0 0 0*0");
        assertEquals(5, b.type);
        assertEquals(new Vector3f(300, 50, 600), b.position);
        assertEquals(1, b.rotation.y, 0);
        assertEquals(new Vector3f(0, 1, 0), b.drift);
    }

    @Test
    public void landingEventsAttachShipsToTheirHome() {
        Ship boulder = on("-2", "0");
        // Killer -2 is the boulder's key: ship 7 gets distance 999 + 350 and the boulder a
        // cooldown of 1, while killer -999 gives distance 99.
        assertEquals(999 + 350, on("7", "-2").distance, 0);
        assertEquals(1, boulder.cooldown, 0);
        assertEquals(99, on("8", "-999").distance, 0);
    }

    @Test
    public void starKillResetsLocalShipWhenHeadShipStops() {
        Aeon.localShip.position.set(5, 5, 5);
        // Killer -9999 on the head ship logs KILL STAR; the following line with killer 0 moves the
        // local ship back to the origin and marks its state dirty.
        on("-1", "-9999");
        assertTrue(LOG.toString().contains("KILL STAR"));
        on("-1", "0");
        assertEquals(new Vector3f(), Aeon.localShip.position);
        assertTrue(Aeon.stateDirty);
    }

    @Test
    public void exitShowsRestartDialog() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The dialog is found among all windows by its label text and disposed so it does not stay
        // open.
        AEON.onMessage("exit");
        Window shown = Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && w instanceof JDialog
                && Arrays.stream(((JDialog) w).getContentPane().getComponents()).anyMatch(c -> c instanceof JLabel
                && "Please restart.".equals(((JLabel) c).getText()))).findFirst().orElse(null);
        assertNotNull(shown);
        shown.dispose();
    }

    @Test
    public void lineOfBadLengthIsDropped() {
        // Only 18 fields, where a full line has 19.
        AEON.onMessage("7 0 0 0 0 1 2 3 0 0 0 1 60 0 0 0 6 0");
        assertTrue(Aeon.ships.isEmpty());
        assertTrue(LOG.toString().contains("Bad length"));
    }

    @Test
    public void noopIsIgnored() {
        AEON.onMessage("noop");
        // The pull stream sends noop lines (connect waits for one), so they must leave no trace in
        // the log.
        assertEquals("", LOG.toString());
    }

    @Test(timeout = 30000)
    public void resetStateReachesOtherPlayers() throws Exception {
        connect();
        Aeon.sendThread.start();
        // Waiting until the pusher blocks in wait ensures the line below is sent through a notify,
        // not by its first drain.
        until(() -> Aeon.sendThread.getState() == Thread.State.WAITING);
        Aeon.localShip.position.set(40, 50, 60);
        // The line must then carry killer 5 in field 14 and x 0.0 in field 5, where 40 was before.
        Aeon.localShip.resetAt(5, true); // killed by player 5
        assertTrue(Aeon.stateDirty);
        String line = stateLine(Aeon.localShip);
        send(line);
        until(() -> received.contains(line));
        assertEquals("5", line.split(" ")[14]);
        assertEquals("0.0", line.split(" ")[5]);
    }

    @Test(timeout = 30000)
    public void lineAddedBeforePusherWaitsIsSent() throws Exception {
        connect();
        // With this lock held, the started pusher drains the empty queue and then blocks at its
        // own synchronized block. send adds the line and notifies while no one waits, and after
        // the lock is released the pusher's isEmpty check finds the line and skips the wait.
        synchronized ( Aeon.sendThread ) {
            Aeon.sendThread.start();
            // it found the queue empty and is about to wait: this notify reaches no one
            until(() -> Aeon.sendThread.getState() == Thread.State.BLOCKED);
            send("3 line");
        }
        until(() -> received.contains("3 line"));
    }

    // the line as drawScene's SEND STATE block builds it (drawScene needs the GL scene, so it is not called)
    private static String stateLine( Ship s ) {
        // Fields in order: player, pitch, roll, thrust, stage, x, y, z, rotation x y z w, fps, 0,
        // timestamp, flipped as 1 or 0, type, variant, prefix*suffix.
        return Aeon.playerId + " " + s.pitchInput + " " + s.rollInput + " " + s.thrust + " " + s.stage + " "
                + s.position.x + " " + s.position.y + " " + s.position.z + " " + s.rotation.x + " " + s.rotation.y
                + " " + s.rotation.z + " " + s.rotation.w + " " + Aeon.fps + " 0 " + s.timestamp + " "
                + (s.flipped ? 1 : 0) + " " + s.type + " " + s.variant + " " + s.prefix + "*" + s.suffix;
    }

    // as drawScene hands a line to the pusher
    private static void send( String line ) {
        // Adding before notifying is the order MessagePusher relies on.
        Aeon.sendQueue.add(line);
        synchronized ( Aeon.sendThread ) {
            Aeon.sendThread.notify();
        }
    }

    private void connect() throws Exception {
        server = GameServer.start(0, new File("."));
        Aeon.host = "localhost:" + server.getAddress().getPort();
        watcher = new TextLinkClient("99", Aeon.host + "/pull");
        watcher.setListener(received::add);
        new Thread(watcher).start();
        // The first noop shows the subscription is open, so lines pushed later cannot be missed.
        until(() -> received.contains("noop")); // the stream is open
        // A fresh queue and thread for each test, since a Thread can be started only once.
        Aeon.sendQueue = new ConcurrentLinkedQueue();
        Aeon.sendThread = new Thread(new MessagePusher());
    }

    @After
    public void disconnect() throws Exception {
        if ( server != null ) {
            // With running false, the notify wakes the pusher so it leaves its loop; running is
            // set back to true for the other tests. The assertion comes last, so the watcher and
            // server are stopped even when it fails.
            Aeon.running = false;
            synchronized ( Aeon.sendThread ) {
                Aeon.sendThread.notify();
            }
            Aeon.sendThread.join(5000);
            boolean ended = !Aeon.sendThread.isAlive();
            Aeon.running = true;
            watcher.stop();
            server.stop(0);
            assertTrue("the pusher did not end", ended);
        }
    }

    private static Ship on( String line ) {
        AEON.onMessage(line);
        // The ship stored under the line's first field, or null if the line made none.
        return (Ship) Aeon.ships.get(line.split(" ")[0]);
    }

    // a ship of type 6 at (1, 2, 3) with the given killer field
    private static Ship on( String key, String killer ) {
        return on(key + " 0 0 0 0 1 2 3 0 0 0 1 60 0 " + killer + " 0 6 0 0*0");
    }

    // waits up to 5 s for done
    static void until( BooleanSupplier done ) throws InterruptedException {
        // 100 tries at 50 ms; the final call is asserted, so a condition that never held fails the
        // test.
        for ( int i = 0; i < 100 && !done.getAsBoolean(); i++ ) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // a static field of Aeon, private ones too
    static Field field( String name ) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in Aeon itself; setAccessible opens the
        // private ones.
        Field f = Aeon.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
