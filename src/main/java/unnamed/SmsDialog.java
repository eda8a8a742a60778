/*
 * Runs the SMS payment prompt as a small state machine driven by the game loop, which calls
 * handleInput, update and paint each frame. In mode 0 (type 0), showConfirm builds a scrollable
 * text with prices from the GameCanvas, and the player pages through it, confirms or backs out.
 * Confirming passes an account pair to the canvas engine and switches to mode 1. In mode 1, update
 * polls the engine until it is ready: success either completes the dialog or shows the prompt
 * again for the next message, and failure lets the player retry or go back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;

/**
 * init() must be called before paint, because paint reads the button image dimensions.
 */
public final class SmsDialog {
    private GameCanvas canvas;
    private boolean failed;
    public boolean completed;
    private String accountId;
    private String accountKey;
    /**
     * Starts at 2, is set to -1 by showConfirm, and then holds the engine state, where 0 means the
     * send succeeded.
     */
    public byte result;
    /**
     * 0 shows the confirmation text, and 1 shows sending progress or a failure.
     */
    private int type;
    private int width;
    private int height;
    private int left;
    private int top;
    private WindowFrame wf;
    private String description;
    private String smstext;
    private boolean dismissed;
    private boolean waiting;
    private Image img;
    private RichText richText;

    public SmsDialog(GameCanvas gc) {
        this.type = 0;
        left = 16;
        top = 22;
        width = 208;
        height = 252;
        this.canvas = gc;
        result = 2;
        completed = false;
        dismissed = false;
    }

    public void init() {
        wf = new WindowFrame(0, 0, width, height);
        if (img == null) {
            img = Util.loadImage("/ui/box/2.png");
        }
    }

    public void sendSms(String phone, String smscode) {
        canvas.setAccount(phone, smscode);
    }

    /**
     * Resets every status flag and rebuilds the text from the canvas counters. When
     * canvas.isReady() is true, an extra lead-in and a closing "FREE SMS" line are added. The
     * RichText is created on first use and reset afterwards, so its size is fixed by the dialog.
     */
    public void showConfirm(String smsSendDesc) {
        description = smsSendDesc;
        smstext = smsSendDesc;
        completed = false;
        result = -1;
        failed = false;
        waiting = false;
        if (canvas.isReady()) {
         smstext = smstext + "Need to send SMS"+canvas.getLives()+"Toll SMS"+"Cost"+canvas.getHealth()
         + "Y/Total"+canvas.getLives()+"Cost 2 Yuan. Click OK to continue"+"No 0123- 45678900\u2029";

         smstext = smstext + canvas.getRankText();
         smstext = smstext + "\n"+"Sent"+canvas.getCoins()+"Need SMS"+canvas.getRemainingCount()
         + "SMS";

            smstext = smstext + "\n"+"FREE SMS";
        }
        else {
         smstext = smstext + "Cost"+canvas.getHealth()+"Y/Total"+canvas.getLives()
         +"Cost 2 Yuan. Click OK to continue"+"No 0123- 45678900\u2029";

         smstext = smstext + canvas.getRankText();
         smstext = smstext + "\n"+"Sent"+canvas.getCoins()+"Need SMS"+canvas.getRemainingCount()+
         "SMS";

        }
        if (richText == null) {
         richText =  new RichText(smstext, width - 5, height - 5, 41215);
        }
        else {
         richText.reset(smstext, width - 5, height - 5);
        }
        richText.showAll( 1);
    }

    /**
     * In mode 0, the two key pairs page backwards and forwards, release of 262144 starts sending,
     * and release of 524288 sets dismissed. In mode 1, keys are ignored unless the last send
     * failed.
     */
    public void handleInput() {
        switch (type) {
        case 0:
            if (GameCanvas.isActionTriggered(32800) || GameCanvas.isActionTriggered(8200)) {
             richText.showPrevPage();
            }
            if (GameCanvas.isActionTriggered(65664) || GameCanvas.isActionTriggered(16896)) {
             richText.showNextPage();
            }
            // Which canvas getters supply the account pair depends on canvas.getCoins() being 0
            // together with canvas.isReady(). The pair is handed to the engine before stopEngine
            // is called.
            if ( GameCanvas.isReleasedLastFrame(262144)) {
            GameCanvas.resetKeyState();
            failed = false;
            type = 1;
                waiting = true;
                if (canvas.getCoins() == 0 && canvas.isReady()){
                    accountId = canvas.getNickname();
                    accountKey = canvas.getPlayerId();
                }
                else {
                 accountId = canvas.getAvatarUrl();
                 accountKey = canvas.getHomeText();
                }
             canvas.setEngineAccount(accountId, accountKey);
             canvas.stopEngine();
               return;
            }
            if ( GameCanvas.isReleasedLastFrame(524288)) {
            GameCanvas.resetKeyState();
            failed = false;
                dismissed = true;
    return;
            }
            break;
        case 1:
            if (!failed) {
                return;
            }
            // Retry repeats exactly the confirm steps of mode 0.
            if ( GameCanvas.isReleasedLastFrame(262144)) {
            GameCanvas.resetKeyState();
                failed = false;
                type = 1;
            waiting = true;
                    if (canvas.getCoins() == 0 && canvas.isReady()){
                 accountId = canvas.getNickname();
                 accountKey = canvas.getPlayerId();
                    }
                    else{
                accountId = canvas.getAvatarUrl();
                accountKey = canvas.getHomeText();
                    }

             canvas.setEngineAccount(accountId, accountKey);
             canvas.stopEngine();
            return;
            }
            // Going back returns to mode 0 with the text built by the last showConfirm.
            if ( GameCanvas.isReleasedLastFrame(524288)) {
            GameCanvas.resetKeyState();
                    failed = false;
            type = 0;
            return;
            }
        // fall through
        default:
            break;
        }
    }

    /**
     * Mode 0 only advances the text. Mode 1 polls canvas.isEngineReady() every frame while waiting
     * and takes the engine state once it is ready.
     */
    public void update() {
        switch (type) {
        case 0:
            richText.update();
            return;
        case 1:
            if (!waiting) {
                    return;
                }
            if ( canvas.isEngineReady()) {
                canvas.setEngineRunning( false);
                result = canvas.getEngineState();
                // On success the session is suspended and then resumed. If canvas.getCoins() is
                // then 0, the dialog is marked completed; otherwise the prompt is rebuilt from the
                // saved description for the next message.
                if (result ==  0) {
                    canvas.suspendSession();
                  canvas.resumeSession();
                    if (canvas.getCoins() == 0) {
                            completed = true;
                            type = 0;
                            return;
                        }
                    showConfirm(description);
                    type = 0;
                    return;
                }
                    // failed leaves type at 1, so handleInput now offers retry or return.
                    failed = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The buttons are anchored at x 2 and at 238 minus the image width, with their tops at 318
     * minus the image height. Each label is centred for two full-width characters. For example, an
     * image 60 wide with a character width of 12 puts the label at x 2 + (60 - 24) / 2 = 20.
     */
    public void paint(Graphics g) {
        g.setFont(Util.font);
        switch (type) {
        case 0:
          WindowFrame.drawBox(g, left, top, width, height, 2298191, 15884970);
          richText.draw(g, left + 4, top + 4, -1);
            int W = 238- img.getWidth();
            int H = 318- img.getHeight();
            g.drawImage(img, 2, H, 0);
            g.drawImage(img, W, H, 0);
            RichText.drawString("OK", 2 + ((img.getWidth() - ( Util.fullWidthCharWidth << 1)) >> 1), H + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);
            RichText.drawString("Return", W + ((img.getWidth() - ( Util.fullWidthCharWidth << 1)) >> 1), H + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);
            return;
        case 1:
            // The status box sits above the button row. smsorder counts messages from 1, one more
            // than canvas.getCoins().
            int H1 = 318 - img.getHeight();
            WindowFrame.drawBox(g, 16, H1 - ( Util.fullWidthCharWidth +  Util.fullWidthCharWidth + 50), 208, ( Util.fullWidthCharWidth << 1) + 25, 2298191, 15884970);
            int smsorder = canvas.getCoins() + 1;
            if (failed) {
                RichText.drawString("Send" + smsorder + "SMS Failed", 21, H1 - Util.fullWidthCharWidth - Util.fullWidthCharWidth - 45, 0, 41215, g);
                RichText.drawString("Total" + canvas.getTotalCount() + "SMS", 21, H1 - Util.fullWidthCharWidth - 35, 0, 41215, g);
                int W1 = 238 - img.getWidth();
                g.drawImage(img, 2, H1, 0);
                g.drawImage(img, W1, H1, 0);
                RichText.drawString("Transmission", 2 + ((img.getWidth() - Util.fullWidthCharWidth - Util.fullWidthCharWidth) >> 1), H1 + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);
                RichText.drawString("Return", W1 + ((img.getWidth() - ( Util.fullWidthCharWidth << 1)) >> 1), H1 + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);

            } else {
                RichText.drawString("Sending" + smsorder+ "Art", 21, H1 - Util.fullWidthCharWidth - Util.fullWidthCharWidth - 45, 0, 41215, g);
                RichText.drawString("Total" + canvas.getTotalCount() + "SMS", 21, H1 - Util.fullWidthCharWidth - 35, 0, 41215, g);
            }
        // fall through
        default:
            break;
        }
    }

    public void setDismissed(boolean value) {
        // the argument is ignored; the flag is always cleared
        this.dismissed = false;
    }

    public boolean isDismissed() {

        return dismissed;
    }
}
