/*
 * Stand-in for the Wunderbot robot, on this machine. TCP port 4400: takes one connection at a
 * time, sends "StillAlive;" about once a second while it is open and prints each ';'-terminated
 * command it receives. UDP port 4402: prints the text of each packet (the camera commands).
 */
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class WunderbotStandIn {

    public static void main(String[] args) throws Exception {
        final DatagramSocket camera = new DatagramSocket(4402);
        Thread cameraThread = new Thread() {
            public void run() {
                byte[] buffer = new byte[512];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (true) {
                        packet.setLength(buffer.length);
                        camera.receive(packet);
                        System.out.println(new String(buffer, 0, packet.getLength(), "US-ASCII"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        cameraThread.setDaemon(true);
        cameraThread.start();

        ServerSocket server = new ServerSocket(4400);
        System.out.println("Wunderbot stand-in on TCP 4400 and UDP 4402");
        while (true) {
            final Socket applet = server.accept();
            System.out.println("Connected: " + applet.getRemoteSocketAddress());
            Thread keepAlive = new Thread() {
                public void run() {
                    try {
                        OutputStream out = applet.getOutputStream();
                        while (true) {
                            out.write("StillAlive;".getBytes("US-ASCII"));
                            out.flush();
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        // The connection is closed; the main loop takes the next one.
                    }
                }
            };
            keepAlive.setDaemon(true);
            keepAlive.start();
            Reader in = new InputStreamReader(applet.getInputStream(), "US-ASCII");
            StringBuilder command = new StringBuilder();
            try {
                int c;
                while ((c = in.read()) != -1) {
                    command.append((char) c);
                    if (c == ';') {
                        System.out.println(command);
                        command.setLength(0);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            applet.close();
            System.out.println("Closed");
        }
    }
}
