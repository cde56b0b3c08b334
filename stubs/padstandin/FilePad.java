// Stand-in gamepad (see PadEnvironment): 4 buttons and an X/Y stick whose state is re-read from a text file
// (-Dpad.file, default pad.txt) on every poll, lines like "button 0 1", "x -1.0", "y 0.5"; what the file does
// not name (or a missing file) is released and centred. Write the file whole (e.g. move a new file over it).
package padstandin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

class FilePad extends AbstractController {

    private static final int BUTTONS = 4;

    private final File file;

    // the next part to report as an event after a poll
    private int next;

    FilePad( File file ) {
        super("Stand-in Pad", new Component[] { new Part("Button 0", Component.Identifier.Button._0),
                new Part("Button 1", Component.Identifier.Button._1),
                new Part("Button 2", Component.Identifier.Button._2),
                new Part("Button 3", Component.Identifier.Button._3),
                new Part("X", Component.Identifier.Axis.X), new Part("Y", Component.Identifier.Axis.Y) },
                new Controller[0], new Rumbler[0]);
        this.file = file;
    }

    public Type getType() {
        return Type.GAMEPAD;
    }

    protected void pollDevice() throws IOException {
        float[] values = new float[BUTTONS + 2];
        if ( this.file.exists() ) {
            for ( String line : Files.readAllLines(this.file.toPath()) ) {
                String[] words = line.trim().split("\\s+");
                try {
                    if ( words[0].equals("button") ) {
                        values[Integer.parseInt(words[1])] = Float.parseFloat(words[2]);
                    } else if ( words[0].equals("x") ) {
                        values[BUTTONS] = Float.parseFloat(words[1]);
                    } else if ( words[0].equals("y") ) {
                        values[BUTTONS + 1] = Float.parseFloat(words[1]);
                    }
                } catch (RuntimeException e) {
                    throw new IOException("bad line in " + this.file + ": " + line);
                }
            }
        }
        Component[] parts = getComponents();
        for ( int i = 0; i < parts.length; i++ ) {
            ((Part) parts[i]).value = values[i];
        }
        this.next = 0;
    }

    // reports every part after each poll; AbstractController keeps only the changed ones
    protected boolean getNextDeviceEvent( Event event ) {
        Component[] parts = getComponents();
        if ( this.next >= parts.length ) {
            return false;
        }
        Part part = (Part) parts[this.next++];
        event.set(part, part.value, System.nanoTime());
        return true;
    }

    private static class Part extends AbstractComponent {

        float value;

        Part( String name, Component.Identifier id ) {
            super(name, id);
        }

        public boolean isRelative() {
            return false;
        }

        protected float poll() {
            return this.value;
        }
    }
}
