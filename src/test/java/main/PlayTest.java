/*
 * Drives a freshly started Intermediate game through GameDriver and checks play on map 0 frame by
 * frame. It covers movement and walls, shots and bombs, autofire, the camera, the HUD, items,
 * enemy waking, firing and damage, drops, paint order, the pause menu and the shop. Before each
 * test, start() launches the game and keeps the screen and the player sprite in fields so the
 * helpers can reach them. Helpers either place the player and press or hold keys, or put sprites
 * straight into GameScreen's vectors. painted() passes in a recording Graphics to see what one
 * paint draws. Private state is read with the statically imported get.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.Enemy;
import unnamed.GameScreen;
import unnamed.Position;
import unnamed.Rect;
import unnamed.Util;

/** Play on map 0 (a new game on Intermediate): the player, enemies and items, pause and shop. */
public class PlayTest {
    private GameDriver game;
    private GameScreen screen;
    /**
     * The player is an Enemy too, so the same getters serve the player, enemies, items, bullets
     * and scenery in these tests.
     */
    private Enemy p;

    /**
     * Goes to the main menu, starts difficulty index 1, then reads the screen and player after
     * newGame so they belong to the game just started.
     */
    @Before
    public void start() throws Exception {
        game = GameDriver.launch();
        game.toMainMenu(SOFT_RIGHT);
        game.newGame(1);
        screen = game.screen;
        p = game.player();
    }

    /**
     * Each key gets a full press in turn, so menu keys act in the given order.
     */
    private void keys(int... keys) {
        for (int key : keys) {
            game.press(key);
        }
    }

    /** Puts the player at pos (x, y + 3) and steps up once with UP, so the camera follows. */
    private void goUpTo(int x, int y) {
        // Three pixels below the target because one frame of UP moves 3 px, as the movement test
        // measures, so the player ends at (x, y).
        p.setPosition(x, y + 3);
        // Holding UP is what moves the camera; setPosition followed by a frame leaves it where it
        // was, as the camera test shows.
        game.hold(UP, 1);
    }

    /**
     * Returns the first sprite whose spawn slot equals slot or whose type equals type, else null;
     * callers pass -9 for the test they don't want, so -9 must match no real slot or type.
     */
    private static Enemy find(Vector sprites, int slot, int type) {
        for (Object s : sprites) {
            if (((Enemy) s).getSpawnSlot() == slot || ((Enemy) s).getType() == type) {
                return (Enemy) s;
            }
        }
        return null;
    }

    private Enemy enemy(int slot) {
        return find(screen.getEnemies(), slot, -9);
    }

    private Enemy scenery(int type) {
        return find(screen.getBuildings(), -9, type);
    }

    /**
     * In these tests type 9 is counted as a plain player shot, 19 as a blast and 17 as a shot
     * bursting on the player.
     */
    private static int count(Vector sprites, int type) {
        int n = 0;
        for (Object s : sprites) {
            n += ((Enemy) s).getType() == type ? 1 : 0;
        }
        return n;
    }

    /** Takes the other active enemies off the map. */
    private void only(int slot) {
        // Enemies not yet active are skipped and stay in the vector.
        for (Object e : screen.getEnemies()) {
            if (((Enemy) e).isActive() && ((Enemy) e).getSpawnSlot() != slot) {
                ((Enemy) e).kill();
            }
        }
    }

    /** An item of the kind appears under the player, who touches it within three frames. */
    private void take(int kind) {
        // Placed at the player's base x and 20 px below its y, then added to both the all-sprites
        // and item vectors; the assertion fails if three frames don't mark it dead.
        Enemy item = screen.newItemSprite(kind, p.getBaseX(), p.getY() + 20);
        screen.getAllSprites().addElement(item);
        screen.getItems().addElement(item);
        game.frames(3);
        assertTrue(item.isDead());
    }

    /** The images and line lengths (Integers) that one paint draws. */
    private List<Object> painted() {
        // drawImage records the image and drawLine the length x2 - x1, so bars can be counted by
        // length: a full bar at 120 health is four lines of 145, and at 60 it is four lines of 72.
        // The other calls do nothing.
        final List<Object> drawn = new ArrayList<Object>();
        game.canvas.paint(new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {
                drawn.add(img);
            }
            public void drawLine(int x1, int y1, int x2, int y2) {
                drawn.add(Integer.valueOf(x2 - x1));
            }
            public void drawString(String s, int x, int y, int anchor) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
        });
        return drawn;
    }

    // ---- the player

    @Test
    public void thePlayerStartsAtItsBaseAndMovesWithDigitsAndTheJoystick() {
        assertEquals(128, p.getBaseX());
        assertEquals(1440, p.getBaseY());
        // Each row is a key, then dx and dy per frame: 4, LEFT, 6 and RIGHT move x by 3, while 2
        // and UP lower y by 3 and 8 and DOWN raise it.
        int[][] moves = {{digit(4), -3, 0}, {LEFT, -3, 0}, {digit(6), 3, 0}, {RIGHT, 3, 0}, {digit(2), 0, -3},
            {UP, 0, -3}, {digit(8), 0, 3}, {DOWN, 0, 3}};
        for (int[] m : moves) {
            int x = p.getX(), y = p.getY();
            game.hold(m[0], 2);
            assertEquals(x + 2 * m[1], p.getX());
            assertEquals(y + 2 * m[2], p.getY());
        }
        // Both keys are down in the same frame, and both directions take effect.
        game.canvas.keyPressed(digit(4));
        game.canvas.keyPressed(digit(2));
        game.frames(1);
        assertEquals("4 and 2 go up and left", 118, p.getX());
        assertEquals(1406, p.getY());
    }

    @Test
    public void wallRectsAndSceneryStopThePlayerUntilTheSceneryIsShotDown() {
        p.setPosition(30, 1320);
        game.hold(LEFT, 10);
        assertEquals("the wall at x 0..20 stops the probe", 18, p.getX());
        p.setPosition(60, 1215);
        game.hold(digit(4), 10);
        assertEquals("scenery 21 (box x 21..48) stops it", 45, p.getX());
        // isClearOf tests the wall rects (one near y 1330 is hit, one off the visible rows is
        // not), while isFree tests the scenery boxes and ignores inactive scenery.
        assertFalse(screen.isClearOf(new Rect(0, 1330, 5, 1335)));
        assertTrue("a wall off the visible rows", screen.isClearOf(new Rect(240, 440, 250, 450)));
        assertFalse(screen.isFree(new Rect(30, 1240, 35, 1245)));
        assertTrue("inactive scenery 28", screen.isFree(new Rect(40, 960, 50, 970)));
        p.setPosition(20, 1300);
        // With autofire on, sixty frames from x 20 bring scenery 21 to 0 health and score 100.
        game.hold(FIRE, 60);
        assertEquals("shots bring scenery 21 down", 0, scenery(21).getHealth());
        assertEquals(100, get(screen, "score"));
        // From the same spot as before, LEFT now reaches x 30 rather than stopping at 45.
        p.setPosition(60, 1215);
        game.hold(LEFT, 10);
        assertEquals("the fallen scenery no longer blocks", 30, p.getX());
    }

    @Test
    public void fiveAndReturnFireShotsThatHitEnemies() {
        game.canvas.toggleAutoFire(); // Autofire off: releasing fire toggles nothing
        // Digit 5 fires one shot, and FIRE fires another on its own press.
        game.press(digit(5));
        game.frames(5);
        assertEquals(1, count(screen.getPlayerBullets(), 9));
        game.press(FIRE);
        assertEquals(2, count(screen.getPlayerBullets(), 9));
        // enemy 50 (kind 3, 50 health) loses 8 to a shot, which bursts into a blast
        goUpTo(64, 1192);
        Enemy e = enemy(50);
        game.canvas.keyPressed(FIRE);
        // Waits up to 30 frames and stops once health leaves 50, so exactly one shot's damage, 8,
        // is seen.
        for (int i = 0; i < 30 && e.getHealth() == 50; i++) {
            game.frames(1);
        }
        assertEquals(42, e.getHealth());
        assertEquals(1, count(screen.getEffects(), 19));
    }

    @Test
    public void zeroDropsABombThatBlastsOverTheScreen() {
        goUpTo(120, 1192);
        // Twenty-five frames give enemy 50 time to fire once, so the bomb can be seen clearing
        // enemy shots.
        game.frames(25);
        Enemy e = enemy(50);
        assertEquals("enemy 50 has fired", 1, screen.getEnemyBullets().size());
        Image bomb = (Image) get(screen, "bombIcon");
        // The HUD draws one bomb icon per bomb: 5 at the start and 4 after one is dropped.
        assertEquals(5, Collections.frequency(painted(), bomb));
        game.press(digit(0));
        game.frames(6);
        assertEquals(4, p.getBombs());
        assertEquals(4, Collections.frequency(painted(), bomb));
        assertEquals(0, screen.getEnemyBullets().size());
        assertEquals(0, e.getHealth());
        // After the bomb, every player bullet is a blast of type 19.
        assertEquals("blasts", count(screen.getPlayerBullets(), 19), screen.getPlayerBullets().size());
        // The four values are min x, max x, min y and max y in screen coordinates. They start so
        // that any blast replaces them, and the blasts must reach x <= 0 and >= 200, and y <= 0
        // and >= 240.
        int[] span = {240, 0, 320, 0};
        for (Object b : screen.getPlayerBullets()) {
            int x = ((Enemy) b).getX() - screen.getCameraX(), y = ((Enemy) b).getY() - screen.getCameraY();
            span = new int[] {Math.min(span[0], x), Math.max(span[1], x), Math.min(span[2], y), Math.max(span[3], y)};
        }
        assertTrue("over the screen", span[0] <= 0 && span[1] >= 200 && span[2] <= 0 && span[3] >= 240);
        // Six frames after the first bomb a press drops nothing; 30 frames later, 36 in all and
        // past the 32-frame gap, it drops one.
        game.press(digit(0));
        assertEquals("bombs are 32 frames apart", 4, p.getBombs());
        game.frames(30);
        game.press(digit(0));
        assertEquals(3, p.getBombs());
    }

    @Test
    public void releasingFireTurnsAutofireOnAndOff() {
        // Releasing FIRE with the setting on turns the player's autoFire flag on. The player then
        // fires at least 4 shots in 20 frames with no key held, and digit 5 turns it off.
        assertTrue("Autofire is on in the settings", game.canvas.isAutoFire());
        game.press(FIRE);
        assertTrue(p.input.autoFire);
        int shots = count(screen.getPlayerBullets(), 9);
        game.frames(20);
        assertTrue("it fires with no key held", count(screen.getPlayerBullets(), 9) >= shots + 4);
        game.press(digit(5));
        assertFalse(p.input.autoFire);
        shots = count(screen.getPlayerBullets(), 9);
        game.frames(20);
        assertTrue(count(screen.getPlayerBullets(), 9) <= shots);
        // With the setting toggled off, releasing FIRE leaves autoFire off.
        game.canvas.toggleAutoFire();
        game.press(FIRE);
        assertFalse("with the setting off", p.input.autoFire);
    }

    @Test
    public void theCameraFollowsThePlayerUpButNotDown() {
        p.setPosition(120, 1300);
        game.frames(1);
        assertEquals("no UP held", 1180, screen.getCameraY());
        game.hold(UP, 10);
        // Ten frames of UP give 1300 - 30 = 1270, and the camera top sits 172 px above the player.
        assertEquals(1270, p.getY());
        assertEquals(1270 - 172, screen.getCameraY());
        // Holding DOWN leaves the camera at 1098 and stops the player at camera y + 256.
        game.hold(DOWN, 40);
        assertEquals(1098, screen.getCameraY());
        assertEquals("held at the bottom edge", 1098 + 256, p.getY());
    }

    @Test
    public void theHudShowsHealthBombsAndThePower() {
        Image bomb = (Image) get(screen, "bombIcon");
        Object shotgun = get(screen, "shotgunIcon");
        Object rocket = get(screen, "rocketIcon");
        List<Object> hud = painted();
        assertEquals(5, Collections.frequency(hud, bomb));
        assertEquals("a full bar of four lines", 4, Collections.frequency(hud, Integer.valueOf(145)));
        assertFalse(hud.contains(shotgun) || hud.contains(rocket));
        // At 60 of 120 health the bar halves to lines of 72, digit 0 spends a bomb, and item 32
        // shows the shotgun icon; item 33 later adds the rocket icon.
        p.setHealth(60);
        game.press(digit(0));
        take(32);
        hud = painted();
        assertEquals(4, Collections.frequency(hud, bomb));
        assertEquals(4, Collections.frequency(hud, Integer.valueOf(72)));
        assertTrue(hud.contains(shotgun) && !hud.contains(rocket));
        take(33);
        assertTrue(painted().contains(rocket));
    }

    @Test
    public void itemsGiveShotgunRocketABombOrFullHealthWhenTouched() {
        // A bomb is spent first so that the first bomb item can be seen adding one.
        game.press(digit(0));
        take(34);
        assertEquals(5, p.getBombs());
        take(34);
        assertEquals("at most 5", 5, p.getBombs());
        p.setHealth(30);
        // Item 35 restores health from 30 to the full 120.
        take(35);
        assertEquals(120, p.getHealth());
        // Item 32 sets power type 1 with timer 50, and a second 32 adds 50 more for 100; item 33
        // switches to type 2 and sets the timer back to 50.
        take(32);
        assertEquals(1, p.getPowerType());
        assertEquals(50, p.getPowerTimer());
        take(32);
        assertEquals(100, p.getPowerTimer());
        take(33);
        assertEquals(2, p.getPowerType());
        assertEquals(50, p.getPowerTimer());
    }

    // ---- enemies

    @Test
    public void enemiesWaitForTheirRowThenWalkTheirPatterns() {
        Enemy e = enemy(50);
        goUpTo(120, 1193);
        game.frames(10);
        assertFalse("row 1 waits for base y >= camera y (1021) + 80", e.isActive());
        // One pixel higher, 1192 instead of 1193, moves the camera far enough to wake row 1.
        goUpTo(120, 1192);
        assertTrue(e.isActive());
        // At 1 px a frame, base y 1122 after 30 frames means it started at 1092.
        game.frames(30);
        assertEquals("pattern A walks down 1 px a frame", 80, e.getBaseX());
        assertEquals(1122, e.getBaseY());
        game.frames(45);
        assertEquals("pattern B aims, then walks right", 96, e.getBaseX());
        assertEquals(1122, e.getBaseY());
    }

    /** Runs the frames and gives the size of each volley of new enemy shots. */
    private String volleys(int frames) {
        // Shots already present are marked seen, so only new ones count. The new shots of one
        // frame form one volley, and frames with none are left out, so "[5, 1]" means a volley of
        // five and then a single shot.
        List<Object> seen = new ArrayList<Object>(screen.getEnemyBullets());
        List<Integer> sizes = new ArrayList<Integer>();
        for (int f = 0; f < frames; f++) {
            game.frames(1);
            int n = 0;
            for (Object shot : screen.getEnemyBullets()) {
                if (!seen.contains(shot)) {
                    seen.add(shot);
                    n++;
                }
            }
            if (n > 0) {
                sizes.add(Integer.valueOf(n));
            }
        }
        return sizes.toString();
    }

    @Test
    public void enemiesFireAimedShotsFansAndRings() {
        // enemy 52 (kind 2) fans five shots, then aims one
        goUpTo(120, 1020);
        // Killing the other active enemies keeps their shots out of the count.
        only(52);
        assertEquals("[5, 1]", volleys(100));
        // enemy 55 (kind 4) aims one at the player, then rings eight
        goUpTo(120, 742);
        only(55);
        assertEquals("[1]", volleys(40));
        // The single aimed shot is the last one added; after 5 frames it must have moved left and
        // more than 10 px down.
        Enemy aimed = (Enemy) screen.getEnemyBullets().lastElement();
        int x = aimed.getX(), y = aimed.getY();
        game.frames(5);
        assertTrue("toward the player, down and left", aimed.getX() < x && aimed.getY() > y + 10);
        assertEquals("[8]", volleys(60));
    }

    @Test
    public void enemiesHurtThePlayerByShotsAndByContact() {
        // enemy 50 (kind 3) aims straight down at a player right under it; a shot costs 12
        goUpTo(68, 1192);
        only(50);
        game.frames(50);
        // Full health 120 minus one shot of 12 leaves 108.
        assertEquals(108, p.getHealth());
        assertEquals("the shot bursts on the player", 1, count(screen.getEffects(), 17));
        // touching enemy 52 (kind 2) costs 10 and pushes the player away
        goUpTo(120, 1020);
        only(52);
        Enemy e = enemy(52);
        // Overlapping the enemy by 6 px on both axes: after 2 frames health is 108 - 10 = 98, and
        // 2 frames later the player has been pushed up and to the left of that spot.
        p.setPosition(e.getX() + 6, e.getY() + 6);
        game.frames(2);
        assertEquals(98, p.getHealth());
        game.frames(2);
        assertTrue(p.getX() < e.getX() + 6 && p.getY() < e.getY() + 6);
    }

    @Test
    public void shotEnemiesScoreCountAKillAndDropTheirItems() {
        // enemy 51 (kind 3, 50 health) at base (176, 1040) always drops a shotgun
        goUpTo(160, 1132);
        Enemy e = enemy(51);
        game.canvas.keyPressed(FIRE);
        // FIRE is held for up to 60 frames until the enemy dies; the kill scores 200 and counts
        // one kill.
        for (int i = 0; i < 60 && e.getHealth() > 0; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(FIRE);
        assertEquals(0, e.getHealth());
        assertEquals(200, get(screen, "score"));
        assertEquals(1, get(screen, "kills"));
        assertTrue("blasts", count(screen.getEffects(), 19) > 0);
        // Ten frames let the drop appear at the enemy's base position.
        game.frames(10);
        Enemy item = (Enemy) screen.getItems().lastElement();
        assertEquals(32, item.getType());
        assertEquals(e.getBaseX(), item.getBaseX());
        assertEquals(e.getBaseY(), item.getBaseY());
        // Standing 8 px left of and 20 px above the item's base, the player picks it up within
        // four frames.
        p.setPosition(e.getBaseX() - 8, e.getBaseY() - 20);
        game.frames(4);
        assertTrue(item.isDead());
        assertEquals("the shotgun", 1, p.getPowerType());
    }

    /**
     * A drop entry as a Position: posX holds the entry index and posY the percent chance.
     */
    private static Position drop(int item, int chance) {
        Position d = new Position();
        d.posX = item;
        d.posY = chance;
        return d;
    }

    @Test
    public void dropsRollTheirChanceAndGiveTheirKindOfItem() {
        // entries 0, 2, 3, 4 give items 32 to 35, entry 1 nothing, chance 0 never drops
        Enemy b = scenery(24);
        // Six entries get six rolls. Chance 100 passes whatever the roll, entry 1 gives nothing,
        // and chance 0 drops nothing here, so items 32 to 35 appear in entry order.
        b.setDrops(new Position[] {drop(0, 100), drop(1, 100), drop(2, 100), drop(3, 100), drop(4, 100), drop(4, 0)});
        b.setDropRolls(6);
        b.hitBy(b.getBox(), 5);
        game.frames(1);
        String kinds = "";
        for (Object item : screen.getItems()) {
            kinds += ((Enemy) item).getType() + " ";
        }
        assertEquals("32 33 34 35 ", kinds);
        // an entry drops when chance + |nextInt() % 100| >= 100
        Random rolls = new Random(7);
        int first = Math.abs(rolls.nextInt() % 100), second = Math.abs(rolls.nextInt() % 100);
        b = scenery(21);
        b.setDrops(new Position[] {drop(0, 100 - first), drop(2, 99 - second)});
        b.setDropRolls(2);
        Util.random.setSeed(7);
        b.hitBy(b.getBox(), 70);
        game.frames(1);
        // The four items from before plus the single item 32.
        assertEquals(5, screen.getItems().size());
        assertEquals(32, ((Enemy) screen.getItems().lastElement()).getType());
    }

    @Test
    public void spritesArePaintedInOrderOfBaseYThenX() {
        // Six items are placed at these base positions. The expected order sorts by base y, then
        // by x, with the screen's own sprites at 222,1180 and 36,1260 among them and the player,
        // at base y 1440, last.
        int[][] at = {{100, 1300}, {200, 1200}, {60, 1300}, {50, 1250}, {120, 1300}, {90, 1200}};
        for (int[] xy : at) {
            Enemy item = screen.newItemSprite(35, xy[0], xy[1]);
            screen.getAllSprites().addElement(item);
            screen.getItems().addElement(item);
        }
        game.frames(1);
        String order = "";
        for (Object s : (Vector) get(screen, "drawOrder")) {
            order += ((Enemy) s).getBaseX() + "," + ((Enemy) s).getBaseY() + " ";
        }
        String player = p.getBaseX() + "," + p.getBaseY() + " ";
        assertEquals("222,1180 90,1200 200,1200 50,1250 36,1260 60,1300 100,1300 120,1300 " + player, order);
    }

    // ---- pause and shop

    @Test
    public void pauseResumesOpensSettingsAndHelpAndAsksBeforeTheMainMenu() {
        // SOFT_LEFT pauses into state 31, and while paused, held keys don't move the player.
        game.press(SOFT_LEFT);
        assertEquals(31, game.state());
        String menu = "BK\nMain Menu\nSettings\nHelp\n";
        assertTrue(game.text().endsWith(menu));
        int y = p.getY();
        game.hold(UP, 20);
        assertEquals("play stands still", y, p.getY());
        // DOWN and then FIRE resumes play in state 29.
        keys(DOWN, FIRE);
        assertEquals("back to play", 29, game.state());
        // Pause again, then go down two rows to Settings; DOWN and RIGHT on the Autofire row turn
        // the setting off.
        keys(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertTrue(game.text().startsWith("Sound\nOn\nOff\nAutofire\n"));
        keys(DOWN, RIGHT);
        assertFalse("the Autofire row turns the setting", game.canvas.isAutoFire());
        // SOFT_RIGHT goes back to the pause menu, and DOWN with FIRE opens Help, whose text
        // scrolls with DOWN.
        keys(SOFT_RIGHT, DOWN, FIRE);
        assertTrue(game.text().startsWith("Help\n"));
        game.press(DOWN);
        assertTrue(game.text().indexOf("YES SIR") > 0);
        game.press(SOFT_RIGHT);
        assertTrue(game.text().endsWith(menu));
        // UP twice reaches Main Menu, and digit 5 selects it; state 89 asks No or Yes, and
        // SOFT_LEFT returns to play.
        keys(UP, UP, digit(5));
        assertEquals(89, game.state());
        assertEquals("Main Menu\nNo\nYes\n", game.text());
        game.press(SOFT_LEFT);
        assertEquals(29, game.state());
        // Pausing, picking Main Menu and then SOFT_LEFT and SOFT_RIGHT reach the main menu after a
        // frame.
        keys(SOFT_LEFT, DOWN, SOFT_LEFT, SOFT_RIGHT);
        game.frames(1);
        assertEquals("Exit\nNew\nContinue\n", game.text());
    }

    private void openShop() {
        // SOFT_RIGHT during play opens the shop in state 32, and three frames pass before any
        // keys.
        game.press(SOFT_RIGHT);
        assertEquals(32, game.state());
        game.frames(3);
    }

    private void bombTwice() {
        // Two bombs 32 frames apart, the gap the bomb test gives, leave 3 of 5.
        game.press(digit(0));
        game.frames(32);
        game.press(digit(0));
        assertEquals(3, p.getBombs());
    }

    /** A message closes itself after 16 frames; OK works again 3 frames later. */
    private void waitOutTheMessage() {
        // 16 + 3 = 19 frames.
        game.frames(19);
    }

    private void assertShows(String s) {
        // The whole screen text is the failure message.
        assertTrue(game.text(), game.text().indexOf(s) >= 0);
    }

    @Test
    public void shopSellsBombsForTwoHundredGoldEachUpToFive() {
        bombTwice();
        game.canvas.addGold(1000);
        openShop();
        assertShows(": 1000\n");
        game.press(DOWN);
        // The bomb row starts at a count of 1. RIGHT raises it to 2, and a third RIGHT would make
        // 3 + 3 = 6 bombs, so it shows Bombs Maxed instead.
        assertShows("X 1\n\u2605 Cluster\n");
        game.press(RIGHT);
        assertShows("X 2\n");
        game.press(RIGHT);
        assertShows("Bombs Maxed");
        waitOutTheMessage();
        // After the message, digit 6 and LEFT lower the count to 1. RIGHT and FIRE then buy 2 for
        // 400, which leaves 600 gold and 5 bombs.
        keys(digit(6), LEFT);
        assertShows("X 1\n");
        keys(RIGHT, FIRE);
        assertShows("Purchased2Clusters");
        assertEquals(5, p.getBombs());
        assertEquals(600, game.canvas.getGold());
        waitOutTheMessage();
        game.press(FIRE);
        assertShows("Bombs Maxed");
        assertEquals(5, p.getBombs());
    }

    @Test
    public void shopSellsFirstAidAndWeaponsAndSkipsOwnedWeapons() {
        openShop();
        assertShows(": 0\n");
        // With 0 gold, raising the bomb count already shows Lack of Gold.
        keys(DOWN, RIGHT);
        assertShows("Lack of Gold");
        keys(DOWN, FIRE);
        // At full health First Aid is refused before gold is checked; at 50 health the gold check
        // refuses it instead.
        assertShows("Full Strength\nNo need for med kit");
        p.setHealth(50);
        waitOutTheMessage();
        game.press(FIRE);
        assertShows("Lack of Gold");
        game.canvas.addGold(2500);
        waitOutTheMessage();
        game.press(FIRE);
        // With 2500 gold, First Aid costs 1000 (down to 1500) and the shotgun another 1000 (down
        // to 500).
        assertEquals(120, p.getHealth());
        assertEquals(1500, game.canvas.getGold());
        game.press(DOWN);
        assertShows("\u2605 Shotgun");
        game.press(FIRE);
        assertTrue(game.canvas.hasShotgun());
        assertEquals(500, game.canvas.getGold());
        waitOutTheMessage();
        game.press(FIRE);
        assertShows("Already have");
        // Moving up and back down lands on the Rocket row, past the owned shotgun, and UP from
        // there reaches First Aid directly.
        keys(UP, DOWN);
        assertShows("\u2605 Rocket");
        assertShows(": 500\n");
        game.press(FIRE);
        assertShows("Lack of Gold");
        game.press(UP);
        assertShows("\u2605 First Aid");
    }

    @Test
    public void aCountSetOnAnEarlierVisitBuysNoBombsPastFive() {
        bombTwice();
        game.canvas.addGold(400);
        openShop();
        // The count of 2 chosen here stays after the shop closes.
        keys(DOWN, RIGHT);
        assertShows("X 2\n");
        game.press(SOFT_RIGHT);
        take(34);
        openShop();
        // The bomb item brought bombs to 4, so buying 2 would pass 5: nothing is bought, and the
        // gold stays at 400.
        keys(DOWN, FIRE);
        assertEquals(4, p.getBombs());
        assertEquals(400, game.canvas.getGold());
        assertShows("Bombs Maxed");
    }
}
