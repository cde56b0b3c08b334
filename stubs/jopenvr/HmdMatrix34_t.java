// Stand-in for jopenvr's 3x4 matrix struct, row major (see JOpenVRLibrary).
package jopenvr;

public class HmdMatrix34_t {

    public float[] m = new float[12];
}
