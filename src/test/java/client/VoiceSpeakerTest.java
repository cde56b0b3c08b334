/*
 * Builds a DOM document from two prosody fragments and checks that both elements were parsed,
 * matching any namespace. It then runs MaryInitializer and expects Aeon.narrator to turn that
 * document into audio with at least one frame.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

public class VoiceSpeakerTest {

    @Test
    public void narratorSpeaksProsodyFragment() throws Exception {
        System.setProperty("log4j.logger.marytts", "OFF");
        Document doc = VoiceSpeaker.document("<prosody contour=\"(0%, 98Hz) (100%, 98Hz)\">when</prosody>"
                + "<prosody pitch=\"65.41Hz\">there's a star.</prosody>");
        assertEquals(2, doc.getElementsByTagNameNS("*", "prosody").getLength());

        new MaryInitializer().run();
        assertNotNull("narrator not created", Aeon.narrator);
        assertTrue(Aeon.narrator.generateAudio(doc).getFrameLength() > 0);
    }
}
