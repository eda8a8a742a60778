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

    public static void playMusic(int id) {
        MusicPlayer.play(id, 100);
    }

    public static void stopMusic() {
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
    public void setChapter(int chapter) {
        saveData.setChapter(chapter);
    }

    public int getChapter() {
        return saveData.getChapter();
    }

    // the chapter as the paid unlocks read it
    public int getCombo() {
        return getChapter();
    }

    // part 0 or 1 of the chapter
    public void setPart(int part) {
        saveData.setPart(part);
    }

    public int getPart() {
        return saveData.getPart();
    }

    // difficulty 0 to 3; 3 is the hardest
    public void setDifficulty(int difficulty) {
        saveData.setDifficulty(difficulty);
    }

    public int getDifficulty() {
        return saveData.getDifficulty();
    }

    // the character row
    public void setCharacter(int row) {
        saveData.setCharacter(row);
    }

    // the player's lives, health, power type, power timer and bombs
    public void setLives(int lives) {
        saveData.setLives(lives);
    }

    public int getStartLives() {
        return saveData.getLives();
    }

    public void setHealth(int health) {
        saveData.setHealth(health);
    }

    public int getStartHealth() {
        return saveData.getHealth();
    }

    public void setPowerType(int powerType) {
        saveData.setPowerType(powerType);
    }

    public int getPowerType() {
        return saveData.getPowerType();
    }

    public void setPowerTimer(int powerTimer) {
        saveData.setPowerTimer(powerTimer);
    }

    public int getPowerTimer() {
        return saveData.getPowerTimer();
    }

    public void setBombs(int bombs) {
        saveData.setBombs(bombs);
    }

    public int getStartBombs() {
        return saveData.getBombs();
    }

    public void addGold(int amount) {
        saveData.addGold(amount);
    }

    public int getGold() {
        return saveData.getGold();
    }

    // owned weapons
    public void setShotgunOwned(boolean owned) {
        saveData.setShotgun(owned);
    }

    public boolean hasShotgun() {
        return saveData.hasShotgun();
    }

    public void setRocketOwned(boolean owned) {
        saveData.setRocket(owned);
    }

    public boolean hasRocket() {
        return saveData.hasRocket();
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
    public void toggleAutoFire() {
        saveData.toggleAutoFire();
    }

    public boolean isAutoFire() {
        return saveData.isAutoFire();
    }

    // set on a new game, so the player starts at full health
    public void setNewGame(boolean newGame) {
        saveData.setNewGame(newGame);
    }

    public boolean isNewGame() {
        return saveData.isNewGame();
    }

    // the player blinks and takes no damage after a revive
    public void setBlinking(boolean blinking) {
        saveData.setBlinking(blinking);
    }

    public boolean isBlinking() {
        return saveData.isBlinking();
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
