// Device stand-in: the Wireless Messaging API (JSR 120) is not in MicroEmulator; a message as SmsSender uses it.
package javax.wireless.messaging;

public interface Message {
}
