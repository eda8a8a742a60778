/*
 * Plays whole levels through the real screen in a fresh headless emulator per test, starting at
 * the main menu with the sound prompt answered No. play and next load a chosen chapter and part,
 * moveTo and killBoss drive the map by setting the player's position and a boss's health directly,
 * and the assert helpers count frames until the screen state changes. The tests rely on state 29
 * while playing, 27 between parts, 33 for the results and 20 for the level intro.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.Enemy;
import unnamed.Util;

/**
 * Levels: the ten maps and their end rules, the results and their rank, death, the ammo dialog
 * and the end of the game, through the real GameScreen and the real level files.
 */
public class LevelTest {
    private GameDriver game;

    @Before
    public void start() throws Exception {
        game = GameDriver.launch();
        game.toMainMenu(SOFT_RIGHT);
    }

    /** A new game on Intermediate that loads the given chapter and part. */
    private void play(int chapter, int part) {
        // FIRE picks New and then the difficulty row the cursor starts on; chapter and part are
        // set before the third FIRE picks the character, so the load that follows reads them.
        game.press(FIRE);
        game.press(FIRE);
        game.canvas.setChapter(chapter);
        game.canvas.setPart(part);
        game.press(FIRE);
        game.frames(20);
    }

    /** OK on the level intro, once it takes keys, loads the given chapter and part. */
    private void next(int chapter, int part) {
        assertEquals(20, game.state());
        // The intro takes no keys for its first frames; chapter and part are set just before the
        // OK so the load it starts reads them.
        game.frames(9);
        game.canvas.setChapter(chapter);
        game.canvas.setPart(part);
        game.press(FIRE);
        game.frames(20);
    }

    /** The map is loaded at its camera start and the player walks up it. */
    private void assertPlays(int chapter, int part, int cameraY) {
        assertEquals(29, game.state());
        assertEquals(chapter, game.canvas.getChapter());
        assertEquals(part, game.canvas.getPart());
        assertEquals(cameraY, game.screen.getCameraY());
        int y = game.player().getBaseY();
        // The base y must lie inside the 320-pixel screen that starts at the camera y.
        assertTrue(y > cameraY && y < cameraY + 320);
        game.hold(UP, 10);
        assertTrue(game.player().getBaseY() < y);
        assertEquals(29, game.state());
    }

    /** Puts the player at the given base y, walking up for a frame so the camera follows. */
    private void moveTo(int baseY) {
        // Position y is 32 above the base y; hold spends two frames, UP down then up, in which the
        // camera follows.
        game.player().setPosition(120, baseY - 32);
        game.hold(UP, 1);
    }

    /**
     * A missing slot fails the test, so the first test calls this only to check that map 1 has its
     * boss.
     */
    private Enemy boss(int slot) {
        Vector walls = game.screen.getEnemies();
        for (int i = 0; i < walls.size(); i++) {
            Enemy e = (Enemy) walls.elementAt(i);
            if (e.getSpawnSlot() == slot) {
                return e;
            }
        }
        throw new AssertionError("no unit in slot " + slot);
    }

    /** The boss comes into view and takes a deadly hit. */
    private void killBoss(int slot) {
        // Base y 330 brings the boss on screen, where it is active; the hit uses its own box and
        // all its health.
        moveTo(330);
        Enemy boss = boss(slot);
        assertTrue(boss.isActive());
        boss.hitBy(boss.getBox(), boss.getHealth());
    }

    /** Maps 1, 3, 5, 7, 9: the results open the given frames after the boss dies. */
    private void assertResultsAfter(int slot, int frames) {
        killBoss(slot);
        // Frames count from the hit: with 32, the 31st frame after it still plays and the 32nd
        // opens the results.
        game.frames(frames - 1);
        assertEquals(29, game.state());
        game.frames(1);
        assertEquals(33, game.state());
    }

    /** Maps 4, 6, 8: the next part needs the boss dead and the player at the top. */
    private void assertBossAndTopEnd(int slot, int chapter) {
        // A living boss keeps the top from ending the part; once it is dead the part stays 0 until
        // the player reaches the top again.
        moveTo(40);
        game.frames(40);
        assertEquals(29, game.state());
        killBoss(slot);
        game.frames(40);
        assertEquals(29, game.state());
        assertEquals(0, game.canvas.getPart());
        moveTo(40);
        assertEquals(27, game.state());
        assertEquals(chapter, game.canvas.getChapter());
        assertEquals(1, game.canvas.getPart());
        game.frames(20);
    }

    /** Any key once the results take keys. */
    private void leaveResults() {
        // The results take no keys for 16 frames; digit 3 stands for any key.
        game.frames(16);
        game.press(digit(3));
    }

    @Test
    public void reachingTheTopOfMap0SavesAndLoadsMap1() throws Exception {
        game.newGame(1);
        assertPlays(0, 0, 1180);
        assertFalse(GameCanvas.checkResource());
        // Base y 72 still plays and 71 starts the part change, which also writes the save.
        moveTo(72);
        assertEquals(29, game.state());
        moveTo(71);
        assertEquals(27, game.state());
        assertEquals(1, game.canvas.getPart());
        assertTrue(GameCanvas.checkResource());
        game.frames(20);
        assertPlays(0, 1, 1180);
        boss(44);
        // the save holds map 1: Continue in a new run loads it
        game = game.restart();
        game.toMainMenu(SOFT_RIGHT);
        // The new MIDlet shares the record stores, so Continue, one row below New, loads the saved
        // map 1.
        game.press(DOWN);
        game.press(FIRE);
        game.frames(20);
        assertPlays(0, 1, 1180);
    }

    @Test
    public void killingMap1sBossShowsTheResultsThenChapter2sIntroAndItsPayment() {
        play(0, 1);
        assertResultsAfter(44, 32);
        String results = game.text();
        assertTrue(results, results.startsWith("Congrats!\nFirst1OffHills\nScore1200\nK1\nRatingS\nTime0Min"));
        game.press(digit(3));
        assertEquals("keys wait 16 frames", 33, game.state());
        leaveResults();
        assertEquals(20, game.state());
        assertTrue(game.text().startsWith("  2 : Plain\n"));
        game.frames(9);
        // Without a paid unlock, the intro's OK opens the payment dialog, state 22.
        game.press(FIRE);
        assertEquals(22, game.state());
        assertTrue(game.text().indexOf("Open Extra Levels") >= 0);
    }

    @Test
    public void chapters1And2PlayThroughTheirEndRulesIntoTheCredits() {
        // enableSound sets a paid unlock, so the intro's OK before chapter 2 loads it instead of
        // opening the payment dialog.
        game.canvas.enableSound(true);
        play(1, 0);
        assertPlays(1, 0, 1180);
        moveTo(71);
        assertEquals(27, game.state());
        game.frames(20);
        assertPlays(1, 1, 1180);
        assertResultsAfter(24, 32);
        leaveResults();
        assertTrue(game.text().startsWith("  3 : Base\n"));
        next(2, 0);
        assertPlays(2, 0, 1180);
        assertBossAndTopEnd(22, 2);
        assertPlays(2, 1, 1180);
        assertResultsAfter(2, 32);
        leaveResults();
        // The credits still run after 299 frames; two more bring the menu back on their own.
        assertEquals(25, game.state());
        game.frames(299);
        assertEquals(25, game.state());
        game.frames(2);
        assertEquals("a save exists", "New\nContinue\nSettings\n", game.text());
    }

    @Test
    public void chapters3And4PlayThroughTheirEndRules() throws Exception {
        play(3, 0);
        assertPlays(3, 0, 792);
        assertBossAndTopEnd(13, 3);
        assertPlays(3, 1, 792);
        assertResultsAfter(15, 32);
        game = game.restart();
        game.toMainMenu(SOFT_RIGHT);
        play(4, 0);
        assertPlays(4, 0, 750);
        assertBossAndTopEnd(12, 4);
        assertPlays(4, 1, 792);
        assertResultsAfter(11, 37);
    }

    @Test
    public void theCreditsShowTheProducerAndAKeyReturnsToTheMenu() {
        play(2, 1);
        assertResultsAfter(2, 32);
        leaveResults();
        game.frames(248);
        assertTrue(game.text().indexOf("Produced By Qubrix") < 0);
        game.frames(1);
        assertTrue(game.text().indexOf("Produced By Qubrix") >= 0);
        game.press(digit(3));
        game.frames(1);
        assertEquals("Exit\nNew\nContinue\n", game.text());
    }

    private int[] screen() {
        Image image = Image.createImage(240, 320);
        game.canvas.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /**
     * The alpha byte is masked off, so only the colour must be pure red.
     */
    private boolean allRed() {
        int[] rgb = screen();
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xff0000) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void deathOpensTheReviveDialogThenGameOverLeadsToTheMenu() {
        game.newGame(1);
        Enemy player = game.player();
        assertEquals("one life on a new game", 1, player.getLives());
        // A hit with full health kills the only life; the 33rd frame after it opens the revive
        // dialog, state 34.
        player.hitBy(player.getBox(), player.getHealth());
        game.frames(32);
        assertEquals(29, game.state());
        game.frames(1);
        assertEquals(34, game.state());
        assertTrue(game.text().indexOf("Resurrect character") >= 0);
        // The right soft key declines the revive: state 35 turns the screen fully red within 23
        // frames and shows its text 14 frames later.
        game.press(SOFT_RIGHT);
        game.frames(1);
        assertEquals(35, game.state());
        assertFalse(allRed());
        game.frames(22);
        assertTrue(allRed());
        assertTrue(game.text().indexOf("Game Over") < 0);
        game.frames(14);
        assertEquals("Game Over\n", game.text());
        game.press(digit(3));
        game.frames(1);
        assertEquals("Exit\nNew\nContinue\n", game.text());
    }

    @Test
    public void thePowerTimerRunningOutOpensTheAmmoDialog() {
        game.press(FIRE);
        game.press(FIRE);
        // Set before the character is picked, so the new player starts with them; a timer of 1
        // runs out while FIRE is held and opens the ammo dialog, state 92.
        game.canvas.setPowerType(1);
        game.canvas.setPowerTimer(1);
        game.press(FIRE);
        game.frames(20);
        assertEquals(1, game.player().getPowerType());
        assertEquals(29, game.state());
        game.hold(FIRE, 3);
        assertEquals(0, game.player().getPowerTimer());
        assertEquals(92, game.state());
        assertTrue(game.text().indexOf("Unlimited ammo") >= 0);
    }

    /** The results after the boss dies with the given time and score; then the next intro. */
    private String rank(int slot, int seconds, int score) {
        // Score and start time are overwritten after the hit and before the results open, so the
        // results read them; startTime moves back by the given seconds.
        killBoss(slot);
        set(game.screen, "score", new Integer(score));
        set(game.screen, "startTime", new Long(Util.getTimeSlot() - seconds));
        game.frames(40);
        String text = game.text();
        leaveResults();
        return text;
    }

    @Test
    public void theRankNeedsTheTimeUnderARowsLimitAndTheScoreOutsideItsBounds() {
        // Sets a paid unlock, so each OK on the intro after chapter 0 loads the level rather than
        // the payment dialog.
        game.canvas.enableVibration(true);
        play(0, 1);
        // chapter 0: S 90 s {3400, 12000}, A 120 s {4000, 11300}, B 150 s {4500, 10300},
        // C 270 s {6000, 8300}
        int[][] cases = {{10, 13000}, {10, 12000}, {10, 5000}, {100, 3000}, {130, 4200},
            {200, 7000}, {280, 0}, {3610, 0}};
        // A row matches when the time is under its limit and the score lies outside its bounds, a
        // bound counting as inside: 10 s with 12000 misses S and gets A, as 12000 exceeds 11300;
        // 10 s with 5000 lies inside S, A and B and below 6000, so C; 200 s with 7000 sits inside
        // C's bounds, so D.
        String[] ranks = {"S", "A", "C", "A", "B", "D", "D", "D"};
        String text = null;
        for (int i = 0; i < cases.length; i++) {
            text = rank(44, cases[i][0], cases[i][1]);
            assertTrue(i + ": " + text, text.indexOf("Rating" + ranks[i] + "\n") >= 0);
            // Each round reloads chapter 0 part 1 through the intro; the last loads chapter 1 for
            // the check below.
            next(i < cases.length - 1 ? 0 : 1, 1);
        }
        assertTrue(text, text.indexOf("Time: More than 1h") >= 0);
        // chapter 1 has its own rows: S 120 s {5900, 13200}, where chapter 0 gives C
        assertTrue(rank(24, 100, 5000).indexOf("RatingS\n") >= 0);
    }
}
