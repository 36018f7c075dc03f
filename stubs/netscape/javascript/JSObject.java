/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, the bridge from an applet to
 * its page's JavaScript. No browser hosts the applet here, so there is no page: this holds only
 * the members MainApplet calls, and eval prints the script it would have run.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    /** Returns the window of the page that holds the applet. */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /** Would run the script in the page; with no page, prints it and returns null. */
    public Object eval(String script) {
        System.out.println("JSObject.eval: " + script);
        return null;
    }
}
