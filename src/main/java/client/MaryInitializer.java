package client;

import marytts.LocalMaryInterface;
import marytts.MaryInterface;

// Starts MaryTTS in the background; until it is ready (or if it fails) Aeon.narrator stays null.
final class MaryInitializer implements Runnable {

    @Override
    public void run() {
        try {
            MaryInterface mary = new LocalMaryInterface();
            mary.setInputType("RAWMARYXML");
            mary.setVoice("cmu-slt-hsmm");
            Aeon.narrator = mary;
        } catch (Throwable e) {
            System.out.println("narrator: " + e);
        }
    }
}
