/*
 * Pairs a trail position with a heading vector; Ship supplies copies of its position and side or
 * up.
 */
package client;

import org.lwjgl.util.vector.Vector3f;

public final class TrailPoint
{
    Vector3f position;
    Vector3f heading;

    public TrailPoint(Vector3f position, Vector3f heading)
    {
        this.position = position;
        this.heading = heading;
    }

    @Override
    public final String toString()
    {
        return position+ " " + heading;
    }
}
