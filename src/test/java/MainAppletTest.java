/*
 * Tests MainApplet by standing in for its host and for the robot on localhost, with a TCP listener
 * on port 4400 for the command link and a UDP socket on port 4402 for camera packets. Each test
 * clicks or presses the applet's buttons through Swing's event thread, then checks the status
 * label, the accepted link or the received packets. Components are found by the text they show,
 * searching the applet's content pane depth-first. The setup binds both fixed ports before init,
 * and the teardown closes a connected applet through its own button before releasing them, so each
 * test starts from a closed applet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives MainApplet as its host does, while the test plays the robot on localhost. */
class MainAppletTest {

    private ServerSocket robot;
    private DatagramSocket camera;
    private Socket link;
    private MainApplet applet;
    private JLabel status;

    @BeforeEach
    void start() throws Exception {
        robot = new ServerSocket(4400);
        // Makes accept fail after five seconds instead of hanging when the applet never connects.
        robot.setSoTimeout(5000);
        camera = new DatagramSocket(4402);
        applet = new MainApplet();
        applet.init();
        // The label is found by its starting text, so init must leave it showing "Closed" or the
        // setup fails.
        status = (JLabel) find("Closed");
    }

    @AfterEach
    void stop() throws Exception {
        // A connected applet is closed through its own close button first, before the link and
        // both ports are closed.
        if ("Connected".equals(status.getText())) {
            close();
        }
        if (link != null) {
            link.close();
        }
        robot.close();
        camera.close();
    }

    @Test
    void startShowsTheClosedPanel() throws Exception {
        for (String text : new String[] {"Camera Control", "Left", "Right", "localhost", "Connect"}) {
            find(text);
        }
        assertEquals("Closed", status.getText());
        SwingUtilities.invokeAndWait(((AbstractButton) find("jButton2"))::doClick);
        assertEquals("Closed", status.getText());
    }

    @Test
    void connectOpensTheCommandLink() throws Exception {
        // With no listener on 4400 the connect attempt is refused, and the label must then read
        // "Failed".
        robot.close();
        mouse("Connect", MouseEvent.MOUSE_CLICKED);
        assertEquals("Failed", status.getText());
        robot = new ServerSocket(4400);
        // The short timeout lets the later accept prove within half a second that a second Connect
        // click opens no new connection.
        robot.setSoTimeout(500);
        connect();
        assertEquals("Connected", status.getText());
        mouse("Connect", MouseEvent.MOUSE_CLICKED);
        assertThrows(SocketTimeoutException.class, robot::accept);
    }

    @Test
    void heldCameraButtonsSendTheirCommandUntilReleased() throws Exception {
        connect();
        hold("Left", "Camera.TurnLeft;");
        hold("Right", "Camera.TurnRight;");
    }

    @Test
    void stillAliveIsAnsweredOncePerCommand() throws Exception {
        connect();
        link.setSoTimeout(2000);
        send("StillAlive;");
        assertEquals("StillAlive:Yes;", read(15));
        // The command is split across two writes 200 ms apart, so the applet must hold the partial
        // text until the ';' arrives and answer only once.
        send("Still");
        Thread.sleep(200);
        send("Alive;");
        assertEquals("StillAlive:Yes;", read(15));
        link.setSoTimeout(500);
        // Any byte beyond the two 15-byte replies fails the test.
        assertThrows(SocketTimeoutException.class, () -> link.getInputStream().read());
    }

    @Test
    void closeShutsTheLinksAndAllowsAnotherConnect() throws Exception {
        connect();
        close();
        link.setSoTimeout(2000);
        // End of stream (-1) shows the applet closed its end of the link.
        assertEquals(-1, link.getInputStream().read());
        // While closed, pressing Left must send no camera packet; the release afterwards leaves
        // the button unpressed.
        mouse("Left", MouseEvent.MOUSE_PRESSED);
        assertCameraQuiet();
        mouse("Left", MouseEvent.MOUSE_RELEASED);

        link.close();
        connect();
        assertEquals("Connected", status.getText());
        hold("Left", "Camera.TurnLeft;");
        // Closing the link from the robot's side must bring the applet back to "Closed" on its
        // own.
        link.close();
        awaitClosed();
    }

    /** Returns the component under container that shows text, or null. */
    private static Component search(Container container, String text) {
        // The component itself is checked before its children, so the first match in depth-first
        // order is returned.
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())
                    || component instanceof JLabel && text.equals(((JLabel) component).getText())
                    || component instanceof JTextField && text.equals(((JTextField) component).getText())) {
                return component;
            }
            Component inner = component instanceof Container ? search((Container) component, text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private Component find(String text) {
        Component component = search(applet.getContentPane(), text);
        if (component == null) {
            throw new AssertionError("no component shows " + text);
        }
        return component;
    }

    /** Hands the button the mouse event its listener takes, on the event thread. */
    private void mouse(String button, int id) throws Exception {
        final Component component = find(button);
        // Modifiers 0, position (5,5), click count 1 and no popup trigger.
        final MouseEvent event = new MouseEvent(component, id, System.currentTimeMillis(), 0, 5, 5, 1, false);
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(event));
    }

    private void connect() throws Exception {
        mouse("Connect", MouseEvent.MOUSE_CLICKED);
        link = robot.accept();
    }

    /** Presses the close button while the robot sends nothing, so the watcher is blocked in read. */
    private void close() throws Exception {
        final AbstractButton closeButton = (AbstractButton) find("jButton2");
        // invokeLater returns at once, so the test thread does not wait for the click handler and
        // instead polls the label.
        SwingUtilities.invokeLater(closeButton::doClick);
        awaitClosed();
    }

    private void awaitClosed() throws Exception {
        // Polls at most 20 times, 100 ms apart, about two seconds in all.
        for (int tries = 0; tries < 20 && !"Closed".equals(status.getText()); tries++) {
            Thread.sleep(100);
        }
        assertEquals("Closed", status.getText());
    }

    /** Holds the button, checks the packets it sends, releases it and checks that they stop. */
    private void hold(String button, String command) throws Exception {
        mouse(button, MouseEvent.MOUSE_PRESSED);
        camera.setSoTimeout(2000);
        // Three packets, each within two seconds, show the command repeats while held.
        for (int packets = 0; packets < 3; packets++) {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            camera.receive(packet);
            assertEquals(command, new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
        }
        mouse(button, MouseEvent.MOUSE_RELEASED);
        // The pause lets packets sent before the release arrive, so the 50 ms drain below empties
        // them until a gap appears.
        Thread.sleep(200);
        camera.setSoTimeout(50);
        try {
            while (true) {
                camera.receive(new DatagramPacket(new byte[512], 512));
            }
        } catch (SocketTimeoutException e) {
            // The packets sent before the release are drained.
        }
        assertCameraQuiet();
    }

    private void assertCameraQuiet() throws Exception {
        camera.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, () -> camera.receive(new DatagramPacket(new byte[512], 512)));
    }

    private void send(String text) throws Exception {
        link.getOutputStream().write(text.getBytes("US-ASCII"));
        link.getOutputStream().flush();
    }

    private String read(int length) throws Exception {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes arrive, or throws on end of stream or the link's
        // read timeout.
        new DataInputStream(link.getInputStream()).readFully(bytes);
        return new String(bytes, "US-ASCII");
    }
}
