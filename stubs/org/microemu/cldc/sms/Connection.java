/*
 * Stand-in for the phone's messaging: the "sms" protocol for MicroEmulator's Connector, which
 * opens org.microemu.cldc.<protocol>.Connection. Each text message sent is recorded in sent, as
 * "number;text", and printed; nothing leaves the machine.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static final Vector<String> sent = new Vector<String>();

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://") || name.length() == "sms://".length())
            throw new IOException("no number in " + name);
        number = name.substring("sms://".length());
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException(type);
        return new Text();
    }

    /**
     * Unlike a real JSR 120 MessageConnection, which transmits the message, this send only records
     * "number;text" in sent and prints it.
     */
    public void send(Message message) throws IOException {
        if (number == null)
            throw new IOException("connection closed");
        String text = ((Text) message).text;
        sent.add(number + ";" + text);
        System.out.println("SMS to " + number + ": " + text);
    }

    public void close() {
        number = null;
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
