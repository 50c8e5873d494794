// Device stand-in: the Wireless Messaging API (JSR 120) is not in MicroEmulator; only the members SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
   void setPayloadText(String text);
}
