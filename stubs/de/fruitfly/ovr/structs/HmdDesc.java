// Stand-in for JRift's headset description (see de.fruitfly.ovr.OculusRift).
package de.fruitfly.ovr.structs;

public class HmdDesc {

    public String ProductName;

    public Sizei Resolution = new Sizei();

    public boolean IsReal;

    public HmdDesc( String productName, int w, int h ) {
        this.ProductName = productName;
        this.Resolution.w = w;
        this.Resolution.h = h;
        this.IsReal = true;
    }
}
