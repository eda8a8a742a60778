/*
 * Loads a set of window frame images and provides a static box-drawing helper. drawBox needs no
 * instance: it fills a rectangle with one colour and then outlines it with another. In MIDP,
 * drawRect covers w+1 by h+1 pixels, so the border reaches one pixel beyond the fill. The
 * constructor keeps only the height and loads /ui/window/0.png through 7.png into frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  WindowFrame{
    private int height;
    private Image[] frames = new Image[8];
    private int sy = 0;
    private int sx = 0;

    public WindowFrame(int x, int y, int w, int h) {
        height = h;
        loadFrames();
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w, h);
    }

    private void loadFrames(){
        for (int i= 0; i < 8; i++) {
            frames[i] = Util.loadImage(new StringBuffer().append("/ui/window/").append(i).append(".png").toString());
        }
    }
}
