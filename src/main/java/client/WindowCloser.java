package client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the game window shuts the game down.
 */
final class WindowCloser extends WindowAdapter {

    WindowCloser( Aeon game ) {
    }

    @Override
    public void windowClosing( WindowEvent e ) {
        Aeon.shutdown(false);
    }
}
