/*
 * Runs GamepadPoller on a thread of its own against a pad whose state is read from a text file
 * named by system properties, which also replace the jinput plugin. It checks that buttons, the
 * swap flag and the stick set Aeon's latches. Aeon.running and Aeon.swapControls are saved first
 * and restored at the end.
 */
package client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GamepadPollerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 20000)
    public void padButtonsAndStickSetTheLatches() throws Exception {
        File padFile = new File(this.folder.getRoot(), "pad.txt");
        System.setProperty("pad.file", padFile.getPath());
        // Set before the poller thread starts, because its run creates the controllers before
        // anything else.
        System.setProperty("jinput.plugins", "padstandin.PadEnvironment");
        System.setProperty("jinput.useDefaultPlugin", "false");

        boolean wasRunning = Aeon.running;
        boolean wasSwapped = Aeon.swapControls;
        Aeon.running = true;
        Aeon.swapControls = false;
        Thread poller = new Thread(new GamepadPoller(null), "Controller Thread");
        poller.start();
        try {
            // attack held
            press(padFile, "button 0 1");
            MultiplayerTest.until(() -> Aeon.fireLatch && !Aeon.thrustLatch && !Aeon.leftLatch);
            // O swaps attack and speed
            Aeon.swapControls = true;
            // No new press is needed: the poller reads swapControls on every pass, so the held
            // button 0 now lands in thrustLatch.
            MultiplayerTest.until(() -> !Aeon.fireLatch && Aeon.thrustLatch);
            Aeon.swapControls = false;
            // speed held, stick left
            press(padFile, "button 1 1\nx -1.0");
            MultiplayerTest.until(() -> !Aeon.fireLatch && Aeon.thrustLatch && Aeon.leftLatch && !Aeon.rightLatch);
        } finally {
            // With running false, the poll loop ends after at most one 15 ms sleep; join waits for
            // that before the flags are restored.
            Aeon.running = false;
            poller.join(5000);
            Aeon.running = wasRunning;
            Aeon.swapControls = wasSwapped;
        }
    }

    // writes the pad file whole, as the pad may read it at any time
    private void press( File padFile, String state ) throws Exception {
        File next = this.folder.newFile();
        Files.writeString(next.toPath(), state + "\n");
        // An atomic move means the pad reads either the old file or the new one, never a
        // half-written one.
        Files.move(next.toPath(), padFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
