/*
 * Holds one SMS payment order: destination number, message text, description, message count,
 * per-message amount, and an optional free-code destination and text. Getters are public, but the
 * setters are package-private, so only code in this package, such as SmsCodeResolver.createOrder,
 * fills an order in.
 */
package unnamed;

public final class  PayOrder{
   private String destination;
    private String content;
    private String description;
    /**
     * Number of messages to send. createOrder sets amount to the total divided by this count, so a
     * total of 10 sent as 2 messages gives 5.
     */
    private int smsCount;
    private int amount;
    private String freeDest;
    private String freeCode;

    public int getAmount() {
        return amount;
    }

    public String getContent() {
        return content;
    }

    public String getDestination() {
        return destination;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public String getFreeCode() {
        return freeCode;
    }

    public String getFreeDest() {
        return freeDest;
    }

    public String getDescription() {
        return description;
    }

    void setFreeDest(String freeDest) {

        this.freeDest = freeDest;
    }

    void setFreeCode(String freeCode) {
        this.freeCode = freeCode;
    }

    void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    void setDestination(String destination) {
        this.destination = destination;
    }

    void setContent(String content) {
        this.content = content;
    }

    void setAmount(int amount) {
        this.amount = amount;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
