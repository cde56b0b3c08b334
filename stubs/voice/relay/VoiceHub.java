// Stand-in for the relay library's voice chat, which no registry serves: sends the microphone
// (8 kHz mono 16-bit PCM, 20 ms a packet) by UDP to every posted peer and plays what arrives.
// -Dvoice.port: the port it listens on (default 49152); -Dvoice.peerPort: the port it sends to
// (default voice.port).
package voice.relay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class VoiceHub {

    private static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

    private static final int PACKET_BYTES = 320;

    public final Sender sender;

    // packets received so far
    public volatile long received;

    private volatile boolean muted;

    private final DatagramSocket socket;

    public VoiceHub() throws IOException {
        int port = Integer.getInteger("voice.port", 49152);
        this.socket = new DatagramSocket(port);
        this.sender = new Sender(Integer.getInteger("voice.peerPort", port));
        start(this::receive, "Voice Receiver");
        try {
            TargetDataLine mic = AudioSystem.getTargetDataLine(FORMAT);
            mic.open(FORMAT);
            mic.start();
            start(() -> capture(mic), "Voice Sender");
        } catch (Exception e) {
            System.out.println("voice: no microphone, receiving only (" + e + ")");
        }
    }

    public void setMuted( boolean muted ) {
        this.muted = muted;
    }

    public final class Sender {

        private final int peerPort;

        private final Set<InetSocketAddress> peers = new CopyOnWriteArraySet<>();

        Sender( int peerPort ) {
            this.peerPort = peerPort;
        }

        // adds a peer by host name or IP
        public void post( String address ) {
            try {
                this.peers.add(new InetSocketAddress(InetAddress.getByName(address), this.peerPort));
            } catch (IOException e) {
                System.out.println("voice: bad peer " + address);
            }
        }
    }

    private static void start( Runnable job, String name ) {
        Thread thread = new Thread(job, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void capture( TargetDataLine mic ) {
        byte[] buffer = new byte[PACKET_BYTES];
        long start = System.currentTimeMillis();
        for ( long n = 1; ; n++ ) {
            int length = mic.read(buffer, 0, PACKET_BYTES);
            if ( !this.muted ) {
                for ( InetSocketAddress peer : this.sender.peers ) {
                    try {
                        this.socket.send(new DatagramPacket(buffer, length, peer));
                    } catch (IOException e) {
                        // peer gone: keep sending to the others
                    }
                }
            }
            // keep to real time where the line gives data faster (ALSA null device)
            long ahead = start + n * 20 - System.currentTimeMillis();
            if ( ahead > 0 ) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void receive() {
        SourceDataLine speaker = null;
        try {
            speaker = AudioSystem.getSourceDataLine(FORMAT);
            speaker.open(FORMAT);
            speaker.start();
        } catch (Exception e) {
            System.out.println("voice: no speaker, counting only (" + e + ")");
        }
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long last = 0;
        while ( true ) {
            try {
                packet.setLength(buffer.length);
                this.socket.receive(packet);
            } catch (IOException e) {
                System.out.println("voice: " + e);
                return;
            }
            if ( ++this.received % 250 == 1 ) {
                System.out.println("voice: " + this.received + " packets from " + packet.getAddress().getHostAddress());
            }
            if ( speaker != null ) {
                // after a pause longer than the line holds (16 bytes a ms; as during a mute) it has run dry: 200 ms of silence
                // go first, so that packets coming in bursts leave no gaps
                if ( System.currentTimeMillis() - last > speaker.getBufferSize() / 16 ) {
                    speaker.write(new byte[10 * PACKET_BYTES], 0, 10 * PACKET_BYTES);
                }
                last = System.currentTimeMillis();
                speaker.write(buffer, 0, packet.getLength() & ~1);
            }
        }
    }
}
