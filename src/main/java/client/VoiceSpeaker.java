/*
 * Turns a fragment of prosody markup into speech. run takes the current Aeon.narrator, wraps the
 * fragment in a MaryXML document, has the narrator synthesize audio and streams it to a sound
 * line. A class-wide lock lets only one instance speak at a time, so sentences run on separate
 * threads play one after another instead of over each other. Any failure is printed and the
 * sentence is skipped.
 */
package client;

import java.io.StringReader;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.xml.parsers.DocumentBuilderFactory;

import marytts.MaryInterface;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

// Speaks a fragment of <prosody> elements with the narrator, one sentence at a time.
final class VoiceSpeaker implements Runnable {

    /**
     * Held for the whole of synthesis and playback of one sentence.
     */
    private static final Object speaking = new Object();

    private final String sentence;

    VoiceSpeaker( String sentence ) {
        this.sentence = sentence;
    }

    @Override
    public void run() {
        // Read once into a local, so the null check and the call use the same narrator even if
        // Aeon.narrator is set in the meantime.
        MaryInterface narrator = Aeon.narrator;
        if ( narrator == null ) {
            return; // not ready yet: the sentence is dropped
        }
        synchronized ( VoiceSpeaker.speaking ) {
            try {
                VoiceSpeaker.play(narrator.generateAudio(VoiceSpeaker.document(this.sentence)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // wraps the fragment into a MaryXML document (input type RAWMARYXML)
    static Document document( String sentence ) throws Exception {
        String xml = "<maryxml xmlns=\"http://mary.dfki.de/2002/MaryXML\" version=\"0.5\" xml:lang=\"en-US\">"
                + sentence + "</maryxml>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness, the elements of the parsed tree carry the MaryXML default
        // namespace.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // plays the audio to its end
    static void play( AudioInputStream audio ) throws Exception {
        SourceDataLine line = AudioSystem.getSourceDataLine(audio.getFormat());
        try {
            line.open(audio.getFormat());
            line.start();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream; a read of 0 bytes also ends the loop.
            while ( (n = audio.read(buffer)) > 0 ) {
                line.write(buffer, 0, n);
            }
            // drain blocks until the written bytes have been played, so close does not cut off the
            // end of the sentence.
            line.drain();
        } finally {
            line.close();
            audio.close();
        }
    }
}
