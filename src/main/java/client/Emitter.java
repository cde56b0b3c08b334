/*
 * Abstract base for things that hit ships and play sound: each keeps a position, velocity and
 * owning Ship, and subclasses implement onHit.
 */
package client;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Vector3f;

public abstract class Emitter {

    int slot;
    public int type;
    public long kind;

    public Vector3f position;
    public Vector3f velocity;

    boolean played;

    public Ship owner;

    /**
     * Three-float direct buffers, one vector each, in the form OpenAL source calls take.
     */
    public FloatBuffer positionBuffer = BufferUtils.createFloatBuffer(3);
    public FloatBuffer velocityBuffer = BufferUtils.createFloatBuffer(3);

    public Emitter(int type) {
        this.type = type;
    }

    public void onAttached(Ship ship) {}

    public abstract void onHit(int triangle, Emitter emitter, Ship ship, Vector3f pointOfIntersection, long time);

}
