/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 lacks:
 * only the members that GameMenu.sendSMS uses.
 */
package javax.wireless.messaging;

public interface Message {
}
