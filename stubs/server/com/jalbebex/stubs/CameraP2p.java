// Stand-in for a camera's P2P side: the session commands and the UDP port 6668 (one datagram = one command).
package com.jalbebex.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;

/**
 * get_session_key answers "get_session_key: 0,&lt;ip&gt;:&lt;port&gt;,&lt;key&gt;,&lt;random&gt;" (the UDP
 * port of this camera, a session key and a random number). On the UDP port a "hello" datagram gets
 * "hello" back; any other datagram is a command query answered with the camera's reply.
 */
public class CameraP2p {
    public static final int PORT = 6668;
    private static final String HELLO = "hello";

    private final CameraStub cam;
    private final DatagramSocket socket;
    private final Random random = new Random();

    public CameraP2p(CameraStub cam) throws IOException {
        this.cam = cam;
        socket = new DatagramSocket(new InetSocketAddress(cam.localIp(), PORT));
        Thread t = new Thread(this::loop, "p2p " + cam.localIp());
        t.setDaemon(true);
        t.start();
    }

    public String answer(String cmd, Map<String, String> params) {
        switch (cmd) {
            case "get_session_key":
                String mode = params.getOrDefault("mode", "");
                if (!mode.matches("local|remote|relay|combine")) {
                    return cmd + ": -1";
                }
                return cmd + ": 0," + cam.localIp() + ":" + PORT + "," + String.format("%016x", random.nextLong())
                        + "," + (100000 + random.nextInt(900000));
            case "p2p_ses_mode_set":
            case "close_p2p_rtsp_stun":
                return cmd + ": 0";
            default:
                return cmd + ": -1";
        }
    }

    public void close() {
        socket.close();
    }

    private void loop() {
        byte[] buf = new byte[65507];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String query = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String reply = HELLO.equals(query) ? HELLO : cam.answer(query);
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // closed by close(), or a query the camera could not answer
            }
        }
    }
}
