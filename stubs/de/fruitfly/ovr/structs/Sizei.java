// Stand-in for JRift's size struct (see de.fruitfly.ovr.OculusRift).
package de.fruitfly.ovr.structs;

public class Sizei {

    public int w, h;
}
