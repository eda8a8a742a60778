package main;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.Enemy;
import unnamed.GameScreen;

/**
 * Runs the real MIDlet in MicroEmulator's headless emulator (memory record stores, 240 x 320
 * device) and drives its GameCanvas by key events, one frame at a time.
 */
final class GameDriver {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    final GameMidlet midlet;
    final GameCanvas canvas;
    final GameScreen screen;

    private GameDriver(GameMidlet midlet) throws Exception {
        this.midlet = midlet;
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        // the test runs the frames itself
        canvas.stop();
        Thread.sleep(100);
        GameCanvas.resetKeyState();
        screen = (GameScreen) get(canvas, "screen");
    }

    /** A new emulator with empty record stores. */
    static GameDriver launch() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "-d",
                "org/microemu/device/large/device.xml", "main.GameMidlet"});
        return started(null);
    }

    /** Ends this MIDlet and starts a new one in the same emulator, with the same record stores. */
    GameDriver restart() throws Exception {
        canvas.requestExit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet);
    }

    private static GameDriver started(Object old) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof GameMidlet && m != old
                    && Display.getDisplay((GameMidlet) m).getCurrent() instanceof GameCanvas) {
                return new GameDriver((GameMidlet) m);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet did not show its GameCanvas");
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.nextFrame();
        }
    }

    /** The key goes down in one frame and up in the next. */
    void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    static int digit(int n) {
        return '0' + n;
    }

    /** Splash, sound prompt (answered with the given soft key) and "Press Any Key". */
    void toMainMenu(int soundAnswer) {
        frames(33);
        press(soundAnswer);
        frames(3);
        press(FIRE);
    }

    /** New game on the given difficulty row and the first character, through the loading bar. */
    void newGame(int difficulty) {
        press(FIRE);
        for (int i = 1; i < difficulty; i++) {
            press(DOWN);
        }
        for (int i = 1; i > difficulty; i--) {
            press(UP);
        }
        press(FIRE);
        press(FIRE);
        frames(20);
    }

    int state() {
        return ((Integer) get(screen, "state")).intValue();
    }

    Enemy player() {
        return screen.getPlayer();
    }

    /** The strings that one paint of the screen draws. */
    String text() {
        return drawn(canvas::paint);
    }

    /** The strings that the painter draws, a line each. */
    static String drawn(java.util.function.Consumer<Graphics> painter) {
        final StringBuffer drawn = new StringBuffer();
        final Graphics image = Image.createImage(240, 320).getGraphics();
        painter.accept(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append('\n');
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                image.drawImage(img, x, y, anchor);
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }
        });
        return drawn.toString();
    }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
