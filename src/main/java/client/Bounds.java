/*
 * Holds lower and upper corner vectors, each starting at zero, plus width and height.
 */
package client;

import org.lwjgl.util.vector.Vector3f;

public final class Bounds
{
    Vector3f lower;
    Vector3f upper;
    float width;
    float height;

    public Bounds()
    {
        this.lower = new Vector3f();
        this.upper = new Vector3f();
    }
}
