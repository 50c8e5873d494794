/*
 * Drives the ICQ plug-in through one whole session against an IcqServer on a free port: login
 * errors, presence, sending, receiving, user info, settings, running in the background and
 * quitting. The tests run in name order, and each starts on the page the previous one left, so
 * none can run alone. Peer is a second account speaking raw OSCAR FLAP frames to the same server;
 * it comes and goes, sends messages and reads what the client sent. The other helpers drive the
 * emulated phone through its keys and its page tree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ICQ plug-in (#IcqClient) against stubs/IcqServer, one job a test, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IcqTest {
   /**
    * Prefix of the plug-in's error texts; the tests append the error number and a dot after it.
    */
   private static final String CODE = "\u00ca\u00ee\u00e4 ";
   private static File accounts;
   private static int port;
   private static ServerSocket listener;
   /**
    * Static so that later tests can log these peers out and back in; each login replaces the
    * peer's socket.
    */
   private static Peer bob = new Peer();
   private static Peer carol = new Peer();

   @BeforeClass
   public static void start() throws Exception {
      accounts = File.createTempFile("icq", ".txt");
      accounts.deleteOnExit();
      // Each line is a uin;password;nick;first;last;email;city;contacts record, where the last
      // field lists contact numbers separated by commas; 111111 and the other two list each other.
      Files.write(accounts.toPath(), ("111111;secret1;alice;Alice;Smith;alice@example.org;Moscow;222222,333333\n"
         + "222222;secret2;bob;Bob;Brown;bob@example.org;Omsk;111111\n"
         + "333333;secret3;carol;Carol;King;;Tver;111111\n").getBytes("ISO-8859-1"));
      listener = new ServerSocket(0);
      port = listener.getLocalPort();
      new IcqServer(listener, accounts.getPath()).start();
      Phone.start("Icq-Host: 127.0.0.1", "Icq-Port: " + port);
   }

   @Test
   public void job1OpenShowsTheLoginPageFilledFromTheSavedSettings() throws Exception {
      // Auto-login is off, so opening the plug-in stops at the login page, filled from the last
      // two fields.
      RecordStoreCache.writeRecordString("sys_icq_rms", "autoOFF&#oflnOFF&#sndON&#111111&#secret1");
      Phone.press("#IcqClient");
      Phone.waitFor(() -> PageEngine.top_component.findChildByName("uin") != null);
      assertEquals("111111", Phone.text("uin"));
      assertEquals("secret1", Phone.text("pass"));
      assertEquals("#w@mSys:0", PageEngine.top_component.getStringAttribute("action2"));
      // Clearing both fields makes the next test's first login attempt an empty one.
      type("uin", "");
      type("pass", "");
   }

   @Test
   public void job2LoginErrorsThenTheContactList() throws Exception {
      // Empty fields give error 38; the right soft key goes back to the login page.
      Phone.press("#login");
      Phone.waitShown(CODE + "38.");
      Phone.key(Phone.RIGHT_SOFT);
      login("999999", "x", CODE + "42.");
      login("111111", "wrong", CODE + "41.");
      // Waits over half a minute, then checks that the login page is still up.
      Thread.sleep(31000);
      assertTrue(PageEngine.top_component.findChildByName("uin") != null);
      // With the listener closed the login cannot connect (error 39), so login() leaves that error
      // page up; the server then comes back on the same port, and the left soft key retries from
      // the error page.
      listener.close();
      login("111111", "secret1", CODE + "39.");
      listener = new ServerSocket(port);
      new IcqServer(listener, accounts.getPath()).start();
      // The message is sent before the client is online, yet after the retry the first group must
      // show it as one pending.
      bob.login("222222", "secret2");
      bob.send("111111", "sent while away");
      bob.close();
      Phone.key(Phone.LEFT_SOFT);
      shows(IcqClient.groupNames[0] + "(1)|bob|Online(0)|");
   }

   @Test
   public void job3ContactListFollowsPresence() throws Exception {
      carol.login("333333", "secret3");
      shows("Online(1)|carol|");
      assertEquals("icq0c.png", ((NamedImage)PageEngine.top_component.findChildByName("333333").getAttribute("icon")).name);
      carol.close();
      shows("Online(0)|");
      carol.login("333333", "secret3");
      shows("Online(1)|carol|");
   }

   @Test
   public void job4SendShowsTheMessageInTheChatLog() throws Exception {
      // Opens the chat with 333333 and types the text into the answer box.
      Phone.press("#w@subM:1:333333");
      Phone.answer("hi carol", 0, true);
      // carol skips frames until a SNAC 4/7 arrives, and its text must end with the message.
      assertTrue(carol.next(4, 7).endsWith("hi carol"));
      shows("hi carol|");
      // Waits for subState 6 so the next test's keys reach the right page.
      Phone.waitFor(() -> IcqClient.subState == 6);
   }

   @Test
   public void job5ReceiveOnlineAndOffline() throws Exception {
      Phone.key(Phone.RIGHT_SOFT);
      shows("Online(1)|carol|");
      carol.send("111111", "hello alice");
      // The count becomes 2 (bob's unread message plus this one), and mes.wav plays because sound
      // is still on.
      shows(IcqClient.groupNames[0] + "(2)|");
      assertEquals("mes.wav", PageEngine.soundPath);
      Phone.press("#w@subM:0:333333");
      shows("hi carol|");
      shows("hello alice|");
      Phone.key(Phone.RIGHT_SOFT);
      Phone.press("#w@subM:0:222222");
      shows("sent while away|");
      Phone.key(Phone.RIGHT_SOFT);
   }

   @Test
   public void job6UserInfo() throws Exception {
      carol.close();
      shows("Online(0)|");
      menu("wind:subM");
      menu("#w@subM:2");
      // With carol offline, the info request must leave no pending task and keep the list shown.
      assertEquals(null, IcqClient.instance.pendingTask);
      assertTrue(Phone.shown().contains("Online(0)"));
      carol.login("333333", "secret3");
      shows("Online(1)|carol|");
      // The info page shows the city and the full name from the accounts file.
      Phone.focus("333333");
      menu("wind:subM");
      menu("#w@subM:2");
      shows("Tver|");
      assertTrue(Phone.shown().contains("Carol King"));
   }

   @Test
   public void job7SettingsAreSavedAndUsed() throws Exception {
      Phone.key(Phone.RIGHT_SOFT); // back to the list
      // Keys 2, 3 and 4 flip the three switches (auto-login, offline contacts, sound), so the
      // offline contact bob now appears.
      menu("#mSys");
      Phone.press("2");
      Phone.press("3");
      Phone.press("4");
      Phone.key(Phone.RIGHT_SOFT);
      shows("Offline(1)|bob|");
   }

   @Test
   public void job8BackgroundKeepsTheSessionAndQuitLogsOut() throws Exception {
      menu("#w@mSys:1");
      Phone.waitShown("Welcome, guest");
      // The saved record now holds the three flipped switches ahead of the uin and password.
      assertEquals("autoON&#oflnON&#sndOFF&#111111&#secret1", RecordStoreCache.readRecordString("sys_icq_rms"));
      // Sound is now off, so a message received in the background must leave soundPath null.
      PageEngine.soundPath = null;
      carol.send("111111", "are you back");
      Phone.waitFor(() -> IcqClient.getContacts().getContact("333333").pending);
      Phone.press("#IcqClient");
      shows(IcqClient.groupNames[0] + "(1)|carol|");
      assertEquals(null, PageEngine.soundPath);
      // Clears the emulator's exitOnMIDletDestroy flag by reflection, so that quitting the MIDlet
      // does not end the test run.
      java.lang.reflect.Field exit = org.microemu.app.Common.class.getDeclaredField("exitOnMIDletDestroy");
      exit.setAccessible(true);
      exit.setBoolean(org.microemu.MIDletBridge.getMicroEmulator(), false);
      // Runs the quit action on the UI thread; carol then waits for a SNAC 3/0x0C naming 111111,
      // the notice that the user went offline.
      Display.getDisplay(App.instance).callSerially(() -> PageEngine.engine.processAction(PageEngine.focus_owner, "#w@mSys:0"));
      assertTrue(carol.next(3, 0x0C).contains("111111"));
   }

   /** Opens the right soft key's menu (or the open one's item) and picks the item with this action. */
   private static void menu(String action) throws Exception {
      // Opens the menu only if no window is open, so an already open submenu is searched in place.
      if (!PageEngine.windowOpen) {
         Phone.key(Phone.RIGHT_SOFT);
      }
      for (int i = 0; i < 8; i++) {
         UiComponent item = selected();
         if (item != null && action.equals(item.getStringAttribute("a"))) {
            Phone.key(Phone.FIRE);
            return;
         }
         Phone.key(Canvas.DOWN);
      }
      throw new AssertionError("no menu item " + action);
   }

   private static UiComponent selected() {
      // The last element of activeWind is the top window; its selected index counts only "i"
      // components, so k counts those to find the highlighted one.
      java.util.Vector windows = (java.util.Vector)PageEngine.top_component.getAttribute("activeWind");
      UiComponent menu = (UiComponent)windows.lastElement();
      java.util.Vector items = (java.util.Vector)menu.getAttribute("comps");
      for (int i = 0, k = 0; i < items.size(); i++) {
         UiComponent c = (UiComponent)items.elementAt(i);
         if ("i".equals(c.klass) && k++ == menu.getIntAttribute("selected")) {
            return c;
         }
      }
      return null;
   }

   /** Waits until the page shown holds these texts (each followed by '|'). */
   private static void shows(String texts) throws Exception {
      Phone.waitFor(() -> Phone.shown().replace(" |", "|").contains(texts));
   }

   private static void login(String uin, String pass, String error) throws Exception {
      type("uin", uin);
      type("pass", pass);
      Phone.press("#login");
      Phone.waitShown(error);
      // After error 39 the error page stays up, because job2 retries from it; any other error goes
      // back to the login page.
      if (!error.endsWith("39.")) {
         Phone.key(Phone.RIGHT_SOFT);
         Phone.waitFor(() -> PageEngine.top_component.findChildByName("uin") != null);
      }
   }

   private static void type(String field, String value) throws Exception {
      Phone.press(field);
      Phone.answer(value, 0, true);
   }

   /** Another ICQ account, on raw OSCAR. */
   static final class Peer {
      private Socket socket;
      private DataInputStream in;
      private OutputStream out;

      /**
       * Reads one FLAP frame: a 6-byte header whose last two bytes give the data length
       * big-endian, so bytes 0x01 0x02 mean 258 data bytes; only the data is returned.
       */
      private byte[] read() throws IOException {
         byte[] head = new byte[6];
         in.readFully(head);
         byte[] data = new byte[(head[4] & 0xFF) << 8 | head[5] & 0xFF];
         in.readFully(data);
         return data;
      }

      private void open(String address) throws IOException {
         socket = new Socket(address.substring(0, address.indexOf(':')), Integer.parseInt(address.substring(address.indexOf(':') + 1)));
         socket.setSoTimeout(20000);
         in = new DataInputStream(socket.getInputStream());
         out = socket.getOutputStream();
         // Drops the first frame the server sends before anything is written.
         read();
      }

      private void flap(int channel, byte[]... parts) throws IOException {
         byte[] data = cat(parts);
         // Header: start byte 0x2A, the channel, a zero sequence number, then the two-byte data
         // length.
         out.write(cat(new byte[]{0x2A, (byte)channel, 0, 0, (byte)(data.length >> 8), (byte)data.length}, data));
      }

      private static byte[] tlv(int type, byte[] value) throws IOException {
         return cat(new byte[]{(byte)(type >> 8), (byte)type, (byte)(value.length >> 8), (byte)value.length}, value);
      }

      private static byte[] cat(byte[]... parts) throws IOException {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         for (byte[] p : parts) {
            b.write(p);
         }
         return b.toByteArray();
      }

      void login(String uin, String pass) throws IOException {
         open("127.0.0.1:" + port);
         // XORs each password byte with ROAST, cycling through its 16 bytes.
         byte[] roasted = pass.getBytes("ISO-8859-1");
         for (int i = 0; i < roasted.length; i++) {
            roasted[i] ^= IcqServer.ROAST[i % 16];
         }
         // Channel 1 login: version 1, then the uin as TLV 1 and the roasted password as TLV 2.
         flap(1, new byte[]{0, 0, 0, 1}, tlv(1, uin.getBytes("ISO-8859-1")), tlv(2, roasted));
         byte[] r = read();
         socket.close();
         String bos = null;
         byte[] cookie = null;
         // Walks the reply's TLVs, stepping 4 plus each value length; TLV 5 holds host:port of the
         // next server and TLV 6 the cookie, and only the low type byte is compared.
         for (int o = 0; o < r.length; o += 4 + ((r[o + 2] & 0xFF) << 8 | r[o + 3] & 0xFF)) {
            byte[] value = Arrays.copyOfRange(r, o + 4, o + 4 + ((r[o + 2] & 0xFF) << 8 | r[o + 3] & 0xFF));
            if (r[o + 1] == 5) {
               bos = new String(value, "ISO-8859-1");
            } else if (r[o + 1] == 6) {
               cookie = value;
            }
         }
         // Reconnects there with the cookie, then sends SNAC 1/0x1E carrying TLV 6 with four zero
         // bytes as the status.
         open(bos);
         flap(1, new byte[]{0, 0, 0, 1}, tlv(6, cookie));
         flap(2, new byte[]{0, 1, 0, 0x1E, 0, 0, 0, 0, 0, 0}, tlv(6, new byte[4]));
      }

      /** A plain message (4/6, channel 1). */
      void send(String to, String text) throws IOException {
         byte[] uin = to.getBytes("ISO-8859-1");
         // Ten-byte SNAC header, an 8-byte zero cookie, channel 1, the length-prefixed recipient,
         // then TLV 2 wrapping TLV 0x501 and the text TLV 0x101 (four zero bytes before the text),
         // and an empty TLV 6.
         flap(2, new byte[]{0, 4, 0, 6, 0, 0, 0, 0, 0, 0}, new byte[8], new byte[]{0, 1, (byte)uin.length}, uin,
            tlv(2, cat(tlv(0x501, new byte[]{1}), tlv(0x101, cat(new byte[4], text.getBytes("ISO-8859-1"))))), tlv(6, new byte[0]));
      }

      /** The next SNAC of this family/subtype, as 8-bit text. */
      String next(int family, int subtype) throws IOException {
         while (true) {
            byte[] d = read();
            // Bytes 1 and 3 are the low bytes of family and subtype; frames of other SNACs are
            // skipped until the 20-second socket timeout.
            if (d.length >= 10 && d[1] == family && d[3] == subtype) {
               return new String(d, 10, d.length - 10, "ISO-8859-1");
            }
         }
      }

      void close() throws IOException {
         socket.close();
      }
   }
}
