// Stand-in for a gamepad (a device; no /dev/input here): an in-process JInput plugin with one pad, chosen
// with -Djinput.plugins=padstandin.PadEnvironment -Djinput.useDefaultPlugin=false. See FilePad.
package padstandin;

import java.io.File;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.util.plugins.Plugin;

public class PadEnvironment extends ControllerEnvironment implements Plugin {

    private final Controller[] controllers = { new FilePad(new File(System.getProperty("pad.file", "pad.txt"))) };

    public Controller[] getControllers() {
        return this.controllers;
    }

    public boolean isSupported() {
        return true;
    }
}
