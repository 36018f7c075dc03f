/*
 * A Swing applet that connects to a robot host by TCP on port 4400 and UDP on port 4402, then
 * turns its camera left or right. On connect, a StreamWatcher thread splits the TCP text into
 * ';'-terminated commands, and each one containing "StillAlive" gets a "StillAlive:Yes;" reply
 * from a short-lived thread. Holding a camera button stores its command in the shared UDP packet
 * and sets SendCommands. A timer task sends that packet every 100 ms while both SendCommands and
 * the connection flag are set. CloseConnection clears the flags, closes the sockets and replaces
 * the cancelled timer so a later connect can schedule again.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import netscape.javascript.JSObject;

public class MainApplet extends JApplet {

    /**
     * TCP socket to port 4400, wrapped by Wunderbot_In and Wunderbot_Out; all three are replaced
     * on each connect and closed together in CloseConnection.
     */
    private Socket Wunderbot;
    private BufferedReader Wunderbot_In = null;
    private BufferedWriter Wunderbot_Out = null;
    /**
     * Datagram socket connected to port 4402; null until connect and again after close.
     */
    private DatagramSocket udpWunderbot = null;
    /**
     * Shared between the button handlers, which set its data, and the timer thread, which sends
     * it; this first 512-byte packet is only used before the first connect.
     */
    private DatagramPacket udpCommandPacket = new DatagramPacket(new byte[512], 512);
    private Timer sendTimer = new Timer();
    /**
     * Set while a camera button is held and cleared on release or close; SendTask reads it on the
     * timer thread at every tick.
     */
    private boolean SendCommands = false;
    /**
     * Payload buffer for the UDP packet that ConnectToWunderbot creates. Each camera button press
     * replaces it through setData.
     */
    private byte byteBuffer[] = new byte[512];
    private boolean doStreamWatcher = true;
    /**
     * Guard read by every connect, close and send path; the watcher loop and SendTask stop once it
     * is false.
     */
    private boolean Wunderbot_Connected = false;

    /** Initializes the applet MainApplet */
    public void init() {

        initComponents();
        // Replaces the "Go" text set in initComponents, so the label starts as "Closed".
        STATUS_LABEL.setText("Closed");

    }

    /** This method is called from within the init() method to
     * initialize the form.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        btnConnect = new JButton();
        STATUS_LABEL = new JLabel();
        pnlCamera = new JPanel();
        btnCameraLeft = new JButton();
        btnCameraRight = new JButton();
        lblCameraControl = new JLabel();
        txtHostname = new JTextField();
        btnClose = new JButton();

        // With no layout manager, each setBounds call below fixes a component's pixel position and
        // size, e.g. btnConnect at x 110, y 100, 90 by 30.
        getContentPane().setLayout(null);

        btnConnect.setText("Connect");
        btnConnect.setAlignmentY(0.0F);
        btnConnect.setHorizontalTextPosition(SwingConstants.CENTER);
        btnConnect.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                btnConnectMouseClicked(evt);
            }
        });

        getContentPane().add(btnConnect);
        btnConnect.setBounds(110, 100, 90, 30);

        STATUS_LABEL.setBackground(new Color(204, 51, 0));
        STATUS_LABEL.setText("Go");
        getContentPane().add(STATUS_LABEL);
        STATUS_LABEL.setBounds(20, 140, 90, 30);

        pnlCamera.setLayout(null);

        pnlCamera.setBorder(BorderFactory.createEtchedBorder());
        btnCameraLeft.setText("Left");
        // The camera buttons listen for press and release, not click, so a command repeats for as
        // long as the mouse is held down.
        btnCameraLeft.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                btnCameraLeftMousePressed(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                btnCameraLeftMouseReleased(evt);
            }
        });

        pnlCamera.add(btnCameraLeft);
        btnCameraLeft.setBounds(10, 10, 60, 30);

        btnCameraRight.setText("Right");
        btnCameraRight.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                btnCameraRightMousePressed(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                btnCameraRightMouseReleased(evt);
            }
        });

        pnlCamera.add(btnCameraRight);
        btnCameraRight.setBounds(100, 10, 70, 30);

        getContentPane().add(pnlCamera);
        pnlCamera.setBounds(20, 40, 180, 50);

        lblCameraControl.setText("Camera Control");
        getContentPane().add(lblCameraControl);
        lblCameraControl.setBounds(20, 20, 110, 20);

        txtHostname.setText("localhost");
        getContentPane().add(txtHostname);
        txtHostname.setBounds(20, 100, 70, 22);

        btnClose.setText("jButton2");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        getContentPane().add(btnClose);
        btnClose.setBounds(130, 140, 81, 25);

    }//GEN-END:initComponents

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        CloseConnection();
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnCameraRightMousePressed(MouseEvent evt) {//GEN-FIRST:event_btnCameraRightMousePressed
        // setData also resets the packet length to the byte count of this string, so only the
        // command text is sent. ConnectToWunderbot replaces udpCommandPacket with a new packet.
        udpCommandPacket.setData("Camera.TurnRight;".getBytes());
        SendCommands = true;
    }//GEN-LAST:event_btnCameraRightMousePressed

    private void btnCameraRightMouseReleased(MouseEvent evt) {//GEN-FIRST:event_btnCameraRightMouseReleased
        // Later SendTask ticks skip sending, though the packet keeps its text until the next
        // press.
        SendCommands = false;
    }//GEN-LAST:event_btnCameraRightMouseReleased

    private void btnCameraLeftMouseReleased(MouseEvent evt) {//GEN-FIRST:event_btnCameraLeftMouseReleased
        SendCommands = false;

    }//GEN-LAST:event_btnCameraLeftMouseReleased

    private void btnCameraLeftMousePressed(MouseEvent evt) {//GEN-FIRST:event_btnCameraLeftMousePressed
        // Same packet as the right button, so pressing either button replaces whatever the other
        // one last stored.
        udpCommandPacket.setData("Camera.TurnLeft;".getBytes());
        SendCommands = true;
    }//GEN-LAST:event_btnCameraLeftMousePressed

    private void btnConnectMouseClicked(MouseEvent evt) {//GEN-FIRST:event_btnConnectMouseClicked
        ConnectToWunderbot(txtHostname.getText());
    }//GEN-LAST:event_btnConnectMouseClicked
    /**
     * Runs on the watcher thread with the command including its ';': "StillAlive;" prints and
     * starts a SendKeepAlive, while other text is only printed. The reply goes out on its own
     * thread, so the watcher returns to reading at once.
     */
    private void ProcessCommand(StringBuilder Command) {
        System.out.println(Command);
        if (Command.indexOf("StillAlive") != -1) {
            System.out.print("Not dead yet!\n");
            new SendKeepAlive().start();
        }
    }

    /**
     * Evaluates a call to the page's JavaScript function InitUPlayer in the browser window holding
     * the applet, quoting each argument; e.g. "robot", "8000", "x" becomes
     * InitUPlayer("robot","8000","x").
     */
    private void InitUMediaPlayer(String hostname,String port,String UVsettings)
    {
        JSObject window = JSObject.getWindow(this);
        window.eval("InitUPlayer(\"" + hostname + "\",\"" + port + "\",\"" + UVsettings + "\")");


    }
    private class SendKeepAlive extends Thread {

        public void run() {
            try {
                // Skips the write after a close, when Wunderbot_Out may already be closed or null.
                if (Wunderbot_Connected) {
                    Wunderbot_Out.write("StillAlive:Yes;");
                    // Without the flush the reply would stay in the BufferedWriter's buffer.
                    Wunderbot_Out.flush();
                }
            } catch (SocketException e) {
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes and flushes one reply; an IOException is only printed and the connection stays open.
     */
    private class KeepAliveThread extends Thread {

        public void run() {
            try {
                Wunderbot_Out.write("StillAlive:Yes;");
                Wunderbot_Out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Repeatedly sends the current camera command over UDP while a button is held. */
    private class SendTask extends TimerTask {

        /**
         * Runs on the timer's thread every 100 ms after connect; holding a button for about one
         * second sends about ten datagrams.
         */
        public void run() {
            if (SendCommands && Wunderbot_Connected) {

                try {
                    System.out.print("|");
                    udpWunderbot.send(udpCommandPacket);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /** Reads the TCP stream and hands each ';'-terminated command to ProcessCommand. */
    private class StreamWatcher extends Thread {

        /**
         * Each read fills at most these 512 chars, and the loop below scans only the first
         * charlength of them.
         */
        char inChar[] = new char[512];
        int charlength = 0;
        int loc = 0;
        int curChar = 0;

        public void run() {

            try {
                // Lives across reads, so a command split between two reads is joined: "StillAl"
                // then "ive;X" yields one "StillAlive;" and leaves "X" waiting.
                StringBuilder Command = new StringBuilder(512);
                while (doStreamWatcher && Wunderbot_Connected) {

                    charlength = Wunderbot_In.read(inChar, 0, 512);
                    // -1: the robot closed the connection.
                    if (charlength == -1) {
                        // CloseConnection clears Wunderbot_Connected; the inner loop is skipped
                        // for -1, and then the outer loop ends.
                        CloseConnection();
                    }
                    loc = 0;
                    while (loc < charlength) {
                        Command.append(inChar[loc]);

                        if (inChar[loc] == ';') {
                            ProcessCommand(Command);
                            Command.setLength(0);
                            Command.ensureCapacity(512);

                        }
                        loc++;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }
    private StreamWatcher StreamWatcherT;

    private void ConnectToWunderbot(String hostname) {

        // Ignored while connected, as a second connection would leave the first one's sockets,
        // watcher and SendTask running.
        if (Wunderbot_Connected) {
            return;
        }
        try {
            STATUS_LABEL.setText("Connecting");
            // Blocks until the TCP connection is made or fails; an unknown host or refused
            // connection reaches the catch and shows "Failed".
            Wunderbot = new Socket(InetAddress.getByName(hostname), 4400);

            STATUS_LABEL.setText("Connected");
            Wunderbot_In = new BufferedReader(new InputStreamReader(Wunderbot.getInputStream()));
            Wunderbot_Out = new BufferedWriter(new OutputStreamWriter(Wunderbot.getOutputStream()));
            doStreamWatcher = true;
            Wunderbot_Connected = true;
            // Started only after both flags are true, because the watcher checks them before its
            // first read.
            StreamWatcherT = new StreamWatcher();
            StreamWatcherT.start();


            udpWunderbot = new DatagramSocket();
            // Connecting fixes the destination, so packets built from byteBuffer need no address.
            udpWunderbot.connect(InetAddress.getByName(hostname), 4402);
            udpCommandPacket = new DatagramPacket(byteBuffer, 512);
            // Starts at once and repeats every 100 ms; the task checks the flags itself, so it
            // runs idle while no button is held.
            sendTimer.scheduleAtFixedRate(new SendTask(), 0, 100);

        } catch (Exception e) {
            e.printStackTrace();
            STATUS_LABEL.setText("Failed");
        }

    }

    /**
     * Does nothing unless connected, as the close button, destroy, the watcher and SendKeepAlive
     * each call it.
     */
    private synchronized void CloseConnection() {

        // Because the method is synchronized, calls from the UI, watcher and reply threads run one
        // at a time, and only the first passes this guard.
        if (!Wunderbot_Connected) {
            return;
        }
        try {
            
            // Cleared before the streams close, so the watcher loop ends rather than reading
            // again, and a SendKeepAlive started by its last read skips the closed socket.
            doStreamWatcher = false;
            Wunderbot_Connected = false;
            SendCommands = false;
            // The socket closes first: that ends the watcher's blocked read, which holds the
            // reader's lock that Wunderbot_In.close() waits for.
            Wunderbot.close();
            Wunderbot_In.close();
            Wunderbot_Out.close();
            udpWunderbot.close();
            udpWunderbot = null;
            StreamWatcherT = null;
            STATUS_LABEL.setText("Closed");
            // A cancelled java.util.Timer rejects new tasks, so a fresh one is made for the next
            // connect.
            sendTimer.cancel();
            sendTimer = new Timer();
            Wunderbot_In = null;
            Wunderbot_Out = null;
            
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

    }

    /** Closes the connection and ends the send timer when the page with the applet is left. */
    public void destroy() {
        CloseConnection();
        // Ends the timer that CloseConnection made, or the first timer if no connection was made,
        // so no timer thread is left running.
        sendTimer.cancel();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel STATUS_LABEL;
    private JButton btnCameraLeft;
    private JButton btnCameraRight;
    private ButtonGroup buttonGroup1;
    private JButton btnConnect;
    private JButton btnClose;
    private JLabel lblCameraControl;
    private JPanel pnlCamera;
    private JTextField txtHostname;
    // End of variables declaration//GEN-END:variables
}
