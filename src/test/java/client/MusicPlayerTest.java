package client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The music as the game starts it: MusicPlayer plays res/music.mp3 through the game's decoder, and the
// decoder.pause() that the P key calls holds it until a second call resumes it.
public class MusicPlayerTest {

    // needs a Java Sound output line (e.g. the ALSA null device)
    @Test
    public void pauseHoldsMusicAndSecondPauseResumes() throws Exception {
        Aeon game = new Aeon();
        Aeon.resourceDir = "res/";
        Thread player = new Thread(new MusicPlayer(game));
        player.start();
        Thread.sleep(300);
        game.decoder.pause();
        Aeon.running = false; // the file plays to its end, then the player stops
        Thread.sleep(2000);
        assertTrue("music ended while paused", player.isAlive());

        game.decoder.pause();
        player.join(5000);
        assertFalse("music did not resume", player.isAlive());
    }
}
