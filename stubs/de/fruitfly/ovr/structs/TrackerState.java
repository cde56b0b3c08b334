// Stand-in for JRift's tracker state (see de.fruitfly.ovr.OculusRift).
package de.fruitfly.ovr.structs;

public class TrackerState {

    public PoseStatef HeadPose = new PoseStatef();

    public TrackerState( Quatf orientation ) {
        this.HeadPose.ThePose.Orientation = orientation;
    }
}
