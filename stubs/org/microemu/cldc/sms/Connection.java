// Device stand-in: the emulated phone's "sms://" connection (MicroEmulator opens protocol P through
// org.microemu.cldc.P.Connection). No message leaves the machine: each one sent is appended as
// "number<TAB>text" to the outbox file named by the system property sms.outbox (default sms-outbox.txt).
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
   private String number;

   public javax.microedition.io.Connection open(String name) throws IOException {
      Connection connection = new Connection();
      connection.number = name.substring("sms://".length());
      return connection;
   }

   public Message newMessage(String type) {
      return new Text();
   }

   public void send(Message message) throws IOException {
      String text = ((Text)message).text;
      OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
      try {
         out.write((number + "\t" + text + "\n").getBytes("ISO-8859-1"));
      } finally {
         out.close();
      }
   }

   public void close() {
   }

   private static class Text implements TextMessage {
      String text;

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
