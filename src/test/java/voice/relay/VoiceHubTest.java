package voice.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.Assume;
import org.junit.Test;

public class VoiceHubTest {

    @Test
    public void mutedHubStopsSending() throws Exception {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        Assume.assumeTrue("no capture line", AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, format)));

        System.setProperty("voice.port", "49172");
        System.setProperty("voice.peerPort", "49173");
        VoiceHub a = new VoiceHub();
        System.setProperty("voice.port", "49173");
        System.setProperty("voice.peerPort", "49172");
        VoiceHub b = new VoiceHub();
        System.clearProperty("voice.port");
        System.clearProperty("voice.peerPort");

        a.sender.post("127.0.0.1");
        Thread.sleep(500);
        assertTrue("nothing received", b.received > 0);

        a.setMuted(true);
        Thread.sleep(200);
        long count = b.received;
        Thread.sleep(500);
        assertEquals(count, b.received);
    }
}
