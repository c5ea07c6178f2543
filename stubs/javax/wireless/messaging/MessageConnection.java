/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 lacks:
 * only the members that GameMenu.sendSMS uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
