// Stand-in for the JRift Oculus Rift library (a device; no headset here). The headset is chosen with
// -Daeon.hmd=dk1|dk2|openvr|rift; without it init() fails as the real one does without its native library.
package de.fruitfly.ovr;

import de.fruitfly.ovr.structs.HmdDesc;
import de.fruitfly.ovr.structs.Quatf;
import de.fruitfly.ovr.structs.Sizei;
import de.fruitfly.ovr.structs.TrackerState;

public class OculusRift {

    // where the head looks: a fixed 15 degree turn to the side
    private static final Quatf HEAD = new Quatf(0f, (float) Math.sin(Math.toRadians(7.5)), 0f,
            (float) Math.cos(Math.toRadians(7.5)));

    private HmdDesc hmdDesc;

    // the head orientation taken as straight ahead
    private Quatf zero = new Quatf(0f, 0f, 0f, 1f);

    public void init() {
        String hmd = System.getProperty("aeon.hmd");
        if ( "dk1".equals(hmd) ) {
            this.hmdDesc = new HmdDesc("Oculus Rift DK1", 1280, 800);
        } else if ( "dk2".equals(hmd) ) {
            this.hmdDesc = new HmdDesc("Oculus Rift DK2", 1920, 1080);
        } else if ( "openvr".equals(hmd) ) {
            this.hmdDesc = new HmdDesc("OpenVR HMD", 2160, 1200);
        } else if ( "rift".equals(hmd) ) {
            this.hmdDesc = new HmdDesc("Oculus Rift CV1", 2160, 1200);
        } else {
            throw new UnsatisfiedLinkError("no headset (aeon.hmd is " + hmd + ")");
        }
    }

    public boolean isInitialized() {
        return this.hmdDesc != null;
    }

    public HmdDesc getHmdDesc() {
        return this.hmdDesc;
    }

    public void resetTracking() {
        this.zero = HEAD;
    }

    // the head pose relative to the last resetTracking: conjugate(zero) * HEAD
    public TrackerState poll( double secondsFromNow ) {
        Quatf a = this.zero;
        Quatf b = HEAD;
        float ax = -a.x, ay = -a.y, az = -a.z;
        Quatf q = new Quatf(a.w * b.x + ax * b.w + ay * b.z - az * b.y,
                a.w * b.y - ax * b.z + ay * b.w + az * b.x,
                a.w * b.z + ax * b.y - ay * b.x + az * b.w,
                a.w * b.w - ax * b.x - ay * b.y - az * b.z);
        return new TrackerState(q);
    }
}
