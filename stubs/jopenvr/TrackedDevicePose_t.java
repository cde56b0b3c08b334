// Stand-in for jopenvr's tracked device pose struct (see JOpenVRLibrary). Its fields are plain Java:
// there is no native memory, so the auto read/write/synch switches and readField have nothing to do.
package jopenvr;

public class TrackedDevicePose_t {

    public HmdMatrix34_t mDeviceToAbsoluteTracking = new HmdMatrix34_t();

    public byte bPoseIsValid;

    // the poses handed out by toArray, this one first
    TrackedDevicePose_t[] array;

    public void setAutoRead( boolean auto ) {
    }

    public void setAutoWrite( boolean auto ) {
    }

    public void setAutoSynch( boolean auto ) {
    }

    public void readField( String name ) {
    }

    public TrackedDevicePose_t[] toArray( int size ) {
        this.array = new TrackedDevicePose_t[size];
        this.array[0] = this;
        for ( int i = 1; i < size; i++ ) {
            this.array[i] = new TrackedDevicePose_t();
        }
        return this.array;
    }

    public static class ByReference extends TrackedDevicePose_t {
    }
}
