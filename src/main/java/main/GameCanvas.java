package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameScreen;
import unnamed.MusicPlayer;
import unnamed.PayOrder;
import unnamed.RecordStoreUtil;
import unnamed.SaveData;
import unnamed.SaveData2;
import unnamed.SmsCodeResolver;
import unnamed.SmsSender;

/**
 * The full-screen canvas that runs the game: one frame takes the keys of the last frame, lets the
 * GameScreen handle them and update, then repaints it. It joins the screen to the saved game
 * values (SaveData) and to the SMS payment (SaveData2, SmsCodeResolver, SmsSender).
 *
 * Key masks: digit n is 1 << (n + 1), UP 8192, DOWN 16384, LEFT 32768, RIGHT 65536, FIRE
 * 131072, left soft key 262144, right soft key 524288.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // the game's own ids in the payment codes
    private static final String CP_ID = "317";
    private static final String GAME_ID = "052";
    private static final long FRAME_MILLIS = 66L;

    // keys as the key events leave them, and what went down and up since the last frame
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    // the keys of the last frame, read by the screen
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;

    private final GameMidlet midlet;
    private final GameScreen screen;
    private final SaveData saveData;
    private final SaveData2 smsData;
    private final SmsCodeResolver resolver;
    private final SmsSender smsSender;
    private String act;
    private PayOrder order;
    private volatile Thread loop;
    private boolean exited;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        saveData = new SaveData();
        smsData = new SaveData2(this);
        resolver = new SmsCodeResolver();
        smsSender = new SmsSender(null, null);
        resetKeyState();
        screen = new GameScreen(this);
        screen.enterState(0);
    }

    public void start() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void stop() {
        loop = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        while (loop == current) {
            long begin = System.currentTimeMillis();
            nextFrame();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 1L ? wait : 1L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the keys since the last frame become the last frame's keys, then the screen runs
     * and is painted.
     */
    void nextFrame() {
        synchronized (GameCanvas.class) {
            heldKeys = keysDown | keysPressed;
            pressedKeys = keysPressed;
            releasedKeys = keysReleased;
            keysPressed = 0;
            keysReleased = 0;
        }
        screen.handleInput();
        screen.update();
        // nothing is painted once the game has ended the MIDlet
        if (!exited) {
            repaint();
            serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        screen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (GameCanvas.class) {
            keysDown |= mask;
            keysPressed |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (GameCanvas.class) {
            keysDown &= ~mask;
            keysReleased |= mask;
        }
    }

    protected void hideNotify() {
        screen.setFocus(false);
    }

    protected void showNotify() {
        screen.setFocus(true);
    }

    private int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0 + 1);
        }
        // the soft keys as the phone sends them
        if (keyCode == -6) {
            return 262144;
        }
        if (keyCode == -7) {
            return 524288;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 8192;
            case DOWN:
                return 16384;
            case LEFT:
                return 32768;
            case RIGHT:
                return 65536;
            case FIRE:
                return 131072;
            default:
                return 0;
        }
    }

    public static boolean isHeldLastFrame(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static boolean isPressedLastFrame(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean isActionTriggered(int mask) {
        return isPressedLastFrame(mask);
    }

    public static boolean isReleasedLastFrame(int mask) {
        return (releasedKeys & mask) != 0;
    }

    public static boolean isAnyReleased() {
        return releasedKeys != 0;
    }

    public static void resetKeyState() {
        synchronized (GameCanvas.class) {
            keysDown = 0;
            keysPressed = 0;
            keysReleased = 0;
            heldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
        }
    }

    public static void showMessage(int id) {
        MusicPlayer.play(id, 100);
    }

    public static void clearMessage() {
        MusicPlayer.fadeOut(10);
    }

    /**
     * Whether a game has been saved: finishSession writes the record that Continue loads.
     */
    public static boolean checkResource() {
        RecordStoreUtil.open("soldier_n7370_d");
        boolean saved = RecordStoreUtil.load(1) != null;
        RecordStoreUtil.close();
        return saved;
    }

    public void requestExit() {
        exited = true;
        midlet.exit();
    }

    // the session: progress is reset for a new game, loaded for Continue and saved
    public void initSession() {
        saveData.reset();
    }

    public void startSession() {
        saveData.load();
    }

    public void finishSession() {
        saveData.save();
    }

    // chapter 0 to 4
    public void setStage(int chapter) {
        saveData.setCoins(chapter);
    }

    public int getCombo() {
        return saveData.getCoins();
    }

    // part 0 or 1 of the chapter
    public void setPart(int part) {
        saveData.setKills(part);
    }

    public int getStage() {
        return saveData.getKills();
    }

    // difficulty 0 to 3; mode 3 is the hardest
    public void setLives(int difficulty) {
        saveData.setSpeed(difficulty);
    }

    public int getDifficulty() {
        return saveData.getSpeed();
    }

    public int getMode() {
        return getDifficulty();
    }

    // the character row
    public void setDifficulty(int row) {
        saveData.setScore(row);
    }

    // the player's lives, health, power type, power timer and bombs
    public void setLevel(int lives) {
        saveData.setLevel(lives);
    }

    public int getStartScore() {
        return saveData.getLevel();
    }

    public void setVolume(int health) {
        saveData.setStage(health);
    }

    public int getStartHealth() {
        return saveData.getStage();
    }

    public void setBrightness(int powerType) {
        saveData.setBonus(powerType);
    }

    public int getPowerKind() {
        return saveData.getBonus();
    }

    public void setHighScore(int powerTimer) {
        saveData.setStreak(powerTimer);
    }

    public int getPowerDuration() {
        return saveData.getStreak();
    }

    public void setPlayerCount(int bombs) {
        saveData.setHealth(bombs);
    }

    public int getStartBombs() {
        return saveData.getHealth();
    }

    public void addGold(int amount) {
        saveData.addMoney(amount);
    }

    public int getGold() {
        return saveData.getMoney();
    }

    // owned weapons
    public void setShotgunOwned(boolean owned) {
        saveData.setMap(owned);
    }

    public boolean hasShotgun() {
        return saveData.isMap();
    }

    public boolean isPowerOneEnabled() {
        return hasShotgun();
    }

    public void setRocketOwned(boolean owned) {
        saveData.setItem(owned);
    }

    public boolean hasRocket() {
        return saveData.isItem();
    }

    public boolean isPowerTwoEnabled() {
        return hasRocket();
    }

    // paid unlocks of chapters 1 to 4
    public void enableVibration(boolean on) {
        saveData.setFirstRun(on);
    }

    public boolean isConnected() {
        return saveData.isFirstRun();
    }

    public void enableSound(boolean on) {
        saveData.setRated(on);
    }

    public boolean isBusy() {
        return saveData.isRated();
    }

    public void enableMusic(boolean on) {
        saveData.setBoss(on);
    }

    public boolean isExpired() {
        return saveData.isBoss();
    }

    public void enableHints(boolean on) {
        saveData.setCheat(on);
    }

    // the Autofire setting
    public void clearState() {
        saveData.toggleMusic();
    }

    public boolean isAutoSave() {
        return saveData.isMusicOn();
    }

    // set on a new game, so the player starts at full health
    public void setFlag(boolean newGame) {
        saveData.setHintShown(newGame);
    }

    public boolean isExtraHealth() {
        return saveData.isHintShown();
    }

    // the player blinks and takes no damage after a revive
    public void setTutorial(boolean blinking) {
        saveData.setTutorialDone(blinking);
    }

    public void setBlinking(boolean blinking) {
        saveData.setTutorialDone(blinking);
    }

    public boolean isBlinking() {
        return saveData.isTutorialDone();
    }

    // SMS payment: the order of one act, kept by SaveData2 in its record store
    public void setAccount(String act, String money) {
        this.act = act;
        smsData.load(act, money);
    }

    public void purchase(String money) {
        order = resolver.createOrder(CP_ID, GAME_ID, act, null, money);
    }

    public String getOrderId() {
        return order.getFreeDest();
    }

    public String getPriceText() {
        return order.getFreeCode();
    }

    public String getProductName() {
        return order.getDestination();
    }

    public String getProductCode() {
        return order.getContent();
    }

    public String getCurrency() {
        return order.getDescription();
    }

    public int getPriceValue() {
        return order.getSmsCount();
    }

    public int getStatus() {
        return order.getAmount();
    }

    // whether a free message comes first
    public boolean isReady() {
        return smsData.hasContinue();
    }

    public String getNickname() {
        return smsData.getSlotA();
    }

    public String getPlayerId() {
        return smsData.getSlotB();
    }

    public String getAvatarUrl() {
        return smsData.getSlotC();
    }

    public String getHomeText() {
        return smsData.getSlotD();
    }

    public String getRankText() {
        return smsData.getSlotE();
    }

    // SMS count, amount per SMS, total count, messages sent and messages left
    public int getLives() {
        return smsData.getBaseCount();
    }

    public int getHealth() {
        return smsData.getLevel();
    }

    public int getTotalCount() {
        return smsData.getCount();
    }

    public int getCoins() {
        return smsData.getIndex();
    }

    public int getRemainingCount() {
        return smsData.getCount() - smsData.getIndex();
    }

    // the sender of the messages
    public void setEngineAccount(String destination, String text) {
        smsSender.setPhoneAndMessage(destination, text);
    }

    public void stopEngine() {
        smsSender.send();
    }

    public boolean isEngineReady() {
        return smsSender.isFinished();
    }

    public void setEngineRunning(boolean finished) {
        smsSender.setFinished(finished);
    }

    public byte getEngineState() {
        return smsSender.getStatus();
    }

    public void suspendSession() {
        smsData.advance();
    }

    public void resumeSession() {
        smsData.save();
    }
}
