package client;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

// Plays res/music.mp3 through the game's decoder, over and over while the game runs.
final class MusicPlayer implements Runnable {

    private final Aeon game;

    MusicPlayer( Aeon game ) {
        this.game = game;
    }

    @Override
    public void run() {
        try {
            while ( Aeon.running ) {
                try ( InputStream in = new BufferedInputStream(new FileInputStream(Aeon.resourceDir + "music.mp3")) ) {
                    this.game.decoder.play(in);
                }
            }
        } catch (Exception e) {
            // no file or no audio device: the game goes on without music
            System.out.println("music: " + e);
        }
    }
}
