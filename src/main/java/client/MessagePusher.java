/*
 * Drains Aeon.sendQueue on its own thread and posts each line over HTTP to the server's push path,
 * then waits on the monitor of Aeon.sendThread until something notifies it. Anything that feeds it
 * must add the line to the queue before it notifies inside a block synchronized on that same
 * thread object. To stop it, set Aeon.running to false and then notify.
 */
package client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The loop of Aeon.sendThread: waits until Aeon notifies it, then posts every queued state line
 * to the server.
 */
final class MessagePusher implements Runnable {

    @Override
    public void run() {
        while ( Aeon.running ) {
            String line;
            while ( (line = (String) Aeon.sendQueue.poll()) != null ) {
                try {
                    // A failed post is printed and the loop moves to the next line, so that line
                    // is lost and is not retried.
                    push(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            synchronized ( Aeon.sendThread ) {
                try {
                    // Aeon adds to the queue before it notifies, so nothing is missed here
                    if ( Aeon.running && Aeon.sendQueue.isEmpty() ) {
                        Aeon.sendThread.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static void push( String line ) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Aeon.host + "/push").openConnection();
        if ( Aeon.cookie != null ) {
            c.addRequestProperty("Cookie", Aeon.cookie);
        }
        c.setRequestMethod("POST");
        c.setConnectTimeout(500);
        c.setDoOutput(true);

        OutputStream out = c.getOutputStream();
        out.write(line.getBytes());
        out.close();
        // Reading the response code completes the request; an answer other than 200 is only
        // printed.
        if ( c.getResponseCode() != HttpURLConnection.HTTP_OK ) {
            System.out.println("push failed (" + c.getResponseCode() + ")");
        }
        c.disconnect();
    }
}
