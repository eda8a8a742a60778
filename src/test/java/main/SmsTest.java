/*
 * Drives the running game through GameDriver to open each of the four paid dialogs, press OK or
 * Return, and then check the drawn page, the sender's number and message, what was granted, and
 * the orders saved in record stores. Most tests call start(), open each dialog with open(act) in
 * ACTS order, and go back to play with toPlay(). Act 0 is skipped by toPlay() because its dialog
 * leaves play. Fields of the player and the sender are read and written by name through
 * GameDriver's get and set, so a paid answer is simulated by setting the sender's status once its
 * thread has finished.
 */
package main;

import static main.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Enemy;

/**
 * The four paid SMS dialogs (extra levels "00", 2000 gold "01", revive "02", unlimited ammo
 * "03") through the real MIDlet, the order built from /dcn.bin and MicroEmulator's messaging,
 * which sends nothing: every payment answers unpaid unless a test sets the sender's status.
 */
public class SmsTest {
    /**
     * Description expected on every freshly built order; compared through flat because shown()
     * strips spaces.
     */
    private static final String DESC = "Game payment, 2 Yuan per SMS";
    /**
     * Indexed by act number, so LABELS[1] is the gold dialog's title.
     */
    private static final String[] LABELS = {"Open Extra Levels", "2000 Gold", "Resurrect character",
        "Unlimited ammo"};
    /**
     * State that open() must reach for each act, indexed like LABELS.
     */
    private static final int[] STATES = {22, 32, 34, 92};
    /** One game opens them in this order: the extra levels end the play. */
    private static final int[] ACTS = {1, 3, 2, 0};

    /**
     * Replaced on each start() or launch, so no test sees another test's game.
     */
    private GameDriver game;

    /** A new emulator (empty record stores) and a new game on map 0. */
    private void start() throws Exception {
        game = GameDriver.launch();
        game.toMainMenu(SOFT_RIGHT);
        game.newGame(0);
    }

    /** Opens the dialog of act 0 to 3 from play (act 0: from map 0, through map 1's boss). */
    private void open(int act) {
        Enemy player = game.player();
        switch (act) {
        case 0:
            // Climbs until map 0 ends (its part leaves 0), then waits 20 frames for the next map
            // before looking for the boss.
            climbWhile(() -> game.canvas.getPart() == 0);
            game.frames(20);
            Enemy boss = null;
            // Keeps the last enemy found in spawn slot 44 as the boss.
            for (Object o : game.screen.getEnemies()) {
                if (((Enemy) o).getSpawnSlot() == 44) {
                    boss = (Enemy) o;
                }
            }
            final Enemy b = boss;
            climbWhile(() -> !b.isActive());
            // 100000 damage on its own hit box defeats the boss at once, and 32 frames later the
            // results state 33 must show.
            b.hitBy(b.getHitBox(), 100000);
            game.frames(32);
            assertEquals("results", 33, game.state());
            game.frames(16);
            // From the results screen digit 5 must lead to a list showing "2 : Plain"; the left
            // soft key there must reach state 22.
            game.press(digit(5));
            assertTrue(game.text().indexOf("2 : Plain") >= 0);
            game.frames(9);
            game.press(SOFT_LEFT);
            break;
        case 1:
            // Right then left soft key, 3 frames apart, opens the gold dialog from play.
            game.press(SOFT_RIGHT);
            game.frames(3);
            game.press(SOFT_LEFT);
            break;
        case 2:
            // Zero health with two lives brings up the revive dialog within 33 frames; Return
            // later takes the life (2 to 1), while an unpaid OK leaves both.
            player.setLives(2);
            player.setHealth(0);
            game.frames(33);
            break;
        // Power type 1 with its timer at 0 makes the next frame open the ammo dialog.
        default:
            set(player, "powerType", Integer.valueOf(1));
            set(player, "powerTimer", Integer.valueOf(0));
            game.frames(1);
        }
        assertEquals(STATES[act], game.state());
    }

    /** Closes the dialog (and the shop) with Return, back to play. */
    private void toPlay() {
        // Up to three Returns, 3 frames apart: the gold dialog needs a second one to leave the
        // shop before play (state 29).
        for (int i = 0; i < 3 && game.state() != 29; i++) {
            game.frames(3);
            game.press(SOFT_RIGHT);
        }
        assertEquals(29, game.state());
    }

    /** Holds UP, keeping the player alive, while the condition holds. */
    private void climbWhile(java.util.function.BooleanSupplier condition) {
        // Pressed once and held; refilling health every frame keeps enemies from ending the climb,
        // and the 2000-frame cap ends a condition that never turns false.
        game.canvas.keyPressed(UP);
        for (int i = 0; i < 2000 && condition.getAsBoolean(); i++) {
            game.player().setHealth(100);
            game.frames(1);
        }
        game.canvas.keyReleased(UP);
        game.frames(1);
    }

    /** What the screen draws, without line ends and spaces. */
    private String shown() {
        // Stripping line breaks and spaces makes the comparison independent of where lines wrap.
        return game.text().replace("\n", "").replace(" ", "");
    }

    /**
     * Puts an expected phrase in shown()'s form; the expected strings hold no line breaks, so only
     * spaces go.
     */
    private static String flat(String s) {
        return s.replace(" ", "");
    }

    /**
     * The canvas's sender keeps the phoneNumber, message and status of the last send.
     */
    private Object sender() {
        return get(game.canvas, "smsSender");
    }

    /** OK, then waits (bounded) for the sender's thread; paid sets the status it answered to 0. */
    private void ok(boolean paid) throws Exception {
        // OK starts the send thread; isEngineReady is polled up to 300 times at 5 ms, about 1.5
        // seconds.
        game.press(SOFT_LEFT);
        for (int i = 0; i < 300 && !game.canvas.isEngineReady(); i++) {
            Thread.sleep(5);
        }
        // The status is written only after the thread is done, so the thread's own answer cannot
        // replace it; the next frame reads it.
        if (paid) {
            assertTrue("the send thread finished", game.canvas.isEngineReady());
            set(sender(), "status", Byte.valueOf((byte) 0));
        }
        game.frames(1);
    }

    /** A saved order in SaveData2's layout (no free message). */
    private static void plant(String act, String dest, String content, String desc, int index,
            int total) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same order the game reads: no-free-message flag, destination, content, description, then
        // four ints whose first and third are the total, second 2 and last the index of messages
        // sent; saved() reads them back likewise.
        out.writeBoolean(false);
        out.writeUTF(dest);
        out.writeUTF(content);
        out.writeUTF(desc);
        out.writeInt(total);
        out.writeInt(2);
        out.writeInt(total);
        out.writeInt(index);
        // One store per act, named by appending the act code; the create flag makes it when
        // absent, and an empty store gives the record id 1.
        RecordStore store = RecordStore.openRecordStore("soldier_n7370_d_smsdata" + act, true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Destination, content, description and index of the saved order of an act. */
    private static String saved(String act) throws Exception {
        RecordStore store = RecordStore.openRecordStore("soldier_n7370_d_smsdata" + act, true);
        try {
            // An empty store means the act never saved an order.
            if (store.getNumRecords() == 0) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            assertFalse(in.readBoolean());
            String s = in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF();
            // Skips the first three ints; the fourth is the index of messages sent.
            in.readInt();
            in.readInt();
            in.readInt();
            return s + "|" + in.readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void eachDialogShowsItsCostPageFromTheDcnOrder() throws Exception {
        start();
        for (int act : ACTS) {
            open(act);
            String page = shown();
            // A new order shows cost 2 Y, total 1, the shared description, 0 sent and 1 SMS
            // needed.
            assertTrue(page, page.startsWith(flat(LABELS[act]) + "Cost2Y/Total1"));
            assertTrue(page, page.indexOf(flat(DESC)) > 0);
            assertTrue(page, page.endsWith("Sent0NeedSMS1SMSOKReturn"));
            // the whole order fits one page: up and down leave it
            game.press(DOWN);
            game.press(UP);
            assertEquals(page, shown());
            // Act 0 is last in ACTS and leaves play, so its dialog stays open at the end.
            if (act != 0) {
                toPlay();
            }
        }
    }

    @Test
    public void returnClosesEachDialogWithoutSending() throws Exception {
        start();
        for (int act : ACTS) {
            open(act);
            // Return per act: 0 back to the list, 1 on to the shop, 2 takes the life, 3 clears the
            // power and play resumes.
            game.press(SOFT_RIGHT);
            switch (act) {
            case 0:
                assertEquals(20, game.state());
                assertTrue(game.text().indexOf("2 : Plain") >= 0);
                break;
            case 1:
                assertEquals(32, game.state());
                assertTrue(game.text().indexOf("Honor Gold") >= 0);
                toPlay();
                break;
            case 2:
                assertEquals("one life fewer", 1, game.player().getLives());
                assertEquals(29, game.state());
                break;
            default:
                assertEquals("power cleared", 0, game.player().getPowerType());
                game.frames(5);
                assertEquals(29, game.state());
            }
        }
        // The number stays null only if no dialog ever sent.
        assertNull("nothing sent", get(sender(), "phoneNumber"));
    }

    @Test
    public void okSendsTheOrderAndTheUnpaidAnswerOffersRetryAndGrantsNothing() throws Exception {
        start();
        for (int act : ACTS) {
            open(act);
            // Kept to check that Return from the failure page restores the cost page.
            String page = game.text();
            ok(false);
            assertEquals("10661234", get(sender(), "phoneNumber"));
            // The act digit sits between a fixed prefix and suffix: act 1 gives "SQ31705201000A1".
            assertEquals("SQ3170520" + act + "000A1", get(sender(), "message"));
            assertEquals("Send1SMSFailedTotal1SMSTransmissionReturn", shown());
            set(sender(), "phoneNumber", null);
            // The number was cleared just before, so finding it again proves the left key sent a
            // second time.
            ok(false);
            assertEquals("the left button sends again", "10661234", get(sender(), "phoneNumber"));
            assertTrue(shown().startsWith("Send1SMSFailed"));
            game.press(SOFT_RIGHT);
            assertEquals("Return goes back to the cost page", page, game.text());
            // After 40 frames the dialog must still be open with nothing granted: no unlock, no
            // gold, no power timer, no weapons.
            game.frames(40);
            assertEquals(STATES[act], game.state());
            assertFalse(game.canvas.isConnected());
            assertEquals(0, game.canvas.getGold());
            assertEquals(0, game.player().getPowerTimer());
            assertFalse(game.canvas.hasShotgun() || game.canvas.hasRocket());
            // The revive stays pending: both lives kept, health still 0.
            if (act == 2) {
                assertEquals(2, game.player().getLives());
                assertEquals(0, game.player().getHealth());
            }
            if (act != 0) {
                toPlay();
            }
        }
    }

    @Test
    public void aPaidSendGrantsWhatEachDialogSells() throws Exception {
        start();
        for (int act : ACTS) {
            open(act);
            ok(true);
            switch (act) {
            case 0:
                assertTrue("chapter 2 unlocked", game.canvas.isConnected());
                // After 20 frames map 2 plays, which is chapter index 1, part 0.
                game.frames(20);
                assertEquals("map 2 plays", 29, game.state());
                assertEquals(1, game.canvas.getChapter());
                assertEquals(0, game.canvas.getPart());
                break;
            case 1:
                assertEquals(2000, game.canvas.getGold());
                assertTrue(game.text().indexOf("Honor Gold") >= 0);
                toPlay();
                break;
            case 2:
                // Revive refills health to its maximum and keeps both lives.
                assertEquals(game.player().getMaxHealth(), game.player().getHealth());
                assertEquals(2, game.player().getLives());
                assertEquals(29, game.state());
                break;
            default:
                // Unlimited ammo sets the power timer to 1000 and gives both weapons.
                assertEquals(1000, game.player().getPowerTimer());
                assertTrue(game.canvas.hasShotgun() && game.canvas.hasRocket());
                assertEquals(29, game.state());
            }
        }
    }

    @Test
    public void eachActKeepsItsOrderInItsOwnStoreAndReusesItWhenReopened() throws Exception {
        start();
        // Only act 01 gets a planted order (total 3, index 1); act 03 must ignore it and build its
        // own.
        plant("01", "10660001", "SAVED", "Saved order", 1, 3);
        open(3);
        assertTrue("the ammo dialog builds its own order", shown().indexOf(flat(DESC)) > 0);
        toPlay();
        open(1);
        String page = shown();
        // Total 3 comes from the planted total; Sent1 and NeedSMS2 follow from index 1 of 3.
        assertTrue(page, page.startsWith("2000GoldCost2Y/Total3"));
        assertTrue(page, page.endsWith("SavedorderSent1NeedSMS2SMSOKReturn"));
        ok(true);
        assertEquals("SAVED", get(sender(), "message"));
        // One paid message of three grants no gold yet but moves the saved index from 1 to 2.
        assertTrue("the next message is due", shown().endsWith("Sent2NeedSMS1SMSOKReturn"));
        assertEquals(0, game.canvas.getGold());
        assertEquals("10660001|SAVED|Saved order|2", saved("01"));
        // Return, then the left soft key, reopens the gold dialog from play as in open(1).
        game.press(SOFT_RIGHT);
        game.frames(3);
        game.press(SOFT_LEFT);
        assertTrue("reopened on message 3", shown().endsWith("Sent2NeedSMS1SMSOKReturn"));
        ok(true);
        assertEquals("granted after the last message", 2000, game.canvas.getGold());
        // The last paid message grants the gold and resets the saved index to 0, marking the order
        // finished.
        assertEquals("10660001|SAVED|Saved order|0", saved("01"));
        assertNull("act 03 never paid", saved("03"));
        game.frames(3);
        game.press(SOFT_LEFT);
        // With index 0 the saved order is not reused: the default description and Sent0 return.
        assertTrue("a finished order is built anew",
                shown().endsWith(flat(DESC) + "Sent0NeedSMS1SMSOKReturn"));
    }

    @Test(timeout = 10000)
    public void aSecondSendIsNotFinishedBeforeItsThreadRuns() throws Exception {
        game = GameDriver.launch();
        game.canvas.setEngineAccount("439945670", "VT");
        game.canvas.stopEngine();
        while (!game.canvas.isEngineReady()) {
            Thread.sleep(5);
        }
        game.canvas.stopEngine();
        assertFalse(game.canvas.isEngineReady());
    }

    @Test
    public void upAndDownTurnTheCostPages() throws Exception {
        start();
        StringBuffer desc = new StringBuffer();
        // Forty sentences make the description longer than one page, pushing its end and the
        // counters to a second page.
        for (int i = 1; i <= 40; i++) {
            desc.append("Line ").append(i).append(" of the order. ");
        }
        plant("02", "10660002", "LONG", desc.toString(), 1, 2);
        open(2);
        String first = shown();
        assertTrue(first, first.startsWith("ResurrectcharacterCost2Y/Total2"));
        // The counters must not fit on the first page.
        assertTrue(first, first.indexOf("Sent1") < 0);
        game.press(DOWN);
        String second = shown();
        assertTrue(second, second.indexOf("Line40oftheorder.Sent1NeedSMS1SMS") >= 0);
        // The second page no longer shows the dialog's title.
        assertTrue(second, second.indexOf("Resurrect") < 0);
        game.press(UP);
        assertEquals(first, shown());
    }
}
