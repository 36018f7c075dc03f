/*
 * Stand-in for the browser that hosted the applet: creates MainApplet, puts it in a window and
 * calls init() and start(), as the browser's Java plug-in did. Nothing more.
 */
import javax.swing.JFrame;

public class AppletViewer {

    public static void main(String[] args) {
        MainApplet applet = new MainApplet();
        JFrame frame = new JFrame("Wunderbot");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(240, 220);
        frame.getContentPane().add(applet);
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
