// Stand-in for the mp3 library the client uses, which no registry serves: decodes with JLayer
// (javazoom.jl.decoder) frame by frame and plays through Java Sound; pause() toggles.
package mp3;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Decoder {

    private boolean paused;

    public synchronized void pause() {
        this.paused = !this.paused;
        notifyAll();
    }

    // plays the stream to its end; while paused it waits where it is
    public void play( InputStream in ) throws Exception {
        Bitstream bitstream = new Bitstream(in);
        javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
        SourceDataLine line = null;
        long start = System.currentTimeMillis();
        double playedMillis = 0;
        try {
            Header header;
            while ( (header = bitstream.readFrame()) != null ) {
                SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                if ( line == null ) {
                    AudioFormat format = new AudioFormat(decoder.getOutputFrequency(), 16,
                            decoder.getOutputChannels(), true, false);
                    line = AudioSystem.getSourceDataLine(format);
                    line.open(format);
                    line.start();
                }
                start += waitWhilePaused(line);
                short[] pcm = samples.getBuffer();
                byte[] bytes = new byte[samples.getBufferLength() * 2];
                for ( int i = 0; i < bytes.length / 2; i++ ) {
                    bytes[2 * i] = (byte) pcm[i];
                    bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                line.write(bytes, 0, bytes.length);
                // keep to real time where the line takes data faster (ALSA null device)
                playedMillis += header.ms_per_frame();
                long ahead = (long) playedMillis - (System.currentTimeMillis() - start) - 200;
                if ( ahead > 0 ) {
                    Thread.sleep(ahead);
                }
            }
            if ( line != null ) {
                line.drain();
            }
        } finally {
            if ( line != null ) {
                line.close();
            }
            bitstream.close();
        }
    }

    // returns how long it waited
    private synchronized long waitWhilePaused( SourceDataLine line ) throws InterruptedException {
        if ( !this.paused ) {
            return 0;
        }
        long since = System.currentTimeMillis();
        line.stop();
        while ( this.paused ) {
            wait();
        }
        line.start();
        return System.currentTimeMillis() - since;
    }
}
