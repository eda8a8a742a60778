/*
 * Drives the start-up screens and the main menu of a fresh emulator by key events and checks them
 * through the strings one paint draws. The menu is a wrapping carousel drawing the row before, the
 * current row and the row after, in the order New, Continue, Settings, Help, Credits, Exit, so the
 * text tells which row is selected.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MusicPlayer;

/**
 * The start and the main menu, through the real MIDlet and GameCanvas.
 */
public class MenuTest {
    private GameDriver game;

    @Before
    public void start() throws Exception {
        game = GameDriver.launch();
    }

    /**
     * Read through a new instance; the tests take null as no music playing.
     */
    private static Object music() {
        return GameDriver.get(new MusicPlayer(), "player");
    }

    /**
     * Press Any Key blinks, so it counts when either of two successive frames draws it.
     */
    private boolean blinks(String s) {
        boolean seen = false;
        for (int i = 0; i < 2; i++) {
            game.frames(1);
            seen |= game.text().indexOf(s) >= 0;
        }
        return seen;
    }

    @Test
    public void splashSoundPromptAndPressAnyKeyLeadToTheMenu() {
        game.frames(10);
        assertEquals(0, game.state());
        game.frames(23);
        assertTrue(game.text().indexOf("Sound\n") >= 0);
        // The left soft key answers Yes, which starts sound id 0.
        game.press(SOFT_LEFT);
        assertNotNull("Yes plays /midi/0.mid", music());
        assertEquals(0, ((Integer) GameDriver.get(new MusicPlayer(), "currentSoundId")).intValue());
        assertTrue(blinks("Press Any Key"));
        // After three frames any key, here digit 7, opens the menu on New.
        game.frames(3);
        game.press(digit(7));
        assertEquals("Exit\nNew\nContinue\n", game.text());
    }

    @Test
    public void noToTheSoundPromptPlaysNothing() {
        game.frames(33);
        game.press(SOFT_RIGHT);
        assertNull(music());
        assertTrue(blinks("Press Any Key"));
    }

    @Test
    public void upAndDownTurnTheCarousel() {
        game.toMainMenu(SOFT_RIGHT);
        game.press(DOWN);
        assertEquals("New\nContinue\nSettings\n", game.text());
        // Two UPs from Continue pass New and wrap round to Exit.
        game.press(UP);
        game.press(UP);
        assertEquals("Credits\nExit\nNew\n", game.text());
    }

    @Test
    public void newOpensTheDifficultyScreen() {
        game.toMainMenu(SOFT_RIGHT);
        game.press(FIRE);
        String text = game.text();
        assertTrue(text, text.startsWith("Primary\nIntermediate\nSuperior\nPro\n"));
    }

    @Test
    public void helpTurnsItsPagesAndBackReturnsOnTheHelpRow() {
        game.toMainMenu(SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            game.press(DOWN);
        }
        // The left soft key opens Help; RIGHT and LEFT turn its pages and the right soft key
        // leaves it.
        game.press(SOFT_LEFT);
        String first = game.text();
        assertTrue(first, first.startsWith("Help\n") && first.indexOf("Movement") > 0);
        game.press(RIGHT);
        String second = game.text();
        assertTrue(second, second.indexOf("Movement") < 0 && second.indexOf("YES SIR") > 0);
        game.press(LEFT);
        assertEquals(first, game.text());
        game.press(SOFT_RIGHT);
        assertEquals("Settings\nHelp\nCredits\n", game.text());
    }

    @Test
    public void creditsShowItsTextAndBackReturns() {
        game.toMainMenu(SOFT_RIGHT);
        game.press(UP);
        game.press(UP);
        game.press(FIRE);
        assertTrue(game.text().indexOf("Translated by Vorn") >= 0);
        game.press(SOFT_RIGHT);
        assertEquals("Help\nCredits\nExit\n", game.text());
    }

    @Test
    public void settingsTurnTheMusicAndAutofire() {
        game.toMainMenu(SOFT_RIGHT);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        assertTrue(game.text().startsWith("Sound\nOn\nOff\nAutofire\n"));
        // On the Sound row RIGHT turns the music on and LEFT off; RIGHT on the Autofire row below
        // toggles it.
        game.press(RIGHT);
        assertNotNull("the music plays", music());
        game.press(LEFT);
        assertNull(music());
        boolean autofire = game.canvas.isAutoFire();
        game.press(DOWN);
        game.press(RIGHT);
        assertEquals(!autofire, game.canvas.isAutoFire());
        game.press(SOFT_RIGHT);
        assertEquals("Continue\nSettings\nHelp\n", game.text());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() {
        game.toMainMenu(SOFT_RIGHT);
        game.press(UP);
        game.press(FIRE);
        assertTrue(game.text().indexOf("Exit\nNo\nYes\n") >= 0);
        // In the exit dialog the left soft key is No and returns on Exit; the right soft key is
        // Yes and ends the MIDlet, leaving the emulator at its launcher.
        game.press(SOFT_LEFT);
        assertEquals("Credits\nExit\nNew\n", game.text());
        game.press(FIRE);
        game.press(SOFT_RIGHT);
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void losingTheScreenShowsPressAnyAndAKeyBringsItBack() throws Exception {
        game.toMainMenu(SOFT_RIGHT);
        game.press(DOWN);
        // as the emulator does when its window is minimized and restored
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        // pauseApp stops the loop and takes the focus, so the next frame draws the pause prompt.
        game.frames(1);
        assertTrue(game.text().indexOf("Press Any") >= 0);
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        // startApp starts the frame thread again, so it is stopped and given time to end before
        // the test runs its own frames.
        game.canvas.stop();
        Thread.sleep(100);
        game.frames(2);
        assertTrue(game.text().indexOf("Press Any") >= 0);
        // A key leaves the pause, and the menu is back on Continue, where DOWN left it.
        game.press(digit(5));
        assertEquals("New\nContinue\nSettings\n", game.text());
    }
}
