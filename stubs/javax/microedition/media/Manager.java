// Device stand-in: the phone's media manager. It shadows MicroEmulator 2.0.4's Manager (whose
// createPlayer(locator) answers null) because target/portal.jar and target/classes come before
// target/lib on the classpath. It holds only the members the program calls; every player it makes
// is a SilentPlayer.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class Manager {
   /** The types the player can measure. */
   public static String[] getSupportedContentTypes(String protocol) {
      return new String[]{"audio/x-wav"};
   }

   /** Opens the locator through Connector, as a phone does, and reads the whole file. */
   public static Player createPlayer(String locator) throws IOException, MediaException {
      ContentConnection connection = (ContentConnection)Connector.open(locator);
      try {
         InputStream in = connection.openInputStream();
         return new SilentPlayer(in, locator, connection.getType());
      } finally {
         connection.close();
      }
   }

   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      return new SilentPlayer(stream, type + " data", type);
   }
}
