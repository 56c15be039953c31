/*
 * Draws a black full-screen canvas with an image centred on it; Booklet.run polls isFinished to
 * decide when to leave it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
    private Image splashImage;
    private boolean finished = false;
    
    public SplashCanvas(String path) {
        try {
            if(path != null)
                splashImage = Image.createImage(path);
        }catch (IOException e) {
            splashImage = null;
            finished = true;    // dummy splash
        }
    }
    
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(splashImage != null)
            g.drawImage(splashImage, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
    }
    
    /**
     * Any key marks the splash finished; a failed image load sets the same flag during
     * construction, so no wait happens.
     */
    protected void keyPressed(int key) {
        finished = true;
    }
    
    public boolean isFinished() { return finished; }
}
