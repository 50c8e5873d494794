import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/** The ICQ plug-in at the next start of the program: the saved settings with auto-login on. */
public class IcqNextStartTest {
   @Test
   public void autoLoginLogsInAtOnceWithTheSavedSettings() throws Exception {
      File accounts = File.createTempFile("icq", ".txt");
      accounts.deleteOnExit();
      Files.write(accounts.toPath(), "111111;secret1;alice;;;;;222222\n222222;secret2;bob;;;;;111111\n".getBytes("ISO-8859-1"));
      ServerSocket listener = new ServerSocket(0);
      new IcqServer(listener, accounts.getPath()).start();
      Phone.start("Icq-Host: 127.0.0.1", "Icq-Port: " + listener.getLocalPort());
      RecordStoreCache.writeRecordString("sys_icq_rms", "autoON&#oflnON&#sndOFF&#111111&#secret1");
      Phone.press("#IcqClient");
      Phone.waitFor(() -> Phone.shown().replace(" |", "|").contains("Online(0)|Offline(1)|bob|"));
   }
}
