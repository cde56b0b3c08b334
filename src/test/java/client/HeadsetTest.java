/*
 * Calls Aeon's private initOculus by reflection once for each value of the aeon.hmd property, and
 * checks both its boolean result and the vrModel it leaves behind.
 */
package client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

public class HeadsetTest {

    @After
    public void clearSetting() {
        // Cleared after each test so the property does not reach other tests in the same JVM.
        System.clearProperty("aeon.hmd");
    }

    @Test
    public void initOculusChoosesTheHeadsetOfTheSetting() throws Exception {
        // initOculus logs the headset it finds
        MultiplayerTest.field("logStream").set(null, new PrintStream(new ByteArrayOutputStream()));
        Method initOculus = Aeon.class.getDeclaredMethod("initOculus");
        initOculus.setAccessible(true);
        Aeon game = new Aeon();

        // setting of the headset stand-ins, VR chosen, vrModel
        Object[][] cases = { { null, false, 0 }, { "dk1", true, 1 }, { "dk2", true, 2 },
                { "openvr", true, 3 }, { "rift", false, 0 } };
        // An unset property or an unknown name such as rift must leave VR off and vrModel at 0.
        for ( Object[] c : cases ) {
            if ( c[0] == null ) {
                System.clearProperty("aeon.hmd");
            } else {
                System.setProperty("aeon.hmd", (String) c[0]);
            }
            // Reset before each case, so a value left by the previous case cannot make the next
            // one pass.
            MultiplayerTest.field("vrModel").set(null, 0);
            MultiplayerTest.field("vrSystem").set(null, null);

            assertEquals("VR chosen with " + c[0], c[1], initOculus.invoke(game));
            assertEquals("vrModel with " + c[0], c[2], MultiplayerTest.field("vrModel").get(null));
        }
    }
}
