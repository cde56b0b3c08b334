// Stand-in for the jopenvr OpenVR binding (a device; no headset here, no native code). OpenVR finds a
// headset only with -Daeon.hmd=openvr; otherwise VR_InitInternal reports "Hmd Not Found".
package jopenvr;

import java.nio.IntBuffer;

public class JOpenVRLibrary {

    public static final String IVRSystem_Version = "IVRSystem_012";

    static final int VRInitError_None = 0;

    static final int VRInitError_Init_InterfaceNotFound = 105;

    static final int VRInitError_Init_HmdNotFound = 108;

    private static boolean initialized;

    public static void VR_InitInternal( IntBuffer error, int applicationType ) {
        JOpenVRLibrary.initialized = "openvr".equals(System.getProperty("aeon.hmd"));
        error.put(0, JOpenVRLibrary.initialized ? VRInitError_None : VRInitError_Init_HmdNotFound);
    }

    // the system interface of the stand-in is the headset's own pose: a fixed 15 degree turn about Y
    public static HmdMatrix34_t VR_GetGenericInterface( String version, IntBuffer error ) {
        if ( !JOpenVRLibrary.initialized || !IVRSystem_Version.equals(version) ) {
            error.put(0, VRInitError_Init_InterfaceNotFound);
            return null;
        }
        error.put(0, VRInitError_None);
        float c = (float) Math.cos(Math.toRadians(15));
        float s = (float) Math.sin(Math.toRadians(15));
        HmdMatrix34_t head = new HmdMatrix34_t();
        head.m = new float[] { c, 0, s, 0,  0, 1, 0, 0,  -s, 0, c, 0 };
        return head;
    }

    public static Text VR_GetVRInitErrorAsEnglishDescription( int error ) {
        switch ( error ) {
            case VRInitError_None:
                return new Text("No Error");
            case VRInitError_Init_InterfaceNotFound:
                return new Text("Interface Not Found");
            case VRInitError_Init_HmdNotFound:
                return new Text("Hmd Not Found");
            default:
                return new Text("Unknown Error " + error);
        }
    }
}
