// Stand-in for the voice relay library, which no registry serves: receives the lines of a text link.
package voice.relay;

public interface LineListener {

    void onMessage( String line );
}
