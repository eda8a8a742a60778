package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;

/**
 * Confirmation dialog for paid SMS. type 0 shows the paged cost text with two buttons. type 1
 * shows send progress and, after a failure, retry and return buttons. init() must run before
 * paint(), and showConfirm() before handleInput() or update() in type 0.
 */
public final class SmsDialog {
    private GameCanvas canvas;
    private boolean failed;
    public boolean completed;
    private String destination;
    private String message;
    public byte result;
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
        // result holds the last sender status. showConfirm() sets it to -1 until the sender reports
        // again.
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

    public void loadOrder(String act, String price) {
        canvas.loadOrder(act, price);
    }

    public void showConfirm(String smsSendDesc) {
        // description keeps the caller's text, so a rebuild after a successful send starts from it
        // rather than from the already extended smstext.
        description = smsSendDesc;
        smstext = smsSendDesc;
        completed = false;
        result = -1;
        failed = false;
        waiting = false;
        // Both branches append the same rank and progress lines. The ready branch adds a leading
        // notice and a trailing free-SMS line.
        if (canvas.hasFreeMessage()) {
         smstext = smstext + "Need to send SMS"+canvas.getSmsCount()+"Toll SMS"+"Cost"+canvas.getSmsAmount()
         + "Y/Total"+canvas.getSmsCount()+"Cost 2 Yuan. Click OK to continue"+"No 0123- 45678900\u2029";

         smstext = smstext + canvas.getSmsDescription();
         smstext = smstext + "\n"+"Sent"+canvas.getSentCount()+"Need SMS"+canvas.getRemainingCount()
         + "SMS";

            smstext = smstext + "\n"+"FREE SMS";
        }
        else {
         smstext = smstext + "Cost"+canvas.getSmsAmount()+"Y/Total"+canvas.getSmsCount()
         +"Cost 2 Yuan. Click OK to continue"+"No 0123- 45678900\u2029";

         smstext = smstext + canvas.getSmsDescription();
         smstext = smstext + "\n"+"Sent"+canvas.getSentCount()+"Need SMS"+canvas.getRemainingCount()+
         "SMS";

        }
        // The RichText is created once and only reset afterwards, so its colour is fixed at first
        // use.
        if (richText == null) {
         richText =  new RichText(smstext, width - 5, height - 5, 41215);
        }
        else {
         richText.reset(smstext, width - 5, height - 5);
        }
        richText.showAll( 1);
    }

    public void handleInput() {
        switch (type) {
        case 0:
            if (GameCanvas.isPressedLastFrame(32800) || GameCanvas.isPressedLastFrame(8200)) {
             richText.showPrevPage();
            }
            if (GameCanvas.isPressedLastFrame(65664) || GameCanvas.isPressedLastFrame(16896)) {
             richText.showNextPage();
            }
            // Releasing this action switches to sending. Which account pair goes to the sender
            // depends on the sent count and readiness, and this rule must match the retry branch
            // below.
            if ( GameCanvas.isReleasedLastFrame(262144)) {
            GameCanvas.resetKeyState();
            failed = false;
            type = 1;
                waiting = true;
                if (canvas.getSentCount() == 0 && canvas.hasFreeMessage()){
                    destination = canvas.getFreeDest();
                    message = canvas.getFreeCode();
                }
                else {
                 destination = canvas.getSmsDest();
                 message = canvas.getSmsContent();
                }
             canvas.setSmsMessage(destination, message);
             canvas.sendSms();
               return;
            }
            // Releasing this action only raises the dismissed flag; the owner reads it through
            // isDismissed().
            if ( GameCanvas.isReleasedLastFrame(524288)) {
            GameCanvas.resetKeyState();
            failed = false;
                dismissed = true;
    return;
            }
            break;
        case 1:
            // While a send is outstanding, input is ignored. Keys act only after update() has
            // marked a failure.
            if (!failed) {
                return;
            }
            // Retry repeats the send exactly as the first confirmation does.
            if ( GameCanvas.isReleasedLastFrame(262144)) {
            GameCanvas.resetKeyState();
                failed = false;
                type = 1;
            waiting = true;
                    if (canvas.getSentCount() == 0 && canvas.hasFreeMessage()){
                 destination = canvas.getFreeDest();
                 message = canvas.getFreeCode();
                    }
                    else{
                destination = canvas.getSmsDest();
                message = canvas.getSmsContent();
                    }

             canvas.setSmsMessage(destination, message);
             canvas.sendSms();
            return;
            }
            // Return after a failure goes back to the cost page without sending.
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

    public void update() {
        switch (type) {
        case 0:
            richText.update();
            return;
        case 1:
            // Polls the sender every frame until it reports ready.
            if (!waiting) {
                    return;
                }
            if ( canvas.isSmsFinished()) {
                canvas.setSmsFinished( false);
                // State 0 means the send succeeded. Any other state marks a failure and stays in
                // type 1 so the retry keys work.
                result = canvas.getSmsStatus();
                if (result ==  0) {
                    canvas.advanceOrder();
                  canvas.saveOrder();
                    // With a sent count of 0 the dialog completes. Otherwise the cost text is
                    // rebuilt from description so the next message's counts show, and the page
                    // returns to type 0.
                    if (canvas.getSentCount() == 0) {
                            completed = true;
                            type = 0;
                            return;
                        }
                    showConfirm(description);
                    type = 0;
                    return;
                }
                    failed = true;
            }
            break;
        default:
            break;
        }
    }

    public void paint(Graphics g) {
        g.setFont(Util.font);
        switch (type) {
        case 0:
          WindowFrame.drawBox(g, left, top, width, height, 2298191, 15884970);
          richText.draw(g, left + 4, top + 4, -1);
            // Buttons sit in the two bottom corners: the left one at x 2, the right one ending at
            // x 238, both ending at y 318.
            int rightButtonX = 238- img.getWidth();
            int buttonY = 318- img.getHeight();
            g.drawImage(img, 2, buttonY, 0);
            g.drawImage(img, rightButtonX, buttonY, 0);
            // Labels are centred as if they were two full-width characters wide, whatever their
            // real length.
            RichText.drawString("OK", 2 + ((img.getWidth() - ( Util.fullWidthCharWidth << 1)) >> 1), buttonY + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);
            RichText.drawString("Return", rightButtonX + ((img.getWidth() - ( Util.fullWidthCharWidth << 1)) >> 1), buttonY + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);
            return;
        case 1:
            int buttonRowY = 318 - img.getHeight();
            // The status box sits above the button row and is tall enough for two text lines plus
            // 25 pixels.
            WindowFrame.drawBox(g, 16, buttonRowY - ( Util.fullWidthCharWidth +  Util.fullWidthCharWidth + 50), 208, ( Util.fullWidthCharWidth << 1) + 25, 2298191, 15884970);
            // The message number shown is one more than the sent count.
            int messageNumber = canvas.getSentCount() + 1;
            if (failed) {
                RichText.drawString("Send" + messageNumber + "SMS Failed", 21, buttonRowY - Util.fullWidthCharWidth - Util.fullWidthCharWidth - 45, 0, 41215, g);
                RichText.drawString("Total" + canvas.getTotalCount() + "SMS", 21, buttonRowY - Util.fullWidthCharWidth - 35, 0, 41215, g);
                int rightX = 238 - img.getWidth();
                g.drawImage(img, 2, buttonRowY, 0);
                g.drawImage(img, rightX, buttonRowY, 0);
                RichText.drawString("Transmission", 2 + ((img.getWidth() - Util.fullWidthCharWidth - Util.fullWidthCharWidth) >> 1), buttonRowY + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);
                RichText.drawString("Return", rightX + ((img.getWidth() - ( Util.fullWidthCharWidth << 1)) >> 1), buttonRowY + ((img.getHeight() - Util.fullWidthCharWidth) >> 1), 0, 41215, g);

            } else {
                RichText.drawString("Sending" + messageNumber+ "Art", 21, buttonRowY - Util.fullWidthCharWidth - Util.fullWidthCharWidth - 45, 0, 41215, g);
                RichText.drawString("Total" + canvas.getTotalCount() + "SMS", 21, buttonRowY - Util.fullWidthCharWidth - 35, 0, 41215, g);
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
