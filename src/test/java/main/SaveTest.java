/*
 * Checks the new-game menus, starting values per difficulty, and saving and restoring. Ending a
 * part, a shop purchase, a level start and a paid dialog each save. restart() then builds a new
 * MIDlet on the same record stores, whose start or Continue must bring the values back. start()
 * seeds Util.random with 7 before the main menu so that game randomness repeats between runs.
 * Helpers end map 0 quickly, restart and continue, find enemies by spawn slot and open the shop at
 * a given row.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.Enemy;
import unnamed.SmsSender;
import unnamed.Util;

/**
 * New game, saving and Continue: the game values go from GameScreen through GameCanvas into
 * SaveData's record store and come back in Enemy's player, also in a new MIDlet.
 */
public class SaveTest {
    private GameDriver game;

    @Before
    public void start() throws Exception {
        game = GameDriver.launch();
        Util.random.setSeed(7);
        game.toMainMenu(SOFT_RIGHT);
    }

    /** Ends map 0 at once: the player is put at the top and UP lets the camera follow. */
    private void jumpToTheEndOfMap0() {
        // Near the top of map 0, UP makes the camera follow, and 20 frames let the part end.
        game.player().setPosition(120, 20);
        game.hold(UP, 2);
        game.frames(20);
    }

    /** A new MIDlet in the same record stores, through its menu to Continue. */
    private void restartAndContinue() throws Exception {
        // The restart keeps the record stores. DOWN and FIRE pick Continue, and 20 frames load
        // into play, state 29.
        game = game.restart();
        game.toMainMenu(SOFT_RIGHT);
        game.press(DOWN);
        game.press(FIRE);
        game.frames(20);
        assertEquals(29, game.state());
    }

    /**
     * Unlike the PlayTest helper, a missing slot fails the test at once instead of returning null.
     */
    private Enemy enemy(int slot) {
        Vector units = game.screen.getEnemies();
        for (int i = 0; i < units.size(); i++) {
            if (((Enemy) units.elementAt(i)).getSpawnSlot() == slot) {
                return (Enemy) units.elementAt(i);
            }
        }
        throw new AssertionError("no unit in slot " + slot);
    }

    /**
     * Rows used below: 0 opens a paid gold dialog, 1 is bombs, and 3 is the shotgun, with the
     * rocket one row further down.
     */
    private void openShopRow(int row) {
        game.press(SOFT_RIGHT);
        game.frames(3);
        for (int i = 0; i < row; i++) {
            game.press(DOWN);
        }
        game.frames(3);
    }

    @Test
    public void newGoesThroughDifficultyAndCharacterToMap0OnIntermediate() {
        game.press(FIRE);
        assertEquals("Primary\nIntermediate\nSuperior\nPro\nOK\nBK\n", game.text());
        game.press(FIRE);
        assertEquals("the character screen", "OK\nBK\n", game.text());
        // The default difficulty row is Intermediate (1); RIGHT on the character screen and then
        // FIRE start loading.
        game.press(RIGHT);
        game.press(FIRE);
        assertTrue(game.text().indexOf("Loading") >= 0);
        game.frames(20);
        assertEquals(29, game.state());
        assertEquals(0, game.canvas.getChapter());
        assertEquals(0, game.canvas.getPart());
        assertEquals(1, game.canvas.getDifficulty());
        Enemy player = game.player();
        assertEquals(120, player.getHealth());
        assertEquals(120, player.getMaxHealth());
        assertEquals(1, player.getLives());
        assertEquals(5, player.getBombs());
        // checkResource returning false shows that nothing is saved yet.
        assertFalse("nothing is saved before a part ends", GameCanvas.checkResource());
    }

    @Test
    public void everyDifficultyStartsAtFullHealthAndScalesTheEnemies() throws Exception {
        // Index d is the difficulty: player health cap and kind-3 enemy health, read from a fresh
        // launch for each difficulty after the first.
        int[] cap = {150, 120, 100, 50};
        int[] kind3 = {30, 50, 60, 75};
        for (int d = 0; d < 4; d++) {
            if (d > 0) {
                game = GameDriver.launch();
                game.toMainMenu(SOFT_RIGHT);
            }
            game.newGame(d);
            assertEquals(d, game.canvas.getDifficulty());
            assertEquals(cap[d], game.player().getMaxHealth());
            assertEquals(cap[d], game.player().getHealth());
            assertEquals("kind 3 in slot 50", kind3[d], enemy(50).getHealth());
        }
    }

    @Test
    public void backStepsFromCharacterToDifficultyToTheMenu() {
        game.press(FIRE);
        game.press(FIRE);
        // Each SOFT_RIGHT goes back one screen, ending at the main menu in state 6.
        game.press(SOFT_RIGHT);
        assertEquals("Primary\nIntermediate\nSuperior\nPro\nOK\nBK\n", game.text());
        game.press(SOFT_RIGHT);
        assertEquals("Exit\nNew\nContinue\n", game.text());
        assertEquals(6, game.state());
    }

    @Test
    public void continueWithoutASaveShowsNoArchiveUntilAKey() {
        game.press(DOWN);
        game.press(FIRE);
        assertTrue(game.text().indexOf("No archive") >= 0);
        // The message stays through frames and leaves only on a key, here digit 3.
        game.frames(5);
        assertTrue(game.text().indexOf("No archive") >= 0);
        game.press(digit(3));
        assertEquals("New\nContinue\nSettings\n", game.text());
    }

    @Test
    public void theEndOfMap0SavesAndANewMidletContinuesThere() throws Exception {
        game.newGame(0);
        Enemy player = game.player();
        // Lives, bombs (5 - 2 = 3), power type and timer get values other than the defaults so
        // that each can be checked after reload; powerType is set through reflection.
        player.setLives(3);
        player.addBombs(-2);
        set(player, "powerType", Integer.valueOf(1));
        player.setPowerTimer(40);
        // UP is held until play leaves state 29, bounded at 1000 frames; state 27 is map 1
        // loading.
        game.canvas.keyPressed(UP);
        for (int i = 0; i < 1000 && game.state() == 29; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(UP);
        assertEquals("map 1 loads", 27, game.state());
        int health = player.getHealth();
        assertTrue(health > 0 && health < 150);

        restartAndContinue();
        assertEquals(0, game.canvas.getChapter());
        assertEquals(1, game.canvas.getPart());
        Enemy loaded = game.player();
        assertEquals(3, loaded.getLives());
        assertEquals(health, loaded.getHealth());
        // Max health 150 and a boss in slot 44 with 600 health show that difficulty 0 came back
        // with the save.
        assertEquals(150, loaded.getMaxHealth());
        assertEquals(3, loaded.getBombs());
        assertEquals(1, loaded.getPowerType());
        assertEquals(40, loaded.getPowerTimer());
        assertEquals("map 1's boss on Primary", 600, enemy(44).getHealth());
    }

    @Test
    public void afterAGameTheMenuPreselectsContinueAndNewStartsAfresh() {
        game.newGame(2);
        game.player().setHealth(30);
        game.player().addBombs(-4);
        jumpToTheEndOfMap0();
        game.press(SOFT_LEFT);
        game.press(DOWN);
        game.press(FIRE);
        game.press(SOFT_RIGHT);
        game.frames(2);
        assertEquals("New\nContinue\nSettings\n", game.text());
        // UP moves from Continue to New. newGame must then give a fresh 120 health and 5 bombs,
        // not the 30 health and 1 bomb from before.
        game.press(UP);
        game.newGame(1);
        assertEquals(0, game.canvas.getPart());
        assertEquals(120, game.player().getHealth());
        assertEquals(120, game.player().getMaxHealth());
        assertEquals(5, game.player().getBombs());
    }

    @Test
    public void aShopPurchaseSavesAndContinueBringsBackTheAutofireSetting() throws Exception {
        game.newGame(1);
        assertTrue(game.canvas.isAutoFire());
        game.canvas.addGold(1000);
        // 5 - 3 = 2 bombs. One bomb on row 1 costs 200, which leaves 3 bombs and 800 gold, and the
        // purchase is saved.
        game.player().addBombs(-3);
        openShopRow(1);
        game.press(FIRE);
        assertEquals(3, game.player().getBombs());
        assertEquals(800, game.canvas.getGold());

        game = game.restart();
        game.toMainMenu(SOFT_RIGHT);
        // The gold is already loaded at the main menu, before any Continue.
        assertEquals(800, game.canvas.getGold());
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.press(DOWN);
        game.press(RIGHT);
        // Autofire is turned off in Settings, but Continue brings back the saved "on" setting.
        assertFalse("Settings -> Autofire", game.canvas.isAutoFire());
        game.press(SOFT_RIGHT);
        game.press(UP);
        game.press(FIRE);
        game.frames(20);
        assertEquals(3, game.player().getBombs());
        assertEquals(0, game.canvas.getPart());
        assertTrue("the saved Autofire setting", game.canvas.isAutoFire());
    }

    @Test
    public void boughtWeaponsAndUnlocksAreThereAtTheNextStart() throws Exception {
        game.newGame(1);
        game.canvas.addGold(2000);
        game.canvas.enableVibration(true);
        openShopRow(3);
        game.press(FIRE);
        game.press(DOWN);
        game.frames(3);
        game.press(FIRE);
        // The shotgun and the rocket together spend all 2000.
        assertEquals(0, game.canvas.getGold());

        game = game.restart();
        // No Continue is needed: weapons and unlocks load with the new MIDlet.
        assertTrue(game.canvas.hasShotgun());
        assertTrue(game.canvas.hasRocket());
        assertTrue("chapter 1 unlocked", game.canvas.isConnected());
        assertFalse(game.canvas.isBusy());
    }

    @Test
    public void aLevelStartSavesTheNewChapter() throws Exception {
        game.newGame(1);
        jumpToTheEndOfMap0();
        game.player().setPosition(120, 300);
        game.hold(UP, 3);
        // The boss in slot 44 dies at once, and 40 frames reach the Congrats screen. FIRE then
        // leads to the chapter screen, which shows chapter 2 (index 1).
        enemy(44).setHealth(0);
        game.frames(40);
        assertTrue(game.text().startsWith("Congrats!"));
        game.frames(20);
        game.press(FIRE);
        game.frames(10);
        assertTrue(game.text().indexOf("2 : Plain") >= 0);
        game.canvas.enableVibration(true);
        game.press(FIRE);
        assertEquals(27, game.state());

        restartAndContinue();
        // Continue starts at part 0 of chapter 1, which shows the level start was saved.
        assertEquals(1, game.canvas.getChapter());
        assertEquals(0, game.canvas.getPart());
    }

    @Test
    public void aPaidDialogSavesItsGold() throws Exception {
        game.newGame(1);
        openShopRow(0);
        game.press(FIRE);
        assertTrue(game.text().indexOf("2000 Gold") >= 0);
        SmsSender sender = (SmsSender) get(game.canvas, "smsSender");
        // Up to five tries: SOFT_LEFT starts a send, and the inner loop waits up to about 2 s (400
        // × 5 ms) for the sender to finish before a frame reads its status.
        for (int i = 0; i < 5 && game.canvas.getGold() == 0; i++) {
            game.press(SOFT_LEFT);
            for (int j = 0; j < 400 && !sender.isFinished(); j++) {
                Thread.sleep(5);
            }
            // the payment succeeds only here, in the test
            set(sender, "status", Byte.valueOf((byte) 0));
            game.frames(1);
        }
        assertEquals(2000, game.canvas.getGold());

        game = game.restart();
        // The 2000 gold is there in a new MIDlet without Continue.
        assertEquals(2000, game.canvas.getGold());
    }
}
