// Stand-in for the native string the jopenvr binding hands back (see JOpenVRLibrary).
package jopenvr;

public class Text {

    private final String text;

    Text( String text ) {
        this.text = text;
    }

    public String getString( long offset ) {
        return this.text.substring((int) offset);
    }
}
