// Stand-in for the voice relay library's text link, which no registry serves: keeps an HTTP stream
// open to http://<url>?id=<id>, hands each line to the listener and reconnects when the stream ends.
package voice.relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TextLinkClient implements Runnable {

    private final String id;
    private final String url;
    private volatile LineListener listener;
    private volatile boolean running = true;

    public TextLinkClient( String id, String url ) {
        this.id = id;
        this.url = url;
    }

    public void setListener( LineListener l ) {
        this.listener = l;
    }

    @Override
    public void run() {
        while ( running ) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + url + "?id=" + id).openConnection();
                c.setConnectTimeout(2000);
                // the server sends "noop" every ~5 s, so a longer silence means a dead stream
                c.setReadTimeout(15000);
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(),
                        StandardCharsets.UTF_8));
                for ( String line = in.readLine(); line != null && running; line = in.readLine() ) {
                    LineListener l = listener;
                    if ( l != null ) {
                        l.onMessage(line);
                    }
                }
                in.close();
            } catch (IOException e) { /* reconnect below */ }
            if ( running ) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // the run loop returns and closes the connection at the next line (the server's noop comes every ~5 s);
    // closing it from here would block on the reading thread's lock until then
    public void stop() {
        running = false;
    }
}
