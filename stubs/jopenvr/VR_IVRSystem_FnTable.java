// Stand-in for jopenvr's IVRSystem function table (see JOpenVRLibrary): device 0 is the headset, tracked
// seated, its pose relative to the last ResetSeatedZeroPose. Plain Java, so setAutoSynch and read do nothing.
package jopenvr;

public class VR_IVRSystem_FnTable {

    public interface GetTrackedDeviceClass_callback {
        int apply( int device );
    }

    public interface ResetSeatedZeroPose_callback {
        void apply();
    }

    public interface GetDeviceToAbsoluteTrackingPose_callback {
        void apply( int origin, float secondsFromNow, TrackedDevicePose_t.ByReference poses, int count );
    }

    // 1 is the head mounted display class, 0 no device
    public GetTrackedDeviceClass_callback GetTrackedDeviceClass = device -> device == 0 ? 1 : 0;

    public ResetSeatedZeroPose_callback ResetSeatedZeroPose = () -> this.zero = this.head.m.clone();

    public GetDeviceToAbsoluteTrackingPose_callback GetDeviceToAbsoluteTrackingPose = this::trackingPoses;

    private HmdMatrix34_t head;

    // the head pose taken as straight ahead
    private float[] zero = { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0 };

    public VR_IVRSystem_FnTable( HmdMatrix34_t head ) {
        this.head = head;
    }

    public void setAutoSynch( boolean auto ) {
    }

    public void read() {
    }

    // device 0 gets inverse(zero) * head, the others are not tracked
    private void trackingPoses( int origin, float secondsFromNow, TrackedDevicePose_t.ByReference poses, int count ) {
        for ( int device = 0; device < count; device++ ) {
            TrackedDevicePose_t pose = device == 0 ? poses : poses.array[device];
            pose.bPoseIsValid = (byte) (device == 0 ? 1 : 0);
            if ( device > 0 ) {
                continue;
            }
            float[] z = this.zero;
            float[] h = this.head.m;
            float[] m = pose.mDeviceToAbsoluteTracking.m;
            for ( int r = 0; r < 3; r++ ) {
                for ( int c = 0; c < 4; c++ ) {
                    float sum = 0;
                    for ( int k = 0; k < 3; k++ ) {
                        sum += z[k * 4 + r] * (c < 3 ? h[k * 4 + c] : h[k * 4 + 3] - z[k * 4 + 3]);
                    }
                    m[r * 4 + c] = sum;
                }
            }
        }
    }
}
