// Stand-in for JRift's pose state struct (see de.fruitfly.ovr.OculusRift).
package de.fruitfly.ovr.structs;

public class PoseStatef {

    public Posef ThePose = new Posef();
}
