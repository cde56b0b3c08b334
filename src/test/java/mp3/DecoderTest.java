package mp3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DecoderTest {

    // needs a Java Sound output line (e.g. the ALSA null device)
    @Test
    public void pauseHoldsPlaybackAndSecondPauseResumes() throws Exception {
        Decoder decoder = new Decoder();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread player = new Thread(() -> {
            try ( InputStream in = new FileInputStream("res/music.mp3") ) {
                decoder.play(in); // about 1 s of audio
            } catch (Exception e) {
                failure.set(e);
            }
        });
        player.start();
        Thread.sleep(300);
        decoder.pause();
        Thread.sleep(2000);
        if ( failure.get() != null ) {
            throw failure.get();
        }
        assertTrue("playback went on while paused", player.isAlive());

        decoder.pause();
        player.join(5000);
        assertFalse("playback did not resume", player.isAlive());
    }
}
