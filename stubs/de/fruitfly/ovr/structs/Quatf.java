// Stand-in for JRift's quaternion struct (see de.fruitfly.ovr.OculusRift).
package de.fruitfly.ovr.structs;

public class Quatf {

    public float x, y, z, w;

    public Quatf( float x, float y, float z, float w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
