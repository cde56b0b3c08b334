/*
 * Runs a networked space-combat client on LWJGL. main reads the launch arguments, builds the
 * OpenAL sources and optional headset state, checks the game host for newer files, then starts the
 * render, controller and voice threads. runGame loads sounds and meshes, opens the window and runs
 * the frame loop until shutdown clears running. Each frame copies keys and latches into the local
 * ship, and drawScene then simulates and draws every ship in the shared ships map, moves
 * projectiles, tests them against mesh faces and, when state changed, queues a 19-field
 * space-separated line for the sender thread. Lines in the same format arrive through onMessage,
 * which creates or updates remote ships and handles kill, attach and round-end events. Most state
 * is static and shared between the frame loop, the message listener and the helper threads.
 */
package client;

import de.fruitfly.ovr.OculusRift;
import de.fruitfly.ovr.structs.HmdDesc;
import de.fruitfly.ovr.structs.Sizei;
import de.fruitfly.ovr.structs.TrackerState;

import java.awt.Canvas;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import jopenvr.HmdMatrix34_t;
import jopenvr.JOpenVRLibrary;
import jopenvr.TrackedDevicePose_t;
import jopenvr.VR_IVRSystem_FnTable;

import marytts.MaryInterface;

import mp3.Decoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.util.WaveData;
import org.lwjgl.util.glu.GLU;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Quaternion;
import org.lwjgl.util.vector.Vector3f;

import voice.relay.LineListener;
import voice.relay.TextLinkClient;
import voice.relay.VoiceHub;

/**
 * Implements LineListener so the pull client created in runGame can hand each server line to
 * onMessage. The single instance built in main holds the GL handles, shader uniform locations,
 * star data and frame timing as instance fields; nearly everything else is static.
 */
public class Aeon implements LineListener {

    /**
     * Public no-argument constructor that does no setup at all: no audio device, no sound buffers
     * and no headset state are created through it.
     */
    public Aeon() { }

    /**
     * Parses the account id into playerId, so a non-numeric id throws NumberFormatException.
     * Headset init is attempted only when vr is requested, and vrMode stays true only if
     * initOculus succeeds. A shipMode still at -1 becomes 1 with a headset and 2 without. The
     * constructor then opens OpenAL and allocates one buffer and one source per sound name. It
     * must run before runGame, whose loadSound calls fill those buffers.
     */
    private Aeon( String playerName, boolean vr ) throws LWJGLException {

        Aeon.playerId = Integer.parseInt(playerName);

        Aeon.vrMode = vr;

        if ( Aeon.vrMode ) {
            Aeon.vrMode = initOculus();
        }

        if ( Aeon.shipMode == -1 ) {
            if ( Aeon.vrMode ) {
                Aeon.shipMode = 1;
            } else {
                Aeon.shipMode = 2;
            }
        }

        // Light 0 sits at (0, 0, worldRadius, 1); the w of 1 makes it a positional light 40000
        // units along z, and drawScene sets it from this buffer every pass.
        lightPosition.put( 0.0f ).put( 0.0f ).put( Aeon.worldRadius ).put( 1.0f ).flip();

        AL.create(null, 15, 44100, true);

        // Both buffers hold one id per entry of soundNames, so soundSources.get(i) always plays
        // soundNames[i]. Fixed indexes used throughout, such as 11 for explosion_fighter, 14 for
        // warp_start and 19 for engine_frigate, depend on that array keeping its order.
        Aeon.soundBuffers = BufferUtils.createIntBuffer(soundNames.length);
        Aeon.soundSources = BufferUtils.createIntBuffer(soundNames.length);

        AL10.alGenBuffers(soundBuffers);
        AL10.alGenSources(soundSources);

        // A positive account id selects the test host and starts paused, muted and with sound off.
        // main also sets online to false whenever any argument is given, so this path never
        // authenticates.
        if ( Aeon.playerId > 0 ) {
            Aeon.host = "test.example";
            System.out.println("Test Host: " + host);

            // Setting the held flags makes the M and K handlers see their keys as already down;
            // the first frame without the key pressed only clears the flag, so nothing toggles at
            // startup.
            Aeon.paused = Aeon.muted = Aeon.soundToggleHeld = Aeon.muteKeyHeld = true;
            Aeon.soundEnabled = false;
        }
    }

    /**
     * Handles one server line. "noop" lines are ignored, and "exit" announces a restart. Any other
     * line must split on single spaces into exactly the 19 fields drawScene sends: 0 id, 1 pitch
     * input, 2 roll input, 3 thrust, 4 fire stage, 5-7 position, 8-11 rotation, 12 fps, 13 headset
     * model, 14 event code, 15 flipped, 16 type, 17 variant and 18 prefix*suffix. A field that
     * fails to parse throws NumberFormatException out of the method.
     */
    @Override
    public final void onMessage( String message ) {

        if ( message.startsWith("noop") ) {
            return;
        }
        if ( message.equals("exit") ) {
            showMessage("Patch", "Please restart.", true);
            // Puts the next automatic quip 10 to 19 seconds from now. The frame loop fires a quip
            // only 10 seconds after nextQuipTime, so the next remark comes 20 to 29 seconds later.
            Aeon.nextQuipTime = System.currentTimeMillis() + Aeon.random.nextInt(10) * 1000 + 10 * 1000;
            Aeon.speak("<prosody pitch=\"65.41Hz\">patch hot-deployed please restart.</prosody>");
            return;
        }

        String[] data = message.split(" ");
        // Field 18 always contains the '*' separator, so String.split never drops it as a trailing
        // empty string. A line with fewer or more fields is logged and ignored without touching
        // any ship.
        if ( data.length != 19 ) {
            Aeon.log("Bad length: " + message, true);
            return;
        }
        // Ships are keyed by the id text exactly as received. The local ship is stored under the
        // text form of playerId, so a line carrying that id updates the local ship object.
        Ship remote = (Ship) Aeon.ships.get(data[0]);

        // key and id are parsed before the null check, so a line with a bad id or type field
        // throws even for a ship that already exists.
        long key = Long.parseLong(data[0]);
        int id = Integer.parseInt(data[16]);

        boolean created = false;
        boolean extra = false;
        boolean landedEvent = false;
        // Only unknown ids create ships. Key -1 becomes the head ship and key 0 creates nothing. A
        // positive key is a player whose type comes from field 16, and any other negative key
        // becomes a type 5 object.
        if ( remote == null ) {
            if ( key == -1 ) {
                Aeon.headShip = remote = new Ship(key, 0, 0, 0, 3);
                // This assigns the same Vector3f object rather than copying it, so the mothership
                // moves with every later position write on the head ship.
                Aeon.mothership.position = Aeon.headShip.position;
                // Marks this line so the looping engine_frigate sound (source 19) starts at the
                // new head ship further down, provided sound is enabled.
                landedEvent = true;
                Aeon.ships.put(data[0], remote);
                created = true;
            } else if ( key != 0 ) {
                remote = new Ship(key, 0, 0, 0, (key > 0) ? id : 5);
                // For players, field 18 splits on '*' into prefix and suffix; a name without '*'
                // throws ArrayIndexOutOfBoundsException. Because voiceHub is null when its
                // construction failed in main, name parsing is skipped entirely in that case.
                if ( key > 0 && Aeon.voiceHub != null ) {
                	final String name = data[18];
                    Aeon.log(name, true);
                    String[] split = name.split("\\*");
                    remote.prefix = split[0];
                    remote.suffix = split[1];

                    Aeon.log(Aeon.localShip.prefix + " " + Aeon.localShip.suffix, true);
                    Aeon.log(remote.prefix + " " + remote.suffix, true);

                    // When the remote shares the local prefix, the voice hub receives the remote
                    // suffix; otherwise it receives the remote prefix.
                    if ( Aeon.localShip.prefix.equals(remote.prefix) ) {
                        Aeon.voiceHub.sender.post(remote.suffix);
                    } else {
                        Aeon.voiceHub.sender.post(remote.prefix);
                    }
                }
                // Only players with a positive key count toward otherPlayerCount, which the
                // welcome quips read. The join announcement says "ally" when field 16 equals the
                // local playerType and "enemy" otherwise.
                if ( key > 0 ) {
                    Aeon.otherPlayerCount++;
                    Aeon.speak("<prosody pitch=\"65.41Hz\">" + (id == Aeon.playerType ? "ally" : "enemy") + " has joined the battle.</prosody>");
                }
                Aeon.ships.put(data[0], remote);
                created = true;
            }
        }

        // Field 14 equal to "0" marks a plain state update. Any other value is an event code, and
        // in that case the movement fields of the line are not applied.
        if ( data[14].equals("0") ) {
            remote.pitchInput = Float.parseFloat(data[1]);
            remote.rollInput = Float.parseFloat(data[2]);

            // A ship of kind -1 that reports a roll input above 1e-10 is treated as destroyed.
            // killedState 2 is set so that the round-end announcement plays once that ship's roll
            // input returns to exactly 0.
            if ( remote.kind == -1 && remote.rollInput > 0.0000000001f ) {
                remote.mode = 1;
                remote.shots = 0;
                remote.cooldown += 1;
                Aeon.killedState = 2;
            }

            float tempSpeed = Float.parseFloat(data[3]);
            // Thrust jumping to exactly boostThreshold marks the start of a remote boost and
            // queues the warp_start cue below. A ship that stays at boostThreshold across lines
            // does not retrigger the cue.
            if ( tempSpeed == Aeon.boostThreshold && remote.thrust != Aeon.boostThreshold ) {
                extra = true;
            }
            remote.thrust = tempSpeed;

            int newState = Integer.parseInt(data[4]);
            // A fire-stage change in either direction, 0 to 1 or 1 to 0, sets shots to 1. An
            // unchanged stage leaves shots as it was.
            if ( remote.stage == 1 && newState == 0 || newState == 1 && remote.stage == 0 ) {
                remote.shots = 1;
            }
            remote.stage = newState;

            remote.position.x = Float.parseFloat(data[5]);
            remote.position.y = Float.parseFloat(data[6]);
            remote.position.z = Float.parseFloat(data[7]);

            remote.rotation.x = Float.parseFloat(data[8]);
            remote.rotation.y = Float.parseFloat(data[9]);
            remote.rotation.z = Float.parseFloat(data[10]);
            remote.rotation.w = Float.parseFloat(data[11]);

            // Field 15 is compared as text, so only "1" means flipped; the sender writes 1 or 0.
            remote.flipped = data[15].equals("1");
            remote.variant = Integer.parseInt(data[17]);

            // updateAxes runs after all four rotation components and the flip flag are written, so
            // anything derived from them sees the complete new orientation.
            remote.updateAxes();

            // Announces the round end once the kind -1 ship's roll input is back at 0. killedState
            // 1 comes from a -9999 event and 2 from the roll check above. The sentence depends on
            // whether the local ship is type 1 or 6.
            if ( remote.kind == -1 && remote.rollInput == 0 && Aeon.killedState > 0 ) {

                if ( Aeon.killedState == 1 && Aeon.localShip.type == 1 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">the starship has been destroyed, better luck next round.</prosody>");
                }
                if ( Aeon.killedState == 1 && Aeon.localShip.type == 6 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">the starship has been destroyed, good job.</prosody>");
                }
                if ( Aeon.killedState == 2 && Aeon.localShip.type == 1 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">the destroyer has been terminated, good job.</prosody>");
                }
                if ( Aeon.killedState == 2 && Aeon.localShip.type == 6 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">the destroyer has been terminated, better luck next round.</prosody>");
                }

                // Resets the local ship and clears killedState, so each round end is announced
                // only once.
                Aeon.localShip.resetAt(0, true);

                Aeon.killedState = 0;
            }

        } else {
            // A non-zero field 14 is an event code: a positive value names the credited player,
            // and the negative values -999, -9999 and other ids below -1 select an attach target.
            long killer = Long.parseLong(data[14]); // identifies the killer

            // A kill: the remote ship gets mode 1, shots 0 and cooldown raised by one, and its
            // engine trail is cleared. explosion_fighter (source 11) then plays at its position
            // and velocity with a pitch between 0.6 and 1.0.
            if ( killer > 0 ) {

                remote.mode = 1;
                remote.shots = 0;
                remote.cooldown += 1;

                remote.trailPoints.clear();

                AL10.alSource(Aeon.soundSources.get(11), AL10.AL_POSITION, Aeon.fillVectors(remote.positionBuffer, remote.position));
                AL10.alSource(Aeon.soundSources.get(11), AL10.AL_VELOCITY, Aeon.fillVectors(remote.velocityBuffer, remote.velocity));

                // randomScale(0.2f) lies in [-0.2, 0.2), so the explosion pitch stays between 0.6
                // and 1.0.
                AL10.alSourcef(Aeon.soundSources.get(11), AL10.AL_PITCH, 0.8f + Aeon.randomScale(0.2f));
                if ( Aeon.soundEnabled ) {
                    AL10.alSourcePlay(Aeon.soundSources.get(11));
                }
                // When the local player is credited, hitQuipTime is stamped, and the frame loop
                // speaks a "take that" style line about 100 ms later.
                if ( Aeon.playerId == killer ) {
                    Aeon.hitQuipTime = System.currentTimeMillis();
                }

            } else if ( killer == -999 ) {
                Aeon.mothership.onAttached(remote);
                remote.distance = 99;
            } else if ( killer == -9999 ) {
                Aeon.log("KILL STAR", true);
                Aeon.sun.onAttached(remote);
                Aeon.killedState = 1;
            } else if ( killer < -1 ) {
                Ship home = (Ship) Aeon.ships.get("" + killer);
                if ( home != null ) {
                    home.onAttached(remote);
                }
            }
        }

        // notify if new
        if ( created ) {

            // A newly created type 5 object gets a fresh rotation with y set to 1, which replaces
            // whatever rotation this line carried. Its x, y and z are copied into drift.
            if ( remote.type == 5 ) {
                remote.rotation = new Quaternion();
                remote.rotation.y = 1.0f;
                remote.drift = new Vector3f(remote.rotation.x, remote.rotation.y, remote.rotation.z);
            }

            remote.updateAxes();
        }

        // Both cues require soundEnabled. The warp_start cue for a remote boost is also skipped
        // while the local shake counter boostFrames is still running.
        if ( Aeon.soundEnabled ) {
            if ( landedEvent ) {
                AL10.alSource(Aeon.soundSources.get(19), AL10.AL_POSITION, Aeon.fillVectors(remote.positionBuffer, remote.position));
                AL10.alSourcePlay(Aeon.soundSources.get(19));
            }

            if ( extra && Aeon.boostFrames == 0 ) {
                AL10.alSource(Aeon.soundSources.get(14), AL10.AL_POSITION, Aeon.fillVectors(remote.positionBuffer, remote.position));
                AL10.alSourcePlay(Aeon.soundSources.get(14));
            }
        }
    }

    /**
     * Packs each vector into dest as three floats, writing zeros for null entries, and flips the
     * buffer so it is ready for an OpenAL call. With dest null, a new buffer of 3 × count floats
     * is made. A reused buffer is cleared first and must hold 3 × count floats, or put throws
     * BufferOverflowException. Two vectors in a 6-float buffer give limit 6, which is what the
     * listener orientation call expects. The buffer returned is dest itself, so the next fill of
     * the same buffer overwrites it.
     */
    public static FloatBuffer fillVectors( FloatBuffer dest, Vector3f... vectors ) {
        if ( dest == null ) {
            dest = BufferUtils.createFloatBuffer(3 * vectors.length);
        } else {
            dest.clear();
        }
        for ( int i = 0; i < vectors.length; i++ ) {
            if ( vectors[i] != null ) {
                dest.put(vectors[i].x).put(vectors[i].y).put(vectors[i].z);
            } else {
                dest.put(0).put(0).put(0);
            }
        }
        dest.flip();
        return dest;
    }

    /**
     * Opens a file under the game root, which is ../ when the working directory ends in bin. When
     * fetch is true, it first asks the host for a newer copy. It returns null when the file exists
     * neither locally nor after the download. Connection failures such as a timeout or an unknown
     * host propagate as IOException subclasses, which initDisplay turns into a false result.
     */
    private static FileInputStream openResource( String name, boolean fetch ) throws IOException {
        String root = null;
        if ( System.getProperty("user.dir").endsWith("bin") ) {
            root = "../";
        } else {
            root = "";
        }
        File file = new File(root + name);
        if ( fetch ) {
            // The request carries the session cookie, and its connect timeout is 2000 ms.
            final URL url = new URL("http://" + host + "/" + "" + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("Cookie", cookie);
            connection.setConnectTimeout(2000);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // If-Modified-Since is taken from the local file time, which File.lastModified reports
            // as 0 for a missing file, so a missing file is always downloaded. Any non-200 answer,
            // including 304, keeps the local copy.
            connection.setIfModifiedSince(file.lastModified());
            int code = connection.getResponseCode();
            if ( code == HttpURLConnection.HTTP_OK ) {
                // A new client jar sets patchPending, and main returns right after initDisplay
                // instead of starting the game.
                if ( name.equals("bin/aeon.jar") ) {
                    Aeon.patchPending = true;
                    showMessage("Patch", "Please restart.", true);
                }

                file.createNewFile();
                InputStream is = connection.getInputStream();
                OutputStream os = new FileOutputStream(file);
                copyStream(is, os);
                os.flush();
                os.close();
                is.close();
                // Stamps the file 120 seconds after the server's Last-Modified, and the next run
                // sends that time as If-Modified-Since.
                file.setLastModified(connection.getLastModified() + 120 * 1000);
            } else {
                System.out.println(name + " not modified (" + code + ").");
            }
        }
        // Callers receive null for a missing file. loadMesh and loadSound then fail inside their
        // readers, while a try-with-resources block in initDisplay simply skips closing it.
        if ( file.exists() ) {
            return new FileInputStream(file);
        }
        return null;
    }

    public static void showMessage( String title, String message, boolean vocal ) {
        new InfoDialog(title, message, vocal);
    }

    /**
     * Copies through a 1 KiB buffer until read returns -1 and returns the number of bytes copied.
     * Neither stream is closed here, so callers close both themselves.
     */
    public static int copyStream( InputStream in, OutputStream out ) throws IOException {
        byte[] buff = new byte[1024];
        int total = 0;

        for ( int read = in.read(buff); read >= 0; read = in.read(buff) ) {
            total += read;
            out.write(buff, 0, read);
        }
        return total;
    } // copyStream

    /**
     * A shared zero vector, used as the star-loop sound position and as the listener velocity
     * while the ship is stopped. Nothing in this class writes to it.
     */
    static Vector3f origin = new Vector3f();

    /**
     * Returns the largest x, y and z found over every vertex of every facet. Because the search
     * starts from zero, a mesh lying entirely at negative x still gets x = 0. runGame scales the
     * result, and collides uses it as per-type box half-sizes. A null facet array throws
     * NullPointerException.
     */
    private static Vector3f maxExtent( Facet[] facets ) {
        Vector3f tmp = new Vector3f();

        for ( int n = 0; n < facets.length; n++ ) {
            for ( int o = 0; o < 3; o++ ) {
                if ( tmp.x < facets[n].vertices[o].x ) tmp.x = facets[n].vertices[o].x;
                if ( tmp.y < facets[n].vertices[o].y ) tmp.y = facets[n].vertices[o].y;
                if ( tmp.z < facets[n].vertices[o].z ) tmp.z = facets[n].vertices[o].z;
            }
        }

        return tmp;
    }

    /**
     * Reads res/<pre><fileName>.raw twice. The first pass counts face lines to size the array, and
     * the second builds a Facet for each face. Any failure, including a missing file, prints the
     * stack trace and returns null.
     */
    private static Facet[] loadMesh( String pre, String fileName, boolean update ) {
        try {
            BufferedReader reader;
            String line;
            Facet[] geometry;
            int faces = 0;
            reader = new BufferedReader(new InputStreamReader(
                    openResource("res/" + pre + fileName + ".raw", update)));
            float x, y, z;
            x = y = z = 0f;
            while ( (line = reader.readLine()) != null ) {
                // A line containing three consecutive spaces is a face. Every other line must
                // begin with three numbers, which become the offset passed to each following face.
                // A blank or text line fails to parse, so the whole load returns null.
                if ( line.contains("   ") ) {
                    faces++;
                }
            }
            reader.close();

            geometry = new Facet[faces];

            int face = 0;
            // The second pass never fetches, because the first pass already asked the server for a
            // newer copy.
            reader = new BufferedReader(new InputStreamReader(
                    openResource("res/" + pre + fileName + ".raw", false)));
            while ( (line = reader.readLine()) != null ) {
                if ( line.contains("   ") ) {
                    geometry[face] = new Facet(fileName, line, x, y, z);
                    face++;
                } else {
                    // The offset line is split on single whitespace characters, so exactly one
                    // space must separate the three numbers; a double space would leave an empty
                    // token that fails to parse.
                    String[] split = line.split("\\s");
                    x = Float.parseFloat(split[0]);
                    y = Float.parseFloat(split[1]);
                    z = Float.parseFloat(split[2]);
                }
            }
            reader.close();
            return geometry;
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes res/<name>.wav into the buffer at index and binds that buffer to the source with the
     * same index, with pitch and gain 1. AL must already exist, which the private constructor
     * ensures. A missing file ends in an exception that runGame rethrows.
     */
    private static void loadSound( int index, String name, boolean update ) throws IOException {

        WaveData waveFile = WaveData.create(new BufferedInputStream(
                openResource("res/" + name + ".wav", update)));

        // The decoded samples are copied into the OpenAL buffer, which is why the WaveData can be
        // disposed right after.
        AL10.alBufferData(soundBuffers.get(index), waveFile.format, waveFile.data, waveFile.samplerate);
        waveFile.dispose();

        AL10.alSourcei(soundSources.get(index), AL10.AL_BUFFER, soundBuffers.get(index));
        AL10.alSourcef(soundSources.get(index), AL10.AL_PITCH, 1f);
        AL10.alSourcef(soundSources.get(index), AL10.AL_GAIN, 1f);
    }

    /**
     * Logs in with the account key stored in Preferences under the host name, using an empty key
     * on first run, and reports whether a key came back and was stored. The request has a 500 ms
     * connect timeout. A non-200 answer returns false without changing anything.
     */
    private boolean authenticate() throws IOException {
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        Aeon.accountKey = preferences.get(Aeon.host, "");
        Aeon.log(Aeon.host, true);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + Aeon.host + "/user?key="
                + Aeon.accountKey + "&vr=" + Aeon.vrMode).openConnection();
        connection.setConnectTimeout(500);

        boolean stored = false;

        if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
            String setCookie = connection.getHeaderField("Set-Cookie");
            // Takes the cookie value between the first '=' and the first ';', so "name=value;
            // Path=/" yields "value". A 200 reply without a Set-Cookie header throws out of the
            // method.
            int start = setCookie.indexOf("=");
            Aeon.cookie = setCookie.substring(start + 1, setCookie.indexOf(";"));

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            out.close();
            in.close();

            String body = new String(out.toByteArray());

            try {
                JSONObject json = new JSONObject(body);

                // The reply's id and type replace playerId and playerType before runGame builds
                // the local ship from them.
                Aeon.playerId = json.getLong("id");
                Aeon.playerType = json.getInt("type");

                // field holds lines in the same 19-field format as live messages. Feeding them
                // through onMessage creates the ships already in play before the pull client
                // starts.
                if ( !json.isNull("field") ) {
                    JSONArray field = json.getJSONArray("field");
                    for ( int i = 0; i < field.length(); i++ ) {
                        onMessage(field.getString(i));
                    }
                }

                try {
                    // Only a non-empty key is stored and counted as success. A missing key throws
                    // JSONException, which is printed and leaves stored false.
                    if ( (Aeon.accountKey = json.getString("key")) != null && Aeon.accountKey.length() > 0 ) {
                        preferences.put(Aeon.host, Aeon.accountKey);
                        stored = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Any other failure while reading the reply shows an error dialog and returns
                // false.
                e.printStackTrace();
                Aeon.showMessage("Error", "Failed to auth!", true);
            }
        }
        return stored;
    }

    /**
     * The position of each name is its buffer and source index; for example, index 2 is the
     * looping laser_pass and index 21 is drone_release. Inserting or reordering names shifts every
     * numeric source index used in this class.
     */
    private static String[] soundNames = {"laser_1", "laser_2", "laser_pass", "laser_hit", "laser_bounce",
            "laser_fail", "engine_sound", "energy_low", "thrust", "star_rotation", "energy_charge",
            "explosion_fighter", "ship_collide", "engine_sound_2", "warp_start", "warp_loop", "asteroid_hit",
            "asteroid_explode", "engine_break", "engine_frigate", "ship_crash", "drone_release",
            "core_explode", "laser_turret"};

    /**
     * The position of each name is the ship type that indexes meshes and shipRadii. Index 0 has no
     * mesh loaded, and its radius is fixed at (1, 1, 1).
     */
    private static String[] modelNames = {"fire", "ship", "mother", "enemy", "homerun",
            "boulder", "drone", "core", "shield", "turret"};

    /**
     * Opened in main before anything logs with write set to true. Every write flushes, so lines
     * survive a System.exit.
     */
    private static PrintStream logStream;
    
    /**
     * Formats the spoken IPD with at most two decimals. The comma is replaced afterwards because
     * some locales format decimals with one.
     */
    private static DecimalFormat DF = new DecimalFormat("#####.##");

    /**
     * Facets per ship type. Entry 0 stays null, so collides must never receive a type 0 target.
     */
    static Facet[][] meshes;

    /**
     * Holds one mesh loaded from res/font/a.raw; drawScene draws it at the sun's transform when it
     * loaded.
     */
    private static Facet[][] fontMeshes;

    /**
     * Per-type box half-sizes: the mesh maxima scaled by 2 for type 1, by 3 for type 6 and by 1.1
     * otherwise.
     */
    private static Vector3f[] shipRadii = new Vector3f[Aeon.modelNames.length];

    /**
     * Replaced from host.txt when online, or by the test host in the constructor. It prefixes
     * every request, the pull client address and the browser page.
     */
    static String host = "game.example";

    private static long frameCount;

    /**
     * Time after which the automatic quip becomes due. The frame loop speaks only once 10 seconds
     * have passed beyond it.
     */
    private static long nextQuipTime = System.currentTimeMillis();

    /**
     * Non-zero while a win quip is pending. The frame loop speaks a line from quips2 500 ms after
     * this time and clears it.
     */
    private static long winQuipTime;

    /**
     * Non-zero while a hit quip is pending. It is set when the local player is credited with a
     * kill and spoken after 100 ms.
     */
    private static long hitQuipTime;

    private static long killQuipTime;

    /**
     * Starts from the first launch argument and is replaced by the login id when online. drawScene
     * compares it with Ship.kind to tell local ships and shots apart.
     */
    static long playerId;

    /**
     * Drives the quip sequence. With no other players, stages 0 to 4 speak the welcome, lonely,
     * resources, alive and poem lines. With others online, stage 1 announces the count and jumps
     * by 500, so stages 502 to 504 stay silent and 505 speaks the resources line.
     */
    private static int quipStage;

    /**
     * Counts players seen joining through onMessage. Only incremented here, and read by the stage
     * 1 quip.
     */
    private static int otherPlayerCount;

    /**
     * Radius used for the light position, for the star shell (worldRadius - 15000 = 25000) and for
     * the planet placement.
     */
    private static int worldRadius = 40000;

    /**
     * Sky sphere scale, 2 × 40000 + 100 = 80100. Because drawSphere builds a sphere of radius 0.5,
     * the drawn sky has radius 40050, and the far plane is set at 80100 + 20000.
     */
    private static int skyRadius = (worldRadius << 1) + 100;

    /**
     * Cleared by shutdown. The frame loop checks it only at the top of each iteration.
     */
    static boolean running = true;

    private static boolean upHeld = false;

    /**
     * True only when a headset was requested and initOculus succeeded. It switches rendering to
     * two eyes, the warp pass and head tracking.
     */
    static boolean vrMode = false;

    /**
     * True while P is held, and from the start in test mode. runGame starts music only when it is
     * false.
     */
    private static boolean paused;

    private static boolean browserOpened;

    private static boolean shadingKeyHeld;

    private static boolean flatShading = true;

    private static boolean nextScreenKeyHeld;

    private static boolean soundToggleHeld;

    /**
     * Gates every alSourcePlay in this class. The M key flips it and starts or stops the looping
     * sources to match.
     */
    static boolean soundEnabled = true;

    private static boolean testKeyHeld;

    private static boolean muteKeyHeld;

    /**
     * When true, speak returns without starting a thread. K toggles it.
     */
    static boolean muted;

    private static boolean poemKeyHeld;
    
    /**
     * Set from the third launch argument, default 1; the constructor replaces -1 with 1 for a
     * headset and 2 otherwise.
     */
    static int shipMode = -1;

    private static boolean swapControlsHeld;
    
    private static boolean recenterKeyHeld;

    static boolean swapControls;

    private static boolean debugOverlay = false;

    /**
     * Latches let another input path hold thrust, fire, boost, recenter and the arrows. The frame
     * loop treats each one as if its key were down.
     */
    static boolean thrustLatch;

    static boolean fireLatch, recenterLatch, boostLatch, upLatch, downLatch, leftLatch, rightLatch;

    /**
     * Set by every input change that alters what other clients see. drawScene sends one state line
     * and clears it, so several changes in one frame produce a single message.
     */
    static boolean stateDirty;

    private static boolean invertKeyHeld;

    private static boolean invertPitch;

    private static boolean flipKeyHeld;

    private static boolean fullscreenKeyHeld;

    /**
     * True between a boost press and its release or energy cutoff. It slows the shake decay,
     * blocks firing and keeps the warp loop following the ship.
     */
    private static boolean boosting;

    /**
     * True while the engine_sound_2 loop (source 13) plays for thrust. The M toggle restarts or
     * stops that source only when this is set.
     */
    static boolean laserLooping;

    private static boolean micOffKeyHeld;

    private static boolean micOnKeyHeld;

    private static boolean supersampleKeyHeld;

    private static boolean keyThreeHeld;

    /**
     * Head orientation relative to the ship: the inverse ship rotation times the tracked head
     * pose. It drives the camera matrix, the per-eye offset, the listener orientation and the IPD
     * frame.
     */
    static Quaternion riftOrientation = new Quaternion();
    
    /**
     * Frames of camera shake left. setJitterScale sets it together with boostScale, and
     * jitterPosition counts it down; jitterPosition only runs while the value is above 0.
     */
    private static int boostFrames;
    
    /**
     * While boosting, boostFrames drops once every 11 frames; this counter runs from 10 down to -1
     * between drops.
     */
    private static int boostTicks;
    
    /**
     * Divisor for shake offsets, fixed at the starting frame count, so offsets shrink as
     * boostFrames, the random range, falls.
     */
    private static int boostScale;

    /**
     * Repeat counters for the IPD and zoom keys. A press acts when its counter is at or below 0
     * and reloads it (25 for IPD, 15 for zoom). The counter then falls by one each frame, so
     * holding a key repeats its step every 25 or 15 frames.
     */
    private static int ipdPlus;

    private static int ipdMinus;

    private static int zoomPlus;

    private static int zoomMinus;

    /**
     * Stored per host in Preferences. It is sent at login and appended to the page opened by J.
     */
    private static String accountKey;

    /**
     * 0 when neither arrow is held, 1 when left was pressed first and 2 when right was. It picks
     * which arrow is evaluated last, and that arrow's rollInput is the one that stands.
     */
    private static int turnMode = 0;

    /**
     * Half the length of the scaled shield (type 8) half-size vector. Shooters nearer the origin
     * than this cannot launch.
     */
    static float shipDimension = 0.0f;

    /**
     * Chosen at random in main as 1 or 4 and given to type 6 ships by applyBoost. A ship's variant
     * above 0 marks it as docked on the head ship, and variant - 1 indexes shipMeshes.
     */
    private static int variant;

    /**
     * 0 when idle, 1 after the sun event and 2 after the kind -1 roll event. onMessage announces
     * and clears it at round end.
     */
    private static int killedState;

    /**
     * 0 without a headset; otherwise 1, 2 or 3 from initOculus. It selects panel size, refresh
     * rate, field of view, padding and scissor positions.
     */
    private static int vrModel;

    /**
     * 1000 while TAB is held. In headset mode it widens both viewports by 1000 px around their
     * centres; on the desktop it turns the camera backwards.
     */
    private static int viewShift = 0;

    /**
     * Whether the eyes render into the offscreen texture and go through the warp shader. Every
     * successful headset init turns it on, and LSHIFT toggles it.
     */
    private static boolean superSample = false;

    /**
     * Pixel shift applied to both eye viewports, clamped to [-100, 100]. It is spoken as ipdBase +
     * offset / 10 mm, so base 63.5 with offset -35 reads as 60 millimeters.
     */
    private static int ipdOffset = 0;

    /**
     * Time of the last IPD key step, or 0. While it is non-zero the eyes share one camera position
     * and the calibration frame is drawn; 3 seconds after the last step the new value is spoken
     * and this is cleared.
     */
    private static long ipdChangeTime;

    /**
     * Base value of the spoken IPD; every headset model sets it to 63.5.
     */
    private static float ipdBase;

    /**
     * Scales the per-eye offset, so 0 removes stereo separation; it is kept within [0, 50]. Aim
     * lines and the local shots are drawn only while it is at most 3.
     */
    private static float zoom = 1;

    /**
     * Written to rollInput by the left and right keys; pitchRate is written to pitchInput by up
     * and down.
     */
    public static float baseTurnRate = 1.8e-9f;

    public static float pitchRate = 1.8e-9f;

    /**
     * Numerator of timeScale. At a smoothed frame time of 16,666,666 ns, timeScale is about 15.
     */
    static float baseTime = 250000000f;

    /**
     * baseTime divided by the smoothed frame time, recomputed every frame. cooldownFrames is half
     * of it.
     */
    public static float timeScale = 0;

    /**
     * Frames between shots for every ship; at timeScale 15 it is 7.
     */
    private static int cooldownFrames = 0;

    /**
     * Thrust written by S. drawScene divides speed by frameNanos and then by this value to get
     * engine gain and the energy ratio, so a ship at this rate scores 1.
     */
    public static float baseThrust = 7.5e-8f;

    /**
     * Energy drained per nanosecond while fast (tripled), and the speed nudge given to a stopped
     * ship that collides.
     */
    public static float baseDistDec = 5e-9f;

    /**
     * Thrust value that means boosting. onMessage compares remote thrust with it by exact
     * equality, so senders must write this exact float.
     */
    static float boostThreshold = 1.75e-7f;

    static float dragRate = 1.0e-7f;

    static float energyRate = 6.0e-9f;

    static int worldSize = 10000000;

    /**
     * Energy floor. Boost needs distance above it, drained energy stops at it, and a shooter at or
     * below it plays energy_low once.
     */
    static int boostDistance = 100;

    /**
     * Team type from the login reply; offline, ids 1 and 2 get 1 and id 3 gets 6. It becomes the
     * local ship's type and decides "ally" or "enemy" in join announcements.
     */
    private static int playerType;

    /**
     * Every ship by id text, the local one included. ConcurrentSkipListMap iterators do not throw
     * ConcurrentModificationException when onMessage adds a ship during drawScene's loops, and
     * they visit keys in string order.
     */
    static Map ships = new ConcurrentSkipListMap();

    /**
     * 1000 sky points built once in runGame; lower is the position, upper the colour, height the
     * point size and width the current twinkle.
     */
    private ArrayList<Bounds> stars;

    /**
     * Receives server lines on its own thread and passes them to onMessage. While it is null,
     * drawScene never sends state.
     */
    static TextLinkClient pullClient;

    static Ship localShip = new Ship(0, 0f, 0f, 0f); // stands in until the login names the player

    /**
     * Four floats (x, y, z, w) passed to GL_POSITION of light 0.
     */
    private FloatBuffer lightPosition = BufferUtils.createFloatBuffer(4);

    /**
     * Stays null when its construction fails in main. onMessage skips name handling in that case.
     */
    private static VoiceHub voiceHub;

    static Random random = new Random();

    Decoder decoder = new Decoder();

    private static int planetList;

    private static int skyList;

    private static int moonList;

    private static int fighterList;

    static int sunList;

    static int boulderList;

    static int headShipList;

    /**
     * One OpenAL buffer per sound name, filled by loadSound.
     */
    private static IntBuffer soundBuffers;

    /**
     * One OpenAL source per sound name, at the same index as its buffer.
     */
    static IntBuffer soundSources;

    private static GraphicsDevice[] screenDevices;

    private static DisplayMode displayMode;

    private static java.awt.DisplayMode awtDisplayMode;

    private Rectangle[] screenBounds;

    /**
     * The frame that holds the canvas LWJGL renders into. moveToNextScreen repositions it.
     */
    static JFrame window;

    /**
     * Starts as the first screen device's size, or aeon.width × aeon.height when both are
     * positive. In headset mode it is replaced by the panel size; the desktop window uses half of
     * it.
     */
    static int screenWidth;

    static int screenHeight;

    /**
     * Index of the screen the headset window was last placed on. 0 or less makes the next search
     * start from the last device.
     */
    private static int primaryScreen;

    /**
     * True only when launched with no arguments. It gates file updates, login, error upload and
     * the T test key.
     */
    private static boolean online;

    /**
     * Set when a new client jar was downloaded. main stops right after initDisplay.
     */
    private static boolean patchPending;

    /**
     * Session value taken from the login reply's Set-Cookie and sent on file and error requests.
     */
    static String cookie;

    /**
     * Display rate used for Display.sync on the desktop and as the frame target tickFps aims for.
     */
    private int refreshRate;

    public static String resourceDir;

    private static ImageIcon iconCache = null;

    private static boolean fullscreen = false;

    private static String osName;

    /**
     * Smoothed frame duration in nanoseconds, starting at 10. drawScene passes it as frameNanos to
     * every update, move and drain.
     */
    private static long frameTime = 10;

    private FloatBuffer shininessBuffer;

    private FloatBuffer dimMaterial;

    private FloatBuffer brightMaterial;

    /**
     * Z offset applied after the head rotation, and subtracted from the z of local gun and
     * aim-line positions. A field of view above 120 with a headset sets it to 100.
     */
    static int cameraOffset = 0;

    private static Canvas canvas;

    /**
     * Headset sync rate. It starts at refreshRate and tickFps moves it by one per second to hold
     * the counted fps at refreshRate.
     */
    private int targetRate;

    /**
     * Uniform locations in the warp program. They are filled only in headset mode and used by
     * drawEyeQuad.
     */
    private int lensCenterLoc;

    private int screenCenterLoc;

    private int scaleLoc;

    private int scaleInLoc;

    private int warpParamLoc;

    /**
     * The four HmdWarpParam coefficients, in polynomial order k0 + k1 r² + k2 r⁴ + k3 r⁶ of the
     * squared radius.
     */
    private static float warpK0 = 0.95f, warpK1 = 0.22f, warpK2 = 0.24f, warpK3 = 0f;

    /**
     * Selectors for drawAimLine: the left gun, the right gun and the centre line above the ship.
     */
    private static int sideLeft = 1, sideRight = 2, sideCenter = 3;

    /**
     * System.nanoTime of the previous measureFrameTime call.
     */
    private long lastNanos;

    /**
     * tickFps uses this as the start of its one-second window and advances it by 1e9 ns each
     * window; measureFrameTime also raises it to any larger frame diff.
     */
    private long maxFrameNanos;

    private static int frameCounter;

    /**
     * Frames counted in the last one-second window. It is sent in field 12 of each state line.
     */
    static int fps;

    /**
     * Fixed scene objects. drawScene updates the sun, mothership and spawner only in the
     * simulating pass and renders them in both; the station only serves as a collision target.
     */
    private static Ship sun = new Ship(2, 0f, 0f, 0f);

    /**
     * Replaced by onMessage when the key -1 ship first arrives. Docked ships are placed relative
     * to its position and rotation every frame.
     */
    static Ship headShip = new Ship(3, 0f, 0f, 0f);

    private static Ship station = new Ship(4, 0f, 0f, 0f);

    private static Ship spawner = new Ship(8, 0f, 0f, 0f);

    private static Ship mothership = new Ship(7, 0f, 0f, 0f);

    private static boolean fogEnabled = true;

    /**
     * Created lazily on the first dirty frame, together with sendQueue, and woken with notify
     * after each enqueue.
     */
    static Thread sendThread;

    static ConcurrentLinkedQueue sendQueue;

    // ***************
    // OCULUS

    private static OculusRift rift;

    /**
     * OpenVR system function table, or null when OpenVR did not initialise. updateVrHead returns
     * early while it is null.
     */
    private static VR_IVRSystem_FnTable vrSystem;

    /**
     * Pose array handed to OpenVR. Auto read and write are disabled, so fields are read explicitly
     * with readField.
     */
    private static TrackedDevicePose_t.ByReference posesReference;

    private static TrackedDevicePose_t[] devicePoses;

    private static int renderPoseIndex;

    /**
     * Edge of the square per-eye viewport in pixels. It is set per model by initOculus and widened
     * by padX in runGame.
     */
    private static int sceneSize;

    /**
     * X at which the right eye's viewport starts, before padX and the IPD shift are added.
     */
    private static int rightEyeViewportStartX;

    /**
     * Y of both eye viewports, raised by 20 on model 1 and 10 otherwise in runGame.
     */
    private static int sceneStartY;

    /**
     * Scratch matrix for the OpenVR head pose; the bottom entries are reset on every valid pose.
     */
    private static Matrix4f poseMatrix = new Matrix4f();

    // ***************
    // SPEAKER

    static MaryInterface narrator;

    private static Thread renderThread;

    /**
     * Four facets indexed by variant - 1. Their normal and centre place docked ships around the
     * head ship.
     */
    static Facet[] shipMeshes = new Facet[4];

    static int shipMeshCount;

    /**
     * Shorthand that always writes to the log file as well.
     */
    private static void log( Object msg ) {
    	log(msg, true);
    }

    /**
     * Prints to standard output, or prints the stack trace for a Throwable. With write set, it
     * also appends to logStream: plain messages get a "yy/MM/dd HH:mm:ss" stamp and a flush, and
     * Throwables get their stack trace. logStream must be open, so the first call with write set
     * has to follow main's setup.
     */
    private static void log( Object msg, boolean write ) {

    	if ( msg instanceof Throwable ) {
    		((Throwable) msg).printStackTrace();
    	} else {
    		System.out.println(msg);
    	}

    	if ( !write ) {
    		return;
		}

    	if ( msg instanceof Throwable ) {
    		((Throwable) msg).printStackTrace(logStream);
    	} else {
    		String date = new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
    		logStream.println(date + " " + msg);
    		logStream.flush();
    	}
    } // log

    /**
     * Starts the client. args[0] is the account id (default "0"), args[1] the headset flag
     * (default true), args[2] shipMode (default 1), and args[3] and args[4] the window position,
     * used only when five or more arguments are given. Setup exceptions are reported and
     * announced; Errors are only printed.
     */
    public static void main( final String[] args ) {
        try {

            System.setProperty("log.tofile", "false");
            System.setProperty("log4j.logger.marytts", "");

            // Picks the docking variant once per run, either 1 or 4, which applyBoost later gives
            // to type 6 ships.
            variant = Aeon.random.nextBoolean() ? 1 : 4;

            // *******
            // LOAD OS

            Aeon.resourceDir = System.getProperty("user.dir");
            // Both the resource directory and log.txt are resolved one level up when the working
            // directory ends in bin, matching openResource's root. The log is truncated on each
            // start.
            if ( Aeon.resourceDir.endsWith("bin") ) {
                Aeon.resourceDir = "../res/";
                Aeon.logStream = new PrintStream(new FileOutputStream("../log.txt", false));
            } else {
                Aeon.resourceDir = "res/";
                Aeon.logStream = new PrintStream(new FileOutputStream("log.txt", false));
            }

            try {
                // A missing native OpenVR library is only printed. initOculus later fails on that
                // path and returns false.
                System.loadLibrary("openvr_api");
            } catch (Error e) {
                System.out.println("OpenVR not found!");
            }

            // ***********
            // LOAD MODE

            String accountId = "0";
            // -1 means no window position was given, and runGame then centres the window.
            int posX = -1;
            int posY = -1;
            // always start with VR if available
            boolean vr = true;

            if ( args.length > 0 ) {
                accountId = args[0];
            } else {
                Aeon.log("running as application", true);
            }

            if ( args.length > 1 ) {
                vr = Boolean.parseBoolean(args[1]);
            }

            if ( args.length > 2 ) {
                Aeon.shipMode = Integer.parseInt(args[2]);
            } else {
                Aeon.shipMode = 1;
            }

            if ( args.length > 4 ) {
                posX = Integer.parseInt(args[3]);
                posY = Integer.parseInt(args[4]);
            }

            // Any argument at all makes the run offline: no file updates, no login and no error
            // upload.
            Aeon.online = args.length == 0;

            // The constructor opens OpenAL and tries the headset, so it must come before
            // initDisplay, which reads vrModel to choose the refresh rate.
            Aeon game = new Aeon(accountId, vr);

            // ************
            // START WINDOW

            int desiredWidth = Integer.parseInt(System.getProperty("aeon.width", "0"));
            // Both aeon.width and aeon.height must be positive to replace the detected screen
            // size; otherwise they are ignored.
            int desiredHeight = Integer.parseInt(System.getProperty("aeon.height", "0"));

            System.out.println(desiredWidth + " " + desiredHeight);

            // Returns false only when the update check could not reach the host.
            boolean initialized = game.initDisplay(desiredWidth, desiredHeight);

            // Speech setup runs on its own thread so loading the voice does not block startup.
            new Thread(new MaryInitializer()).start();

            // After a jar download the user has already been asked to restart, so no window or
            // thread is started.
            if ( Aeon.patchPending ) {
                return;
            }

            if ( !initialized ) {
                Aeon.showMessage("Error", "Server not there. (1) " + Aeon.host, true);
                return;
            }

            // Window coordinates are passed through to the render thread's runnable; -1 means
            // centre the window.
            Aeon.renderThread = new Thread(new ServerConnector(game, posX, posY), "Render Thread");
            Aeon.renderThread.start();

            new Thread(new GamepadPoller(game), "Controller Thread").start();

            try {
                // Voice chat is optional. Any Throwable, including a missing audio line, leaves
                // voiceHub null and the game continues.
                Aeon.voiceHub = new VoiceHub();

            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // The report is uploaded only when online. vocal true also shows a dialog and speaks.
            e.printStackTrace();
            try {
                Aeon.reportError("main", e, true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a failure. When online, it POSTs the message, the stack trace and the lower-cased OS
     * name to the host's error endpoint with the session cookie and a 500 ms connect timeout. It
     * then leaves fullscreen and waits one second before any dialog. With vocal set, it shows
     * "Report failed." when nothing was sent, "Report was sent." on a 200 answer and nothing for
     * other answers, then speaks. Anything thrown on the way is rethrown unchecked.
     */
    static void reportError( String message, Throwable ex, boolean vocal ) {
        try {
            HttpURLConnection c = null;
            if ( Aeon.online ) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    String os = System.getProperty("os.name").toLowerCase();

                    ex.printStackTrace(pw);
                    pw.println(" " + os);
                    String error = message + "\n" + sw.toString();
                    final String path = "http://" + Aeon.host + "/error";
                    URL url = new URL(path);
                    c = (HttpURLConnection) url.openConnection();
                    c.addRequestProperty("Cookie", Aeon.cookie);
                    c.addRequestProperty("Content-length", error.length() + "");
                    c.setRequestMethod("POST");
                    c.setConnectTimeout(500);
                    c.setDoOutput(true);

                    ByteArrayInputStream in = new ByteArrayInputStream(error.getBytes());
                    OutputStream oos = c.getOutputStream();
                    Aeon.copyStream(in, oos);
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Leaves fullscreen first so the dialog shown below is not hidden behind the
            // full-screen display.
            if ( Display.isFullscreen() ) {
                try {
                    Aeon.toggleFullscreen();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ( vocal ) {
                // c is null both offline and when the upload failed before the connection was
                // opened.
                if ( c == null ) {
                    ex.printStackTrace();
                    Aeon.showMessage("Error", "Report failed.", vocal);
                } else if ( c.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    Aeon.showMessage("Error", "Report was sent.", vocal);
                }
            }
            if ( vocal ) {
                Aeon.speak("<prosody pitch=\"65.41Hz\">an error occured.</prosody>");
            }
        } catch (Throwable x) {
            // rethrow lets the checked exceptions from getResponseCode and sleep leave a method
            // that declares none.
            throw rethrow(x);
        }
    } // reportError

    /**
     * Sizes the screen from the first device and picks refresh rates, then, when online, reads
     * host.txt and refreshes the client jar, read.txt and host.txt from the server. It returns
     * false only when the jar or read.txt request timed out, was refused or the host was unknown;
     * other IO errors propagate to main.
     */
    private boolean initDisplay( int width, int height ) throws IOException {
        Aeon.awtDisplayMode = (Aeon.screenDevices = GraphicsEnvironment
                .getLocalGraphicsEnvironment().getScreenDevices())[0].getDisplayMode();
        // get the primary display
        Aeon.screenWidth = Aeon.screenDevices[0].getDisplayMode().getWidth();
        // width and height override the detected size only when both are positive.
        Aeon.screenHeight = Aeon.screenDevices[0].getDisplayMode().getHeight();
        if ( width > 0 && height > 0 ) {
            Aeon.screenWidth = width;
            Aeon.screenHeight = height;
        }
        this.refreshRate = Aeon.awtDisplayMode.getRefreshRate();
        Aeon.log("Hz " + Aeon.awtDisplayMode.getRefreshRate(), true);
        // if this method fails returned value is zero
        if ( this.refreshRate == 0 ) {
            // A rate of 0 or anything below 30 becomes 60. A headset model then overrides the
            // result: 120 for model 1, 150 for model 2 and 180 for model 3.
            this.refreshRate = 60;
        }

        if ( this.refreshRate < 30 ) {
            this.refreshRate = 60;
        }

        if ( Aeon.vrModel == 1 ) {
            this.refreshRate = 120;
        }

        if ( Aeon.vrModel == 2 ) {
            this.refreshRate = 150;
        }

        if ( Aeon.vrModel == 3 ) {
            this.refreshRate = 180;
        }

        // targetRate starts equal to refreshRate, and tickFps then adjusts it by one per second in
        // headset mode.
        this.targetRate = this.refreshRate;

        System.out.println("VR " + Aeon.vrModel + " " + Aeon.vrMode + " " + this.refreshRate);

        // Only online runs read host.txt, and they read it before refreshing it, so a host change
        // from the server takes effect on the next launch.
        if ( Aeon.online ) {
            try {
                String root = null;
                if ( System.getProperty("user.dir").endsWith("bin") ) {
                    root = "../";
                } else {
                    root = "";
                }
                final RandomAccessFile file = new RandomAccessFile(new File(root + "host.txt"), "r");
                final String path = file.readLine();
                file.close();
                Aeon.host = path;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The streams are opened only so that openResource downloads newer copies; a null
            // stream from a missing file is skipped when the block closes.
            try ( FileInputStream jar = openResource("bin/aeon.jar", true);
                  FileInputStream read = openResource("read.txt", true) ) {
            } catch (SocketTimeoutException e) {
                return false;
            } catch (ConnectException e) {
                return false;
            } catch (UnknownHostException e) {
                return false;
            }

            // Any failure refreshing host.txt is ignored, because the host for this run was
            // already read.
            try ( FileInputStream hostFile = openResource("host.txt", true) ) {
            } catch (Exception e) {}
        }
        return true;
    }

    public static void resetQuipTimer() {
        Aeon.winQuipTime = System.currentTimeMillis();
        scheduleQuipIn(10);
    }

    /**
     * Same as scheduleQuipIn(10): the next automatic quip comes 20 to 29 seconds from now.
     */
    private static void scheduleQuip() {
        scheduleQuipIn(10);
    }

    /**
     * Sets nextQuipTime to now plus seconds plus 0 to 9 random seconds; the frame loop adds
     * another 10 seconds. scheduleQuipIn(9999999) therefore silences automatic quips for well over
     * a hundred days.
     */
    private static void scheduleQuipIn( int seconds ) {
        Aeon.nextQuipTime = System.currentTimeMillis() + (seconds + Aeon.random.nextInt(10)) * 1000;
    }

    /**
     * Loads the first requested icon and caches it. Once cached, later calls return that icon
     * whatever name they pass. A missing resource makes available() throw IOException, which is
     * printed, and the method returns null.
     */
    public static ImageIcon loadIcon( String name ) {
        if ( Aeon.iconCache == null ) {
            try {
                BufferedInputStream s = new BufferedInputStream(
                        Aeon.class.getResourceAsStream(name));
                if ( s.available() > 0 ) {
                    byte[] b = new byte[s.available()];
                    s.read(b);
                    Aeon.iconCache = new ImageIcon(Toolkit.getDefaultToolkit().createImage(b));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return Aeon.iconCache;
    }

    /**
     * Switches between fullscreen and a half-size window. Leaving fullscreen resizes the display
     * to half the screen, releases the mouse and resets the viewport and scissor. Entering it
     * searches for a fullscreen-capable mode exactly matching screenWidth × screenHeight. If none
     * matches, the display is left unchanged, but the flag still becomes true.
     */
    private static void toggleFullscreen() throws LWJGLException {
        if ( Aeon.fullscreen ) {
            Display.setDisplayMode(new DisplayMode(Aeon.screenWidth / 2, Aeon.screenHeight / 2));
            Display.setFullscreen(false);
            Mouse.setGrabbed(false);
            GL11.glViewport(0, 0, Aeon.screenWidth / 2, Aeon.screenHeight / 2);
            GL11.glScissor(0, 0, Aeon.screenWidth / 2, Aeon.screenHeight / 2);
            Aeon.fullscreen = false;
        } else {
            DisplayMode[] modes = Display.getAvailableDisplayModes();
            DisplayMode desktopDisplayMode = Display.getDesktopDisplayMode();
            int ideal = -1;

            int bitDepth = -1;
            int rate = -1;

            // outside windows stay with the desktop depth and frequency
            if ( Aeon.osName.indexOf("win") == -1 ) {
                // Outside Windows, only a mode with the desktop's exact bit depth and frequency
                // qualifies; the last such match in the list wins.
                bitDepth = desktopDisplayMode.getBitsPerPixel();
                rate = desktopDisplayMode.getFrequency();
            }

            for ( int i = 0; i < modes.length; i++ ) {
                if ( modes[i].getWidth() == Aeon.screenWidth &&
                     modes[i].getHeight() == Aeon.screenHeight && modes[i].isFullscreenCapable() ) {
                    Aeon.log(i + " " + modes[i].getWidth() + " " + Aeon.screenWidth + " " + modes[i].getHeight()
                            + " " + Aeon.screenHeight + " " + modes[i].getBitsPerPixel() + " "
                            + Aeon.screenDevices[0].getDisplayMode().getBitDepth() + " "
                            + modes[i].getFrequency() + " "
                            + Aeon.screenDevices[0].getDisplayMode().getRefreshRate(), true);
                    if ( Aeon.osName.indexOf("win") == -1 ) {
                        if ( bitDepth == modes[i].getBitsPerPixel() && rate == modes[i].getFrequency() ) {
                            ideal = i;
                        }
                    } else {
                        // On Windows, depth and rate start at -1, and a mode wins when it beats
                        // the best depth without lowering the rate, or beats the rate without
                        // lowering the depth. Modes (32, 60), (32, 75) and (16, 85) end at (32,
                        // 75), because the last one lowers the depth.
                        if ( bitDepth < modes[i].getBitsPerPixel() && rate <= modes[i].getFrequency() ) {
                            bitDepth = modes[i].getBitsPerPixel();
                            rate = modes[i].getFrequency();
                            ideal = i;
                        }
                        if ( rate < modes[i].getFrequency() && bitDepth <= modes[i].getBitsPerPixel() ) {
                            rate = modes[i].getFrequency();
                            bitDepth = modes[i].getBitsPerPixel();
                            ideal = i;
                        }
                    }
                }
            }

            // The mouse is grabbed only when a mode is actually applied.
            if ( ideal >= 0 ) {
                Aeon.displayMode = modes[ideal];
                Aeon.log(ideal, true);
                Mouse.setGrabbed(true);
                Display.setDisplayModeAndFullscreen(modes[ideal]);
                GL11.glViewport(0, 0, Aeon.screenWidth, Aeon.screenHeight);
                GL11.glScissor(0, 0, Aeon.screenWidth, Aeon.screenHeight);
            }
            Aeon.fullscreen = true;
        }
    } // toggleFullscreen

    /**
     * Returns a random offset of random sign with magnitude nextInt(range) / boostScale, capped at
     * limit. range must be positive or nextInt throws IllegalArgumentException, which is why
     * jitterPosition runs only while boostFrames is above 0.
     */
    private static float randomOffset( float limit, int range ) {
        float offset = (float) Aeon.random.nextInt(range) / Aeon.boostScale;

        if ( offset > limit ) {
            offset = limit;
        }
        return (Aeon.random.nextBoolean() ? 1 : -1) * offset;
    }

    private static void setJitterScale(long time, int baseScale) {
        // Sets both the shake length and its divisor to baseScale / time. At frame time 16,666,666
        // ns with baseScale 500,000,000 this gives 30: about half a second of shake, or about 330
        // frames while boosting.
        Aeon.boostScale = Aeon.boostFrames = (int) (1 / (float) time * baseScale);
    }
    
    /**
     * Fills position with a fresh random shake offset for each axis and counts the shake down.
     * Offsets are capped at 0.5, or 0.2 while boosting. With scale 30 and 30 frames left, nextInt
     * reaches 29 and 29 / 30 is capped to 0.5, while with 3 frames left the largest offset is 2 /
     * 30.
     */
    private void jitterPosition( Vector3f position ) {
    	
        float limit = 0.5f;
    
        if ( Aeon.boosting ) {
            limit = 0.2f;
        }
    
        position.x = randomOffset(limit, Aeon.boostFrames);
        position.y = randomOffset(limit, Aeon.boostFrames);
        position.z = randomOffset(limit, Aeon.boostFrames);
    
        // while boosting the shake fades out ten times slower
        if ( Aeon.boosting ) {
            // boostTicks goes from 10 down to -1 before boostFrames drops, so while boosting each
            // shake step lasts 11 frames.
            Aeon.boostTicks--;
            if ( Aeon.boostTicks < 0 ) {
                Aeon.boostTicks = 10;
                Aeon.boostFrames--;
            }
        } else {
            Aeon.boostFrames--;
        }
    
        // On the last frame the offset is zeroed, so the camera returns exactly to rest.
        if ( Aeon.boostFrames == 0 ) {
            position.z = 0f;
            position.y = 0f;
            position.x = 0f;
        }
    }

    /**
     * Moves the headset window to the next screen whose bounds equal the panel size, searching
     * downward from the screen before the current one. Screen 0 is always accepted. With three
     * screens where only screen 1 matches, successive calls pick 1, then 0, then 1 again.
     * screenBounds must already be allocated, as runGame does before the first call.
     */
    private void moveToNextScreen() {
        if ( Aeon.primaryScreen <= 0 ) {
            Aeon.primaryScreen = Aeon.screenDevices.length;
        }
        int w = 1280;
        int h = 800;

        if ( Aeon.vrModel == 2 ) {
            w = 1920;
            h = 1080;
        }

        if ( Aeon.vrModel == 3 ) {
            w = 2160;
            h = 1200;
        }

        for ( int i = Aeon.primaryScreen - 1; i >= 0; i-- ) {
            this.screenBounds[i] = Aeon.screenDevices[i].getDefaultConfiguration().getBounds();
            Aeon.log(w + " " + h + " " + this.screenBounds[i], true);
            // The i == 0 test guarantees the search ends on some screen even when none has the
            // panel size.
            if ( i == 0 || this.screenBounds[i].getWidth() == w && this.screenBounds[i].getHeight() == h ) {
                Aeon.window.setLocation((int) this.screenBounds[i].getX(), (int) this.screenBounds[i].getY());
                Aeon.primaryScreen = i;
                break;
            }
        }
    }

    /**
     * Only type 6 ships are affected. They are filled to full energy (Ship.limit), marked as not
     * having played the low-energy cue, and given the run's docking variant, which attaches them
     * to the head ship.
     */
    static void applyBoost( Ship ship ) {
        if ( ship.type == 6 ) {
            ship.distance = Ship.limit - 1;
            ship.soundPlayed = false;
            ship.variant = Aeon.variant;
            ship.distance = Ship.limit;
        }
    }

    /**
     * Fetches the info log length and, when it is above 1, reads, logs and reports false. GL
     * counts the terminating null in the length, so a length of 1 or 0 means an empty log and
     * true.
     */
    private static boolean checkShaderLog( int glObject ) {
        IntBuffer intBuffer = BufferUtils.createIntBuffer(1);
        GL20.glGetShader(glObject, GL20.GL_INFO_LOG_LENGTH, intBuffer);

        int size = intBuffer.get();
        if ( size > 1 ) {
            ByteBuffer infoLog = BufferUtils.createByteBuffer(size);
            intBuffer.flip();
            GL20.glGetShaderInfoLog(glObject, intBuffer, infoLog);
            byte[] infoBytes = new byte[size];
            infoLog.get(infoBytes);
            String out = new String(infoBytes);
            Aeon.log("Info log:\n" + out, true);
            return false;
        } else {
            return true;
        }
    } // checkShaderLog

    /**
     * Loads sounds and meshes behind a progress dialog, opens the window, builds display lists and
     * stars, logs in, builds the local ship and starts the pull client. It then sets up
     * projection, the optional supersample target and lighting, and runs the frame loop until
     * running is cleared. Every Throwable leaves through rethrow, including the T key's test
     * exception.
     */
    public final void runGame( int windowX, int windowY ) {
        try {

            // **************
            // LOAD SOUND

            JProgressBar progressBar = new JProgressBar(0, soundNames.length + modelNames.length - 1);

            // The bar's maximum is soundNames.length + modelNames.length - 1 = 33. That equals 24
            // sound steps plus 9 model steps, because models start at index 1.
            InfoDialog dlg = new InfoDialog(progressBar);
            dlg.requestFocus();
            dlg.requestFocusInWindow();

            for ( int i = 0; i < soundNames.length; i++ ) {
                loadSound(i, soundNames[i], Aeon.online);
                progressBar.setValue(progressBar.getValue() + 1);
            }

            // Looping sources keep playing until stopped, so the M toggle and the key handlers
            // must stop them explicitly.
            AL10.alSourcei(Aeon.soundSources.get(2), AL10.AL_LOOPING, AL10.AL_TRUE); // laser pass
            AL10.alSourcei(Aeon.soundSources.get(6), AL10.AL_LOOPING, AL10.AL_TRUE); // engine
            AL10.alSourcei(Aeon.soundSources.get(9), AL10.AL_LOOPING, AL10.AL_TRUE); // star rotation
            AL10.alSourcei(Aeon.soundSources.get(13), AL10.AL_LOOPING, AL10.AL_TRUE); // second engine
            AL10.alSourcei(Aeon.soundSources.get(15), AL10.AL_LOOPING, AL10.AL_TRUE); // warp loop
            AL10.alSourcei(Aeon.soundSources.get(19), AL10.AL_LOOPING, AL10.AL_TRUE); // frigate engine

            // The reference distance is the distance within which a source plays at full gain. The
            // largest values (295 for asteroid_explode, engine_frigate and core_explode) keep
            // those sounds loud the farthest away.
            AL10.alSourcei(Aeon.soundSources.get(2), AL10.AL_REFERENCE_DISTANCE, 35);
            AL10.alSourcei(Aeon.soundSources.get(3), AL10.AL_REFERENCE_DISTANCE, 55);
            AL10.alSourcei(Aeon.soundSources.get(4), AL10.AL_REFERENCE_DISTANCE, 55);
            AL10.alSourcei(Aeon.soundSources.get(9), AL10.AL_REFERENCE_DISTANCE, 75);
            AL10.alSourcei(Aeon.soundSources.get(10), AL10.AL_REFERENCE_DISTANCE, 45);
            AL10.alSourcei(Aeon.soundSources.get(11), AL10.AL_REFERENCE_DISTANCE, 45);
            AL10.alSourcei(Aeon.soundSources.get(13), AL10.AL_REFERENCE_DISTANCE, 15);
            AL10.alSourcei(Aeon.soundSources.get(14), AL10.AL_REFERENCE_DISTANCE, 15);
            AL10.alSourcei(Aeon.soundSources.get(15), AL10.AL_REFERENCE_DISTANCE, 15);
            AL10.alSourcei(Aeon.soundSources.get(16), AL10.AL_REFERENCE_DISTANCE, 45);
            AL10.alSourcei(Aeon.soundSources.get(17), AL10.AL_REFERENCE_DISTANCE, 295);
            AL10.alSourcei(Aeon.soundSources.get(19), AL10.AL_REFERENCE_DISTANCE, 295);
            AL10.alSourcei(Aeon.soundSources.get(20), AL10.AL_REFERENCE_DISTANCE, 195);
            AL10.alSourcei(Aeon.soundSources.get(21), AL10.AL_REFERENCE_DISTANCE, 45);
            AL10.alSourcei(Aeon.soundSources.get(22), AL10.AL_REFERENCE_DISTANCE, 295);
            AL10.alSourcei(Aeon.soundSources.get(23), AL10.AL_REFERENCE_DISTANCE, 95);

            // star loop
            if ( !Aeon.muted ) {
                // The star_rotation loop plays at the origin from startup unless speech is muted,
                // as it is in test mode.
                AL10.alSource(Aeon.soundSources.get(9), AL10.AL_POSITION, Aeon.fillVectors(null, Aeon.origin));
                AL10.alSourcePlay(Aeon.soundSources.get(9));
            }

            // ***************
            // LOAD MODELS

            Aeon.meshes = new Facet[modelNames.length][];

            // Type 0 has no mesh, so its box is fixed at one unit per axis for projectiles in
            // collides.
            Aeon.shipRadii[0] = new Vector3f(1, 1, 1);

            for ( int i = 1; i < modelNames.length; i++ ) {
                Aeon.meshes[i] = loadMesh("", modelNames[i], Aeon.online);

                // Box half-sizes come from the mesh maxima; fighters of type 1 are doubled, type 6
                // tripled, and everything else grows by 10%.
                Aeon.shipRadii[i] = Aeon.maxExtent(Aeon.meshes[i]);
                if ( i == 1 ) {
                    Aeon.shipRadii[i].scale(2f);
                } else if ( i == 6 ) {
                    Aeon.shipRadii[i].scale(3f);
                } else {
                    Aeon.shipRadii[i].scale(1.1f);
                }
                // Type 8's scaled box length, halved, becomes the shield radius that blocks shots
                // near the origin.
                if ( i == 8 ) {
                    Aeon.shipDimension = Aeon.shipRadii[i].length() / 2;
                }
                progressBar.setValue(progressBar.getValue() + 1);
            }

            Aeon.fontMeshes = new Facet[1][];
            // The font mesh is loaded from res/font/a.raw; if it fails, fontMeshes[0] is null and
            // drawScene skips the font.
            Aeon.fontMeshes[0] = loadMesh("font/", "a", Aeon.online);

            dlg.dispose();
            Aeon.canvas = new Canvas();
            Aeon.window = new JFrame("Aeon");
            // A missing icon makes loadIcon return null, and getImage then throws, ending runGame.
            Aeon.window.setIconImage(Aeon.loadIcon("/icon.gif").getImage());

            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            System.out.println("MAX " + bounds);

            Aeon.window.addWindowListener(new WindowCloser(this));

            // ************
            // START MODE

            // *********
            // RIFT MODE

            if ( Aeon.vrMode ) {
                // The headset window uses the panel resolution of the detected model instead of
                // the desktop size.
                if ( Aeon.vrModel == 1 ) {
                    Aeon.screenWidth = 1280;
                    Aeon.screenHeight = 800;
                }
                if ( Aeon.vrModel == 2 ) {
                    Aeon.screenWidth = 1920;
                    Aeon.screenHeight = 1080;
                }
                if ( Aeon.vrModel == 3 ) {
                    Aeon.screenWidth = 2160;
                    Aeon.screenHeight = 1200;
                }
                Display.setDisplayMode(Aeon.displayMode = new DisplayMode(Aeon.screenWidth, Aeon.screenHeight));

                Aeon.window.setUndecorated(true);
                Aeon.window.getContentPane().add(Aeon.canvas);
                Aeon.window.setVisible(true);

                Aeon.window.setSize(Aeon.screenWidth, Aeon.screenHeight);
                Aeon.window.setMinimumSize(new Dimension(Aeon.screenWidth, Aeon.screenHeight));
                Aeon.canvas.setSize(Aeon.screenWidth, Aeon.screenHeight);
                Aeon.canvas.setMinimumSize(new Dimension(Aeon.screenWidth, Aeon.screenHeight));

                // Rendering goes into the canvas inside the Swing frame, so the frame controls
                // which screen shows the image.
                Display.setParent(Aeon.canvas);

                Display.create();
                Aeon.window.pack();
                Aeon.window.pack();

                // screenBounds is allocated here, before moveToNextScreen writes into it.
                this.screenBounds = new Rectangle[Aeon.screenDevices.length];
                if ( Aeon.screenDevices.length > 1 ) {
                    moveToNextScreen();
                }

                // now the window has been created assign input focus to it
                Aeon.window.requestFocus();
                Aeon.window.requestFocusInWindow();

                Aeon.canvas.requestFocus();
                Aeon.canvas.requestFocusInWindow();

            } else {

                // The desktop window is half the screen in each direction.
                Display.setDisplayMode(Aeon.displayMode = new DisplayMode(Aeon.screenWidth / 2,
                        Aeon.screenHeight / 2));

                Aeon.window.getContentPane().add(Aeon.canvas);
                Aeon.window.setVisible(true);
                Aeon.window.setTitle("Aeon");
                Aeon.window.setResizable(false);
                Aeon.window.setMinimumSize(new Dimension(Aeon.screenWidth / 2, Aeon.screenHeight / 2));
                Aeon.canvas.setSize(Aeon.screenWidth / 2, Aeon.screenHeight / 2);
                Aeon.canvas.setMinimumSize(new Dimension(Aeon.screenWidth / 2, Aeon.screenHeight / 2));

                Display.setParent(Aeon.canvas);
                Display.create();
                Aeon.window.pack();
                Aeon.window.pack();

                if ( windowX >= 0 && windowY >= 0 ) {
                    Aeon.window.setLocation(windowX, windowY);
                } else {
                    // Without a given position, the half-size window is centred: on 1920 × 1080 it
                    // is 960 × 540 at (480, 270).
                    Aeon.window.setLocation(Aeon.screenWidth / 4, Aeon.screenHeight / 4);
                }
            }

            // ******************
            // DISPLAY LISTS

            Aeon.headShipList = GL11.glGenLists(1);
            // Ships that do not change shape are compiled once into display lists; the sphere
            // lists follow after the projection setup.
            GL11.glNewList(Aeon.headShipList, GL11.GL_COMPILE);
            Aeon.headShip.render(true, false, false);
            GL11.glEndList();

            Aeon.sunList = GL11.glGenLists(1);
            GL11.glNewList(Aeon.sunList, GL11.GL_COMPILE);
            Aeon.sun.render(true, false, false);
            GL11.glEndList();

            Aeon.fighterList = GL11.glGenLists(1);
            GL11.glNewList(Aeon.fighterList, GL11.GL_COMPILE);
            new Ship(1, 0f, 0f, 0f).render(true, false, false);
            GL11.glEndList();

            GL11.glGenLists(1);

            GL11.glNewList(Aeon.fighterList, GL11.GL_COMPILE);
            new Ship(6, 0f, 0f, 0f).render(true, false, false);
            GL11.glEndList();

            Aeon.boulderList = GL11.glGenLists(1);

            GL11.glNewList(Aeon.boulderList, GL11.GL_COMPILE);
            new Ship(5, 0f, 0f, 0f).render(true, false, false);
            GL11.glEndList();

            this.stars = new ArrayList<Bounds>();
            // Places 1000 points uniformly on a sphere: a height v uniform in [-1, 1] and an angle
            // u uniform around the axis give the point (√(1 - v²) cos u, v, √(1 - v²) sin u),
            // which is then scaled to radius 25000.
            for ( int i = 0; i < 1000; i++ ) {
                Bounds s = new Bounds();
                // uniform point on a sphere
                double v = 2.0 * Math.random() - 1;
                double u = Math.random() * 2 * Math.PI;
                s.lower.x = (float) (Math.sqrt(1 - Math.pow(v, 2)) * Math.cos(u));
                s.lower.z = (float) (Math.sqrt(1 - Math.pow(v, 2)) * Math.sin(u));
                s.lower.y = (float) v;
                s.lower.scale(Aeon.worldRadius - 15000);
                // Point size is random in [0, 1).
                s.height = (float) Math.random() * 1f;

                // The base colour is 1.75 to 2.0 per channel, and the twinkle adds a value in
                // [-0.75, 0.25).
                float z = 0.25f * (float) Math.random();
                s.upper.x = 1.75f + z;
                s.upper.y = 1.75f + z;
                s.upper.z = 1.75f + z;
                this.stars.add(s);
            }

            // ***************
            // AUTH

            if ( Aeon.online ) {
                // A login failure is reported and announced, but the game continues with the ids
                // it already has.
                try {
                    authenticate();
                    Aeon.log(Aeon.playerId);
                } catch (Exception e1) {
                    Aeon.reportError("auth", e1, true);
                }
            } else {
                // Offline, ids 1 and 2 play type 1 and id 3 plays type 6; any other id keeps type
                // 0.
                if ( Aeon.playerId == 1 ) playerType = 1;
                if ( Aeon.playerId == 2 ) playerType = 1;
                if ( Aeon.playerId == 3 ) playerType = 6;
            }

            // osName is set here, and toggleFullscreen reads it, so fullscreen switching must not
            // happen before this point.
            Aeon.log(Aeon.osName = System.getProperty("os.name").toLowerCase());

            if ( !Aeon.paused ) {
                new Thread(new MusicPlayer(this)).start();
            }

            // Replaces the startup ship with one carrying the final id and type, then stores it
            // under the id text so onMessage and drawScene treat it like every other ship.
            Aeon.localShip = new Ship(Aeon.playerId, 0f, 0f, 0f, Aeon.playerType);

            new Thread(new IpFinder(this)).start();

            applyBoost(Aeon.localShip);
            Aeon.ships.put("" + Aeon.playerId, Aeon.localShip);

            try {
                // The pull client is started only after login, so the field lines replayed during
                // login arrive first. Its failure is logged and leaves pullClient null, which
                // disables sending.
                Aeon.pullClient = new TextLinkClient("" + Aeon.playerId, Aeon.host + "/pull");
                Aeon.pullClient.setListener(this);
                new Thread(Aeon.pullClient).start();
            } catch (Exception e) {
                Aeon.log(Aeon.host);
                e.printStackTrace();
            }

            // Vertical sync is used on the desktop, except for player id 1; headset mode paces
            // frames with Display.sync.
            if ( !Aeon.vrMode ) {
                if ( Aeon.playerId != 1 ) {
                    Display.setVSyncEnabled(true);
                }
            }

            // ******************
            // LOAD GRAPHICS

            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();

            // The desktop aspect ratio; headset mode passes 1 instead because each eye viewport is
            // square.
            float ar = (float) Aeon.screenWidth / Aeon.screenHeight;

            String prop = System.getProperty("aeon.fov");

            // The default field of view is 90, or the value for the headset model (100, 95, 100).
            // aeon.fov overrides both, and a headset run above 120 also pushes the camera back by
            // 100.
            int fov = 90;
            if ( Aeon.vrModel == 1 ) {
                fov = 100;
            }
            if ( Aeon.vrModel == 2 ) {
                fov = 95;
            }
            if ( Aeon.vrModel == 3 ) {
                fov = 100;
            }

            if ( prop != null ) {
                fov = Integer.parseInt(prop);
                if ( Aeon.vrModel > 0 && fov > 120 ) {
                    Aeon.cameraOffset = 100;
                }
            }

            // The near plane is 3 and the far plane is skyRadius + 20000 = 100100, so the sky
            // sphere stays inside the view volume.
            GLU.gluPerspective(fov, Aeon.vrMode ? 1 : ar, 3f, Aeon.skyRadius + 20000);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();

            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glEnable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_COLOR_MATERIAL);
            GL11.glEnable(GL11.GL_CULL_FACE);
            // Flat shading is the start state and matches flatShading being true; G toggles it.
            GL11.glShadeModel(GL11.GL_FLAT);

            int shaderProg = 0;
            int offscreenRenderBuffer = 0;
            int offscreenRenderTexture = 0;

            // ************
            // SUPERSAMPLE

            int padUnitX = 16;
            // Padding units are 16 × 9, or 16 × 10 for model 1 and 18 × 10 for model 3; each is
            // multiplied by 10 into pixels.
            int padUnitY = 9;

            if ( Aeon.vrModel == 1 ) {
                padUnitY = 10;
            }

            if ( Aeon.vrModel == 3 ) {
                padUnitX = 18;
                padUnitY = 10;
            }

            // padX is 160 or 180 and padY 90 or 100. The eye size grows by padX even without a
            // headset, where it is unused.
            int padX = padUnitX * 10;
            int padY = padUnitY * 10;

            Aeon.sceneSize += padX;
            if ( Aeon.vrModel == 1 ) {
                Aeon.sceneStartY += 20;
            } else {
                Aeon.sceneStartY += 10;
            }

            // The distortion shader and the offscreen target are built only with a headset. On the
            // desktop, shaderProg and both offscreen handles stay 0.
            if ( Aeon.vrMode ) {
                Aeon.log("supersample "
                        + (Aeon.screenWidth + padX)
                        + "x" + (Aeon.screenHeight + padY));

                String vs;
                vs = "void main() {\n"
                        + "   gl_TexCoord[0] = gl_MultiTexCoord0;\n"
                        + "   gl_Position = gl_Vertex;\n"
                        + "}";
                // Each texel coordinate is offset from LensCenter, scaled by ScaleIn, multiplied
                // by the HmdWarpParam polynomial in its squared radius and scaled back by Scale.
                // Results outside ScreenCenter ± (0.24, 0.49) are black, and red, green and blue
                // are sampled at three slightly different radial scales.
                String fs = "uniform sampler2D tex;\n"
                        + "uniform vec2 LensCenter;\n"
                        + "uniform vec2 ScreenCenter;\n"
                        + "uniform vec2 Scale;\n"
                        + "uniform vec2 ScaleIn;\n"
                        + "uniform vec4 HmdWarpParam;\n"
                        + "void main() {\n"
                        + "   vec2 theta = (gl_TexCoord[0].xy - LensCenter) * ScaleIn;\n"
                        + "   float rSq = theta.x * theta.x + theta.y * theta.y;\n"
                        + "   vec2 theta1 = theta * (HmdWarpParam.x + HmdWarpParam.y * rSq +"
                        + "            HmdWarpParam.z * rSq * rSq + HmdWarpParam.w * rSq * rSq * rSq);\n"
                        + "   vec2 tc = LensCenter + Scale * theta1;\n"
                        + "   if (any(notEqual(clamp(tc, ScreenCenter - vec2(0.24, 0.49), ScreenCenter + vec2(0.24, 0.49)) - tc, vec2(0.0, 0.0))))\n"
                        + "       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
                        + "   else {\n"
                        + "      float r = texture2D(tex, (((tc - LensCenter) / 1.0) + LensCenter)).r;\n"
                        + "      float g = texture2D(tex, (((tc - LensCenter) / 0.983) + LensCenter)).g;\n"
                        + "      float b = texture2D(tex, (((tc - LensCenter) / 0.962) + LensCenter)).b;\n"
                        + "      gl_FragColor = vec4(r, g, b, 1.0);\n"
                        + "   }"
                        + "}";

                shaderProg = GL20.glCreateProgram();

                // link the program
                int vertShader = 0, fragShader = 0;
                // A failed compile logs the info log and throws, ending runGame.
                vertShader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
                GL20.glShaderSource(vertShader, vs);
                GL20.glCompileShader(vertShader);

                if ( GL20.glGetShader(vertShader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE ) {
                    checkShaderLog(vertShader);
                    throw new RuntimeException("Error creating shader!");
                }

                GL20.glAttachShader(shaderProg, vertShader);

                fragShader = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
                GL20.glShaderSource(fragShader, fs);
                GL20.glCompileShader(fragShader);

                if ( GL20.glGetShader(fragShader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE ) {
                    checkShaderLog(fragShader);
                    throw new RuntimeException("Error creating shader!");
                }

                GL20.glAttachShader(shaderProg, fragShader);

                // The link and validate results are not checked; only compile failures stop the
                // setup.
                GL20.glLinkProgram(shaderProg);
                GL20.glValidateProgram(shaderProg);

                // *******************
                // LINK RENDER TEXTURE

                offscreenRenderBuffer = GL30.glGenFramebuffers();
                // The offscreen target is a framebuffer with a colour texture and a 24-bit depth
                // renderbuffer, both padded by twice the pad on each axis. For model 3 that is
                // 2160 + 360 by 1200 + 200, i.e. 2520 × 1400.
                int depthRenderBuffer = GL30.glGenRenderbuffers();
                offscreenRenderTexture = GL11.glGenTextures();

                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, offscreenRenderBuffer);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, offscreenRenderTexture);
                GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);

                // 0 level is used for color
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, Aeon.screenWidth + (padX << 1),
                        Aeon.screenHeight + (padY << 1), 0, GL11.GL_RGBA, GL11.GL_INT,
                        (ByteBuffer) null);
                // Level 0 of the texture is the colour attachment that the warp pass samples.
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL11.GL_TEXTURE_2D, offscreenRenderTexture, 0);

                // for depth
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthRenderBuffer);
                // The depth storage must match the texture size, or the framebuffer is incomplete.
                GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24,
                        Aeon.screenWidth + (padX << 1), Aeon.screenHeight + (padY << 1));
                GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_RENDERBUFFER, depthRenderBuffer);

                // The default framebuffer is bound again, so nothing draws offscreen until
                // superSample is on and the frame binds the target.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

                // **************
                // UNIFORMS

                this.lensCenterLoc = GL20.glGetUniformLocation(shaderProg, "LensCenter");
                // Uniform locations are looked up once; drawEyeQuad sets their values for each
                // eye.
                this.screenCenterLoc = GL20.glGetUniformLocation(shaderProg, "ScreenCenter");
                this.scaleLoc = GL20.glGetUniformLocation(shaderProg, "Scale");
                this.scaleInLoc = GL20.glGetUniformLocation(shaderProg, "ScaleIn");
                this.warpParamLoc = GL20.glGetUniformLocation(shaderProg, "HmdWarpParam");
            }

            // ******************
            // MORE LISTS

            Aeon.planetList = GL11.glGenLists(1);
            // Unit-diameter spheres in different tints and slice counts: 8 for the planet, 10 for
            // the sky and 6 for the moon.
            GL11.glNewList(Aeon.planetList, GL11.GL_COMPILE);
            drawSphere(1f, 1f, 0.7f, 8, 1f);
            GL11.glEndList();

            Aeon.skyList = GL11.glGenLists(1);
            GL11.glNewList(Aeon.skyList, GL11.GL_COMPILE);
            drawSphere(0.9f, 0.9f, 1f, 10, 1f);
            GL11.glEndList();

            Aeon.moonList = GL11.glGenLists(1);
            GL11.glNewList(Aeon.moonList, GL11.GL_COMPILE);
            drawSphere(0.7f, 1f, 0.7f, 6, 1f);
            GL11.glEndList();

            // ******************
            // LOAD GAME

            long lastFrameNanos = System.nanoTime();

            // Previous-frame key states. Each handler acts on the press edge and again on the
            // release edge by comparing them with the current key.
            boolean thrustKey = false;
            boolean upKey = false;
            boolean downKey = false;
            boolean leftKey = false;
            boolean rightKey = false;
            boolean fireKey = false;
            boolean boostKey = false;

            // Repeat events are off; held keys are detected by polling isKeyDown every frame.
            Keyboard.enableRepeatEvents(false);

            // A tiny non-zero input is enough to keep these fixed objects turning through their
            // updates.
            Aeon.sun.rollInput = 0.0000000001f;

            Aeon.spawner.rollInput = 0.0000000001f;
            Aeon.spawner.pitchInput = 0.0000000001f;

            Aeon.mothership.rollInput = 0.0000000001f;
            Aeon.mothership.pitchInput = 0.0000000001f;
            Aeon.mothership.flipped = true;

            // Primes lastNanos so the first loop iteration measures from here; the returned value
            // is discarded.
            measureFrameTime();
            this.maxFrameNanos = currentNanoTime();

            try {
                AL10.alListener(AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer,
                        Aeon.localShip.position));
                AL10.alListener(AL10.AL_ORIENTATION, Aeon.fillVectors(Aeon.localShip.boundsBuffer,
                        Aeon.vrMode ? Aeon.forwardVector(Aeon.riftOrientation)
                                : Aeon.localShip.velocity, Aeon.vrMode ? Aeon.upVector(Aeon.riftOrientation)
                                : Aeon.localShip.up));
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            // Camera shake offset, filled by jitterPosition while boostFrames is positive and
            // added to each eye's translation.
            Vector3f jitter = new Vector3f(); // camera shake while boosting or hit

            int zx;
            int zy;

            // Index bounds in the quip calls below match these arrays: 3, 3 and 2 entries.
            String[] quips1 = {"did you feel that, somebody died", "again i felt a great disturbance in the force",
                    "live and let die"};
            String[] quips2 = {"you died, oh well; it's just a game", "no time for funerals",
                    "you will be sorely missed"};
            String[] quips3 = {"take that", "laser fried chicken coming up"};

            // The time of the last fullscreen toggle. headMove returns to 1 a second after it.
            long lastKeyToggle = 0;
            FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
            float[] matrixValues = new float[16];

            // While 0, the desktop path skips drawScene, so the world is neither drawn nor
            // simulated for a second after a fullscreen switch.
            int headMove = 1;

            // The head pose is zeroed once before the loop so the player starts looking straight
            // ahead.
            if ( Aeon.vrMode ) {
                Aeon.rift.resetTracking();
            }

            this.shininessBuffer = BufferUtils.createFloatBuffer(4);
            this.dimMaterial = BufferUtils.createFloatBuffer(4);
            this.brightMaterial = BufferUtils.createFloatBuffer(4);

            // The shininess buffer is 25 for mothership and spawner. The dim material of zero
            // diffuse and specular is restored after them.
            this.shininessBuffer.put(25).put(0).put(0).put(0).flip();
            this.dimMaterial.put(0).put(0).put(0).put(1).flip();
            this.brightMaterial.put(1).put(1).put(1).put(1).flip();

            GL11.glMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE, this.dimMaterial);
            GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, this.dimMaterial);
            GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SHININESS, this.dimMaterial);
            // A local viewer computes specular highlights from the eye position, not a fixed
            // direction.
            GL11.glLightModelf(GL11.GL_LIGHT_MODEL_LOCAL_VIEWER, 1);

            // Black exponential-squared fog with density 0.00008; drawScene turns it off for the
            // sky, stars and planet.
            if ( Aeon.fogEnabled ) {
                FloatBuffer fi = BufferUtils.createFloatBuffer(4);
                fi.put(0).put(0).put(0).put(1).flip();
                GL11.glEnable(GL11.GL_FOG);
                GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_EXP2);
                GL11.glFog(GL11.GL_FOG_COLOR, fi);
                // density
                GL11.glFogf(GL11.GL_FOG_DENSITY, 0.00008f);
            }

            // Frame order matters: timing, quips, keys and latches into the local ship, then the
            // camera and drawScene, and finally buffer swap, pacing and the fps window.
            while ( Aeon.running ) {

                // smooth the frame time over about ten frames
                long previousFrameTime = Aeon.frameTime;
                // Moves the smoothed frame time a tenth of the way toward the new measurement:
                // previous 16,000,000 ns and measured 26,000,000 ns give 17,000,000.
                Aeon.frameTime = previousFrameTime + (int) (measureFrameTime() - previousFrameTime) / 10;
                // At 16,666,666 ns, timeScale is about 15 and cooldownFrames 7, so a held trigger
                // fires every 8 frames.
                Aeon.timeScale = Aeon.baseTime / Aeon.frameTime;
                Aeon.cooldownFrames = (int) Aeon.timeScale / 2;

                // Inputs are cleared every frame, so pitch and roll come only from keys or latches
                // held right now.
                Aeon.localShip.pitchInput = 0.0f;
                Aeon.localShip.rollInput = 0.0f;

                if ( System.currentTimeMillis() - lastKeyToggle > 1000 ) {
                    headMove = 1;
                }

                // An automatic quip is due 10 seconds after nextQuipTime. Each one advances
                // quipStage and schedules the next 20 to 29 seconds later.
                if ( Aeon.nextQuipTime > 0 && System.currentTimeMillis() - Aeon.nextQuipTime > 10000 ) {
                    if ( Aeon.quipStage == 0 ) {
                        Aeon.speak("<prosody pitch=\"65.41Hz\">welcome onboard.</prosody>");
                    } else if ( Aeon.quipStage == 1 ) {
                        if ( Aeon.otherPlayerCount == 0 ) {
                            Aeon.speak("<prosody pitch=\"65.41Hz\">space is a lonely place.</prosody>");
                        } else {
                            int count = Aeon.otherPlayerCount;
                            Aeon.speak("<prosody pitch=\"65.41Hz\">there's " + count + " other fighter"
                                    + ((count > 1) ? "s" : "") + " online.</prosody>");
                            // Adding 500 skips stages 2 to 4: the loop then counts 502, 503 and
                            // 504 silently and speaks the resources line at 505.
                            Aeon.quipStage += 500;
                        }
                    } else if ( Aeon.quipStage == 2 || Aeon.quipStage == 505 ) {
                        Aeon.speak("<prosody pitch=\"65.41Hz\">we have been trapped in this solar system for a long"
                                + " time. gathering resources from the asteroid belt to power the base.</prosody>");
                    } else if ( Aeon.quipStage == 3 ) {
                        Aeon.speak("<prosody pitch=\"65.41Hz\">i'm alive, up there, inside your head.</prosody>");
                    } else if ( Aeon.quipStage == 4 ) {
                        Aeon.speakPoem();
                    }

                    scheduleQuip();

                    Aeon.quipStage++;
                }
                // The new IPD is spoken only after 3 seconds without another step, so a held key
                // is announced once at its final value.
                if ( Aeon.ipdChangeTime > 0 && System.currentTimeMillis() - Aeon.ipdChangeTime > 3000 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">i p d is now "
                            + Aeon.DF.format(Aeon.ipdBase + Aeon.ipdOffset / 10f).replace(',', '.')
                            + " millimeters.</prosody>");
                    Aeon.scheduleQuip();
                    Aeon.ipdChangeTime = 0;
                }
                if ( Aeon.killQuipTime > 0 && System.currentTimeMillis() > 1000 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">" + quips1[Aeon.random.nextInt(3)] + ".</prosody>");
                    Aeon.scheduleQuip();
                    Aeon.killQuipTime = 0;
                }
                if ( Aeon.winQuipTime > 0 && System.currentTimeMillis() - Aeon.winQuipTime > 500 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">" + quips2[Aeon.random.nextInt(3)] + ".</prosody>");
                    Aeon.scheduleQuip();
                    Aeon.winQuipTime = 0;
                }
                if ( Aeon.hitQuipTime > 0 && System.currentTimeMillis() - Aeon.hitQuipTime > 100 ) {
                    Aeon.speak("<prosody pitch=\"65.41Hz\">" + quips3[Aeon.random.nextInt(2)] + ".</prosody>");
                    Aeon.scheduleQuip();
                    Aeon.hitQuipTime = 0;
                }

                // F works only on the desktop. It stops drawing for a second via headMove and
                // starts that timer.
                if ( Keyboard.isKeyDown(Keyboard.KEY_F) && !Aeon.vrMode ) {
                    if ( !Aeon.fullscreenKeyHeld ) {
                        Aeon.fullscreenKeyHeld = true;
                        headMove = 0;
                        Aeon.toggleFullscreen();
                        lastKeyToggle = System.currentTimeMillis();
                    }
                } else {
                    if ( Aeon.fullscreenKeyHeld ) {
                        Aeon.fullscreenKeyHeld = false;
                    }
                }

                // R or the recenter latch zeroes head tracking once per press, also resetting the
                // OpenVR seated pose when that system is present.
                if ( (Keyboard.isKeyDown(Keyboard.KEY_R) || Aeon.recenterLatch) ) {
                    if ( !Aeon.recenterKeyHeld ) {
                        if ( Aeon.vrMode && Aeon.rift != null ) {
                            Aeon.rift.resetTracking();
                            if ( Aeon.vrSystem != null ) {
                                Aeon.vrSystem.ResetSeatedZeroPose.apply();
                            }
                        }
                        Aeon.recenterKeyHeld = true;
                    }
                } else {
                    if ( Aeon.recenterKeyHeld ) {
                        Aeon.recenterKeyHeld = false;
                    }
                }

                if ( Keyboard.isKeyDown(Keyboard.KEY_L) ) {
                    if ( !Aeon.upHeld ) {
                        Aeon.upHeld = true;
                    }
                } else {
                    if ( Aeon.upHeld ) {
                        Aeon.upHeld = false;
                    }
                }

                if ( Keyboard.isKeyDown(Keyboard.KEY_I) ) {
                    if ( !Aeon.invertKeyHeld ) {
                        Aeon.invertKeyHeld = true;
                        Aeon.invertPitch = !Aeon.invertPitch;
                        Aeon.speak("<prosody pitch=\"65.41Hz\">pitch is " + (Aeon.invertPitch ? "normal" : "inverted")
                                + ".</prosody>");
                    }
                } else {
                    if ( Aeon.invertKeyHeld ) {
                        Aeon.invertKeyHeld = false;
                    }
                }

                // U flips the local ship's flipped flag, which is sent in field 15; the
                // announcement names whether the horizontal keys now mean yaw or roll.
                if ( Keyboard.isKeyDown(Keyboard.KEY_U) ) {
                    if ( !Aeon.flipKeyHeld ) {
                        Aeon.flipKeyHeld = true;
                        Aeon.localShip.flipped = !Aeon.localShip.flipped;
                        Aeon.speak("<prosody pitch=\"65.41Hz\">horizontal keys controls "
                                + (Aeon.localShip.flipped ? "yaw" : "roll") + ".</prosody>");
                    }
                } else {
                    if ( Aeon.flipKeyHeld ) {
                        Aeon.flipKeyHeld = false;
                    }
                }

                // O toggles swapControls and announces it.
                if ( Keyboard.isKeyDown(Keyboard.KEY_O) ) {
                    if ( !Aeon.swapControlsHeld ) {
                        Aeon.swapControlsHeld = true;
                        Aeon.swapControls = !Aeon.swapControls;
                        Aeon.speak("<prosody pitch=\"65.41Hz\">attack and speed buttons switched.</prosody>");
                    }
                } else {
                    if ( Aeon.swapControlsHeld ) {
                        Aeon.swapControlsHeld = false;
                    }
                }

                // Offline only, T throws a test exception that leaves runGame through rethrow.
                if ( Keyboard.isKeyDown(Keyboard.KEY_T) ) {
                    if ( !Aeon.testKeyHeld ) {
                        Aeon.testKeyHeld = true;
                        if ( !Aeon.online ) {
                            throw new Exception("Test");
                        }
                    }
                } else {
                    if ( Aeon.testKeyHeld ) {
                        Aeon.testKeyHeld = false;
                    }
                }

                // The zoom keys (period or 6 to zoom in, comma or 7 to zoom out) act only with a
                // headset. The step is 0.5 above zoom 3 and 0.1 otherwise, clamped to [0, 50].
                if ( !Keyboard.isKeyDown(Keyboard.KEY_PERIOD) && !Keyboard.isKeyDown(Keyboard.KEY_6) || !Aeon.vrMode ) {
                    if ( Aeon.zoomPlus > 0 ) {
                        Aeon.zoomPlus--;
                    }
                } else {
                    if ( Aeon.zoomPlus <= 0 ) {
                        Aeon.zoomPlus = 15;
                        // From 3.0, one step gives 3.1, because 3 is not above 3, and the next
                        // gives 3.6.
                        Aeon.zoom += Aeon.zoom > 3 ? 0.5f : 0.1f;
                        if ( Aeon.zoom > 50 ) {
                            Aeon.zoom = 50;
                        }
                    }
                    Aeon.zoomPlus--;
                }

                if ( !Keyboard.isKeyDown(Keyboard.KEY_COMMA) && !Keyboard.isKeyDown(Keyboard.KEY_7) || !Aeon.vrMode ) {
                    if ( Aeon.zoomMinus > 0 ) {
                        Aeon.zoomMinus--;
                    }
                } else {
                    if ( Aeon.zoomMinus <= 0 ) {
                        Aeon.zoomMinus = 15;
                        Aeon.zoom -= Aeon.zoom > 3 ? 0.5f : 0.1f;
                        if ( Aeon.zoom < 0 ) {
                            Aeon.zoom = 0;
                        }
                    }
                    Aeon.zoomMinus--;
                }

                // [ or 8 moves both eye viewports one pixel inward and ] or 9 one pixel outward,
                // within [-100, 100]. Each step restarts the 3-second announcement timer.
                if ( !Keyboard.isKeyDown(Keyboard.KEY_LBRACKET)
                     && !Keyboard.isKeyDown(Keyboard.KEY_8) || !Aeon.vrMode ) {
                    if ( Aeon.ipdMinus > 0 ) {
                        Aeon.ipdMinus--;
                    }
                } else {
                    if ( Aeon.ipdMinus <= 0 ) {
                        Aeon.ipdMinus = 25;
                        Aeon.ipdOffset--;
                        if ( Aeon.ipdOffset < -100 ) {
                            Aeon.ipdOffset = -100;
                        }
                        Aeon.ipdChangeTime = System.currentTimeMillis();
                    }
                    Aeon.ipdMinus--;
                }

                if ( !Keyboard.isKeyDown(Keyboard.KEY_RBRACKET)
                     && !Keyboard.isKeyDown(Keyboard.KEY_9) || !Aeon.vrMode ) {
                    if ( Aeon.ipdPlus > 0 ) {
                        Aeon.ipdPlus--;
                    }
                } else {
                    if ( Aeon.ipdPlus <= 0 ) {
                        Aeon.ipdPlus = 25;
                        Aeon.ipdOffset++;
                        if ( Aeon.ipdOffset > 100 ) {
                            Aeon.ipdOffset = 100;
                        }
                        Aeon.ipdChangeTime = System.currentTimeMillis();
                    }
                    Aeon.ipdPlus--;
                }

                // 1 mutes and 2 unmutes the microphone; both throw when voiceHub is null.
                if ( Keyboard.isKeyDown(Keyboard.KEY_1) ) {
                    if ( !Aeon.micOffKeyHeld ) {
                        Aeon.micOffKeyHeld = true;
                        Aeon.voiceHub.setMuted(true);
                    }
                } else {
                    if ( Aeon.micOffKeyHeld ) {
                        Aeon.micOffKeyHeld = false;
                    }
                }

                if ( Keyboard.isKeyDown(Keyboard.KEY_2) ) {
                    if ( !Aeon.micOnKeyHeld ) {
                        Aeon.micOnKeyHeld = true;
                        Aeon.voiceHub.setMuted(false);
                    }
                } else {
                    if ( Aeon.micOnKeyHeld ) {
                        Aeon.micOnKeyHeld = false;
                    }
                }

                if ( Keyboard.isKeyDown(Keyboard.KEY_3) ) {
                    if ( !Aeon.keyThreeHeld ) {
                        Aeon.keyThreeHeld = true;
                    }
                } else {
                    if ( Aeon.keyThreeHeld ) {
                        Aeon.keyThreeHeld = false;
                    }
                }

                // Paused only while P is held. Pressing it pauses the decoder; releasing clears
                // the flag without resuming the decoder.
                if ( Keyboard.isKeyDown(Keyboard.KEY_P) ) {
                    if ( !Aeon.paused ) {
                        Aeon.paused = true;
                        this.decoder.pause();
                    }
                } else {
                    if ( Aeon.paused ) {
                        Aeon.paused = false;
                    }
                }

                // J opens the host page with the account key in the default browser once per
                // press.
                if ( Keyboard.isKeyDown(Keyboard.KEY_J) ) {
                    if ( !Aeon.browserOpened ) {
                        Aeon.browserOpened = true;
                        Aeon.speak("<prosody pitch=\"65.41Hz\">launching default browser.</prosody>");
                        try {
                            Desktop.getDesktop()
                                    .browse(new URI("http://" + Aeon.host + "?key=" + Aeon.accountKey));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if ( Aeon.browserOpened ) {
                        Aeon.browserOpened = false;
                    }
                }

                // M flips soundEnabled and starts or stops the looping engine, star and frigate
                // sources, and the second engine loop when thrust has it running.
                if ( Keyboard.isKeyDown(Keyboard.KEY_M) ) {
                    if ( !Aeon.soundToggleHeld ) {
                        Aeon.soundToggleHeld = true;
                        Aeon.soundEnabled = !Aeon.soundEnabled;
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(6));
                            AL10.alSourcePlay(Aeon.soundSources.get(9));
                            AL10.alSourcePlay(Aeon.soundSources.get(19));
                            if ( Aeon.laserLooping ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(13));
                            }
                        } else {
                            AL10.alSourceStop(Aeon.soundSources.get(6));
                            AL10.alSourceStop(Aeon.soundSources.get(9));
                            AL10.alSourceStop(Aeon.soundSources.get(19));
                            if ( Aeon.laserLooping ) {
                                AL10.alSourceStop(Aeon.soundSources.get(13));
                            }
                        }
                    }
                } else {
                    if ( Aeon.soundToggleHeld ) {
                        Aeon.soundToggleHeld = false;
                    }
                }

                // B speaks the poem once per press, unless speech is muted.
                if ( Keyboard.isKeyDown(Keyboard.KEY_B) ) {
                    if ( !Aeon.poemKeyHeld ) {
                        Aeon.poemKeyHeld = true;

                        Aeon.speakPoem();
                    }
                } else {
                    if ( Aeon.poemKeyHeld ) {
                        Aeon.poemKeyHeld = false;
                    }
                }

                // K toggles speech. The goodbye line is spoken before muted flips, and the
                // welcome-back line after it flips to false, because speak does nothing while
                // muted.
                if ( Keyboard.isKeyDown(Keyboard.KEY_K) ) {
                    if ( !Aeon.muteKeyHeld ) {
                        Aeon.muteKeyHeld = true;

                        if ( !Aeon.muted ) {
                            Aeon.speak("<prosody pitch=\"65.41Hz\">ok, i'll shut up now.</prosody>");
                            Aeon.scheduleQuipIn(9999999);
                        }
                        if ( !(Aeon.muted = !Aeon.muted) ) {
                            Aeon.speak("<prosody pitch=\"65.41Hz\">johnnys back.</prosody>");
                            Aeon.scheduleQuip();
                        }
                    }
                } else {
                    if ( Aeon.muteKeyHeld ) {
                        Aeon.muteKeyHeld = false;
                    }
                }

                // G switches between flat and smooth shading for the ships; drawScene restores
                // this choice after its smooth-shaded parts.
                if ( Keyboard.isKeyDown(Keyboard.KEY_G) ) {
                    if ( !Aeon.shadingKeyHeld ) {
                        Aeon.shadingKeyHeld = true;
                        Aeon.flatShading = !Aeon.flatShading;
                        GL11.glShadeModel(Aeon.flatShading ? GL11.GL_FLAT : GL11.GL_SMOOTH);
                    }
                } else {
                    if ( Aeon.shadingKeyHeld ) {
                        Aeon.shadingKeyHeld = false;
                    }
                }

                // N moves the headset window to the next matching screen.
                if ( Keyboard.isKeyDown(Keyboard.KEY_N) && Aeon.vrMode ) {
                    if ( !Aeon.nextScreenKeyHeld ) {
                        Aeon.nextScreenKeyHeld = true;
                        moveToNextScreen();
                    }
                } else {
                    if ( Aeon.nextScreenKeyHeld ) {
                        Aeon.nextScreenKeyHeld = false;
                    }
                }

                if ( Keyboard.isKeyDown(Keyboard.KEY_ESCAPE) ) {
                    Aeon.shutdown(false);
                }

                // boost needs energy and is blocked while thrusting
                if ( !thrustKey && (Keyboard.isKeyDown(Keyboard.KEY_W) || Aeon.boostLatch)
                        && Aeon.localShip.distance > Aeon.boostDistance ) {
                    // Boost requires W or the boost latch, thrust not held and energy above
                    // boostDistance. When energy falls to the floor mid-boost, the else branch
                    // ends the boost even though the key is still held.
                    if ( !boostKey ) {
                        // A docked ship (variant above 0) plays drone_release and undocks, because
                        // variant 0 stops drawScene from placing it on the head ship.
                        if ( Aeon.localShip.variant > 0 ) {
                            AL10.alSource(Aeon.soundSources.get(21), AL10.AL_POSITION,
                                    Aeon.fillVectors(Aeon.localShip.positionBuffer, Aeon.localShip.position));
                            AL10.alSourcef(Aeon.soundSources.get(21), AL10.AL_PITCH, 0.9f
                                    + Aeon.randomScale(0.1f));
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(21));
                            }
                            Aeon.localShip.variant = 0;
                        }
                        Aeon.stateDirty = true;
                        Aeon.localShip.thrust = Aeon.boostThreshold;

                        FloatBuffer t = Aeon.fillVectors(Aeon.localShip.positionBuffer, Aeon.localShip.position);

                        AL10.alSource(Aeon.soundSources.get(14), AL10.AL_POSITION, t);
                        AL10.alSource(Aeon.soundSources.get(15), AL10.AL_POSITION, t);

                        // Starts the shake, sized from the current smoothed frame time.
                        setJitterScale(frameTime, 500000000);

                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(14));
                            AL10.alSourcePlay(Aeon.soundSources.get(15));
                        }
                        Aeon.boosting = true;
                    }
                    boostKey = true;
                } else if ( boostKey ) {
                    Aeon.stateDirty = true;
                    Aeon.localShip.thrust = 0.0f;
                    if ( Aeon.boosting ) {
                        AL10.alSourceStop(Aeon.soundSources.get(15));
                    }
                    Aeon.boosting = false;
                    boostKey = false;
                }

                // The thrust latch holds thrust even while boosting, whereas the S key is ignored
                // during a boost.
                if ( (!boostKey && Keyboard.isKeyDown(Keyboard.KEY_S)) || Aeon.thrustLatch ) {
                    if ( !thrustKey ) {
                        if ( Aeon.localShip.variant > 0 ) {
                            AL10.alSource(Aeon.soundSources.get(21), AL10.AL_POSITION,
                                    Aeon.fillVectors(Aeon.localShip.positionBuffer, Aeon.localShip.position));
                            AL10.alSourcef(Aeon.soundSources.get(21), AL10.AL_PITCH, 0.9f
                                    + Aeon.randomScale(0.1f));
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(21));
                            }
                            Aeon.localShip.variant = 0;
                        }
                        Aeon.stateDirty = true;
                        Aeon.localShip.thrust = Aeon.baseThrust;
                        FloatBuffer t = Aeon.fillVectors(Aeon.localShip.positionBuffer, Aeon.localShip.position);

                        AL10.alSource(Aeon.soundSources.get(6), AL10.AL_POSITION, t);
                        AL10.alSource(Aeon.soundSources.get(13), AL10.AL_POSITION, t);
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(6));
                            AL10.alSourcePlay(Aeon.soundSources.get(13));
                            Aeon.laserLooping = true;
                        }
                    }
                    thrustKey = true;
                } else if ( thrustKey ) {
                    Aeon.stateDirty = true;
                    Aeon.localShip.thrust = 0.0f;
                    if ( Aeon.laserLooping ) {
                        AL10.alSourceStop(Aeon.soundSources.get(13));
                    }
                    Aeon.laserLooping = false;
                    thrustKey = false;
                }

                // Firing is suppressed while boosting. Holding fire sets stage 1, and drawScene
                // fires whenever the cooldown runs out. Releasing it sets stage 0 and shots 1.
                if ( !Keyboard.isKeyDown(Keyboard.KEY_A) && !Aeon.fireLatch || Aeon.boosting ) {
                    if ( fireKey ) {
                        Aeon.stateDirty = true;
                        Aeon.localShip.stage = 0;
                        Aeon.localShip.shots = 1;
                        fireKey = false;
                    }
                } else {
                    if ( !fireKey ) {
                        Aeon.stateDirty = true;
                        Aeon.localShip.stage = 1;
                    }
                    fireKey = true;
                }

                // Up pitches by -pitchRate, or +pitchRate when inverted. The thrust sound plays on
                // both press and release.
                if ( !Keyboard.isKeyDown(Keyboard.KEY_UP) && !Aeon.upLatch ) {
                    if ( upKey ) {
                        Aeon.stateDirty = true;
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(8));
                        }
                        upKey = false;
                    }
                } else {
                    if ( !upKey ) {
                        Aeon.stateDirty = true;
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(8));
                        }
                    }
                    upKey = true;
                    Aeon.localShip.pitchInput = (Aeon.invertPitch ? 1 : -1) * Aeon.pitchRate;
                }

                if ( !Keyboard.isKeyDown(Keyboard.KEY_DOWN) && !Aeon.downLatch ) {
                    if ( downKey ) {
                        Aeon.stateDirty = true;
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(8));
                        }
                        downKey = false;
                    }
                } else {
                    if ( !downKey ) {
                        Aeon.stateDirty = true;
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(8));
                        }
                    }
                    downKey = true;
                    Aeon.localShip.pitchInput = (Aeon.invertPitch ? -1 : 1) * Aeon.pitchRate;
                }

                // the key pressed first keeps priority
                if ( Aeon.turnMode == 2 ) {

                    // Both branches handle the same keys; only the order differs. The arrow
                    // evaluated second writes rollInput last, so when both are held its direction
                    // wins. In mode 2, right is evaluated first.
                    if ( !Keyboard.isKeyDown(Keyboard.KEY_RIGHT) && !Aeon.rightLatch ) {
                        if ( rightKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            rightKey = false;
                        }
                    } else {
                        if ( !rightKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            if ( Aeon.turnMode == 0 ) {
                                Aeon.turnMode = 2;
                            }
                        }
                        rightKey = true;
                        Aeon.localShip.rollInput = -Aeon.baseTurnRate;
                    }

                    if ( !Keyboard.isKeyDown(Keyboard.KEY_LEFT) && !Aeon.leftLatch ) {
                        if ( leftKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            leftKey = false;
                        }
                    } else {
                        if ( !leftKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            if ( Aeon.turnMode == 0 ) {
                                Aeon.turnMode = 1;
                            }
                        }
                        leftKey = true;
                        Aeon.localShip.rollInput = Aeon.baseTurnRate;
                    }
                } else {
                    if ( !Keyboard.isKeyDown(Keyboard.KEY_LEFT) && !Aeon.leftLatch ) {
                        if ( leftKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            leftKey = false;
                        }
                    } else {
                        if ( !leftKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            if ( Aeon.turnMode == 0 ) {
                                Aeon.turnMode = 1;
                            }
                        }
                        leftKey = true;
                        Aeon.localShip.rollInput = Aeon.baseTurnRate;
                    }

                    if ( !Keyboard.isKeyDown(Keyboard.KEY_RIGHT) && !Aeon.rightLatch ) {
                        if ( rightKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            rightKey = false;
                        }
                    } else {
                        if ( !rightKey ) {
                            Aeon.stateDirty = true;
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(8));
                            }
                            if ( Aeon.turnMode == 0 ) {
                                Aeon.turnMode = 2;
                            }
                        }
                        rightKey = true;
                        Aeon.localShip.rollInput = -Aeon.baseTurnRate;
                    }
                }

                // With neither arrow held, the order resets, so the next press starts a new mode.
                if ( !leftKey && !rightKey ) {
                    Aeon.turnMode = 0;
                }

                // TAB acts only while held: it widens the headset viewports or, on the desktop,
                // turns the camera backwards.
                if ( Keyboard.isKeyDown(Keyboard.KEY_TAB) ) {
                    Aeon.viewShift = 1000;
                } else {
                    Aeon.viewShift = 0;
                }


                // LSHIFT toggles whether eyes go through the offscreen target and warp shader; on
                // the desktop it has no visible effect.
                if ( Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ) {
                    if ( !Aeon.supersampleKeyHeld ) {
                        Aeon.supersampleKeyHeld = true;
                        Aeon.superSample = !Aeon.superSample;
                    }
                } else {
                    if ( Aeon.supersampleKeyHeld ) {
                        Aeon.supersampleKeyHeld = false;
                    }
                }

                // Everything below is applied inside one pushed matrix, so the camera transform
                // never accumulates across frames.
                GL11.glPushMatrix();

                // Both eye passes use this single timestamp, so drawScene seeds the star twinkle
                // identically for both eyes.
                long curNanos = System.nanoTime();

                if ( Aeon.boostFrames > 0 ) {
                	jitterPosition(jitter);
                }

                // Model 3 reads the pose through OpenVR; the other models poll the headset
                // library. Both write riftOrientation.
                if ( Aeon.vrMode ) {
                    if ( Aeon.vrModel == 3 ) {
                        updateVrHead();
                    } else {
                        updateRiftHead();
                    }

                    // Two half turns, about x and then z, make one half turn about y, which turns
                    // the camera around before the head rotation is applied.
                    GL11.glRotatef(180.0f, 1.0f, 0.0f, 0.0f);
                    GL11.glRotatef(180.0f, 0.0f, 0.0f, 1.0f);

                    // The head rotation matrix comes before the ship translation, so looking
                    // around rotates the view about the ship's position.
                    Ship.toMatrix(matrixValues, Aeon.riftOrientation);
                    matrixBuffer.clear();
                    matrixBuffer.put(matrixValues);
                    matrixBuffer.position(0);

                    GL11.glMultMatrix(matrixBuffer);
                    GL11.glTranslatef(0, 0, Aeon.cameraOffset);

                    // Moves the world so the local ship sits at the camera.
                    GL11.glTranslatef(-Aeon.localShip.position.x, -Aeon.localShip.position.y,
                            -Aeon.localShip.position.z);

                    // half the eye distance along the head's side axis
                    Vector3f off = Aeon.sideVector(Aeon.riftOrientation);

                    // While the IPD is being adjusted, both eyes share one camera position; the
                    // separation then comes only from the viewport shift.
                    if ( Aeon.ipdChangeTime > 0 ) {
                        off = new Vector3f();
                    }

                    // The eye offset is the head's side vector times zoom, so zoom 0 removes the
                    // stereo separation.
                    off.scale(Aeon.zoom);

                    GL11.glDrawBuffer(GL11.GL_BACK_LEFT);

                    // Both eyes then draw into the padded offscreen texture instead of the back
                    // buffer.
                    if ( Aeon.superSample ) {
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, offscreenRenderBuffer);
                    }

                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

                    // The left viewport starts at x = -ipdOffset, so a positive offset moves it
                    // left. TAB enlarges it by 1000 px centred on the same square.
                    zx = -Aeon.ipdOffset;
                    zy = Aeon.sceneStartY;

                    GL11.glScissor(zx, zy, Aeon.sceneSize, Aeon.sceneSize);
                    GL11.glViewport(zx - Aeon.viewShift / 2, zy - Aeon.viewShift / 2, Aeon.sceneSize
                            + Aeon.viewShift, Aeon.sceneSize + Aeon.viewShift);

                    // The left eye sits at minus the offset, and the shake is added on top.
                    GL11.glTranslatef(-off.x + jitter.x, -off.y + jitter.y, -off.z + jitter.z);

                    // Only this first pass simulates; the right eye redraws the same state, so
                    // nothing advances twice per frame.
                    drawScene(true, curNanos, Aeon.frameTime);

                    // Undoes the left-eye shift before the right eye's opposite shift.
                    GL11.glTranslatef(off.x - jitter.x, off.y - jitter.y, off.z - jitter.z);

                    // *************
                    // RIGHT EYE

                    GL11.glDrawBuffer(GL11.GL_BACK_RIGHT);
                    // Only depth is cleared, so the right eye draws beside the left eye's colour
                    // in the same target.
                    GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);

                    // The right viewport starts at rightEyeViewportStartX + ipdOffset + padX; for
                    // model 2 with no IPD shift that is 960 + 160 = 1120.
                    zx = rightEyeViewportStartX + Aeon.ipdOffset + padX;
                    zy = Aeon.sceneStartY;

                    // The right scissor uses a fixed 640 for model 1 and 960 otherwise, plus padX.
                    GL11.glScissor((Aeon.vrModel == 1 ? 640 : 960) + padX, zy, Aeon.sceneSize, Aeon.sceneSize);
                    GL11.glViewport(zx - Aeon.viewShift / 2, zy - Aeon.viewShift / 2, Aeon.sceneSize
                            + Aeon.viewShift, Aeon.sceneSize + Aeon.viewShift);

                    GL11.glTranslatef(off.x + jitter.x, off.y + jitter.y, off.z + jitter.z);

                    drawScene(false, curNanos, Aeon.frameTime);

                    GL11.glTranslatef(-off.x - jitter.x, -off.y - jitter.y, -off.z - jitter.z);
                    // Depth is cleared again so the warp quads are not depth-tested against the
                    // scene.
                    GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);

                    // ************
                    // WARP

                    if ( Aeon.superSample ) {
                        // The offscreen texture is drawn as two warped half-screen quads to the
                        // default framebuffer at full screen size, with depth testing off.
                        GL20.glUseProgram(shaderProg);
                        GL11.glEnable(GL11.GL_TEXTURE_2D);
                        GL11.glDisable(GL11.GL_DEPTH_TEST);

                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
                        GL11.glClearColor(0, 0, 0, 1);
                        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, offscreenRenderTexture);
                        GL11.glScissor(0, 0, Aeon.screenWidth, Aeon.screenHeight);
                        GL11.glViewport(0, 0, Aeon.screenWidth, Aeon.screenHeight);

                        drawEyeQuad(1, 0, 0, 0.5f, 1.0f);
                        drawEyeQuad(2, 0.5f, 0.0f, 0.5f, 1.0f);

                        GL20.glUseProgram(0);
                        GL11.glEnable(GL11.GL_DEPTH_TEST);
                    } else {
                        // Without supersampling, both eyes were drawn straight to the back buffer,
                        // and this only makes sure no offscreen binding remains.
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
                    }

                } else {

                    // The desktop camera looks from the ship along its velocity vector with the
                    // ship's up.
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

                    // TAB looks backwards by aiming at position minus velocity.
                    if ( Aeon.viewShift > 0 ) {
                        GLU.gluLookAt(localShip.position.x, localShip.position.y, localShip.position.z,
                        		Aeon.localShip.position.x - Aeon.localShip.velocity.x,
                        		Aeon.localShip.position.y - Aeon.localShip.velocity.y,
                        		Aeon.localShip.position.z - Aeon.localShip.velocity.z,
                        		Aeon.localShip.up.x, Aeon.localShip.up.y, Aeon.localShip.up.z);
                    } else {
                        GLU.gluLookAt(localShip.position.x, localShip.position.y, localShip.position.z,
                        		Aeon.localShip.position.x + Aeon.localShip.velocity.x,
                        		Aeon.localShip.position.y + Aeon.localShip.velocity.y,
                        		Aeon.localShip.position.z + Aeon.localShip.velocity.z,
                        		Aeon.localShip.up.x, Aeon.localShip.up.y, Aeon.localShip.up.z);
                    }

                    // The desktop shake is three times the offset, applied after the look-at.
                    if ( jitter.length() > 0 ) {
                        GL11.glTranslatef(jitter.x * 3, jitter.y * 3, jitter.z * 3);
                    }

                    // A second after a fullscreen switch, drawing resumes; until then the frame
                    // shows only the clear colour.
                    if ( headMove > 0 ) {
                        drawScene(true, curNanos, Aeon.frameTime);
                    }
                }

                GL11.glDisable(GL11.GL_LIGHT0);

                GL11.glPopMatrix();

                Display.update();
                // Headset runs sync to the adjusted targetRate, desktop runs to the display's
                // refresh rate.
                Display.sync(Aeon.vrMode ? this.targetRate : this.refreshRate);

                lastFrameNanos = Aeon.frameTime;
                // tickFps runs once per frame and closes the one-second window when it is due.
                tickFps();

                frameCount++;
            }
        } catch (Throwable x) {
            throw rethrow(x);
        }
    } // runGame

    /**
     * Sets the warp uniforms for one eye and draws its half-screen quad, reading texture x 0 to
     * 0.5 for eye 1 and 0.5 to 1 for eye 2. Vertices are given directly in clip space, because the
     * vertex shader passes them through.
     */
    private void drawEyeQuad( int eyeIndex, float cellX, float cellY, float cellW, float cellH ) {
        float stereoOffset = 0;

        if ( Aeon.vrModel == 1 ) {
            if ( eyeIndex == 1 ) {
                stereoOffset = .1f;
            } else {
                stereoOffset = -.1f;
            }
        }

        // LensCenter is cellX + (0.5 + stereoOffset / 2) / 2. Model 1 gives 0.275 for the left eye
        // and 0.725 for the right; other models give 0.25 and 0.75. ScreenCenter is always the
        // middle of each half.
        GL20.glUniform2f(this.lensCenterLoc, cellX + (0.5f + stereoOffset * 0.5f) * 0.5f, 0.5f);
        GL20.glUniform2f(this.screenCenterLoc, cellX + 0.25f, 0.5f);
        GL20.glUniform2f(this.scaleLoc, 0.28333336f, 0.425f);
        GL20.glUniform2f(this.scaleInLoc, 3.0f, 2.0f);
        GL20.glUniform4f(this.warpParamLoc, Aeon.warpK0, Aeon.warpK1, Aeon.warpK2, Aeon.warpK3);

        // Eye 1 covers clip x -1 to 0 and returns early; any other index draws the right half.
        if ( eyeIndex == 1 ) {
            GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
            GL11.glTexCoord2f(0.0f, 0.0f);
            GL11.glVertex2f(-1.0f, -1.0f);
            GL11.glTexCoord2f(0.5f, 0.0f);
            GL11.glVertex2f(0.0f, -1.0f);
            GL11.glTexCoord2f(0.0f, 1.0f);
            GL11.glVertex2f(-1.0f, 1.0f);
            GL11.glTexCoord2f(0.5f, 1.0f);
            GL11.glVertex2f(0.0f, 1.0f);
            GL11.glEnd();
            return;
        }
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
        GL11.glTexCoord2f(0.5f, 0.0f);
        GL11.glVertex2f(0.0f, -1.0f);
        GL11.glTexCoord2f(1.0f, 0.0f);
        GL11.glVertex2f(1.0f, -1.0f);
        GL11.glTexCoord2f(0.5f, 1.0f);
        GL11.glVertex2f(0.0f, 1.0f);
        GL11.glTexCoord2f(1.0f, 1.0f);
        GL11.glVertex2f(1.0f, 1.0f);
        GL11.glEnd();
    }

    /**
     * Returns nanoseconds since the previous call, cast to int, and records the value in
     * maxFrameNanos when it is larger.
     */
    private int measureFrameTime() {
        long time = System.nanoTime();
        int diff = (int) (time - this.lastNanos);
        this.lastNanos = time;
        if ( diff > this.maxFrameNanos ) {
            this.maxFrameNanos = diff;
        }
        return diff;
    }

    private static long currentNanoTime() {
        return System.nanoTime();
    }

    /**
     * Counts frames and, once a second has passed since the window start held in maxFrameNanos,
     * moves targetRate one step toward the refresh rate. For example, 88 counted frames against 90
     * Hz raises it by one. It also publishes fps and starts the next window exactly one second
     * later.
     */
    private void tickFps() {
        if ( System.nanoTime() - this.maxFrameNanos > 1000000000 ) {
            if ( frameCounter < this.refreshRate ) {
                this.targetRate++;
            } else if ( frameCounter > this.refreshRate ) {
                this.targetRate--;
            }
            if ( !Aeon.online && frameCounter > 100 ) {
                Aeon.log(playerId + " " + frameCounter, false);
            }
            Aeon.fps = frameCounter;
            frameCounter = 0;
            this.maxFrameNanos += 1000000000;
        }
        frameCounter++;
    }

    /**
     * Stops the loop and says goodbye unless headless. It waits half a second, stops the pull
     * client, releases the mouse and destroys the display, ignoring any failure there, then closes
     * OpenAL and exits the JVM with status 0.
     */
    static void shutdown( boolean headless ) {
        Aeon.running = false;
        Aeon.log("exit", true);
        try {
            if ( !headless ) {
                Aeon.speak("<prosody pitch=\"65.41Hz\">goodbye.</prosody>");
            }
            // The half-second wait comes before the pull client is stopped and the display is
            // destroyed.
            Thread.sleep(500);
            if ( !headless && Aeon.pullClient != null ) {
                Aeon.pullClient.stop();
            }
            Mouse.setGrabbed(false);

            try {
                // Makes the GL context current on the calling thread before destroy; a failure is
                // ignored so teardown continues.
                Display.makeCurrent();
            } catch (Exception e) { /* nothing */ }

            Display.destroy();
        } catch (Error | Exception e) { /* nothing */ }
        // Outside the try, so OpenAL is closed even when display teardown fails.
        AL.destroy();
        System.exit(0);
    }

    /**
     * Draws the world from the current camera. When simulate is true it also advances every object
     * by frameNanos, fires guns, plays positional sounds, sends local state and resolves
     * collisions. The second eye calls it with simulate false, which redraws the same state.
     * Transform and GL state changes are undone inside, so both eyes start from the same state.
     */
    private void drawScene( boolean simulate, long curNanos, long frameNanos ) {

        // Seeded with the frame's timestamp, so both eye passes make identical twinkle decisions
        // and the stars look the same to both eyes.
        Random electron = new Random(curNanos);

        // Front faces are culled because the camera is inside the sky sphere, and its inside faces
        // must remain visible.
        GL11.glCullFace(GL11.GL_FRONT);
        GL11.glDisable(GL11.GL_LIGHT0);
        if ( Aeon.fogEnabled ) {
            GL11.glDisable(GL11.GL_FOG);
        }

        // **********************
        // DRAW SKY SPHERE

        GL11.glScalef(Aeon.skyRadius, Aeon.skyRadius, Aeon.skyRadius);
        GL11.glCallList(Aeon.skyList);
        // The scale is undone by its inverse instead of a push and pop, leaving the matrix for the
        // stars unscaled.
        GL11.glScalef(1 / (float) Aeon.skyRadius, 1 / (float) Aeon.skyRadius, 1 / (float) Aeon.skyRadius);
        GL11.glCullFace(GL11.GL_BACK);

        // The light position is set under the current camera transform, so it stays fixed in world
        // space.
        GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, this.lightPosition);
        GL11.glDisable(GL11.GL_LIGHT0);

        // ********
        // DRAW STARS

        for ( Bounds star : this.stars ) {
            GL11.glPointSize(star.height);

            // random twinkle
            if ( electron.nextFloat() > 0.97 ) {
                star.width = (float) (electron.nextFloat() - 0.75);
            }
            GL11.glColor3f(star.upper.x + star.width, star.upper.y + star.width, star.upper.z
                    + star.width);
            GL11.glBegin(GL11.GL_POINTS);
            GL11.glVertex3f(star.lower.x, star.lower.y, star.lower.z);
            GL11.glEnd();
        }

        GL11.glEnable(GL11.GL_LIGHT0);
        if ( Aeon.fogEnabled ) {
            GL11.glEnable(GL11.GL_FOG);
        }

        // **********
        // DRAW MOON

        GL11.glPushMatrix();
        // The moon is drawn lit and fogged at (100, 100, 100) with radius 50.
        GL11.glTranslatef(100, 100, 100);
        GL11.glScalef(100, 100, 100);
        GL11.glCallList(Aeon.moonList);
        GL11.glPopMatrix();

        // *********************
        // DRAW PLANET IN SKYBOX

        GL11.glDisable(GL11.GL_LIGHTING);

        // The planet ignores lighting and fog. It sits 25000 along z with radius 10000, turned
        // half about x.
        if ( Aeon.fogEnabled ) {
            GL11.glDisable(GL11.GL_FOG);
        }

        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0, Aeon.worldRadius - 15000);
        GL11.glScalef(Aeon.worldRadius / 2, Aeon.worldRadius / 2, Aeon.worldRadius / 2);
        GL11.glRotatef(180.0f, 1.0f, 0.0f, 0.0f);
        GL11.glCallList(Aeon.planetList);
        GL11.glPopMatrix();

        GL11.glEnable(GL11.GL_LIGHTING);
        if ( Aeon.fogEnabled ) {
            GL11.glEnable(GL11.GL_FOG);
        }

        // The sun is advanced only in the simulating pass; both passes then render it with its own
        // matrix.
        if ( simulate ) Aeon.sun.update(frameNanos);

        // **********
        // RENDER SUN

        GL11.glPushMatrix();
        GL11.glMultMatrix(Aeon.sun.matrixBuffer);
        Aeon.sun.render(simulate, true, false);
        GL11.glPopMatrix();

        // FONTS

        if ( Aeon.fontMeshes[0] != null ) {

            // The font mesh is drawn with the sun's matrix and the first face's colour, as one
            // triangle batch.
            GL11.glPushMatrix();

            GL11.glMultMatrix(Aeon.sun.matrixBuffer);
            GL11.glColor3f(Aeon.fontMeshes[0][0].red, Aeon.fontMeshes[0][0].green, Aeon.fontMeshes[0][0].blue);
            GL11.glBegin(GL11.GL_TRIANGLES);

            for ( int i = 0; i < Aeon.fontMeshes[0].length; i++ ) {
                Aeon.fontMeshes[0][i].draw(Aeon.fontMeshes[0][i], 0, 0.0f, -1);
            }

            GL11.glEnd();

            GL11.glPopMatrix();
        }

        // ********
        // UPDATE SHIPS

        for ( Object p : Aeon.ships.values() ) {
            // Ships visit in key string order. Each is placed, fires, moves and is drawn inside
            // its own pushed matrix.
            Ship ship = (Ship) p;

            // docked ships ride along on the head ship
            if ( ship.variant > 0 ) {
                // A docked ship is placed each frame at the head ship plus a mesh-face offset,
                // namely the face normal times 40 plus the face centre, rotated by the conjugate
                // of the head ship's rotation.
                ship.position = new Vector3f(Aeon.headShip.position);

                Quaternion local = new Quaternion();
                Aeon.headShip.rotation.negate(local);

                Vector3f normal = new Vector3f(Aeon.shipMeshes[(ship.variant - 1)].normal);
                normal.scale(40);

                Vector3f.add(normal, Aeon.shipMeshes[(ship.variant - 1)].center, normal);

                Vector3f rotated = Aeon.rotateVector(normal, local);

                ship.position.translate(rotated.x, rotated.y, rotated.z);
            }

            if ( simulate ) {

                // A ship fires when its fire stage is 1 and its counter has dropped below 0.
                if ( ship.stage == 1 && ship.counter < 0 ) {
                    int index = 0;
                    // The sound is laser_1 by default, laser_2 for the local player's shots and
                    // laser_turret for docked ships.
                    if ( ship.variant > 0 ) {
                        index = 23;
                    } else if ( ship.kind == Aeon.playerId ) {
                        index = 1;
                    }

                    Ship shooter = ship;
                    Projectile bullet = new Projectile(shooter);
                    shooter.gunToggle = !shooter.gunToggle;

                    // Local shots alternate between guns three side units left and right and two
                    // units below, with z shifted by cameraOffset to match the aim lines. Other
                    // ships fire one side unit out plus one velocity step ahead.
                    if ( shooter.kind == Aeon.playerId ) {
                        bullet.position.x = shooter.position.x
                                + (shooter.gunToggle ? -shooter.side.x * 3f : shooter.side.x * 3f) - shooter.up.x
                                * 2f;
                        bullet.position.y = shooter.position.y
                                + (shooter.gunToggle ? -shooter.side.y * 3f : shooter.side.y * 3f) - shooter.up.y
                                * 2f;
                        bullet.position.z = shooter.position.z - Aeon.cameraOffset
                                + (shooter.gunToggle ? -shooter.side.z * 3f : shooter.side.z * 3f) - shooter.up.z
                                * 2f;
                    } else {
                        bullet.position.x = shooter.position.x
                                + (shooter.gunToggle ? -shooter.side.x : shooter.side.x) + shooter.velocity.x;
                        bullet.position.y = shooter.position.y
                                + (shooter.gunToggle ? -shooter.side.y : shooter.side.y) + shooter.velocity.y;
                        bullet.position.z = shooter.position.z
                                + (shooter.gunToggle ? -shooter.side.z : shooter.side.z) + shooter.velocity.z;
                    }

                    boolean launch = true;

                    // A shot launches with sound when the shooter has not played the low-energy
                    // cue and sits outside the shield radius around the origin.
                    if ( !shooter.soundPlayed && !(shooter.position.length() < Aeon.shipDimension) ) {
                        float step = 0.01f;
                        shooter.pitch += Aeon.randomScale(step) * (Aeon.random.nextBoolean() ? 1 : -1);

                        // Each shot nudges the shooter's laser pitch by up to ±0.01, kept within
                        // [0.6, 0.8].
                        if ( shooter.pitch < 0.6f ) {
                            shooter.pitch = 0.6f;
                        }
                        if ( shooter.pitch > 0.8f ) {
                            shooter.pitch = 0.8f;
                        }

                        AL10.alSource(Aeon.soundSources.get(index), AL10.AL_POSITION,
                                Aeon.fillVectors(bullet.positionBuffer, bullet.position));
                        AL10.alSource(Aeon.soundSources.get(index), AL10.AL_VELOCITY,
                                Aeon.fillVectors(bullet.velocityBuffer, bullet.velocity));

                        if ( index != 23 ) {
                            AL10.alSourcef(Aeon.soundSources.get(index), AL10.AL_PITCH, shooter.pitch);
                        }

                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(index));
                        }

                        // Other ships' shots also start the looping laser_pass source at the
                        // bullet, 0.2 higher than the shot pitch.
                        if ( Aeon.playerId != shooter.kind ) {
                            AL10.alSource(Aeon.soundSources.get(2), AL10.AL_POSITION,
                                    Aeon.fillVectors(bullet.positionBuffer, bullet.position));
                            AL10.alSource(Aeon.soundSources.get(2), AL10.AL_VELOCITY,
                                    Aeon.fillVectors(bullet.velocityBuffer, bullet.velocity));
                            AL10.alSourcef(Aeon.soundSources.get(2), AL10.AL_PITCH, shooter.pitch + 0.2f);
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(2));
                            }
                        }

                        // At or below the energy floor, the shooter plays energy_low once, and
                        // that cue sets soundPlayed.
                        if ( shooter.distance <= Aeon.boostDistance && !shooter.soundPlayed ) {

                            AL10.alSource(Aeon.soundSources.get(7), AL10.AL_POSITION,
                                    Aeon.fillVectors(shooter.positionBuffer, shooter.position));
                            AL10.alSourcef(Aeon.soundSources.get(7), AL10.AL_PITCH, 0.9f
                                    + Aeon.randomScale(0.1f));
                            if ( Aeon.soundEnabled ) {
                                AL10.alSourcePlay(Aeon.soundSources.get(7));
                            }
                            shooter.soundPlayed = true;
                        }
                    } else {
                        // fail sound when drained or inside the shield
                        AL10.alSource(Aeon.soundSources.get(5), AL10.AL_POSITION,
                                Aeon.fillVectors(bullet.positionBuffer, bullet.position));
                        AL10.alSource(Aeon.soundSources.get(5), AL10.AL_VELOCITY,
                                Aeon.fillVectors(bullet.velocityBuffer, bullet.velocity));

                        AL10.alSourcef(Aeon.soundSources.get(5), AL10.AL_PITCH, 0.8f + Aeon.randomScale(0.2f));
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(5));
                        }
                        // The fail sound plays in both cases, but the bullet is withheld only when
                        // soundPlayed is still false, which here means the shooter is inside the
                        // shield. A drained shooter still launches.
                        if ( !shooter.soundPlayed ) {
                            launch = false;
                        }
                    }

                    if ( launch ) {
                        bullet.velocity.x = shooter.velocity.x;
                        bullet.velocity.y = shooter.velocity.y;
                        bullet.velocity.z = shooter.velocity.z;

                        bullet.reflection = new Vector3f(shooter.velocity);
                        bullet.reflection.scale(15f);

                        shooter.pendingEvents.add(bullet);
                        shooter.shots++;
                    }

                    // The counter is set to cooldownFrames and then decremented in the same frame,
                    // so with 7 the next shot comes 8 frames later.
                    ship.counter = Aeon.cooldownFrames;
                }

                ship.counter--;
            }

            GL11.glPushMatrix();

            boolean respawned = false;

            if ( simulate ) {
                // Only the simulating pass moves the ship, and it reports whether the ship
                // respawned, which is passed on to render.
                respawned = ship.update(frameNanos);

                // ******
                // SOUNDS

                try {
                    // These listener-relative sources follow the local ship every time the loop
                    // visits any ship. The frigate loop follows the head ship.
                    FloatBuffer t = Aeon.fillVectors(Aeon.localShip.positionBuffer, Aeon.localShip.position);

                    AL10.alSource(Aeon.soundSources.get(6), AL10.AL_POSITION, t);
                    AL10.alSource(Aeon.soundSources.get(18), AL10.AL_POSITION, t);
                    AL10.alSource(Aeon.soundSources.get(20), AL10.AL_POSITION, t);

                    AL10.alSource(Aeon.soundSources.get(19), AL10.AL_POSITION,
                            Aeon.fillVectors(Aeon.headShip.positionBuffer, Aeon.headShip.position));

                    // Frigate pitch is 0.8 plus twice the head ship's speed, or 0.8 + 0.4 once
                    // speed exceeds 0.4: speed 0.1 gives 1.0, speed 0.5 gives 1.2.
                    float frigatePitch = Aeon.headShip.speed * 2f;
                    if ( Aeon.headShip.speed > 0.4f ) {
                        frigatePitch = 0.4f;
                    }
                    AL10.alSourcef(Aeon.soundSources.get(19), AL10.AL_PITCH, frigatePitch + 0.8f);

                    if ( Aeon.laserLooping ) {
                        AL10.alSource(Aeon.soundSources.get(13), AL10.AL_POSITION, t);
                    }
                    if ( Aeon.boosting ) {
                    	if ( Aeon.boostFrames > 0 ) {
                            AL10.alSource(Aeon.soundSources.get(14), AL10.AL_POSITION, t);
                    	}
                        AL10.alSource(Aeon.soundSources.get(15), AL10.AL_POSITION, t);
                    }
                    // Engine gain is speed per nanosecond over baseThrust, capped at 0.15.
                    AL10.alSourcef(Aeon.soundSources.get(6), AL10.AL_GAIN,
                            Math.min(0.15f, Aeon.localShip.speed / frameNanos / Aeon.baseThrust));
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }

            } else {
                // The second pass rewinds the matrix buffer so glMultMatrix reads the same matrix
                // the first pass used.
                ship.matrixBuffer.position(0);
            }

            GL11.glTranslatef(ship.position.x, ship.position.y, ship.position.z);

            GL11.glMultMatrix(ship.matrixBuffer);

            // The local ship is not drawn. Instead its pass sends state, moves the listener and
            // shapes the engine sounds.
            if ( ship.kind == Aeon.playerId ) {
                // ********
                // SEND STATE

                if ( simulate ) {
                    // Sending happens only when something changed this frame and a pull client
                    // exists.
                    if ( Aeon.stateDirty && Aeon.pullClient != null ) {
                        Ship sendShip = ship;

                        // The queue and sender thread are created on first use, the queue first.
                        if ( Aeon.sendThread == null ) {
                            Aeon.sendQueue = new ConcurrentLinkedQueue();
                            Aeon.sendThread = new Thread(new MessagePusher());
                            Aeon.sendThread.start();
                        }

                        // Builds the 19-field line onMessage expects, with field 14 carrying the
                        // ship's timestamp.
                        String message = "" + Aeon.playerId;
                        message += " " + sendShip.pitchInput;
                        message += " " + sendShip.rollInput;
                        message += " " + sendShip.thrust;

                        message += " " + sendShip.stage;

                        message += " " + sendShip.position.x;
                        message += " " + sendShip.position.y;
                        message += " " + sendShip.position.z;

                        message += " " + sendShip.rotation.x;
                        message += " " + sendShip.rotation.y;
                        message += " " + sendShip.rotation.z;
                        message += " " + sendShip.rotation.w;

                        message += " " + Aeon.fps;
                        message += " " + (Aeon.vrMode ? Aeon.vrModel : 0);

                        message += " " + sendShip.timestamp;

                        message += " " + (sendShip.flipped ? 1 : 0);
                        message += " " + sendShip.type;

                        message += " " + sendShip.variant;
                        message += " " + sendShip.prefix + "*" + sendShip.suffix;

                        // A non-zero timestamp is sent once and then cleared, so later lines carry
                        // 0 and are read as plain updates.
                        if ( sendShip.timestamp != 0 ) {
                            sendShip.timestamp = 0;
                        }

                        Aeon.sendQueue.add(message);

                        // notify needs the monitor of sendThread, otherwise it throws
                        // IllegalMonitorStateException; it wakes a thread waiting on that object.
                        synchronized ( Aeon.sendThread ) {
                            Aeon.sendThread.notify();
                        }

                        Aeon.stateDirty = false;
                    }

                    Vector3f velocity = new Vector3f(Aeon.localShip.velocity);
                    velocity.scale(Aeon.localShip.speed);

                    try {
                        // move sound listener
                        AL10.alListener(AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer,
                                Aeon.localShip.position));
                        // Listener velocity is velocity times speed, and zero when stopped.
                        // Orientation follows the head with a headset and the ship otherwise.
                        AL10.alListener(AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer,
                                (Aeon.localShip.speed > 0 ? velocity : Aeon.origin)));
                        AL10.alListener(AL10.AL_ORIENTATION, Aeon.fillVectors(Aeon.localShip.boundsBuffer,
                                Aeon.vrMode ? Aeon.forwardVector(Aeon.riftOrientation)
                                        : Aeon.localShip.velocity, Aeon.vrMode ? Aeon.upVector(Aeon.riftOrientation)
                                        : Aeon.localShip.up));
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }

                    Vector3f turn = new Vector3f();
                    Vector3f cam = null;

                    // Places the thrust sound ahead or behind the ship in the direction it is
                    // pitching, using the held input first and the remaining pitch speed
                    // otherwise.
                    if ( Aeon.localShip.pitchInput < 0 ) {
                        cam = new Vector3f(Aeon.localShip.velocity.x, Aeon.localShip.velocity.y,
                                Aeon.localShip.velocity.z);
                        cam.negate();
                    } else if ( Aeon.localShip.pitchInput > 0 ) {
                        cam = Aeon.localShip.velocity;
                    } else if ( Aeon.localShip.pitchSpeed < 0 ) {
                        cam = Aeon.localShip.velocity;
                    } else if ( Aeon.localShip.pitchSpeed > 0 ) {
                        cam = new Vector3f(Aeon.localShip.velocity.x, Aeon.localShip.velocity.y,
                                Aeon.localShip.velocity.z);
                        cam.negate();
                    }

                    // Roll, checked after pitch, replaces the pitch direction with a side
                    // direction when the ship is rolling.
                    if ( Aeon.localShip.rollInput < 0 ) {
                        cam = new Vector3f(Aeon.localShip.side.x, Aeon.localShip.side.y, Aeon.localShip.side.z);
                        cam.negate();
                    } else if ( Aeon.localShip.rollInput > 0 ) {
                        cam = Aeon.localShip.side;
                    } else if ( Aeon.localShip.rollSpeed < 0 ) {
                        cam = Aeon.localShip.side;
                    } else if ( Aeon.localShip.rollSpeed > 0 ) {
                        cam = new Vector3f(Aeon.localShip.side.x, Aeon.localShip.side.y, Aeon.localShip.side.z);
                        cam.negate();
                    }

                    // With no turn in progress, the thrust source keeps its last position.
                    if ( cam != null ) {
                        Vector3f.add(Aeon.localShip.position, cam, turn);
                        AL10.alSource(Aeon.soundSources.get(8), AL10.AL_POSITION,
                                Aeon.fillVectors(Aeon.localShip.velocityBuffer, turn));
                    }

                    // Below base thrust, the energy value becomes the speed ratio in [0, 1); it
                    // then wobbles by up to ±0.01 and sets the engine pitch.
                    if ( Aeon.localShip.speed / frameNanos < Aeon.baseThrust ) {
                        Aeon.localShip.energy = Aeon.localShip.speed / frameNanos / Aeon.baseThrust;
                    }

                    Aeon.localShip.energy += Aeon.randomScale(0.01f) * (electron.nextBoolean() ? 1 : -1);

                    AL10.alSourcef(Aeon.soundSources.get(6), AL10.AL_PITCH, Aeon.localShip.energy);

                    // A stopped ship stops the engine loop; the thrust key starts it again.
                    if ( Aeon.localShip.speed == 0 ) {
                        AL10.alSourceStop(Aeon.soundSources.get(6));
                    }
                }
            } else {
                // All other ships are drawn in their own transform.
                ship.render(simulate, true, respawned);
            }

            GL11.glPopMatrix();

            if ( simulate ) {
                // ******
                // ENEMY COLLISION

                Iterator iterator = Aeon.ships.values().iterator();

                // The iterator is made once and used by at most one of the two loops, since a ship
                // cannot be both a fighter and type 3.
                if ( ship.type == 1 || ship.type == 6 ) {
                    while ( iterator.hasNext() ) {
                        Ship other = (Ship) iterator.next();
                        if ( other.type == 5 && other.cooldown == 0 && collides(ship, other, 40, frameNanos) ) {
                            if ( ship.speed == 0 ) {
                                ship.speed = Aeon.baseDistDec * frameNanos;
                            }
                        }
                    }
                }

                // ******
                // BOULDER COLLISION

                if ( ship.type == 3 ) {
                    // Type 3 ships test every other ship, with range 100 for non-fighters and 40
                    // for fighters. A stopped ship that collides gets a small speed nudge; hit
                    // effects happen inside collides.
                    while ( iterator.hasNext() ) {
                        Ship other = (Ship) iterator.next();

                        int range = (other.type != 1 && other.type != 6) ? 100 : 40;
                        if ( collides(other, ship, range, frameNanos) ) {
                            if ( ship.speed == 0 ) {
                                ship.speed = Aeon.baseDistDec * frameNanos;
                            }
                        }
                    }
                }

                // ******
                // SUN COLLISION

                if ( collides(ship, Aeon.sun, 10, frameNanos) ) {
                    // Every ship is tested against the sun with range 10, with the same nudge.
                    if ( ship.speed == 0 ) {
                        ship.speed = Aeon.baseDistDec * frameNanos;
                    }
                }

            }

            // **********
            // STATION COLLISION

            if ( ship.distance < Ship.limit - 1 ) {
                // Touching the station recharges energy to Ship.limit - 1, clears the low-energy
                // cue and plays energy_charge. The test runs in both passes, but only the
                // simulating pass applies the effect.
                if ( collides(ship, Aeon.station, 5, frameNanos) ) {
                    if ( simulate ) {
                        ship.distance = Ship.limit - 1;
                        ship.soundPlayed = false;

                        AL10.alSource(Aeon.soundSources.get(10), AL10.AL_POSITION,
                                Aeon.fillVectors(ship.positionBuffer, ship.position));
                        AL10.alSourcef(Aeon.soundSources.get(10), AL10.AL_PITCH, 0.9f
                                + Aeon.randomScale(0.1f));
                        if ( Aeon.soundEnabled ) {
                            AL10.alSourcePlay(Aeon.soundSources.get(10));
                        }
                    }
                }
            }

            // ***************************
            // DRAIN ENERGY WHILE BOOSTING

            if ( ship.speed > Aeon.baseThrust * frameNanos && ship.variant == 0 ) {
                // A ship faster than base thrust and not docked loses energy while above the
                // floor. At 16,666,666 ns per frame that is 5e-9 × 16,666,666 × 3 = 0.25 per
                // frame, or 15 per second at 60 fps.
                if ( ship.distance > Aeon.boostDistance ) {
                    if ( simulate ) {
                        ship.distance -= Aeon.baseDistDec * frameNanos * 3;
                    }
                }
            }
        }

        // The mothership is drawn blended and shiny, with depth writes off so it does not hide
        // what is drawn after it.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE, this.brightMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, this.brightMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SHININESS, this.shininessBuffer);

        GL11.glDepthMask(false);

        if ( simulate ) Aeon.mothership.update(frameNanos);

        GL11.glPushMatrix();
        GL11.glTranslatef(Aeon.mothership.position.x, Aeon.mothership.position.y, Aeon.mothership.position.z);
        GL11.glMultMatrix(Aeon.mothership.matrixBuffer);
        Aeon.mothership.render(simulate, true, false);
        GL11.glPopMatrix();

        GL11.glDepthMask(true);

        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE, this.dimMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, this.dimMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SHININESS, this.dimMaterial);

        GL11.glShadeModel(Aeon.flatShading ? GL11.GL_FLAT : GL11.GL_SMOOTH);

        // Collects the enemy bullet nearest the local ship across all ships, for the laser_pass
        // source.
        Projectile closestEnemyShot = null;

        // ******
        // ENGINE TRAILS AND SHOTS

        for ( Object entry : Aeon.ships.values() ) {
            Ship exhaustShip = (Ship) entry;

            // Trails are drawn for moving fighters whose kind differs from the local ship's, with
            // lighting and culling off.
            if ( (exhaustShip.type == 1 || exhaustShip.type == 6) && exhaustShip.kind != Aeon.localShip.kind
                    && exhaustShip.speed > 0 ) {

                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glBegin(GL11.GL_TRIANGLE_STRIP);

                GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                Vector3f local = new Vector3f(exhaustShip.velocity);
                Vector3f side = new Vector3f(exhaustShip.side);
                Vector3f up = new Vector3f(exhaustShip.up);

                // The exhaust quad sits slightly behind the ship, at 0.005 of the velocity vector.
                local.scale(0.005f);

                // Only ships with cooldown 0 get the exhaust quad: wide and flat for type 1 (side
                // 1.2, up 0.16) and tall and narrow for type 6.
                if ( exhaustShip.cooldown == 0 ) {

                    if ( exhaustShip.type == 1 ) {
                        side.scale(1.2f);
                        up.scale(0.16f);
                    }
                    if ( exhaustShip.type == 6 ) {
                        side.scale(0.16f);
                        up.scale(1.2f);
                    }

                    GL11.glVertex3f(exhaustShip.position.x - side.x - up.x - local.x,
                            exhaustShip.position.y - side.y - up.y - local.y, exhaustShip.position.z - side.z
                                    - up.z - local.z);
                    GL11.glVertex3f(exhaustShip.position.x + side.x - up.x - local.x,
                            exhaustShip.position.y + side.y - up.y - local.y, exhaustShip.position.z + side.z
                                    - up.z - local.z);
                    GL11.glVertex3f(exhaustShip.position.x - side.x + up.x - local.x,
                            exhaustShip.position.y - side.y + up.y - local.y, exhaustShip.position.z - side.z
                                    + up.z - local.z);
                    GL11.glVertex3f(exhaustShip.position.x + side.x + up.x - local.x,
                            exhaustShip.position.y + side.y + up.y - local.y, exhaustShip.position.z + side.z
                                    + up.z - local.z);

                    // These two vertices continue the same triangle strip from the exhaust into
                    // the trail.
                    if ( exhaustShip.type == 1 ) {
                        GL11.glVertex3f(exhaustShip.position.x - exhaustShip.side.x, exhaustShip.position.y
                                - exhaustShip.side.y, exhaustShip.position.z - exhaustShip.side.z);

                        GL11.glVertex3f(exhaustShip.position.x + exhaustShip.side.x, exhaustShip.position.y
                                + exhaustShip.side.y, exhaustShip.position.z + exhaustShip.side.z);
                    }

                    if ( exhaustShip.type == 6 ) {
                        GL11.glVertex3f(exhaustShip.position.x - exhaustShip.up.x, exhaustShip.position.y
                                - exhaustShip.up.y, exhaustShip.position.z - exhaustShip.up.z);

                        GL11.glVertex3f(exhaustShip.position.x + exhaustShip.up.x, exhaustShip.position.y
                                + exhaustShip.up.y, exhaustShip.position.z + exhaustShip.up.z);
                    }

                }

                // Trail points are emitted from the newest index down, with alpha equal to index /
                // 10: ten points fade from 1.0 to 0.1.
                int size = exhaustShip.trailPoints.size();
                for ( ; size > 0; size-- ) {
                    TrailPoint point = exhaustShip.trailPoints.get(size - 1);
                    GL11.glColor4f(1.0f, 1.0f, 1.0f, size / 10.0f);
                    GL11.glVertex3f(point.position.x - point.heading.x, point.position.y
                            - point.heading.y, point.position.z - point.heading.z);

                    GL11.glVertex3f(point.position.x + point.heading.x, point.position.y
                            + point.heading.y, point.position.z + point.heading.z);
                }
                GL11.glEnd();

                GL11.glEnable(GL11.GL_CULL_FACE);
                GL11.glEnable(GL11.GL_LIGHTING);

                // While the local ship is not boosting, the warp_start source follows any remote
                // ship whose thrust is at the boost value.
                if ( !Aeon.boosting && exhaustShip.thrust == Aeon.boostThreshold ) {
                    AL10.alSource(Aeon.soundSources.get(14), AL10.AL_POSITION,
                            Aeon.fillVectors(exhaustShip.positionBuffer, exhaustShip.position));
                }
            }

            // Bullets of every ship not owned by the local player are moved, tested and drawn
            // here; a concurrent change to a bullet list skips the rest of that ship's bullets for
            // this pass.
            if ( exhaustShip.kind != Aeon.playerId ) {
                try {
                    closestEnemyShot = drawTrails(closestEnemyShot, exhaustShip, simulate, frameNanos, true);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        }

        // laser_pass is moved to the nearest enemy bullet, only in the simulating pass.
        if ( closestEnemyShot != null && simulate ) {
            try {
                AL10.alSource(Aeon.soundSources.get(2), AL10.AL_POSITION,
                        Aeon.fillVectors(closestEnemyShot.positionBuffer, closestEnemyShot.position));
                AL10.alSource(Aeon.soundSources.get(2), AL10.AL_VELOCITY,
                        Aeon.fillVectors(closestEnemyShot.velocityBuffer, closestEnemyShot.velocity));
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }

        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE, this.brightMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, this.brightMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SHININESS, this.shininessBuffer);

        GL11.glDepthMask(false);

        // The spawner is drawn like the mothership: blended, shiny and without depth writes.
        if ( simulate ) Aeon.spawner.update(frameNanos);

        GL11.glPushMatrix();
        GL11.glMultMatrix(Aeon.spawner.matrixBuffer);
        Aeon.spawner.render(simulate, true, false);
        GL11.glPopMatrix();

        GL11.glDepthMask(true);

        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE, this.dimMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, this.dimMaterial);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SHININESS, this.dimMaterial);

        GL11.glShadeModel(Aeon.flatShading ? GL11.GL_FLAT : GL11.GL_SMOOTH);

        // ****************
        // IPD CALIBRATION FRAME

        if ( Aeon.vrMode && Aeon.ipdChangeTime > 0 ) {
            // During IPD adjustment a white quad is drawn 3.1 units ahead of the head, spanning
            // one side unit and one up unit each way. It is outlined in black slightly nearer, at
            // 0.99 of that distance.
            Vector3f center = new Vector3f();
            Vector3f forward = Aeon.forwardVector(Aeon.riftOrientation);
            Vector3f up = Aeon.upVector(Aeon.riftOrientation);
            Vector3f side = Aeon.sideVector(Aeon.riftOrientation);

            forward.scale(3.1f);
            center.x = Aeon.localShip.position.x + forward.x;
            center.y = Aeon.localShip.position.y + forward.y;
            center.z = Aeon.localShip.position.z + forward.z;

            Vector3f bottom = new Vector3f();
            Vector3f top = new Vector3f();
            Vector3f topLeft = new Vector3f();
            Vector3f topRight = new Vector3f();
            Vector3f bottomLeft = new Vector3f();
            Vector3f bottomRight = new Vector3f();

            Vector3f.add(bottom, center, bottom);
            Vector3f.add(top, center, top);
            Vector3f.add(topLeft, center, topLeft);
            Vector3f.add(topRight, center, topRight);
            Vector3f.add(bottomLeft, center, bottomLeft);
            Vector3f.add(bottomRight, center, bottomRight);

            Vector3f.add(topRight, side, topRight);
            Vector3f.add(topRight, up, topRight);
            side.negate();
            Vector3f.add(topLeft, side, topLeft);
            Vector3f.add(topLeft, up, topLeft);
            Vector3f.add(top, up, top);
            up.negate();
            Vector3f.add(bottom, up, bottom);
            Vector3f.add(bottomLeft, side, bottomLeft);
            Vector3f.add(bottomLeft, up, bottomLeft);
            side.negate();
            Vector3f.add(bottomRight, side, bottomRight);
            Vector3f.add(bottomRight, up, bottomRight);

            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glColor3f(1.0f, 1.0f, 1.0f);
            GL11.glVertex3f(topLeft.x, topLeft.y, topLeft.z);
            GL11.glVertex3f(topRight.x, topRight.y, topRight.z);
            GL11.glVertex3f(bottomRight.x, bottomRight.y, bottomRight.z);
            GL11.glVertex3f(bottomLeft.x, bottomLeft.y, bottomLeft.z);
            GL11.glEnd();

            // outline slightly in front of the quad, up and side are flipped from above
            forward.scale(0.99f);
            center.x = Aeon.localShip.position.x + forward.x;
            center.y = Aeon.localShip.position.y + forward.y;
            center.z = Aeon.localShip.position.z + forward.z;

            Vector3f edgeTop = new Vector3f();
            Vector3f edgeBottom = new Vector3f();
            Vector3f edgeBottomLeft = new Vector3f();
            Vector3f edgeBottomRight = new Vector3f();
            Vector3f edgeTopLeft = new Vector3f();
            Vector3f edgeTopRight = new Vector3f();

            Vector3f.add(edgeTop, center, edgeTop);
            Vector3f.add(edgeBottom, center, edgeBottom);
            Vector3f.add(edgeBottomLeft, center, edgeBottomLeft);
            Vector3f.add(edgeBottomRight, center, edgeBottomRight);
            Vector3f.add(edgeTopLeft, center, edgeTopLeft);
            Vector3f.add(edgeTopRight, center, edgeTopRight);

            Vector3f.add(edgeBottomRight, side, edgeBottomRight);
            Vector3f.add(edgeBottomRight, up, edgeBottomRight);
            side.negate();
            Vector3f.add(edgeBottomLeft, side, edgeBottomLeft);
            Vector3f.add(edgeBottomLeft, up, edgeBottomLeft);
            Vector3f.add(edgeBottom, up, edgeBottom);
            up.negate();
            Vector3f.add(edgeTop, up, edgeTop);
            Vector3f.add(edgeTopLeft, side, edgeTopLeft);
            Vector3f.add(edgeTopLeft, up, edgeTopLeft);
            side.negate();
            Vector3f.add(edgeTopRight, side, edgeTopRight);
            Vector3f.add(edgeTopRight, up, edgeTopRight);

            GL11.glLineWidth(1.0f);
            // Four edges and both diagonals, six segments in all.
            GL11.glBegin(GL11.GL_LINES);
            GL11.glColor3f(0.0f, 0.0f, 0.0f);
            GL11.glVertex3f(edgeBottomLeft.x, edgeBottomLeft.y, edgeBottomLeft.z);
            GL11.glVertex3f(edgeBottomRight.x, edgeBottomRight.y, edgeBottomRight.z);
            GL11.glVertex3f(edgeBottomRight.x, edgeBottomRight.y, edgeBottomRight.z);
            GL11.glVertex3f(edgeTopRight.x, edgeTopRight.y, edgeTopRight.z);
            GL11.glVertex3f(edgeTopRight.x, edgeTopRight.y, edgeTopRight.z);
            GL11.glVertex3f(edgeTopLeft.x, edgeTopLeft.y, edgeTopLeft.z);
            GL11.glVertex3f(edgeTopLeft.x, edgeTopLeft.y, edgeTopLeft.z);
            GL11.glVertex3f(edgeBottomLeft.x, edgeBottomLeft.y, edgeBottomLeft.z);
            GL11.glVertex3f(edgeBottomLeft.x, edgeBottomLeft.y, edgeBottomLeft.z);
            GL11.glVertex3f(edgeTopRight.x, edgeTopRight.y, edgeTopRight.z);
            GL11.glVertex3f(edgeBottomRight.x, edgeBottomRight.y, edgeBottomRight.z);
            GL11.glVertex3f(edgeTopLeft.x, edgeTopLeft.y, edgeTopLeft.z);
            GL11.glEnd();
        }

        // ************
        // DRAW AIMLINE

        if ( Aeon.zoom <= 3 ) {

            // Aim lines and local bullets are drawn only at zoom 3 or below.
            try {
                drawTrails(null, Aeon.localShip, simulate, frameNanos, false);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }

            GL11.glDisable(GL11.GL_LIGHTING);
            drawAimLine(Aeon.localShip, sideLeft, false);
            drawAimLine(Aeon.localShip, sideRight, false);
            drawAimLine(Aeon.localShip, sideCenter, false);
            GL11.glEnable(GL11.GL_LIGHTING);
        }

        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws a dashed line ahead of one gun, or above the ship for the centre selector. More
     * segments appear with more energy, and the last segment shrinks with the energy left within
     * the current quarter of Ship.limit.
     */
    private static void drawAimLine(Ship ship, int side, boolean boost) {

        Vector3f first = new Vector3f();
        Vector3f last = new Vector3f();

        if ( side == sideLeft ) {
            // Gun starts match the local shot positions in drawScene: three side units out, two
            // down and z shifted by cameraOffset.
            first.x = ship.position.x + -ship.side.x * 3f - ship.up.x * 2f;
            first.y = ship.position.y + -ship.side.y * 3f - ship.up.y * 2f;
            first.z = ship.position.z - Aeon.cameraOffset + -ship.side.z * 3f - ship.up.z * 2f;
        }
        if ( side == sideRight ) {
            first.x = ship.position.x + ship.side.x * 3f - ship.up.x * 2f;
            first.y = ship.position.y + ship.side.y * 3f - ship.up.y * 2f;
            first.z = ship.position.z - Aeon.cameraOffset + ship.side.z * 3f - ship.up.z * 2f;
        }
        // The centre line starts 3.6 up units above the ship.
        if ( side == sideCenter ) {
            Vector3f up1 = new Vector3f(ship.up);
            up1.scale(1.8f);
            first.x = ship.position.x + up1.x * 2f;
            first.y = ship.position.y + up1.y * 2f;
            first.z = ship.position.z - Aeon.cameraOffset + up1.z * 2f;
        }

        // Each segment is eight velocity units long.
        last.x = ship.velocity.x;
        last.y = ship.velocity.y;
        last.z = ship.velocity.z;
        last.scale(8f);

        // more segments with more energy
        int segments = 2;
        // Segments are 2 plus 4 × distance / Ship.limit, so full energy gives 6 and half gives 4.
        segments += 4 * ship.distance / Ship.limit;

        Vector3f copyLast = new Vector3f(last);
        // The first segment begins 10 segments ahead with a headset and 5 on the desktop, so the
        // line starts clear of the cockpit.
        copyLast.scale(Aeon.vrMode ? 10 : 5);
        Vector3f.add(first, copyLast, first);

        GL11.glBegin(GL11.GL_LINES);

        // Iteration 0 only advances, so 6 segments draw 5 lines with alpha 0.17, 0.14, 0.11, 0.08
        // and 0.05.
        for ( int i = 0; i < segments; i++ ) {
            if ( i > 0 ) {
                GL11.glColor4f(1.0f, 1.0f, 1.0f, 0.2f - 0.03f * i);
                if ( i == segments - 1 ) {
                    last.scale((ship.distance % (Ship.limit / 4)) / (Ship.limit / 4));
                }
                GL11.glVertex3f(first.x, first.y, first.z);
                GL11.glVertex3f(first.x + last.x, first.y + last.y, first.z + last.z);
            }
            Vector3f.add(first, last, first);
        }
        GL11.glEnd();
    }

    /**
     * Moves, tests and draws every bullet of remoteShip, and returns the bullet nearest the local
     * ship when closePass is set. Movement, deletion and collisions happen only when simulate is
     * true; the second eye only draws.
     */
    private Projectile drawTrails(Projectile closestEnemyShot, Ship remoteShip, boolean simulate, long frameNanos,
    		boolean closePass) {
    	
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        // Local bullets are drawn 3 px wide and others 2 px.
        GL11.glLineWidth(remoteShip.kind == Aeon.playerId ? 3 : 2);

        Iterator iterator = remoteShip.pendingEvents.iterator();

        float distance = Float.MAX_VALUE;

        while ( iterator.hasNext() ) {
            Projectile bullet = (Projectile) iterator.next();

            float length = 0;

            if ( simulate ) {

                // distance restarts at the maximum for each call, but the incoming
                // closestEnemyShot is replaced only by a nearer bullet from this ship; a farther
                // bullet from a later ship can still replace an earlier, nearer one.
                if ( closePass ) {
                    float check = Vector3f.sub(Aeon.localShip.position, bullet.position, null).length();
                    if ( distance > check ) {
                        distance = check;
                        closestEnemyShot = bullet;
                    }
                }

                // A bullet already marked played is forced past the deletion distance.
                if ( bullet.played ) {
                    length = 99999;
                } else {
                    // Step size is baseVolume × (1 + charge) / pitch, and pitch grows by 5e-10 per
                    // nanosecond, so each bullet slows over time.
                    float speedScale = bullet.baseVolume * (1 + bullet.charge) * (1.0f / bullet.pitch);

                    Vector3f speed = new Vector3f(bullet.velocity);
                    speed.scale(speedScale * frameNanos);
                    Vector3f.add(bullet.position, speed, bullet.position);
                    bullet.pitch = (float) (bullet.pitch + 5e-10 * frameNanos);

                    // When the step scale falls below 1e-7, the bullet is deleted; otherwise it is
                    // deleted once it is farther than 400 from its owner (2000 for docked owners).
                    if ( speedScale < 1e-07 ) {
                        length = 99999;
                    } else {
                        length = Vector3f.sub(bullet.owner.position, bullet.position, null).length();
                    }
                }

                // ***
                // BOMB COLLISION

                collides(bullet, Aeon.spawner, 15, frameNanos);

                // Bullets also hit the spawner and mothership; the results are ignored and only
                // the effects inside collides matter.
                collides(bullet, Aeon.mothership, 15, frameNanos);

                // ***
                // PROJECTILE COLLISION

                for ( Object entry : Aeon.ships.values() ) {
                    Ship otherShip = (Ship) entry;

                    // Ships of the shooter's own kind are never hit.
                    if ( otherShip.kind == remoteShip.kind ) {
                        continue;
                    }

                    // Docked ships' bullets pass through type 6 ships.
                    if ( remoteShip.variant > 0 ) {
                        if ( otherShip.type == 6 ) {
                            continue;
                        }
                    }

                    // A hit on the local ship starts the camera shake; the laser_pass loop stops
                    // when this was the shooter's last bullet.
                    if ( collides(bullet, otherShip, 15, frameNanos) ) {
                        if ( otherShip.kind == Aeon.localShip.kind ) {
                            setJitterScale(frameNanos, 500000000);
                        }

                        if ( remoteShip.pendingEvents.size() <= 1 ) {
                            AL10.alSourceStop(Aeon.soundSources.get(2));
                        }

                        // Non-fighter targets do not consume the bullet; only a fighter hit
                        // removes it.
                        if ( otherShip.type != 1 && otherShip.type != 6 ) {
                            continue;
                        }

                        try {
                            // A second remove of the same bullet throws IllegalStateException,
                            // which the catch absorbs.
                            iterator.remove();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // ************
            // DELETE BULLET

            if ( length > (remoteShip.variant > 0 ? 2000 : 400) ) {

                // The laser_pass loop stops when the deleted bullet was the shooter's last.
                if ( remoteShip.pendingEvents.size() <= 1 ) {
                    try {
                        AL10.alSourceStop(Aeon.soundSources.get(2));
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                }

                try {
                    iterator.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }

            GL11.glDisable(GL11.GL_LIGHTING);

            // draw the bullet lines
            if ( bullet.owner.type == 1 ) {
                // Bullets of type 1 owners are green, all others red.
                GL11.glColor4f(0.0f, 1.0f, 0.0f, 0.9f);
            } else {
                GL11.glColor4f(1.0f, 0.0f, 0.0f, 0.9f);
            }

            // Each bullet is drawn from its position to position plus its reflection vector.
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex3f(bullet.position.x, bullet.position.y, bullet.position.z);

            GL11.glVertex3f(bullet.position.x + bullet.reflection.x, bullet.position.y + bullet.reflection.y,
                    bullet.position.z + bullet.reflection.z);

            GL11.glEnd();

            GL11.glEnable(GL11.GL_LIGHTING);
        }
        return closestEnemyShot;
    }

    /**
     * Builds a sphere of radius 0.5 (callers scale it) from slices latitude bands, each one
     * triangle strip of 2 × slices + 1 longitude steps that closes the full circle. Shade falls
     * linearly from 1 at the top pole to 0 at the bottom, multiplying the given colour.
     */
    private static void drawSphere( float red, float green, float blue, int slices, float radius ) {
        double latStep = Math.PI / slices;

        for ( int lt = 0; lt < slices; lt++ ) {
            // Bands run from +π/2 downward in steps of π / slices; with 8 slices each band spans
            // 22.5°.
            double lat1 = Math.PI / 2 - lt * latStep;
            double ring1 = 0.5 * Math.cos(lat1);
            float z1 = (float) (0.5 * Math.sin(lat1));
            // shade = (lat + π/2) / π, so the pole at +π/2 gets 1, the equator 0.5 and the bottom
            // pole 0.
            float shade1 = (float) ((lat1 + Math.PI / 2) / Math.PI);

            double lat2 = Math.PI / 2 - (lt + 1) * latStep;
            double ring2 = 0.5 * Math.cos(lat2);
            float z2 = (float) (0.5 * Math.sin(lat2));
            float shade2 = (float) ((lat2 + Math.PI / 2) / Math.PI);

            GL11.glBegin(GL11.GL_TRIANGLE_STRIP);

            // Longitude uses the same step as latitude, so 2 × slices steps cover 2π.
            for ( int lng = 0; lng <= slices * 2; lng++ ) {
                double cos = Math.cos(lng * latStep);
                double sin = Math.sin(lng * latStep);
                float x = (float) (ring1 * cos);
                float y = (float) (ring1 * sin);
                float x_ = (float) (ring2 * cos);
                float y_ = (float) (ring2 * sin);
                GL11.glColor3f(red * shade1, green * shade1, blue * shade1);
                GL11.glVertex3f(x, y, z1);
                GL11.glColor3f(red * shade2, green * shade2, blue * shade2);
                GL11.glVertex3f(x_, y_, z2);
            }

            GL11.glEnd();
        }
    }

    /**
     * Tests emitter against target. First it checks box overlap using the summed per-type
     * half-sizes, then it casts a ray through every face of the target's mesh in the target's
     * local space. It returns true only for a face hit nearer than colDist, after calling onHit
     * with the face normal turned back to world space. Box overlap alone returns false.
     */
    private static boolean collides(Emitter emitter, Ship target, int colDist, long elapsedNanos) {

        // AABB
        if ( !(Math.abs(emitter.position.x - target.position.x) < shipRadii[emitter.type].x + shipRadii[target.type].x
                && Math.abs(emitter.position.y - target.position.y) < shipRadii[emitter.type].y + shipRadii[target.type].y
                && Math.abs(emitter.position.z - target.position.z) < shipRadii[emitter.type].z
                + shipRadii[target.type].z) ) {
            return false;
        }

        // A bullet (type 0) overlapping a fighter's box also triggers onHit with face 0 before the
        // ray test.
        if ( emitter.type == 0 ) {

            if ( target.type == 1 || target.type == 6 ) {
                emitter.onHit(0, emitter, target, null, elapsedNanos);
            }
        }

        Vector3f start = new Vector3f();
        Vector3f direction = new Vector3f();

        Facet[] mesh = meshes[target.type];

        // The ray starts from emitter minus target position; its direction is built from
        // emitter.position minus emitter.velocity.
        Vector3f.sub(target.position, emitter.position, start);
        Vector3f.sub(emitter.position, emitter.velocity, direction);

        // into the target's local space
        start = rotateVector(start, target.rotation);
        // Both vectors are rotated by the target's rotation and negated to bring them into mesh
        // space.
        start.negate();

        direction = rotateVector(direction, target.rotation);
        direction.negate();

        // distance
        float rayDist = Float.MAX_VALUE;
        // rayDist and faceId track the nearest face hit so far; -1 means none.
        int faceId = -1;

        for ( int n = 0; n < mesh.length; n++ ) {

            Facet face = mesh[n];

            // gets ships 3 points for 3D plane
            Vector3f s1 = new Vector3f(face.vertices[1]);
            // The face is taken as vertex 0 plus two edge vectors; their cross product is the
            // plane normal.
            Vector3f s2 = new Vector3f(face.vertices[2]);
            Vector3f a = face.vertices[0];
            Vector3f.sub(s1, a, s1);
            Vector3f.sub(s2, a, s2);

            // get vectors along the plane and find normal
            Vector3f u = new Vector3f();
            Vector3f.cross(s1, s2, u);

            // vector from vertex to ray start
            Vector3f up = new Vector3f(start);
            Vector3f.sub(up, face.vertices[0], up);

            float dot1 = Vector3f.dot(u, up);
            float dot2 = Vector3f.dot(u, direction);

            // parametric equation for line
            float dist = -dot1 / dot2;

            // finds intersection
            Vector3f pseudoPos = new Vector3f(start);
            // The hit point is start + direction × (-(n·(start - a)) / (n·direction)). A ray
            // parallel to the plane gives an infinite or NaN distance, which then fails the length
            // test.
            pseudoPos.x = pseudoPos.x + direction.x * dist;
            pseudoPos.y = pseudoPos.y + direction.y * dist;
            pseudoPos.z = pseudoPos.z + direction.z * dist;

            float s1s1 = Vector3f.dot(s1, s1);
            float s1s2 = Vector3f.dot(s1, s2);
            float s2s2 = Vector3f.dot(s2, s2);

            Vector3f.sub(pseudoPos, face.vertices[0], up);

            float us1 = Vector3f.dot(up, s1);
            float us2 = Vector3f.dot(up, s2);

            // barycentric test for the point inside the triangle
            float b1 = (s1s2 * us2 - s2s2 * us1) / (s1s2 * s1s2 - s1s1 * s2s2);

            // b1 and b2 are the weights of the two edges in the hit point; it lies inside the
            // triangle only when both are non-negative and their sum is at most 1.
            if ( b1 < 0 || b1 > 1 ) {
                pseudoPos = null;
            } else {
                float b2 = (s1s2 * us1 - s1s1 * us2) / (s1s2 * s1s2 - s1s1 * s2s2);
                if ( b2 < 0 || (b1 + b2) > 1 ) {
                    pseudoPos = null;
                }
            }

            if ( pseudoPos != null ) {
                float length = Vector3f.sub(pseudoPos, start, null).length();

                // Only the nearest face within colDist counts.
                if ( length < rayDist && length < colDist ) {
                    rayDist = length;
                    faceId = n;
                }
            }
        }

        // Hitting the same face as in the previous test marks the emitter played, which makes
        // drawTrails delete a bullet.
        if ( faceId >= 0 ) {
            if ( emitter.slot == faceId ) {
                emitter.played = true;
            }

            emitter.slot = faceId;

            // Targets of type 4 register the hit without onHit.
            if ( target.type != 4 ) {
                Quaternion opposite = new Quaternion();
                target.rotation.negate(opposite);
                emitter.onHit(faceId, emitter, target, rotateVector(mesh[faceId].normal, opposite), elapsedNanos);
            }
            return true;
        }
        return false;
    }

    /**
     * Rotates v by unit quaternion q as 2 × [(w² - 0.5)v + (q·v)q + w(q × v)], which equals the
     * usual rotation when |q| = 1. The identity quaternion returns v unchanged.
     */
    private static Vector3f rotateVector( Vector3f v, Quaternion q ) {
        float a = q.w * q.w - 0.5f;
        float b = v.x * q.x + v.y * q.y + v.z * q.z;
        float x = v.x * a + q.x * b;
        float y = v.y * a + q.y * b;
        float z = v.z * a + q.z * b;
        float w = q.w * (q.y * v.z - q.z * v.y);
        x += w;
        y += q.w * (q.z * v.x - q.x * v.z);
        z += q.w * (q.x * v.y - q.y * v.x);
        return new Vector3f(x + x, y + y, z + z);
    }

    /**
     * Returns a value in [-amount, amount): nextInt() spans the full int range, and dividing by
     * 2^31 maps it into [-1, 1).
     */
    static float randomScale(float amount) {
        return amount * (Aeon.random.nextInt() / 2147483648.0f);
    }

    /**
     * Initialises the headset library and sets per-model layout: model 1 and model 2 come from its
     * product name, and any other device falls through to OpenVR as model 3. It returns true only
     * when one of these succeeds. Failures return false, and unexpected throwables are reported
     * silently and printed.
     */
    private boolean initOculus() {

        // ********
        // RIFT MODE

        try {

            Aeon.rift = new OculusRift();

            try {
                // A missing native library returns false before any device query.
                Aeon.rift.init();
            } catch (UnsatisfiedLinkError e) {
                return false;
            }

            HmdDesc hmdDesc = Aeon.rift.getHmdDesc();

            String model = hmdDesc.ProductName.toLowerCase();

            Sizei size = hmdDesc.Resolution;

            int half = hmdDesc.Resolution.h / 2;
            // For a panel 800 pixels high, half is 400 and scale is about 271.37.
            float scale = half * 0.6784188f;

            Aeon.log(model + " (" + size.w + "x" + size.h + ") " + Aeon.rift.isInitialized() + " "
                    + hmdDesc.IsReal, true);

            // This model string only triggers a warning dialog; detection then continues.
            if ( model.equals("oculus rift prototype") ) {
                showMessage("Error", "Both DK connected.", true);
            }

            // Model 1 requires a real device. With scale 271.37, (int)(640 - 271.37) is 368,
            // doubled gives a 736 px eye. The right eye starts at 640 + (640 - 736) = 544, and
            // both eyes start at y (800 - 736) / 2 = 32.
            if ( model.equals("oculus rift dk1") && hmdDesc.IsReal ) {
                Aeon.ipdBase = 63.5f;
                Aeon.sceneSize = (int) (640 - scale) << 1;
                Aeon.rightEyeViewportStartX = 640 * 1 + (640 - Aeon.sceneSize);
                Aeon.sceneStartY = (800 - Aeon.sceneSize) / 2;
                Aeon.vrModel = 1;
                Aeon.superSample = true;
                return true;
            } else if ( model.equals("oculus rift dk2") ) {
                Aeon.ipdBase = 63.5f;
                Aeon.sceneSize = 960;
                Aeon.rightEyeViewportStartX = 960;
                Aeon.sceneStartY = 60;
                Aeon.vrModel = 2;
                Aeon.superSample = true;
                return true;
            } else {

                // OpenVR is initialised with application type 1; error code 0 means success, and
                // only then is the system table requested.
                IntBuffer errorHandle = IntBuffer.allocate(1);
                JOpenVRLibrary.VR_InitInternal( errorHandle, 1 );

                if ( errorHandle.get(0) == 0 ) {
                    Aeon.vrSystem = new VR_IVRSystem_FnTable(JOpenVRLibrary.VR_GetGenericInterface(
                            JOpenVRLibrary.IVRSystem_Version, errorHandle ));
                }

                if ( Aeon.vrSystem != null && errorHandle.get(0) == 0 ) {
                    Aeon.vrSystem.setAutoSynch(false);
                    Aeon.vrSystem.read();

                    Aeon.posesReference = new TrackedDevicePose_t.ByReference();
                    Aeon.posesReference.setAutoRead(false);
                    Aeon.posesReference.setAutoWrite(false);
                    Aeon.posesReference.setAutoSynch(false);

                    // Views the pose reference as 16 consecutive structures, one per tracked
                    // device index.
                    Aeon.devicePoses = (TrackedDevicePose_t[]) Aeon.posesReference.toArray(16);

                    Aeon.renderPoseIndex = 0;

                    // A non-zero device class marks an occupied slot; auto sync is turned off
                    // there too, so fields are read only through readField.
                    for ( int device = 0; device < 16; device++ ) {
                        if ( Aeon.vrSystem.GetTrackedDeviceClass.apply(device) != 0 ) {
                            System.out.println("YO");
                            Aeon.devicePoses[device].setAutoRead(false);
                            Aeon.devicePoses[device].setAutoWrite(false);
                            Aeon.devicePoses[device].setAutoSynch(false);
                        }
                    }

                    // Model 3 uses 1080 px eyes at x 1080 and y 60, and starts with an IPD shift
                    // of -35.
                    Aeon.ipdBase = 63.5f;
                    Aeon.sceneSize = 1080;
                    Aeon.rightEyeViewportStartX = 1080;
                    Aeon.sceneStartY = 60;
                    Aeon.vrModel = 3;
                    Aeon.ipdOffset = -35;
                    Aeon.superSample = true;
                    return true;
                } else {
                    System.out.println("OpenVR Initialize Result: " +
                            JOpenVRLibrary.VR_GetVRInitErrorAsEnglishDescription(errorHandle.get(0)).getString(0));
                    return false;
                }
            }
        }

        catch (Throwable ex) {
            // The failure is reported with vocal false, so no dialog or speech interrupts startup.
            try {
            	Aeon.reportError("oculus", ex, false);
            } catch (Exception e1) {
            	e1.printStackTrace();
            }
        	ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds riftOrientation from the OpenVR head pose: the conjugate of the ship rotation times
     * the head orientation, with the head's x and z components negated. Without a valid pose the
     * head part stays identity, and the result is the ship's inverse rotation.
     */
    private static void updateVrHead() {

        if ( Aeon.vrSystem == null || Aeon.posesReference == null ) {
            return;
        }

        Quaternion orien = new Quaternion();
        Quaternion inverseRotation = new Quaternion();

        inverseRotation.x = Aeon.localShip.rotation.x;
        inverseRotation.y = Aeon.localShip.rotation.y;
        inverseRotation.z = Aeon.localShip.rotation.z;
        inverseRotation.w = Aeon.localShip.rotation.w;

        // negate() here takes the quaternion's conjugate, which inverts a unit rotation.
        inverseRotation.negate();

        // Requests one pose from the seated origin, predicted 5 ms ahead, into the first slot.
        Aeon.vrSystem.GetDeviceToAbsoluteTrackingPose.apply(0, 0.005f, Aeon.posesReference, 1);

        // Fields must be read explicitly because auto read is off; the matrix is read only after
        // the validity flag.
        Aeon.devicePoses[0].readField("bPoseIsValid");

        if ( Aeon.devicePoses[0].bPoseIsValid != 0 ) {

            Aeon.devicePoses[0].readField("mDeviceToAbsoluteTracking");

            HmdMatrix34_t pose = Aeon.devicePoses[0].mDeviceToAbsoluteTracking;

            // Copies the twelve pose values into m00 through m23; m30, m31 and m32 are set to 0
            // and m33 to 1.
            Aeon.poseMatrix.m00 = pose.m[0];
            Aeon.poseMatrix.m01 = pose.m[1];
            Aeon.poseMatrix.m02 = pose.m[2];
            Aeon.poseMatrix.m03 = pose.m[3];
            Aeon.poseMatrix.m10 = pose.m[4];
            Aeon.poseMatrix.m11 = pose.m[5];
            Aeon.poseMatrix.m12 = pose.m[6];
            Aeon.poseMatrix.m13 = pose.m[7];
            Aeon.poseMatrix.m20 = pose.m[8];
            Aeon.poseMatrix.m21 = pose.m[9];
            Aeon.poseMatrix.m22 = pose.m[10];
            Aeon.poseMatrix.m23 = pose.m[11];
            Aeon.poseMatrix.m30 = 0.0f;
            Aeon.poseMatrix.m31 = 0.0f;
            Aeon.poseMatrix.m32 = 0.0f;
            Aeon.poseMatrix.m33 = 1.0f;

            // x and z are negated to turn the tracked pose into the camera's coordinate
            // convention.
            Quaternion.setFromMatrix(Aeon.poseMatrix, orien);
            orien.set(-orien.getX(), orien.getY(), -orien.getZ(), orien.getW());
        }

        Quaternion.mul(inverseRotation, orien, Aeon.riftOrientation);
    }

    /**
     * Same composition as updateVrHead, using the headset library's current head pose (poll at
     * time 0) with x and z negated.
     */
    private static void updateRiftHead() {

        Quaternion orien = new Quaternion();
        Quaternion inverseRotation = new Quaternion();

        inverseRotation.x = Aeon.localShip.rotation.x;
        inverseRotation.y = Aeon.localShip.rotation.y;
        inverseRotation.z = Aeon.localShip.rotation.z;
        inverseRotation.w = Aeon.localShip.rotation.w;

        inverseRotation.negate();

        TrackerState poll = Aeon.rift.poll(0.0);

        orien.x = -poll.HeadPose.ThePose.Orientation.x;
        orien.y = poll.HeadPose.ThePose.Orientation.y;
        orien.z = -poll.HeadPose.ThePose.Orientation.z;
        orien.w = poll.HeadPose.ThePose.Orientation.w;

        Quaternion.mul(inverseRotation, orien, Aeon.riftOrientation);
    }

    /**
     * Returns the rotated z axis, the third column of q's rotation matrix; the identity gives (0,
     * 0, 1).
     */
    static Vector3f forwardVector(Quaternion quat) {
        float x, y, z;
        x = 2 * (quat.x * quat.z + quat.w * quat.y);
        y = 2 * (quat.y * quat.z - quat.w * quat.x);
        z = 1 - 2 * (quat.x * quat.x + quat.y * quat.y);
        return new Vector3f(x, y, z);
    }

    /**
     * Returns the rotated y axis; the identity gives (0, 1, 0).
     */
    static Vector3f upVector(Quaternion quat) {
        float x, y, z;
        x = 2 * (quat.x * quat.y - quat.w * quat.z);
        y = 1 - 2 * (quat.x * quat.x + quat.z * quat.z);
        z = 2 * (quat.y * quat.z + quat.w * quat.x);
        return new Vector3f(x, y, z);
    }

    /**
     * Returns the rotated x axis; the identity gives (1, 0, 0). It is used for the eye offset and
     * the IPD frame's width.
     */
    static Vector3f sideVector(Quaternion quat) {
        float x, y, z;
        x = 1 - 2 * (quat.y * quat.y + quat.z * quat.z);
        y = 2 * (quat.x * quat.y + quat.w * quat.z);
        z = 2 * (quat.x * quat.z - quat.w * quat.y);
        return new Vector3f(x, y, z);
    }

    /**
     * Speaks a markup sentence on a new thread per call; while muted nothing starts. Calls are not
     * queued, so overlapping sentences can run at once.
     */
    private static void speak(String sentence) {
        if ( Aeon.muted ) {
            return;
        }
        new Thread(new VoiceSpeaker(sentence)).start();
    }

    /**
     * The whole poem is one speak call with a pitch contour per word, so mute suppresses all of
     * it.
     */
    private static void speakPoem() {
        speak("<prosody contour=\"(0%, 98Hz) (100%, 98Hz)\">when</prosody>"
                + "<prosody contour=\"(5%, 98Hz) (25%, 49Hz) (85%, 196Hz)\">you</prosody>"
                + "<prosody contour=\"(0%, 196Hz) (100%, 174.61Hz)\">wish</prosody>"
                + "<prosody contour=\"(0%, 174.61Hz) (50%, 164.81Hz)\">up</prosody>"
                + "<prosody contour=\"(25%, 164.81Hz) (70%, 138.59Hz)\">on</prosody>"
                + "<prosody contour=\"(0%, 138.59Hz) (75%, 146.83Hz)\">a</prosody>"
                + "<prosody contour=\"(0%, 220Hz) (100%, 220Hz)\">star</prosody>");
    }

    /**
     * Sets the facet normal to (v0 - v1) × (v2 - v1), normalised unless zero, then negated. v0 =
     * (1, 0, 0), v1 = origin and v2 = (0, 1, 0) give (0, 0, 1), stored as (0, 0, -1). A degenerate
     * face keeps a zero normal.
     */
    static void computeNormal( Facet facet ) {
        float ax = facet.vertices[0].x - facet.vertices[1].x;
        float ay = facet.vertices[0].y - facet.vertices[1].y;
        float az = facet.vertices[0].z - facet.vertices[1].z;
        float bx = facet.vertices[2].x - facet.vertices[1].x;
        float by = facet.vertices[2].y - facet.vertices[1].y;
        float bz = facet.vertices[2].z - facet.vertices[1].z;
        facet.normal.x = ay * bz - az * by;
        facet.normal.y = az * bx - ax * bz;
        facet.normal.z = ax * by - ay * bx;
        if ( facet.normal.length() > 0.0f ) {
            facet.normal.normalise();
        }
        facet.normal.negate();
    }

    // passes checked exceptions on unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        // Generic erasure makes the cast unchecked, so any Throwable leaves without being
        // declared. The RuntimeException return type lets callers write throw rethrow(x) to
        // satisfy the compiler, even though the method never returns.
        throw (T) thrown;
    }

}
