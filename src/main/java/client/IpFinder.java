package client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Finds the local ship's two addresses: prefix, this machine as the server sees it, and suffix,
 * the LAN address it reaches the server from. The next state line carries them.
 */
final class IpFinder implements Runnable {

    IpFinder( Aeon game ) {
    }

    @Override
    public void run() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + Aeon.host + "/ip").openConnection();
            c.setConnectTimeout(2000);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Aeon.copyStream(in, out);
            in.close();
            String prefix = new String(out.toByteArray()).trim();

            // a connected datagram socket names the local address of the route; nothing is sent
            DatagramSocket socket = new DatagramSocket();
            URL server = new URL("http://" + Aeon.host);
            socket.connect(InetAddress.getByName(server.getHost()), server.getPort() < 0 ? 80 : server.getPort());
            String suffix = socket.getLocalAddress().getHostAddress();
            socket.close();

            Aeon.localShip.prefix = prefix;
            Aeon.localShip.suffix = suffix;
            Aeon.stateDirty = true;
            System.out.println("IP " + prefix + " " + suffix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
