/*
 * Launches the game as a separate JVM through start, in a folder of its own with its output in
 * out.txt, and drives its window with xdotool on the X display. The online test serves a copy of
 * res from an in-process GameServer, points host.txt at it and watches the pull stream through a
 * TextLinkClient, whose lines feed waitFor. The other two tests start the game in test mode or
 * with a host that cannot be found, and look for windows by title. Every test ends the process in
 * finally, whatever its assertions did.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;
import voice.relay.TextLinkClient;

/**
 * Starts the game as a player does, online against the server stand-in, under the X display of
 * the environment: it syncs its files, logs in, draws, and keys fly, fire and quit it.
 */
public class GameStartTest {

    /**
     * Gives each test fresh folders, which are removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The watcher's thread adds to this list while waitFor iterates and clears it on the test
     * thread, so a copy-on-write list is used.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    @Test(timeout = 180000)
    public void startsOnlineFliesFiresAndQuits() throws Exception {
        // Skipped without a display, since both the game window and xdotool need one.
        Assume.assumeTrue(System.getenv("DISPLAY") != null);
        File served = tmp.newFolder("served");
        try (Stream<Path> files = Files.walk(new File("res").toPath())) {
            for ( Path p : (Iterable<Path>) files::iterator ) {
                // Files.walk yields paths that begin with res, so resolving them against served
                // rebuilds served/res, and served becomes the server's root.
                Path to = served.toPath().resolve(p.toString()); // p is res/...
                if ( Files.isDirectory(p) ) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        HttpServer server = GameServer.start(0, served);
        String host = "localhost:" + server.getAddress().getPort();

        File home = tmp.newFolder("client");
        new File(home, "bin").mkdirs();
        new File(home, "res/font").mkdirs();
        // One line holding the address of the server just started.
        Files.writeString(new File(home, "host.txt").toPath(), host + "\n");

        // Subscribes to the server's pull stream as key 99, so every state line the game pushes
        // lands in lines.
        TextLinkClient watcher = new TextLinkClient("99", host + "/pull");
        watcher.setListener(lines::add);
        new Thread(watcher).start();

        Process game = start(new File(home, "bin"), home);
        try {
            // synced from the server, logged in as the first player, its state sent
            waitFor(l -> l.startsWith("1 "));
            // The client folder held only an empty res/font, so these files exist only if the sync
            // from the server ran.
            assertTrue(new File(home, "res/enemy.raw").exists());
            assertTrue(new File(home, "res/laser_1.wav").exists());

            xdotool("mousemove", "960", "540", "click", "1");
            xdotool("keydown", "s");
            // Field 3 of a state line is the thrust; holding s must bring it to Aeon.baseThrust,
            // compared as the text the line carries.
            String moving = waitFor(l -> l.startsWith("1 ") && l.split(" ")[3].equals(Aeon.baseThrust + ""));
            xdotool("keyup", "s");
            // Field 7 is the z position; after s is released, a line whose z differs from the one
            // seen while thrusting shows the ship moved.
            waitFor(l -> l.startsWith("1 ") && !l.split(" ")[7].equals(moving.split(" ")[7]));
            xdotool("keydown", "a");
            // Field 4 is the stage; holding a must bring it to 1.
            waitFor(l -> l.startsWith("1 ") && l.split(" ")[4].equals("1"));
            xdotool("keyup", "a");

            xdotool("keydown", "Escape");
            // Escape alone must end the game within 30 s, with exit code 0.
            assertTrue(game.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, game.exitValue());
        } finally {
            // Released in finally so a failed assertion does not leave the key held on the
            // display; destroyForcibly then ends a game that is still running.
            xdotool("keyup", "Escape");
            game.destroyForcibly();
            watcher.stop();
            server.stop(0);
        }
    }

    @Test(timeout = 120000)
    public void startsInTestModeWhereTheTestErrorEndsInTheReport() throws Exception {
        Assume.assumeTrue(System.getenv("DISPLAY") != null);
        File home = tmp.newFolder("test");
        // The last two arguments are the window position that is checked below.
        Process game = start(new File("."), home, "1", "false", "1", "40", "30");
        try {
            // local files (here the game folder itself), the window where the arguments place it
            String window = "";
            // Polls up to 300 times at 100 ms, about 30 s, for a visible window titled exactly
            // Aeon at that position; the last xdotool output becomes the assertion message.
            for ( int i = 0; i < 300 && !window.contains("Position: 40,30"); i++ ) {
                Thread.sleep(100);
                window = xdotool("search", "--onlyvisible", "--name", "^Aeon$", "getwindowgeometry");
            }
            assertTrue(window, window.contains("Position: 40,30"));
            assertTrue(Files.readString(new File(home, "out.txt").toPath()).contains("Test Host: test.example"));

            Thread.sleep(2000);
            xdotool("mousemove", "520", "300", "click", "1");
            // the account page, where no browser can be had here: the game goes on
            xdotool("keydown", "j");
            Thread.sleep(500);
            xdotool("keyup", "j");
            xdotool("keydown", "t");
            Thread.sleep(500);
            xdotool("keyup", "t");
            String report = "";
            // Up to about 10 s for a visible window titled Error, the error report.
            for ( int i = 0; i < 100 && report.isEmpty(); i++ ) {
                Thread.sleep(100);
                report = xdotool("search", "--onlyvisible", "--name", "^Error$");
            }
            // The exception named Test must appear in the game's output as well as in the report
            // window.
            assertTrue(Files.readString(new File(home, "out.txt").toPath()).contains("java.lang.Exception: Test"));
            assertTrue(!report.isEmpty());
        } finally {
            game.destroyForcibly();
        }
    }

    @Test(timeout = 60000)
    public void startWithAHostThatIsNotFoundSaysSo() throws Exception {
        Assume.assumeTrue(System.getenv("DISPLAY") != null);
        File home = tmp.newFolder("offline");
        new File(home, "bin").mkdirs();
        Files.writeString(new File(home, "host.txt").toPath(), "nohost.invalid:8080\n");
        Process game = start(new File(home, "bin"), home);
        try {
            String shown = "";
            // Stops early once the process ends, so a game that exits without showing a window
            // does not wait out the full 30 s; the assertion message is the game's output.
            for ( int i = 0; i < 300 && shown.isEmpty() && game.isAlive(); i++ ) {
                Thread.sleep(100);
                shown = xdotool("search", "--onlyvisible", "--name", "^Error$");
            }
            assertTrue(Files.readString(new File(home, "out.txt").toPath()), !shown.isEmpty());
        } finally {
            game.destroyForcibly();
        }
    }

    // the game as a player starts it, in the folder dir, with its account under home and its output in home/out.txt
    private static Process start( File dir, File home, String... args ) throws Exception {
        // The game runs on this test JVM's own classpath, and voice.port is set to 0 as the
        // in-process tests set it.
        List<String> command = new ArrayList<>(List.of("java", "-Duser.home=" + home, "-Dvoice.port=0", "-cp",
                System.getProperty("java.class.path"), "client.Aeon"));
        command.addAll(List.of(args));
        // stdout and stderr both go to out.txt, which the tests read back.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(home, "out.txt")).start();
    }

    /**
     * Polls up to 600 times at 100 ms, about 60 s; a match clears the whole list, so the next call
     * sees only lines that arrive after it.
     */
    private String waitFor( Predicate<String> wanted ) throws InterruptedException {
        for ( int i = 0; i < 600; i++ ) {
            for ( String l : lines ) {
                if ( wanted.test(l) ) {
                    lines.clear();
                    return l;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such line in " + lines);
    }

    private static String xdotool( String... args ) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // At most 10 s per call, with stderr merged into the output; the tests treat an empty
        // result from a search as no such window.
        p.waitFor(10, TimeUnit.SECONDS);
        return new String(p.getInputStream().readAllBytes());
    }
}
