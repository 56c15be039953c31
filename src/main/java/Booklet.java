/*
 * On first start it shows a splash image named by the content version, then on a background thread
 * loads all content and opens the main menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Booklet extends MIDlet implements Runnable {
    public static MIDlet midlet;
    public static Display display = null;
    
    private SplashCanvas splash = null;

    public void startApp() {
        if (display == null) {      // this code is only for the very first
            midlet = this;          // start, not if it's restored
            display = Display.getDisplay(this);
            int n = new BookLoader().readVersion();
            // A version of -1 from a failed read, or any value not above zero, leaves no splash.
            if (n > 0) {
                String path = BookLoader.pathFor(n);
                splash = new SplashCanvas(path);
                display.setCurrent(splash);
            }
            
            new Thread(this).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public void run() {
        long ts = System.currentTimeMillis();
        final ScreenNavigator navigator = new ScreenNavigator();
        BookLoader.instance.loadContent();
        if (splash != null) {
            // After loading, waits in 200 ms steps until a key ends the splash or 3000 ms from the
            // thread start have passed.
            while (!splash.isFinished() && System.currentTimeMillis() - ts <= 3000)
                try { Thread.sleep(200); } catch (Exception x) {};
            splash = null;
        }
        navigator.start();
    }
}
