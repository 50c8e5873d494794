import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Sends one SMS, given as "number,text", through the phone's messaging API. */
public final class SmsSender {
   private final String number;
   private final String text;

   public SmsSender(String numberAndText) {
      // Only the first comma splits, so "123, hi, there" gives number "123" and text " hi, there".
      int comma = numberAndText.indexOf(',');
      this.number = numberAndText.substring(0, comma).trim();
      this.text = numberAndText.substring(comma + 1);
   }

   public final void send() {
      String address = "sms://" + this.number;
      if (PageEngine.wapport != null) {
         address = address + ":" + PageEngine.wapport;
      }

      try {
         MessageConnection connection = (MessageConnection)Connector.open(address);
         TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(this.text);
         connection.send(message);
         connection.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
