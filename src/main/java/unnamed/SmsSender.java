/*
 * Sends one text message over the Wireless Messaging API on its own thread. send() starts the
 * thread and returns at once, so callers poll isFinished() and then read getStatus(): 0 means
 * sent, 1 permission refused, 2 an I/O failure or no result yet, and -1 any other error.
 * setPhoneAndMessage lets the same sender be reused.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable {

	private String phoneNumber;
	private String message;
	private byte status = 2;
	private boolean finished = false;

	public SmsSender(String phoneNumber, String message) {
		this.phoneNumber = phoneNumber;
		this.message = message;
	}

	public final byte send() {
		// Reset before the thread starts, so a reused sender never reports the previous send's
		// outcome while this one is running.
		status = 2;
		finished = false;
		try {
			(new Thread(this)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns before the thread has run, so this is 2, not this send's result.
		return status;
	}

	public final void run() {
		try {
			Thread.sleep(1L);
		} catch (InterruptedException ex) {
		}

		MessageConnection connMsg = null;
		String destinationAddress = "sms://" + phoneNumber;

		try {
			connMsg = (MessageConnection) Connector.open(destinationAddress);
			TextMessage textmsg = (TextMessage) connMsg.newMessage(MessageConnection.TEXT_MESSAGE);
			textmsg.setAddress(destinationAddress);
			textmsg.setPayloadText(message);
			System.currentTimeMillis();
			connMsg.send(textmsg);
			status = 0;
		} catch (SecurityException e) {
			// Thrown when the platform denies permission to send.
			status = 1;
		} catch (IOException e) {
			e.printStackTrace();
			status = 2;
		} catch (Exception e) {
			status = -1;
			e.printStackTrace();
		} finally {
			try {
				if (connMsg != null) {
					connMsg.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Set only after the finally block, so the connection is already closed by the time
		// callers see the send as finished.
		finished = true;
	}

	public final byte getStatus() {
		return status;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	public final void setPhoneAndMessage(String phoneNumber, String message) {
		this.phoneNumber = phoneNumber;
		this.message = message;
	}
}
