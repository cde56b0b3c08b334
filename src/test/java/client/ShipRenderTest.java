/*
 * Opens a 64x64 LWJGL window, loads the ship mesh through Aeon's private loadMesh, then renders
 * one ship that has a positive cooldown and reads back the modelview matrix. The test passes only
 * if render returns with that matrix exactly equal to the identity loaded just before it.
 */
package client;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

// A ship drawn as the scene draws it, in a small window of the X display of the environment.
public class ShipRenderTest {

    @After
    public void close() {
        // Display.destroy releases the window and its GL context, so each test can create its own.
        Display.destroy();
    }

    @Test
    public void downedShipLeavesTheMatrixAsItFoundIt() throws Exception {
        // With no X display the test is skipped instead of failed, because Display.create needs
        // one.
        Assume.assumeTrue(System.getenv("DISPLAY") != null);
        Display.setDisplayMode(new DisplayMode(64, 64));
        Display.create();
        Method loadMesh = Aeon.class.getDeclaredMethod("loadMesh", String.class, String.class, boolean.class);
        loadMesh.setAccessible(true);
        // The mesh table is replaced with 10 empty slots, and only slot 1 is filled.
        Aeon.meshes = new Facet[10][];
        Aeon.meshes[1] = (Facet[]) loadMesh.invoke(null, "", "ship", false);

        // its facets fly apart while it cools down
        Ship ship = new Ship(1, 0, 0, 0, 1);
        ship.cooldown = 2;
        // The modelview stack is selected and reset, so any transform that render leaves behind
        // shows up as a difference from the identity.
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        ship.render(true, true, false);

        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
        float[] m = new float[16];
        matrix.get(m);
        // A delta of 0 asks for exact equality, and the identity reads the same in row-major and
        // column-major order.
        assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 0);
    }
}
