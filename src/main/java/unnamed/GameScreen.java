/*
 * Runs every screen of the game as one state machine: the canvas calls update and handleInput each
 * tick and paint each frame, and all three switch on the same state number. Play moves from
 * splash, sound prompt and menus through difficulty and character choice to a level load that runs
 * one step per tick, then to play, pause, shop, results, credits or game over. finishLoading hands
 * control to updateGameplay, which resolves bullet hits, prunes dead sprites, rebuilds the sorted
 * draw list, steers the camera and applies each map's exit or boss rule. The sprite lists, map,
 * player and camera are shared with Enemy objects, which receive this screen, through the getters
 * and factory methods; they are created at load step 9 and dropped when the main menu is shown.
 * Lasting progress such as gold, weapons, chapter and part is kept by the canvas, and saveStats
 * copies the player's lives, health, power and bombs there before level changes and purchases.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;

/**
 * The three switch methods group state numbers in pairs such as 6 and 7 or 29 and 30 and treat
 * both members alike; the methods here assign only the first of each pair, plus single states such
 * as 31 to 35 and 88 to 95. A state with no case, including the initial -1, makes update,
 * handleInput and paint do nothing.
 */
public final class GameScreen {

    /**
     * Map id per [chapter][part]. Map ids 0–9 select the camera start, end rule and boss slot.
     */
    private static int[][] levelMap = new int[][]{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}};
    /**
     * Music id per chapter, passed to playMusic when sound is on.
     */
    private static int[] musicIds = new int[]{2, 3, 2, 3, 2};
    /**
     * Seconds per [chapter][rank], with ranks S, A, B and C in that order.
     */
    private static final int[][] timeLimits = new int[][]{{90, 120, 150, 270}, {120, 150, 180, 270}, {120, 150, 180, 270}, {120, 150, 180, 270}, {120, 150, 180, 270}};
    /**
     * Score bounds {low, high} per [chapter][rank]. A rank applies when the score falls outside its
     * bounds.
     */
    private static final int[][][] scoreLimits = new int[][][]{{{3400, 12000}, {4000, 11300}, {4500, 10300}, {6000, 8300}}, {{5900, 13200}, {6300, 12000}, {6600, 11000}, {7400, 10000}}, {{6700, 15600}, {7200, 15000}, {7600, 14400}, {8400, 13000}}, {{7600, 17100}, {8200, 16000}, {8800, 15000}, {10000, 14000}}, {{9400, 21600}, {9800, 19800}, {10200, 19000}, {11000, 17000}}};
    /**
     * Image count per animation id, indexed by the id itself for ids 0 to 35. loadAnimations
     * allocates and loads exactly this many frames from the id's folder, so every id it lists must
     * be below 36 and have that many image files.
     */
    private static int[] animFrameCounts = new int[]{12, 3, 3, 11, 7, 6, 5, 3, 1, 1, 1, 1, 2, 2, 2, 2, 2, 4, 4, 12, 14, 2, 2, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2};

    private GameCanvas game;
    private boolean hasFocus;
    /**
     * Current screen. Starts at -1, which no switch handles, so nothing runs until enterState
     * picks a screen.
     */
    private int state;
    /**
     * Screen to go back to when focus returns; written only by setFocus when it switches to state
     * 88.
     */
    private int previousState;
    private Image background;
    /**
     * Choice flag whose meaning depends on the screen: on the menu screens true means the back key
     * was used, in state 89 true selects the exit prompt over the return-to-menu prompt, and in
     * resumeOrMenu true resumes play while false returns to the main menu.
     */
    private boolean confirmed;

    private int score;
    private int kills;
    /**
     * Tick counter paired with timeout. Screens that gate keys reset both on entry; update counts
     * timer up to that screen's limit and then sets timeout, which handleInput and paint test
     * before accepting keys or drawing buttons. The limit is 9 ticks on the level intro, 3 in the
     * shop and 16 on the results screen.
     */
    private byte timer;
    private boolean timeout;

    /**
     * Times from Util.getTimeSlot, which finishLevel treats as seconds: resetStats sets startTime,
     * and the difference to endTime is split into hours, minutes and seconds for the results
     * screen and the rank.
     */
    private long startTime;
    private long endTime;
    private long elapsedTime;
    private long elapsedHours;
    private long elapsedMinutes;
    private long elapsedSeconds;
    private long totalSeconds;
    private Image splashImage;
    /**
     * Ticks spent on the splash; update leaves the splash once this passes 32.
     */
    private int splashTicks;
    private boolean soundOn;
    /**
     * Ticks on the press-any-key screen: keys count only after 2, and the prompt is drawn on odd
     * values, so it blinks every tick.
     */
    private int blinkCounter;
    private String goldOfferLabel;
    /**
     * Highlighted row shared by every list screen (main menu, settings, difficulty, character,
     * pause and shop); each screen sets it on entry, and screens that return to a list set it to
     * the row they came from.
     */
    private int menuIndex;
    private String[] mainMenuItems;
    private Image[] boxImages;
    private String translatorCredit;
    private RichText translatorView;
    private String helpText;
    private RichText helpView;
    private String[] settingsItems;
    private String[] difficultyNames;
    private Image[] playerImages;
    /**
     * Index of the next loading step run by update in state 27; paint draws the progress bar from
     * it.
     */
    private int loadStep;
    /**
     * Pause sub-screen: 0 the option list, 1 settings, 2 help.
     */
    private int subMenu;
    private String[] pauseItems;
    private String[] optionItems;
    private int shopMode;
    /**
     * Shop layout anchors, computed once per level by loadShop from the shop images.
     */
    private int shopX;
    private int shopY;
    private int coinX;
    private int coinY;
    private int rowSpacing;
    private Image[] shopImages;
    private Image[] arrowImages;
    /**
     * Outcome flags for the shop's message mode; paintShop checks slotsFull, then noGold, then
     * purchased, so only the first one set is shown.
     */
    private boolean purchased;
    private boolean slotsFull;
    private boolean noGold;
    private String[][] shopTitles;
    private String[][] purchaseMessages;
    private String[][] alreadyOwnedMessages;
    private String lackOfGoldText;
    /**
     * Bounce offset for the shop arrows and selection frame, cycled 0, 1, 2, 3 by update while the
     * shop is open.
     */
    private byte arrowOffset;
    /**
     * Number of bombs the shop will buy, kept between 1 and 5 by the shop keys; loadShop and every
     * return to browse mode set it back to 1.
     */
    private int purchaseCount;
    private String mapName;
    private String rank;
    /**
     * Blink phase on the results screen, cycling 0 to 2; the prompt shows only on phase 1, one
     * tick in three.
     */
    private byte blinkPhase;
    private String extraLevelsLabel;
    private String resurrectLabel;
    private String unlimitedLabel;

    /**
     * Game-over transition: animTick halves the rate, coverSize is the side of each growing
     * square, and animPhase moves from 0 (covering) to 1 (text, waiting for a key).
     */
    private byte animTick;
    private byte coverSize;
    private int animPhase;
    /**
     * Credits ticks; paint changes the shown section every 50 ticks.
     */
    private int creditsTick;
    private GameMap level;
    private Enemy player;
    /**
     * True from finishLoading until game over; gameplay input and the HUD both require it.
     */
    private boolean playing;
    /**
     * Top-left world pixel of the 240 by 320 view; updateGameplay copies it to the map's scroll
     * position each frame the player is alive.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Parallel arrays built by loadAnimations: animFrames[i] holds the frames of animation id
     * animIds[i].
     */
    private Image[][] animFrames;
    private int[] animIds;
    /**
     * Per-category sprite lists used for collisions and painting. Every sprite created here is
     * also added to allSprites, which is the only list whose members get update calls.
     */
    private Vector items;
    private Vector buildingList;
    private Vector effectList;
    private Vector enemyBulletList;
    private Vector playerBulletList;
    private Vector enemyList;
    private Vector playerList;
    /**
     * Sprites to paint this frame, rebuilt each frame by updateGameplay and ordered by base
     * position through insertDrawOrder.
     */
    private Vector drawOrder;
    private Vector allSprites;
    /**
     * Scratch references reused by the collision loops in updateGameplay; they keep whatever the
     * last loop iteration left in them.
     */
    private Enemy currentSprite;
    private Enemy otherSprite;
    private Enemy hitBuilding;
    private Enemy newEffect;
    private Rect currentBox;
    /**
     * Cycles 0, 1, 2 each gameplay frame; item pickups run on 0, and enemy bullets test buildings
     * on 0 and 2.
     */
    private byte frameTick;
    /**
     * Enemy whose defeat ends the current map; null until updateGameplay finds it by spawn slot,
     * and set back to null by finishLoading.
     */
    private Enemy bossSprite;
    /**
     * Blink counters for the low-health frame and the expiring power icon; each counts only while
     * its condition holds, wraps at 126, and paintHud reads only its parity.
     */
    private byte alarmTick;
    private byte warningTick;
    private Image[] hudIcons;
    private Image bombIcon;
    private Image shotgunIcon;
    private Image rocketIcon;
    private Image healthLeft;
    private Image healthRight;
    /**
     * HUD positions filled by finishLoading: index 0 is the health panel, 2 its right neighbour, 3
     * and 4 the two icon slots.
     */
    private int[] hudX;
    private int[] hudY;
    private int barX;
    private int barY;
    private int barFrameX;
    private int barFrameY;
    private int bombX;
    private int bombY;
    /**
     * Frames since the player's health reached 0 during play; revival handling starts once it
     * passes 32.
     */
    private int deathTimer;
    /**
     * Frames counted after the boss's health reaches 0 before the level finishes.
     */
    private byte bossTimer;
    private WindowFrame emptyBox;
    /**
     * Single dialog shared by the extra-levels, gold, revive and ammo prompts; created on first
     * use, set up for each prompt through sendSms and showConfirm, polled by update and fed keys
     * by handleInput.
     */
    private SmsDialog dialog;

    private long sessionStart;
    private long sessionLast;
    private long totalPlayTime;

    /**
     * Only stores the canvas and sets every field to its empty value; images, texts and level
     * objects are created later by the screens that need them.
     */
    public GameScreen(GameCanvas game) {
        this.game = game;
        this.hasFocus = false;
        this.state = -1;
        this.previousState = -1;
        this.background = null;
        this.confirmed = false;
        this.score = 0;
        this.kills = 0;
        this.timer = 0;
        this.timeout = false;
        this.shopMode = 0;
        this.shopX = 0;
        this.shopY = 0;
        this.coinX = 0;
        this.coinY = 0;
        this.rowSpacing = 0;
        this.shopImages = null;
        this.arrowImages = null;
        this.purchased = false;
        this.slotsFull = false;
        this.noGold = false;
        this.shopTitles = null;
        this.purchaseMessages = null;
        this.alreadyOwnedMessages = null;
        this.lackOfGoldText = null;
        this.arrowOffset = 0;
        this.purchaseCount = 0;
        this.startTime = 0L;
        this.endTime = 0L;
        this.elapsedTime = 0L;
        this.elapsedHours = 0L;
        this.elapsedMinutes = 0L;
        this.elapsedSeconds = 0L;
        this.totalSeconds = 0L;
        this.splashImage = null;
        this.splashTicks = 0;
        this.soundOn = false;
        this.blinkCounter = 0;
        this.menuIndex = 0;
        this.mainMenuItems = null;
        this.boxImages = null;
        this.translatorCredit = null;
        this.translatorView = null;
        this.helpText = null;
        this.helpView = null;
        this.resurrectLabel = null;
        this.extraLevelsLabel = null;
        this.unlimitedLabel = null;
        this.settingsItems = null;
        this.difficultyNames = null;
        this.playerImages = null;
        this.loadStep = 0;
        this.goldOfferLabel = null;
        this.subMenu = 0;
        this.pauseItems = null;
        this.optionItems = null;
        this.mapName = null;
        this.rank = null;
        this.blinkPhase = 0;
        this.animTick = 0;
        this.coverSize = 0;
        this.animPhase = 0;
        this.creditsTick = 0;
        this.level = null;
        this.player = null;
        this.playing = false;
        this.cameraX = 0;
        this.cameraY = 0;
        this.animFrames = null;
        this.items = null;
        this.buildingList = null;
        this.effectList = null;
        this.enemyBulletList = null;
        this.playerBulletList = null;
        this.enemyList = null;
        this.playerList = null;
        this.drawOrder = null;
        this.allSprites = null;
        this.currentSprite = null;
        this.otherSprite = null;
        this.hitBuilding = null;
        this.newEffect = null;
        this.currentBox = null;
        this.frameTick = 0;
        this.bossSprite = null;
        this.alarmTick = 0;
        this.warningTick = 0;
        this.hudIcons = null;
        this.bombIcon = null;
        this.shotgunIcon = null;
        this.rocketIcon = null;
        this.healthLeft = null;
        this.healthRight = null;
        this.hudX = null;
        this.hudY = null;
        this.barX = 0;
        this.barY = 0;
        this.barFrameX = 0;
        this.barFrameY = 0;
        this.bombX = 0;
        this.bombY = 0;
        this.deathTimer = 0;
        this.bossTimer = 0;
        this.emptyBox = null;
        this.dialog = null;
    }

    /**
     * Screen entry used by the canvas: 0 starts the splash, 1 goes to the level intro through
     * setupLevel, 2 plays the credits and 3 opens the main menu. Other values are ignored and
     * leave the current state in place.
     */
    public final void enterState(int newState) {
        switch (newState) {
            case 0:
                this.state = 0;
                this.splashTicks = 0;
                this.splashImage = Util.loadImage("/splash/3.png");
                Util.loadImage("/splash/0.png");
                break;
            case 1:
                setupLevel();
                break;
            case 2:
                showCredits();
                break;
            case 3:
                showMainMenu();
        }

    }

    /**
     * Advances the current screen by one tick. Timers here decide when handleInput may act,
     * loading progresses only here, and each dialog is polled here for completion or dismissal.
     */
    public final void update() {
        switch (this.state) {
            case 0:
            case 1:
                ++this.splashTicks;
                // After 33 ticks the splash image is released and the sound prompt (24) starts,
                // with sound off until the player answers there.
                if (this.splashTicks > 32) {
                    this.splashImage = null;
                    System.gc();
                    this.emptyBox = new WindowFrame(0, 0, 0, 0);
                    this.state = 24;
                    this.soundOn = false;
                    // Loads the background and box images that the sound prompt paints, unless an
                    // earlier screen already did.
                    if (this.background == null) {
                        this.background = Util.loadImage("/splash/1.png");
                    }

                    if (this.boxImages == null) {
                        this.boxImages = new Image[4];

                        for (int i = 0; i < 4; ++i) {
                            this.boxImages[i] = Util.loadImage("/ui/box/" + i + ".png");
                        }
                    }
                }
                break;
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 24:
                break;
            case 4:
            case 5:
                ++this.blinkCounter;
                break;
            case 18:
            case 19:
                break;
            case 20:
            case 21:
                // Level intro: keys and buttons are enabled once timer passes 8, that is on the
                // 9th tick.
                if (!this.timeout) {
                    ++this.timer;
                    if (this.timer > 8) {
                        this.timeout = true;
                        this.timer = 0;
                    }
                }
                break;
            case 22:
            case 23:
                // Dismissing the extra-levels dialog goes back to the level intro (20) without
                // loading.
                if (this.dialog.isDismissed()) {
                    this.dialog.setDismissed(false);
                    this.state = 20;
                }

                this.dialog.update();
                // When the dialog completes with result 0, the feature matching the current combo
                // is switched on, the player's stats are stored, and the level loads with score
                // and time reset.
                if (this.dialog.completed) {
                    switch (this.dialog.result) {
                        case 0:
                            switch (this.game.getCombo()) {
                                case 1:
                                    this.game.enableVibration(true);
                                    break;
                                case 2:
                                    this.game.enableSound(true);
                                    break;
                                case 3:
                                    this.game.enableMusic(true);
                                    break;
                                case 4:
                                    this.game.enableHints(true);
                            }

                            saveStats();
                            this.confirmed = false;
                            if (this.confirmed) {
                                showMainMenu();
                            } else {
                                resetStats();
                                startLoading();
                            }

                            // The loading screen draws no background, so the image is dropped to
                            // free memory.
                            this.background = null;
                    }
                }
                break;
            case 25:
            case 26:
                ++this.creditsTick;
                // keys are taken after 16 ticks, as on the results screen
                if (this.creditsTick > 16) {
                    this.timeout = true;
                }

                // Without a key press the credits end by themselves after 301 ticks and return to
                // the main menu.
                if (this.creditsTick > 300) {
                    returnToMenu();
                }
                break;
            case 27:
            case 28:
                // One step per tick, so the loading bar advances while each piece is read; paint
                // draws it loadStep * 10 px wide, so step 8 shows 80 px. The order matters:
                // animations at step 7 read the units and buildings loaded at steps 3 and 4, and
                // steps 10 and 11 fill the lists created at step 9.
                switch (this.loadStep) {
                    case 0:
                        // The map id comes from levelMap by chapter and part; chapter 2, part 1
                        // gives map 5. Menu images are released here to make room for the level.
                        this.level = new GameMap(levelMap[this.game.getChapter()][this.game.getPart()]);
                        this.level.loadInfo();
                        this.background = null;
                        this.mainMenuItems = null;
                        this.playerImages = null;
                        System.gc();
                        break;
                    case 1:
                        this.level.loadFloors();
                        break;
                    case 2:
                        this.level.loadRects();
                        break;
                    case 3:
                        this.level.loadUnits();
                        break;
                    case 4:
                        this.level.loadBuildings();
                        break;
                    case 5:
                        this.level.loadTiles();
                        break;
                    // Steps 6 and 15 do no work; they only advance the bar.
                    case 6:
                    case 15:
                        break;
                    case 7:
                        loadAnimations();
                        break;
                    case 8:
                        this.level.createSlices();
                        break;
                    case 9:
                        // Old references are cleared before the new lists are made, so the
                        // previous level's sprites can be collected first.
                        this.items = null;
                        this.buildingList = null;
                        this.effectList = null;
                        this.enemyBulletList = null;
                        this.playerBulletList = null;
                        this.enemyList = null;
                        this.playerList = null;
                        this.drawOrder = null;
                        this.allSprites = null;
                        this.items = new Vector();
                        this.buildingList = new Vector();
                        this.effectList = new Vector();
                        this.enemyBulletList = new Vector();
                        this.playerBulletList = new Vector();
                        this.enemyList = new Vector();
                        this.playerList = new Vector();
                        this.drawOrder = new Vector();
                        this.allSprites = new Vector();
                        break;
                    case 10:
                        buildBuildings();
                        break;
                    case 11:
                        buildEnemies();
                        break;
                    case 12:
                        // Pause and help texts are built once and kept across levels.
                        if (this.pauseItems == null) {
                            this.pauseItems = new String[4];
                            this.pauseItems[0] = "BK";
                            this.pauseItems[1] = "Main Menu";
                            this.pauseItems[2] = "Settings";
                            this.pauseItems[3] = "Help";
                        }

                        if (this.optionItems == null) {
                            this.optionItems = new String[2];
                            this.optionItems[0] = "Sound";
                            this.optionItems[1] = "Autofire";
                        }

                        if (this.helpText == null) {
                            this.helpText = "v1.1.0 \nMovement\n2 / \u2191 Up\n4 / \u2190 Left\n6 / \u2192 Right\n8 / \u2193 Down\n5 / Shoot\nDrill Sergeant\nDo you get me\nI repeat\n2 / \u2191 Up\n4 / \u2190 Left\n6 / \u2192 Right\n8 / \u2193 Down\n5 / Shoot\n0 / Bomb\nDo you get me\nYES SIR";
                        }

                        if (this.helpView == null) {
                            this.helpView = new RichText(this.helpText, 230, 220, 41215);
                            this.helpView.showAll(1);
                        }
                        break;
                    case 13:
                        loadShop();
                        break;
                    case 14:
                        System.gc();
                        break;
                    // The first step past 15 ends loading. finishLoading switches to state 29, so
                    // this branch runs once per load.
                    default:
                        this.game.setNewGame(false);
                        System.gc();
                        finishLoading();
                }

                // loadStep also advances after the finishing step; startLoading and returnToMenu
                // set it back to 0.
                ++this.loadStep;
                break;
            case 29:
            case 30:
                updateGameplay();
                break;
            case 31:
                // While paused the warning counters keep cycling, so the HUD drawn behind the
                // pause list keeps blinking. Wrapping at 126 keeps the byte below its limit of
                // 127.
                if (this.player != null && this.player.getHealth() <= 40) {
                    ++this.alarmTick;
                    if (this.alarmTick >= 126) {
                        this.alarmTick = 0;
                    }
                }

                if (this.player != null && this.player.getPowerType() != 0 && this.player.getPowerTimer() <= 20) {
                    ++this.warningTick;
                    if (this.warningTick >= 126) {
                        this.warningTick = 0;
                    }
                }
                break;
            case 32:
                if (this.player != null && this.player.getHealth() <= 40) {
                    ++this.alarmTick;
                    if (this.alarmTick >= 126) {
                        this.alarmTick = 0;
                    }
                }

                if (this.player != null && this.player.getPowerType() != 0 && this.player.getPowerTimer() <= 20) {
                    ++this.warningTick;
                    if (this.warningTick >= 126) {
                        this.warningTick = 0;
                    }
                }

                // The arrow bounce runs every tick in each shop mode.
                if (this.arrowOffset < 3) {
                    ++this.arrowOffset;
                } else {
                    this.arrowOffset = 0;
                }

                // shopMode 0 is browsing and unlocks the confirm keys after 3 ticks. Mode 1 shows
                // a result message and resets itself after 16 ticks. Mode 2 runs the SMS dialog.
                switch (this.shopMode) {
                    case 0:
                        if (!this.timeout) {
                            ++this.timer;
                            if (this.timer > 2) {
                                this.timeout = true;
                                this.timer = 0;
                            }
                        }
                        break;
                    case 1:
                        if (!this.timeout) {
                            ++this.timer;
                            if (this.timer > 15) {
                                this.timeout = true;
                                this.timer = 0;
                                this.purchaseCount = 1;
                                this.slotsFull = false;
                                this.noGold = false;
                                this.purchased = false;
                                this.timeout = false;
                                this.shopMode = 0;
                            }
                        }
                        break;
                    case 2:
                        if (this.dialog.isDismissed()) {
                            this.dialog.setDismissed(false);
                            this.shopMode = 0;
                        }

                        this.dialog.update();
                        // Result 0 credits 2000 gold, saves and returns to browsing. A dialog
                        // completed with another result leaves the shop in mode 2 until the dialog
                        // is dismissed.
                        if (this.dialog.completed && this.dialog.result == 0) {
                            this.game.addGold(2000);
                            saveStats();
                            this.game.setEngineRunning(false);
                            this.shopMode = 0;
                        }
                }
                break;
            case 33:
                ++this.blinkPhase;
                if (this.blinkPhase > 2) {
                    this.blinkPhase = 0;
                }

                if (!this.timeout) {
                    ++this.timer;
                    if (this.timer >= 16) {
                        this.timeout = true;
                        this.timer = 0;
                    }
                }
                break;
            case 34:
                // Declining revival costs a life and resumes with health still at 0, so
                // updateGameplay counts its 33 frames again; if that was the last life,
                // updateGameplay moves to game over instead.
                if (this.dialog.isDismissed()) {
                    this.dialog.setDismissed(false);
                    this.player.setLives(this.player.getLives() - 1);
                    resumeGame();
                } else {
                    this.dialog.update();
                    // Any completed dialog saves and resumes play, but only result 0 revives, so
                    // another result resumes with the player still down and the death countdown
                    // restarting.
                    if (this.dialog.completed) {
                        if (this.dialog.result == 0) {
                            this.sessionStart = Util.getTimeSlot();
                            this.sessionLast = this.sessionStart;
                            this.totalPlayTime += this.sessionLast;
                            // On difficulty 3 a paid revive also restores 3 lives.
                            if (this.game.getDifficulty() == 3) {
                                this.player.setLives(3);
                            }

                            respawnPlayer();
                        }

                        this.game.setEngineRunning(false);
                        saveStats();
                        resumeGame();
                    }
                }
                break;
            case 35:
                // The cover advances every second tick. In phase 0 the world keeps simulating
                // under the squares; once coverSize passes 16, after 34 ticks, phase 1 draws the
                // text and waits for a key.
                ++this.animTick;
                if (this.animTick >= 2) {
                    this.animTick = 0;
                    switch (this.animPhase) {
                        case 0:
                            updateGameplay();
                            ++this.coverSize;
                            if (this.coverSize > 16) {
                                this.coverSize = 0;
                                this.animPhase = 1;
                            }
                    }
                }
                break;
            case 88:
            case 89:
                break;
            case 90:
                // Reached through returnToMenu: one black frame is painted, then the main menu is
                // built here.
                showMainMenu();
                break;
            case 91:
                break;
            case 92:
                // Dismissing the ammo offer clears the player's power and resumes play.
                if (this.dialog.isDismissed()) {
                    this.dialog.setDismissed(false);
                    this.player.resetPower(0);
                    this.state = 29;
                } else {
                    this.dialog.update();
                    // On completion each weapon already owned refunds 1000 gold, so owning both
                    // returns 2000; then the power lasts 1000 ticks and both weapons become owned.
                    if (this.dialog.completed) {
                        if (this.game.hasShotgun()) {
                            this.game.addGold(1000);
                        }

                        if (this.game.hasRocket()) {
                            this.game.addGold(1000);
                        }

                        this.player.setPowerTimer(1000);
                        this.game.setShotgunOwned(true);
                        this.game.setRocketOwned(true);
                    }

                    // Result 0 stores the stats and resumes play.
                    if (this.dialog.result == 0) {
                        this.game.setEngineRunning(false);
                        saveStats();
                        this.state = 29;
                    }
                }
                break;
            case 93:
                break;
            case 95:
                // Counts ticks on the no-archive message; handleInput resets it on leaving.
                ++this.timer;
        }

    }

    /**
     * Acts on the key state for the current screen, passing the numeric masks to GameCanvas as
     * given. Most screens act on a release, and handlers that change screen call resetKeyState
     * first. Screens with a timeout gate ignore keys until update has set it.
     */
    public final void handleInput() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Keys count only once blinkCounter passes 2, that is from the 4th tick on this
                // screen.
                if (this.blinkCounter > 2 && GameCanvas.isAnyReleased()) {
                    showMainMenu();
                }
                break;
            case 6:
            case 7:
                if (GameCanvas.isPressedLastFrame(8192)) {
                    --this.menuIndex;
                } else if (GameCanvas.isPressedLastFrame(16384)) {
                    ++this.menuIndex;
                }

                // The index wraps in both directions over the six items.
                if (this.menuIndex > this.mainMenuItems.length - 1) {
                    this.menuIndex = 0;
                } else if (this.menuIndex < 0) {
                    this.menuIndex = this.mainMenuItems.length - 1;
                }

                // Items follow mainMenuItems: 0 New, 1 Continue, 2 Settings, 3 Help, 4 shows
                // translatorView, 5 Exit.
                if (GameCanvas.isReleasedLastFrame(131072) || GameCanvas.isReleasedLastFrame(262144) || GameCanvas.isReleasedLastFrame(64)) {
                    GameCanvas.resetKeyState();
                    switch (this.menuIndex) {
                        case 0:
                            showDifficulty();
                            return;
                        case 1:
                            // Continue needs stored progress; without it state 95 shows the
                            // no-archive message.
                            if (!GameCanvas.checkResource()) {
                                this.state = 95;
                                this.timer = 0;
                                this.confirmed = false;
                                return;
                            }

                            // Continue skips difficulty and character choice and loads the map for
                            // the canvas's chapter and part after startSession.
                            this.game.startSession();
                            resetStats();
                            startLoading();
                            return;
                        case 2:
                            if (this.settingsItems == null) {
                                this.settingsItems = new String[2];
                                this.settingsItems[0] = "Sound";
                                this.settingsItems[1] = "Autofire";
                            }

                            // Settings open with the first row selected.
                            this.menuIndex = 0;
                            this.confirmed = false;
                            this.state = 8;
                            return;
                        case 3:
                            if (this.helpText == null) {
                                this.helpText = "v1.1.0 \nMovement\n2 / \u2191 Up\n4 / \u2190 Left\n6 / \u2192 Right\n8 / \u2193 Down\n5 / Shoot\nDrill Sergeant\nDo you get me\nI repeat\n2 / \u2191 Up\n4 / \u2190 Left\n6 / \u2192 Right\n8 / \u2193 Down\n5 / Shoot\n0 / Bomb \nDo you get me\nYES SIR";
                            }

                            if (this.helpView == null) {
                                this.helpView = new RichText(this.helpText, 230, 220, 41215);
                                this.helpView.showAll(1);
                            }

                            this.confirmed = false;
                            this.state = 14;
                            return;
                        case 4:
                            if (this.translatorCredit == null) {
                                this.translatorCredit = "Translated by Vorn";
                            }

                            if (this.translatorView == null) {
                                this.translatorView = new RichText(this.translatorCredit, 220, 300, 41215);
                                this.translatorView.showAll(1);
                            }

                            this.confirmed = false;
                            this.state = 16;
                            return;
                        case 5:
                            // confirmed true makes state 89 show the exit prompt.
                            this.confirmed = true;
                            showExitConfirm();
                    }
                }
                break;
            case 8:
            case 9:
                // Two rows, wrapping: 0 sound, 1 autofire.
                if (GameCanvas.isActionTriggered(8200)) {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 1;
                    }
                } else if (GameCanvas.isActionTriggered(16896)) {
                    ++this.menuIndex;
                    if (this.menuIndex >= 2) {
                        this.menuIndex = 0;
                    }
                }

                // Either release toggles the highlighted setting; the sound toggle starts or stops
                // menu music 0 at once.
                if (GameCanvas.isReleasedLastFrame(32768) || GameCanvas.isReleasedLastFrame(65536)) {
                    if (this.menuIndex == 0) {
                        toggleSound();
                        if (this.soundOn) {
                            GameCanvas.playMusic(0);
                        } else {
                            GameCanvas.stopMusic();
                        }
                    } else {
                        this.game.toggleAutoFire();
                    }
                } else if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.confirmed = true;
                    // Setting menuIndex to 2 before showMainMenu reselects Settings, since
                    // showMainMenu keeps any index below 6.
                    this.menuIndex = 2;
                    showMainMenu();
                }
                break;
            case 12:
            case 13:
                // Four difficulties, wrapping between 0 and 3.
                if (GameCanvas.isActionTriggered(8200)) {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 3;
                    }
                } else if (GameCanvas.isActionTriggered(16896)) {
                    ++this.menuIndex;
                    if (this.menuIndex >= 4) {
                        this.menuIndex = 0;
                    }
                } else if (GameCanvas.isReleasedLastFrame(262144) || GameCanvas.isReleasedLastFrame(131072) || GameCanvas.isReleasedLastFrame(64)) {
                    GameCanvas.resetKeyState();
                    // confirmed false tells showCharacterSelect to store the highlighted
                    // difficulty and move on; the back branch below passes true and returns to the
                    // main menu with New selected.
                    this.confirmed = false;
                    showCharacterSelect();
                } else if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.confirmed = true;
                    showCharacterSelect();
                }
                break;
            case 14:
            case 15:
                // Both previous masks page the help back and both next masks page it forward; back
                // returns to the main menu with Help selected.
                if (GameCanvas.isActionTriggered(32800) || GameCanvas.isActionTriggered(8200)) {
                    this.helpView.showPrevPage();
                }

                if (GameCanvas.isActionTriggered(65664) || GameCanvas.isActionTriggered(16896)) {
                    this.helpView.showNextPage();
                } else if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.confirmed = true;
                    this.menuIndex = 3;
                    showMainMenu();
                }
                break;
            case 16:
            case 17:
                if (GameCanvas.isActionTriggered(32800) || GameCanvas.isActionTriggered(8200)) {
                    this.translatorView.showPrevPage();
                }

                if (GameCanvas.isActionTriggered(65664) || GameCanvas.isActionTriggered(16896)) {
                    this.translatorView.showNextPage();
                } else if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.confirmed = true;
                    this.menuIndex = 4;
                    showMainMenu();
                }
                break;
            case 18:
            case 19:
                if (GameCanvas.isActionTriggered(32800)) {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 3;
                    }
                }

                if (GameCanvas.isActionTriggered(65664)) {
                    ++this.menuIndex;
                    if (this.menuIndex >= 4) {
                        this.menuIndex = 0;
                    }
                }

                // Confirm here fires while 262144 is held or on a release of 131072 or 64; the
                // back release returns to difficulty selection.
                if (GameCanvas.isHeldLastFrame(262144) || GameCanvas.isReleasedLastFrame(131072) || GameCanvas.isReleasedLastFrame(64)) {
                    GameCanvas.resetKeyState();
                    this.confirmed = false;
                    startLevel();
                } else if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.confirmed = true;
                    startLevel();
                }
                break;
            case 20:
            case 21:
                // Keys are ignored until the 9-tick gate set by update.
                if (this.timeout) {
                    if (GameCanvas.isReleasedLastFrame(131136) || GameCanvas.isReleasedLastFrame(262144)) {
                        GameCanvas.resetKeyState();
                        this.confirmed = false;
                        checkLevelStart();
                        System.gc();
                    } else if (GameCanvas.isReleasedLastFrame(524288)) {
                        GameCanvas.resetKeyState();
                        // Back: initSession runs, and confirmed true makes checkLevelStart return
                        // to the main menu.
                        this.game.initSession();
                        this.confirmed = true;
                        checkLevelStart();
                    }
                }
                break;
            case 22:
            case 23:
                this.dialog.handleInput();
                break;
            case 24:
                // Each answer sets soundOn, starts or stops the menu music and moves to the
                // press-any-key screen.
                if (GameCanvas.isReleasedLastFrame(262144)) {
                    GameCanvas.resetKeyState();
                    this.soundOn = true;
                    GameCanvas.playMusic(0);
                    showPressAnyKey();
                } else if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.soundOn = false;
                    GameCanvas.stopMusic();
                    showPressAnyKey();
                }
                break;
            case 25:
            case 26:
                // Credits can be skipped only after their 16-tick gate.
                if (this.timeout && GameCanvas.isAnyReleased()) {
                    returnToMenu();
                }
                break;
            case 27:
            case 28:
                break;
            case 29:
            case 30:
                // Movement keys are read only while playing with a living player; input.update
                // runs first, and the keys held this tick then set the flags.
                if (this.playing && this.player != null && this.player.getHealth() > 0) {
                    this.player.input.update();
                    // Left takes priority over right, and up over down, when both are held.
                    if (GameCanvas.isHeldLastFrame(32800)) {
                        this.player.input.left = true;
                    } else if (GameCanvas.isHeldLastFrame(65664)) {
                        this.player.input.right = true;
                    }

                    if (GameCanvas.isHeldLastFrame(8200)) {
                        this.player.input.up = true;
                    } else if (GameCanvas.isHeldLastFrame(16896)) {
                        this.player.input.down = true;
                    }

                    if (GameCanvas.isHeldLastFrame(131136)) {
                        this.player.input.fire = true;
                    }

                    if (GameCanvas.isHeldLastFrame(2)) {
                        this.player.input.bomb = true;
                    }

                    // With autofire on in the settings, each release of the fire mask flips the
                    // player's latched autofire.
                    if (this.game.isAutoFire() && GameCanvas.isReleasedLastFrame(131136)) {
                        if (this.player.input.autoFire) {
                            this.player.input.autoFire = false;
                        } else {
                            this.player.input.autoFire = true;
                        }
                    }

                    // Opens the shop in browse mode with its key gate reset; the shop images and
                    // texts were prepared at load step 13.
                    if (GameCanvas.isReleasedLastFrame(524288)) {
                        GameCanvas.resetKeyState();
                        this.timeout = false;
                        this.menuIndex = 0;
                        this.timer = 0;
                        this.shopMode = 0;
                        this.state = 32;
                    }

                    // Opens the pause list at its first row.
                    if (GameCanvas.isReleasedLastFrame(262144)) {
                        GameCanvas.resetKeyState();
                        this.confirmed = true;
                        this.menuIndex = 0;
                        this.subMenu = 0;
                        this.state = 31;
                    }
                }
                break;
            case 31:
                switch (this.subMenu) {
                    case 0:
                        // Four rows wrapping 0 to 3: 0 resume, 1 main menu, 2 settings, 3 help.
                        if (GameCanvas.isActionTriggered(8200)) {
                            --this.menuIndex;
                            this.menuIndex = this.menuIndex >= 0 ? this.menuIndex : 3;
                        } else if (GameCanvas.isActionTriggered(16896)) {
                            ++this.menuIndex;
                            this.menuIndex = this.menuIndex <= 3 ? this.menuIndex : 0;
                        }

                        if (GameCanvas.isReleasedLastFrame(262144) || GameCanvas.isReleasedLastFrame(131072) || GameCanvas.isReleasedLastFrame(64)) {
                            GameCanvas.resetKeyState();
                            // Resume sets confirmed so resumeOrMenu returns to play; main menu
                            // opens state 89 with confirmed false, which asks before leaving.
                            switch (this.menuIndex) {
                                case 0:
                                    this.confirmed = true;
                                    resumeOrMenu();
                                    return;
                                case 1:
                                    this.confirmed = false;
                                    showExitConfirm();
                                    return;
                                case 2:
                                    this.menuIndex = 0;
                                    this.subMenu = 1;
                                    return;
                                case 3:
                                    this.menuIndex = 0;
                                    this.subMenu = 2;
                                    return;
                                case 4:
                                    GameCanvas.stopMusic();
                                    this.game.requestExit();
                            }
                        } else if (GameCanvas.isReleasedLastFrame(524288)) {
                            GameCanvas.resetKeyState();
                            // Back resumes play directly.
                            this.confirmed = true;
                            resumeOrMenu();
                        }
                        break;
                    case 1:
                        if (GameCanvas.isActionTriggered(8200)) {
                            --this.menuIndex;
                            if (this.menuIndex < 0) {
                                this.menuIndex = 1;
                            }
                        } else if (GameCanvas.isActionTriggered(16896)) {
                            ++this.menuIndex;
                            if (this.menuIndex >= 2) {
                                this.menuIndex = 0;
                            }
                        }

                        // In pause the sound toggle plays the chapter's track from musicIds
                        // instead of the menu track.
                        if (GameCanvas.isReleasedLastFrame(32768) || GameCanvas.isReleasedLastFrame(65536)) {
                            if (this.menuIndex == 0) {
                                toggleSound();
                                if (this.soundOn) {
                                    GameCanvas.playMusic(musicIds[this.game.getChapter()]);
                                } else {
                                    GameCanvas.stopMusic();
                                }
                            } else {
                                // Any autofire toggle during play first releases a latched
                                // autofire.
                                if (this.player.input.autoFire) {
                                    this.player.input.autoFire = false;
                                }

                                this.game.toggleAutoFire();
                            }
                        } else if (GameCanvas.isReleasedLastFrame(524288)) {
                            GameCanvas.resetKeyState();
                            // Back returns to the pause list with Settings selected.
                            this.menuIndex = 2;
                            this.subMenu = 0;
                        }
                        break;
                    case 2:
                        if (GameCanvas.isActionTriggered(32800) || GameCanvas.isActionTriggered(8200)) {
                            this.helpView.showPrevPage();
                        }

                        if (GameCanvas.isActionTriggered(65664) || GameCanvas.isActionTriggered(16896)) {
                            this.helpView.showNextPage();
                        } else if (GameCanvas.isReleasedLastFrame(524288)) {
                            GameCanvas.resetKeyState();
                            this.menuIndex = 3;
                            this.subMenu = 0;
                        }
                }
                break;
            case 32:
                switch (this.shopMode) {
                    case 0:
                        // owned weapons are skipped when moving through the shop
                        if (GameCanvas.isActionTriggered(8200)) {
                            --this.menuIndex;
                            // Moving up from 0 with both weapons owned: 0 wraps to 4, the owned
                            // rocket skips to 3, the owned shotgun skips to 2.
                            this.menuIndex = this.menuIndex < 0 ? 4 : this.menuIndex;
                            if (this.menuIndex == 4 && this.game.hasRocket()) {
                                --this.menuIndex;
                            }

                            if (this.menuIndex == 3 && this.game.hasShotgun()) {
                                --this.menuIndex;
                            }
                        } else if (GameCanvas.isActionTriggered(16896)) {
                            // Moving down from 2 with both owned: 3 skips to 4, 4 skips to 5,
                            // which wraps to 0.
                            ++this.menuIndex;
                            this.menuIndex = this.menuIndex > 4 ? 0 : this.menuIndex;
                            if (this.menuIndex == 3 && this.game.hasShotgun()) {
                                ++this.menuIndex;
                            }

                            if (this.menuIndex == 4 && this.game.hasRocket()) {
                                ++this.menuIndex;
                                this.menuIndex = this.menuIndex > 4 ? 0 : this.menuIndex;
                            }
                        }

                        // On the bomb row the side masks change the quantity instead of moving.
                        if (this.menuIndex == 1) {
                            if (GameCanvas.isActionTriggered(65664)) {
                                // Raising the quantity first reports no gold under 200, then a
                                // full bag when one more would pass 5 held; both switch to the
                                // message mode.
                                if (this.game.getGold() < 200) {
                                    this.timeout = false;
                                    this.shopMode = 1;
                                    this.noGold = true;
                                    return;
                                }

                                if (this.player.getBombs() + this.purchaseCount + 1 > 5) {
                                    this.timeout = false;
                                    this.shopMode = 1;
                                    this.slotsFull = true;
                                    return;
                                }

                                // Example: with 3 bombs held, quantity 1 and 500 gold, 3 + 1 + 1 =
                                // 5 is allowed and 500 >= 400, so the quantity becomes 2; the next
                                // press gives 6 > 5 and shows the full message.
                                if (this.game.getGold() >= 200 * (this.purchaseCount + 1) && this.player.getBombs() + this.purchaseCount + 1 <= 5) {
                                    ++this.purchaseCount;
                                    if (this.purchaseCount >= 5) {
                                        this.purchaseCount = 5;
                                    }
                                }
                            }

                            // Lowering never goes below 1.
                            if (GameCanvas.isActionTriggered(32800)) {
                                --this.purchaseCount;
                                if (this.purchaseCount <= 1) {
                                    this.purchaseCount = 1;
                                }
                            }
                        }

                        // Buying and leaving wait for the 3-tick gate of browse mode.
                        if (this.timeout) {
                            if (GameCanvas.isReleasedLastFrame(131136) || GameCanvas.isReleasedLastFrame(262144)) {
                                GameCanvas.resetKeyState();
                                switch (this.menuIndex) {
                                    case 0:
                                        // Item 0 opens the shared dialog for the 2000 gold offer
                                        // and hands control to mode 2.
                                        if (this.dialog == null) {
                                            this.dialog = new SmsDialog(this.game);
                                            this.dialog.init();
                                        }

                                        this.dialog.sendSms("01", "2");
                                        this.dialog.showConfirm(this.goldOfferLabel);
                                        this.timeout = false;
                                        this.shopMode = 2;
                                        break;
                                    case 1:
                                        // Bombs: a quantity of 0 does nothing; otherwise the total
                                        // held and the price of 200 per bomb are checked again
                                        // before adding, so 3 bombs cost 600 gold. Each outcome
                                        // sets one message flag for mode 1.
                                        if (this.purchaseCount == 0) {
                                            return;
                                        }

                                        this.timeout = false;
                                        this.shopMode = 1;
                                        if (this.player.getBombs() + this.purchaseCount > 5) {
                                            this.slotsFull = true;
                                            return;
                                        }

                                        if (this.game.getGold() < 200 * this.purchaseCount) {
                                            this.noGold = true;
                                            return;
                                        }

                                        this.player.addBombs(this.purchaseCount);
                                        this.game.addGold(-200 * this.purchaseCount);
                                        saveStats();
                                        this.purchased = true;
                                        return;
                                    case 2:
                                        this.timeout = false;
                                        this.shopMode = 1;
                                        // First aid is refused at full health and otherwise
                                        // refills health for 1000 gold.
                                        if (this.player.getHealth() == this.player.getMaxHealth()) {
                                            this.slotsFull = true;
                                            return;
                                        }

                                        if (this.game.getGold() < 1000) {
                                            this.noGold = true;
                                            return;
                                        }

                                        this.player.setHealth(this.player.getMaxHealth());
                                        this.game.addGold(-1000);
                                        saveStats();
                                        this.purchased = true;
                                        break;
                                    case 3:
                                        this.timeout = false;
                                        this.shopMode = 1;
                                        // Shotgun and rocket cost 1000 each and are refused when
                                        // already owned; ownership is stored on the canvas.
                                        if (this.game.hasShotgun()) {
                                            this.slotsFull = true;
                                            return;
                                        }

                                        if (this.game.getGold() < 1000) {
                                            this.noGold = true;
                                            return;
                                        }

                                        this.game.setShotgunOwned(true);
                                        this.game.addGold(-1000);
                                        saveStats();
                                        this.purchased = true;
                                        break;
                                    case 4:
                                        this.timeout = false;
                                        this.shopMode = 1;
                                        if (this.game.hasRocket()) {
                                            this.slotsFull = true;
                                            return;
                                        }

                                        if (this.game.getGold() < 1000) {
                                            this.noGold = true;
                                            return;
                                        }

                                        this.game.setRocketOwned(true);
                                        this.game.addGold(-1000);
                                        saveStats();
                                        this.purchased = true;
                                        break;
                                }
                            }

                            // Leaving the shop resumes play.
                            if (GameCanvas.isReleasedLastFrame(524288)) {
                                GameCanvas.resetKeyState();
                                this.state = 29;
                                return;
                            }
                        }
                        break;
                    case 1:
                        // Moving in message mode clears the message, resets the quantity to 1 and
                        // returns to browsing on the new row, with the same skipping rules as
                        // browse mode.
                        if (GameCanvas.isActionTriggered(8200)) {
                            --this.menuIndex;
                            this.menuIndex = this.menuIndex < 0 ? 4 : this.menuIndex;
                            if (this.menuIndex == 4 && this.game.hasRocket()) {
                                --this.menuIndex;
                            }

                            if (this.menuIndex == 3 && this.game.hasShotgun()) {
                                --this.menuIndex;
                            }

                            this.purchaseCount = 1;
                            this.slotsFull = false;
                            this.noGold = false;
                            this.purchased = false;
                            this.timeout = false;
                            this.shopMode = 0;
                        } else if (GameCanvas.isActionTriggered(16896)) {
                            ++this.menuIndex;
                            this.menuIndex = this.menuIndex > 4 ? 0 : this.menuIndex;
                            if (this.menuIndex == 3 && this.game.hasShotgun()) {
                                ++this.menuIndex;
                            }

                            if (this.menuIndex == 4 && this.game.hasRocket()) {
                                ++this.menuIndex;
                                this.menuIndex = this.menuIndex > 4 ? 0 : this.menuIndex;
                            }

                            this.purchaseCount = 1;
                            this.slotsFull = false;
                            this.noGold = false;
                            this.purchased = false;
                            this.timeout = false;
                            this.shopMode = 0;
                        }

                        if (this.timeout && (GameCanvas.isReleasedLastFrame(524288) || GameCanvas.isReleasedLastFrame(131136) || GameCanvas.isReleasedLastFrame(262144) || GameCanvas.isReleasedLastFrame(64))) {
                            GameCanvas.resetKeyState();
                            this.slotsFull = false;
                            this.noGold = false;
                            this.purchased = false;
                            this.timeout = false;
                            this.shopMode = 0;
                        }
                        break;
                    case 2:
                        // Mode 2 passes keys to the gold-offer dialog; update handles its outcome.
                        this.dialog.handleInput();
                }
                break;
            case 33:
                // Leaving the results frees the animation images before the next screen.
                if (this.timeout && GameCanvas.isAnyReleased()) {
                    this.animFrames = null;
                    System.gc();
                    // Map id 5 ends the run with the credits; any other map goes to the next intro
                    // through setupLevel.
                    if (levelMap[this.game.getChapter()][this.game.getPart()] != 5) {
                        setupLevel();
                    } else {
                        showCredits();
                    }
                }
                break;
            case 34:
                this.dialog.handleInput();
                break;
            case 35:
                // Keys count only once the game-over text shows.
                if (this.animPhase == 1 && GameCanvas.isAnyReleased()) {
                    returnToMenu();
                }
                break;
            case 88:
                // Keys count only after focus has returned. The player's input flags are cleared
                // on each tick here, so no key stays held across the interruption.
                if (this.hasFocus) {
                    if (this.player != null) {
                        this.player.input.left = false;
                        this.player.input.right = false;
                        this.player.input.up = false;
                        this.player.input.down = false;
                        this.player.input.fire = false;
                        this.player.input.bomb = false;
                        this.player.input.autoFire = false;
                    }

                    if (GameCanvas.isAnyReleased()) {
                        GameCanvas.resetKeyState();
                        if (this.soundOn) {
                            GameCanvas.playMusic(musicIds[this.game.getChapter()]);
                        } else {
                            GameCanvas.stopMusic();
                        }

                        // Music follows soundOn and the chapter, then the saved screen resumes
                        // where it stopped.
                        this.state = this.previousState;
                    }
                }
                break;
            case 89:
                // With confirmed true (exit prompt) this release quits; with false (return-to-menu
                // prompt from pause) it returns to the main menu.
                if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    if (this.confirmed) {
                        GameCanvas.stopMusic();
                        this.game.requestExit();
                    } else {
                        this.confirmed = false;
                        resumeOrMenu();
                    }
                } else if (GameCanvas.isReleasedLastFrame(262144)) {
                    // The other answer: on the return-to-menu prompt it resumes play, and on the
                    // exit prompt it goes back to the main menu list.
                    GameCanvas.resetKeyState();
                    if (!this.confirmed) {
                        this.confirmed = true;
                        resumeOrMenu();
                    } else {
                        this.state = 6;
                    }
                }
                break;
            case 90:
            case 91:
                break;
            case 92:
                this.dialog.handleInput();
                break;
            case 93:
                // A release of 524288 moves to state 91, which update and paint leave idle; 262144
                // returns to the main menu list.
                if (GameCanvas.isReleasedLastFrame(524288)) {
                    GameCanvas.resetKeyState();
                    this.state = 91;
                } else if (GameCanvas.isReleasedLastFrame(262144)) {
                    this.state = 6;
                }
                break;
            case 95:
                // Any key goes back to the main menu.
                if (GameCanvas.isAnyReleased()) {
                    this.confirmed = true;
                    this.timer = 0;
                    showMainMenu();
                }
        }

    }

    /**
     * Draws the current screen on a 240 by 320 area. Shifts bind looser than subtraction, so 240 -
     * w >> 1 is (240 - w) / 2, the x that centres width w. Text widths are mostly estimated as
     * character count times Util.cjkCharWidth or Util.asciiCharWidth, so centring depends on those
     * widths. Anchors 0 and 20 place images by their top-left corner in MIDP.
     */
    public final void paint(Graphics g) {
        g.setFont(Util.font);
        switch (this.state) {
            case 0:
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                // The splash is centred on a white fill.
                g.drawImage(this.splashImage, 240 - this.splashImage.getWidth() >> 1, 320 - this.splashImage.getHeight() >> 1, 20);
                break;
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                g.drawImage(this.background, 0, 0, 0);
                if (this.blinkCounter % 2 == 1) {
                    RichText.drawString("Press Any Key", 240 - 6 * Util.cjkCharWidth >> 1, 90, 0, 41215, g);
                }
                break;
            case 6:
            case 7: {
                g.drawImage(this.background, 0, 0, 0);
                // Three rows: previous item, current item on the highlight box, next item. A box
                // 30 px high gives rowHeight 32 and top 315 - 96 = 219, so rows at 219, 251 and
                // 283.
                int rowHeight = this.boxImages[0].getHeight() + 2;
                int top = 315 - rowHeight * 3;
                g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, top, 0);
                g.drawImage(this.boxImages[1], 240 - this.boxImages[1].getWidth() >> 1, top + rowHeight, 0);
                g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, top + rowHeight + rowHeight, 0);
                // Neighbours wrap, so with item 0 selected the top row shows the last item.
                int prev = this.menuIndex - 1;
                if (prev < 0) {
                    prev = this.mainMenuItems.length - 1;
                }

                int next = this.menuIndex + 1;
                if (next >= this.mainMenuItems.length) {
                    next = 0;
                }

                RichText.drawString(this.mainMenuItems[prev], 240 - Util.cjkCharWidth * this.mainMenuItems[prev].length() >> 1, top + (this.boxImages[0].getHeight() - Util.cjkCharWidth >> 1), 20, 1737851, g);
                RichText.drawString(this.mainMenuItems[this.menuIndex], 240 - Util.cjkCharWidth * this.mainMenuItems[this.menuIndex].length() >> 1, top + rowHeight + (this.boxImages[0].getHeight() - Util.cjkCharWidth >> 1), 20, 16776960, g);
                RichText.drawString(this.mainMenuItems[next], 240 - Util.cjkCharWidth * this.mainMenuItems[next].length() >> 1, top + rowHeight + rowHeight + (this.boxImages[0].getHeight() - Util.cjkCharWidth >> 1), 20, 1737851, g);
                break;
            }
            case 8:
            case 9:
                paintSettings(g);
                break;
            case 12:
            case 13: {
                g.drawImage(this.background, 0, 0, 0);
                // Four rows fill the bottom with a title box 39 px above them, and the highlight
                // box is drawn over the selected row. With rowHeight 32, top is 160 and the title
                // sits at 121.
                int rowHeight = this.boxImages[0].getHeight() + 2;
                int top = 320 - rowHeight * 5;
                g.drawImage(this.boxImages[3], 240 - this.boxImages[3].getWidth() >> 1, top - 39, 0);
                g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, top, 0);
                g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, top + rowHeight, 0);
                g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, top + (rowHeight << 1), 0);
                g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, top + rowHeight * 3, 0);
                g.drawImage(this.boxImages[1], 240 - this.boxImages[1].getWidth() >> 1, top + rowHeight * this.menuIndex, 0);

                for (int i = 0; i < 4; ++i) {
                    if (this.menuIndex == i) {
                        RichText.drawString(this.difficultyNames[this.menuIndex], 240 - Util.cjkCharWidth * this.difficultyNames[this.menuIndex].length() >> 1, top + (this.boxImages[0].getHeight() - Util.cjkCharWidth >> 1) + i * rowHeight, 20, 41215, g);
                    } else {
                        RichText.drawString(this.difficultyNames[i], 240 - Util.cjkCharWidth * this.difficultyNames[i].length() >> 1, top + (this.boxImages[0].getHeight() - Util.cjkCharWidth >> 1) + i * rowHeight, 20, 1737851, g);
                    }
                }

                // Two buttons 2 px in from the bottom corners.
                int rightX = 238 - this.boxImages[2].getWidth();
                int buttonY = 318 - this.boxImages[2].getHeight();
                g.drawImage(this.boxImages[2], 2, buttonY, 0);
                g.drawImage(this.boxImages[2], rightX, buttonY, 0);
                RichText.drawString("OK", 2 + (this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                RichText.drawString("BK", rightX + (this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                break;
            }
            case 14:
            case 15:
                paintHelp(g);
                break;
            case 16:
            case 17: {
                WindowFrame.drawBox(g, 0, 0, 240, 320, 2298191, 15884970);
                RichText.drawString("-", 10 + (240 - (Util.cjkCharWidth << 2)) >> 1, 20, 0, 41215, g);
                this.translatorView.draw(g, 10, 20 + Util.cjkCharWidth, -1);
                int backX = 240 - this.boxImages[2].getWidth() - 13;
                int backY = 320 - this.boxImages[2].getHeight() - 15;
                g.drawImage(this.boxImages[2], backX, backY, 0);
                RichText.drawString("BK", backX + (this.boxImages[2].getWidth() - 2 * Util.cjkCharWidth >> 1), backY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                break;
            }
            case 18:
            case 19: {
                g.drawImage(this.background, 0, 0, 0);
                // Each character's image has its own fixed position.
                int[] playerX = new int[]{0, 49, 103, 163};
                int[] playerY = new int[]{116, 115, 110, 105};
                g.drawImage(this.playerImages[this.menuIndex], playerX[this.menuIndex], playerY[this.menuIndex], 0);
                int buttonY = 318 - this.boxImages[2].getHeight();
                g.drawImage(this.boxImages[2], 0, buttonY, 0);
                g.drawImage(this.boxImages[2], 240 - this.boxImages[2].getWidth(), buttonY, 0);
                RichText.drawString("OK", this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1, buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                RichText.drawString("BK", 240 - this.boxImages[2].getWidth() + (this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                break;
            }
            case 20:
            case 21: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                WindowFrame.drawBox(g, 27, 47, 185, 30, 2298191, 15884970);
                // The label width is estimated as the map name's length plus 4 characters.
                RichText.drawString("  " + (this.game.getChapter() + 1) + " : " + this.mapName, 240 - Util.cjkCharWidth * (4 + this.mapName.length()) >> 1, 47 + (30 - Util.cjkCharWidth >> 1), 0, 41215, g);
                int buttonY = 318 - this.boxImages[2].getHeight();
                // Buttons appear only after the intro's key gate opens.
                if (this.timeout) {
                    g.drawImage(this.boxImages[2], 0, buttonY, 0);
                    g.drawImage(this.boxImages[2], 240 - this.boxImages[2].getWidth(), buttonY, 0);
                    RichText.drawString("Enter", this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1, buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 2), 0, 41215, g);
                    RichText.drawString("BK", 240 - this.boxImages[2].getWidth() + (this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                }
                break;
            }
            case 22:
            case 23:
                g.drawImage(this.background, 0, 0, 0);
                this.dialog.paint(g);
                break;
            case 24: {
                g.drawImage(this.background, 0, 0, 0);
                String text = "Sound";
                int textX = 240 - Util.stringPixelWidth(text) >> 1;
                int rightX = 238 - this.boxImages[2].getWidth();
                int buttonY = 318 - this.boxImages[2].getHeight();
                g.drawImage(this.boxImages[2], 2, buttonY, 0);
                g.drawImage(this.boxImages[2], rightX, buttonY, 0);
                RichText.drawString(text, textX, 160 + (20 - Util.cjkCharWidth) / 2, 0, 41215, g);
                RichText.drawString("Yes", this.boxImages[2].getWidth() - Util.cjkCharWidth >> 1, buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                RichText.drawString("No", 240 - this.boxImages[2].getWidth() + (this.boxImages[2].getWidth() - Util.cjkCharWidth >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                break;
            }
            case 25:
            case 26:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // A new section every 50 ticks, with the final line from tick 250 on.
                if (this.creditsTick < 250) {
                    RichText.drawString("Developers", 240 - 5 * Util.asciiCharWidth >> 1, 30, 0, 16777215, g);
                }

                if (this.creditsTick < 50) {
                    RichText.drawString("Manager", 240 - 4 * Util.cjkCharWidth >> 1, 80, 0, 16777215, g);
                    RichText.drawString("Dale", 240 - 4 * Util.asciiCharWidth >> 1, 100, 0, 16777215, g);
                } else if (this.creditsTick < 100) {
                    RichText.drawString("Plan", 240 - 2 * Util.cjkCharWidth >> 1, 80, 0, 16777215, g);
                    RichText.drawString("Kesto", 240 - 5 * Util.asciiCharWidth >> 1, 100, 0, 16777215, g);
                } else if (this.creditsTick < 150) {
                    RichText.drawString("Program", 240 - 2 * Util.cjkCharWidth >> 1, 80, 0, 16777215, g);
                    RichText.drawString("Finn  Barkley  ross", 240 - 20 * Util.asciiCharWidth >> 1, 100, 0, 16777215, g);
                } else if (this.creditsTick < 200) {
                    RichText.drawString("Art", 240 - 2 * Util.cjkCharWidth >> 1, 80, 0, 16777215, g);
                    RichText.drawString("Nolan  Ivy  Pedro", 240 - 17 * Util.asciiCharWidth >> 1, 100, 0, 16777215, g);
                } else if (this.creditsTick < 250) {
                    RichText.drawString("Test", 240 - 2 * Util.cjkCharWidth >> 1, 80, 0, 16777215, g);
                    RichText.drawString("Bert  Olle ", 240 - 10 * Util.asciiCharWidth >> 1, 100, 0, 16777215, g);
                } else {
                    RichText.drawString("Produced By Qubrix", 240 - 18 * Util.asciiCharWidth >> 1, 160, 0, 16777215, g);
                }
                break;
            case 27:
            case 28:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(14518272);
                // Bar width grows 10 px per completed step.
                g.fillRect(8, 88, this.loadStep * 10, 4);
                RichText.drawString("Loading...", 28, 65, 0, 16772608, g);
                break;
            case 29:
            case 30:
                paintWorld(g);
                // The HUD is skipped after game over, when playing is false.
                if (this.playing && this.player != null) {
                    paintHud(g);
                }
                break;
            case 31:
                paintPause(g);
                break;
            case 32:
                paintShop(g);
                break;
            case 33:
                WindowFrame.drawBox(g, 0, 0, 240, 320, 2298191, 15884970);
                RichText.drawString("Congrats!", 240 - (Util.cjkCharWidth << 2) >> 1, 9, 0, 41215, g);
                // Rows are spaced by Util.lineHeight below the title.
                RichText.drawString("First" + (this.game.getChapter() + 1) + "Off" + this.mapName, 240 - Util.cjkCharWidth * 7 >> 1, 8 + Util.lineHeight, 0, 41215, g);
                RichText.drawString("Score" + this.score, 240 - (Util.cjkCharWidth << 2) >> 1, 8 + 2 * Util.lineHeight, 0, 41215, g);
                RichText.drawString("K" + this.kills, 240 - (Util.cjkCharWidth << 2) >> 1, 8 + 4 * Util.lineHeight, 0, 41215, g);
                RichText.drawString("Rating" + this.rank, 240 - Util.cjkCharWidth * 5 >> 1, 20 + 5 * Util.lineHeight, 0, 41215, g);
                // Runs of an hour or more show a fixed text instead of minutes and seconds.
                if (this.elapsedHours < 1L) {
                    RichText.drawString("Time" + this.elapsedMinutes + "Min" + this.elapsedSeconds + "Sec", 240 - (Util.cjkCharWidth << 2) >> 1, 8 + 3 * Util.lineHeight, 0, 41215, g);
                } else {
                    RichText.drawString("Time: More than 1h", 240 - (Util.cjkCharWidth << 2) >> 1, 8 + 3 * Util.lineHeight, 0, 41215, g);
                }

                if (this.timeout && this.blinkPhase % 2 == 1) {
                    RichText.drawString("Press Any Key", 240 - Util.cjkCharWidth * 6 >> 1, 240 - Util.cjkCharWidth, 0, 41215, g);
                }
                break;
            case 34:
                paintWorld(g);
                this.dialog.paint(g);
                break;
            case 35:
                paintTransition(g);
                break;
            case 88:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                RichText.drawString("Press Any", 240 - Util.cjkCharWidth * 5 >> 1, 160, 0, 41215, g);
                break;
            case 89: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                String exitText = "Exit";
                String menuText = "Main Menu";
                int exitX = 240 - Util.stringPixelWidth(exitText) >> 1;
                int menuX = 240 - Util.stringPixelWidth(menuText) >> 1;
                int rightX = 238 - this.boxImages[2].getWidth();
                int buttonY = 318 - this.boxImages[2].getHeight();
                g.drawImage(this.boxImages[2], 2, buttonY, 0);
                g.drawImage(this.boxImages[2], rightX, buttonY, 0);
                // The prompt text follows confirmed: exit when true, return to the main menu when
                // false.
                if (!this.confirmed) {
                    RichText.drawString(menuText, menuX, 150 + (20 - Util.cjkCharWidth) / 2, 0, 16777215, g);
                } else {
                    RichText.drawString(exitText, exitX, 150 + (20 - Util.cjkCharWidth) / 2, 0, 16777215, g);
                }

                RichText.drawString("No", this.boxImages[2].getWidth() - Util.cjkCharWidth >> 1, buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                RichText.drawString("Yes", 240 - this.boxImages[2].getWidth() + (this.boxImages[2].getWidth() - Util.cjkCharWidth >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                break;
            }
            case 90:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 91:
                break;
            case 92:
                paintWorld(g);
                this.dialog.paint(g);
                break;
            case 93: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                String exitText = "Exit";
                int exitX = 240 - Util.stringPixelWidth(exitText) >> 1;
                int rightX = 238 - this.boxImages[2].getWidth();
                int buttonY = 318 - this.boxImages[2].getHeight();
                g.drawImage(this.boxImages[2], 2, buttonY, 0);
                g.drawImage(this.boxImages[2], rightX, buttonY, 0);
                RichText.drawString(exitText, exitX, 150 + (20 - Util.cjkCharWidth) / 2, 0, 16777215, g);
                RichText.drawString("No", this.boxImages[2].getWidth() - Util.cjkCharWidth >> 1, buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                RichText.drawString("Yes", 240 - this.boxImages[2].getWidth() + (this.boxImages[2].getWidth() - Util.cjkCharWidth >> 1), buttonY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                break;
            }
            case 95:
                g.drawImage(this.background, 0, 0, 0);
                g.setColor(0);
                WindowFrame.drawBox(g, 10, 160, 220, 30, 5123226, 15884970);
                RichText.drawString("No archive", 10 + (240 - Util.cjkCharWidth * 3) >> 1, 167, 0, 16777215, g);
        }

    }

    /**
     * Losing focus stops the music, saves the screen and shows state 88; regaining focus only
     * records it, and state 88 then waits for a key. The player's movement and fire flags are
     * cleared in both cases.
     */
    public final void setFocus(boolean focused) {
        this.hasFocus = focused;
        // The != 88 guard keeps a second focus loss from saving 88 as the screen to return to.
        if (!focused && this.state != 88) {
            GameCanvas.stopMusic();
            this.previousState = this.state;
            this.state = 88;
        }

        if (this.player != null) {
            this.player.input.left = false;
            this.player.input.right = false;
            this.player.input.up = false;
            this.player.input.down = false;
            this.player.input.fire = false;
            this.player.input.bomb = false;
            this.player.input.autoFire = false;
        }

    }

    /**
     * Leaves any level: every level object is dropped and collected, then the menu music,
     * background and item texts released at load step 0 are restored and the main menu (6) is
     * shown. initSession runs on every call.
     */
    private void showMainMenu() {
        this.animFrames = null;
        this.level = null;
        this.player = null;
        this.items = null;
        this.buildingList = null;
        this.effectList = null;
        this.enemyBulletList = null;
        this.playerBulletList = null;
        this.enemyList = null;
        this.playerList = null;
        this.drawOrder = null;
        this.allSprites = null;
        System.gc();
        // An index of 6 or more is out of range for the six items and resets to 0; smaller values
        // are kept so callers can preselect the item they returned from.
        if (this.menuIndex >= 6) {
            this.menuIndex = 0;
        }

        this.game.initSession();
        if (this.soundOn) {
            GameCanvas.playMusic(0);
        } else {
            GameCanvas.stopMusic();
        }

        if (this.background == null) {
            this.background = Util.loadImage("/splash/1.png");
        }

        if (this.mainMenuItems == null) {
            this.mainMenuItems = new String[6];
            this.mainMenuItems[0] = "New";
            this.mainMenuItems[1] = "Continue";
            this.mainMenuItems[2] = "Settings";
            this.mainMenuItems[3] = "Help";
            this.mainMenuItems[4] = "Credits";
            this.mainMenuItems[5] = "Exit";
        }

        if (this.settingsItems == null) {
            this.settingsItems = new String[2];
            this.settingsItems[0] = "Sound";
            this.settingsItems[1] = "Autofire";
        }

        this.state = 6;
        System.gc();
    }

    /**
     * Draws the two settings rows for both the main-menu settings (8) and the pause settings; in
     * pause the background image is skipped so the world painted first shows through.
     */
    private void paintSettings(Graphics g) {
        if (this.state != 31) {
            g.drawImage(this.background, 0, 0, 0);
        }

        int soundColor;
        int autofireColor;
        // The selected row gets the other box colour and text colour; menuIndex 1 selects the
        // autofire row.
        if (this.menuIndex == 1) {
            WindowFrame.drawBox(g, 43, 70, 165, 30, 2232398, 16777215);
            WindowFrame.drawBox(g, 43, 120, 165, 30, 5123226, 16777215);
            soundColor = 41215;
            autofireColor = 9239942;
        } else {
            WindowFrame.drawBox(g, 43, 70, 165, 30, 5123226, 16777215);
            WindowFrame.drawBox(g, 43, 120, 165, 30, 2232398, 16777215);
            autofireColor = 41215;
            soundColor = 9239942;
        }

        // Three 55 px columns per row (label, On, Off); boxImages[2] is drawn under On or Off for
        // the current value before the text, so the text sits on top.
        int markX = 43 + (55 - this.boxImages[2].getWidth() >> 1);
        if (this.soundOn) {
            g.drawImage(this.boxImages[2], markX + 55, 70 + (30 - this.boxImages[2].getHeight() >> 1), 0);
        } else {
            g.drawImage(this.boxImages[2], markX + 55 + 55, 70 + (30 - this.boxImages[2].getHeight() >> 1), 0);
        }

        if (this.game.isAutoFire()) {
            g.drawImage(this.boxImages[2], markX + 55, 120 + (30 - this.boxImages[2].getHeight() >> 1), 0);
        } else {
            g.drawImage(this.boxImages[2], markX + 55 + 55, 120 + (30 - this.boxImages[2].getHeight() >> 1), 0);
        }

        int textX = 43 + (55 - this.boxImages[2].getWidth() >> 1);
        RichText.drawString(this.settingsItems[0], textX, 70 + (30 - Util.cjkCharWidth >> 1), 20, soundColor, g);
        textX += 55;
        RichText.drawString("On", textX + (this.boxImages[2].getWidth() - 2 * Util.cjkCharWidth >> 1), 70 + (30 - Util.cjkCharWidth >> 1), 20, soundColor, g);
        textX += 55;
        RichText.drawString("Off", textX + (this.boxImages[2].getWidth() - 2 * Util.cjkCharWidth >> 1), 70 + (30 - Util.cjkCharWidth >> 1), 20, soundColor, g);
        textX = 43 + (55 - this.boxImages[2].getWidth() >> 1);
        RichText.drawString(this.settingsItems[1], textX, 120 + (30 - Util.cjkCharWidth >> 1), 20, autofireColor, g);
        textX += 55;
        RichText.drawString("On", textX + (this.boxImages[2].getWidth() - 2 * Util.cjkCharWidth >> 1), 120 + (30 - Util.cjkCharWidth >> 1), 20, autofireColor, g);
        textX += 55;
        RichText.drawString("Off", textX + (this.boxImages[2].getWidth() - 2 * Util.cjkCharWidth >> 1), 120 + (30 - Util.cjkCharWidth >> 1), 20, autofireColor, g);
        int backX = 240 - this.boxImages[2].getWidth() - 1;
        int backY = 320 - this.boxImages[2].getHeight() - 1;
        g.drawImage(this.boxImages[2], backX, backY, 0);
        RichText.drawString("BK", backX + (this.boxImages[2].getWidth() - (Util.cjkCharWidth << 1) >> 1), backY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
    }

    /**
     * The difficulty list opens with index 1 selected.
     */
    private void showDifficulty() {
        if (this.difficultyNames == null) {
            this.difficultyNames = new String[4];
            this.difficultyNames[0] = "Primary";
            this.difficultyNames[1] = "Intermediate";
            this.difficultyNames[2] = "Superior";
            this.difficultyNames[3] = "Pro";
        }

        this.menuIndex = 1;
        this.confirmed = false;
        this.state = 12;
    }

    /**
     * confirmed true is the back path to the main menu; otherwise the highlighted difficulty is
     * stored and the character images load once.
     */
    private void showCharacterSelect() {
        if (this.confirmed) {
            this.menuIndex = 0;
            showMainMenu();
        } else {
            this.game.setDifficulty(this.menuIndex);
            if (this.playerImages == null) {
                this.playerImages = new Image[4];

                for (int i = 0; i < 4; ++i) {
                    this.playerImages[i] = Util.loadImage("/splash/player/" + i + ".png");
                }
            }

            this.menuIndex = 0;
            this.confirmed = false;
            this.state = 18;
        }

    }

    /**
     * Shared by the main menu's help (14) and the pause help (subMenu 2); both use helpView, so
     * its page position carries over between visits.
     */
    private void paintHelp(Graphics g) {
        WindowFrame.drawBox(g, 0, 0, 240, 320, 2298191, 15884970);
        RichText.drawString("Help", 240 - (Util.cjkCharWidth << 2) >> 1, 10, 0, 41215, g);
        this.helpView.draw(g, 10, 25 + Util.cjkCharWidth, -1);
        int backX = 240 - this.boxImages[2].getWidth() - 13;
        int backY = 320 - this.boxImages[2].getHeight() - 15;
        g.drawImage(this.boxImages[2], backX, backY, 0);
        RichText.drawString("BK", backX + (this.boxImages[2].getWidth() - 2 * Util.cjkCharWidth >> 1), backY + (this.boxImages[2].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
    }

    /**
     * Opens state 89; callers set confirmed first to choose between the exit prompt and the
     * return-to-menu prompt.
     */
    private void showExitConfirm() {
        if (this.background == null) {
            this.background = Util.loadImage("/splash/1.png");
        }

        this.state = 89;
    }

    /**
     * confirmed true is the back path to difficulty selection; otherwise the character is stored
     * and a new game starts loading with fresh score and time.
     */
    private void startLevel() {
        if (this.confirmed) {
            showDifficulty();
        } else {
            this.game.setCharacter(this.menuIndex);
            this.game.setNewGame(true);
            resetStats();
            startLoading();
        }

    }

    /**
     * Prepares the intro screen (20) for the next level: the player, if any, gets full health and
     * no power, and chapter and part advance after maps 0, 1 and 3. The intro's key gate is reset.
     */
    private void setupLevel() {
        if (this.player != null) {
            this.player.resetPower(0);
            this.player.setHealth(this.player.getMaxHealth());
        }

        if (this.boxImages == null) {
            this.boxImages = new Image[4];

            for (int i = 0; i < 4; ++i) {
                this.boxImages[i] = Util.loadImage("/ui/box/" + i + ".png");
            }
        }

        if (this.emptyBox == null) {
            this.emptyBox = new WindowFrame(0, 0, 0, 0);
        }

        // Example: finishing map 1 (chapter 0, part 1) sets chapter 1, part 0, which is map 2; map
        // 3 leads to chapter 2, part 0 (map 4). Other map ids keep chapter, part and the previous
        // mapName.
        switch (levelMap[this.game.getChapter()][this.game.getPart()]) {
            case 0:
            case 1:
                this.game.setChapter(1);
                this.game.setPart(0);
                this.mapName = "Plain";
                break;
            case 3:
                this.game.setChapter(2);
                this.game.setPart(0);
                this.mapName = "Base";
                break;
            default:
                break;
        }

        this.confirmed = false;
        this.timeout = false;
        this.timer = 0;
        this.state = 20;
    }

    /**
     * Decides whether the next level can load. confirmed true returns to the main menu. Otherwise
     * combos 0 and 4 load directly; combos 1, 2 and 3 load only when isConnected, isBusy and
     * isExpired return true and show the extra-levels prompt otherwise. Any other combo value does
     * nothing and leaves the intro showing.
     */
    private void checkLevelStart() {
        if (this.confirmed) {
            returnToMenu();
            return;
        }

        switch (this.game.getCombo()) {
            case 0:
                saveStats();
                resetStats();
                startLoading();
                return;
            case 1:
                if (!this.game.isConnected()) {
                    showExtraLevelsPrompt();
                    return;
                }
                break;
            case 2:
                if (!this.game.isBusy()) {
                    showExtraLevelsPrompt();
                    return;
                }
                break;
            case 3:
                if (!this.game.isExpired()) {
                    showExtraLevelsPrompt();
                    return;
                }
                break;
            case 4:
                break;
            default:
                return;
        }

        saveStats();
        resetStats();
        startLoading();
    }

    /**
     * Stops music and preselects Continue when stored progress exists, else New. State 90 paints
     * one black frame and update then builds the main menu.
     */
    private void returnToMenu() {
        GameCanvas.stopMusic();
        if (GameCanvas.checkResource()) {
            this.menuIndex = 1;
        } else {
            this.menuIndex = 0;
        }

        this.state = 90;
        this.loadStep = 0;
    }

    /**
     * Shows the extra-levels dialog over the menu background; update handles its outcome in state
     * 22.
     */
    private void showExtraLevelsPrompt() {
        if (this.background == null) {
            this.background = Util.loadImage("/splash/1.png");
        }

        if (this.extraLevelsLabel == null) {
            this.extraLevelsLabel = "Open Extra Levels";
        }

        if (this.dialog == null) {
            this.dialog = new SmsDialog(this.game);
            this.dialog.init();
        }

        this.dialog.sendSms("00", "2");
        this.dialog.showConfirm(this.extraLevelsLabel);
        this.confirmed = false;
        this.timeout = false;
        this.timer = 0;
        this.state = 22;
    }

    /**
     * Switches to the press-any-key screen and restarts its blink and key gate.
     */
    private void showPressAnyKey() {
        this.state = 4;
        this.blinkCounter = 0;
        if (this.background == null) {
            this.background = Util.loadImage("/splash/1.png");
        }

    }

    /**
     * Plays music 4 when sound is on and restarts the credits timer and key gate.
     */
    private void showCredits() {
        if (this.soundOn) {
            GameCanvas.playMusic(4);
        } else {
            GameCanvas.stopMusic();
        }

        this.creditsTick = 0;
        this.timeout = false;
        this.state = 25;
    }

    /**
     * Drops the previous map; update creates the new one at step 0 on the next tick.
     */
    private void startLoading() {
        this.state = 27;
        this.loadStep = 0;
        this.level = null;
    }

    /**
     * Completes a load: sets the starting camera for the map id, starts the chapter's music, loads
     * HUD images on first use and lays out the HUD, then pushes the camera to the map and starts
     * play in state 29.
     */
    private void finishLoading() {
        switch (levelMap[this.game.getChapter()][this.game.getPart()]) {
            case 0:
                this.cameraX = 10;
                this.cameraY = 1180;
                break;
            case 1:
                this.cameraX = 10;
                this.cameraY = 1180;
                break;
            case 2:
                this.cameraX = 10;
                this.cameraY = 1180;
                break;
            case 3:
                this.cameraX = 10;
                this.cameraY = 1180;
                break;
            case 4:
                this.cameraX = 10;
                this.cameraY = 1180;
                break;
            case 5:
                this.cameraX = 10;
                this.cameraY = 1180;
                break;
            case 6:
                this.cameraX = 0;
                this.cameraY = 792;
                break;
            case 7:
                this.cameraX = 14;
                this.cameraY = 792;
                break;
            case 8:
                this.cameraX = 10;
                this.cameraY = 750;
                break;
            case 9:
                this.cameraX = 18;
                this.cameraY = 792;
        }

        if (this.soundOn) {
            GameCanvas.playMusic(musicIds[this.game.getChapter()]);
        } else {
            GameCanvas.stopMusic();
        }

        if (this.hudIcons == null) {
            this.hudIcons = new Image[2];

            for (int i = 0; i < 2; ++i) {
                this.hudIcons[i] = Util.loadImage("/ui/state/" + i + ".png");
            }
        }

        System.gc();
        if (this.healthLeft == null) {
            this.healthLeft = Util.loadImage("/ui/state/9.png");
        }

        if (this.healthRight == null) {
            this.healthRight = Util.loadImage("/ui/state/10.png");
        }

        // HUD layout from the health image size. An image 30 px high gives hudY[0] = 320 - 30 - 3
        // = 287, the bar at (47, 291) and its frame at (46, 290); the icon slots sit 13 px lower.
        this.hudX = new int[5];
        this.hudY = new int[5];
        this.hudX[0] = 37;
        this.hudY[0] = 320 - this.healthLeft.getHeight() - 3;
        this.hudX[2] = this.hudX[0] + this.healthLeft.getWidth() + 2;
        this.hudY[2] = this.hudY[0];
        this.barX = this.hudX[0] + 10;
        this.barY = this.hudY[0] + 4;
        this.barFrameX = this.barX - 1;
        this.barFrameY = this.barY - 1;
        this.hudX[3] = this.hudX[0] + 1;
        this.hudY[3] = this.hudY[0] + 13;
        this.hudX[4] = this.hudX[3] + this.hudIcons[1].getWidth() + 1;
        this.hudY[4] = this.hudY[3];
        this.bombX = this.hudX[3] + 12;
        this.bombY = this.hudY[3] + 1;
        if (this.bombIcon == null) {
            this.bombIcon = Util.loadImage("/ui/state/4.png");
        }

        if (this.shotgunIcon == null) {
            this.shotgunIcon = Util.loadImage("/animimg/32/0.png");
        }

        if (this.rocketIcon == null) {
            this.rocketIcon = Util.loadImage("/animimg/33/0.png");
        }

        // The player starts without blinking; respawnPlayer turns blinking on.
        this.game.setBlinking(false);
        this.level.scrollX = this.cameraX;
        this.level.scrollY = this.cameraY;
        this.playing = true;
        this.level.scrollTo(this.cameraY);
        // Clears the previous map's boss so updateGameplay searches the new enemy list.
        this.bossSprite = null;
        this.state = 29;
    }

    /**
     * Runs one frame of play in a fixed order: warning counters, map rect flags, item pickups,
     * bullet collisions, pruning dead sprites, rebuilding the draw list, updating sprites, the
     * camera, the map's exit or boss rule, and finally death and game over. Collisions use the
     * state the sprites had after the previous frame's update calls, since the allSprites pass
     * comes after them.
     */
    private void updateGameplay() {
        // Low-health blinking counts only at health 40 or below; power blinking only with an
        // active power of 20 ticks or less.
        if (this.player != null && this.player.getHealth() <= 40) {
            ++this.alarmTick;
            if (this.alarmTick >= 126) {
                this.alarmTick = 0;
            }
        }

        if (this.player != null && this.player.getPowerType() != 0 && this.player.getPowerTimer() <= 20) {
            ++this.warningTick;
            if (this.warningTick >= 126) {
                this.warningTick = 0;
            }
        }

        // only map rectangles overlapping the visible rows take part in collisions
        for (int i = 0; i < this.level.getRectCount(); ++i) {
            // Example: with cameraY 800, a rect from 900 to 1300 is flagged and one ending at 790
            // is not.
            if (this.level.getRects()[i].top <= this.cameraY + 320 && this.level.getRects()[i].bottom >= this.cameraY) {
                this.level.setRectFlag(i, true);
            } else {
                this.level.setRectFlag(i, false);
            }
        }

        if (this.frameTick >= 2) {
            this.frameTick = 0;
        } else {
            ++this.frameTick;
        }

        // Items test the player every third frame.
        if (this.frameTick == 0) {
            for (int i = 0; this.player != null && i < this.items.size(); ++i) {
                ((Enemy) this.items.elementAt(i)).onHit(this.player);
            }
        }

        // player bullets against enemies, then against buildings
        for (int i = 0; i < this.playerBulletList.size(); ++i) {
            this.currentSprite = (Enemy) this.playerBulletList.elementAt(i);
            if (!this.currentSprite.isRemoved()) {
                this.currentBox = this.currentSprite.getBox();
                // A bullet's health serves as its damage.
                int damage = this.currentSprite.getHealth();

                for (int j = 0; j < this.enemyList.size(); ++j) {
                    this.otherSprite = (Enemy) this.enemyList.elementAt(j);
                    // Inactive or dead enemies are skipped; hitBy decides the hit for the bullet's
                    // box and damage.
                    if (!this.otherSprite.isActive() || this.otherSprite.isDead() || !this.otherSprite.hitBy(this.currentBox, damage)) {
                        continue;
                    }

                    // A type 20 shot stays live without a spark after a hit, so it can still reach
                    // a building this frame; the break still limits it to the first enemy hit.
                    if (this.currentSprite.getType() != 20) {
                        if (this.currentSprite.getType() == 11) {
                            this.newEffect = newShotSprite(19, this.currentSprite.getX() - 15, this.currentSprite.getY() - 25, 0, 0, 0, false);
                        } else {
                            this.newEffect = newShotSprite(19, this.currentSprite.getX() - 10, this.currentSprite.getY() - 8, 0, 0, 0, false);
                        }

                        this.allSprites.addElement(this.newEffect);
                        this.effectList.addElement(this.newEffect);
                        this.currentSprite.remove();
                        this.currentSprite.kill();
                    }
                    break;
                }

                // A bullet that hit an enemy and was removed does not test buildings.
                if (!this.currentSprite.isRemoved()) {
                    for (int j = 0; j < this.buildingList.size(); ++j) {
                        this.hitBuilding = (Enemy) this.buildingList.elementAt(j);
                        if (this.hitBuilding.isActive() && this.hitBuilding.hitBy(this.currentBox, damage)) {
                            if (this.currentSprite.getType() != 20) {
                                if (this.currentSprite.getType() == 11) {
                                    this.newEffect = newShotSprite(19, this.currentSprite.getX() - 15, this.currentSprite.getY() - 25, 0, 0, 0, false);
                                } else {
                                    this.newEffect = newShotSprite(19, this.currentSprite.getX() - 10, this.currentSprite.getY(), 0, 0, 0, false);
                                }

                                this.allSprites.addElement(this.newEffect);
                                this.effectList.addElement(this.newEffect);
                                this.currentSprite.remove();
                                this.currentSprite.kill();
                            }
                            break;
                        }
                    }
                }
            }
        }

        // enemy bullets against the player, then against buildings
        for (int i = 0; i < this.enemyBulletList.size(); ++i) {
            this.currentSprite = (Enemy) this.enemyBulletList.elementAt(i);
            if (!this.currentSprite.isRemoved()) {
                this.currentBox = this.currentSprite.getBox();
                int damage = this.currentSprite.getHealth();

                for (int j = 0; j < this.playerList.size(); ++j) {
                    this.otherSprite = (Enemy) this.playerList.elementAt(j);
                    // Dead players are skipped, and type 19 bullets never lead to a spark or
                    // removal here.
                    if (this.otherSprite.isDead() || !this.otherSprite.hitBy(this.currentBox, damage) || this.currentSprite.getType() == 19) {
                        continue;
                    }

                    // Spark type by bullet type: 12 and 13 give 17, 14 and 15 give 18, 16 gives
                    // 19.
                    switch (this.currentSprite.getType()) {
                        case 12:
                        case 13:
                            this.newEffect = newShotSprite(17, this.currentSprite.getX() - 2, this.currentSprite.getY() - 5, 0, 0, 0, false);
                            break;
                        case 14:
                        case 15:
                            this.newEffect = newShotSprite(18, this.currentSprite.getX() - 2, this.currentSprite.getY() - 5, 0, 0, 0, false);
                            break;
                        case 16:
                            this.newEffect = newShotSprite(19, this.currentSprite.getX(), this.currentSprite.getY(), 0, 0, 0, false);
                    }

                    this.allSprites.addElement(this.newEffect);
                    this.effectList.addElement(this.newEffect);
                    this.currentSprite.remove();
                    this.currentSprite.kill();
                    break;
                }

                // Enemy bullets test buildings only when frameTick is 0 or 2.
                if (!this.currentSprite.isRemoved() && this.frameTick != 1) {
                    for (int j = 0; j < this.buildingList.size(); ++j) {
                        this.hitBuilding = (Enemy) this.buildingList.elementAt(j);
                        if (this.hitBuilding.isActive() && this.hitBuilding.hitBy(this.currentBox, damage) && this.currentSprite.getType() != 19) {
                            switch (this.currentSprite.getType()) {
                                case 12:
                                case 13:
                                    this.newEffect = newShotSprite(17, this.currentSprite.getX() - 2, this.currentSprite.getY() - 5, 0, 0, 0, false);
                                    break;
                                case 14:
                                case 15:
                                    this.newEffect = newShotSprite(17, this.currentSprite.getX() - 2, this.currentSprite.getY() - 5, 0, 0, 0, false);
                                    break;
                                case 16:
                                    this.newEffect = newShotSprite(19, this.currentSprite.getX(), this.currentSprite.getY(), 0, 0, 0, false);
                            }

                            this.allSprites.addElement(this.newEffect);
                            this.effectList.addElement(this.newEffect);
                            this.currentSprite.remove();
                            this.currentSprite.kill();
                            break;
                        }
                    }
                }
            }
        }

        // Dead sprites are dropped from each list; the index steps back after a removal so the
        // element that moved into its place is not skipped.
        for (int i = 0; i < this.buildingList.size(); ++i) {
            if (((Enemy) this.buildingList.elementAt(i)).isDead()) {
                this.buildingList.removeElementAt(i);
                --i;
            }
        }

        for (int i = 0; i < this.playerBulletList.size(); ++i) {
            if (((Enemy) this.playerBulletList.elementAt(i)).isDead()) {
                this.playerBulletList.removeElementAt(i);
                --i;
            }
        }

        for (int i = 0; i < this.enemyBulletList.size(); ++i) {
            if (((Enemy) this.enemyBulletList.elementAt(i)).isDead()) {
                this.enemyBulletList.removeElementAt(i);
                --i;
            }
        }

        for (int i = 0; i < this.enemyList.size(); ++i) {
            if (((Enemy) this.enemyList.elementAt(i)).isDead()) {
                this.enemyList.removeElementAt(i);
                --i;
            }
        }

        for (int i = 0; i < this.effectList.size(); ++i) {
            if (((Enemy) this.effectList.elementAt(i)).isDead()) {
                this.effectList.removeElementAt(i);
                --i;
            }
        }

        for (int i = 0; i < this.items.size(); ++i) {
            if (((Enemy) this.items.elementAt(i)).isDead()) {
                this.items.removeElementAt(i);
                --i;
            }
        }

        // The draw list is rebuilt every frame. Buildings, players, enemies and items go in
        // through sorted insertion; effects are appended in list order.
        this.drawOrder.removeAllElements();

        // Only active buildings and enemies are drawn; players and items are always inserted.
        for (int i = 0; i < this.buildingList.size(); ++i) {
            if (((Enemy) this.buildingList.elementAt(i)).isActive()) {
                insertDrawOrder((Enemy) this.buildingList.elementAt(i));
            }
        }

        for (int i = 0; i < this.playerList.size(); ++i) {
            insertDrawOrder((Enemy) this.playerList.elementAt(i));
        }

        for (int i = 0; i < this.enemyList.size(); ++i) {
            if (((Enemy) this.enemyList.elementAt(i)).isActive()) {
                insertDrawOrder((Enemy) this.enemyList.elementAt(i));
            }
        }

        for (int i = 0; i < this.effectList.size(); ++i) {
            this.drawOrder.addElement(this.effectList.elementAt(i));
        }

        for (int i = 0; i < this.items.size(); ++i) {
            insertDrawOrder((Enemy) this.items.elementAt(i));
        }

        // A sprite leaves allSprites once its dead tick count passes 1; until then it still gets
        // update calls.
        for (int i = 0; i < this.allSprites.size(); ++i) {
            if (((Enemy) this.allSprites.elementAt(i)).getDeadTicks() > 1) {
                this.allSprites.removeElementAt(i);
                --i;
            } else {
                ((Enemy) this.allSprites.elementAt(i)).update();
            }
        }

        if (this.player != null && this.player.getHealth() > 0) {
            // The view centres horizontally on the player and is then clamped to the map: a player
            // at x 50 gives -70, which becomes 0.
            this.cameraX = this.player.getX() - 120;
            // Vertically the view follows only upward while up is held: with the player at y 1000
            // and cameraY 900, the target is 1000 + 148 - 320 = 828, and since 900 >= 828 cameraY
            // becomes 828.
            if (this.player.input.up && this.cameraY >= this.player.getY() + 148 - 320) {
                this.cameraY = this.player.getY() + 148 - 320;
            }

            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX > this.level.getWidth() - 240) {
                this.cameraX = this.level.getWidth() - 240;
            }

            // cameraY stays between 10 and the map height minus 320.
            if (this.cameraY <= 10) {
                this.cameraY = 10;
            } else if (this.cameraY > this.level.getHeight() - 320) {
                this.cameraY = this.level.getHeight() - 320;
            }

            // Near the top edge (cameraY 30 or less), holding down moves the view down so the
            // player sits 232 px below its top; a player at y 300 with cameraY 20 gives 68.
            if (this.cameraY <= 30 && this.player.input.down && this.cameraY <= this.player.getY() + 88 - 320) {
                this.cameraY = this.player.getY() + 88 - 320;
            }

            // keep the player inside the visible area
            int playerX = this.player.getX();
            int playerY = this.player.getY();
            if (playerX < this.cameraX) {
                playerX = this.cameraX;
            } else if (playerX > this.cameraX + 240 - 20) {
                playerX = this.cameraX + 240 - 20;
            }

            if (playerY < this.cameraY) {
                playerY = this.cameraY;
            } else if (playerY > this.cameraY + 320 - 64) {
                playerY = this.cameraY + 320 - 64;
            }

            this.level.scrollX = this.cameraX;
            this.level.scrollY = this.cameraY;
            this.player.setPosition(playerX, playerY);
        }

        if (this.player != null && this.player.getHealth() > 0) {
            Enemy candidate;
            // Each map id either loads its next part when the player's base y drops under 72 (70
            // on map 6), with maps 4, 6 and 8 also requiring their boss down, or finishes the
            // level once its boss has stayed at 0 health for a while. Until a boss is found, the
            // search by spawn slot repeats every frame.
            switch (levelMap[this.game.getChapter()][this.game.getPart()]) {
                case 0:
                    // Map 0 leads straight to map 1 with stats saved and no results screen.
                    if (this.player.getBaseY() < 72) {
                        this.game.setChapter(0);
                        this.game.setPart(1);
                        saveStats();
                        startLoading();
                    }
                    break;
                case 1:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 44) {
                                this.bossSprite = candidate;
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.bossTimer++ > 30) {
                        // The post-increment compares the old value, so the level finishes on the
                        // 32nd frame the boss is active at 0 health, and on the 37th on map 9 with
                        // its limit of 35.
                        this.bossTimer = 0;
                        finishLevel();
                    }
                    break;
                case 2:
                    if (this.player.getBaseY() < 72) {
                        this.game.setChapter(1);
                        this.game.setPart(1);
                        saveStats();
                        startLoading();
                    }
                    break;
                case 3:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 24) {
                                this.bossSprite = candidate;
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.bossTimer++ > 30) {
                        this.bossTimer = 0;
                        finishLevel();
                    }
                    break;
                case 4:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 22) {
                                this.bossSprite = candidate;
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.player.getBaseY() < 72) {
                        this.game.setChapter(2);
                        this.game.setPart(1);
                        saveStats();
                        startLoading();
                    }
                    break;
                case 5:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 2) {
                                this.bossSprite = candidate;
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.bossTimer++ > 30) {
                        this.bossTimer = 0;
                        finishLevel();
                    }
                    break;
                case 6:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 13) {
                                this.bossSprite = candidate;
                                // Maps 6, 7 and 8 raise their boss's health once when it is found:
                                // 800 here, 1000 on the other two.
                                this.bossSprite.setHealth(this.bossSprite.getHealth() + 800);
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.player.getBaseY() < 70) {
                        this.game.setChapter(3);
                        this.game.setPart(1);
                        saveStats();
                        startLoading();
                    }
                    break;
                case 7:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 15) {
                                this.bossSprite = candidate;
                                this.bossSprite.setHealth(this.bossSprite.getHealth() + 1000);
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.bossTimer++ > 30) {
                        this.bossTimer = 0;
                        finishLevel();
                    }
                    break;
                case 8:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 12) {
                                this.bossSprite = candidate;
                                this.bossSprite.setHealth(this.bossSprite.getHealth() + 1000);
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.player.getBaseY() < 72) {
                        this.game.setChapter(4);
                        this.game.setPart(1);
                        saveStats();
                        startLoading();
                    }
                    break;
                case 9:
                    if (this.bossSprite == null) {
                        for (int i = 0; i < this.enemyList.size(); ++i) {
                            candidate = (Enemy) this.enemyList.elementAt(i);
                            if (candidate.getSpawnSlot() == 11) {
                                this.bossSprite = candidate;
                                break;
                            }
                        }
                    } else if (this.bossSprite.isActive() && this.bossSprite.getHealth() <= 0 && this.bossTimer++ > 35) {
                        this.bossTimer = 0;
                        finishLevel();
                    }
            }
        }

        // About 33 frames after death, difficulty 3 with more than one life respawns in place at the
        // cost of a life. Otherwise the revive dialog opens in state 34. The state == 29 check
        // keeps the dialog from being opened again while it is showing.
        if (this.player != null && this.player.getHealth() <= 0 && this.state == 29 && this.player.getLives() > 0) {
            ++this.deathTimer;
            if (this.deathTimer > 32) {
                if (this.game.getDifficulty() == 3 && this.player.getLives() > 1) {
                    this.player.setLives(this.player.getLives() - 1);
                    respawnPlayer();
                    return;
                }

                if (this.emptyBox == null) {
                    this.emptyBox = new WindowFrame(0, 0, 0, 0);
                }

                this.timeout = false;
                this.timer = 0;
                this.state = 34;
                if (this.dialog == null) {
                    this.dialog = new SmsDialog(this.game);
                    this.dialog.init();
                }

                this.resurrectLabel = "Resurrect character";
                this.dialog.sendSms("02", "2");
                this.dialog.showConfirm(this.resurrectLabel);
            }
        }

        // No lives left: the player is dropped and the game-over transition starts; playing false
        // stops the HUD and gameplay input.
        if (this.player != null && this.player.getHealth() <= 0 && this.player.getLives() <= 0) {
            this.timeout = false;
            this.timer = 0;
            this.player = null;
            this.state = 35;
            this.animPhase = 0;
            this.coverSize = 0;
            this.playing = false;
        }

    }

    /**
     * Map first, then the draw list in order, then bullets, which are not in the draw list and so
     * appear above everything else.
     */
    private void paintWorld(Graphics g) {
        this.level.draw(g);
        int count = this.drawOrder.size();

        for (int i = 0; i < count; ++i) {
            ((Enemy) this.drawOrder.elementAt(i)).paint(g);
        }

        count = this.playerBulletList.size();

        for (int i = 0; i < count; ++i) {
            ((Enemy) this.playerBulletList.elementAt(i)).paint(g);
        }

        count = this.enemyBulletList.size();

        for (int i = 0; i < count; ++i) {
            ((Enemy) this.enemyBulletList.elementAt(i)).paint(g);
        }

    }

    /**
     * Draws the health panel, weapon slots, health bar and bombs along the bottom; needs the HUD
     * images and positions from finishLoading and a non-null player.
     */
    private void paintHud(Graphics g) {
        if (this.player.getHealth() > 0) {
            g.drawImage(this.healthLeft, 0, 320 - this.healthLeft.getHeight(), 0);
            g.drawImage(this.healthRight, 240 - this.healthRight.getWidth(), 320 - this.healthRight.getHeight(), 0);
        }

        g.drawImage(this.hudIcons[1], this.hudX[3], this.hudY[3], 0);
        g.drawImage(this.hudIcons[1], this.hudX[4], this.hudY[4], 0);
        g.drawImage(this.hudIcons[0], this.hudX[0], this.hudY[0], 0);
        // The power icon sits in the right slot. A shotgun or rocket not owned on the canvas
        // blinks on odd warningTick once its power time is 20 or less; an owned one stays solid.
        switch (this.player.getPowerType()) {
            case 1:
                if (!this.game.hasShotgun() && this.player.getPowerTimer() <= 20) {
                    if (this.warningTick % 2 == 1) {
                        g.drawImage(this.shotgunIcon, this.hudX[4] + this.hudIcons[1].getWidth() / 2 - this.shotgunIcon.getWidth() / 2, this.hudY[4] + this.hudIcons[1].getHeight() / 2 - this.shotgunIcon.getHeight() / 2 + 1, 0);
                    }
                    break;
                }

                g.drawImage(this.shotgunIcon, this.hudX[4] + this.hudIcons[1].getWidth() / 2 - this.shotgunIcon.getWidth() / 2, this.hudY[4] + this.hudIcons[1].getHeight() / 2 - this.shotgunIcon.getHeight() / 2 + 1, 0);
                break;
            case 2:
                if (!this.game.hasRocket() && this.player.getPowerTimer() <= 20 && this.warningTick % 2 != 1) {
                    break;
                }

                g.drawImage(this.rocketIcon, this.hudX[4] + this.hudIcons[1].getWidth() / 2 - this.shotgunIcon.getWidth() / 2, this.hudY[4] + this.hudIcons[1].getHeight() / 2 - this.shotgunIcon.getHeight() / 2 + 2, 0);
                break;
            default:
                break;
        }

        g.setColor(16711680);
        // The bar frame blinks once health is at most maxHealth / 10 * 3: a maximum of 125 gives
        // 12 * 3 = 36.
        if (this.player.getHealth() <= this.player.getMaxHealth() / 10 * 3 && this.alarmTick % 2 == 1) {
            g.drawRect(this.barFrameX, this.barFrameY, 143, 6);
        }

        if (this.player.getHealth() > 0) {
            g.setColor(3318552);
            // Bar length is health * 145 / maxHealth, so 60 of 120 gives 72 px; four lines of
            // different colours make it 4 px tall.
            g.drawLine(this.barX, this.barY, this.barX + this.player.getHealth() * 145 / this.player.getMaxHealth(), this.barY);
            g.setColor(9238572);
            g.drawLine(this.barX, this.barY + 1, this.barX + this.player.getHealth() * 145 / this.player.getMaxHealth(), this.barY + 1);
            g.setColor(5430285);
            g.drawLine(this.barX, this.barY + 2, this.barX + this.player.getHealth() * 145 / this.player.getMaxHealth(), this.barY + 2);
            g.setColor(3318552);
            g.drawLine(this.barX, this.barY + 3, this.barX + this.player.getHealth() * 145 / this.player.getMaxHealth(), this.barY + 3);
        }

        // One bomb icon per held bomb, spaced by the icon width plus 1.
        for (int i = 0; i < this.player.getBombs(); ++i) {
            g.drawImage(this.bombIcon, this.bombX + i * (this.bombIcon.getWidth() + 1), this.bombY, 0);
        }
    }

    /**
     * true resumes play, false returns to the main menu.
     */
    private void resumeOrMenu() {
        if (this.confirmed) {
            this.state = 29;
        } else {
            returnToMenu();
        }

    }

    /**
     * The world is drawn under each pause sub-screen; the HUD shows only with the option list.
     */
    private void paintPause(Graphics g) {
        paintWorld(g);
        switch (this.subMenu) {
            case 0:
                paintHud(g);

                // Rows start at y 23 and are 2 px apart; the selected row uses the highlight box
                // and text colour.
                for (int i = 0; i < this.pauseItems.length; ++i) {
                    int rowY = 23 + i * (this.boxImages[0].getHeight() + 2);
                    if (this.menuIndex == i) {
                        g.drawImage(this.boxImages[1], 240 - this.boxImages[1].getWidth() >> 1, rowY, 0);
                        RichText.drawString(this.pauseItems[this.menuIndex], 240 - Util.cjkCharWidth * this.pauseItems[this.menuIndex].length() >> 1, rowY + (this.boxImages[1].getHeight() - Util.cjkCharWidth >> 1), 0, 41215, g);
                    } else {
                        g.drawImage(this.boxImages[0], 240 - this.boxImages[0].getWidth() >> 1, rowY, 0);
                        RichText.drawString(this.pauseItems[i], 240 - Util.cjkCharWidth * this.pauseItems[i].length() >> 1, rowY + (this.boxImages[0].getHeight() - Util.cjkCharWidth >> 1), 0, 1737851, g);
                    }
                }
                break;
            case 1:
                paintWorld(g);
                paintSettings(g);
                break;
            case 2:
                paintHelp(g);
        }

    }

    /**
     * Loads the shop assets once and resets the quantity and layout each level. shopImages 0 to 4
     * are the icons of the five items in menu order; 5 to 8 are row frames.
     */
    private void loadShop() {
        if (this.shopImages == null) {
            this.shopImages = new Image[9];
            this.shopImages[0] = Util.loadImage("/ui/shop/0.png");
            this.shopImages[1] = Util.loadImage("/animimg/34/0.png");
            this.shopImages[2] = Util.loadImage("/animimg/35/0.png");
            this.shopImages[3] = Util.loadImage("/ui/shop/1.png");
            this.shopImages[4] = Util.loadImage("/ui/shop/2.png");

            for (int i = 5; i < 9; ++i) {
                this.shopImages[i] = Util.loadImage("/ui/shop/" + i + ".png");
            }
        }

        if (this.arrowImages == null) {
            this.arrowImages = new Image[2];
            this.arrowImages[0] = Util.loadImage("/arrow/0.png");
            this.arrowImages[1] = Util.loadImage("/arrow/1.png");
        }

        // The no-gold text is set on every load; the other texts are built once.
        this.lackOfGoldText = "Lack of Gold";
        if (this.shopTitles == null) {
            this.shopTitles = new String[5][3];
            this.shopTitles[0][0] = "\u2605 Honor Gold";
            this.shopTitles[0][1] = "2000 Gold for 2 Yuan";
            this.shopTitles[0][2] = "Purchase variety";
            this.shopTitles[1][0] = "\u2605 Cluster";
            this.shopTitles[1][1] = "A Gold of 200 Honor";
            this.shopTitles[1][2] = "Max 5 hold";
            this.shopTitles[2][0] = "\u2605 First Aid";
            this.shopTitles[2][1] = "Gold Price 1000";
            this.shopTitles[2][2] = "Full Strength";
            this.shopTitles[3][0] = "\u2605 Shotgun";
            this.shopTitles[3][1] = "Shotgun unlimited ammo";
            this.shopTitles[3][2] = "Gold Price 1000";
            this.shopTitles[4][0] = "\u2605 Rocket";
            this.shopTitles[4][1] = "Rocket ammo";
            this.shopTitles[4][2] = "Gold Price 1000";
        }

        if (this.purchaseMessages == null) {
            this.purchaseMessages = new String[5][2];
            this.purchaseMessages[1][0] = "Purchased";
            this.purchaseMessages[1][1] = "Clusters";
            this.purchaseMessages[2][0] = "Hey there!";
            this.purchaseMessages[2][1] = "Strength restored";
            this.purchaseMessages[3][0] = "Shotgun package";
            this.purchaseMessages[3][1] = "";
            this.purchaseMessages[4][0] = "Received Rocket";
            this.purchaseMessages[4][1] = "";
        }

        if (this.alreadyOwnedMessages == null) {
            this.alreadyOwnedMessages = new String[5][2];
            this.alreadyOwnedMessages[1][0] = "Bombs Maxed";
            this.alreadyOwnedMessages[1][1] = "";
            this.alreadyOwnedMessages[2][0] = "Full Strength";
            this.alreadyOwnedMessages[2][1] = "No need for med kit";
            this.alreadyOwnedMessages[3][0] = "Already have";
            this.alreadyOwnedMessages[3][1] = "";
            this.alreadyOwnedMessages[4][0] = "Already have";
            this.alreadyOwnedMessages[4][1] = "";
        }

        if (this.goldOfferLabel == null) {
            this.goldOfferLabel = "2000 Gold";
        }

        // Layout from frame image 5: one 40 px high gives coinY 22 + 20 = 42 and rowSpacing 55,
        // the distance between the three visible rows.
        this.purchaseCount = 1;
        this.shopX = 120;
        this.shopY = 22;
        this.coinX = (240 - this.shopImages[5].getHeight() >> 1) - 50;
        this.coinY = this.shopY + this.shopImages[5].getHeight() / 2;
        this.rowSpacing = this.shopImages[5].getHeight() + 15;
    }

    /**
     * Draws the world, then per mode: browse shows the selected item's description, message mode
     * shows the purchase outcome, and dialog mode draws only the dialog.
     */
    private void paintShop(Graphics g) {
        paintWorld(g);
        switch (this.shopMode) {
            case 0: {
                // The info box holds three text rows; with cjkCharWidth 12, infoHeight is 3 * 14 +
                // 10 = 52. The list box fills the space above it, leaving room for the HUD icon
                // height.
                int infoHeight = 3 * (Util.cjkCharWidth + 2) + 10;
                int listHeight = 320 - this.hudIcons[0].getHeight() - infoHeight - 20 - 2;
                int infoY = 320 - this.hudIcons[0].getHeight() - infoHeight - 20 + 20;
                WindowFrame.drawBox(g, 10, 10, 220, listHeight, 2298191, 15884970);
                WindowFrame.drawBox(g, 10, infoY - 10, 220, infoHeight + 10, 2298191, 15884970);
                paintShopItems(g);

                for (int i = 0; i < 3; ++i) {
                    if (i == 0) {
                        RichText.drawString(this.shopTitles[this.menuIndex][0], 13 + (220 - this.shopTitles[this.menuIndex][0].length() * Util.cjkCharWidth >> 1), infoY - 5, 0, 16039168, g);
                    } else {
                        RichText.drawString(this.shopTitles[this.menuIndex][i], 16, infoY + 4 + i * (Util.cjkCharWidth + 2), 0, 41215, g);
                    }
                }
                break;
            }
            case 1: {
                int infoHeight = 3 * (Util.cjkCharWidth + 2) + 10;
                int listHeight = 320 - this.hudIcons[0].getHeight() - infoHeight - 20 - 2;
                int infoY = 320 - this.hudIcons[0].getHeight() - infoHeight - 20 + 20;
                WindowFrame.drawBox(g, 10, 10, 220, listHeight, 2298191, 15884970);
                WindowFrame.drawBox(g, 10, infoY - 10, 220, infoHeight + 10, 2298191, 15884970);
                paintShopItems(g);

                for (int i = 0; i < 2; ++i) {
                    // Only the first set flag produces text; the loop draws its two message lines.
                    if (this.slotsFull) {
                        RichText.drawString(this.alreadyOwnedMessages[this.menuIndex][i], 13, infoY + 5 + i * Util.lineHeight, 0, 41215, g);
                    } else if (this.noGold) {
                        RichText.drawString(this.lackOfGoldText, 240 - Util.cjkCharWidth * this.lackOfGoldText.length() >> 1, infoY + (infoHeight - Util.cjkCharWidth >> 1), 0, 41215, g);
                    } else if (this.purchased && this.menuIndex != 1) {
                        RichText.drawString(this.purchaseMessages[this.menuIndex][i], 13, infoY + 5 + i * Util.lineHeight, 0, 41215, g);
                    } else if (this.purchased && this.menuIndex == 1) {
                        // The bomb message joins its two parts around the quantity on one line.
                        RichText.drawString(this.purchaseMessages[1][0] + this.purchaseCount + this.purchaseMessages[1][1], 13, infoY + 5 + 0 * Util.lineHeight, 0, 41215, g);
                    }
                }
                break;
            }
            case 2:
                this.dialog.paint(g);
        }

    }

    /**
     * Draws the three-row carousel: previous item, selected item in the middle, next item, with
     * bouncing arrows above and below.
     */
    private void paintShopItems(Graphics g) {
        g.drawImage(this.arrowImages[0], 240 - this.arrowImages[0].getWidth() >> 1, 14 - this.arrowOffset, 0);
        g.drawImage(this.arrowImages[1], 240 - this.arrowImages[0].getWidth() >> 1, 90 + this.arrowOffset, 0);
        g.setColor(16711935);
        // The selection frame grows by arrowOffset on every side, so it pulses with the arrows.
        g.drawRect(16 - this.arrowOffset, this.shopY + this.rowSpacing - 4 - this.arrowOffset, 206 + this.arrowOffset + this.arrowOffset, this.shopImages[2].getHeight() + 4 + this.arrowOffset + this.arrowOffset);
        // Neighbours wrap over all five items without the ownership skip used by navigation.
        int prev = this.menuIndex - 1;
        if (prev < 0) {
            prev = 4;
        }

        int next = this.menuIndex + 1;
        if (next >= 5) {
            next = 0;
        }

        // A row whose weapon is already owned gets a frame built from images 8, 7 and 6; other
        // rows use image 5, and the middle row image 6.
        if (prev == 3 && this.game.hasShotgun() || prev == 4 && this.game.hasRocket()) {
            g.drawImage(this.shopImages[8], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2, this.coinY - this.shopImages[8].getHeight() / 2, 0);
            g.drawImage(this.shopImages[7], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2 + 3, this.coinY - this.shopImages[8].getHeight() / 2 + 4, 0);
            g.drawImage(this.shopImages[6], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2 + 3 + this.shopImages[7].getWidth(), this.coinY - this.shopImages[8].getHeight() / 2 + 4, 0);
        } else {
            g.drawImage(this.shopImages[5], this.shopX + 30, this.shopY, 0);
        }

        if (this.menuIndex == 3 && this.game.hasShotgun() || this.menuIndex == 4 && this.game.hasRocket()) {
            g.drawImage(this.shopImages[8], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2, this.coinY - this.shopImages[8].getHeight() / 2 + this.rowSpacing, 0);
            g.drawImage(this.shopImages[7], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2 + 3, this.coinY - this.shopImages[8].getHeight() / 2 + 4 + this.rowSpacing, 0);
            g.drawImage(this.shopImages[6], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2 + 3 + this.shopImages[7].getWidth(), this.coinY - this.shopImages[8].getHeight() / 2 + 4 + this.rowSpacing, 0);
        } else {
            g.drawImage(this.shopImages[6], this.shopX + 30, this.shopY + this.rowSpacing, 0);
        }

        if (next == 3 && this.game.hasShotgun() || next == 4 && this.game.hasRocket()) {
            g.drawImage(this.shopImages[8], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2, this.coinY - this.shopImages[8].getHeight() / 2 + this.rowSpacing + this.rowSpacing, 0);
            g.drawImage(this.shopImages[7], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2 + 3, this.coinY - this.shopImages[8].getHeight() / 2 + 4 + this.rowSpacing + this.rowSpacing, 0);
            g.drawImage(this.shopImages[6], 30 + this.shopX + this.shopImages[5].getWidth() / 2 - this.shopImages[8].getWidth() / 2 + 3 + this.shopImages[7].getWidth(), this.coinY - this.shopImages[8].getHeight() / 2 + 4 + this.rowSpacing + this.rowSpacing, 0);
        } else {
            g.drawImage(this.shopImages[5], this.shopX + 30, this.shopY + this.rowSpacing + this.rowSpacing, 0);
        }

        // The gold balance is printed beside whichever row shows item 0; with the bomb item in the
        // middle, that row shows the quantity.
        switch (prev) {
            case 0:
                g.setColor(16777215);
                g.setFont(Util.font);
                g.drawString(": " + this.game.getGold(), this.coinX - this.shopImages[0].getWidth() / 2 + this.shopImages[0].getWidth() + 10, this.coinY - this.shopImages[0].getHeight() / 2, 0);
                break;
            default:
                break;
        }

        switch (this.menuIndex) {
            case 0:
                g.setColor(16777215);
                g.setFont(Util.font);
                g.drawString(": " + this.game.getGold(), this.coinX - this.shopImages[0].getWidth() / 2 + this.shopImages[0].getWidth() + 10, this.shopY + this.rowSpacing, 0);
                break;
            case 1:
                RichText.drawString("X " + this.purchaseCount, this.coinX - this.shopImages[1].getWidth() / 2 + this.shopImages[1].getWidth() + 8, this.coinY - this.shopImages[1].getHeight() / 2 + this.rowSpacing, 0, 16039168, g);
                break;
            default:
                break;
        }

        switch (next) {
            case 0:
                g.setColor(16777215);
                g.setFont(Util.font);
                g.drawString(": " + this.game.getGold(), this.coinX - this.shopImages[0].getWidth() / 2 + this.shopImages[0].getWidth() + 10, this.coinY - this.shopImages[0].getHeight() / 2 + this.rowSpacing + this.rowSpacing, 0);
                break;
            default:
                break;
        }

        // Item icons are centred on coinX, one per row.
        g.drawImage(this.shopImages[prev], this.coinX - this.shopImages[prev].getWidth() / 2, this.coinY - this.shopImages[prev].getHeight() / 2, 0);
        g.drawImage(this.shopImages[this.menuIndex], this.coinX - this.shopImages[this.menuIndex].getWidth() / 2, this.coinY - this.shopImages[this.menuIndex].getHeight() / 2 + this.rowSpacing, 0);
        g.drawImage(this.shopImages[next], this.coinX - this.shopImages[next].getWidth() / 2, this.coinY - this.shopImages[next].getHeight() / 2 + this.rowSpacing + this.rowSpacing, 0);
    }

    /**
     * Computes the elapsed time and rank, then shows the results screen (33) and frees the
     * animation images.
     */
    private void finishLevel() {
        if (this.boxImages == null) {
            this.boxImages = new Image[4];

            for (int i = 0; i < 4; ++i) {
                this.boxImages[i] = Util.loadImage("/ui/box/" + i + ".png");
            }
        }

        if (this.emptyBox == null) {
            this.emptyBox = new WindowFrame(0, 0, 0, 0);
        }

        // Chapters 0 to 2 name the map; later chapters keep the previous name.
        switch (this.game.getChapter()) {
            case 0:
                this.mapName = "Hills";
                break;
            case 1:
                this.mapName = "Plain";
                break;
            case 2:
                this.mapName = "Base";
        }

        // Example: 4000 s gives 1 hour, 4000 / 60 - 60 = 6 minutes and 4000 - 3600 - 360 = 40
        // seconds. totalSeconds leaves out the hours, and every rank row also requires zero hours.
        this.endTime = Util.getTimeSlot();
        this.elapsedTime = this.endTime - this.startTime;
        this.elapsedHours = this.elapsedTime / 3600L;
        this.elapsedMinutes = this.elapsedTime / 60L - this.elapsedHours * 60L;
        this.elapsedSeconds = this.elapsedTime - this.elapsedHours * 3600L - this.elapsedMinutes * 60L;
        this.totalSeconds = this.elapsedMinutes * 60L + this.elapsedSeconds;
        // Ranks are tried from S down to C, and the first row that matches wins. A row matches
        // when the time is under that row's limit and the score is below its low bound or above
        // its high bound. For example, chapter 0 finished in 100 s with score 13000 fails row S (100
        // is not under 90) but matches row A (100 is under 120 and 13000 is over 11300). A score
        // exactly equal to a bound never matches that row. Any run of an hour or more gets D.
        if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][0] && this.score < scoreLimits[this.game.getChapter()][0][0]) {
            this.rank = "S";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][0] && this.score > scoreLimits[this.game.getChapter()][0][1]) {
            this.rank = "S";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][1] && this.score < scoreLimits[this.game.getChapter()][1][0]) {
            this.rank = "A";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][1] && this.score > scoreLimits[this.game.getChapter()][1][1]) {
            this.rank = "A";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][2] && this.score < scoreLimits[this.game.getChapter()][2][0]) {
            this.rank = "B";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][2] && this.score > scoreLimits[this.game.getChapter()][2][1]) {
            this.rank = "B";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][3] && this.score < scoreLimits[this.game.getChapter()][3][0]) {
            this.rank = "C";
        } else if (this.elapsedHours == 0L && this.totalSeconds < timeLimits[this.game.getChapter()][3] && this.score > scoreLimits[this.game.getChapter()][3][1]) {
            this.rank = "C";
        } else {
            this.rank = "D";
        }

        // Resets the results blink and the 16-tick key gate.
        this.blinkPhase = 0;
        this.timer = 0;
        this.timeout = false;
        this.state = 33;
        this.animFrames = null;
        System.gc();
    }

    /**
     * Back to play with the death countdown cleared.
     */
    private void resumeGame() {
        this.deathTimer = 0;
        this.state = 29;
    }

    /**
     * Full health and a fresh state. Below difficulty 3, or on it when lives are back to 3, the
     * score gains one point and the player gets a short invincibility.
     */
    private void respawnPlayer() {
        this.player.setHealth(this.player.getMaxHealth());
        if (this.game.getDifficulty() != 3 || this.player.getLives() == 3) {
            ++this.score;
            this.player.setInvincibleTicks(5);
        }

        this.player.setState(0, 4);
        this.deathTimer = 0;
        this.game.setBlinking(true);
    }

    /**
     * Phase 0 draws the world under a grid of growing squares; phase 1 draws the game-over text.
     */
    private void paintTransition(Graphics g) {
        switch (this.animPhase) {
            case 0:
                paintWorld(g);
                g.setColor(16711680);

                // A grid of 24 by 32 squares 10 px apart; each side is coverSize, so at 10 they
                // meet and cover the 240 by 320 area, and they grow to 16.
                for (int col = 0; col < 24; ++col) {
                    for (int row = 0; row < 32; ++row) {
                        g.fillRect(col * 10, row * 10, this.coverSize, this.coverSize);
                    }
                }
                break;
            case 1:
                g.setColor(0);
                g.drawString("Game Over", 240 - (Util.cjkCharWidth << 2) >> 1, 160, 20);
        }

    }

    private void toggleSound() {
        if (this.soundOn) {
            this.soundOn = false;
        } else {
            this.soundOn = true;
        }

    }

    /**
     * Clears score, kills and the time split and starts the clock used for the next rank.
     */
    private void resetStats() {
        this.score = 0;
        this.kills = 0;
        this.elapsedHours = 0L;
        this.elapsedMinutes = 0L;
        this.elapsedSeconds = 0L;
        this.startTime = Util.getTimeSlot();
    }

    /**
     * Called from outside this class; the total feeds the results screen and the rank.
     */
    public final void addScore(int points) {
        this.score += points;
    }

    /**
     * Counts one kill per call for the results screen.
     */
    public final void addKill(int points) {
        ++this.kills;
    }

    /**
     * Copies the player's lives, health, power and bombs to the canvas and then calls
     * finishSession; needs a non-null player.
     */
    private void saveStats() {
        this.game.setLives(this.player.getLives());
        this.game.setHealth(this.player.getHealth());
        this.game.setPowerType(this.player.getPowerType());
        this.game.setPowerTimer(this.player.getPowerTimer());
        this.game.setBombs(this.player.getBombs());
        this.game.finishSession();
    }

    /**
     * Current view origin, read by code outside this class.
     */
    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    public final GameCanvas getGame() {
        return this.game;
    }

    public final Enemy getPlayer() {
        return this.player;
    }

    /**
     * The lists are replaced at load step 9 and set to null by showMainMenu, so a reference kept
     * across a load points at the old level.
     */
    public final Vector getItems() {
        return this.items;
    }

    public final Vector getBuildings() {
        return this.buildingList;
    }

    public final Vector getEffects() {
        return this.effectList;
    }

    public final Vector getEnemyBullets() {
        return this.enemyBulletList;
    }

    public final Vector getPlayerBullets() {
        return this.playerBulletList;
    }

    public final Vector getEnemies() {
        return this.enemyList;
    }

    public final Vector getAllSprites() {
        return this.allSprites;
    }

    /**
     * The direction is half the unit's frame count, so 12 gives 6. Role 2 goes to the
     * player list and becomes player; if several units have role 2, the last one is kept as
     * player.
     */
    private void buildEnemies() {
        Unit[] units = this.level.getUnits();

        for (int i = 0; i < this.level.getUnitCount(); i++) {
            int dir = units[i].frameCount >> 1;
            short role = units[i].role;
            short slot = units[i].slot;
            short type = units[i].type;
            short px = units[i].x;
            short py = units[i].y;
            // The unit's slot is passed as the second argument; buildings, items and shots pass
            // -1, -2 and -3, which none of the positive boss slots searched by updateGameplay
            // match.
            Enemy enemy = new Enemy(this, slot, type, px, py, 0, 0, dir, false);

            // role 2 marks the player unit
            if (role == 2) {
                this.allSprites.addElement(enemy);
                this.playerList.addElement(enemy);
                this.player = enemy;
            } else {
                this.allSprites.addElement(enemy);
                this.enemyList.addElement(enemy);
            }

            // The unit's activation row, drop data and both patterns with their lengths are copied
            // onto the sprite after it is listed.
            enemy.setActivationRow(units[i].activationRow);
            enemy.setDropRolls(units[i].dropCount);
            enemy.setPatternA(units[i].patternA);
            enemy.setPatternLen(units[i].patternACount);
            enemy.setDrops(units[i].drops);
            enemy.setPatternLenB(units[i].patternBCount);
            enemy.setPatternB(units[i].patternB);
        }

    }

    /**
     * Each building record gives its type and its position. The type is
     * offset by 21 into the animation ids, and its links become the drops it rolls when destroyed.
     */
    private void buildBuildings() {
        Building[] buildings = this.level.getBuildings();

        for (int i = 0; i < this.level.getBuildingCount(); i++) {
            short type = buildings[i].type;
            short x = buildings[i].x;
            short y = buildings[i].y;
            boolean isActiveStart = buildings[i].enabled;
            // Buildings get slot -1 and start active or not according to the record's enabled
            // flag.
            Enemy building = new Enemy(this, -1, type + 21, x, y, 0, 0, 0, isActiveStart);
            building.setDropRolls(buildings[i].linkCount);
            building.setDrops(buildings[i].links);
            this.allSprites.addElement(building);
            this.buildingList.addElement(building);
        }

    }

    /**
     * Items are created with slot -2, no velocity and no direction.
     */
    public final Enemy newItemSprite(int type, int x, int y) {
        return new Enemy(this, -2, type, x, y, 0, 0, 0, false);
    }

    /**
     * Shifts the spawn point by the offset for the requested type, so type 4 at (100, 200) starts
     * at (95, 195), and returns null for type 0 or any type outside 1 to 10. Every accepted type
     * creates a sprite of type 12 with slot -3 and the given velocity and direction.
     */
    public final Enemy newBulletSprite(int type, int x, int y, int dx, int dy, int dir, boolean flag) {
        switch (type) {
            case 0:
                return null;
            case 1:
            case 2:
            case 3:
                x -= 3;
                y -= 3;
                break;
            case 4:
                x -= 5;
                y -= 5;
                break;
            case 5:
                x -= 3;
                y -= 3;
                break;
            case 6:
            case 9:
                x -= 5;
                y -= 5;
                break;
            case 7:
            case 8:
                x -= 7;
                y -= 5;
                break;
            case 10:
                break;
            default:
                return null;
        }

        return new Enemy(this, -3, 12, x, y, dx, dy, dir, false);
    }

    /**
     * Creates a sprite of the given type with slot -3; updateGameplay uses it for hit sparks.
     */
    public final Enemy newShotSprite(int type, int x, int y, int dx, int dy, int dir, boolean flag) {
        return new Enemy(this, -3, type, x, y, dx, dy, dir, false);
    }

    /**
     * Collects the animation ids the level needs as strings: unit types with 7 and 8 swapped,
     * building types plus 21, then a fixed set added each time. Each id's frames load from image 0
     * upward in its folder, counted by animFrameCounts.
     */
    private void loadAnimations() {
        Vector animTypes = new Vector();
        Unit[] units = this.level.getUnits();

        int animId;
        int i;
        boolean animListed;
        for (i = 0; i < this.level.getUnitCount(); i++) {
            // animation folders 7 and 8 are swapped for units
            if (i == 0) {
                if (units[i].type == 8) {
                    animTypes.addElement("7");
                } else if (units[i].type == 7) {
                    animTypes.addElement("8");
                } else {
                    animTypes.addElement(String.valueOf(units[i].type));
                }
            }

            animListed = false;
            for (Enumeration e = animTypes.elements(); e.hasMoreElements(); ) {
                animId = Integer.parseInt((String) e.nextElement());
                if (units[i].type == animId) {
                    animListed = true;
                    break;
                }
            }

            if (!animListed) {
                if (units[i].type == 8) {
                    animTypes.addElement("7");
                } else if (units[i].type == 7) {
                    animTypes.addElement("8");
                } else {
                    animTypes.addElement(String.valueOf(units[i].type));
                }
            }
        }

        // Building ids are their type plus 21, the same offset buildBuildings uses, each added
        // once.
        Building[] buildings = this.level.getBuildings();

        for (i = 0; i < this.level.getBuildingCount(); i++) {
            animListed = false;

            for (Enumeration e = animTypes.elements(); e.hasMoreElements(); ) {
                animId = Integer.parseInt((String) e.nextElement());
                if (buildings[i].type + 21 == animId) {
                    animListed = true;
                    break;
                }
            }

            if (!animListed) {
                animTypes.addElement(String.valueOf(buildings[i].type + 21));
            }
        }

        // These ids are appended without the duplicate check used above.
        animTypes.addElement("9");
        animTypes.addElement("10");
        animTypes.addElement("11");
        animTypes.addElement("12");
        animTypes.addElement("17");
        animTypes.addElement("19");
        animTypes.addElement("32");
        animTypes.addElement("33");
        animTypes.addElement("35");
        i = 0;
        // animFrames and animIds stay index-aligned for getAnimFrames.
        this.animFrames = new Image[animTypes.size()][];
        this.animIds = new int[animTypes.size()];

        for (Enumeration e = animTypes.elements(); e.hasMoreElements(); ++i) {
            animId = Integer.parseInt((String) e.nextElement());
            this.animFrames[i] = new Image[animFrameCounts[animId]];
            this.animIds[i] = animId;

            for (int j = 0; j < animFrameCounts[animId]; ++j) {
                this.animFrames[i][j] = Util.loadImage("/animimg/" + animId + "/" + j + ".png");
            }
        }

        System.gc();
    }

    /**
     * Linear search of animIds for the requested id.
     */
    public final Image[] getAnimFrames(int type) {
        for (int i = 0; i < this.animIds.length; i++) {
            if (this.animIds[i] == type) {
                return this.animFrames[i];
            }
        }

        // An id that was not loaded falls back to the first listed animation.
        return this.animFrames[0];
    }

    // binary insertion keeping the draw list sorted by base y, then base x
    private void insertDrawOrder(Enemy sprite) {
        int size;
        if ((size = this.drawOrder.size()) == 0) {
            this.drawOrder.addElement(sprite);
        } else {
            // Fast paths: a sprite whose base y is at least the last one's is appended, and one at
            // most the first one's goes to the front, so ties at either end ignore base x.
            if (((Enemy) this.drawOrder.elementAt(size - 1)).getBaseY() <= sprite.getBaseY()) {
                this.drawOrder.addElement(sprite);
            } else if (sprite.getBaseY() <= ((Enemy) this.drawOrder.elementAt(0)).getBaseY()) {
                this.drawOrder.insertElementAt(sprite, 0);
            } else {
                int st = 0;
                int end = size - 1;
                int pos;

                Enemy sp;
                // The search keeps drawOrder[st] before the sprite and drawOrder[end] after it
                // until they are neighbours. Example with base y 10, 20, 30, 40 and a new 25: pos
                // 1 (20) moves st to 1, pos 2 (30) moves end to 2, pos is then 1 again, so the
                // sprite goes in at 2.
                for (pos = end + st >> 1; st != pos; pos = st + end >> 1) {
                    sp = (Enemy) this.drawOrder.elementAt(pos);
                    if (sprite.getBaseY() > sp.getBaseY()) {
                        st = pos;
                    } else if (sprite.getBaseY() >= sp.getBaseY()) {
                        if (sprite.getBaseY() == sp.getBaseY() && sprite.getBaseX() >= sp.getBaseX()) {
                            st = pos;
                        } else {
                            end = pos;
                        }
                    } else {
                        end = pos;
                    }
                }

                // end is the first element that sorts after the sprite.
                this.drawOrder.insertElementAt(sprite, end);
            }
        }
    }

    /**
     * Kills each enemy bullet; updateGameplay prunes the list itself.
     */
    public final void killEnemyBullets() {
        for (int i = 0; i < this.enemyBulletList.size(); ++i) {
            ((Enemy) this.enemyBulletList.elementAt(i)).kill();
        }

    }

    /**
     * Tests only map rects flagged by updateGameplay as overlapping the view rows, so rects off
     * screen never block.
     */
    public final boolean isClearOf(Rect box) {
        for (int i = 0; i < this.level.getRectCount(); ++i) {
            if (this.level.isRectFlagged(i) && this.level.getRects()[i].intersects(box)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Blocked by any active building whose hit box has positive width and intersects the box.
     */
    public final boolean isFree(Rect box) {
        for (int i = 0; i < this.buildingList.size(); ++i) {
            Enemy building = (Enemy) this.buildingList.elementAt(i);
            if (building.isActive() && building.getHitBox().width > 0 && box.intersects(building.getHitBox())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the ammo offer over the running game in state 92, creating the dialog and label on
     * first use; update handles the outcome.
     */
    public final void showAmmoPrompt() {
        if (this.dialog == null) {
            this.dialog = new SmsDialog(this.game);
            this.dialog.init();
        }

        if (this.unlimitedLabel == null) {
            this.unlimitedLabel = "Unlimited ammo";
        }

        if (this.emptyBox == null) {
            this.emptyBox = new WindowFrame(0, 0, 0, 0);
        }

        this.dialog.sendSms("03", "2");
        this.dialog.showConfirm(this.unlimitedLabel);
        this.timeout = false;
        this.timer = 0;
        this.state = 92;
    }
}
