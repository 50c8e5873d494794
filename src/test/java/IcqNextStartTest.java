/*
 * Checks the ICQ plug-in when the saved settings ask for auto-login: opening it must reach the
 * contact list without the login page, and a reset from the server must then stop the client's
 * reading. The tests run in name order and share the static server, because the second one needs
 * the session that the first one opened.
 */
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ICQ plug-in at the next start of the program: the saved settings with auto-login on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IcqNextStartTest {
   private static IcqServer server;

   @Test
   public void autoLoginLogsInAtOnceWithTheSavedSettings() throws Exception {
      File accounts = File.createTempFile("icq", ".txt");
      accounts.deleteOnExit();
      Files.write(accounts.toPath(), "111111;secret1;alice;;;;;222222\n222222;secret2;bob;;;;;111111\n".getBytes("ISO-8859-1"));
      ServerSocket listener = new ServerSocket(0);
      server = new IcqServer(listener, accounts.getPath());
      server.start();
      Phone.start("Icq-Host: 127.0.0.1", "Icq-Port: " + listener.getLocalPort());
      RecordStoreCache.writeRecordString("sys_icq_rms", "autoON&#oflnON&#sndOFF&#111111&#secret1");
      Phone.press("#IcqClient");
      Phone.waitFor(() -> Phone.shown().replace(" |", "|").contains("Online(0)|Offline(1)|bob|"));
   }

   @Test
   public void connectionResetByTheServerEndsTheReading() throws Exception {
      Socket socket;
      synchronized (server.online) {
         socket = server.online.get("111111").socket;
      }
      // Linger on with a zero timeout makes close() send a TCP reset instead of a normal close, so
      // the client's read fails rather than seeing end of stream.
      socket.setSoLinger(true, 0);
      socket.close();
      Phone.waitFor(() -> IcqClient.instance.connection.readerThread == null);
   }
}
