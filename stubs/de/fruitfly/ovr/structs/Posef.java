// Stand-in for JRift's pose struct (see de.fruitfly.ovr.OculusRift).
package de.fruitfly.ovr.structs;

public class Posef {

    public Quatf Orientation;
}
